/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action and reporting each outcome with a broadcast whose action
 * starts with com.renvenor.maghribia.Audio63976.PlaylistManager. The playlist most recently loaded
 * or expanded is kept in a static field, so a later EXPAND or SAVE intent works on it and other
 * code can reach it through getCurrentPlaylist. Every stage change goes through setStatus into
 * both a field and a private SharedPreferences entry, which the static readStatus helpers let
 * other components poll. A CANCEL intent is caught in onStartCommand, which sets a flag and marks
 * the active file reader or builder; onHandleIntent checks those marks once the work returns.
 * Error broadcasts carry the status field, so each path sets its status before calling
 * broadcastError.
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

public class Audio63976_PlaylistManager extends IntentService {
    /**
     * Holds the last value given to setStatus; it is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread, and broadcastError sends
     * whatever it holds at the moment of the call.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * The reader or writer for the current request, replaced on each load and save; volatile so
     * that onStartCommand and onDestroy, on the main thread, see the object the worker is using
     * when they mark it cancelled.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Builder from the most recent EXPAND request; nothing clears it afterwards, so the
     * cancellation check after a later LOAD also looks at it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Static, so the playlist is shared by every instance of this service in the process; LOAD and
     * EXPAND replace it on success and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class resets it, so it holds
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio63976_PlaylistManager() {
        super("Audio63976_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install the playlist that a following EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(
            Playlist p
    ) {
        currentPlaylist = p;
    }

    /**
     * Reads the stage from SharedPreferences rather than the instance field, so any Activity or
     * Service can ask without a handle to the running service; with no stored entry the answer is
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences("com.renvenor.maghribia.Audio63976.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(
                    "STATUS"
            )) {

                // valueOf needs an exact constant name; setStatus stores status.name(), so its
                // values round-trip, and the getString default is not reached because contains has
                // already found the key.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())

                );
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the stored status once and compares that single value, so its two
     * comparisons cannot see two different stored states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first, then the stored copy; commit writes synchronously, so once this
     * returns a readStatus call elsewhere sees the new stage, and from onHandleIntent that disk
     * write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                this.getSharedPreferences("com.renvenor.maghribia.Audio63976.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(
                        "STATUS", status.name()
                );

                edit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status as its reason, adding the file name and
     * playlist id only when they are not null; since the status is read here, a caller that sets
     * ERROR_SAVING first makes receivers see ERROR_SAVING rather than SAVING.
     */
    private void broadcastError(
            String fileName, String playlistId
    ) {
        Intent broadcastIntent =
                new Intent();

        broadcastIntent.setAction(
                "com.renvenor.maghribia.Audio63976.PlaylistManager" + ".broadcast" + ".ERROR"
        );

        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT
        );

        broadcastIntent.putExtra(
                "com.renvenor.maghribia" + ".PlaylistManager.extra.STATUS",
                status.name()
        );

        if (fileName != null)
            broadcastIntent.putExtra(
                    "com.renvenor.maghribia" + ".PlaylistManager.extra.FILENAME",
                    fileName
            );

        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.renvenor.maghribia" + ".PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the file was read, not cancelled, valid and within the age
     * limit. Otherwise it returns null and the status says why, except that a cancelled file
     * leaves the status as it was.
     */
    private Playlist loadPlaylist(
            String fileName, long staleMilliSecs
    ) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not add
                // to the computed age.
                long now =
                        System.currentTimeMillis();

                playlistFile.load(
                        this,
                        fileName
                );

                // hasFailed is tested again in the else branch, so a load that was both cancelled
                // and failed is still marked ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long difference =
                            now -
                                    playlistFile.timestamp;

                    // A staleMilliSecs of zero or less turns off the age check. A negative
                    // difference means the stored timestamp is ahead of the clock, which also
                    // counts as stale. With the one-day default of 86,400,000 ms, a file stamped
                    // 25 hours earlier is 90,000,000 ms old and is rejected.
                    if (staleMilliSecs > 0 && (difference < 0 || difference > staleMilliSecs)) {
                        setStatus(
                                PlaylistStatus.
                                        STALE
                        );
                    } else {
                        // Only a fresh file is parsed into a Playlist; the stale branch leaves
                        // playlist null, which the LOAD handler turns into a PLAYLIST_NOT_LOADED
                        // broadcast.
                        playlist =
                                playlistFile.readPlaylist(
                                        this
                                );

                        setStatus(
                                PlaylistStatus.
                                        FRESH
                        );

                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(
                            PlaylistStatus.
                                    ERROR_LOADING
                    );
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to keep NOT_FOUND apart from ERROR_LOADING.
                setStatus(
                        PlaylistStatus.
                                NOT_FOUND
                );

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(
                        PlaylistStatus.
                                ERROR_LOADING
                );

            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast
     * carrying the file name.
     */
    private void savePlaylist(
            Playlist playlist, String fileName
    ) {
        if (playlist != null && fileName != null && !"".equals(
                fileName
        )) {
            // SAVING is set before the writer is created, so an onDestroy arriving mid-write sees
            // it and leaves the write running instead of marking the file cancelled.
            setStatus(
                    PlaylistStatus.
                            SAVING
            );

            playlistFile =
                    new PlaylistFile(
                            playlist
                    );

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(
                        this,
                        fileName
                );

                // SAVED is stored before the broadcast goes out, so a receiver that calls
                // readStatus on it already sees the final stage.
                setStatus(
                        PlaylistStatus.
                                SAVED
                );

                Intent broadcastIntent =
                        new Intent();

                broadcastIntent.setAction(
                        "com.renvenor.maghribia.Audio63976.PlaylistManager" + ".broadcast.PLAYLIST_SAVED"
                );

                broadcastIntent.addCategory(
                        Intent.
                                CATEGORY_DEFAULT
                );

                broadcastIntent.putExtra(
                        "com.renvenor.maghribia" + ".PlaylistManager.extra.FILENAME",
                        fileName
                );

                sendBroadcast(
                        broadcastIntent
                );

                // Save successful!
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached for invalid input or a failed write; for example a SAVE intent with no current
        // playlist ends here without any file being touched.
        setStatus(
                PlaylistStatus.
                        ERROR_SAVING
        );
        broadcastError(
                fileName,
                null
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The builder is cancelled whatever the status, so an expansion still pending or running is
     * stopped even when a save has set SAVING; only the file reader or writer is spared during a
     * save.
     */
    @Override
    public void onDestroy() {
        // Unless a save is in progress,
        // cancel any running operation.
        if (status !=
                PlaylistStatus.
                        SAVING) {
            // Setting state to CANCELLED is how a PlaylistFile is told to stop; loadPlaylist and
            // the LOAD handler check isCancelled afterwards.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state =
                        CancelState.
                                CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time; each known action sets a
     * starting status, does its work and ends with a broadcast naming the outcome, while a null
     * intent or unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.renvenor.maghribia.Audio63976.PlaylistManager.action.LOAD".equals(
                    action
            )) {
                // LOADING is what stays stored if the file is cancelled, because loadPlaylist then
                // sets no status of its own.
                setStatus(
                        PlaylistStatus.
                                LOADING
                );

                Intent broadcastIntent;
                String fileName =
                        intent.getStringExtra(
                                "com.renvenor." + "maghribia.PlaylistManager.extra.FILENAME"
                        );

                // The L suffixes keep the one-day product in long arithmetic; a value supplied in
                // the extra replaces it.
                long staleMilliSecs =
                        intent.
                                getLongExtra(
                                        "com.renvenor.maghribia." + "PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        24L *
                                                60L *
                                                60L *
                                                1000L
                                );

                // A null or empty name skips loadPlaylist entirely and reports ERROR_LOADING
                // through broadcastError, where a null name is left out of the extras.
                if (fileName != null && !"".equals(
                        fileName
                )) {
                    // Attempt to read the file.
                    // Both Invalid and Stale playlists
                    // will be discarded.
                    Playlist result =
                            loadPlaylist(
                                    fileName,
                                    staleMilliSecs
                            );

                    // Cancellation is checked three ways: the service flag, the reader's own state
                    // and the builder left from an earlier EXPAND, so a cancelled earlier
                    // expansion also makes this load report CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null ||
                            !expander.isCancelled()
                    )) {
                        if (result != null) {
                            if (result != null) {
                                broadcastIntent =
                                        new Intent();

                                broadcastIntent.setAction(
                                        "com.renvenor.maghribia.Audio63976.PlaylistManager" + ".broadcast.PLAYLIST_LOADED"
                                );

                                broadcastIntent.addCategory(
                                        Intent.
                                                CATEGORY_DEFAULT
                                );

                                // Publishing the result in the static field makes it the playlist
                                // that later EXPAND and SAVE intents and getCurrentPlaylist work
                                // with.
                                currentPlaylist =
                                        result;

                                broadcastIntent
                                        .putExtra(
                                                "com.renvenor.maghribia" + ".PlaylistManager.extra.FILENAME",
                                                fileName
                                        );

                                sendBroadcast(
                                        broadcastIntent
                                );

                            }
                        } else {
                            broadcastIntent =
                                    new Intent();

                            broadcastIntent.setAction(
                                    "com.renvenor.maghribia.Audio63976.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED"
                            );

                            broadcastIntent.addCategory(
                                    Intent.
                                            CATEGORY_DEFAULT
                            );

                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(
                                    "com.renvenor.maghribia" + ".PlaylistManager.extra.STATUS",
                                    status.name()
                            );

                            broadcastIntent.putExtra(
                                    "com.renvenor.maghribia" + ".PlaylistManager.extra.FILENAME",
                                    fileName
                            );

                            sendBroadcast(
                                    broadcastIntent
                            );
                        }
                    } else {
                        // Cancellation takes priority over any result: even a playlist that was
                        // read successfully is dropped, and currentPlaylist keeps its previous
                        // value.
                        setStatus(
                                PlaylistStatus.
                                        CANCELLED_LOADING
                        );
                        broadcastError(
                                fileName,
                                null
                        );
                    }
                } else {
                    setStatus(
                            PlaylistStatus.
                                    ERROR_LOADING
                    );
                    broadcastError(
                            fileName,
                            null
                    );
                }
            } else if ("com.renvenor.maghribia.Audio63976.PlaylistManager.action.EXPAND".equals(
                    action
            )) {
                // EXPANDING is stored first so isExpanding and the other static helpers report it
                // while the resources are read and the builder runs.
                setStatus(
                        PlaylistStatus.
                                EXPANDING
                );

                // This local shadows the static field of the same name, which is why the success
                // path below assigns through the class name.
                Playlist currentPlaylist =
                        getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Playlist result = null;
                    String
                            currentPlaylistId =
                            currentPlaylist.getId();

                    boolean
                            saveAfterExpanding =
                            false;

                    // Each of the four ids defaults to 0 when its extra is absent, which leads to
                    // the NotFoundException path below and ends in ERROR_EXPANDING.
                    int
                            filesResId =
                            intent.getIntExtra(
                                    "com.renvenor.maghribia" + ".PlaylistManager.extra.FILES_RES_ID",
                                    0
                            );

                    int titlesResId =
                            intent.getIntExtra(
                                    "com.renvenor.maghribia" + ".PlaylistManager.extra.TITLES_RES_ID",
                                    0
                            );

                    int
                            descriptionsResId =
                            intent.getIntExtra(
                                    "com.renvenor.maghribia" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0
                            );

                    int typesResId =
                            intent.getIntExtra(
                                    "com.renvenor.maghribia" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0
                            );

                    String
                            fileName =
                            intent.getStringExtra(
                                    "com.renvenor.maghribia." + "PlaylistManager.extra.FILENAME"
                            );

                    // Only an empty name is excluded here; a null name still enables saving and is
                    // then turned away by savePlaylist with ERROR_SAVING.
                    if (!"".equals(
                            fileName
                    ) && intent.getBooleanExtra(
                            "com.renvenor.maghribia" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    )) {
                        saveAfterExpanding =
                                true;
                    }

                    // A CANCEL seen before the builder is made stops the expansion here, reports
                    // CANCELLED_EXPANDING with the current id and skips any save.
                    if (cancelled) {
                        setStatus(
                                PlaylistStatus.
                                        CANCELLED_EXPANDING
                        );
                        broadcastError(
                                null,
                                currentPlaylist.getId()
                        );
                        return;
                    } else if (currentPlaylist != null) {
                        // Expand the playlist
                        Resources res =
                                getResources();

                        if (res != null) {
                            // The new builder replaces any earlier one in the field, so
                            // onStartCommand and onDestroy act on this expansion; only the id and
                            // name go through the constructor, and the setters below copy the
                            // rest.
                            expander =
                                    new PlaylistBuilder(
                                            currentPlaylist.getId(),
                                            currentPlaylist.getName()
                                    );

                            if (expander != null) {
                                try {
                                    // All four arrays must resolve; if any lookup throws, build is
                                    // never reached and result stays null.
                                    String[]
                                            trackFiles =
                                            res.getStringArray(
                                                    filesResId
                                            );

                                    String[]
                                            trackTitles =
                                            res.getStringArray(
                                                    titlesResId
                                            );

                                    String[]
                                            trackDescriptions =
                                            res.getStringArray(
                                                    descriptionsResId
                                            );

                                    String[]
                                            trackTypes =
                                            res.getStringArray(
                                                    typesResId
                                            );

                                    // The chain copies description, image, author and category
                                    // from the current playlist, then adds the four track arrays
                                    // and builds the expanded playlist.
                                    result =
                                            expander
                                                    .setDescription(
                                                            currentPlaylist
                                                                    .getDescription()
                                                    )
                                                    .setImage(
                                                            currentPlaylist
                                                                    .getImage()
                                                    )
                                                    .setAuthor(
                                                            currentPlaylist
                                                                    .getAuthor()
                                                    )
                                                    .setCategory(
                                                            currentPlaylist
                                                                    .getCategory()
                                                    )
                                                    .addTracks(
                                                            trackFiles,
                                                            trackTitles,
                                                            trackDescriptions,
                                                            trackTypes
                                                    )
                                                    .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing id (0) names no string array: nothing is expanded.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The builder's cancelled state is checked before result, so a cancel that
                    // arrives after build returned still discards the expanded playlist and skips
                    // the save.
                    if (expander != null && expander.isCancelled()) {
                        // cancel expanding the playlist
                        setStatus(
                                PlaylistStatus.
                                        CANCELLED_EXPANDING
                        );
                        broadcastError(
                                null,
                                currentPlaylistId
                        );
                    } else if (result != null) {
                        // EXPANDED is stored before the optional save, which then overwrites it
                        // with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(
                                PlaylistStatus.
                                        EXPANDED
                        );

                        if (result != null) {
                            // Broadcast that the playlist was expanded
                            Intent broadcastIntent =
                                    new Intent();

                            broadcastIntent.setAction(
                                    "com.renvenor.maghribia.Audio63976.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED"
                            );

                            broadcastIntent.addCategory(
                                    Intent.
                                            CATEGORY_DEFAULT
                            );

                            // Replacing the static playlist means a later SAVE intent writes the
                            // expanded version rather than the one that was expanded from.
                            Audio63976_PlaylistManager.currentPlaylist =
                                    result;

                            broadcastIntent
                                    .putExtra(
                                            "com.renvenor.maghribia" + ".PlaylistManager.extra.PLAYLIST_ID",
                                            result
                                                    .getId()
                                    );

                            sendBroadcast(
                                    broadcastIntent
                            );
                        }

                        // The save runs on this same worker thread before the next queued intent
                        // is handled, and reports through its own PLAYLIST_SAVED or ERROR
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    result,
                                    fileName
                            );
                        }
                    } else {
                        setStatus(
                                PlaylistStatus.
                                        ERROR_EXPANDING
                        );
                        broadcastError(
                                null,
                                currentPlaylistId
                        );
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out of the ERROR broadcast.
                    setStatus(
                            PlaylistStatus.
                                    ERROR_EXPANDING
                    );
                    broadcastError(
                            null,
                            null
                    );
                }
            } else if ("com.renvenor.maghribia.Audio63976.PlaylistManager.action.SAVE".equals(
                    action
            )) {
                // savePlaylist sets SAVING again on valid input; when there is no current
                // playlist, this first write is what comes before ERROR_SAVING.
                setStatus(
                        PlaylistStatus.
                                SAVING
                );
                String fileName =
                        intent.getStringExtra(
                                "com.renvenor." + "maghribia.PlaylistManager.extra.FILENAME"
                        );

                savePlaylist(
                        getCurrentPlaylist(),
                        fileName
                );
            } else if ("com.renvenor.maghribia.Audio63976.PlaylistManager.action.CANCEL".equals(
                    action
            )) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // Runs on the main thread, so a cancel request takes effect
    // while another intent is still being handled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is acted on here; every other action just passes through to the queue.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.renvenor.maghribia.Audio63976.PlaylistManager.action.CANCEL".equals(
                    action
            )) {
                // The flag covers the stretch before playlistFile or expander exists for the
                // request now running.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state =
                            CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation pass over anything still pending or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to IntentService, so a CANCEL is also queued
        // and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(
                intent, flags, startId
        );
    }
}
