/*
 * Handles user drags only: it seeks the audio service when the activity is playing its playlist,
 * and always shows the dragged position as time text. Changes made from code arrive with fromUser
 * false and are skipped.
 */
package com.renvenor.maghribia;

import android.widget.SeekBar;

final class SeekBarListener
implements SeekBar.OnSeekBarChangeListener
{
    final Audio66730 activity;
    
    SeekBarListener(Audio66730 audio)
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
            activity.setCurrentTime(Audio66730.getTimeText(progress));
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
