/*
 * Installs the playlist produced by Audio66734_PlaylistManager into the activity when the manager
 * reports a load or an expansion. Both paths take the manager's static current playlist, apply the
 * repeat and shuffle modes the activity reads from its preferences, hand the playlist to the
 * service via syncServicePlaylist, and refresh the list and indicators. Only the load path also
 * saves the playlist and refreshes the seek bar. A failed load starts an expansion, whose
 * completion comes back here as PLAYLIST_EXPANDED. The expansion path and an ERROR_EXPANDING
 * status both remove the refresh spinner.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66734$PlaylistManagerReceiver
extends BroadcastReceiver
{
	final Audio66734 activity;

	public Audio66734$PlaylistManagerReceiver(Audio66734 value)
	{
		activity = value;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean servicePlaylistContainedClient = false;

		String action = intent.getAction();
		if ("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Evaluated before activity.playlist is replaced below, so it compares the service
			// against the previous playlist. It is true when the service is bound and holds either
			// no playlist or the same playlist the activity showed until now.
			servicePlaylistContainedClient = ((activity.audioService != null) &&
						((activity.audioService.getPlaylist() == null) ||
						 ((activity.audioService.getPlaylist() != null) &&
						  (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))));

			boolean restartService = servicePlaylistContainedClient;
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist p = Audio66734_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				activity.savePlaylist();
				// restartService is true only when audioService was non-null at the check above.
				// It forces the service onto the new playlist even if syncServicePlaylist returned
				// early without installing it.
				if (restartService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				activity.updateSeekBar();

				// A paused service keeps the time label blinking after the reload, as the Paused
				// state broadcast would.
				if ((activity.audioService != null) &&
					(activity.isPlayingPlaylist()) &&
					(activity.audioService.getState() ==
					 PlaybackState.Paused)) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing was loaded, so the playlist is rebuilt from resources; the result returns as
			// PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			servicePlaylistContainedClient = ((activity.audioService != null) &&
						((activity.audioService.getPlaylist() == null) ||
						 ((activity.audioService.getPlaylist() != null) &&
						  (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))));

			boolean restartService = servicePlaylistContainedClient;
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist p = Audio66734_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				if (restartService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}
			// Runs even when the manager has no current playlist, so the spinner started by
			// expandPlaylist does not stay up after this broadcast.
			activity.hideRefreshProgress();
		} else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra(
				"com.renvenor.maghribia.PlaylistManager.extra.STATUS");
			if (status != null) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}
}
