/*
 * Reacts only to user drags: it seeks the audio service when the activity is playing its playlist,
 * and always sets the current-time text to the dragged position. The label therefore follows the
 * thumb even when no seek happens. Progress set from code arrives with fromUser false and is
 * ignored.
 */
package com.renvenor.maghribia;

import android.widget.SeekBar;

final class Audio66731SeekListener
implements SeekBar.OnSeekBarChangeListener
{
    final Audio66731 activity;
    
    Audio66731SeekListener(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && activity.audioService != null)
        {
            if (activity.isPlayingPlaylist())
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
}
