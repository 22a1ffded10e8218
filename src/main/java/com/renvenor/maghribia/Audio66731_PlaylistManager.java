package com.renvenor.maghribia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one Playlist job per queued intent on a single worker thread: load, expand or save. Each
 * step is stored as a PlaylistStatus for polling through the static helpers. CANCEL is taken on
 * the main thread in onStartCommand, which is why the fields it touches are volatile.
 */
public class Audio66731_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance and is shared by every caller in the
     * process. Only a successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder expander;
    /**
     * Holds the PlaylistFile of the latest load or save so that onStartCommand and onDestroy can
     * mark that I/O cancelled.
     */
    private volatile PlaylistFile storage;

    /**
     * Constructs a Playlist Manager
     */
    public Audio66731_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio66731_PlaylistManager");
    }

    /**
     * Provides the current playlist, which is updated whenever a playlist is loaded or expanded
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates and loads a new Playlist
     * @param filename A filename that will be used to load an existing Playlist
     * @param maxAgeMillis If the Playlist being loaded is older than this value then it will not be loaded
     * @return Playlist object or null if not found or too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null unless the file opens, is within the age limit and is read. The outcome,
        // where one is recorded, is left in the persisted status.
        Playlist myPlaylist = null;
        this.storage = new PlaylistFile();
        if (this.storage != null) {
            try {
                // The time is taken before open so the age check does not count the time spent
                // opening the file.
                long currentTime = System.currentTimeMillis();
                this.storage.load(this, filename);
                // Only read the playlist if opening the file was neither cancelled nor failed
                if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
                    // With the default limit of one day (86,400,000 ms), a file stamped two hours
                    // ago gives timeDiff 7,200,000 and loads as FRESH. One stamped 25 hours ago
                    // gives 90,000,000 and is STALE. A maxAgeMillis of 0 loads it whatever its
                    // age.
                    long fileTime = this.storage.timestamp;
                    long timeDiff = currentTime - fileTime;
                    // If the file time is in the future or the time difference is greater than the
                    // allowed limit (no limit if not positive) then too old to be useable
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        myPlaylist = this.storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch has to come first for a
                // missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return myPlaylist;
    }

    /**
     * Reads the persisted status of the Playlist Manager into an Enumeration value
     * @param context Context to retrieve preferences
     * @return Enum PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Static so callers without a service instance can read the state. Returns UNKNOWN when no
        // status has ever been stored. The preference file name differs from the other manager's,
        // so the two statuses never mix.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistManagerPrefsIn = context.getSharedPreferences("com.renvenor.maghribia.Audio66731.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPrefsIn != null && playlistManagerPrefsIn.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(playlistManagerPrefsIn.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Stores the Playlist for subsequent retrieval
     * @param playlist The Playlist instance
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio66731_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the currently loaded Playlist
     * @param playlist The Playlist instance
     * @param filename The pathname of the file to save the Playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, with the filename passed on as given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new PlaylistFile(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.write(this, filename);
                // Reached only if write returned without throwing. SAVED is stored before the
                // broadcast so a receiver calling readStatus already sees it.
                setStatus(PlaylistStatus.SAVED);

                // Indicate that the playlist has been saved
                Intent respIntent = new Intent();
                respIntent.setAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_SAVED");
                respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                respIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(respIntent);
                return;
            }
            catch (IOException e) {
                // The IOException falls out of the if and is reported as ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists the PlaylistStatus value
     * @param status One of the Enum values of PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // Every change is written straight through with commit(), which writes synchronously, so
        // readStatus elsewhere sees it once this returns. It runs on the worker thread, so the
        // blocking write does not hold up the main thread.
        this.status = status;
        final SharedPreferences playlistManagerPrefsOut = getSharedPreferences("com.renvenor.maghribia.Audio66731.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPrefsOut != null) {
            final SharedPreferences.Editor editor = playlistManagerPrefsOut.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error intent with specified parameters
     * @param filename Filename of playlist if applicable
     * @param playlistId Playlist ID if applicable
     */
    private void broadcastError(String filename, String playlistId) {
        // Sends this.status as the STATUS extra, so callers must set the status first. FILENAME
        // and PLAYLIST_ID are added only when non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Test to see if expanding is currently underway
     * @param context Context to retrieve preferences
     * @return Boolean value indicating true if expanding is currently underway
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Test to see if loading or expanding is currently underway
     * @param context Context to retrieve preferences
     * @return Boolean value indicating true if loading or expanding is currently underway
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        // Any status other than the two listed leaves the result false; there is no default
        // branch.
        switch (readStatus(context)) {
            case EXPANDING: case LOADING:
                result = true;
        }
        return result;
    }

    /**
     * Test to see if saving or expanding is currently underway
     * @param context Context to retrieve preferences
     * @return Boolean value indicating true if saving or expanding is currently underway
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        switch (readStatus(context)) {
            case EXPANDING: case SAVING:
                result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish. Any other read or write still running is marked
     * cancelled, and a pending or running expansion is stopped.
     */
    @Override
    public void onDestroy() {
        // Stop any Playlist file I/O that may be in progress
        if (status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            // Cancellation of file I/O is signalled only through this state field.
            this.storage.state = CancelState.CANCELLED;
        }

        // Stop any playlist expansion that may be in progress
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Extract the action from the intent
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD needs a non-empty FILENAME. MAX_AGE_MILLISECS defaults to one day, and a value
            // of 0 or less turns the age check off.
            if ("com.renvenor.maghribia.Audio66731.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load playlist filename and retrieve associated playlist
                final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Loading counts as cancelled if the service, the file I/O or an expansion was cancelled
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation is checked before the result, so a cancelled load reports
                        // CANCELLED_LOADING even when a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Playlist has loaded
                        if (playlist != null) {
                            // Playlist has loaded ok and is available
                            // Broadcast intent indicating that playlist is now loaded
                            Intent respIntent = new Intent();
                            respIntent.setAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            Audio66731_PlaylistManager.currentPlaylist = playlist;
                            respIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(respIntent);
                        }
                    }
                    else {
                        // Playlist couldn't be loaded for some reason so notify caller
                        Intent respIntent = new Intent();
                        respIntent.setAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells the receiver which outcome loadPlaylist recorded, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        respIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", this.status.name());
                        respIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(respIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renvenor.maghribia.Audio66731.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one earlier in this process.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the currently loaded Playlist
                Playlist expandedPlaylist = null;
                Playlist playlist = Audio66731_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // There is a playlist to expand
                    String playlistId = playlist.getId();
                    boolean saveAfterExpanding = false;
                    int filesResourceId = 0;
                    int titlesResourceId = 0;
                    int descriptionsResourceId = 0;
                    int trackTypesResourceId = 0;
                    String filename = "";

                    // Get the Intent extras required for playlist expansion
                    // - Files resource id (default = 0)
                    // - Titles resource id (default = 0)
                    // - Descriptions resource id (default = 0)
                    // - Track types resource id (default = 0)
                    // - Filename for if the playlist is to be saved (default = null)
                    // - Save the playlist after expanding (default = false)
                    filesResourceId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
                    titlesResourceId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", titlesResourceId);
                    descriptionsResourceId  = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResourceId);
                    trackTypesResourceId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResourceId);
                    filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING extra to be true and a filename that
                    // is not empty. A null filename is turned away later by savePlaylist.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding)) {
                        // The filename is not empty so set playlist to be saved
                        saveAfterExpanding = true;
                    }

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (this.expander != null) {
                                // Each of the four ids must name a string-array resource. The
                                // default of 0 names none, and getStringArray throws
                                // Resources.NotFoundException for it.
                                try {
                                    String[] fileArray = resources.getStringArray(filesResourceId);
                                    String[] titlesArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);

                                    // The result keeps the id, title, description, attributes,
                                    // timestamp and existing tracks of the current playlist, then adds
                                    // tracks built from the four arrays in this order.
                                    expandedPlaylist = this.expander.setDescription(playlist.getDescription()).setAttributes(playlist.getAttributes()).setTimestamp(playlist.getTimestamp()).addTracks(playlist.getTracks()).addTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    // A missing id (0) names no string array: nothing is expanded.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Checked ahead of the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Finished playlist expansion
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Playlist has expanded successfully and is available
                            // Broadcast intent indicating that playlist is now expanded
                            Intent respIntent = new Intent();
                            respIntent.setAction("com.renvenor.maghribia.Audio66731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so a receiver
                            // sees the expanded one.
                            Audio66731_PlaylistManager.currentPlaylist = expandedPlaylist;
                            respIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(respIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renvenor.maghribia.Audio66731.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored up front so isSavingOrExpanding reports it at once and
                // onDestroy leaves the write alone.
                setStatus(PlaylistStatus.SAVING);

                // Save the currently loaded Playlist
                savePlaylist(Audio66731_PlaylistManager.currentPlaylist, intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME"));
            } else if ("com.renvenor.maghribia.Audio66731.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A CANCEL handled only
     * in onHandleIntent would wait behind the running job, so it is acted on here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check whether the action requested is to cancel the currently operating task
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renvenor.maghribia.Audio66731.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag the cancellation and mark any Playlist file I/O as cancelled
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = CancelState.CANCELLED;
                }

                // Halt any Playlist expansion
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, where it reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
