package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and lines up the two playlists once connected.
 */
final class AudioServiceConnection2 implements ServiceConnection {

	final Audio66734 activity;

	AudioServiceConnection2(Audio66734 Audio66734) {
		this.activity = Audio66734;
	}

	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		// The service is stored before the refreshes below so they can reach it.
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceConnected = true;
		this.activity.refreshUi();
		Audio66734.refreshPlaybackUi();
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			Audio66734.resumePlaybackIfPaused(this.activity);
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist local = this.activity.audioService.getPlaylist();
			// An empty service takes over the activity's playlist and the saved playback mode.
			if ((local == null) || (local.size() == 0)) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.reloadPlaylist();
				this.activity.audioService.setPlaybackMode(Audio66734.getSavedPlaybackMode());
			} else if (this.activity.playlist.isDifferent(local)) {
				this.activity.playlist = local;
				this.activity.audioService.reloadPlaylist();
				this.activity.audioService.setPlaybackMode(Audio66734.getSavedPlaybackMode());
				Audio66734.getSavedPlaybackMode();
				PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(local);
				}
			}
			Audio66734.getSavedPlaybackMode();
			// A pending scroll runs once and is then cleared, so a reconnect does not scroll
			// again.
			if (this.activity.pendingCurrentTrackScroll == true) {
				Audio66734.scrollToCurrentTrack(this.activity);
				Audio66734.clearPendingScroll(this.activity);
			}
		}
		Audio66734.onPlaybackServiceReady(this.activity);
	}

	public void onServiceDisconnected(ComponentName componentName) {
		this.activity.serviceConnected = false;
	}
}
