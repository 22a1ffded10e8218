package com.renvenor.maghribia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio66732 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The number of milliseconds in a day. Used as the maximum age of the saved playlist.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;

	// The following are dialog IDs.
	private static final int DLG_RUNNING = 0;
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_TASK_RUNNING = 3;

	static boolean enableLogging = true;

	/** Helper that decides whether the action bar home button is used. */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/** The theme index. */
	int themeIndex = -1;

	/** The current type of content the audio player will use. */
	private PlayerType playbackType = PlayerType.STREAM;

	/** Used to display text. */
	private Toast toast = null;

	/** The audio service. */
	AudioService audioService = null;

	/** The audio cache service. */
	AudioCacheService audioCacheService;

	/** Is the audio service bound? */
	boolean serviceBound = false;

	/** Was binding the audio service requested? */
	private boolean bindRequested = false;

	/** Is the audio cache service bound? */
	boolean cacheServiceBound;

	/** The current playlist. */
	Playlist playlist;

	// Indicates that Ringtone setting is enabled or disabled.
	private boolean ringtoneEnabled = true;
	// Indicates that Notification sound setting is enabled or disabled.
	private boolean notificationEnabled = true;
	// Indicates that Alarm setting is enabled or disabled.
	private boolean alarmEnabled = true;
	// Indicates that Share is enabled or disabled.
	private boolean shareEnabled = true;
	// Indicates that Share menu item is enabled or disabled.
	private boolean shareMenuEnabled = true;

	/** Flipped by each blink run; true when the next run shows the current time. */
	boolean blinkVisible = false;

	/** Our handler. */
	private final Handler handler = new Handler();

	/** The status text shown as the track title. */
	String statusText;

	/** Currently showing the track information dialog? */
	boolean showingTrackInfo;

	/** The track information title. */
	String trackInfoTitle;

	/** The track information album. */
	String trackInfoAlbum;

	/** The track information artist. */
	String trackInfoArtist;

	/** The track information year. */
	String trackInfoYear;

	/** The track information shoutcast. */
	String trackInfoShoutcast;

	/** The track information description. */
	String trackInfoDescription;

	/** The current scroll position of the dialog. */
	int trackInfoScrollY;

	/** The async task that gets track information. */
	AudioLoadTask infoTask;

	/** The audio item whose track information is being retrieved. */
	AudioItem pendingInfoItem;

	/** Screen rotation. */
	private int rotation = -1;

	/** The audio cache. */
	AudioCacheStore cacheStore;

	/** Is the activity being retained for a configuration change? */
	private boolean retainingConfig;

	/** The current progress bar. */
	SeekBar seekBar;

	/** The current time text view. */
	TextView currentTimeView;

	/** The total time text view. */
	private TextView totalTimeView;

	/** The current track title. */
	private TextView trackTitleView;

	/** Track album art. */
	private ImageView albumArtView;

	/** The Play button. */
	private ImageButton playButton;

	/** The Pause button. */
	private ImageButton pauseButton;

	/** The saved list state. */
	private Parcelable listState;

	/** The list offset. */
	private int listOffset;

	/** The reference to the audio service connection. */
	private ServiceConnection playerConnection = new AudioServiceConnection(this);

	/** The reference to the audio cache service connection. */
	private ServiceConnection cacheServiceConnection = new Audio66732CacheConnection(this);

	/** Controls the current time view; started when paused, stopped when playing. */
	BlinkTimer progressController = new BlinkTimer(new ToggleVisibilityRunnable(this));

	/** A background task that is cancelled when the activity stops. */
	private Audio66732CacheSyncTask cacheSyncTask;

	/**
	 * The intent receiver that listens for state changes in the audio service, and updates the UI
	 * accordingly.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/** The intent receiver that listens for set ringtone service broadcasts. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** The intent receiver that listens for playlist managers commands. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The action progress indicator menu item. */
	private MenuItem refreshMenuItem;

	/** Should the start progress action be performed when the action menu item is ready? */
	private boolean progressPending;

	/** Can the playlist be expanded by the playlist manager? */
	private boolean playlistExpandable;

	/** Does the playlist refresh icon need to be added? */
	private boolean needRefreshAction;

	/** Is playback needed after syncing to the service? */
	boolean needsSync;

	/** Runnable to update the seek bar position. */
	Runnable seekUpdater = new ProgressUpdateRunnable(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Gets a string describing the specified audio item, including its URI if the item asks for it.
	 * @param item The audio item to describe.
	 * @return A string describing the specified audio item.
	 */
	private String describeItem(AudioItem item) {
		// Example: title "Song", description "T" and artist "A" give "Song (T, A)". If the item also
		// shows its URI, a space and the URI are added. With an empty title, only the URI is used
		// and hasLink is not consulted. A null item yields the listening-to text with an empty
		// description.
		String description = "";
		if (item != null) {
			String name = item.getTitle();
			if (name != null && name.length() > 0) {
				description = name;
				String subtitle = item.getSubtitle();
				String album = item.getAlbum();
				String artist = item.getArtist();
				boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				if (hasSubtitle || hasAlbum || hasArtist) {
					description += " (";
					if (hasSubtitle) {
						description += subtitle;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasArtist) {
							description += ", " + artist;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
					} else if (hasArtist) {
						description += artist;
					}
					description += ")";
				}
				if (item.hasLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					description = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Sets the specified track as the current ringtone, notification sound, or alarm.
	 * 
	 * @param index The zero-based index position in the playlist.
	 * @param type The type of sound to set.
	 */
	private void setAsRingtone(int index, int type) {
		// Is the external storage available?
		boolean canSetRingtone = false;
		// Setting a sound needs mounted external storage. Streams are refused, and the ringtone
		// type is refused on a device without telephony.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			canSetRingtone = true;
		}
		if (canSetRingtone) {
			// Get the playlist.
			if (playlist != null) {
				// Get the audio item from the index position.
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Execute the intent.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the saved playlist, if it is not expired.
	 * 
	 * @param maxAge
	 *            The maximum age limit, in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// Set up the intent
		Intent intent = new Intent("com.renvenor.maghribia.Audio66732.PlaylistManager.action.LOAD", null, this,
				Audio66732_PlaylistManager.class);
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66732_playlist.json");
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Refreshes the list view.
	 * 
	 * @param listView
	 *            The list view.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66732));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// needsSync starts one playback after the list is built. Track 0 plays when the
			// service is idle, or when it is active on a different set of tracks. The flag is
			// cleared either way, so this runs at most once per sync request.
			if (needsSync && playlist != null && audioService != null) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isActive() && !match)) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	/**
	 * Updates the shuffle indicator image view.
	 * 
	 * @param mode The current playlist mode.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Sets the playlist shuffle mode.
	 * 
	 * @param mode The playlist mode to set.
	 * @param message The toast message, if any.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		// Set shuffle mode
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The service copies the activity's shuffle order so both lists step through
				// tracks the same way. It shuffles on its own only when there is no activity
				// playlist or the copy is refused.
				if (playlist == null || !audioPlaylist.copyShuffleOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save the playlist mode.
		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator image.
	 * 
	 * @param mode The current repeat mode.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 * 
	 * @param mode The repeat mode to set.
	 * @param message The toast message, if any.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		// Save the repeat mode.
		SharedPreferences prefs = getSharedPreferences(
				"com.renvenor.maghribia.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a toast.
	 * 
	 * @param message The message to show.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a rapid series of messages replaces the text instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates the Play and Pause buttons.
	 * 
	 * @param playing
	 *            Is the audio service playing?
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// If the audio service is playing this playlist, hide the Play button and show the Pause button.
		// Otherwise, hide the Pause button and show the Play button.
		boolean playingThis = (playing) ? isPlayingCurrentPlaylist() : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Is the specified URI cached?
	 * 
	 * @param uri The URI of the track.
	 * @return True if the cached file exists.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Plays the specified track.
	 * 
	 * @param index The track's zero-based index position in the playlist.
	 */
	void playTrack(int index) {
		// Set the index in the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Make sure the playlist is defined.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setRestoring(false);
				// Start playback.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar look it up again and
				// reload the title from the service's now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, the bind is requested here and the seek bar
				// update is left to the connection. If it is bound, the seek bar is refreshed
				// right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Sets the position text of the total time.
	 * 
	 * @param position
	 *            The position.
	 */
	private void setTotalTimeText(String position) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(position);
		}
	}

	/**
	 * Gets the ringtone type name.
	 * 
	 * @param type
	 *            The ringtone type.
	 * @return The ringtone type name.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// type must be one of the three RingtoneManager types. Anything else throws,
				// including from the toast paths in setAsRingtone.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Sets the position text of the current time.
	 * 
	 * @param position
	 *            The position.
	 */
	void setCurrentTimeText(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * Sets the track title.
	 * 
	 * @param title The track title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final void expandPlaylist() {
		Intent intent = new Intent("com.renvenor.maghribia.Audio66732.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio66732_PlaylistManager.class);
		Playlist tempPlaylist = new PlaylistBuilder(this)
				.setId("Audio66732/playlist_472152_503402_66732")
				.setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (tempPlaylist != null) {
			// The empty playlist is registered with the manager before EXPAND is started. The
			// expanded result is later read back through getCurrentPlaylist() in the
			// PLAYLIST_EXPANDED broadcast.
			Audio66732_PlaylistManager.setCurrentPlaylist(tempPlaylist);
			// Set up the intent.
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio66732_track_files);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio66732_track_titles);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio66732_track_descriptions);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio66732_track_types);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66732_playlist.json");
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Gets the saved repeat mode. If it has never been set, default to Off.
	 * 
	 * @return The current repeat mode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String val = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name. Only setRepeatMode writes this key, and it stores mode.name(). The playlist
			// and service fallbacks below are reached only when the preferences object is null.
			mode = RepeatMode.valueOf(val);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gets the saved playlist mode. If it has never been set, default to Sequential.
	 * 
	 * @return The current playlist mode.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String val = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			// Same rule as getRepeatMode: PLAYLIST_MODE must hold a PlaylistMode name, as written
			// by setShuffleMode, or valueOf throws.
			mode = PlaylistMode.valueOf(val);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the current list index and scroll position. 
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// top is the pixel offset of the first visible row, or 0 when the list has no children.
		// refreshList passes both values to setSelectionFromTop.
		int top = (firstView == null) ? 0 : firstView.getTop();
		// Save scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Is the audio service playing this playlist?
	 * 
	 * @return True if the audio service is playing this playlist.
	 */
	final boolean isPlayingCurrentPlaylist() {
		// "Playing" here means only that the service holds this playlist, compared by id.
		// Playback state is not checked, so a paused or stopped service also counts.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Are we on a phone, or Wifi-only?
	 * 
	 * @return True if we are on a phone, false if we are on a Wifi-only device.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone, so the ringtone option stays
		// available.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Creates an intent for sharing.
	 * 
	 * @return An intent for sharing.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		// Share text priority: first the service's now-playing text and current URI, when a track
		// is prepared. Next comes the playlist's current item. The app title is used when both
		// give nothing.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasLink()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = describeItem(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			String title = ActionBarHelper.getTitle(this, themeIndex);
			shareText = getString(R.string.listening_to, title);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Carries the current position and playback state of the audio service's playlist over to the
	 * specified playlist, and hands the playlist to the audio service.
	 * 
	 * @param newPlaylist The playlist to hand to the audio service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					// The audio service is not using the activity's playlist, yet.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Both playlists have the same entries. Keep the service's position if it still
					// points at the item being played.
					int currentPosition = servicePlaylist.getCurrentIndex();
					// The service index is kept only if it still points at the item the service is
					// actually playing. Otherwise the item is looked up in the new playlist, first
					// as an object and then by URI. If neither lookup finds it, the position is
					// -1, which isValidIndex rejects, and the new playlist's own index stays as it
					// was.
					if (currentPosition == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(currentPosition),
									audioService.getCurrentItem())) {
						// Not the same. Find out if the current item is somewhere in our playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Search by item.
							currentPosition = newPlaylist.indexOf(currentItem);
							if (currentPosition == -1) {
								// Search by URI.
								currentPosition = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentPosition = -1;
						}
					}
					// If the item was found in the list, set the index.
					// Otherwise, do not change it.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// Update the playlist's playback state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Call the button's action handler.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", track);
					intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, Previous and Next move only the
				// activity's index and redraw the list.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(PlaylistAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle shuffle mode.
				PlaylistMode mode = getShuffleMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Toggle repeat mode.
				RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean returnVal;
		int index = item.getItemId();
		// Did we get a valid index?
		if (index != -1) {
			// The item ID is the list position stored by onCreateContextMenu, so it is mapped back
			// to a playlist index here. The group ID then chooses the action.
			index += listOffset;
			// Get the group ID.
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						// Set ringtone.
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						// Set notification.
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						// Set alarm.
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled) {
						// Share.
						Intent intent = null;
						if (playlist != null) {
							AudioItem intentItem;
							intentItem = playlist.getItem(index);
							if (intentItem != null) {
								String shareText = describeItem(intentItem);
								if (shareText.length() == 0) {
									String title = ActionBarHelper.getTitle(this, themeIndex);
									shareText = getString(R.string.listening_to, title);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Get the selected item.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.getType().isLiveStream();
							// Get the track info.
							pendingInfoItem = selectedItem;
							showDialog(DLG_TASK_RUNNING);
						}
					}
					break;
				case 11:
					// Selected item.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Cache the track.
							if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(selectedItem.getUri(), false, true);
								} else {
									// Set up the intent.
									Intent intent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renvenor.maghribia.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12:
					// Selected item.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Cache the track.
							if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(selectedItem.getUri(), false, false);
								} else {
									// Set up the intent.
									Intent intent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renvenor.maghribia.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(index);
							// Cancelling caching the track.
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.getUri());
							}
						}
					}
					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and Stop act only when the long-pressed row is the current track
						// of the list the service holds.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setRestoring(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setRestoring(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// Delete resume point.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setRestoring(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								updated = true;
							}
						}
						if (updated) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Selected item.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						// Deletion goes through the bound cache service, or through a DELETE
						// intent when it is not bound.
						if (selectedItem != null) {
							// Delete the track.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.getUri());
							} else {
								// Set up the intent.
								Intent intent = new Intent("com.renvenor.maghribia.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renvenor.maghribia.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Let the parent class try.
					return super.onContextItemSelected(item);
			}
			returnVal = true;
		} else {
			returnVal = super.onContextItemSelected(item);
		}
		return returnVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the ID from their own layout instead of taking one from
			// the stub.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView text = (TextView) view.findViewById(R.id.track_title);
				if (text != null) {
					try {
						text.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore.
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) {
			box.setOnClickListener(this);
		}

		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) {
			box.setOnClickListener(this);
		}

		// Load the theme index.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		// Update the ActionBar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		// Enable context menu.
		registerForContextMenu(listView);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				restoreTrackInfo = true;
			}
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsSync = false;

		if (!Audio66732_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check to see if we need to expand the playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66732_track_types,
					R.array.Audio66732_track_files);
			// Expandable playlists arrive asynchronously through the playlist manager broadcasts.
			// Fixed playlists are built here from the resource arrays, and the list is filled at
			// once.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist only if it's not too old.
				long maxAge = (showingTrackInfo || restoreTrackInfo) ? 0 : DAY;
				loadPlaylist(maxAge);
			} else {
				// Create a Playlist object from the audio file list.
				playlist = new PlaylistBuilder(this).setId("Audio66732/playlist_472152_503402_66732")
						.addTracks(this, R.array.Audio66732_track_files, R.array.Audio66732_track_titles,
								R.array.Audio66732_track_descriptions, R.array.Audio66732_track_types)
						.setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// The playlist manager is in process.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66732_track_types,
						R.array.Audio66732_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio66732_PlaylistManager.isExpanding(this)) {
				// The playlist manager is executing an expand. Show the progress bar.
				showProgressIndicator();
			}
		}

		// Make volume rocker keys affect the audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ThemeUtils.apply(this);

		// Get the screen rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu item ID carries the raw list position and not the playlist index.
		// onContextItemSelected adds listOffset again, so both methods must use the same offset or
		// the wrong track is acted on.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// What dialog type do we need?
		switch (id) {
			case DLG_RUNNING:
				dialog = DialogFactory.create(this);
				break;
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new ResetOnClickListener(this))
						.setOnCancelListener(new ResetOnCancelListener(this)).create();
				break;
			case DLG_TASK_RUNNING:
				// Display the progress dialog.
				dialog = new ProgressDialog(this);
				// Message
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Use spinning progress.
				progressDialog.setIndeterminate(true);
				// Set OnCancelListener.
				progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
				break;
			default:
				// Let the Activity handle the dialog.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Remove the menu item.
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// Do the following only if this playlist can be refreshed.
		if (needRefreshAction) {
			// The refresh item exists only for expandable playlists. Showing a progress indicator
			// that was deferred before the menu existed depends on this assignment happening
			// first.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();
		// The track info task is cancelled so its callback does not run against a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		// Get the clicked item.
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		boolean returnVal = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				returnVal = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding. refreshList restores it from
				// listIndex and listTop once the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				returnVal = true;
				break;
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				returnVal = true;
				break;
			case R.id.shuffle_mode_on:
				// Sequential is now unchecked, shuffle is checked.
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				// Shuffle is now unchecked, sequential is checked.
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Off is now checked.
					setRepeatMode(RepeatMode.OFF, null);
					returnVal = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					// Current song is now checked.
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					returnVal = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// All songs is now checked.
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					returnVal = true;
				}
				break;
			case R.id.goto_current_track:
				// Select the row of the service's current track when it holds this playlist.
				if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				returnVal = true;
				break;
			default:
				break;
		}
		// If we didn't handle it, let the action bar helper and then the parent class try.
		return returnVal || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();
		// Save scroll position.
		savePosition();
		// retainingConfig is set in onRetainNonConfigurationInstance and cleared on every pause.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// What dialog type do we need to prepare?
		switch (id) {
			case DLG_TRACK_INFO:
				// Each optional field hides its heading, line and text together when the value is
				// null or empty.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (text != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								text.setText(trackInfoTitle);
							} else {
								text.setText(getString(R.string.track_has_no_title));
							}
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						text = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						text = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						text = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
								// Scroll to the specified position.
								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog content is
									// laid out. trackInfoScrollY was saved from the live view in
									// onSaveInstanceState.
									scrollView.post(new ScrollToPositionRunnable(this, scrollView));
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DLG_TASK_RUNNING:
				// Get the track info.
				AudioItem selectedItem = pendingInfoItem;
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						// Save the selected item.
						pendingInfoItem = selectedItem;
						// Loading a stream. Retrieve the data remotely.
						Audio66732MetadataCallback callback = new Audio66732MetadataCallback(this, selectedItem);
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(selectedItem.getUri());
					} else {
						// Save the selected item.
						pendingInfoItem = selectedItem;
						// Set up the callback.
						Audio66732TrackInfoCallback callback = new Audio66732TrackInfoCallback(this, selectedItem);
						if (selectedItem.isAsset()) {
							// Builtin content. Create the task object.
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;
							// Get the audio that is embedded in the APK.
							try {
								String path = selectedItem.getUri();
								String dir = playlist != null ? playlist.getFolder() : null;
								// Asset paths are relative to the playlist folder. For example,
								// folder "audio" and URI "a.mp3" give "audio/a.mp3".
								if (dir != null && !"".equals(dir)) {
									path = dir + "/" + path;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
								assetInfoTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								// When the asset cannot be opened, the task state is cleared and
								// the track info is shown without extracted data.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								// Run the runnable on our thread.
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, selectedItem));
								}
							}
						} else {
							// External source. Get the audio source.
							String trackUri = selectedItem.getUri();
							FileInfoTask fileInfoTask = new FileInfoTask(callback);
							infoTask = fileInfoTask;
							fileInfoTask.execute(trackUri);
						}
					}
				} else {
					// With no pending item, an error display is posted instead of running a task.
					if (handler != null) {
						handler.post(new ShowTrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem subItem;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked radio item mirrors the saved modes, not the playlist object.
				PlaylistMode shuffleMode = getShuffleMode();
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio66732_PlaylistManager.readStatus(this);
			// On restart the playlist is expanded again after an expand. After a save, the saved
			// copy is reloaded only if it is under a day old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist unless it is older than a day.
				loadPlaylist(DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restore the state.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// This is a configuration change.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing. Otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		// Apply the theme to the action bar.
		ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);
		// Get user's preference for player type.
		playbackType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bindService call between requesting the bind and the
		// connection setting serviceBound. onStop clears both flags so the next onStart binds
		// again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Bind to the player service.
			Intent intent = new Intent("com.renvenor.maghribia.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Set up intent filter and receiver for audio service playback state change notifications.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"com.renvenor.maghribia.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.renvenor.maghribia.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.renvenor.maghribia.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.renvenor.maghribia.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		// Set up intent filter and receiver for set ringtone service notifications.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.renvenor.maghribia.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		// Set up intent filter and receiver for playlist manager notifications.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction(
					"com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction(
					"com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		updateSeekBar();
	}

	final void updateSeekBar() {
		// Get the progress views.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Is the current playlist playing?
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// A track must be loaded to display the current position.
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values are positions on the
					// same scale as getPosition().
					seekBar.setMax(audioService.getDuration());
					// Update the small progress view.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00. For example, 75000 would be formatted by
					// TimeFormatter from that same value.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentTime = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String totalTime = TimeFormatter.format(duration);
						setTotalTimeText(totalTime);
					} else {
						setTotalTimeText("0:00");
					}
					// The one-second updater is posted only while the service is actually playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Set the seek bar change listener.
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
				// Update the Play and Pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void hideProgressIndicator() {
		// Hide the progress indicator.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * If the refresh menu item does not exist yet, progressPending is set instead.
	 * onCreateOptionsMenu shows the indicator once the item is created, and the flag survives
	 * recreation through the saved state.
	 */
	private void showProgressIndicator() {
		// Show the progress indicator.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only an expandable playlist is saved, and never while the manager is already saving or
		// expanding one.
		if (playlistExpandable && !Audio66732_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The receivers registered in onStart are unregistered here and their fields are nulled.
		// The null checks in onStart depend on this to register them again on the next start.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the track title and seek bar views.
		trackTitleView = null;
		seekBar = null;

		// Hide the progress bar if visible.
		hideProgressIndicator();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do.
	}

	/** The view for the track information screen. */
	private View trackInfoView;

	/** Audio service receiver. */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio66732 activity;

		public AudioServiceReceiver(Audio66732 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Is the audio service playing the current playlist?
			boolean match = activity.isPlayingCurrentPlaylist();
			// If we are playing the playlist associated with this activity, update the UI.
			if (match) {
				if ("com.renvenor.maghribia.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.renvenor.maghribia.extra.STATE");
					// The STATE extra must be present and name a PlaybackState constant, otherwise
					// valueOf throws.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							if (activity.progressController != null) {
								if (activity.currentTimeView != null) {
									activity.progressController.stop();
									activity.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTimeText("0:00");
							break;
						case Playing:
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
							if (activity.progressController != null) {
								if (activity.currentTimeView != null) {
									activity.progressController.stop();
									activity.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Only Paused starts the time blinker. Every other state stops it and
						// forces the current time back to visible, because the blinker may have
						// left it hidden.
						case Paused:
							activity.updatePlayPauseButtons(false);
							if (activity.progressController != null) {
								activity.progressController.start();
							}
							break;
						case Stopped:
							if (activity.seekBar == null) {
								activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTimeText("0:00");
							activity.updatePlayPauseButtons(false);
							if (activity.progressController != null) {
								if (activity.currentTimeView != null) {
									activity.progressController.stop();
									activity.currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// When stopped, the title is blanked unless it already shows the
							// no-track text.
							if (activity.statusText != null
									&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Refresh the list.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.renvenor.maghribia.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.renvenor.maghribia.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						activity.setCurrentTimeText(currentTime);
					}
				} else if ("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String statusText = intent.getStringExtra("com.renvenor.maghribia.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no-track message. A non-empty text is
					// blanked while the service is stopped, unless the title currently shows the
					// no-track message.
					if (statusText == null || statusText.length() == 0) {
						statusText = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null
								&& activity.audioService.getState() == PlaybackState.Stopped
								&& activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							statusText = "";
						}
					}
					activity.setTrackTitle(statusText);
				} else if ("com.renvenor.maghribia.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.renvenor.maghribia.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.renvenor.maghribia.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Audio cache service receiver.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio66732 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do.
		}
	}

	/** Set ringtone receiver. */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio66732 activity;

		public SetRingtoneReceiver(Audio66732 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Currently nothing to do here.
			} else if ("com.renvenor.maghribia.SetRingtoneService.ERROR".equals(action)) {
				// Currently nothing to do here.
			}
		}
	}

	/** Playlist manager receiver. */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio66732 activity;

		public PlaylistManagerReceiver(Audio66732 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The receiver decides whether to push the loaded playlist to the audio service before
			// it replaces activity.playlist. The track comparison has to run against the old
			// playlist, so this line must stay ahead of the assignment below. The service is
			// updated only when it has no playlist yet or already holds the same tracks the
			// activity showed.
			if ("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Should the audio service get the loaded playlist?
				boolean updateService = (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getShuffleMode();
				Playlist temp = Audio66732_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					activity.playlist = temp;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					// Refresh the list for the loaded playlist.
					activity.refreshList(activity.getListView());
					// Refresh the indicators.
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Save the revised playlist.
					activity.savePlaylist();
					// Update the audio service playlist?
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
					activity.updateSeekBar();
					// Is the loaded playlist active and paused?
					if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
							&& activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.progressController != null) {
							activity.progressController.start();
						}
					}
				}
			} else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Now call expand.
				activity.expandPlaylist();
			} else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Should the audio service get the expanded playlist?
				boolean updateService = (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getShuffleMode();
				Playlist temp = Audio66732_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					activity.playlist = temp;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					// Refresh the list for the expanded playlist.
					activity.refreshList(activity.getListView());
					// Refresh the indicators.
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Update the audio service playlist?
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylist();
					}
				}
				// Hide the progress indicator.
				activity.hideProgressIndicator();
			} else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus pmStatus = PlaylistStatus.valueOf(statusName);
					switch (pmStatus) {
						// Only an expand error hides the progress indicator. Other error statuses
						// leave it as is.
						case ERROR_EXPANDING:
							// Hide the progress indicator.
							activity.hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Save the playlist.
	 */
	final void savePlaylist() {
		// Set up the intent
		Intent intent = new Intent("com.renvenor.maghribia.Audio66732.PlaylistManager.action.SAVE", null, this,
				Audio66732_PlaylistManager.class);
		// The manager is handed the playlist object before the service is started, so the SAVE
		// action has something to write. playlist may still be null at this point.
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66732_playlist.json");
		// Let the playlist manager know that we have it.
		Audio66732_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
