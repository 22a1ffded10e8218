/*
 * A list activity that shows one playlist defined by the Audio66734 resource arrays and drives
 * playback through a bound AudioService. On creation it either builds the playlist directly or,
 * when the tracks are expandable, asks Audio66734_PlaylistManager to load a saved JSON copy; the
 * result comes back through the playlist manager receiver, which assigns the playlist field.
 * onStart binds the service and registers three receivers, and onStop unbinds and unregisters
 * them, so service broadcasts update the controls only while the activity is started. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the activity's and the service's
 * playlist. Playback commands go to the service as intents carrying a track index, and context
 * menu items act on single tracks.
 */
package com.renvenor.maghribia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio66734
extends SherlockListActivity
implements View.OnClickListener
{
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	static boolean enableLogging = true;
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_LIST_STATE = "listState";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_START_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes; the list scroll
	 * position goes to getPreferences instead, the activity's own private file.
	 */
	private static final String PREFS = "com.renvenor.maghribia.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String EMPTY_STRING = "";
	private static final String TIME_ZERO = "0:00";
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 means the theme has not been resolved yet; onCreate looks it up once, and the value then
	 * serves the action bar and the share fallback title.
	 */
	int themeId = -1;
	/**
	 * Null whenever no service is available, including after onDestroy; callers check it directly
	 * or through isPlayingPlaylist, which requires it.
	 */
	AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	BlinkTimer timeBlinker =
			new BlinkTimer(new Audio66734BlinkRunnable(this));
	private Toast toast = null;
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * onStart binds only when serviceConnected and serviceBindRequested are both false; onStop
	 * unbinds when either is set and then clears both.
	 */
	boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	Playlist playlist;
	/**
	 * Offset from a list row to a playlist index. It is private and never assigned in this class,
	 * so it is 0 and row n is track n.
	 */
	private int positionOffset;
	/**
	 * These four flags gate the ringtone, notification, alarm and share context actions; nothing
	 * in this class changes them from true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Decides whether the options menu keeps its refresh item; it is saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Holds Playlist.isExpandable for the track arrays, which selects between building the
	 * playlist directly and going through the playlist manager; it also decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private ImageView backgroundFrosting;
	private View trackInfoView;
	AudioCacheStore infoLoader;
	/**
	 * The running track info task; onPrepareDialog sets it for the getting-info dialog and
	 * onDestroy cancels it.
	 */
	AudioLoadTask pendingTask;
	private Audio66734CacheSyncTask infoTask;
	/**
	 * Track whose info is being fetched. It is written to the instance state so a recreated
	 * activity knows a request was in progress and loads the playlist with age limit 0.
	 */
	AudioItem pendingInfoItem;
	boolean blinkVisible = false;
	/**
	 * showingTrackInfo and the trackInfo fields below hold the content of the track info dialog;
	 * they are saved and restored across recreation and rendered by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * then shows the spinner, and showRefreshProgress clears the flag.
	 */
	private boolean progressPending;
	/**
	 * refreshList and Audio66734ServiceConnection read and clear this flag. It asks refreshList to
	 * start track 0 once the playlist and the service are both available.
	 */
	boolean pendingFirstTrackStart;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from onPrepareDialog
	 * run on the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * List scroll state taken from the restored instance state; onResume applies it once and
	 * clears it so later resumes keep the current scroll.
	 */
	private Parcelable savedListState;
	private boolean configurationRetained;

	private ServiceConnection playerConnection = new Audio66734ServiceConnection(this);
	private Audio66734$AudioServiceReceiver audioServiceReceiver;
	private Audio66734$SetRingtoneReceiver setRingtoneReceiver;
	private Audio66734$PlaylistManagerReceiver playlistManagerReceiver;

	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	/**
	 * The last text passed to showTrackTitle. It is saved with the instance state, and the service
	 * receiver compares it with the no-track string to decide whether to blank the title.
	 */
	String statusText;
	/**
	 * Posted on the seek bar one second after updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new Audio66734ProgressUpdater(this);
	SeekBar seekBar;

	/**
	 * Returns R.string.listening_to formatted with a description of the item. With a title, the
	 * description is the title, then whichever of artist, album and year are non-empty,
	 * comma-separated in parentheses, then the URI after a space when hasLink() is true. For
	 * example, title "Song", artist "X", year "2001" and no album give "Song (X, 2001)". Without a
	 * title the description is the URI alone; with neither, or with a null item, an empty string
	 * is formatted.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String result = "";

		if ((audioItem != null)
			&& (audioItem.getTitle() != null)
			&& (audioItem.getTitle().length() > 0)) {

			result = audioItem.getTitle();

			String artist = audioItem.getArtist();
			String album = audioItem.getAlbum();
			String year = audioItem.getYear();

			boolean gotArtist = (artist != null) &&
				(artist.length() > 0);
			boolean gotAlbum = (album != null) &&
				(album.length() > 0);
			boolean gotYear = (year != null) &&
				(year.length() > 0);

			if (gotArtist || gotAlbum || gotYear) {
				result = result + " (";
				if (gotArtist) {
					result = result + artist;
					if (gotAlbum) {
						result = result + ", " + album;
					}
					if (gotYear) {
						result = result + ", " + year;
					}
				} else if (gotAlbum) {
					result = result + album;
					if (gotYear) {
						result = result + ", " + year;
					}
				} else if (gotYear) {
					result = result + year;
				}
				result = result + ")";
			}

			if (audioItem.hasLink()) {
				if (result.length() > 0) {
					result = result + " ";
				}
				result = result + audioItem.getUri();
			}
		} else {
			String uri = (audioItem != null) ? audioItem.getUri() : null;
			if ((uri != null) && (uri.length() > 0)) {
				result = audioItem.getUri();
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that
	 * position holds an item, that the item is not a live stream and, for a ringtone, that the
	 * device has telephony. The first failed check shows a long toast. Only when every check
	 * passes does it start SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int type)
	{
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				Playlist currentPlaylist = playlist;
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(position)) {
					audioItem = currentPlaylist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {

						// type must be one of the three RingtoneManager types handled by
						// typeLabel, which throws on any other value.
						String typeName = typeLabel(type);

						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									typeName),
							Toast.LENGTH_LONG).show();
					} else {
						boolean telephony = hasTelephony();
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on any device.
						if (!telephony &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
								SetRingtoneService.class);
							intent.putExtra(
								"com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							intent.putExtra(
								"com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.getFolder());
							intent.putExtra(
								"com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = typeLabel(type);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						typeName),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as telephony present.
	 */
	private boolean hasTelephony()
	{
		boolean result = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; the playlist manager receiver
	 * handles the outcome. Callers pass 0 or 86,400,000 ms (24 × 60 × 60 × 1000, one day), and the
	 * value is forwarded unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.renvenor.maghribia.Audio66734.PlaylistManager.action.LOAD",
				null,
				this,
				Audio66734_PlaylistManager.class);
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME",
				"Audio66734_playlist.json");
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the playlist field to the list. The first call creates the PlaylistAdapter and later
	 * calls swap its playlist. It then restores the scroll position saved by saveListPosition and,
	 * when pendingFirstTrackStart is set and both a playlist and a service exist, may start track
	 * 0. A null listView skips everything, including clearing the flag.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
					playlist,
					R.layout.audio_list_row_audio66734);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Without saved values the list goes to row 0 at offset 0.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// When requested, start playback from the first track
			if (pendingFirstTrackStart &&
				playlist != null && audioService != null) {

				boolean audioServicePlaylistContainsClientPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts only if the service is stopped, or paused on a different
				// playlist. If it is paused on this same playlist, the user's place is kept and
				// nothing starts.
				if (audioService.isStopped() || ((audioService.isPaused())
						&& (!audioServicePlaylistContainsClientPlaylist))) {
					playTrack(0);
				}

				// Cleared even when nothing started, so the request is used at most once.
				pendingFirstTrackStart = false;
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place. If the service holds
	 * another object that is not the same playlist, the method returns and the service keeps its
	 * own list. If the service holds the same playlist in another object, the current index is
	 * carried over. When the service holds the activity's playlist object itself, only the
	 * playback state is copied. With no service playlist, newPlaylist is installed as it is.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while the item at it matches the
					// service's current item. Otherwise the current item is looked up in
					// newPlaylist, first by item and then by URI. For example, index 4 whose item
					// differs, with the current item found at 2 in newPlaylist, makes 2 current.
					// If the item is not found the result is -1 and no index is set.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						(!AudioItem.isSame(
						 servicePlaylist.getItem(index),
						 audioService.getCurrentItem()))) {
						AudioItem audioItem =
							audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(
									audioItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off image through the shared default case.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and then to the
	 * service's playlist. The service's playlist is shuffled only when its order does not already
	 * match the activity's, so a list already in that order is left alone. The mode is then stored
	 * under PREF_PLAYLIST_MODE, which getPlaylistMode reads, and a non-empty message is shown as a
	 * toast.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean sameOrder =
						(playlist != null ? p.hasSameOrder(playlist) : false);
				if (!sameOrder) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS,
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Any mode other than ONE_TRACK and ALL_TRACKS shows the repeat-off image.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				default:
				case OFF:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
			}
		}
	}

	/**
	 * Both indicators follow the stored preferences rather than the playlist object, so they match
	 * what the toggles in onClick read.
	 */
	void updateIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Pushes the mode to the service and to the activity's playlist separately, since they can be
	 * different objects. It then stores the mode under PREF_REPEAT_MODE for getRepeatMode and the
	 * indicators.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses a single Toast, so repeated toggles update the visible message instead of stacking
	 * separate toasts; null or empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this,
					"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One of the two buttons is visible: pause only when isPlaying is true and the service holds
	 * this activity's playlist, play otherwise. Each button is looked up on first use if onCreate
	 * did not find it.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = false;
		if (isPlaying && isPlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	boolean isCached(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Makes trackIndex current, pushes the playlist to the service and sends its play action with
	 * TRACK_INDEX. The item is read from the list adapter, so refreshList must have created one
	 * first. Nothing is sent without a service or an item. When the service is not marked
	 * connected, the same intent is also used to bind.
	 */
	void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem =
			(AudioItem) getListAdapter().getItem(trackIndex);
		if ((audioItem != null) &&
			(audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setRestoring(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			// Forces the next updateSeekBar to show the service's now-playing text again, since it
			// does that only while this field is null.
			trackTitleView = null;
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void showTimeTotal(String timeTotal)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String typeLabel(int type)
	{
		String result = "";

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException(
				"Invalid type: " + type);
		}

		return result;
	}

	void showTimeCurrent(String timeCurrent)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}

	/**
	 * statusText is updated even when the view is not found, so the saved state and the receivers'
	 * no-track comparisons still see the latest text.
	 */
	final void showTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts an expansion. A playlist with this activity's id and modes but no tracks added
	 * becomes the manager's current playlist, then EXPAND is sent with the four track resource
	 * arrays, the file name and a request to save afterwards, and the refresh spinner is shown.
	 * Completion arrives as PLAYLIST_EXPANDED. If the builder yields null, a toast is shown and
	 * the list is refreshed with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.renvenor.maghribia.Audio66734.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio66734_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist dummyPlaylist = builder.setId("Audio66734/playlist_472152_503402_66734").setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (dummyPlaylist != null) {
			Audio66734_PlaylistManager.setCurrentPlaylist(dummyPlaylist);
			intent.putExtra(
				"com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio66734_track_files);
			intent.putExtra(
				"com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio66734_track_titles);
			intent.putExtra(
				"com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio66734_track_descriptions);
			intent.putExtra(
				"com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio66734_track_types);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME",
					"Audio66734_playlist.json");
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this,
				R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Reads the stored name, with OFF as the default; a stored name that is not a RepeatMode
	 * constant makes valueOf throw. Only without a preferences object does it fall back to the
	 * activity's playlist, then the service, then OFF.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
				PREFS, MODE_PRIVATE);
		if (prefs != null) {
			String repeatMode = prefs.getString(PREF_REPEAT_MODE,
				RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeatMode);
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
	 * Same lookup as getRepeatMode, for PREF_PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
						PREFS, MODE_PRIVATE);
		if (prefs != null) {
			String playlistMode =
				prefs.getString(PREF_PLAYLIST_MODE,
					PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(playlistMode);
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
	 * Stores the first visible row and its top edge so refreshList can restore the exact scroll.
	 * For example, row 7 pushed 30 px above the list top saves listIndex 7 and listTop -30. With
	 * no visible child the top is 0. It also records the playlist's playback state and current
	 * index.
	 */
	private void saveListPosition()
	{
		int firstVisibleItem = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int top = (itemView == null) ? 0 : itemView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE,
							playlist.getPlaybackState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Pushes the playlist to the service first and asks for the playlist's current
				// index, or 0 without a playlist, so playback starts where the list cursor is.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, the service moves the track itself.
				// Otherwise only the activity's cursor moves, and the list redraws so a later play
				// starts from the new track.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(PlaylistAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced
				// with a toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list row it was added for and the group id selects the action;
	 * positionOffset turns the row into a playlist index. Groups 1 to 4 and 6 match what
	 * onCreateContextMenu adds; the others cover downloads, cache progress and playback of the
	 * chosen track. Every group listed here returns true, including those that did nothing because
	 * a service or playlist was missing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean handled = true;

		int position = menuItem.getItemId();
		// Items with id -1 carry no row and go straight to the superclass.
		if (position != -1) {
			position += positionOffset;
			switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsSound(position,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (notificationEnabled) {
					setAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (alarmEnabled) {
					setAsSound(position,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem =
							playlist.getItem(position);
						if (audioItem != null) {
							String shareText =
									describeTrack(audioItem);
							// Falls back to the action bar title when describeTrack returns an
							// empty string.
							if (shareText.length() == 0) {
								shareText = getString(
									R.string.
									listening_to,
										ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
										shareText);
						} else {
							Toast.makeText(this,
								R.string.
									error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Only cacheable items that are not live streams are downloaded. A bound
						// cache service is called directly; otherwise AudioCacheService is started
						// with a DOWNLOAD intent. Group 11 asks for autoplay on both paths, and
						// group 12 is the same without it.
						boolean downloadable =
							item.isCacheable() &&
							(!item.getType().isLiveStream());
						if (downloadable) {
							String uri = item.getUri();
							if (cacheService != null) {
								cacheService.downloadItem(
									uri, false, true);
							} else {
								Intent intent = new Intent(
									"com.renvenor.maghribia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.renvenor.maghribia.extra.FROM_URI",
										uri);
								intent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						boolean downloadable =
							item.isCacheable() &&
							(!item.getType().isLiveStream());
						if (downloadable) {
							String uri = item.getUri();
							if (cacheService != null) {
								cacheService.downloadItem(
									uri, false, false);
							} else {
								Intent intent = new Intent(
									"com.renvenor.maghribia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.renvenor.maghribia.extra.FROM_URI",
										uri);
								intent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String uri = item.getUri();
						cacheService.cancelDownload(uri);
					}
				}
				break;

			case 14:
				playTrack(position);
				break;

			case 15:
				playTrack(position);
				break;

			case 16:
				// Pause applies only when the chosen row is the service's current track in this
				// same playlist; for any other row the item does nothing. Group 17 applies the
				// same test before stopping.
				if (audioService != null) {
					boolean isCurrentTrack = false;
					boolean playlistContainsServiceList =
							(playlist != null) ?
							playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					if (playlistContainsServiceList) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					if (isCurrentTrack) {
						audioService.syncPlaylist();
						audioService.setRestoring(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null) {
					boolean isCurrentTrack = false;
					boolean playlistContainsServiceList =
							(playlist != null) ?
							playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					if (playlistContainsServiceList) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					if (isCurrentTrack) {
						audioService.syncPlaylist();
						audioService.setRestoring(false);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the service's current track, this item seeks to 0 and zeroes the cached
			// progress. For any other track it only zeroes the cached progress, which needs the
			// cache service. The list is redrawn only when something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					BaseAdapter adapter = null;
					boolean requestRefresh = false;
					boolean playlistContainsServiceList =
							playlist.isSamePlaylist(
								audioService.getPlaylist());
					boolean isCurrentTrack =
							(playlistContainsServiceList &&
							 playlist.isCurrentIndex(position));
					if (isCurrentTrack) {
						audioService.syncPlaylist();
						audioService.setRestoring(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
						}
						requestRefresh = true;
					} else {
						if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
							requestRefresh = true;
						}
					}

					if (requestRefresh) {
						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletion uses the bound cache service when present and otherwise starts
			// AudioCacheService with a DELETE intent for the item's URI.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.getUri());
						} else {
							Intent intent = new Intent(
								"com.renvenor.maghribia.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.renvenor.maghribia.extra.FROM_URI",
									item.getUri());
							startService(intent);
						}
					}
				}
				break;

			// Both branches store the item and open the progress dialog; onPrepareDialog then
			// picks the info task by item type.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						boolean isStreaming = item.getType().isLiveStream();
						if (isStreaming) {
							pendingInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						} else {
							pendingInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		// The music controls are inflated from a ViewStub. setInflatedId(View.NO_ID) lets the
		// inflated root keep the id from its own layout, and if inflation yields no view the stub
		// is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(
			R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle =
					(TextView) controlsView.findViewById(
						R.id.track_title);
				if (trackTitle != null) {
					// A colour string that ColorParser rejects leaves the layout's own text colour
					// in place.
					try {
						trackTitle.setTextColor(ColorParser.parseColor(
							"#bebebe"));
					} catch (IllegalArgumentException e) {
						// Intentionally blank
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleView = findViewById(R.id.indicator_shuffle_box);
		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}
		View repeatView = findViewById(R.id.indicator_repeat_box);
		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}

		// Resolved only once per instance, since themeId starts at -1.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, false,
				themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean trackInfoPending = false;
		// Restores the dialog and title state first, so the playlist branch below can use
		// trackInfoPending and the restored flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
				KEY_SHOWING_TRACK_INFO);
			pendingInfoItem = savedInstanceState.getParcelable(
				KEY_GETTING_TRACK_INFO);
			trackInfoPending = (pendingInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(
				KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(
				KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(
				KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(
				KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(
				KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(
				KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
				KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
				KEY_START_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(
				KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
				KEY_PLAYLIST_IS_EXPANDABLE);
		}

		pendingFirstTrackStart = false;
		// While the manager is loading or expanding, its broadcast will deliver the playlist, so no
		// new request is sent. Expandability is computed again only on a fresh start.
		if (Audio66734_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
					.isExpandable(this,
					  R.array.Audio66734_track_types,
					  R.array.Audio66734_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only an expansion in progress shows the spinner; a plain load does not.
			if (Audio66734_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist
				.isExpandable(this,
				  R.array.Audio66734_track_types,
				  R.array.Audio66734_track_files);
			if (!playlistExpandable) {
				// Non-expandable tracks are built straight from the four resource arrays, with
				// modes from the preferences, and are shown at once.
				playlist = new PlaylistBuilder(this).setId("Audio66734/playlist_472152_503402_66734").addTracks(this,
						R.array.Audio66734_track_files,
						R.array.Audio66734_track_titles,
						R.array.Audio66734_track_descriptions,
						R.array.Audio66734_track_types).setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshList(listView);
			} else {
				// Expandable tracks go through the manager. The refresh action is enabled, and a
				// pending or visible info dialog requests age limit 0 instead of one day
				// (86,400,000 ms).
				needRefreshAction = true;
				long maxAge = trackInfoPending ||
						showingTrackInfo ?
							0 : (60 * 60 * 24 * 1000L);
				loadPlaylist(maxAge);
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this,
			(LinearLayout) findViewById(
			R.id.contentLayout));

		ThemeUtils.apply(this);

		Display display = ((WindowManager) getSystemService(
			WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Items are added with the raw list row as id, and onContextItemSelected adds positionOffset
	 * itself. Nothing is added for a row outside the playlist. The ringtone item also needs
	 * telephony, matching the check in setAsSound.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
		View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because onCreate registers the context menu only for the list view.
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + positionOffset;

		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1,
					info.position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
					info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
					info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,
					info.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ERROR:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView; onPrepareDialog fills it, and
			// onSaveInstanceState reads its scroll position.
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info,
				null);
			dialog = new AlertDialog.Builder(this)
				.
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok,
						new ClearFlagClickListener(this)).
				setOnCancelListener(
						new FlagClearCancelListener(this)).
				create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// The indeterminate dialog only shows progress; onPrepareDialog starts the task that
			// fetches the info each time it is prepared.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new CancelLoadCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem menuShare = menu.findItem(R.id.share);
			if (menuShare != null) {
				ShareActionProvider shareActionProvider =
					(ShareActionProvider)
					menuShare.getActionProvider();
				// The share intent is computed once here, so the provider shares the track that
				// was current when the menu was created.
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu,
			menu);

		// The refresh item exists only while needRefreshAction is set; a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * With a track loaded in the service, the text is the now-playing text in listening_to, unless
	 * it is empty or the no-track string, followed by the item's URI when it has a link. Without a
	 * loaded track, the playlist's current item is described by describeTrack. If the text is
	 * still empty, the action bar title fills listening_to.
	 */
	private Intent createShareIntent()
	{
		String shareText = EMPTY_STRING;
		boolean isPlaying = ((audioService != null)
				&& (audioService.hasTrack()));
		if (isPlaying) {
			AudioItem audioItem = null;

			String currentTrackTitle = audioService.getNowPlayingText();
			if (currentTrackTitle != null &&
				(currentTrackTitle.length() > 0) &&
				(!currentTrackTitle.equals(getString(
						R.string.no_track)))) {
				shareText = getString(R.string.listening_to,
						currentTrackTitle);
			}
			audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && (audioItem.hasLink())) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}

				shareText = shareText +
							audioItem.getUri();
			}
		} else if ((playlist != null) &&
			(playlist.getCurrentIndex() != -1)) {

			AudioItem audioItem = playlist.getCurrentItem();
			shareText = describeTrack(audioItem);
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
						ActionBarHelper.getTitle(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	@Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		// Cancels a still-running info task, allowing interruption, and drops the item, service
		// and background references.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (backgroundFrosting != null) {
			backgroundFrosting.setImageDrawable(null);
			backgroundFrosting.setBackgroundDrawable(null);
			backgroundFrosting = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView,
		View view, int position, long parentId)
	{
		int trackIndex = position + positionOffset;
		// Negative indices are ignored; any other row click starts its track at once.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, view, position, parentId);
	}

	/**
	 * The shuffle items leave handled false, so they still reach ActionBarHelper and the superclass.
	 * The repeat items count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it once the expanded
			// playlist arrives.
			saveListPosition();

			expandPlaylist();

			handled = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL,
					null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// Selects the row of the service's current track while it holds this playlist.
			if (isPlayingPlaylist() &&
				(audioService.getPlaylist().getCurrentIndex() != -1)) {
				// Subtracting positionOffset turns the playlist index back into a list row.
				getListView().setSelection(
					audioService.getPlaylist().getCurrentIndex() - positionOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		return handled ||
			ActionBarHelper.handleOptionsItem(this, menuItem) ||
			super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// Saving on every pause keeps listIndex and listTop current for refreshList.
		saveListPosition();

		configurationRetained = false;
	}

	/**
	 * Runs before each dialog is shown. For track info it fills the title, with a placeholder when
	 * it is empty, and shows each of artist, album, year, shoutcast and description with its
	 * heading and divider only when the value is non-empty. For the getting-info dialog it starts
	 * the task that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView title = (TextView)
						trackInfoView.findViewById(
						R.id.title_text);
					if (title != null) {
						if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0)) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(
								R.string.track_has_no_title));
						}
					}

					View artistHeading =
						trackInfoView.findViewById(
							R.id.artist_heading);
					View artistLine =
						trackInfoView.findViewById(
							R.id.artist_line);
					TextView artist = (TextView)
						trackInfoView.findViewById(
							R.id.artist_text);
					if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(
								View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading =
							trackInfoView.findViewById(
							R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) &&
							(trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading =
							trackInfoView.findViewById(
							R.id.year_heading);
					View yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View useragentHeading =
							trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View useragentLine =
							trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView useragent = (TextView)
							trackInfoView.findViewById(
							R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) &&
							(trackInfoShoutcast.length() > 0)) {
						if (useragentHeading != null) {
							useragentHeading.setVisibility(View.VISIBLE);
						}
						if (useragentLine != null) {
							useragentLine.setVisibility(View.VISIBLE);
						}
						if (useragent != null) {
							useragent.setText(trackInfoShoutcast);
							useragent.setVisibility(View.VISIBLE);
						}
					} else {
						if (useragentHeading != null) {
							useragentHeading.setVisibility(View.GONE);
						}
						if (useragentLine != null) {
							useragentLine.setVisibility(View.GONE);
						}
						if (useragent != null) {
							useragent.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
							R.id.description_line);
					final TextView description = (TextView)
							trackInfoView.findViewById(
							R.id.description_text);
					if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(
									View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(
									View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the scroll runnable runs after this callback, once the
								// description text has been set.
								scroll.post(new Audio66734ScrollRunnable(
												this, scroll));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(
									View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(
									View.GONE);
						}
						if (description != null) {
							description.setVisibility(
									View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem pending = pendingInfoItem;
			if (pending != null) {
				// Live streams are queried by RemoteInfoTask from their URI. Assets are opened
				// through the AssetManager under the playlist folder when one is set, so folder
				// "a" and URI "b.mp3" give "a/b.mp3". Other items are read by FileInfoTask from
				// the URI.
				boolean isRemote = pending.getType().isLiveStream();
				if (isRemote) {
					AudioItem curItem = pendingInfoItem = pending;
					Audio66734MetadataCallback listener = new Audio66734MetadataCallback(
									this, curItem);
					RemoteInfoTask task = new RemoteInfoTask(listener);
					pendingTask = task;
					task.execute(new String[] { pending.getUri() });
				} else {
					AudioItem curItem = pendingInfoItem = pending;
					Audio66734TrackInfoCallback listener = new Audio66734TrackInfoCallback(
									this, curItem);
					boolean isAsset = pending.isAsset();
					if (isAsset) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String assetFile = pending.getUri();
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							if ((assetFolder != null) && (!"".equals(assetFolder))) {
								assetFile = assetFolder + "/" + assetFile;
							}
							task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetFile) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(
									new ApplyTrackInfoTask(this, pending));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { pending.getUri() });
					}
				}
			} else if (handler != null) {
				handler.post(new ShowTrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes before each
		// display, so they follow changes made through the indicator buttons.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				MenuItem selectedMode =
					shuffleSubMenu.findItem(mode ==
						PlaylistMode.SEQUENTIAL ?
							R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
				default:
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				MenuItem selectedMode =
					repeatSubMenu.findItem(resId);
				if (selectedMode != null) {
					selectedMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, re-reads the manager's stored status. EXPANDED triggers a
		// fresh expansion and SAVED reloads the file with a one-day limit; any other status leaves
		// the playlist as it is.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status =
					Audio66734_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 24 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		// Kept until onResume, where the list view applies it.
		savedListState = state.getParcelable(KEY_LIST_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// flag.
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable(KEY_LIST_STATE, savedListState);

		if (pendingInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO,
				pendingInfoItem);
		}
		outState.putBoolean(KEY_SHOWING_TRACK_INFO,
			showingTrackInfo);
		// The track info scroll position is read from the live dialog view only while the dialog
		// is showing; otherwise no scroll value is written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(
					R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
				}
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE,
			trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM,
			trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST,
			trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR,
			trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST,
			trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION,
			trackInfoDescription);
		outState.putBoolean(KEY_START_WHEN_READY, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION,
			needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
			playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start, since both flags false means there is neither a connection nor an
		// outstanding request. BIND_AUTO_CREATE creates the service if it is not running.
		if ((!serviceConnected) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent intent = new Intent(
				"com.renvenor.maghribia.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE",
				0);
			bindService(intent, playerConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while null, and onStop unregisters and nulls them, so each
		// start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.renvenor.maghribia.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.renvenor.maghribia.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.renvenor.maghribia.broadcast.TRACK_CHANGED");
			filter.addAction(
				"com.renvenor.maghribia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new Audio66734$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
			registerReceiver(audioServiceReceiver,
				filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.renvenor.maghribia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
				new Audio66734$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
				new Audio66734$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Refreshes the seek bar and buttons from whatever service reference is still held from
		// before.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is not saved while the manager is saving or expanding, so a running save or
		// expansion is not overlapped by a save.
		if (playlistExpandable) {
			if (!Audio66734_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbinding covers a bind still pending as well as an established connection; clearing
		// both flags lets the next onStart bind again.
		if (serviceConnected || serviceBindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so updateSeekBar and showTrackTitle look them up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	/**
	 * The playlist travels through the manager's static current playlist, not the intent, so it is
	 * set just before SAVE is sent.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent(
				"com.renvenor.maghribia.Audio66734.PlaylistManager.action.SAVE",
				null,
				this,
				Audio66734_PlaylistManager.class);
		intent.putExtra(
			"com.renvenor.maghribia.PlaylistManager.extra.FILENAME",
			"Audio66734_playlist.json");
		Audio66734_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is remembered in
	 * progressPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Does nothing until the time view has been looked up. Otherwise it stops the blinker and
	 * forces the label visible, whatever blink phase it was in.
	 */
	void stopTimeBlink()
	{
		if ((timeBlinker != null) && (timeCurrentView != null)) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlink()
	{
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		showTimeCurrent(TIME_ZERO);
	}

	/**
	 * Looks the seek bar up again on every call. The bar is enabled only while the service holds
	 * this playlist. With a loaded track, it takes the duration as its maximum and shows position
	 * and total time, with -1 shown as 0:00, and schedules progressUpdater after one second if the
	 * service is playing. The change listener is reinstalled, and the play/pause buttons follow
	 * the service.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						showTrackTitle(
							audioService.getNowPlayingText());
					}
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						showTimeCurrent(TimeFormatter.format(
									trackPosition));
					} else {
						seekBar.setProgress(0);
						showTimeCurrent(TIME_ZERO);
					}
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						showTimeTotal(TimeFormatter.format(
									trackDuration));
					} else {
						showTimeTotal(TIME_ZERO);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
							progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio66734SeekListener(this));
				updatePlayPauseButtons(
					audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True when a service exists and holds a playlist that isSamePlaylist matches with the
	 * activity's. It does not require playback to be running, and it is the test the receivers and
	 * controls use to decide whether the service concerns this activity.
	 */
	final boolean isPlayingPlaylist()
	{
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
