package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and keeps the activity's playlist in step with the service's playlist.
 */
final class PlayerServiceConnection
implements ServiceConnection
{
    final Audio66731 activity;
    
    PlayerServiceConnection(Audio66731 audio)
    {
        activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder; any other binder throws ClassCastException here.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.audioServiceBound = true;
        activity.updateSeekBar();
        Audio66731.access$3900();
        // A service that is already paused triggers access$6400 on connect.
        if (activity.audioService.getState() == PlaybackState.Paused)
            Audio66731.access$6400(activity);
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0)
            {
                // the service has no playlist yet: hand it ours
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setOptions(Audio66731.access$4600());
            } else
            if (activity.playlist.matches(playlist))
            {
                // A matching service playlist replaces ours, so the activity and the adapter share
                // the service's instance. A different, non-empty service playlist leaves both
                // sides unchanged.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setOptions(Audio66731.access$4600());
                Audio66731.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Audio66731.access$4600();
            // The restore steps run only when a playlist is present and restoringPlaylist is set.
            if (activity.restoringPlaylist)
            {
                Audio66731.access$7200(activity);
                Audio66731.access$7300(activity);
            }
        }
        Audio66731.access$6700(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.audioServiceBound = false;
    }
}
