/*
 * Handles the audio service binding. It stores the service, refreshes the seek bar and reconciles
 * the activity's playlist with the service's list. An empty or missing service list is replaced by
 * the activity's. A matching one is taken over, so the activity, the adapter and the service hold
 * the same object. Any other list in the service stays untouched. The shuffle and repeat
 * indicators are then set from the activity's playlist, and disconnecting only clears
 * serviceBound.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66730ServiceConnection implements ServiceConnection {
    final Audio66730 audio;

    Audio66730ServiceConnection(Audio66730 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.refreshSeekBar();
        if (audio.audioService.getState() == PlaybackState.Paused) {
            // The progress timer is started only when the service reports Paused.
            audio.progressTimer.start();
        }
        if (audio.playlist != null && audio.audioService != null) {
            Playlist serviceList = audio.audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.syncPlaylist();
                audio.audioService.setPlaybackSetting(Audio66730.enableLogging);
            } else if (audio.playlist.isSamePlaylist(serviceList)) {
                // After this assignment the activity and the adapter share the service's playlist
                // object instead of holding their own copy.
                audio.playlist = serviceList;
                audio.audioService.syncPlaylist();
                audio.audioService.setPlaybackSetting(Audio66730.enableLogging);
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // needsSync triggers a single list update and is reset, so later binds do not repeat
            // it.
            if (audio.needsSync) {
                audio.updateListAdapter(audio.getListView());
                audio.needsSync = false;
            }
        }
        // Nothing else shows the modes of a list built from the arrays.
        if (audio.playlist != null) {
            audio.updateShuffleIndicator(audio.playlist.getPlaylistMode());
            audio.updateRepeatIndicator(audio.playlist.getRepeatMode());
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag changes. The audioService field still holds the old service.
        audio.serviceBound = false;
    }
}
