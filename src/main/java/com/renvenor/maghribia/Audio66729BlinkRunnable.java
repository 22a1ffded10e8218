package com.renvenor.maghribia;

import android.view.View;

/**
 * Toggles the current-time view between visible and hidden on each run.
 */
final class Audio66729BlinkRunnable implements Runnable {
    final Audio66729 audio;

    Audio66729BlinkRunnable(Audio66729 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The flag flips every run. True shows the view (VISIBLE, 0), false hides it (INVISIBLE,
        // 4).
        // Without the view, the flag is not flipped either.
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
