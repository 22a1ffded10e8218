package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and lines up the two playlists once connected.
 */
final class LegacyAudioServiceConnection implements ServiceConnection {

	final Audio66735 activity;

	LegacyAudioServiceConnection(Audio66735 audio66735) {
		this.activity = audio66735;
	}

	public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		// The service is stored before the refreshes below so they can reach it.
		this.activity.audioService = (AudioService) ((ServiceBinder) ibinder)
				.getService();
		this.activity.serviceBound = true;
		this.activity.refreshUi();
		Audio66735.refreshPlaybackUi();
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused)
			Audio66735.resumePlaybackIfPaused(this.activity);
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist playlist = this.activity.audioService.getPlaylist();
			// An empty service takes over the activity's playlist and the saved playback mode.
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.reloadPlaylist();
				this.activity.audioService
						.setPlaybackMode(Audio66735.getSavedPlaybackMode());
			} else if (this.activity.playlist.isDifferent(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.reloadPlaylist();
				this.activity.audioService
						.setPlaybackMode(Audio66735.getSavedPlaybackMode());
				Audio66735.getSavedPlaybackMode();
				PlaylistAdapter playlistadapter = (PlaylistAdapter) this.activity
						.getListAdapter();
				if (playlistadapter != null)
					playlistadapter.setPlaylist(playlist);
			}
			Audio66735.getSavedPlaybackMode();
			// The pending scroll runs once and is then cleared, so a reconnect does not repeat it.
			if (this.activity.needsPlaybackSync) {
				Audio66735.scrollToCurrentTrack(this.activity);
				Audio66735.clearPendingScroll(this.activity);
			}
		}
		Audio66735.onPlaybackServiceReady(this.activity);
	}

	public void onServiceDisconnected(ComponentName componentname) {
		this.activity.serviceBound = false;
	}
}
