/*
 * Copies the audio service's playback position into the seek bar and the current-time text,
 * formatting it with Audio66730.getTimeText. While playback continues, it reposts
 * activity.progressUpdater on the seek bar one second later. With no service or no seek bar it
 * does nothing, which ends the repeat.
 */
package com.renvenor.maghribia;

final class ProgressUpdater
implements Runnable
{
    final Audio66730 activity;
    
    ProgressUpdater(Audio66730 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // A position of -1 shows "0:00"; the bar still receives -1, which ProgressBar
                // clamps to its minimum.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio66730.getTimeText(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                // keep updating once a second while playback runs
                if (activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            } else
            {
            }
        }
    }
}
