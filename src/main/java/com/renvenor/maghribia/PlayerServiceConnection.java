/*
 * On connecting to the audio service, stores the service, marks the activity connected, updates
 * the seek bar and then reconciles playlists. A service with no playlist or an empty one is given
 * the activity's playlist. If the service already holds the same playlist, the activity and its
 * adapter adopt the service's instance. Both paths sync the playlist and pass
 * Audio66731.enableLogging as the playback setting; a different non-empty playlist in the service
 * is left alone. Indicators are always refreshed, and disconnecting only clears the connected
 * flag.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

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
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.connected = true;
        activity.updateSeekBar();
        // A service that is already paused starts the current-time blink on connect.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.stopProgress();
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0)
            {
                // the service has no playlist yet: hand it ours
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setPlaybackSetting(Audio66731.enableLogging);
            } else
            if (activity.playlist.isSamePlaylist(playlist))
            {
                // After this, activity and service share one Playlist object, so changes through
                // either one are seen by both.
                activity.playlist = playlist;
                activity.audioService.syncPlaylist();
                activity.audioService.setPlaybackSetting(Audio66731.enableLogging);
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // A pending restore redraws the list once, whichever branch ran above. The flag is
            // then cleared so later reconnects skip the redraw.
            if (activity.restoringPlaylist)
            {
                activity.updateList(activity.getListView());
                activity.restoringPlaylist = false;
            }
        }
        activity.refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the flag is cleared; audioService still refers to the disconnected service.
        activity.connected = false;
    }
}
