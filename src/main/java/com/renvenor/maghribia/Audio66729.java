/*
 * Activity that lists a fixed set of audio tracks and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, next and previous. onCreate either builds the
 * playlist straight from resource arrays or, for an expandable list, asks the playlist manager
 * service to load a saved copy. The manager's broadcasts return through the playlist receiver,
 * which installs the list and hands it to the service. onStart binds the service and registers
 * three receivers, and onStop undoes both, so broadcast-driven UI updates happen only while the
 * activity is started. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the activity's and the service's playlists.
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
import android.text.format.DateUtils;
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

/**
 * Implementing OnClickListener lets a single onClick serve the play, pause, previous and next
 * buttons and the shuffle and repeat boxes that onCreate wires up.
 */
public class Audio66729 extends SherlockListActivity implements View.OnClickListener {
	// *** CONSTANTS ***

	// dialog identifiers
	private static final int ERROR_DIALOG_ID = 0;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * showDialog(PROGRESS_DIALOG_ID) is the entry point for track info. onPrepareDialog starts the
	 * loader task for this id.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;

	static boolean enableLogging = true;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	// saved instance state bundle keys
	private final String listStateKey = "listState";
	/**
	 * Keys for the saved instance state. onCreate reads all of them back except listStateKey,
	 * which onRestoreInstanceState reads.
	 */
	private final String trackInfoShowingKey = "ShowingTrackInfo";
	private final String gettingTrackInfoKey = "GettingTrackInfo";
	private final String trackInfoScrollYKey = "TrackInfoScrollY";
	private final String trackInfoTitleKey = "TrackInfoTitle";
	private final String trackInfoAlbumKey = "TrackInfoAlbum";
	private final String trackInfoArtistKey = "TrackInfoArtist";
	private final String trackInfoYearKey = "TrackInfoYear";
	private final String trackInfoShoutcastKey = "TrackInfoShoutcast";
	private final String trackInfoDescriptionKey = "TrackInfoDescription";
	private final String startProgressKey = "StartProgressWhenActionReady";
	private final String refreshMenuKey = "NeedRefreshAction";
	private final String playlistExpandableKey = "PlaylistIsExpandable";
	private final String statusTextKey = "StatusText";

	// *** INSTANCE VARIABLES ***

	private int themeId = -1;
	/**
	 * The activity's own list. The playlist receiver replaces it, and isSamePlaylist compares it
	 * with the service's list to decide whether this screen is the one playing.
	 */
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so onStart and playTrack do not bind twice before
	 * serviceBound is set. onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * True when the track resources allow expansion through the playlist manager. It chooses
	 * between loading and building from arrays, and decides whether onRestart and onStop talk to
	 * the manager.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressActionPending;
	/**
	 * Saved in instance state. When false, the refresh item is removed from the menu.
	 */
	private boolean needRefreshAction;
	private boolean configurationRetained;
	/**
	 * When true, refreshListAdapter starts track 0 once the service is available, then clears the
	 * flag.
	 */
	boolean needsListRestore;
	private Parcelable savedListState;
	/**
	 * Added to list positions to form playlist indexes. It is private and never assigned in this
	 * class, so it holds 0.
	 */
	private int listOffset;
	private TextView timeTotalView;
	TextView timeCurrentView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string by the audio receiver.
	 */
	String statusText;
	/**
	 * The receivers start it when the service pauses and stop it on Preparing, Playing and
	 * Stopped, after which the current-time view is made visible.
	 */
	BlinkTimer progressIndicator = new BlinkTimer(new Audio66729BlinkRunnable(this));
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The track info strings are written to and read from the instance state, and onPrepareDialog
	 * shows each non-empty one in the info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Null before the service connects and cleared in onDestroy, so callers test it first.
	 * isPlayingPlaylist includes that test.
	 */
	AudioService audioService;
	private ServiceConnection playerConnection = new Audio66729ServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio66729CacheConnection(this);
	boolean cacheBound;
	AudioCacheService cacheService;
	AudioCacheStore cacheStore;
	private ImageView frostingView;
	AudioLoadTask trackInfoLoader;
	/**
	 * Item whose info the progress dialog is loading. It is saved in instance state so that
	 * onCreate can reopen the progress path after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	private Audio66729$AudioServiceReceiver audioServiceReceiver;
	private Audio66729$SetRingtoneReceiver ringtoneReceiver;
	private Audio66729$PlaylistManagerReceiver playlistReceiver;
	private Audio66729CacheRefreshTask cacheRefreshTask;

	/**
	 * Updates the seek bar and track position while a track is playing.
	 */
	Runnable progressUpdater = new Audio66729ProgressUpdater(this);

	/**
	 * Builds the "listening to" text for the given item.
	 * 
	 * @param item
	 *            the selected audio item
	 * @return the text to share
	 */
	private String getNowPlayingText(AudioItem item) {
		// Builds "title (subtitle, album, artist)", with missing parts left out and the link URI
		// appended. The result is wrapped in the listening_to string.
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				String subtitle = item.getSubtitle();

				String album = item.getAlbum();
				String artist = item.getArtist();
				boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist =  artist != null && artist.length() > 0;
				// Example: title "Intro", subtitle "Part 1", no album, artist "X" gives "Intro
				// (Part 1, X)". With only album "A" it gives "Intro (A)".
				if (hasSubtitle || hasAlbum || hasArtist) {
					title = title + " (";
					if (hasSubtitle) {
						// include subtitle and maybe album and/or artist
						title = title + subtitle;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasArtist) {
							title = title + ", " + artist;
						}
					} else {
						if (hasAlbum) {
							title = title + album;
							if (hasArtist) {
								title = title + ", " + artist;
							}
						} else {
							if (hasArtist) {
								title = title + artist;
							}
						}

					}
					title = title + ")";
				}
				if (item.hasLink()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.getUri();
				}
			} else {
				// An item with no title falls back to its URI alone. A null or empty URI leaves an
				// empty string inside the listening_to text.
				title = item.getUri();
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = item.getUri();
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Sets the selected item as the specified ringtone type.
	 * <p>
	 * 
	 * @param index
	 *            the index of the item in the playlist to set as ringtone.
	 * 
	 * @param type
	 *            the type of ringtone to set:
	 *            <ul>
	 *            <li>{@link RingtoneManager#TYPE_RINGTONE}</li>
	 *            <li>{@link RingtoneManager#TYPE_NOTIFICATION}</li>
	 *            <li>{@link RingtoneManager#TYPE_ALARM}</li>
	 *            </ul>
	 */
	private void setAsRingtone(int index, int type) {
		// Every ringtone type needs mounted external storage. Otherwise a toast names the
		// requested type and nothing else happens.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams cannot become ringtones, so they are refused with a message
					// naming the ringtone type.
					if (item.getType().isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(Audio66729.this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean maySetRingtone = true;
						// When hasTelephony() is false, only TYPE_RINGTONE is refused; notification
						// and alarm sounds still go through.
						if (!hasTelephony()) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								maySetRingtone = false;
								Toast.makeText(Audio66729.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}
						if (maySetRingtone) {
							// The ringtone service does the work with the item, the playlist
							// folder and the type. Its RINGTONE_SET and ERROR broadcasts go to
							// SetRingtoneReceiver.
							Intent intent = new Intent(Audio66729.this, SetRingtoneService.class);
							intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio66729.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio66729.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Audio66729.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asynchronously load the playlist from a previously saved instance.
	 * 
	 * @param maxAgeMillis
	 *            if the saved playlist is older than this, reject it.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The LOAD request is answered by broadcast. PLAYLIST_LOADED installs the list, and
		// PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
		Intent intent = new Intent("com.renvenor.maghribia.Audio66729.PlaylistManager.action.LOAD", null, this,
				Audio66729_PlaylistManager.class);
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66729_playlist.json");
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Refreshes the list with the current playlist and restores the list
	 * position using saved preferences. If a list restore is pending, starts
	 * playing the first track when the service isn't playing this playlist.
	 * 
	 * @param list
	 *            the list view to refresh
	 */
	void refreshListAdapter(ListView list) {
		if (list != null) {
			// The adapter is created on the first call. Later calls only swap in the current
			// playlist, so the list keeps its adapter instance.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66729));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// restore items position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Reads the position that savePreferences wrote to the activity's private
				// preferences. With no saved values it scrolls to row 0 at offset 0.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (needsListRestore) {
				if (playlist != null) {
					if (audioService != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						// Starts track 0 when the service is stopped, or is active on a different
						// list. A service already playing this list is left alone.
						if (audioService.isStopped() || (audioService.isActive() &&  !isCurrent)) {
							playTrack(0);
						}
						// Cleared only once the service is known. A call made before binding keeps
						// the flag so that a later refresh can retry.
						needsListRestore = false;
					}
				}
				
			}
		}
	}

	/**
	 * Updates the shuffle indicator to display the given shuffle mode.
	 * 
	 * @param mode the shuffle mode.
	 */
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE shows the on icon. SEQUENTIAL and any other mode show the off icon.
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the play list shuffle mode.
	 * 
	 * @param mode the shuffle mode to set.
	 * @param message a message to display to the user.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The local list is reshuffled each time SHUFFLE is chosen, including when it was
				// already shuffled.
				playlist.shuffle();
			}
		}

		// apply to the service playlist too
		Playlist shuffleList = null;
		if (audioService != null) {
			shuffleList = audioService.getPlaylist();
		}
		if (shuffleList != null) {
			shuffleList.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (playlist != null) {
					// When the service holds the same list object, or one with the same order, it
					// is not shuffled a second time. With no local list the service's list is
					// always shuffled.
					needsShuffle = !shuffleList.hasSameOrder(playlist);
				}
				if (needsShuffle) {
					shuffleList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// save preference
		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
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
	 * Updates the repeat indicator to display the given repeat mode.
	 * 
	 * @param mode the repeat mode.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the play list repeat mode.
	 * 
	 * @param mode the repeat mode to set.
	 * @param message a message to display to the user.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The repeat mode is set on the service directly as well as on the local list, so a
		// playing service applies it without a playlist sync.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		// save as preference
		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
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
	 * Show a toast, creating it if necessary.
	 * 
	 * @param message the message to display.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so rapid toggles replace its text instead of queueing
			// several toasts.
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
	 * Update the playback controls. If audio files from the playlist activity
	 * are playing, shows the "pause" button and hides the "play" button.
	 * Otherwise, shows the "play" button and hides the "pause" button.
	 * 
	 * @param playing true if playing, false otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service plays this list. Playing another list
		// still shows play here.
		boolean fromActivity = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (fromActivity) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (fromActivity) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @return true if the cache service holds a file for the given uri
	 */
	boolean isCached(String uri) {
		// Returns false without calling getPath when the cache service is unbound or the URI is
		// null or empty.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Starts playing an audio track.
	 * 
	 * @param index
	 *            the index to the track in the playlist to start.
	 */
	private void playTrack(int index) {
		// set playlist index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The same index addresses both the playlist and the adapter, so the adapter must already
		// be set before a track is played.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				// The service is given this list and synced before the play intent, so TRACK_INDEX
				// refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setRestoring(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio66729.this, audioService.getClass());
				intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing trackTitleView makes the next updateSeekBar look up the view again and
				// reload the title from the service.
				trackTitleView = null;
	
				// Without a binding, the play intent doubles as the bind intent. Once bound, the
				// seek bar refreshes immediately.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service. If the service plays a
	 * matching list, its current track and player state are carried over.
	 * 
	 * @param newList the playlist to hand over.
	 */
	void updateServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this activity's list object, index matching is
				// skipped and only the player state is copied below.
				if (servicePlaylist != playlist) {
					// A service playing an unrelated list keeps it, and the method returns before
					// handing anything over.
					if (!servicePlaylist.isSamePlaylist(newList)) {
						// playlist doesn't match, so ignore this update
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Keeps the service's index only when it points at the service's current item.
					// Otherwise the item is searched for in the new list, first as an item and
					// then by URI; for example, a track at index 3 in the old list that sits at
					// index 5 in the new one yields 5.
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								// fall back to looking the item up by its path
								trackIndex = newList.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one beyond the new list, leaves the new list's current
					// index unchanged.
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}

				// match the player state of the service
				newList.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Create the actionbar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider receives the intent built when the menu is created, describing the
		// track playing at that moment.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		// The default menu is inflated into the same menu after the audio items.
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			// save refresh menu item so we can start and stop animation
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				showProgressAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Prepare the options menu before it is displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// set shuffle mode for regular items:
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleId = R.id.shuffle_mode_off;
				PlaylistMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				} else {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleSubMenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// set repeat mode for regular items
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
					
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatSubMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows the total time of the current track.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Get the ringtone type name for messages.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
			
		default:
			// Only the three RingtoneManager types are passed in by this class. Any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Shows the current position of the playing track.
	 */
	void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Set the track or status title
	 * @param title
	 */
	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved instance state still
		// carries the title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asynchronously expand the playlist from playlist definition in the
	 * resources.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.renvenor.maghribia.Audio66729.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio66729_PlaylistManager.class);
		// The list is built without tracks. The manager receives the resource array ids to fill it
		// and, because SAVE_AFTER_EXPANDING is set, the filename to store it under. The receiver's
		// PLAYLIST_EXPANDED branch then reads the result through getPlaylist.
		Playlist newList = new PlaylistBuilder(this).setId("Audio66729/playlist_472152_503402_66729")
				.setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newList != null) {
			// The playlist object is handed over through the manager's static setter before the
			// intent is sent.
			Audio66729_PlaylistManager.setPlaylist(newList);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio66729_track_files);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio66729_track_titles);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio66729_track_descriptions);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio66729_track_types);
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66729_playlist.json");
			intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressAction();
		} else {
			// If the builder returns null, the list is refreshed with the current playlist
			// instead, and no spinner is started.
			Toast.makeText(Audio66729.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Reads the shuffle mode from the preferences, falling back to the
	 * playlist, the service or SEQUENTIAL.
	 * 
	 * @return the playlist shuffle mode, which is one of SEQUENTIAL or SHUFFLE
	 * @see PlaylistMode
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// getString falls back to SEQUENTIAL when the key is missing, so the playlist and
			// service fallbacks below run only if no preferences object is returned. An unknown
			// stored name makes valueOf throw.
			shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getPlaylistMode();
				} else {
					shuffleMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Reads the repeat mode from the preferences, falling back to the
	 * playlist, the service or OFF.
	 * 
	 * @return the playlist repeat mode, which is one of OFF, ONE_TRACK, or
	 *         ALL_TRACKS.
	 * @see RepeatMode
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// As with shuffle, a missing key yields OFF, and the fallbacks apply only when there
			// is no preferences object.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Remembers that the activity is being recreated for a configuration
	 * change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause clears this flag again.
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Create the context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu item id carries the list position and the group id carries the action (1
		// ringtone, 2 notification, 3 alarm, 4 share, 6 track info). onContextItemSelected decodes
		// both.
		int index = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					// The ringtone entry is offered only when hasTelephony() is true.
					if (hasTelephony()) {
						// The ringtone entry appears only when the device is treated as having
						// telephony.
						menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Handle the context menu selection.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		// The item id is the list position stored by onCreateContextMenu. An id of -1 goes
		// straight to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			int position = index + listOffset;
			int id = item.getGroupId();
			switch (id) {
			case 1:
				// The allowed flags are checked again here, so a disabled action does nothing even
				// when its group id arrives.
				if (ringtoneAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (notificationAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (alarmAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4:
				if (shareAllowed) {
					Intent intent = null;

					boolean gotItem = true;

					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = getNowPlayingText(audioItem);
							// An empty share text falls back to listening_to with the action bar
							// title.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
				
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							gotItem = false;
						}
					} else {
						gotItem = false;
					}

					if (gotItem) {
						if (intent != null) {
							startActivity(intent);
						}
					} else {
						if (playlist != null) {
							Toast.makeText(Audio66729.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(Audio66729.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case 6:
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingTrackInfoItem = audioItem;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// info loader for pendingTrackInfoItem.
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									// A bound cache service is called directly. Otherwise a
									// DOWNLOAD intent starts it. Case 11 passes true where case 12
									// passes false, matching the AUTOPLAY extra used in each
									// intent fallback.
									cacheService.downloadItem(audioItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renvenor.maghribia.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(audioItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renvenor.maghribia.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
				
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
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
				// pause if this is the current item
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the position is the current track of the list
					// the service is playing. Other rows are ignored.
					boolean wasCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (wasCurrent) {
						audioService.syncPlaylist();
						audioService.setRestoring(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio66729.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 17:
				// stop if this is the current item
				if (audioService != null && playlist != null) {
					boolean wasCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (wasCurrent) {
						audioService.syncPlaylist();
						audioService.setRestoring(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio66729.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;

					boolean wasCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (wasCurrent) {
						audioService.syncPlaylist();
						audioService.setRestoring(false);
						// For the current track, playback restarts at 0 and the cached progress is
						// reset. For other tracks only the cached progress is reset, and only when
						// the cache service is bound.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
					}

					if (refresh) {
						// refresh playlist list view
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.renvenor.maghribia.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvenor.maghribia.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Load the audio list view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.audio_list);

		// using ViewStub to include the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The ViewStub is replaced by the music_controls layout, so the later findViewById
			// calls for play, pause, prev and next find the inflated controls.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from their own layout, which
			// the lookups below rely on.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// if it failed, hide it
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If ColorParser rejects the string, the title keeps the layout's default
						// color.
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// keep the default text color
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView list = getListView();
		registerForContextMenu(list);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB colour with alpha 0x7F, which is about half opacity over the list background.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean showProgressDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(trackInfoShowingKey);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(gettingTrackInfoKey);
			// A pending item or a showing info dialog marks the track info path as active. That
			// only changes the max age passed to loadPlaylist below.
			if (pendingTrackInfoItem != null) {
				showProgressDialog = true;
			} else  if (showingTrackInfo) {
				showProgressDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString(trackInfoTitleKey);
			trackInfoAlbum = savedInstanceState.getString(trackInfoAlbumKey);
			trackInfoArtist = savedInstanceState.getString(trackInfoArtistKey);
			trackInfoYear = savedInstanceState.getString(trackInfoYearKey);
			trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcastKey);
			trackInfoDescription = savedInstanceState.getString(trackInfoDescriptionKey);
			trackInfoScrollY = savedInstanceState.getInt(trackInfoScrollYKey, 0);
			statusText = savedInstanceState.getString(statusTextKey);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActionPending = savedInstanceState.getBoolean(startProgressKey);
			needRefreshAction = savedInstanceState.getBoolean(refreshMenuKey);
			playlistExpandable = savedInstanceState.getBoolean(playlistExpandableKey);
		}

		needsListRestore = false;

		// While the manager is already loading or expanding, no new request is sent. On a fresh
		// start only the flags are recomputed, and the spinner is shown if expansion is running.
		if (!Audio66729_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66729_track_types, R.array.Audio66729_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean showingInfo = showingTrackInfo || showProgressDialog;
				// The saved playlist may be one day old. A max age of 0 is passed instead
				// while track info is showing or pending.
				loadPlaylist(showingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable list is built directly from the four track arrays, with the
				// preference modes, and shown immediately.
				playlist = new PlaylistBuilder(this).setId("Audio66729/playlist_472152_503402_66729")
						.addTracks(this, R.array.Audio66729_track_files, R.array.Audio66729_track_titles,
								R.array.Audio66729_track_descriptions, R.array.Audio66729_track_types)
						.setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshListAdapter(list);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66729_track_types, R.array.Audio66729_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio66729_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		ThemeUtils.apply(this);

		// make sure we know what the initial layout is
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}

	/**
	 * Create the dialogs for the track info and its progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ERROR_DIALOG_ID:
			dialog = DialogFactory.create(this);
			break;
			
		case TRACK_INFO_DIALOG_ID:
			// trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this))
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new Audio66729DialogClickListener(this))
				.setOnCancelListener(new Audio66729DismissListener(this)).create();
			break;
			
		case PROGRESS_DIALOG_ID:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Audio66729CancelListener(this));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the list to the service and plays its current index, or index 0
					// when there is no list.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio66729.this, audioService.getClass());
					intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio66729.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio66729.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this list is playing, previous and next go to the service. Otherwise only
				// the local current index moves, and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio66729.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio66729.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(PlaylistAdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a toast for each step.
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

	/**
	 * Handle the option item selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio66729.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The list position is saved before expanding, so refreshListAdapter can restore it
			// when the expanded list arrives.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			// handled stays false for the shuffle items, so they are also offered to
			// ActionBarHelper and the superclass.
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// The repeat items act only when a playlist exists. Otherwise they fall through to
				// the helper chain.
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			// Selects the row of the service's current track while it plays this list; otherwise
			// no_current_track.
			if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		// Items not consumed here go first to ActionBarHelper and then to the superclass.
		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Handle the list item click.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		// A negative index is never played.
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handle the dialog creation, including refreshing content.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// Each info section follows one rule: a non-empty value shows its heading, divider
			// line and text, and an empty value hides all three.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restoring the scroll position is posted to the scroll view's
								// queue instead of running during dialog preparation.
								scrollView.post(new Audio66729ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// The loader depends on the item: streams use a remote metadata task, assets an asset
			// task, and other files a file task. Each is kept in trackInfoLoader so it can be
			// cancelled.
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				if (item.getType().isLiveStream()) {
					// callback for stream track info
					pendingTrackInfoItem = item;
					Audio66729MetadataCallback callback = new Audio66729MetadataCallback(this, item);
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					trackInfoLoader = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					// callback for file track info
					pendingTrackInfoItem = item;
					Audio66729TrackInfoCallback callback = new Audio66729TrackInfoCallback(this, item);
					if (item.isAsset()) {
						// load from assets
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoLoader = assetTask;
						try {
							String filePath = item.getUri();
							// Asset paths are prefixed with the playlist folder; for example,
							// folder "audio" and URI "a.mp3" give "audio/a.mp3".
							String rootFolder = playlist != null ? playlist.getFolder() : null;
							if (rootFolder != null && !"".equals(rootFolder)) {
								filePath = rootFolder + "/" + filePath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio66729ResetRunnable(this, item));
							}
						}
					} else {
						FileInfoTask localTask = new FileInfoTask(callback);
						trackInfoLoader = localTask;
						localTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Reaching the progress dialog without a pending item posts the failure runnable.
				if (uiHandler != null) {
					uiHandler.post(new ToastFailureRunnable(this));
				}
			}
		}
	}

	/**
	 * Restores the saved list state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is kept in a field and applied in onResume, once the list has had a
		// chance to be filled.
		savedListState = savedInstanceState.getParcelable(listStateKey);
	}

	/**
	 * Reloads or expands an expandable playlist depending on the playlist
	 * manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();

			// Playlist status EXPANDED means expanding again, and SAVED means reloading with a
			// one-day limit. Other statuses leave the current list in place.
			PlaylistStatus status = Audio66729_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load existing playlist
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Restores the list position saved with the instance state.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Saves the song list position so we can return to the same position later.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Saves the scroll position each time the activity pauses, which refreshListAdapter later
		// reads back.
		savePreferences();

		configurationRetained = false;
	}

	/**
	 * Save the preferences
	 */
	private void savePreferences() {
		// save current position
		int listIndex = getListView().getFirstVisiblePosition();
		// The first child's top offset makes the restore accurate to the pixel. An empty list
		// stores 0.
		View view = getListView().getChildAt(0);
		int listTop = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", listTop);

				if (playlist != null) {
					edit.putString("playerState", playlist.getPlaybackState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Saves the track info dialog, if any, and the list state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, so onResume can reapply it if the activity
		// resumes without recreation.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable(listStateKey, savedListState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(gettingTrackInfoKey, pendingTrackInfoItem);
		}
		outState.putBoolean(trackInfoShowingKey, showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(trackInfoScrollYKey, trackInfoScrollY);
			}
		}
		outState.putString(trackInfoTitleKey, trackInfoTitle);
		outState.putString(trackInfoAlbumKey, trackInfoAlbum);
		outState.putString(trackInfoArtistKey, trackInfoArtist);
		outState.putString(trackInfoYearKey, trackInfoYear);
		outState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
		outState.putString(trackInfoDescriptionKey, trackInfoDescription);
		outState.putBoolean(startProgressKey, progressActionPending);
		outState.putBoolean(refreshMenuKey, needRefreshAction);
		outState.putBoolean(playlistExpandableKey, playlistExpandable);
		outState.putString(statusTextKey, statusText);
	}

	/**
	 * Binds the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);

		// check for theme changes
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		// get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent unless a bind is already active or requested. The receivers
		// below are registered only while their fields are null, and onStop clears those fields.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.renvenor.maghribia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvenor.maghribia.broadcast.STATE_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio66729$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvenor.maghribia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio66729$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio66729$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls immediately, since state changes broadcast while stopped were
		// never received.
		updateSeekBar();
	}

	/**
	 * Save the track list to the file we defined.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.renvenor.maghribia.Audio66729.PlaylistManager.action.SAVE", null, this,
				Audio66729_PlaylistManager.class);
		intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66729_playlist.json");
		// The manager reads the list from its static holder. It must be set before the SAVE intent
		// is started.
		Audio66729_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * @return true if we're playing audio files from this activity
	 */
	final boolean isPlayingPlaylist() {
		// Identity is decided by isSamePlaylist, so a separately loaded copy of this list also
		// counts as playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * @return true unless the device reports that it has no phone
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the playlist, unbinds the service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saving is skipped while the manager is saving or expanding, so only one save or
			// expansion runs at a time.
			if (!Audio66729_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideProgressAction();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels the track info task and releases the views.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		// The info loader is cancelled so it does not report back to a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}

	}

	/**
	 * Updates the seek bar, track time display and play/pause buttons from the
	 * service, and schedules the next update while playing.
	 */
	final void updateSeekBar() {
		// The seek bar is looked up on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// The maximum is the service duration. A position or duration of -1 is shown as
				// 0:00.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service only when the view reference was
					// cleared, as playTrack and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The next progress update is scheduled one second ahead, and only while
						// the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new seek listener is attached on every call, and the buttons follow the
				// service's playing state.
				seekBar.setOnSeekBarChangeListener(new Audio66729SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Create an intent to send to share clients.
	 */
	private Intent createShareIntent() {
		String title = "";

		boolean sharingServiceAudio = false;
		if (audioService != null) {
			if (audioService.hasTrack()) {
				sharingServiceAudio = true;
			}
		}
		// Shares the service's now-playing text when the service has a track. A no_track text
		// becomes empty, and a linked item appends its URI.
		if (sharingServiceAudio) {
			title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0) {
				if (!title.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, title);
				} else {
					title = "";
				}
			} else {
				title = "";
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasLink()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without a service track, the activity's current item is described instead, using
				// the same format as the context-menu share.
				title = getNowPlayingText(playlist.getCurrentItem());
			}
		}

		// An empty result falls back to listening_to with the action bar title.
		if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, title);

		return sharingIntent;
	}

	/**
	 * Show the refresh progress bar.
	 */
	private void showProgressAction() {
		// Without a refresh item, the request is remembered and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressActionPending = false;
		} else {
			progressActionPending = true;
		}
	}

	/**
	 * Hide progress action bar item.
	 */
	final void hideProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clears the pending request too, so a menu created later does not start the spinner
		// again.
		progressActionPending = false;
	}
}
