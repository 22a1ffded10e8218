/*
 * Turns the audio service's broadcasts into updates of the activity's player controls and track
 * list. Every action is dropped unless the service holds the activity's own playlist, so
 * broadcasts about another playlist leave this screen alone. State changes drive the play/pause
 * buttons, seek bar, current-time text, track title and progress timer, and then redraw the list
 * rows. Position, title and error broadcasts each update a single view. All work goes through
 * package-private fields and methods of the activity, which registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66730$AudioServiceReceiver extends BroadcastReceiver {
    final Audio66730 activity;

    public Audio66730$AudioServiceReceiver(Audio66730 audio66730) {
        activity = audio66730;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist only compares playlists, so a service that is paused or stopped on
		// this playlist still passes.
		boolean synced = activity.isPlayingPlaylist();
		
		if (synced) {
			if ("com.renvenor.maghribia.broadcast.STATE_CHANGED".equals(action)) {
				String data = intent.getStringExtra("com.renvenor.maghribia.extra.STATE");
				intent.getIntExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for an unknown name and for null.
				PlaybackState state = PlaybackState.valueOf(data);
				boolean isPlaying;
				switch (state) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						isPlaying = true;
						activity.updatePlayPauseButtons(isPlaying);
						// Leaving the paused state stops the progress timer and sets the
						// current-time view visible again, since the timer is only started while
						// paused.
						if (activity.progressTimer != null && activity.timeCurrentView != null) {
							activity.progressTimer.stop();
				    		activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						isPlaying = false;
						activity.updatePlayPauseButtons(isPlaying);
						if (activity.progressTimer != null && activity.timeCurrentView != null) {
							activity.progressTimer.stop();
				    		activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Blanks the title only when it is not already the no_track placeholder,
						// so that placeholder survives a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.refreshSeekBar();
						isPlaying = true;
						activity.updatePlayPauseButtons(isPlaying);
						if (activity.progressTimer != null && activity.timeCurrentView != null) {
							activity.progressTimer.stop();
				    		activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						isPlaying = false;
						activity.updatePlayPauseButtons(isPlaying);
						// Paused is the only state that starts the timer; every other listed state
						// stops it.
						if (activity.progressTimer != null) {
							activity.progressTimer.start();
				    	}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the list reflects the new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renvenor.maghribia.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position feeds both the seek bar and the time text, so its unit must
					// match the duration that refreshSeekBar sets as the seek bar maximum.
					int position = intent.getIntExtra("com.renvenor.maghribia.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(Audio66730.getTimeText(position));
				}
			}
			else if ("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.renvenor.maghribia.extra.NOW_PLAYING_TEXT");
				// An empty or absent title shows the no_track text. A title that arrives while the
				// service is stopped is blanked, the same rule the Stopped case applies.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = activity.getString(R.string.no_track);
				} 
				else if (activity.audioService != null 
						&& activity.audioService.getState() == PlaybackState.Stopped 
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					trackTitle = "";
				}
				activity.setTrackTitle(trackTitle);
			}
			else if ("com.renvenor.maghribia.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			}
			else if ("com.renvenor.maghribia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.renvenor.maghribia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
