/*
 * Reacts only to user drags. It seeks only when the service plays this screen's playlist, but it
 * always updates the time text. Calls to setProgress from code arrive with fromUser false and are
 * ignored.
 */
package com.renvenor.maghribia;

import android.widget.SeekBar;

final class SeekBarChangeListener
	implements SeekBar.OnSeekBarChangeListener
{
	final Audio66732 activity;
	
	SeekBarChangeListener(Audio66732 audioActivity)
	{
		activity = audioActivity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser && (activity.audioService != null))
		{
			if (activity.isPlayingCurrentPlaylist())
				activity.audioService.seekTo(progress);
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
};
