/*
 * Responds only to seek bar moves made by the user. It seeks the player when isPlayingPlaylist
 * holds and updates the time label either way, so dragging shows the target time even when no seek
 * happens. Progress set from code is ignored here.
 */
package com.renvenor.maghribia;

import android.widget.SeekBar;

final class Audio66729SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio66729 audio;

    Audio66729SeekListener(Audio66729 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
