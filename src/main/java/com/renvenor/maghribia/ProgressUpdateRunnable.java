/*
 * Copies the service's playback position to the seek bar and the time text, then posts seekUpdater
 * again after 1000 ms only while playing, so the updates stop once playback does.
 */
package com.renvenor.maghribia;

final class ProgressUpdateRunnable
	implements Runnable
{
	final Audio66732 activity;
	
	ProgressUpdateRunnable(Audio66732 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (this.activity.audioService != null) {
			if (this.activity.seekBar != null) {
				int position = this.activity.audioService.getPosition();
				// A position of -1 still goes to the seek bar, but the text shows "0:00".
				if (position != -1) {
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTimeText("0:00");
				}
				if (this.activity.audioService.isPlaying())
					this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
			}
		}
	}
};
