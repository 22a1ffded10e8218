/*
 * Services playlist requests one by one on an IntentService worker thread. LOAD opens a saved
 * playlist file and rejects it when too old. EXPAND builds a new version of the static current
 * playlist from four string-array resources. SAVE writes that playlist to a named file. Progress
 * is kept as a PlaylistStatus in a field and in private SharedPreferences, which the static query
 * methods read, and results go out as broadcasts. CANCEL is caught in onStartCommand on the main
 * thread and reaches the worker through the volatile fields.
 */
package com.renvenor.maghribia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66734_PlaylistManager extends IntentService {

    /**
     * Holds the file object of the last load or save; it is volatile since the main thread can
     * cancel it while the worker is reading or writing.
     */
    private volatile PlaylistFile store;
    /**
     * Holds the builder of the last expand; it remains after that job, so a cancelled builder also
     * makes a later LOAD count as cancelled.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so each later LOAD or EXPAND in this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Read by onDestroy to spare a running save, and by broadcastError for its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * One playlist shared across instances: written by LOAD and EXPAND, saved by SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio66734_PlaylistManager() {
        super("Audio66734_PlaylistManager");
    }

    @SuppressWarnings("WeakerAccess")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives null for a missing, stale, unreadable, cancelled or failed file; status records the
     * reason, and remains LOADING if the store cancels without an exception.
     */
    private Playlist loadPlaylist(String filename, long staleThresholdMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The current time is taken before reading, so the time spent loading does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example at the one-day default of 86,400,000 ms: a timestamp 100,000,000 ms
                    // old exceeds it, so the status becomes STALE and null is returned; a
                    // timestamp later than now makes the age negative and is also treated as
                    // stale.
                    long age = now - store.timestamp;
                    // a non-positive threshold means any age is accepted
                    if (staleThresholdMillis > 0L && (age < 0L || age > staleThresholdMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Parsing happens only for a fresh file, and FRESH follows it, so a
                        // readPlaylist IOException lands in the catch as ERROR_LOADING.
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) { e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.renvenor.maghribia.Audio66734.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    @SuppressWarnings("WeakerAccess")
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio66734_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist or no filename, nothing is written and control drops to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Takes the place of any load store; while the status is SAVING, onDestroy does not
            // cancel it.
            store = new PlaylistFile(playlist);
            if (store == null) {
                return;
            } else {
                try {
                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) { e.printStackTrace();
                }
            }
        }

        // Reached when the input is rejected or the write throws; success has already returned.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Because commit writes synchronously, a readStatus call made after this method returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.renvenor.maghribia.Audio66734.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra uses the field, so set the status before calling; null filename or id
     * extras are skipped.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onDestroy() {
        // A running save is not cancelled; a load store or builder that is pending or running is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("UnusedAssignment")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.renvenor.maghribia.Audio66734.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; a value at or below
                // zero accepts any age.
                long maxAgeMillis = intent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked once loading returns, so a CANCEL received mid-load discards the
                    // playlist.
                    if (cancelled || (store != null && store.isCancelled()) ||  (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers of PLAYLIST_LOADED can read
                            // it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
                        // store cancelled without failing.
                        broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setCurrentPlaylist; without one it
                // broadcasts ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    Playlist expandedPlaylist = null;
                    // A missing id extra becomes 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                    // A null filename is not equal to "", so with the flag set the save after
                    // expanding fails as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Starts from the shared playlist's id and name, copies its
                            // description, category, author and language, and adds the tracks from
                            // the four arrays.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                try {
                                    String[] filesArray = res.getStringArray(filesArrayResId);
                                    String[] titlesArray = res.getStringArray(titlesArrayResId);
                                    String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
                                    expandedPlaylist = expander
                                            .setDescription(playlist.getDescription())
                                            .setCategory(playlist.getCategory())
                                            .setAuthor(playlist.getAuthor())
                                            .setLanguage(playlist.getLanguage())
                                            .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing id (0) names no string array: nothing is expanded.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // A cancel arriving while building throws the result away; when the build
                    // fails, the else branch reports ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renvenor.maghribia.Audio66734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so PLAYLIST_EXPANDED always precedes
                        // PLAYLIST_SAVED or the save's ERROR.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.action.SAVE".equals(action)) {
                // Status checks see SAVING even before savePlaylist validates, after which it
                // becomes SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME"));
            } else if ("com.renvenor.maghribia.Audio66734.PlaylistManager.action.CANCEL".equals(action)) {
                //handled in onStartCommand
            }
        }

    }

    @SuppressWarnings({"UnusedAssignment", "WeakerAccess"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the queue, so a long job in progress is told to cancel
        // at once.
        if (intent != null && "com.renvenor.maghribia.Audio66734.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) store.state = CancelState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping leads to onDestroy; the intent still goes to super, and if it reaches
            // onHandleIntent, that branch does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
