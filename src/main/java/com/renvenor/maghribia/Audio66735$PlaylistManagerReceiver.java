/*
 * Applies Audio66735_PlaylistManager results to its activity. A loaded or expanded playlist is
 * taken from the manager's static slot, given the shuffle and repeat modes saved in preferences,
 * installed as the activity's playlist, and pushed to the service, list and indicators. A playlist
 * that could not be loaded starts an expansion from resources. An expansion error hides the
 * refresh progress.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66735$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio66735 activity;

    public Audio66735$PlaylistManagerReceiver(final Audio66735 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before the activity's playlist is replaced, so it tells whether the
            // service was playing the old list. It is true when the service exists and holds
            // either no playlist or one that isSamePlaylist calls equal. It is false when there is
            // no service or the service holds another playlist.
            boolean playlistsMatchBeforeLoading = true;
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                playlistsMatchBeforeLoading = false;
            }
            // The modes come from preferences, not from the loaded playlist, so the user's current
            // choice overrides whatever was stored with the file.
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode playlistMode = this.activity.getShuffleMode();
            // The manager hands over its result through a static slot rather than the broadcast.
            // On null nothing is installed and the activity keeps its current playlist.
            final Playlist loadedPlaylist = Audio66735_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // The playlist is saved right after loading. savePlaylist also puts it back into
                // the manager's static slot.
                this.activity.savePlaylist();
                // The flag can only be true when audioService was non-null, so this dereference is
                // covered by the check above. A service that was playing the old list is switched
                // to the new one.
                if (playlistsMatchBeforeLoading) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
                this.activity.updateSeekBar();
                // After a reload, the paused state gets back the timer that AudioServiceReceiver
                // starts on Paused.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
                    if (this.activity.visibilityToggler != null) {
                        this.activity.visibilityToggler.start();
                    }
                }
            }
        }
        else if ("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved file, the list is built from resources instead; that ends in
            // PLAYLIST_EXPANDED or ERROR.
            this.activity.expandPlaylist();
        }
        else if ("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // These are the same steps as PLAYLIST_LOADED, with two differences. The list is not
            // saved here, because expandPlaylist already asks the manager to save after expanding.
            // The refresh progress is hidden whether or not a playlist arrived.
            boolean playlistsMatchBeforeLoading = true;
            if (this.activity.audioService == null || (this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                playlistsMatchBeforeLoading = false;
            }
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode playlistMode = this.activity.getShuffleMode();
            final Playlist expandedPlaylist = Audio66735_PlaylistManager.getLoadedPlaylist();
            if (expandedPlaylist != null) {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (playlistsMatchBeforeLoading) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
            }
            this.activity.hideRefreshProgress();
        }
        else if ("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS");
            if (status != null) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect; other error statuses are ignored.
                final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }
}
