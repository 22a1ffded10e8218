/*
 * Copies the player position to the seek bar and the current-time label. It posts the activity's
 * progressUpdater again after 1000 ms for as long as the player is playing. Once playback stops,
 * no new post is made, and the loop ends until something posts it again.
 */
package com.renvenor.maghribia;

final class Audio66729ProgressUpdater implements Runnable {
    final Audio66729 audio;

    Audio66729ProgressUpdater(Audio66729 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if(audio.seekBar != null) {
                int progress = audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar unchanged, but the label shows 0:00
                // instead of a formatted time.
                if(progress != -1) {
                    audio.seekBar.setProgress(progress);
                    audio.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    audio.seekBar.setProgress(progress);
                    audio.setCurrentTime("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000);
                }
            }
        }
    }
}
