/*
 * Keeps the activity's player controls in step with the audio service's broadcasts: state changes,
 * seek position, now-playing text and errors. The activity creates and registers it in onStart and
 * unregisters it in onStop. Every action is ignored unless the service is currently playing the
 * activity's own playlist. It works only through the activity's package-visible fields (seekBar,
 * timeCurrentView, progressIndicator, statusText) and helpers, so it depends on those views and
 * fields being named exactly as they are.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the player controls from the audio service broadcasts.
 */
public class Audio66729$AudioServiceReceiver extends BroadcastReceiver {
	final Audio66729 activity;

	public Audio66729$AudioServiceReceiver(Audio66729 audio66729) {
		this.activity = audio66729;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// The gate compares the activity's playlist with the service's. Broadcasts about another
		// list are dropped, so this screen never shows another player's state.
		if (activity.isPlayingPlaylist()) {
			if ("com.renvenor.maghribia.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.renvenor.maghribia.extra.STATE");
				intent.getIntExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing (null) or is not a
				// PlaybackState name, so the service must always send a valid state.
				PlaybackState state = PlaybackState.valueOf(stateExtra);

				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					// Preparing counts as playing for the buttons, so pause shows while the track
					// loads. The position resets to zero until POSITION_CHANGED updates arrive.
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.timeCurrentView != null) {
						activity.progressIndicator.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
					
				case Stopped:
					// onStop nulls seekBar, so the view may need to be looked up again here before
					// it is reset.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null && activity.timeCurrentView != null) {
						activity.progressIndicator.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Clears the title on stop but leaves the no_track text in place. For example,
					// "Track A" becomes "", while the no_track string stays as it is.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;
					
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.progressIndicator != null && activity.timeCurrentView != null) {
						activity.progressIndicator.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
					
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressIndicator != null) {
						activity.progressIndicator.start();
					}
					break;
					
				default:
					break;
				}

				// Redraws the rows after every state change, so the rows reflect the new playback
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renvenor.maghribia.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar maximum that updateSeekBar
				// sets from the service's duration. It is formatted by TimeFormatter for the
				// current-time label.
				if (activity.seekBar != null) {
					int seekPos = intent.getIntExtra("com.renvenor.maghribia.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPos);
					activity.setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.renvenor.maghribia.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows no_track. A non-empty text is blanked while the
				// service is stopped, unless the status already shows no_track, matching the
				// Stopped branch above.
				if (title == null || title.length() == 0) {
					title = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						title = "";
					}
				}
				activity.setTrackTitle(title);
			} else if ("com.renvenor.maghribia.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.renvenor.maghribia.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.renvenor.maghribia.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
