package com.renvenor.maghribia;

/**
 * Toggles the current-time view between visible and hidden on each run.
 */
final class Audio66730BlinkRunnable implements Runnable {
    final Audio66730 audio;

    Audio66730BlinkRunnable(Audio66730 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The flag flips every run. True shows the view (VISIBLE, 0), false hides it (INVISIBLE,
        // 4).
        boolean z = false;
        // Without the view, the flag is not flipped either.
        if (audio.timeCurrentView != null) {
            if (audio.blinkShowsTime) {
                audio.timeCurrentView.setVisibility(0);
            } else {
                audio.timeCurrentView.setVisibility(4);
            }
            Audio66730 audio66730 = audio;
            if (!audio.blinkShowsTime) {
                z = true;
            }
            audio66730.blinkShowsTime = z;
        }
    }
}
