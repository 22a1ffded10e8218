/*
 * Turns AudioService broadcasts into screen updates on its activity by reading and writing the
 * activity's package-visible fields directly. Nothing happens unless the service holds the
 * activity's playlist. State changes set the play and pause buttons, the seek bar and the
 * current-time timer, then refresh the list rows. Position, now-playing text and error broadcasts
 * update the bar, the time or the title.
 */
package com.renvenor.maghribia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66735$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Every branch of onReceive dereferences it, so it must not be
     * null.
     */
    final Audio66735 activity;

    public Audio66735$AudioServiceReceiver(final Audio66735 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Broadcasts sent while the service plays some other playlist are dropped here, so this
        // screen only mirrors its own list. Actions with no branch below, such as TRACK_CHANGED,
        // have no effect.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.renvenor.maghribia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.renvenor.maghribia.extra.STATE");
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws NullPointerException for a missing extra and
                // IllegalArgumentException for an unknown name. States without a case still reach
                // the list refresh below.
                switch (PlaybackState.valueOf(stateStr)) {
                    case Stopped: {
                        // The bar may not have been looked up yet, so it is found here before it
                        // is reset to zero.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        // The timer started in the Paused case is stopped and the current time is
                        // made visible, so whatever the timer last did to that view is undone.
                        if (this.activity.visibilityToggler != null && this.activity.timeCurrentView != null) {
                            this.activity.visibilityToggler.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared to an empty string, but the no_track placeholder
                        // is kept, so a stopped player can still show it.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar reloads duration, position and title from the service and
                        // schedules the next progress tick while it plays.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.visibilityToggler != null && this.activity.timeCurrentView != null) {
                            this.activity.visibilityToggler.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new track's now-playing text at once and resets the bar
                    // and time to zero, while the buttons already offer pause.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.visibilityToggler != null && this.activity.timeCurrentView != null) {
                            this.activity.visibilityToggler.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    }
                    // Only Paused starts the timer. Stopped, Playing and Preparing all stop it and
                    // show the time.
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.visibilityToggler != null) {
                            this.activity.visibilityToggler.start();
                            break;
                        }
                        break;
                    }
                }
                // The rows are redrawn after every state change, including states without a case
                // above.
                final BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renvenor.maghribia.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The same value becomes both bar progress and formatted current time, so it
                    // must share the unit of the duration that updateSeekBar uses as the bar's
                    // max. A missing extra gives 0.
                    final int seekPos = intent.getIntExtra("com.renvenor.maghribia.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPos);
                    this.activity.setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renvenor.maghribia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text becomes
                // an empty title while the service is Stopped and the screen shows something other
                // than the placeholder. For example, stopped with title "Song A" and incoming text
                // "Song B" gives "".
                if (text != null && text.length() != 0) {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(text);
            }
            else if ("com.renvenor.maghribia.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.renvenor.maghribia.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
