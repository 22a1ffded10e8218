/*
 * Mirrors the audio service's broadcasts onto the activity's controls, and acts only while
 * isPlayingPlaylist() reports that the service holds the activity's playlist. A state change
 * drives the play/pause buttons, the seek bar and the blinking time label, then redraws the list.
 * Position changes move the seek bar and the time text. Now-playing text and error messages go to
 * the title. The activity passed to the constructor is required, since onReceive dereferences it
 * on every broadcast.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66734$AudioServiceReceiver
extends BroadcastReceiver
{
	final Audio66734 activity;

	public Audio66734$AudioServiceReceiver(Audio66734 value)
	{
		activity = value;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Broadcasts that arrive while the service is unbound or playing a different playlist are
		// ignored entirely, so another list's progress never appears on these controls.
		if (activity.isPlayingPlaylist()) {

			if ("com.renvenor.maghribia.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra(
					"com.renvenor.maghribia.extra.STATE");

				// The STATE extra must hold the exact name of a PlaybackState constant; a missing
				// extra or an unknown name makes valueOf throw out of onReceive.
				switch (PlaybackState.valueOf(stateString)) {
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;

				case Preparing:
					if (activity.audioService != null) {
						// A new track is about to start, so the title comes from the service and
						// the time shows 0:00 before any POSITION_CHANGED arrives.
						activity.showTrackTitle(
							activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.showTimeCurrent("0:00");
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;

				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// The title is blanked only when it shows something other than the no-track
					// placeholder, so the placeholder survives a stop while a track name is
					// removed.
					if ((activity.statusText != null) &&
						(!activity.statusText.equals(activity.getString(
						  R.string.no_track)))) {
						activity.showTrackTitle("");
					}
					break;
				}

				// Rows are redrawn after every recognised state so the list reflects the new
				// playback state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renvenor.maghribia.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra(
						"com.renvenor.maghribia.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.showTimeCurrent(TimeFormatter.format(position));
				}

			} else if ("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
					"com.renvenor.maghribia.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track placeholder. Non-empty text is
				// replaced by an empty string while the service is stopped and the title is not
				// the placeholder. For example, if the service is stopped with "Track 2" showing,
				// an incoming "Track 3" clears the title instead of showing it.
				if ((text == null) || (text.length() == 0)) {
					text = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null) &&
					(activity.audioService.getState() == PlaybackState.Stopped) &&
					(activity.statusText != null) &&
					(!activity.statusText.equals(activity.getString(
					 R.string.no_track)))) {
					text = "";
				}
				activity.showTrackTitle(text);

			} else if ("com.renvenor.maghribia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.renvenor.maghribia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
					"com.renvenor.maghribia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.showTrackTitle(errorMessage);
				}
			}
		}
	}
}
