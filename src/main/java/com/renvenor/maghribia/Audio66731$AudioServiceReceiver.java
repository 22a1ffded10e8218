/*
 * Updates the activity's player views from the audio service's broadcasts, and ignores every
 * broadcast unless the activity's playlist is the one the service holds. State changes set the
 * play/pause buttons, the blinking time display and the seek bar, then redraw the list. Position
 * changes move the seek bar and the current-time text. Now-playing text and error messages go to
 * the track title. It reads and writes the activity's package-visible fields (audioService,
 * seekBar, statusText) directly, so those fields must stay visible to it.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66731$AudioServiceReceiver extends BroadcastReceiver {
    final Audio66731 activity;

    public Audio66731$AudioServiceReceiver(Audio66731 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist also needs a bound service, so broadcasts that arrive before the
        // service connection exists are dropped.
        if (this.activity.isPlayingPlaylist()) {
            String titleText;
            if ("com.renvenor.maghribia.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or does not name a PlaybackState
                // constant.
                PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.renvenor.maghribia.extra.STATE"));
                switch (state) {
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, keeps the time steady and restarts the
                        // display at 0:00.
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.startProgress();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.startProgress();
                        break;
                    case Paused:
                        // Paused shows the play button, and stopProgress starts the current-time
                        // blink.
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopProgress();
                        break;
                    case Stopped:
                        this.activity.resetProgress();
                        this.activity.updatePlayPauseButtons(false);
                        // startProgress stops the blink, so the reset 0:00 stays visible.
                        this.activity.startProgress();
                        titleText = "";
                        // The title is blanked only when it shows something other than the
                        // no-track text. The break inside exits the switch, which falling out of
                        // the if would also do.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle(titleText);
                            break;
                        }
                }
                // Reached after every state, including Stopped, so the list rows redraw for the
                // new state.
                BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.renvenor.maghribia.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position uses the same units as the seek bar's max, which updateSeekBar
                    // sets from the service duration.
                    int position = intent.getIntExtra("com.renvenor.maghribia.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                titleText = intent.getStringExtra("com.renvenor.maghribia.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Otherwise, when the service has
                // stopped and a real title is showing, the title is blanked instead.
                if (titleText == null || titleText.length() == 0) {
                    titleText = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    titleText = "";
                }
                this.activity.setTrackTitle(titleText);
            } else if ("com.renvenor.maghribia.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            } else {
                if ("com.renvenor.maghribia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.renvenor.maghribia.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title unchanged.
                    if (errorMessage != null) {
                        this.activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
