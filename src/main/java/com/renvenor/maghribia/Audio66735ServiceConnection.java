/*
 * Connects the Audio66735 activity to the audio service. On connect it stores the service,
 * refreshes the seek bar, starts the visibility toggler if playback is paused, and reconciles the
 * playlists. An empty service list is replaced by the activity's list. An equal list makes the
 * activity and its adapter adopt the service's instance. A different list is left untouched. The
 * shuffle and repeat indicators are then set from the activity's playlist.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66735ServiceConnection implements ServiceConnection {

	final Audio66735 activity;

	Audio66735ServiceConnection(Audio66735 audio66735) {
		this.activity = audio66735;
	}

	public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) ibinder)
				.getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		if (this.activity.audioService.getState() == PlaybackState.Paused)
			this.activity.visibilityToggler.start();
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist playlist = this.activity.audioService.getPlaylist();
			// Null and zero-size service lists are treated alike, so either way the activity's
			// list is handed over.
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.syncPlaylist();
				this.activity.audioService
						.setPlaybackSetting(Audio66735.enableLogging);
			} else if (this.activity.playlist.isSamePlaylist(playlist)) {
				this.activity.playlist = playlist;
				this.activity.audioService.syncPlaylist();
				this.activity.audioService
						.setPlaybackSetting(Audio66735.enableLogging);
				PlaylistAdapter playlistadapter = (PlaylistAdapter) this.activity
						.getListAdapter();
				if (playlistadapter != null)
					playlistadapter.setPlaylist(playlist);
			}
			// A pending start of track 0 runs once and is then cleared, so a reconnect does not
			// repeat it.
			if (this.activity.pendingFirstTrackStart) {
				this.activity.updateList(this.activity.getListView());
				this.activity.pendingFirstTrackStart = false;
			}
		}
		// Nothing else shows the modes of a list built from the arrays.
		if (this.activity.playlist != null) {
			this.activity.updateShuffleIndicator(this.activity.playlist.getPlaylistMode());
			this.activity.updateRepeatIndicator(this.activity.playlist.getRepeatMode());
		}
	}

	/**
	 * Only the flag is cleared; the audioService reference is kept.
	 */
	public void onServiceDisconnected(ComponentName componentname) {
		this.activity.serviceBound = false;
	}
}
