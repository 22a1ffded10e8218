/*
 * Shows one playlist of audio tracks as a list with player controls, a seek bar, time and title
 * texts, shuffle and repeat indicators, row context menus and a track info dialog. Playback runs
 * in AudioService, which is bound in onStart and unbound in onStop. Commands go to it as
 * startService intents after the local playlist has been pushed in with setPlaylist and
 * syncPlaylist. Three receivers registered in onStart feed service state, position, title and
 * playlist-manager results back into the package-private fields here. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio66730_PlaylistManager and exchanged through its static current playlist; shuffle and repeat
 * choices live in the PREFS_NAME preferences, while scroll position and playback state go to the
 * activity's own preferences.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

public class Audio66730 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means the theme id has not been resolved; onCreate fills it once from ActionBarHelper and
	 * later calls reuse it.
	 */
	int themeStyle = -1;
	
	private static final String PREFS_NAME = "com.renvenor.maghribia.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Name under which the playlist manager is asked to load and save this screen's playlist; the
	 * same value goes with LOAD, EXPAND and SAVE requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio66730_playlist.json";
	/**
	 * Used as the playlist id for both the fixed and the expanded playlist.
	 */
	private static final String PLAYLIST_FOLDER = "Audio66730/playlist_472152_503402_66730";
	private static final String EXTRA_TRACK_INDEX = "com.renvenor.maghribia.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.renvenor.maghribia.extra.PLAYER_TYPE";
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the maximum age with a
	 * load request; onCreate sends 0 instead while track info is showing or being restored.
	 */
	private static final long AGE_TO_RELOAD_PLAYLIST = 86400000L;
    
	/**
	 * Ringtone kinds passed to SetRingtoneService; getRingtoneTypeName accepts only these three
	 * values and throws for any other.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 4;
	
	static boolean enableLogging = true;
	
	/**
	 * Context menu group ids. onCreateContextMenu adds entries under these groups with the row
	 * position as item id, and onContextItemSelected switches on the group.
	 */
	private static final int RINGTONE_CONTEXT_MENU = 1;
	private static final int NOTIFICATION_CONTEXT_MENU = 2;
	private static final int ALARM_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	private static final int TRACK_INFO_CONTEXT_MENU = 6;
	
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU = 11;
	private static final int DOWNLOAD_ONLY_CONTEXT_MENU = 12;
	private static final int REMOVE_FROM_CACHE_CONTEXT_MENU = 13;
	
	private static final int PLAY_CONTEXT_MENU = 14;
	private static final int REPLAY_CONTEXT_MENU = 15;
	
	private static final int PAUSE_CONTEXT_MENU = 16;
	private static final int STOP_CONTEXT_MENU = 17;
	private static final int RESET_POSITION_CONTEXT_MENU = 18;
	private static final int DELETE_AUDIO_CONTEXT_MENU = 19;
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog refills it
	 * before it is shown.
	 */
	private static final int ERROR_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	private Audio66730$PlaylistManagerReceiver playlistReceiver;
	private Audio66730CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
	 * the track info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Track info shown in the dialog; these fields survive a configuration change through
	 * onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; when it is non-null a fetch is pending, which onCreate
	 * treats as a reason to restore the track info dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so onDestroy can cancel a running fetch.
	 */
	AudioLoadTask trackInfoLoader;
	
	/**
	 * True when the playlist comes from the manager rather than being built from the resource
	 * arrays; it controls the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateListAdapter may start track 0 and then clears it; onCreate resets
	 * it to false.
	 */
	boolean needsSync;
	private boolean retainingConfig;
	/**
	 * Scroll state captured in onSaveInstanceState, returned by onRestoreInstanceState and applied
	 * once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept; null before that or when
	 * the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshProgress call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can show the spinner then.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from the
	 * playlist's expandability.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Offset between a list row position and a playlist index: index = position + listOffset.
	 */
	private int listOffset;
	
	/**
	 * The activity's own playlist object, replaced by PlaylistManagerReceiver when the manager
	 * publishes a new one.
	 */
	Playlist playlist;
	AudioCacheStore cacheStore;
	
	/**
	 * Found lazily with findViewById; onStop clears the seek bar so it is looked up again after a
	 * restart.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the view cannot be found; the receivers
	 * compare it with the no_track text and it is saved in the instance state.
	 */
	String statusText;
	
	/**
	 * Null until the service connection delivers it and again after onDestroy, so most callers
	 * check it first.
	 */
	AudioService audioService;
	private Audio66730$AudioServiceReceiver audioServiceReceiver;
	
	boolean cacheActive;
	/**
	 * When null, cache commands are sent as intents to AudioCacheService instead of direct calls.
	 */
	AudioCacheService cacheService;
	
	private Audio66730$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
    /**
     * One Toast is reused so a new mode message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives, so
     * onStart does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Gates for the ringtone, notification, alarm and share context entries; onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareShown = true;
    boolean blinkVisible = false;
    
    /**
     * Created on the thread that builds the activity; the track info fallbacks are posted through
     * it.
     */
    private final Handler handler = new Handler();
    
    // Display rotation at creation time
    private int rotation = -1;
    
    private ServiceConnection audioConnection = new Audio66730ServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio66730CacheConnection(this);
    
    /**
     * progressTimer is started while paused and stopped in the other states; progressUpdater is
     * posted on the seek bar one second after refreshSeekBar while audio is playing.
     */
    BlinkTimer progressTimer = new BlinkTimer(new Audio66730BlinkRunnable(this));
    Runnable progressUpdater = new ProgressUpdater(this);
	
    /**
     * Formats a time in milliseconds for the time texts through TimeFormatter.
     */
    static String getTimeText(int timeMillis) {
        return TimeFormatter.format(timeMillis);
    }
    
    /**
     * Builds the "listening to" text for one item. With title "Song", album "Live" and artist
     * "Band" the result is "Song (Live, Band)". With only an artist it is "Song (Band)". If
     * hasLink is true, the URI is appended after a space. An untitled item falls back to its URI,
     * and a null item yields the format with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	String result = "";
    	if (audioItem != null) {
    		String title = audioItem.getTitle();
    		if (title != null && title.length() > 0) {
		    	String album = audioItem.getAlbum();
		    	String artist = audioItem.getArtist();
		    	String year = audioItem.getYear();
		    	
		    	boolean addAlbum = (album != null && album.length() > 0);
		    	boolean addArtist = (artist != null && artist.length() > 0);
		    	boolean addYear = (year != null && year.length() > 0);
		    	
		    	String titleText = title;
		    	// Example with no album: artist Band and year 1999 give "Song (Band, 1999)", and a
		    	// year alone gives "Song (1999)". An item with none of the three keeps the bare
		    	// title.
		    	if (addAlbum || addArtist || addYear) {
		    		titleText += " (";
		    		if (addAlbum) {
		    			titleText += album;
		    			if (addArtist) {
		    				titleText += ", " + artist;
		    			}
		    			if (addYear) {
		    				titleText += ", " + year;
		    			}
		    		}
		    		else if (addArtist) {
		    			titleText += artist;
		    			if (addYear) {
		    				titleText += ", " + year;
		    			}
		    		}
		    		else if (addYear) {
		    			titleText += year;
		    		}
		    		titleText += ")";
		    	}
		    	
		    	if (audioItem.hasLink()) {
		    		String trackName = audioItem.getUri();
		    		if (titleText.length() > 0) {
		    			titleText += " ";
		    		}
		    		titleText += trackName;
		    	}
		    	result = titleText;
    		}
    		else {
    			String trackName = audioItem.getUri();
    			if (trackName != null && trackName.length() > 0) {
    				result = audioItem.getUri();
    			}
    		}
    	}
    	return getString(R.string.listening_to, result);
    }
    
    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony when a ringtone is asked for. Each failure shows a long toast;
     * success hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int playlistIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
	    		AudioItem audioItem = null;
	        	if (playlist.isValidIndex(playlistIndex)) {
	        		audioItem = playlist.getItem(playlistIndex);
	        	}
	        	
	        	if (audioItem != null) {
		    		// The message names the kind through getRingtoneTypeName, so type must be 1, 2
		    		// or 4 on this path.
		    		if (audioItem.getType().isLiveStream()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		    		}
		    		else if (!hasTelephony() && type == RINGTONE_TYPE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
			    		Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    		intent.putExtra("com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
					}
		    	}
		    	else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		}
		else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum age; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent intent = new Intent("com.renvenor.maghribia.Audio66730.PlaylistManager.action.LOAD", null, this, Audio66730_PlaylistManager.class);
    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
    }
    
    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps the playlist into it, so
     * the list keeps one adapter across reloads. It then restores the scroll position stored by
     * savePlaybackPosition and, once per needsSync, may start track 0. A null list makes it do
     * nothing.
     */
    void updateListAdapter(ListView list) {
    	if (list != null) {
	    	ListAdapter adapter = getListAdapter();
	    	if (adapter == null) {
	    		adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66730);
	    		setListAdapter(adapter);
	    	}
	    	else {
	    		// This class installs only a PlaylistAdapter, so the cast holds.
	    		PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
	    		if (playlistAdapter != null) {
	    			playlistAdapter.setPlaylist(playlist);
	    		}
	    	}

	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Keys written by savePlaybackPosition; on the first run both default to 0, the
				// top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}
	    	
	    	// Starts track 0 when the service is active, or when it is stopped on a different
	    	// playlist; a stopped service already on this playlist is left alone. needsSync is
	    	// cleared either way, so this runs once.
	    	if (needsSync && playlist != null && audioService != null) {
	    		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isActive() || (audioService.isStopped() && !isCurrent)) {
	    			playTrack(0);
	    		}
	    		needsSync = false;
	    	}
    	}
    }
    
    /**
     * Hands basePlaylist to the audio service without losing the service's current track. A
     * service holding another playlist keeps it and nothing changes. When the service holds a
     * different object for the same playlist, its current track is carried over: the old index is
     * kept if it still points at the service's current item, otherwise the item is looked up in
     * the new list. Example: the service is on item X at index 3 and X sits at index 5 in the new
     * list, so basePlaylist's current index becomes 5. The service's playback state is copied
     * first unless the service had no playlist.
     */
    static void applyPlaylist(Audio66730 activity, Playlist basePlaylist) {
    	if (activity.audioService != null && basePlaylist != null) {
    		Playlist servicePlaylist = activity.audioService.getPlaylist();
    		if (servicePlaylist != null) {
	    		// When the service already holds the activity's own object, index matching is
	    		// skipped and only the state is copied.
	    		if (servicePlaylist != activity.playlist) {
	    			if (servicePlaylist.isSamePlaylist(basePlaylist)) {
	    				int index = servicePlaylist.getCurrentIndex();
	    				// The service's index is trusted only while it still points at the
	    				// service's current item; -1 or a mismatch forces a lookup.
	    				if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
	    					// Look up the service's current item in the new playlist
		    				AudioItem currentItem = activity.audioService.getCurrentItem();
		    				if (currentItem != null) {
		    					index = basePlaylist.indexOf(currentItem);
				    			if (index == -1) {
				    				// Falls back to matching by URI when indexOf finds no equal
				    				// item.
				    				index = basePlaylist.indexOfUri(currentItem.getUri());
				    			}
		    				}
		    				else {
		    					index = -1;
		    				}
	    				}
		    			
		    			// An index still at -1 leaves basePlaylist's current index unchanged.
		    			if (basePlaylist.isValidIndex(index)) {
		        			basePlaylist.setCurrentIndex(index);
		        		}
		    		}
	    			else {
	    				return;
	    			}
	    		}
	    		basePlaylist.setPlaybackState(activity.audioService.getState());
    		}
    		
    		// Reached when the service had no playlist or held the same one; a service on another
    		// playlist returned above.
    		activity.audioService.setPlaylist(basePlaylist);
			activity.audioService.syncPlaylist();
    	}
    }
    
    /**
     * Any mode other than SHUFFLE shows the off icon. mode must not be null, because switching on
     * a null enum throws NullPointerException.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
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
     * Applies the mode to the local playlist and to the service's playlist, repaints the
     * indicator, stores the mode under KEY_PLAYLIST_MODE and shows modeText when it is not empty.
     * The stored value is what getPlaylistMode returns later, so the preference is the lasting
     * setting, not the playlists.
     */
    private void setShuffleMode(PlaylistMode mode, String modeText) {
    	if (playlist != null) {
    		playlist.setPlaylistMode(mode);
    		if (mode == PlaylistMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.setPlaylistMode(mode);
    		// The service list is reshuffled only when there is no local list or hasSameOrder
    		// reports a different order, so a service list that already matches the freshly
    		// shuffled local one is not shuffled again.
    		if (mode == PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
    			servicePlaylist.shuffle();
    		}
    	}
    	
    	updateShuffleIndicator(mode);
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(KEY_PLAYLIST_MODE, mode.name());
    			// commit writes the preference before returning, so the next getPlaylistMode sees
    			// the new value.
    			editor.commit();
    		}
    	}
    	
    	if (modeText != null && modeText.length() > 0) {
    		showToast(modeText);
    	}
    }
    
    /**
     * Each of the three repeat modes has its own icon and any other value shows the off icon; as
     * with shuffle, mode must not be null.
     */
    void updateRepeatIndicator(RepeatMode mode) {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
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
     * Unlike setShuffleMode, the repeat mode goes straight to the service rather than to its
     * playlist, then to the local playlist, the indicator and KEY_REPEAT_MODE. The menu callers
     * pass null text, so only the indicator click shows a toast.
     */
    private void setRepeatMode(RepeatMode mode, String modeText) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
    	
    	updateRepeatIndicator(mode);
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(KEY_REPEAT_MODE, mode.name());
    			editor.commit();
    		}
    	}
    	
    	if (modeText != null && modeText.length() > 0) {
    		showToast(modeText);
    	}
    }
    
    /**
     * Null or empty text is ignored; the Toast is created once with empty text and afterwards only
     * its text changes.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }
    
    /**
     * Exactly one of play and pause is visible: pause shows only when isPlaying is true and the
     * service holds this activity's playlist, and play shows otherwise. Both buttons are looked up
     * lazily.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
    	boolean showPause = (isPlaying && isPlayingPlaylist());
    	if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
    	}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * True only with a connected cache service, a non-empty uri and an existing file at the path
     * the cache service gives for it.
     */
    final boolean isCached(String uri) {
    	return cacheService != null && uri != null && uri.length() > 0
    			&& new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * Makes trackIndex current locally, pushes the playlist into the service and asks the service
     * to play that index. The adapter must already be set, since its item is read before the
     * service is checked. Without a bound service the same intent is also used to bind; with one
     * the seek bar is refreshed at once.
     */
    void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	ListAdapter adapter = getListAdapter();
    	// The item only gates the call; a null item or no service means nothing is sent.
    	AudioItem audioItem = (AudioItem)adapter.getItem(trackIndex);
    	if (audioItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.syncPlaylist();
    		audioService.setRestoring(false);
    		
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
    		startService(intent);
    		
    		// Dropping the cached view makes refreshSeekBar set the title from the service's
    		// now-playing text on its next run.
    		trackTitleView = null;
    		
    		// bindRequested is set so onStart and onStop see a bind in progress before the
    		// connection arrives.
    		if (!serviceBound) {
    			bindRequested = true;
    			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    		}
    		else {
    			refreshSeekBar();
    		}
    	}
    }
    
    /**
     * Looks the view up once and keeps it; if there is no view, the text is dropped.
     */
    private void setTotalTime(String text) {
    	if(timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }
    
    /**
     * Maps the three ringtone kinds to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RINGTONE_TYPE:
				name = getString(R.string.ringtone);
				break;
			case NOTIFICATION_TYPE:
				name = getString(R.string.notification_sound);
				break;
			case ALARM_TYPE:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
    
    void setCurrentTime(String text) {
    	if(timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }
    
    /**
     * statusText is updated even when the view cannot be found, so the receivers and
     * onSaveInstanceState still see the latest title.
     */
    final void setTrackTitle(String text) {
    	statusText = text;
    	if(trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    /**
     * Publishes a playlist built without any tracks as the manager's current playlist, then asks
     * the manager to expand it from the four resource arrays and save it afterwards. The refresh
     * spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    final void expandPlaylist() {
    	Intent intent = new Intent("com.renvenor.maghribia.Audio66730.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66730_PlaylistManager.class);
    	PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist playlist = builder
			.setId(PLAYLIST_FOLDER)
			.setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			Audio66730_PlaylistManager.setCurrentPlaylist(playlist);
	    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66730_track_files);
	    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66730_track_titles);
	    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66730_track_descriptions);
	    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66730_track_types);
	    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    	intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService(intent);
	    	showRefreshProgress();
		}
		else {
			// If the builder returns null, no request is sent and the existing playlist is shown
			// again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			if (listView != null) {
				updateListAdapter(listView);
			}
		}
    }
    
    /**
     * Reads the repeat mode saved by setRepeatMode, or OFF if none was saved. valueOf never
     * returns null, so the playlist and service fallbacks run only when getSharedPreferences
     * returns null; a stored name that is not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		String modeString = prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name());
    		mode = RepeatMode.valueOf(modeString);
    	}
    	
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getRepeatMode();
    		}
    		else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		}
    		else {
    			// No playlist or audio service so use the default
    			mode = RepeatMode.OFF;
    		}
    	}
    	return mode;
    }
    
    /**
     * Works like getRepeatMode for the shuffle mode under KEY_PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		String modeString = prefs.getString(KEY_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
    		mode = PlaylistMode.valueOf(modeString);
    	}

    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getPlaylistMode();
    		}
    		else if (audioService != null) {
    			mode = audioService.getPlaylistMode();
    		}
    		else {
    			// No playlist or audio service so use the default
    			mode = PlaylistMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }
    
    /**
     * Stores the scroll position and playback state in the activity's own preferences, separate
     * from PREFS_NAME. The scroll position is the first visible row and its top offset: row 12
     * scrolled 40 px off the top gives listIndex 12 and listTop -40, which updateListAdapter later
     * hands to setSelectionFromTop.
     */
    private void savePlaybackPosition() {
    	// Save the list position
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int offset = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }
    
    /**
     * Reports only that the service holds the same playlist as this activity; a paused or stopped
     * service still counts, and no service or no local playlist gives false.
     */
    final boolean isPlayingPlaylist() {
    	boolean sync = false;
    	if (audioService != null) {
    		if (playlist != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			sync = playlist.isSamePlaylist(servicePlaylist);
    		}
    	}
    	return sync;
    }
    
    /**
     * Counts as having telephony when no TelephonyManager is available; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
    	boolean hasTelephony = true;
    	
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return hasTelephony;
    }
    
	/**
	 * The service's now-playing text is used first, skipping the no_track placeholder, and the URI
	 * is appended when hasLink is true. Otherwise the local current item is used, and last the
	 * app title. The result is sent as a plain-text ACTION_SEND.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.hasTrack()) {
	    	
			String mainText = audioService.getNowPlayingText();
			if (mainText != null && mainText.length() > 0 && !mainText.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, mainText);
			}
			
			String uri = null;
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.hasLink()) {
					uri = audioItem.getUri();
		    		if (nowPlaying.length() > 0) {
		    			nowPlaying += " ";
		    		}
		    		nowPlaying += uri;
		    	}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (nowPlaying.length() == 0) {
			String titleText = ActionBarHelper.getTitle(this, themeStyle);
			nowPlaying = getString(R.string.listening_to, titleText);
		}

		// Build the Intent
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}
   
    /**
     * Shows the spinner on the refresh item if it exists; otherwise it records the request so
     * onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else {
			refreshProgressPending = true;
		}
	}
    
    /**
     * Clearing the pending flag also cancels a request made before the menu existed.
     */
    final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}
    
    /**
     * Looks the seek bar up again on every call, since onStop clears the field. The bar is enabled
     * only when the service holds this playlist. In that case its max, progress, time texts and
     * listener come from the service, and the progress updater is posted one second later while
     * audio is playing.
     */
    final void refreshSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService == null || !isPlayingPlaylist()) {
    			seekBar.setEnabled(false);
    		}
    		else {
    			seekBar.setEnabled(true);
    			if(audioService.hasTrack()) {
    				seekBar.setMax(audioService.getDuration());
    				if (trackTitleView == null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    		        int position = audioService.getPosition();
		        	// A position of -1 means the service has none yet and shows as 0 and 0:00; a
		        	// duration of -1 is shown as 0:00 in the same way.
		        	if(position != -1) {
		        		seekBar.setProgress(position);
		    	    	setCurrentTime(getTimeText(position));
		        	}
		        	else {
		        		seekBar.setProgress(0);
		    	    	setCurrentTime("0:00");
		        	}
		        	int duration = audioService.getDuration();
		        	if (duration != -1) {
		        		setTotalTime(getTimeText(duration));
		        	}
		        	else {
		        		setTotalTime("0:00");
		        	}
		        	if (audioService.isPlaying()) {
		        		seekBar.postDelayed(progressUpdater, 1000);
		        	}
    			}
    			else {
    				seekBar.setProgress(0);
    			}

    	        // A new listener is attached on each call, replacing the previous one.
    	        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
    	        
    	        // Here the buttons follow the service's actual playing state.
    	        updatePlayPauseButtons(audioService.isPlaying());
    		}
    	}
    }
   
    /**
     * Publishes the current playlist as the manager's current one and then asks the manager to
     * save it under PLAYLIST_FILENAME.
     */
    final void savePlaylist() {
    	Intent saveIntent = new Intent("com.renvenor.maghribia.Audio66730.PlaylistManager.action.SAVE", null, this, Audio66730_PlaylistManager.class);
        saveIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio66730_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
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

    /**
     * Handles the player controls. Play, pause and stop become service intents; prev and next go
     * to the service only when it holds this playlist; the shuffle and repeat boxes toggle the
     * stored modes.
     */
    @Override
	public void onClick(View v) {
		if (v != null) {
			int index;
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The local playlist is pushed first so the service plays from this list at
					// its current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					
					index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        intent.putExtra(EXTRA_TRACK_INDEX, index);
			        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			        startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// isPlayingPlaylist being true also guarantees that audioService is not null on
				// the next line.
				if (isPlayingPlaylist()) {
					// Start the audio service to skip to the previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
				}
				else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
			}
			else if (id == R.id.next) { 
				if (isPlayingPlaylist()) {
					// Start the audio service to skip to the next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(PlaylistAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
				}
				else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode mode = getPlaylistMode();
				String modeText;
				// Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL) {
					mode = PlaylistMode.SHUFFLE;
					modeText = getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = PlaylistMode.SEQUENTIAL;
					modeText = getString(R.string.audio_shuffle_is_off);
				}
				
				setShuffleMode(mode, modeText);
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				String modeText = null;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				if (mode == RepeatMode.OFF) {
					mode = RepeatMode.ONE_TRACK;
					modeText = getString(R.string.repeating_current_song);
				}
				else if (mode == RepeatMode.ONE_TRACK) {
					mode = RepeatMode.ALL_TRACKS;
					modeText = getString(R.string.repeating_all_songs);
				}
				else if (mode == RepeatMode.ALL_TRACKS) {
					mode = RepeatMode.OFF;
					modeText = getString(R.string.repeat_is_off);
				}
				setRepeatMode(mode, modeText);
			}
		}
	}
    
    /**
     * The item id carries the row position set in onCreateContextMenu, and adding listOffset turns
     * it into a playlist index. Every listed group counts as handled, even when its gate flag or a
     * null check stops it; unknown groups and an id of -1 go to the superclass.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
	
			switch(item.getGroupId()) {
				case RINGTONE_CONTEXT_MENU:
					if (ringtoneAllowed) {
						setRingtone(index, RINGTONE_TYPE);
					}
					break;
				case NOTIFICATION_CONTEXT_MENU:
					if (notificationAllowed) {
						setRingtone(index, NOTIFICATION_TYPE);
					}
					break;
				case ALARM_CONTEXT_MENU:
					if (alarmAllowed) {
						setRingtone(index,ALARM_TYPE);
					}
					break;
				case TRACK_INFO_CONTEXT_MENU:
					// The fetch itself starts when the progress dialog is prepared:
					// onPrepareDialog reads trackInfoItem and starts the loader.
					Intent intent = null;
	    			AudioItem audioItem = null;
	    			if (playlist != null) {
	            		audioItem = playlist.getItem(index);
	            	}
	    			
	    			if (audioItem != null) {
	    				audioItem.getType().isLiveStream();
	    				trackInfoItem = audioItem;
	    				showDialog(GET_TRACK_INFO_DIALOG);
	    			}
					handled = true;
					break;
				case SHARE_CONTEXT_MENU:
					if (shareAllowed) {
						intent = null;
		    			if (playlist != null) {
		            		audioItem = playlist.getItem(index);
		            		if (audioItem != null) {
				            	String nowPlaying = buildNowPlayingText(audioItem);
				            	if (nowPlaying.length() == 0) {
				            		String titleText = ActionBarHelper.getTitle(this, themeStyle);
				            		nowPlaying = getString(R.string.listening_to, titleText);
				            	}
				            	
				            	// Build the Intent
				            	intent = new Intent(android.content.Intent.ACTION_SEND);
				            	intent.setType("text/plain");
				            	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				            }
			    			else {
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    			}
		            	}
		    			else {
		    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    			}
		    			
		    			if (intent != null) {
			    			startActivity(intent);
			    		}
					}
					break;
				case PLAY_CONTEXT_MENU:
					playTrack(index);
					break;
				case DOWNLOAD_ONLY_CONTEXT_MENU:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Only cacheable items that are not live streams are downloaded. The
							// bound cache service is used when it is connected, otherwise an
							// intent starts AudioCacheService with AUTOPLAY false.
							if (item2.isCacheable() && !item2.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(item2.getUri(), false, false);
								}
								else {
									Intent intent2 = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        	intent2.putExtra("com.renvenor.maghribia.extra.FROM_URI", item2.getUri());
						        	intent2.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", false);
						        	startService(intent2);
								}
				    		}
						}
					}
					break;
				case REMOVE_FROM_CACHE_CONTEXT_MENU:
					// Needs a connected cache service; unlike the download entries, there is no
					// intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.getUri());
						}
					}
					break;
				case DOWNLOAD_AND_PLAY_CONTEXT_MENU:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Differs from DOWNLOAD_ONLY only in passing true as the last
							// downloadItem argument and in setting the AUTOPLAY extra to true.
							if (item2.isCacheable() && !item2.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadItem(item2.getUri(), false, true);
								}
								else {
									Intent intent2 = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        	intent2.putExtra("com.renvenor.maghribia.extra.FROM_URI", item2.getUri());
						        	intent2.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", true);
						        	startService(intent2);
								}
				    		}
						}
					}
					break;
				case REPLAY_CONTEXT_MENU:
					playTrack(index);
					break;
				case PAUSE_CONTEXT_MENU:
					// Pause and stop act only on the row that is the current track of the
					// service's playlist, which must be this one; other rows do nothing.
					if (audioService != null && playlist != null) {
						boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sync && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setRestoring(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case STOP_CONTEXT_MENU:
					if (audioService != null && playlist != null) {
						boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sync && playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setRestoring(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case RESET_POSITION_CONTEXT_MENU:
					if (audioService != null && playlist != null) {
						boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						// On the playing row the service seeks to 0 and the cached progress is
						// cleared. On any other row only the cached progress is cleared, which
						// needs the cache service. Rows are redrawn only when something changed.
						if((sync && playlist.isCurrentIndex(index))) {
							audioService.syncPlaylist();
							audioService.setRestoring(false);
							audioService.seekTo(0);
					        if (cacheService != null) {
			                	cacheService.setProgress(playlist.getUri(index), 0);
			                }
							changed = true;
						}
						else {
							if (cacheService != null) {
			                	cacheService.setProgress(playlist.getUri(index), 0);
			                	changed = true;
			                }
						}
						
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case DELETE_AUDIO_CONTEXT_MENU:
					// Deletion uses the bound cache service when it is connected, otherwise a
					// DELETE intent to AudioCacheService.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item2.getUri());
							}
							else {
								Intent intent2 = new Intent("com.renvenor.maghribia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						        intent2.putExtra("com.renvenor.maghribia.extra.FROM_URI", item2.getUri());
						        startService(intent2);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached by every listed group, so all of them report handled.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    /**
     * Builds the screen and picks the playlist source. It inflates the music controls, wires the
     * control buttons to onClick, applies the theme and action bar, and restores the track info
     * and title state from savedInstanceState. While the manager is busy, only the refresh flags
     * are set, and the spinner is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated root keeps the id from its own layout.
        	musicControls.setInflatedId(View.NO_ID);
	        View inflatedView = musicControls.inflate();
	        // If inflation yields no view, the stub is hidden.
	        if (inflatedView == null) {
	        	musicControls.setVisibility(View.GONE);
	        }
	        else {
	        	TextView tv = (TextView)inflatedView.findViewById(R.id.track_title);
	        	if (tv != null) {
	    			try {
	    				// An IllegalArgumentException from ColorParser is swallowed, leaving the
	    				// layout's own colour.
	    				tv.setTextColor(ColorParser.parseColor("#bebebe"));
	    			}
	    			catch (IllegalArgumentException e) { /* No-op */ }
	        	}
	        }
        }
        
        // Get the standard playback controls
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleVisualIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleVisualIndicator != null) {
			shuffleVisualIndicator.setOnClickListener(this);
		}
		View repeatVisualIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatVisualIndicator != null) {
			repeatVisualIndicator.setOnClickListener(this);
		}
		
		// Resolved only once; a value that is already set is kept.
		if(themeStyle == -1) {
        	themeStyle = ActionBarHelper.getThemeId(this);
        }
    	
    	// Set up the action bar
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
        	ActionBarHelper.setDisplayOptions(bar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
    		ActionBarHelper.applyTheme(this, bar, themeStyle);
        }
        
    	ListView listView = getListView();
    	// Long-pressing a row opens the menu built by onCreateContextMenu.
    	registerForContextMenu(listView);
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		
		boolean restoringTrackInfo = false;
		// Restores the fields that onSaveInstanceState wrote, under the same keys.
		if (savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// restoringTrackInfo is true when the track info dialog was showing or its data was still
			// being fetched.
			restoringTrackInfo = showingTrackInfo;
	    	if (trackInfoItem != null) {
	    		restoringTrackInfo = true;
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
				// Shows the saved title at once rather than waiting for a broadcast.
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
    	// Cleared here, so updateListAdapter starts track 0 only after a later assignment sets it.
    	needsSync = false;
    	// When the manager is neither loading nor expanding, an expandable playlist is loaded
    	// asynchronously. A fixed one is built synchronously from the resource arrays.
    	if (!Audio66730_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio66730_track_types, R.array.Audio66730_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while the track info dialog is being restored, otherwise 24
				// hours.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : AGE_TO_RELOAD_PLAYLIST);
			}
			else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder
						.setId(PLAYLIST_FOLDER)
						.addTracks(this, R.array.Audio66730_track_files, R.array.Audio66730_track_titles, 
								R.array.Audio66730_track_descriptions, R.array.Audio66730_track_types)
						.setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				// A fixed playlist is shown right away, since there is nothing to wait for.
				updateListAdapter(listView);
			}
    	}
    	else {
    		// A fresh start recomputes whether the playlist is expandable; a restored instance
    		// keeps its saved flags.
    		if (savedInstanceState == null) {
    			needRefreshAction = Playlist.isExpandable(this, R.array.Audio66730_track_types, R.array.Audio66730_track_files);
    			playlistExpandable = needRefreshAction;
    		}
    		if (Audio66730_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
    	}
    	
    	// Volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
    	ThemeUtils.apply(this);
		
		// Store the orientation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			Display d = wm.getDefaultDisplay();
			if (d != null) {
				rotation = d.getRotation();
			}
		}
    }
    
    /**
     * Builds the long-press menu for one row. Entries appear only when the row maps to a valid
     * playlist index. Each entry uses the row position, not the playlist index, as its item id, so
     * onContextItemSelected adds listOffset again. Track info needs an item, and the ringtone
     * entry needs telephony as well as its flag.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A ListView supplies AdapterContextMenuInfo for its rows, so the cast holds for the list
		// registered in onCreate.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		AudioItem audioItem = null;
		
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(TRACK_INFO_CONTEXT_MENU, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(RINGTONE_CONTEXT_MENU, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_CONTEXT_MENU, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_CONTEXT_MENU, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_CONTEXT_MENU, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Creates each dialog once. The track info dialog gets its content later in onPrepareDialog,
	 * and the progress dialog starts the fetch there too.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
				.setOnCancelListener(new DialogCancelListener(this))
				.create();
				break;
			case ERROR_DIALOG:
				dialog = DialogFactory.create(this);
				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
    			pDialog.setOnCancelListener(new Audio66730CancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the audio menu and then the default menu. The share item's provider gets its intent
	 * only now, so it reflects the track at menu creation. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner request made before the menu existed is replayed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareShown) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					// Initialize the share intent
	        		shareActionProvider.setShareIntent(createShareIntent());
				}
	    	}
    	}
    	else {
			menu.removeItem(R.id.share);
		}
    	
    	inflater.inflate(R.menu.default_options_menu, menu);
    	if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
    		if (refreshProgressPending) {
	    		showRefreshProgress();
	    	}
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info fetch and drops the references to the service, the pending item
     * and the background image.
     */
    @Override
    protected void onDestroy() {
    	ActivityLifecycleHelper.onDestroy(this);
    	super.onDestroy();
    	
    	if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
    	if (backgroundView != null) {
	        // Cleanup stuff
	        backgroundView.setImageDrawable(null);
	        backgroundView.setBackgroundDrawable(null);
	        backgroundView = null;
	    }
    }
    
    /**
     * The playlist index is the row position plus listOffset; a negative result starts nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
    	int index = pos + listOffset;
    	
    	if (index >= 0) {
    		playTrack(index);
    	}
    	super.onListItemClick(l, v, pos, id);
    }
    
    /**
     * Refresh, stop, share, the repeat items and go-to-current-track report handled; anything not
     * handled is offered to ActionBarHelper and then to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
			
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first so updateListAdapter can restore it when the
				// expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			// The shuffle cases leave handled false, so ActionBarHelper and super are still consulted
			// afterwards.
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				// The repeat items count as handled only with a playlist; without one, nothing
				// changes and the item is passed on.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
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
			case R.id.goto_current_track:
				// Selects the row of the service's current track while it plays this playlist.
				if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					// Subtracting listOffset turns the playlist index back into a row position.
					setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		
		return handled
				|| ActionBarHelper.handleOptionsItem(this, item) 
				|| super.onOptionsItemSelected(item);
	}

    /**
     * Saves the scroll position and playback state each time the activity pauses.
     */
    @Override
    protected void onPause() { 	
    	ActivityLifecycleHelper.onPause(this);
    	super.onPause();
    	savePlaybackPosition();
    	retainingConfig = false;
    }
    
    /**
     * Fills the track info dialog from the trackInfo fields, or starts the info fetch for the
     * progress dialog. In the track info dialog, artist, album, year, shoutcast and description
     * are each shown with their heading and rule only when non-empty and hidden otherwise, so a
     * reused dialog drops sections left over from an earlier track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == TRACK_INFO_DIALOG) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (tv != null) {
    				// An empty or null title shows the track_has_no_title text.
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					tv.setText(trackInfoTitle);
    				}
    				else {
    					tv.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistRule = trackInfoView.findViewById(R.id.artist_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistRule != null) {
    					artistRule.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoArtist);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistRule != null) {
    					artistRule.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumRule = trackInfoView.findViewById(R.id.album_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumRule != null) {
    					albumRule.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoAlbum);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumRule != null) {
    					albumRule.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearRule = trackInfoView.findViewById(R.id.year_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearRule != null) {
    					yearRule.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoYear);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearRule != null) {
    					yearRule.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
    				if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}
    				if (tv != null) {
    					tv.setText(trackInfoShoutcast);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
    				if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.GONE);
					}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionRule != null) {
    					descriptionRule.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoDescription);
    					tv.setVisibility(View.VISIBLE);
    					ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (sv != null) {
    						// post defers the ScrollRunnable to the view's message queue, so it
    						// runs after the new content has been set.
    						sv.post(new ScrollRunnable(this, sv));
    					}
    				}
    			}
    			else {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if (descriptionRule != null) {
    					descriptionRule.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    		}
    	}
    	else if (id == GET_TRACK_INFO_DIALOG) {
    		// The loader depends on the item: live streams get RemoteInfoTask, assets get
    		// AssetInfoTask, and everything else gets FileInfoTask. Each is stored in
    		// trackInfoLoader so onDestroy can cancel it.
    		final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
	    			trackInfoItem = audioItem;
	    			Audio66730MetadataCallback callback = new Audio66730MetadataCallback(this, audioItem);
	    			RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
	    			trackInfoLoader = remoteTask;
	    			remoteTask.execute(new String[]{audioItem.getUri()});
	    		}
	    		else {
	        		trackInfoItem = audioItem;
	        		TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
	        		if (audioItem.isAsset()) {
	        			AssetInfoTask task = new AssetInfoTask(callback);
	        			trackInfoLoader = task;
	        			try {
	            			String filename = audioItem.getUri();
	            			String folder = playlist != null ? playlist.getFolder() : null;
	            			if (folder != null && !"".equals(folder)) {
	            				// Example: folder "audio" and uri "a.mp3" open the asset
	            				// "audio/a.mp3"; with no folder, the uri is used alone.
	            				filename = folder + "/" + filename;
	            			}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (this.handler != null) {
		        				this.handler.post(new TrackInfoRunnable(this, audioItem));
		        			}
						}
	        		}
	        		else {
	        			FileInfoTask task = new FileInfoTask(callback);
	        			trackInfoLoader = task;
	        			task.execute(new String[]{audioItem.getUri()});
	        		}
	    		}
	    	}
			else {
				// With no item there is nothing to fetch, so the error runnable is posted.
				if (this.handler != null) {
					this.handler.post(new TrackInfoErrorRunnable(this));
				}
			}
    	}
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; any mode other
     * than SEQUENTIAL checks the shuffle-on entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int modeId = R.id.shuffle_mode_on;
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				}
				MenuItem item = shuffleMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int modeId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = repeatModeMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, a restarted activity checks the manager's stored status.
	 * EXPANDED starts another expand, SAVED reloads the file with the 24-hour limit, and any other
	 * status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio66730_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(AGE_TO_RELOAD_PLAYLIST);
	    	}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied and cleared in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		// Cleared after use so a later resume does not jump back to the old scroll position.
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}

    @Override
	public Object onRetainNonConfigurationInstance() {
		// retainingConfig is reset to false in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back, under the same keys. The item is stored only while a
	 * fetch is pending, and the dialog's scroll offset only while track info is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	ListView listView = getListView();
    	listState = listView.onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	
    	if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	    			trackInfoScrollY = scrollView.getScrollY();
	    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    		}
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }
	
    /**
     * Binds the audio service and registers the three receivers, each only once, then refreshes
     * the seek bar from whatever service state is known; onStop undoes each step.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	ActivityLifecycleHelper.onStart(this);
    	
    	ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);
    		
		playerType = PodcastPreferences.getPlayerType(this);
		
        // bindRequested keeps a second onStart from binding again before the connection arrives.
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
	        Intent intent = new Intent("com.renvenor.maghribia.audio.action.START", null, this, AudioService.class);
	        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null; onStop
			// unregisters it and clears the field.
			final IntentFilter filter = new IntentFilter("com.renvenor.maghribia.broadcast.STATE_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvenor.maghribia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio66730$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
		}
        
        // Register a listener for ringtone changes
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvenor.maghribia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio66730$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Register a listener for playlist changes
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvenor.maghribia.Audio66730.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio66730$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// If the service is not yet connected, this only disables the seek bar.
		refreshSeekBar();
    }

    /**
     * Cancels the cache sync task, unbinds the service, unregisters the receivers and drops the
     * cached views, so the next onStart begins from scratch.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// A playlist expanded this session is saved before the activity stops unless the manager is
    	// already saving or expanding.
    	if (playlistExpandable && !Audio66730_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even when a bind was only requested, because bindService has already been
		// called.
		if (serviceBound || bindRequested) {
    		unbindService(audioConnection);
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
    	
    	if (playlistReceiver != null) {
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	
    	// Cleared so refreshSeekBar and setTrackTitle look the views up again after a restart.
    	trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

}
