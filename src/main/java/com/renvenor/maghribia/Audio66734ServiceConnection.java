/*
 * Connects the activity to the audio service. On connect it stores the service, refreshes the seek
 * bar, starts the time blink if playback is paused, and reconciles the activity's playlist with
 * the service's. An empty service gets the activity's list. An equal list is replaced by the
 * service's own instance, so both share one object. A different list is left alone.
 */
package com.renvenor.maghribia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio66734ServiceConnection implements ServiceConnection {

	final Audio66734 activity;

	Audio66734ServiceConnection(Audio66734 activity) {
		this.activity = activity;
	}

	public void onServiceConnected(ComponentName componentName, IBinder binder) {
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceConnected = true;
		this.activity.updateSeekBar();
		if (this.activity.audioService.getState() == PlaybackState.Paused) {
			this.activity.startTimeBlink();
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist local = this.activity.audioService.getPlaylist();
			// A null or empty service list counts as having no list, so the activity's list is
			// handed over and synced.
			if ((local == null) || (local.size() == 0)) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setPlaybackSetting(Audio66734.enableLogging);
			} else if (this.activity.playlist.isSamePlaylist(local)) {
				this.activity.playlist = local;
				this.activity.audioService.syncPlaylist();
				this.activity.audioService.setPlaybackSetting(Audio66734.enableLogging);
				// The adapter is pointed at the shared instance, so the rows and the service read
				// the same object.
				PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(local);
				}
			}
			// A pending start of track 0 runs once and is then cleared, so a reconnect does not
			// start it again.
			if (this.activity.pendingFirstTrackStart) {
				this.activity.refreshList(this.activity.getListView());
				this.activity.pendingFirstTrackStart = false;
			}
		}
		// The indicators are refreshed even when the activity has no playlist.
		this.activity.updateIndicators();
	}

	/**
	 * A disconnect clears only the flag; the audioService reference is kept.
	 */
	public void onServiceDisconnected(ComponentName componentName) {
		this.activity.serviceConnected = false;
	}
}
