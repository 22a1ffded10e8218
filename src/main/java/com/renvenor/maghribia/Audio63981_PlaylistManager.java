/*
 * Loads, expands and saves one playlist held in a static field, doing the work on the
 * IntentService worker thread and reporting each result as a broadcast. Each step records a status
 * both in an instance field and in a private SharedPreferences entry, so the static query helpers
 * can check progress from any context. LOAD reads a file into the shared playlist, EXPAND adds
 * tracks to it from four string-array resources and may then save it, and SAVE writes it to a
 * file. CANCEL is acted on in onStartCommand on the main thread, which marks the active file or
 * builder cancelled while the worker thread is still using it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63981_PlaylistManager extends IntentService {

  /**
   * Last status set by this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast read it
   * back, so setStatus must run before either sends.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance. LOAD and EXPAND publish into it, and EXPAND
   * and SAVE read from it. It is null until a load succeeds or setPlaylist is called.
   */
  private static Playlist playlist;
  /**
   * File object of the current load or save, kept in a field so onStartCommand and onDestroy can
   * mark it cancelled from the main thread while the worker thread uses it.
   */
  private volatile PlaylistFile playlistStore;
  /**
   * Builder of the current expansion, shared with onStartCommand and onDestroy for cancellation in
   * the same way.
   */
  private volatile PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent. Nothing in this class clears it, so later LOAD intents, and EXPAND
   * intents with a playlist present, handled by this instance end as cancelled.
   */
  private volatile boolean cancelled;

  public Audio63981_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio63981_PlaylistManager");
  }

  static Playlist getPlaylist() {
    // Returns the shared playlist itself; null until a LOAD or EXPAND succeeds or setPlaylist is
    // called.
    return playlist;
  }

  /**
   * Returns the playlist only when it loaded and is fresh; every other outcome returns null and is
   * told apart by the status set here: STALE, NOT_FOUND or ERROR_LOADING. A load cancelled without
   * failing sets none of these.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new PlaylistFile();
    if (playlistStore != null) {
      try {
        // The time is read before load, so the time spent reading the file does not count toward
        // its age.
        long currentTime = System.currentTimeMillis();
        playlistStore.load(this, filename);
        // load can end without throwing, so cancellation and failure are checked here. A cancelled
        // load that has not failed falls through with no status change, and onHandleIntent then
        // reports it as cancelled.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          // With maxAge zero or negative the age test below is skipped, and any file that loads
          // counts as FRESH.
          long age = currentTime - playlistStore.timestamp;
          // A negative age means the file is dated in the future, which also counts as stale.
          // Example: maxAge 86,400,000 and a playlist stamped 90,000,000 ms ago gives STALE.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            // The playlist is too old
            setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is loaded and is not too old
            playlist = playlistStore.readPlaylist(this);
            // FRESH is set only after readPlaylist returns, so an IOException from reading lands
            // in the catch below as ERROR_LOADING.
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // The file does not exist.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        // FileNotFoundException is caught first because it is a subclass of IOException; any other
        // I/O error becomes ERROR_LOADING.
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last written by setStatus, so any component with a context can poll progress
   * without binding to the service. Returns UNKNOWN when nothing is stored; valueOf throws
   * IllegalArgumentException if the stored text names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The file name and the STATUS key must match those in setStatus, or reads would miss the
    // writes.
    SharedPreferences preferences = context.getSharedPreferences(
      "com.renvenor.maghribia.Audio63981.PlaylistManager",
      Context.MODE_PRIVATE
    );
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * LOAD and EXPAND publish through this before broadcasting, so a receiver of their broadcasts
   * finds the new playlist via getPlaylist.
   */
  static void setPlaylist(Playlist playlist) {
    Audio63981_PlaylistManager.playlist = playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null
   * or empty name, or an IOException from write instead sets ERROR_SAVING and broadcasts ERROR
   * carrying the name.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new PlaylistFile(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.write(this, filename);
        // SAVED is set and the broadcast sent only after write returns; the return below skips the
        // error path.
        setStatus(PlaylistStatus.SAVED);
        Intent completeIntent = new Intent();
        completeIntent.setAction("com.renvenor.maghribia.Audio63981.PlaylistManager.broadcast.PLAYLIST_SAVED");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(completeIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field for this instance's own broadcasts and persists the name for readStatus.
   * commit writes synchronously, so the stored value is current before the caller broadcasts.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(
      "com.renvenor.maghribia.Audio63981.PlaylistManager",
      Context.MODE_PRIVATE
    );
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends ERROR with the current status as its reason, and adds the file name and playlist id only
   * when they are non-null. Example: EXPAND with no playlist sends ERROR_EXPANDING with neither
   * extra.
   */
  private void broadcastError(String filename, String playlistId) {
    // Reports the current status as an error
    Intent completeIntent = new Intent();
    completeIntent.setAction("com.renvenor.maghribia.Audio63981.PlaylistManager.broadcast.ERROR");
    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
    completeIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      completeIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      completeIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(completeIntent);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted status, so they reflect the last setStatus of any instance,
   * including a run that has already ended.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A store in the SAVING state is left alone so its write is not marked cancelled; a pending or
    // running load is marked. An active expansion is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
        playlistStore.state = CancelState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.renvenor.maghribia.Audio63981.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
        // The default maxAge is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A caller passing 0
        // accepts a file of any age.
        final long maxAge = intent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load returns and wins over a result, so even a fresh
          // playlist is dropped. The expander test sees a builder left by an earlier EXPAND on
          // this instance.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // The playlist file existed and was not too old
            if (playlist != null) {
              Intent loadComplete = new Intent();
              loadComplete.setAction(
                "com.renvenor.maghribia.Audio63981.PlaylistManager.broadcast.PLAYLIST_LOADED"
              );
              loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before sendBroadcast, so a receiver calling getPlaylist sees the loaded
              // playlist.
              Audio63981_PlaylistManager.setPlaylist(playlist);
              loadComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadComplete);
            }
          } else {
            Intent loadComplete = new Intent();
            loadComplete.setAction(
              "com.renvenor.maghribia.Audio63981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            loadComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
            loadComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(loadComplete);
          }
        }
      } else if ("com.renvenor.maghribia.Audio63981.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean save = false;
        Playlist expanded = null;
        // EXPAND works on whatever playlist is shared at this moment; with none, it ends with
        // ERROR_EXPANDING and no extras.
        Playlist playlist = Audio63981_PlaylistManager.getPlaylist();
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.getId();
          // Each id should name a string-array resource; the four arrays are passed side by side
          // to addTracks below.
          final int filesResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
          // A save needs SAVE_AFTER_EXPANDING set to true and a name that is not empty. A null
          // name passes this test, and savePlaylist then reports ERROR_SAVING.
          save = !"".equals(filename) && intent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A cancel seen before any work returns at once, leaving the expander field as it was.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The builder is stored before the resources are read, so a CANCEL arriving during
              // the build can reach it.
              expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
              if (expander != null) {
                try {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The original description, metadata, tracks and options are set before the
                  // resource tracks are added, and the builder keeps the original id and name.
                  expanded = expander
                    .setDescription   (playlist.getDescription())
                    .setMetadata   (playlist.getMetadata())
                    .addTracks   (playlist.getTracks())
                    .setOptions   (playlist.getOptions())
                    .addTracks   (
                      files,
                      titles,
                      descriptions,
                      trackTypes
                      )
                    .build   ();
                } catch (Resources.NotFoundException e) {
                  // A missing id (0) names no string array: nothing is expanded.
                  e.printStackTrace();
                }
              }
            }
          }
          // Cancellation is checked first, so a builder cancelled during build reports
          // CANCELLED_EXPANDING even if build returned a playlist. Any other null result gives
          // ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent expandComplete = new Intent();
              expandComplete.setAction(
                "com.renvenor.maghribia.Audio63981.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              );
              expandComplete.addCategory(Intent.CATEGORY_DEFAULT);
              Audio63981_PlaylistManager.setPlaylist(expanded);
              expandComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
              sendBroadcast(expandComplete);
            }
            // The save runs after PLAYLIST_EXPANDED is sent, so receivers see that broadcast
            // first, then PLAYLIST_SAVED or ERROR for the same request.
            if (save) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.renvenor.maghribia.Audio63981.PlaylistManager.action.SAVE".equals(action)) {
        // With no shared playlist, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
        savePlaylist(Audio63981_PlaylistManager.getPlaylist(), filename);
      } else if ("com.renvenor.maghribia.Audio63981.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.renvenor.maghribia.Audio63981.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = CancelState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed to super and queued, where onHandleIntent does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
