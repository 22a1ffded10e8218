/*
 * Copies the service's playback position into the seek bar and the current-time text through
 * setCurrentTime. While the service reports playing, it posts itself again one second later. A
 * position of -1 is shown as 0:00.
 */
package com.renvenor.maghribia;

final class Audio66735ProgressUpdater implements Runnable {

	final Audio66735 activity;

	Audio66735ProgressUpdater(Audio66735 audio66735) {
		this.activity = audio66735;
	}

	public void run() {
		if (this.activity.audioService != null) {
			if (this.activity.seekBar != null) {
				int position = this.activity.audioService.getPosition();
				if (position != -1) {
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime(TimeFormatter.format(position));
				} else {
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime("0:00");
				}
				// When the service is paused or stopped, nothing is posted and updates stop.
				if (this.activity.audioService.isPlaying())
					this.activity.seekBar.postDelayed(
							this.activity.progressUpdater, 1000L);
			}
		}
	}
}
