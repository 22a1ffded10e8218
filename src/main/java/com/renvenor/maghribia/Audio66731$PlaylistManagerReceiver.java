/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's playlist and takes the stored repeat and shuffle modes. It is then merged into
 * the service and redrawn, and it is pushed to the service unless the service holds a different
 * playlist. A not-loaded result starts an expansion from the bundled track arrays, and an
 * expansion error hides the refresh spinner. Only the loaded path saves the playlist itself;
 * expandPlaylist already asks the manager to save after expanding.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66731$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio66731 activity;

    public Audio66731$PlaylistManagerReceiver(Audio66731 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean syncPlayer = true;
        String action = intent.getAction();
        RepeatMode repeatMode;
        PlaylistMode shuffleMode;
        Playlist playlist;
        if ("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked against the activity's old playlist, before that playlist is replaced below.
            // syncPlayer is false when there is no service, which keeps the later service calls
            // off a null reference. It is also false when the service holds a different playlist,
            // so that playlist is not replaced.
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                syncPlayer = false;
            }
            // The modes come from the stored preferences and are stamped on the new playlist, so
            // the modes saved in the file do not override them.
            repeatMode = this.activity.getRepeatMode();
            shuffleMode = this.activity.getPlaylistMode();
            // The manager hands its result over through a static slot; null means there is nothing
            // to apply.
            playlist = Audio66731_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                this.activity.mergePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.refreshIndicators();
                // Writes the reloaded playlist back through the manager, using the same static
                // slot.
                this.activity.savePlaylist();
                if (syncPlayer) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
                this.activity.updateSeekBar();
                // stopProgress starts the time blink for a paused track, matching what a Paused
                // state broadcast does.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
                    this.activity.stopProgress();
                }
            }
        } else if ("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so a playlist is built from the track resource
            // arrays instead.
            this.activity.expandPlaylist();
        } else if ("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                syncPlayer = false;
            }
            repeatMode = this.activity.getRepeatMode();
            shuffleMode = this.activity.getPlaylistMode();
            playlist = Audio66731_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                this.activity.mergePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.refreshIndicators();
                if (syncPlayer) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
            }
            // Runs even when no playlist came back, so the spinner started by expandPlaylist is
            // always cleared.
            this.activity.hideRefreshProgress();
        } else if ("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Saved playlists need no handling here.
        } else {
            if ("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            this.activity.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
