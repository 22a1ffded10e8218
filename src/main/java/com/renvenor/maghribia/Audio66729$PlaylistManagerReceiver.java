/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is read
 * from the manager's static holder, given the current shuffle and repeat preferences, handed to
 * the audio service and shown in the list. A rejected load falls back to expanding the playlist
 * from resources. An expansion error only stops the refresh spinner. The receiver mutates the
 * activity's package-visible playlist field directly, so it runs on the activity's thread between
 * onStart and onStop, when it is registered.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives various playlist broadcasts from the playlist manager.
 */
public class Audio66729$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio66729 activity;

	public Audio66729$PlaylistManagerReceiver(Audio66729 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The loaded branch matches the expanded branch below, except that it also saves the list
		// and restarts the paused indicator.
		if ("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			Playlist newList;
			boolean needsPlay = false;
			AudioService audioService = activity.audioService;
			if (audioService != null) {
				// The service adopts the new list only when it has no playlist or already plays
				// one with the same identity as the activity's current list. A service busy with
				// another list keeps it.
				if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					needsPlay = true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			// The list travels through static state in the playlist manager, not through the
			// intent extras.
			newList = Audio66729_PlaylistManager.getPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				// The preference modes override whatever modes were stored with the loaded list,
				// so user toggles made since the save still apply.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				// updateServicePlaylist itself returns early when the service plays a different
				// list. needsPlay below covers the case where the service has no list at all.
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// The loaded list is saved again, which refreshes the stored file. The expanded
				// branch skips this because expandPlaylist asks the manager to save after
				// expanding.
				activity.savePlaylist();

				if (needsPlay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				activity.updateSeekBar();
				// When the service is paused on this list, the progress indicator restarts,
				// mirroring the audio receiver's Paused case.
				if (activity.audioService != null && activity.isPlayingPlaylist()) {
					if (activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.progressIndicator != null) {
							activity.progressIndicator.start();
						}
					}
				}
			}
		} else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// playlist was rejected by manager, so we need to expand it from the playlist definition
			activity.expandPlaylist();
		} else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do
		} else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a STATUS string that is not a PlaylistStatus name.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideProgressAction();
					break;
				
				default:
					// other errors are irrelevant to us
					break;
				}
			}
		} else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			Playlist newList;
			boolean needsPlay = false;
			AudioService audioService = activity.audioService;
			if (audioService != null) {
				if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					needsPlay = true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			newList = Audio66729_PlaylistManager.getPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (needsPlay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// Runs even when the manager returns no list, so the spinner started by expandPlaylist
			// always stops once expansion reports back.
			activity.hideProgressAction();
		}
	}
}
