/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a saved playlist
 * file and checks its age. EXPAND rebuilds the shared playlist with tracks from four string-array
 * resources. SAVE writes the shared playlist to a file. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so static helpers can read progress from other
 * components, and each job ends with a broadcast. A static currentPlaylist passes the result of
 * one job to the next, and CANCEL reaches the running job from the main thread through the
 * volatile fields.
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

public class Audio66732_PlaylistManager extends IntentService {

    /**
     * PlaylistFile of the latest load or save; volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker uses it.
     */
    private volatile PlaylistFile store;
    /**
     * PlaylistBuilder of the latest expand; it stays set afterwards, so a later LOAD also treats a
     * cancelled builder as a cancelled load.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * onDestroy reads this copy to avoid cancelling a write, and broadcastError puts its name into
     * the ERROR broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances; LOAD and EXPAND replace it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio66732_PlaylistManager() {
        super("Audio66732_PlaylistManager");
    }

    @SuppressWarnings("WeakerAccess")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed; status then
     * tells which, and stays LOADING when the store cancels without throwing.
     */
    private Playlist loadPlaylist(String filename, long staleThresholdMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The clock is read before load, so the time spent reading the file does not add
                // to the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // With the default threshold of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives an age above the threshold, so STALE is set and null is
                    // returned; a timestamp after now gives a negative age and is stale too.
                    long age = now - store.timestamp;
                    // a non-positive threshold means any age is accepted
                    if (staleThresholdMillis > 0L && (age < 0L || age > staleThresholdMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is parsed; FRESH is set after parsing, so an
                        // IOException from readPlaylist goes to the catch and sets ERROR_LOADING
                        // instead.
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
        SharedPreferences settings = context.getSharedPreferences("com.renvenor.maghribia.Audio66732.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    @SuppressWarnings("WeakerAccess")
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio66732_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store with one wrapping the playlist; onDestroy leaves it alone
            // while the status is SAVING.
            store = new PlaylistFile(playlist);
            if (store == null) {
                return;
            } else {
                try {
                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) { e.printStackTrace();
                }
            }
        }

        // Reached when the input is rejected or the write throws; the success path has already
        // returned.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.renvenor.maghribia.Audio66732.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; a null filename or
     * id is left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.ERROR");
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
        // A save in progress is not interrupted; a pending or running load store or builder is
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
            if ("com.renvenor.maghribia.Audio66732.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, or
                // one day; zero or less turns off the staleness check.
                long maxAgeMillis = intent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load, so a CANCEL that arrives mid-load discards the
                    // result.
                    if (cancelled || (store != null && store.isCancelled()) ||  (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is shared before the broadcast, so receivers can fetch
                            // it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // the store cancelled itself without failing.
                        broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a prior LOAD or setCurrentPlaylist; with no playlist, ERROR_EXPANDING is
                // broadcast without an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    Playlist expandedPlaylist = null;
                    // An absent id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set the later
                    // savePlaylist call ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the playlist's id and name, copies its
                            // description, category, author and language, then adds tracks from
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

                    // A cancel that arrives during building discards the result; if the build
                    // failed, the else branch reports ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renvenor.maghribia.Audio66732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before validation so that status checks see the job at once;
                // savePlaylist then sets SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME"));
            } else if ("com.renvenor.maghribia.Audio66732.PlaylistManager.action.CANCEL".equals(action)) {
                //handled in onStartCommand
            }
        }

    }

    @SuppressWarnings({"UnusedAssignment", "WeakerAccess"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches a running
        // job at once instead of waiting its turn.
        if (intent != null && "com.renvenor.maghribia.Audio66732.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) store.state = CancelState.CANCELLED;
            if (expander != null) expander.cancel();
            // Stopping leads to onDestroy; the intent is still passed to super, and if it reaches
            // onHandleIntent, that branch does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
