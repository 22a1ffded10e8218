/*
 * Shows a fixed set of tracks as a list and drives AudioService for it, with transport buttons, a
 * seek bar, shuffle and repeat indicators, an options menu, and a row menu for sound types,
 * sharing, caching and track info. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio66735_PlaylistManager. That service
 * answers by broadcast and hands the list back through its static slot. onStart binds AudioService
 * and registers three receivers that write this activity's package-visible fields; onStop saves,
 * unbinds and unregisters them. Shuffle and repeat live in shared preferences, the list position
 * in the activity's preferences, and dialog state in the instance bundle.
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

public class Audio66735 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Values shown in the track info dialog (id 2). They are written to the saved instance state
     * and read back in onCreate, so the dialog can be refilled after recreation. trackInfoScrollY
     * is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up. onPrepareDialog fills dialog 2 only when it is set,
     * and onCreate then accepts the saved playlist at any age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3. It is saved across recreation, and onCreate
     * uses its presence to take the saved playlist at any age.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated content of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * Background task fetching info for dialog 3. It is replaced on each prepare and cancelled in
     * onDestroy.
     */
    AudioLoadTask trackInfoLoader;
    /**
     * When true, updateList starts track 0 once a playlist and a service are both present.
     * onCreate resets it to false.
     */
    boolean pendingFirstTrackStart;
    /**
     * Whether the playlist comes through the manager service. It decides refresh support, saving
     * in onStop and reloading in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress is requested before the menu exists, so that onCreateOptionsMenu
     * shows it once the refresh item is found. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * The refresh action item. It is null when the menu has not been built or has no refresh
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means the theme has not been read yet; onCreate fills it in from ActionBarHelper.
     */
    int themeIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * The playlist this screen shows. The manager receiver replaces it, and isSamePlaylist
     * compares it with the service's playlist to tell whether the service is playing this screen's
     * list.
     */
    Playlist playlist;
    /**
     * Added to list positions to get playlist indexes, and subtracted to turn a playlist index
     * back into a list position.
     */
    private int listOffset;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView albumArtView;
    /**
     * Each receiver is created and registered in onStart and is unregistered and set to null in
     * onStop, so it is registered at most once per start.
     */
    private Audio66735$AudioServiceReceiver audioServiceReceiver;
    private Audio66735$SetRingtoneReceiver setRingtoneReceiver;
    private Audio66735$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * List scroll state taken in onRestoreInstanceState, then applied and cleared in onResume.
     */
    private Parcelable listState;
    AudioCacheStore progressTracker;
    /**
     * Null-checked before most uses; onDestroy sets it back to null.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to tell a real
     * title from the placeholder, and it is saved across recreation.
     */
    String statusText;
    /**
     * Dropped in onStop. updateSeekBar looks it up again on every call.
     */
    SeekBar seekBar;
    boolean cacheServiceBound;
    /**
     * Current-time view, found lazily by setCurrentTime. The receiver makes it visible again
     * whenever it stops the timer.
     */
    TextView timeCurrentView;
    /**
     * Started while playback is paused and stopped in the other playback states by
     * AudioServiceReceiver.
     */
    BlinkTimer visibilityToggler;
    private int rotation;
    /**
     * serviceBound and serviceBindRequested together keep bindService from being called twice;
     * onStop clears both after unbinding.
     */
    boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Audio66735CacheRefreshTask trackInfoTask;
    /**
     * Switches for the row menu entries and the share action, all set true in the constructor.
     * Both onCreateContextMenu and onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    boolean blinkVisible;
    /**
     * Posts the error runnables of dialog 3 so that they run after onPrepareDialog returns.
     */
    private final Handler uiHandler;
    /**
     * Posted on the seek bar one second later by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater;
    static boolean enableLogging;
    private static HomeAsUpHelper themeResolver;

    public Audio66735() {
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionVisible = true;
        blinkVisible = false;
        uiHandler = new Handler();
        rotation = -1;
        // Each helper receives this activity so it can reach the fields above. rotation -1 means
        // the display has not been read yet.
        audioConnection = new Audio66735ServiceConnection(this);
        cacheConnection = new Audio66735CacheConnection(this);
        visibilityToggler = new BlinkTimer(new Audio66735BlinkRunnable(this));
        progressUpdater = new Audio66735ProgressUpdater(this);
    }

    static {
        Audio66735.enableLogging = true;
        // Shared by all instances. onCreate asks it whether the action bar's home item should act
        // as up.
        Audio66735.themeResolver = new HomeAsUpHelper();
    }

    /**
     * Builds the "listening to" text for an item. Without a title the URI is used alone. With a
     * title, any non-empty album, year and artist follow in brackets, in that order and separated
     * by commas, and the URI is appended after a space when the item hasLink. For example, title
     * "Song", album "Live", no year and artist "Band" give "Song (Live, Band)". A null item yields
     * listening_to with an empty string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    itemText = audioItem.getUri();
                }
            } else {
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();
                final String artist = audioItem.getArtist();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                if (!hasAlbum && !hasYear && !hasArtist) {
                    itemText = title;
                } else {
                    // At least one of the three parts is present in this branch, so the brackets
                    // are never empty.
                    itemText = title + " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                    }
                    else if (hasYear) {
                        itemText += year;
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                    }
                    else if (hasArtist) {
                        itemText += artist;
                    }
                    itemText += ")";
                }
                // Only titled items get the link appended, because untitled ones already show the
                // URI.
                if (audioItem.hasLink()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += audioItem.getUri();
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { itemText });
    }

    /**
     * ActivityLifecycleHelper acts before the default back handling.
     */
    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Asks SetRingtoneService to install the track at position as ringtone (1), notification (2)
     * or alarm (4) sound; these are the RingtoneManager type values. It needs mounted external
     * storage, a playlist and a valid index. Live streams are refused, and so is the ringtone type
     * on devices without a phone radio. Every refusal shows a long toast.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        final String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range position leaves audioItem null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type.
                        // SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR
                        // actions.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.renvenor.maghribia.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setRingtoneIntent.putExtra("com.renvenor.maghribia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum accepted age
     * in milliseconds. onCreate passes 0 to accept any age and one day otherwise. The outcome
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.renvenor.maghribia.Audio66735.PlaylistManager.action.LOAD", null, this, Audio66735_PlaylistManager.class);
        intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66735_playlist.json");
        intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Shows the current playlist in the list. The first call creates the PlaylistAdapter, and
     * later calls hand it the new playlist. The saved scroll position is then restored, so
     * savePosition must run before a reload to keep the user's place. Nothing happens when
     * listView is null.
     */
    void updateList(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio66735));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // These keys are written by savePosition. With nothing saved, the list starts at
                // row 0 with no offset.
                final int index = settings.getInt("listIndex", 0);
                final int top = settings.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }
            // Autostart happens at most once per request because the flag is cleared right after.
            // A service that is playing or paused is left alone.
            if (this.pendingFirstTrackStart && this.playlist != null && this.audioService != null) {
                final boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isStopped() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
                this.pendingFirstTrackStart = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon. A null mode
     * makes the switch throw NullPointerException.
     */
    void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                default: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, persists it under
     * PLAYLIST_MODE and shows the optional toast. Choosing SHUFFLE reorders the activity's
     * playlist at once.
     */
    private void setShuffleMode(final PlaylistMode mode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says its order differs
                // from the activity's list. A service list already in the freshly shuffled order
                // keeps that order instead of being reordered again.
                boolean sameAsPlaylist = false;
                if (this.playlist != null) {
                    sameAsPlaylist = audioServicePlaylist.hasSameOrder(this.playlist);
                }
                if (!sameAsPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        // Shuffle and repeat live in this named preferences file. The scroll position lives in the
        // activity's own getPreferences(MODE_PRIVATE).
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value before returning and reports success, so the stored mode
                // is in place for later reads.
                editor.commit();
            }
        }
        // Menu items pass null and get no toast; the indicator tap passes a message.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons; OFF and any other value show the off icon.
     */
    void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the icon,
     * persists the name under REPEAT_MODE and shows the optional toast. Unlike shuffle, the
     * service gets the mode whatever playlist it holds.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * One Toast is reused, so each message replaces the text of the last. Empty or null text shows
     * nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Pause is shown and play hidden only while isPlaying is true and the service holds this
     * activity's playlist; otherwise it is the reverse.
     * Both buttons are looked up lazily and cached.
     */
    void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether a cached copy of the given track exists on disk.
    final boolean isCached(final String uri) {
        // False when the cache service is not connected or the URI is empty. Otherwise it reports
        // whether a file exists at the path the cache service gives for that URI.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts the track at a playlist index. It marks the index current, hands the whole activity
     * playlist to the service and sends the play action with that index. The adapter must already
     * be set, because the item is read from it. Nothing is sent when the service is missing or the
     * adapter has no item there.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(position);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            this.audioService.setRestoring(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Dropping the title view makes the next updateSeekBar call setTrackTitle with the
            // service's now-playing text, because it only does so while this reference is null.
            this.trackTitleView = null;
            // serviceBindRequested stops onStart from issuing a second bind while this one is pending.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
            }
            else {
                // Already bound, so the seek bar can be refreshed from the service at once.
                this.updateSeekBar();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected when the playlists match.
    final void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist object, index
                // matching is skipped and only the playback state is copied.
                if (servicePlaylist != this.playlist) {
                    // A service playing an unrelated list is left untouched, because the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the current item is searched for in the new
                    // list, first as an item and then by URI. For example, if index 3 holds a
                    // different item and the current item sits at 5 in the new list, 5 is
                    // selected.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.setPlaybackState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.syncPlaylist();
        }
    }

    private void setTotalTime(final String timeStr) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeStr);
        }
    }

    /**
     * Accepts only the RingtoneManager types ringtone, notification and alarm and throws
     * IllegalArgumentException for any other value, so callers must pass one of these.
     */
    private String getSoundTypeLabel(final int ringtoneType) {
        String soundTypeLabel = null;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeLabel = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeLabel = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeLabel = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return soundTypeLabel;
    }

    void setCurrentTime(final String timeStr) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the receivers and
     * onSaveInstanceState still see the latest title.
     */
    final void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist with the same
     * id and the saved modes, but no tracks added, goes into the manager's static slot first. The
     * service then gets the resource ids and is told to save the result. Refresh progress stays up
     * until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion error. If the builder
     * returns null, a toast is shown and the current playlist is redrawn.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.renvenor.maghribia.Audio66735.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio66735_PlaylistManager.class);
        final Playlist expandedPlaylist = new PlaylistBuilder(this).setId("Audio66735/playlist_472152_503402_66735").setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (expandedPlaylist != null) {
            Audio66735_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66735_track_files);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66735_track_titles);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66735_track_descriptions);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66735_track_types);
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66735_playlist.json");
            intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateList(this.getListView());
        }
    }

    /**
     * Reads the saved repeat mode. The stored name defaults to OFF when nothing is saved, so the
     * playlist and service fallbacks are reached only when getSharedPreferences returns null. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode playlistMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renvenor.maghribia.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            playlistMode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.getPlaylistMode();
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its pixel offset from the list top under listIndex and
     * listTop, which updateList reads back. It also stores the playlist's playback state and
     * current index. With no visible child the offset is 0.
     */
    private void savePosition() {
        final int index = this.getListView().getFirstVisiblePosition();
        final View v = this.getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();
        final SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                if (this.playlist != null) {
                    ed.putString("playerState", this.playlist.getPlaybackState().name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * True when the service exists and holds a playlist that isSamePlaylist treats as this
     * screen's. The controls use it to choose between commanding the service and changing only the
     * local playlist.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager counts as
     * having telephony, so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the plain-text share intent. While the service has a track, its now-playing text
     * (unless it is the no_track placeholder) and any linked URI are used. Otherwise the current
     * item of the activity's playlist is described. If the text is still empty, listening_to with
     * the action bar title is shared instead.
     */
    private Intent buildShareIntent() {
        String shareStatus = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
            final String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                shareStatus = this.getString(R.string.listening_to, new Object[] { title });
            }
            final AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasLink()) {
                if (shareStatus.length() > 0) {
                    shareStatus += " ";
                }
                shareStatus += audioItem.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareStatus = this.describeTrack(this.playlist.getCurrentItem());
        }
        if (shareStatus.length() == 0) {
            shareStatus = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, this.themeIndex) });
        }
        final Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");
        share.putExtra("android.intent.extra.TEXT", shareStatus);
        return share;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists, the
     * request is only remembered in progressPending, which onCreateOptionsMenu honours.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Restores the refresh item and drops any pending progress request. It also works when no menu
     * exists.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. The bar is
     * looked up again each time and is enabled only while the service plays this playlist. With a
     * track, max is the service's duration, and a position of -1 shows 0 and "0:00". Without a
     * track, the bar is reset to zero. While playing, progressUpdater is posted to run one second
     * later.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int currentTime = this.audioService.getPosition();
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        this.setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on every call and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                // The buttons follow the service's isPlaying, and updatePlayPauseButtons further
                // limits pause to this playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the activity's playlist to the JSON file. The playlist is placed in the manager's
     * static slot first, because the intent carries only the file name.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.renvenor.maghribia.Audio66735.PlaylistManager.action.SAVE", null, this, Audio66735_PlaylistManager.class);
        intent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", "Audio66735_playlist.json");
        Audio66735_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the player controls. When the service exists, play hands it the activity's playlist
     * and plays the current index (0 without a playlist), even if the service held another list.
     * Previous and next drive the service only while it plays this playlist; otherwise they move
     * the local cursor and redraw the rows. The shuffle box turns SEQUENTIAL into SHUFFLE and any
     * other mode into SEQUENTIAL. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.renvenor.maghribia.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(PlaylistAdvanceMode.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
                if (this.getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu, and the group id picks the
     * action. Groups 1 to 3 set ringtone, notification or alarm sound, 4 shares, and 6 opens track
     * info. Groups 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15
     * play, 16 and 17 pause or stop the service's current track of this playlist, 18 rewinds it or
     * resets saved progress, and 19 deletes the cached copy. Known groups report handled even when
     * their option is disabled; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            // For example, listOffset 0 and row 4 give playlist index 4.
            final int position = this.listOffset + itemId;
            switch (item.getGroupId()) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent share = null;
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String status = this.describeTrack(selectedItem);
                                if (status.length() == 0) {
                                    status = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, this.themeIndex) });
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", status);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            this.startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.getType().isLiveStream();
                            // onPrepareDialog reads pendingTrackItem for dialog 3, so it must be
                            // set before showDialog.
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                            // With the cache service connected it is called directly. Otherwise a
                            // DOWNLOAD intent carrying the URI and AUTOPLAY true starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(selectedItem.getUri(), false, true);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renvenor.maghribia.extra.FROM_URI", selectedItem.getUri());
                                downloadIntent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(selectedItem.getUri(), false, false);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.renvenor.maghribia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renvenor.maghribia.extra.FROM_URI", selectedItem.getUri());
                                downloadIntent.putExtra("com.renvenor.maghribia.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    this.playTrack(position);
                    handled = true;
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    handled = true;
                    break;
                }
                case 16: {
                    if (this.audioService != null) {
                        // This acts only when this playlist is the service's and the row is its
                        // current index; other rows are ignored.
                        final boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            this.audioService.syncPlaylist();
                            this.audioService.setRestoring(false);
                            final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null) {
                        final boolean isCurrentTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            this.audioService.syncPlaylist();
                            this.audioService.setRestoring(false);
                            final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean requestRefresh = false;
                        boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        // For the current track the service also seeks to 0. For any other row,
                        // only the cache's stored progress for its URI is set to 0. Rows are
                        // redrawn only if something changed.
                        if (isCurrentTrack) {
                            this.audioService.syncPlaylist();
                            this.audioService.setRestoring(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            requestRefresh = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            requestRefresh = true;
                        }
                        if (requestRefresh) {
                            final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            // This uses the same direct-call-or-intent scheme as the download
                            // groups, with the DELETE action.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(selectedItem.getUri());
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.renvenor.maghribia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renvenor.maghribia.extra.FROM_URI", selectedItem.getUri());
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen, wires the controls and obtains a playlist. Saved state restores the
     * dialog state, title and refresh flags. If the manager is idle, an expandable playlist is
     * loaded from its file, with a one-day limit unless track info is showing or being fetched; a
     * plain playlist is built from the resource arrays at once. If the manager is busy, its later
     * broadcast supplies the list.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        boolean restoredTrackInfo = false;
        final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub. If inflation yields null, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflateView = stub.inflate();
            if (inflateView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView statusView = (TextView)inflateView.findViewById(R.id.track_title);
                if (statusView != null) {
                    try {
                        // A color that fails to parse leaves the default title color.
                        statusView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        final View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        // An index that is already set is kept, so the theme is read only once.
        if (this.themeIndex == -1) {
            this.themeIndex = ActionBarHelper.getThemeId(this);
        }
        final ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setDisplayOptions(ab, false, Audio66735.themeResolver.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, this.themeIndex);
        }
        final ListView audioListView = this.getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(audioListView);
        final View bgView = this.findViewById(R.id.background_frosting);
        if (bgView != null) {
            bgView.setBackgroundColor(2134061875);
        }
        if (savedInstanceState != null) {
            // These keys are written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autostart is cleared before updateList below, so no track starts from onCreate.
        this.pendingFirstTrackStart = false;
        boolean limitAge = false;
        if (!Audio66735_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66735_track_types, R.array.Audio66735_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With track info showing or being fetched, the saved list is taken at any age.
                if (!this.showingTrackInfo && !restoredTrackInfo) {
                    limitAge = true;
                }
                // 0 accepts the saved list at any age; otherwise the limit is one day in
                // milliseconds.
                this.loadPlaylist(limitAge ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built immediately from the four resource arrays with
                // the saved modes, so no broadcast is awaited.
                this.playlist = new PlaylistBuilder(this).setId("Audio66735/playlist_472152_503402_66735").addTracks(this, R.array.Audio66735_track_files, R.array.Audio66735_track_titles, R.array.Audio66735_track_descriptions, R.array.Audio66735_track_types).setAdvanceMode(PlaylistAdvanceMode.AUTOMATIC).setPlaylistMode(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.updateList(audioListView);
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are computed from resources;
            // after recreation they came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio66735_track_types, R.array.Audio66735_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Progress is shown only for a running expansion, not for a plain load.
            if (Audio66735_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        ThemeUtils.apply(this);
        final WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once here; it stays -1 if no display is returned.
            this.rotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the raw list position as item id and
     * its action as group id, which onContextItemSelected decodes. Nothing is added for rows
     * outside the playlist. The track info entry needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int position = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the managed dialogs: 0 from DialogFactory, 2 for track info with OK and cancel
     * listeners, and 3 as an indeterminate progress dialog. Content is filled in onPrepareDialog,
     * which runs on every showDialog, while this method runs only the first time for each id.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2: {
                // The view is kept because onPrepareDialog and onSaveInstanceState read its
                // children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new OkListener(this)).setOnCancelListener(new InfoCancelListener(this)).create();
                break;
            }
            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu and then the default menu. When sharing is on, the share item gets a
     * ShareActionProvider with the current share intent and its own history file; otherwise the
     * item is removed. The refresh item is kept only when needRefreshAction is set, and any
     * progress requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(this.buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the info loader and drops references. The album art drawables are cleared so the
     * view lets go of its images.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }
    }

    /**
     * A tap on a row plays the track at list position plus listOffset; a negative result is
     * ignored.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final int actualPosition = this.listOffset + position;
        if (actualPosition >= 0) {
            this.playTrack(actualPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items not handled here go to ActionBarHelper and then to the superclass. The repeat choices
     * need a playlist. goto_current_track selects the service's current track while it plays this
     * playlist, and otherwise reports that there is no current track.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first so that updateList can restore it once the expanded
                // list arrives.
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.buildShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // handled stays false for both shuffle items, so they still go on to
                // ActionBarHelper and the superclass.
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the item is not consumed here and falls through to the later
                // handlers.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (this.isPlayingPlaylist() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
                    // The service's index becomes a list position by subtracting listOffset.
                    this.getListView().setSelection(this.audioService.getPlaylist().getCurrentIndex() - this.listOffset);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen pauses.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the loader for dialog 3. In dialog 2,
     * each optional field shows its heading, divider and text only when non-empty, and a missing
     * title shows track_has_no_title. For dialog 3 the loader depends on the item: live streams
     * are queried by URI remotely, assets are opened by file descriptor, and anything else is read
     * by URI. Errors and a missing item are posted to uiHandler.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while showingTrackInfo is false.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    }
                    else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                final View audioHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View audioLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView audioView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (audioHeading != null) {
                        audioHeading.setVisibility(View.VISIBLE);
                    }
                    if (audioLine != null) {
                        audioLine.setVisibility(View.VISIBLE);
                    }
                    if (audioView != null) {
                        audioView.setText(this.trackInfoShoutcast);
                        audioView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (audioHeading != null) {
                        audioHeading.setVisibility(View.GONE);
                    }
                    if (audioLine != null) {
                        audioLine.setVisibility(View.GONE);
                    }
                    if (audioView != null) {
                        audioView.setVisibility(View.GONE);
                    }
                }
                final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(this.trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The runnable is posted to the scroll view rather than run now, so it
                            // runs after the text change is handled.
                            scrollView.post(new Audio66735ScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams use the metadata callback; files and assets share the track info
                // callback.
                if (item.getType().isLiveStream()) {
                    this.pendingTrackItem = item;
                    final Audio66735MetadataCallback siCallback = new Audio66735MetadataCallback(this, item);
                    final RemoteInfoTask remoteTask = new RemoteInfoTask(siCallback);
                    this.trackInfoLoader = remoteTask;
                    remoteTask.execute(new String[] { item.getUri() });
                }
                else {
                    this.pendingTrackItem = item;
                    final Audio66735TrackInfoCallback tiCallback = new Audio66735TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(tiCallback);
                        this.trackInfoLoader = assetTask;
                        try {
                            final String path = item.getUri();
                            final String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // For example, folder "sounds" and URI "a.mp3" give "sounds/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // On failure the loader and the pending item are cleared before the
                            // error is posted, so a later attempt starts from empty state.
                            ex.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new ErrorPoster(this, item));
                            }
                        }
                    }
                    else {
                        final FileInfoTask fileTask = new FileInfoTask(tiCallback);
                        this.trackInfoLoader = fileTask;
                        fileTask.execute(new String[] { item.getUri() });
                    }
                }
            }
            else if (this.uiHandler != null) {
                // With no item to describe, only the poster runs, after this method returns.
                this.uiHandler.post(new NullItemPoster(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes. Any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final PlaylistMode shuffleMode = this.getShuffleMode();
                final int idSelection = (shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleItem = shuffleMenu.findItem(idSelection);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int idSelection2 = 0;
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    default: {
                        idSelection2 = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        idSelection2 = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        idSelection2 = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        idSelection2 = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatItem = repeatMenu.findItem(idSelection2);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, acts on the manager's last status. EXPANDED expands again, and
     * SAVED reloads the file with a one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            final PlaylistStatus status = Audio66735_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list state is only stored here and is applied later in onResume.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * Sets retainingConfig, which onPause clears.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, dialog state, title and refresh flags under the keys onCreate
     * reads. The pending item is written only when present, and the dialog's scroll offset is
     * measured only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, registers each receiver that is
     * not yet registered, and refreshes the seek bar. The receivers stay registered until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateTheme(this.getSupportActionBar(), this.themeIndex);
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent startIntent = new Intent("com.renvenor.maghribia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renvenor.maghribia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.renvenor.maghribia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renvenor.maghribia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renvenor.maghribia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renvenor.maghribia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renvenor.maghribia.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio66735$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.renvenor.maghribia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renvenor.maghribia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio66735$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio66735$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // This refreshes from the service if it is already connected; otherwise the bar is
        // disabled.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding one.
     * Unbinding clears both bind flags so the next onStart binds again. View references are
     * cleared because they are found again lazily.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio66735_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // trackInfoTask is cancelled here, while trackInfoLoader is cancelled only in onDestroy.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            // Unbinding also happens for a bind that is still pending, since either flag counts as
            // bound here.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
