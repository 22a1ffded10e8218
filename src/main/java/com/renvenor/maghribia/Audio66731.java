/*
 * Shows a playlist of bundled tracks as a list screen and drives a bound AudioService from it.
 * Buttons, list taps and menu items become start-service intents, and three broadcast receivers
 * feed playback state, position and playlist-manager results back into the views. A fixed playlist
 * is built straight from resource arrays; an expandable one is loaded, expanded and saved through
 * a playlist-manager service that passes the playlist through a static slot. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters. Shuffle and
 * repeat modes persist in shared preferences and are copied onto the screen's playlist and the
 * service.
 */
package com.renvenor.maghribia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio66731 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Id stamped on every playlist this screen builds, both from resources in onCreate and for
     * expansion in expandPlaylist.
     */
    private static final String CURRENT_PLAYLIST_ID = "Audio66731/playlist_472152_503402_66731";
    static boolean enableLogging = true;
    private static HomeAsUpHelper styleHelper = new HomeAsUpHelper();
    private Audio66731$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio66731CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it only while the
     * dialog is showing, and onCreate restores it with 0 as the default.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, saved and restored with the instance state. onPrepareDialog
     * hides the heading, divider and text of any that are null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. The context menu sets it and onPrepareDialog reads it.
     * It is saved as GettingTrackInfo so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, kept so that onDestroy can cancel it.
     */
    AudioLoadTask trackInfoLoader;
    /**
     * True when the track arrays must go through the playlist manager. It decides loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    boolean restoringPlaylist;
    private boolean retainingInstance;
    /**
     * List scroll state handed from onRestoreInstanceState to onResume, applied once and then
     * cleared.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * shows the spinner once it finds the item.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to each list position to get a playlist index, and subtracted to turn an index back
     * into a position.
     */
    private int positionOffset;
    Playlist playlist;
    AudioCacheStore cacheStore;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even if the view is missing. The receivers compare
     * it with the no-track string before blanking the title.
     */
    String statusText;
    AudioService audioService;
    private Audio66731$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * The bound cache service, or null. When it is null, download and delete actions fall back to
     * start-service intents and resets of saved progress are skipped.
     */
    AudioCacheService audioCacheService;
    private Audio66731$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Theme id, -1 until onCreate resolves it through ActionBarHelper.
     */
    int themeStyle;
    private PlayerType playerType;
    private Toast toast;
    /**
     * bindRequested marks a bindService call that was already made, so onStart does not bind
     * twice. onStop unbinds when either flag is set and then clears both.
     */
    boolean connected;
    private boolean bindRequested;
    /**
     * Switches for the sound and share entries of the context menu and for the share action; the
     * constructor sets them all to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * onPrepareDialog uses it to deliver track-info failures.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Blinks the current-time text. stopProgress starts it for a paused track and startProgress
     * stops it.
     */
    BlinkTimer progressController;
    /**
     * Posted by updateSeekBar to run one second later while the service is playing.
     */
    Runnable seekUpdater;

    /**
     * Sets defaults before onCreate runs; -1 in themeStyle and displayRotation means the value has
     * not been read yet. The two service connections, the blink timer and the seek updater are
     * each created once per activity instance.
     */
    public Audio66731() {
        this.themeStyle = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.connected = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.serviceConnection = new PlayerServiceConnection(this);
        this.audioCacheConnection = new CacheServiceConnection(this);
        this.progressController = new BlinkTimer(new BlinkRunnable(this));
        this.seekUpdater = new Audio66731ProgressUpdater(this);
    }

    /**
     * Builds the listening-to text for an item: the title, then the non-empty artist, album and
     * year in parentheses separated by commas, then the URI if the item has a link. Without a
     * title only the URI is used, or an empty string, and artist, album and link are skipped.
     * Example: title T, artist A, no album, year 1999, no link gives T (A, 1999). A null item
     * formats an empty string.
     */
    private String describeItem(AudioItem item) {
        String title;
        if (item != null) {
            title = item.getTitle();
            if (title == null || title.length() <= 0) {
                String uri = item.getUri();
                if (uri == null || uri.length() <= 0) {
                    title = "";
                } else {
                    title = item.getUri();
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        // A space separates the URI from any text already built.
                        title = title + " ";
                    }
                    title = title + item.getUri();
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an item
     * and the item is not a live stream. For ringtones only, it also checks that the device has a
     * phone radio. Each failure shows a long toast. On success, SetRingtoneService gets the item,
     * the playlist folder and the type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                boolean isLive;
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        isLive = true;
                    } else {
                        isLive = false;
                    }
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for any type other than the three sound constants; those
            // three are the only values the callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate passes 0 while track info is being restored and one day
     * otherwise, and onRestart passes one day. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renvenor.maghribia.Audio66731.PlaylistManager.action.LOAD", null, this, Audio66731_PlaylistManager.class);
        intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66731_playlist.json");
        intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards swaps the current playlist into
     * it. It then restores the scroll position that saveListPosition stored in this activity's
     * private preferences. A null listView does nothing. If restoringPlaylist is set and the
     * service is stopped, or active with a different playlist, track 0 starts. The flag is cleared
     * once the playlist and the service are both present.
     */
    void updateList(ListView listView) {
        if (listView != null) {
            SharedPreferences prefs;
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio66731));
            } else {
                // The cast relies on the adapter having been set by this method.
                PlaylistAdapter audioListAdapter = (PlaylistAdapter) getListAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);
                int j = prefs.getInt("listTop", 0);
                // The defaults 0 and 0 show the list from the top when nothing was saved.
                getListView().setSelectionFromTop(i, j);
            }
            if (this.restoringPlaylist && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isActive() && !samePlaylist)) {
                    playTrack(0);
                }
                this.restoringPlaylist = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon; a missing indicator view is skipped.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
            }
        }
    }

    /**
     * Applies mode to the screen's playlist and to the service's playlist, and stores its name
     * under PLAYLIST_MODE in the shared AudioActivity preferences. It then updates the indicator
     * and shows toastText if that is non-empty. Switching to SHUFFLE reshuffles the screen's
     * playlist right away.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the screen's after
                // the reshuffle above, so a matching order is not shuffled a second time. With no
                // screen playlist there is nothing to compare, and the copy is always shuffled.
                boolean shuffle = this.playlist != null ? !svcPlaylist.hasSameOrder(this.playlist) : true;
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit stores the value before it returns, so the next getPlaylistMode call
                // reads the new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Any unrecognised mode shows the repeat-off icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service itself rather than to its playlist, then to the
     * screen's playlist. The name is stored under REPEAT_MODE, and the indicator and the optional
     * toast follow.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        SharedPreferences prefs;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created on first use and reused, so quick mode taps replace its text instead of
     * queueing a toast per tap. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Pause shows only while playing and while the service holds this screen's playlist; otherwise
     * play shows. Exactly one of the two is visible (the other is GONE).
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showingPause;
        if (playing && isPlayingPlaylist()) {
            showingPause = true;
        } else {
            showingPause = false;
        }
        // Both buttons are looked up on first use and cached. onStop does not clear them, unlike
        // the title view and the seek bar.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects index on the screen's playlist, hands that playlist to the service and sends the
     * play action with TRACK_INDEX. Nothing is sent without a service, or when the adapter has no
     * item at index. Without a live connection, the same intent is also used to bind; with one,
     * the seek bar is refreshed now.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Requires the list adapter to be set before any track is played.
        if (getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            this.audioService.setRestoring(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the now-playing
            // text into the title.
            this.trackTitleView = null;
            if (!this.connected) {
                // bindRequested is set before binding so that onStart does not bind a second time.
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives the service savedPlaylist in place of its current one and carries the playing position
     * across. If the service playlist is neither this.playlist itself nor the same playlist as
     * savedPlaylist, the service is left untouched. With no service playlist, savedPlaylist is set
     * without any index or state carried over.
     */
    final void mergePlaylist(Playlist savedPlaylist) {
        if (this.audioService != null && savedPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (svcPlaylist != this.playlist) {
                    if (!svcPlaylist.isSamePlaylist(savedPlaylist)) {
                        return;
                    }
                    AudioItem currentItem;
                    // The service's index is reused only when it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in
                    // savedPlaylist, first as an item and then by URI. Example: if service index 4
                    // no longer holds the current item and that item sits at 6 in savedPlaylist,
                    // indexOf gives 6 and 6 is set.
                    int activeIndex = svcPlaylist.getCurrentIndex();
                    boolean copyIndex = activeIndex != -1 && AudioItem.isSame(svcPlaylist.getItem(activeIndex), this.audioService.getCurrentItem());
                    if (!copyIndex) {
                        currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeIndex = savedPlaylist.indexOf(currentItem);
                            if (activeIndex == -1) {
                                activeIndex = savedPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves savedPlaylist's own current index.
                    if (savedPlaylist.isValidIndex(activeIndex)) {
                        savedPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // Also reached when the service already holds this.playlist; in that case only the
                // state is copied.
                savedPlaylist.setPlaybackState(this.audioService.getState());
            }
            this.audioService.setPlaylist(savedPlaylist);
            this.audioService.syncPlaylist();
        }
    }

    /**
     * Looks the total-time view up on first use and caches it; a missing view is skipped.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * type is one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. Any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons with the
     * no-track string still see the latest text.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this screen's id, owner, automatic advance and stored modes, but no
     * tracks added, and puts it in the manager's static slot. It then asks the manager to fill it
     * from the four track arrays and save it to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR; the spinner starts now and the receiver hides it. If the builder
     * returns null, a toast shows and the list is redrawn with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.renvenor.maghribia.Audio66731.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66731_PlaylistManager.class);
        Playlist currentPlaylist = new PlaylistBuilder(this).setId(CURRENT_PLAYLIST_ID).setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (currentPlaylist != null) {
            Audio66731_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66731_track_files);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66731_track_titles);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66731_track_descriptions);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66731_track_types);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66731_playlist.json");
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
            return;
        }
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        updateList(getListView());
    }

    /**
     * The stored name wins. The fallbacks to the screen's playlist, then the service, then OFF
     * apply only when getSharedPreferences returns null. With nothing stored, the default is OFF.
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        String repeatModeName;
        SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.getRepeatMode();
            }
            return this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
        } else {
            return repeatMode;
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the default and the last
     * fallback.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeName);
        }
        if (playlistMode != null) {
            return playlistMode;
        }
        if (this.playlist != null) {
            return this.playlist.getPlaylistMode();
        }
        return this.audioService != null ? this.audioService.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    /**
     * Records the first visible row and its pixel top, so updateList can restore the scroll with
     * setSelectionFromTop, plus the playlist's state and current index. Example: row 12 scrolled
     * 30 px past the top is stored as listIndex 12 and listTop -30. These values go to this
     * activity's own preferences file, separate from the shared AudioActivity file that holds the
     * modes.
     */
    private void saveListPosition() {
        int firstItemTop = 0;
        int firstItem = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        if (v != null) {
            firstItemTop = v.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItem);
                editor.putInt("listTop", firstItemTop);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than by identity, so a loaded copy of the same playlist
     * counts. Previous/next, the seek bar and the service receiver act on the service only when
     * this is true.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone radio.
     */
    private boolean hasCellular() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no service or no loaded track, the text describes the screen's current item. Otherwise
     * it is the service's now-playing text, with the no-track placeholder dropped, plus the
     * current item's URI when the item has a link. An empty result falls back to the listening-to
     * text with the screen title, and the intent is a plain-text ACTION_SEND.
     */
    private Intent createShareIntent() {
        String extra = "";
        String shareText;
        if (this.audioService == null || !this.audioService.hasTrack()) {
            if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                extra = describeItem(this.playlist.getCurrentItem());
            }
            if (extra.length() == 0) {
                extra = getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeStyle)});
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", extra);
            return shareIntent;
        }
        String trackName = this.audioService.getNowPlayingText();
        if (trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track))) {
            shareText = "";
        } else {
            shareText = getString(R.string.listening_to, new Object[]{trackName});
        }
        AudioItem item = this.audioService.getCurrentItem();
        if (item != null && item.hasLink()) {
            if (shareText.length() > 0) {
                shareText = shareText + " ";
            }
            shareText = shareText + item.getUri();
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeStyle)});
        }
        Intent shareIntent2 = new Intent("android.intent.action.SEND");
        shareIntent2.setType("text/plain");
        shareIntent2.putExtra("android.intent.extra.TEXT", shareText);
        return shareIntent2;
    }

    /**
     * Shows the spinner in the refresh item when that item exists. Otherwise it records the
     * request in refreshInProgress, and onCreateOptionsMenu calls back here once it has found the
     * item.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
            return;
        }
        this.refreshInProgress = true;
    }

    /**
     * Stops the current-time blink and shows the time; nothing happens until currentTimeView has
     * been looked up.
     */
    void startProgress() {
        if (this.progressController != null && this.currentTimeView != null) {
            this.progressController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the current-time blink while playback is paused.
     */
    void stopProgress() {
        if (this.progressController != null) {
            this.progressController.start();
        }
    }

    /**
     * Zeroes the seek bar and the current time, looking the seek bar up again if onStop cleared
     * it.
     */
    void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes through the preference lookups rather than from the playlist, so the icons
     * show the stored modes.
     */
    void refreshIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False with no cache service or with a null or empty uri. Otherwise it checks for a file at
     * the path the cache service gives for uri.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Also clears any pending spinner request, so a menu built later does not restart the spinner.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Always finds the seek bar again, since onStop sets it to null. The bar is disabled unless
     * the service plays this playlist. With a track, the max is the duration, and a position or
     * duration of -1 shows 0:00. While the service is playing, seekUpdater is posted to run in one
     * second. A new seek listener is set on each call, and the play/pause buttons follow the
     * service's playing state.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is reloaded only when its cached view was cleared, as playTrack and onStop
            // do.
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = this.audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.seekUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new Audio66731SeekListener(this));
        updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Puts this.playlist in the manager's static slot before sending SAVE, because the intent
     * carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.renvenor.maghribia.Audio66731.PlaylistManager.action.SAVE", null, this, Audio66731_PlaylistManager.class);
        intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66731_playlist.json");
        Audio66731_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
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
     * Play hands the screen's playlist to the service again and plays its current index, or 0
     * without a playlist, with player type 0. Pause and stop go to the service whatever it is
     * playing. Previous and next move the service when it plays this playlist; otherwise they only
     * move the screen's current index and redraw the list. The indicator boxes toggle shuffle and
     * cycle repeat through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            RepeatMode repeatMode;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(PlaylistAdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so a tap in that state
                // turns shuffle off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Item ids are list positions; adding positionOffset gives the playlist index, and the group
     * id picks the action. Groups 1 to 3 set a sound, 4 shares the item and 6 opens the track-info
     * progress dialog. 11 and 12 download with AUTOPLAY true and false, 13 cancels a download, and
     * 14 and 15 play. 16 and 17 pause and stop, 18 rewinds and clears saved progress, and 19
     * deletes the cached copy. Item id -1 and any other group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            menuItemId += this.positionOffset;
            switch (item.getGroupId()) {
                case 1:
                    // An entry whose switch is off still counts as handled.
                    if (this.ringtoneEnabled) {
                        setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(menuItemId);
                            if (currentItem != null) {
                                String extra = describeItem(currentItem);
                                if (extra.length() == 0) {
                                    extra = getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeStyle)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", extra);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(menuItemId);
                        if (item2 != null) {
                            item2.getType().isLiveStream();
                            // onPrepareDialog for dialog 3 reads pendingItem to start the info
                            // fetch.
                            this.pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        // Only cacheable items that are not live streams are downloaded. The bound
                        // cache service is called directly when present; otherwise an intent
                        // starts it.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renvenor.maghribia.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(menuItemId);
                        if (item3 != null && item3.isCacheable() && !item3.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(item3.getUri(), false, false);
                            } else {
                                Intent intent2 = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.renvenor.maghribia.extra.FROM_URI", item3.getUri());
                                intent2.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem2 = this.playlist.getItem(menuItemId);
                        if (audioItem2 != null) {
                            this.audioCacheService.cancelDownload(audioItem2.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(menuItemId);
                    break;
                case 15:
                    playTrack(menuItemId);
                    break;
                case 16:
                    // Acts only when the service plays this playlist and the chosen row is its
                    // current track.
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(menuItemId))) {
                        this.audioService.syncPlaylist();
                        this.audioService.setRestoring(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(menuItemId))) {
                        this.audioService.syncPlaylist();
                        this.audioService.setRestoring(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressEdited;
                        // On the playing track, the service seeks to 0 and, if the cache service
                        // is bound, the saved progress is zeroed. On any other row, only the saved
                        // progress is zeroed, which needs the cache service. The list redraws only
                        // when something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.syncPlaylist();
                            this.audioService.setRestoring(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                            }
                            progressEdited = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                            progressEdited = true;
                        } else {
                            progressEdited = false;
                        }
                        if (progressEdited) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem3 = this.playlist.getItem(menuItemId);
                        if (audioItem3 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem3.getUri());
                            } else {
                                Intent intent3 = new Intent("com.renvenor.maghribia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.renvenor.maghribia.extra.FROM_URI", audioItem3.getUri());
                                startService(intent3);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the click listeners, applies the action-bar theme and
     * restores dialog, title and refresh state from savedInstanceState. It then gets the playlist.
     * If the manager is already loading or expanding, nothing new is requested. Otherwise an
     * expandable playlist is requested from the manager, and a fixed one is built from the
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stubControls.setInflatedId(View.NO_ID);
            View v = stubControls.inflate();
            if (v == null) {
                stubControls.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) v.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // A colour that fails to parse leaves the layout's own colour.
                        trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        if (this.themeStyle == -1) {
            this.themeStyle = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayOptions(actionBar, false, styleHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeStyle);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            } else {
                // Track info counts as being restored when a fetch was pending or the dialog was
                // showing.
                restoringTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restored so that the spinner reappears once the options menu finds the refresh item.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.restoringPlaylist = false;
        // When a load or expansion is already running, its result reaches PlaylistManagerReceiver
        // after onStart registers it, so only the refresh state is set up here.
        if (!Audio66731_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66731_track_types, R.array.Audio66731_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 ms while track info is being restored and one day otherwise.
                loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                this.playlist = new PlaylistBuilder(this).setId(CURRENT_PLAYLIST_ID).addTracks(this, R.array.Audio66731_track_files, R.array.Audio66731_track_titles, R.array.Audio66731_track_descriptions, R.array.Audio66731_track_types).setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                updateList(listView);
            }
        } else {
            // A fresh start works out expandability again, while a recreated screen keeps the
            // flags it saved.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66731_track_types, R.array.Audio66731_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio66731_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeUtils.apply(this);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Entries use the list position as their item id, and onContextItemSelected adds
     * positionOffset back. Rows outside the playlist get no header and no entries. The track-info
     * entry needs an item at the row, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + this.positionOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem currentItem = this.playlist.getItem(index);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasCellular()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows track info in a layout kept in trackInfoView for onPrepareDialog. Dialog 3 is
     * an indeterminate progress dialog whose preparation starts the fetch. Dialog 0 comes from
     * DialogFactory.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Audio66731DialogClickListener(this)).setOnCancelListener(new Audio66731DialogCancelListener(this)).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Audio66731CancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider's intent is built from the track playing at the time the menu is created.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareWidget = (ShareActionProvider) shareItem.getActionProvider();
                if (shareWidget != null) {
                    shareWidget.setShareHistoryFileName("share_history.xml");
                    shareWidget.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running info task and drops the references to the pending item, the service and
     * the album-art image.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }
    }

    /**
     * Plays the playlist index for the tapped row; negative indices are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int i = position + this.positionOffset;
        if (i >= 0) {
            playTrack(i);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items handled here set tracked, which returns true without asking ActionBarHelper or the
     * superclass. The shuffle items leave it false, so those two still see them. Repeat items
     * apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean tracked = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                tracked = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                tracked = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateList can restore it when the
                // expansion result arrives.
                saveListPosition();
                expandPlaylist();
                tracked = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    tracked = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    tracked = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    tracked = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                // isPlayingPlaylist ensures a service is present, and -1 means that service has no
                // current track.
                if (isPlayingPlaylist() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
                    // Subtracting positionOffset turns the playlist index back into a list
                    // position.
                    getListView().setSelection(this.audioService.getPlaylist().getCurrentIndex() - this.positionOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                tracked = true;
                break;
            default:
                tracked = false;
                break;
        }
        if (tracked || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // Stores the scroll position and the playlist state on every pause.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills in the title, or a no-title string, and shows artist, album, year,
     * shoutcast and description, each with its heading and divider, only when it is non-empty. For
     * dialog 3, starts a background fetch for pendingItem: a remote task for live streams, an
     * asset-descriptor task for bundled assets and a file task otherwise. The task is kept in
     * trackInfoLoader so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to run on a later pass of the UI thread, after this method
                            // returns.
                            scrollView.post(new Audio66731ScrollRunnable(this, scrollView));
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingItem != null) {
                AudioItem item = this.pendingItem;
                if (item.getType().isLiveStream()) {
                    this.pendingItem = item;
                    RemoteInfoTask task = new RemoteInfoTask(new StreamInfoCallback(this, item));
                    this.trackInfoLoader = task;
                    task.execute(new String[]{item.getUri()});
                    return;
                }
                this.pendingItem = item;
                Audio66731TrackInfoCallback cb = new Audio66731TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(cb);
                    this.trackInfoLoader = task2;
                    try {
                        String filename = item.getUri();
                        String folder = this.playlist != null ? this.playlist.getFolder() : null;
                        // Assets sit under the playlist folder when one is set; for example,
                        // folder audio and uri a.mp3 give audio/a.mp3.
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        task2.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio66731TrackInfoRunnable(this, item));
                            return;
                        }
                        return;
                    }
                }
                FileInfoTask task3 = new FileInfoTask(cb);
                this.trackInfoLoader = task3;
                task3.execute(new String[]{item.getUri()});
            } else if (this.handler != null) {
                this.handler.post(new Audio66731TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle on, and an unknown repeat mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                PlaylistMode shuffleMode = getPlaylistMode();
                MenuItem menuItem = shuffleMenu.findItem(shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
                }
                MenuItem menuItem2 = repeatMenu.findItem(id);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, acts on the manager's last status. EXPANDED expands again from
     * resources, SAVED reloads the file with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio66731_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied to the list and cleared in onResume.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onPause clears this flag again.
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * onCreate reads back the keys written here, except listState, which onRestoreInstanceState
     * reads. The dialog's scroll offset is captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with player type 0 unless it is already connected or a bind is pending.
     * Then it registers each of the three receivers once, where a non-null field means registered
     * and onStop clears it, and finally refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), this.themeStyle);
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.connected && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.renvenor.maghribia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.renvenor.maghribia.broadcast.STATE_CHANGED");
            filter.addAction("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvenor.maghribia.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvenor.maghribia.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvenor.maghribia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio66731$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvenor.maghribia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio66731$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio66731$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync task. It then unbinds, unregisters the receivers, and drops the cached title
     * view and seek bar so they are looked up again after onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio66731_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbindService throws when nothing is bound, so it is called only after a bind was
        // requested or made.
        if (this.connected || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.connected = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }
}
