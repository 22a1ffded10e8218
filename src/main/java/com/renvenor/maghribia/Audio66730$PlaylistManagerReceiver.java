/*
 * Reacts to the playlist manager's broadcasts by installing the playlist the manager published as
 * its current playlist. LOADED and EXPANDED both take that playlist, reapply the saved shuffle and
 * repeat modes, hand it to the audio service through applyPlaylist, and refresh the list and
 * indicators. LOADED also saves it and restarts the progress timer when playback of it is paused.
 * NOT_LOADED falls back to expanding the playlist, and EXPANDED or an ERROR_EXPANDING status hides
 * the refresh spinner that expandPlaylist showed.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66730$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio66730 activity;

    public Audio66730$PlaylistManagerReceiver(Audio66730 audio66730) {
        activity = audio66730;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service against
			// the old list. It is true when the service has no playlist yet or holds the same one.
			boolean syncToCurrentTrack = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes come from the preferences, so the user's current shuffle and repeat choice
			// overrides whatever the published list carries.
			RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode playlistMode = activity.getPlaylistMode();
	    	Playlist newList = Audio66730_PlaylistManager.getCurrentPlaylist();
	        if (newList != null) {
	        	activity.playlist = newList;
	        	activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
	        	Audio66730.applyPlaylist(activity, activity.playlist);
	        	activity.updateListAdapter(activity.getListView());
	        	activity.updateShuffleIndicator(activity.getPlaylistMode());
	    	    activity.updateRepeatIndicator(activity.getRepeatMode());
	    	    
	    	    activity.savePlaylist();
				
				// A service playing a different playlist keeps it; only an idle service or one
				// already on this list is pointed at the new object.
				if (syncToCurrentTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
	    	    
	    	    activity.refreshSeekBar();
	    	    // The timer starts only for a paused service playing this list, matching the
	    	    // Paused case of the audio receiver.
	    	    if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
	    	    	if (activity.progressTimer != null) {
	    	    		activity.progressTimer.start();
	    	    	}
	    	    }
	        }
		}
		else if ("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load asks the manager to expand the playlist from the resource arrays
			// instead, which shows the refresh spinner again.
			activity.expandPlaylist();
		}
		else if ("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncToCurrentTrack = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
	    	PlaylistMode playlistMode = activity.getPlaylistMode();
	    	Playlist newList = Audio66730_PlaylistManager.getCurrentPlaylist();
	        if (newList != null) {
	        	activity.playlist = newList;
	        	activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
	        	Audio66730.applyPlaylist(activity, activity.playlist);
	        	activity.updateListAdapter(activity.getListView());
	        	activity.updateShuffleIndicator(activity.getPlaylistMode());
	    	    activity.updateRepeatIndicator(activity.getRepeatMode());
	    	    
	    	    if (syncToCurrentTrack) {
	    	    	activity.audioService.setPlaylist(activity.playlist);
	    	    	activity.audioService.syncPlaylist();
	    	    }
	        }
			// The spinner is cleared whether or not a playlist was published.
			activity.hideRefreshProgress();
		}
		else if ("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		}
		else if ("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.ERROR".equals(action)) {
			String data = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS");
			if (data != null) {
				// STATUS must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(data);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
