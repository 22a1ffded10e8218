/*
 * Handles seek bar changes. Only changes made by the user act, and only while the audio service is
 * bound.
 */
package com.renvenor.maghribia;

import android.widget.SeekBar;

final class Audio66734SeekListener implements SeekBar.OnSeekBarChangeListener {

	final Audio66734 activity;

	Audio66734SeekListener(Audio66734 activity) {
		this.activity = activity;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (this.activity.audioService != null) {
				// The service seeks only when the on-screen list is the one being played, but the
				// time label follows the drag either way.
				if (this.activity.isPlayingPlaylist()) {
					this.activity.audioService.seekTo(progress);
				}
				this.activity.showTimeCurrent(TimeFormatter.format(progress));
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
