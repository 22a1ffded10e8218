/*
 * Keeps one playlist in a static field and, on the IntentService worker thread, loads it from a
 * file, expands it with tracks from string-array resources, or saves it, announcing each outcome
 * by broadcast. Every step writes a status to an instance field and to a private SharedPreferences
 * entry; the static helpers read that entry, so callers can check progress without the service.
 * LOAD fills the shared playlist, EXPAND replaces it with a larger one and may save it, and SAVE
 * writes it out. CANCEL is handled in onStartCommand on the main thread by flagging the active
 * file or builder while the worker thread still holds it.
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
public class Audio66729_PlaylistManager extends IntentService {

  /**
   * Last status this instance set; broadcastError and the PLAYLIST_NOT_LOADED broadcast report it,
   * so setStatus comes first.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it survives between service instances. LOAD and EXPAND write it, and EXPAND and
   * SAVE read it; it stays null until a load succeeds or setPlaylist runs.
   */
  private static Playlist playlist;
  /**
   * The file object of the running load or save, held in a field so the main thread can mark it
   * cancelled in onStartCommand or onDestroy while the worker uses it.
   */
  private volatile PlaylistFile playlistStore;
  /**
   * The builder of the running expansion, reachable for cancellation in the same way.
   */
  private volatile PlaylistBuilder expander;
  /**
   * Set only by CANCEL and never cleared here, so later LOAD intents, and EXPAND intents with a
   * playlist, handled by this instance end as cancelled.
   */
  private volatile boolean cancelled;

  public Audio66729_PlaylistManager() {
    // IntentService names its worker thread after this string.
    super("Audio66729_PlaylistManager");
  }

  static Playlist getPlaylist() {
    // Returns the shared playlist object itself, or null if nothing has been loaded or set.
    return playlist;
  }

  /**
   * Gives back a playlist only when the file loads and is fresh; otherwise it returns null, and
   * the status it sets (STALE, NOT_FOUND or ERROR_LOADING) tells why. A cancelled load that did
   * not fail sets no status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new PlaylistFile();
    if (playlistStore != null) {
      try {
        // Taken before load, so reading time is not added to the file's age.
        long currentTime = System.currentTimeMillis();
        playlistStore.load(this, filename);
        // load may finish without throwing, so it is tested for cancellation and failure. A
        // cancelled, unfailed load changes no status here, and onHandleIntent reports it as
        // cancelled.
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          // A maxAge of zero or less skips the age test, so any successfully loaded file is FRESH.
          long age = currentTime - playlistStore.timestamp;
          // A future timestamp gives a negative age and is treated as stale. Example:
          // maxAge 3,600,000 with an age of -5,000 gives STALE.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            // The playlist is too old
            setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is loaded and is not too old
            playlist = playlistStore.readPlaylist(this);
            // Set only after readPlaylist succeeds; an IOException from it goes to the catch below
            // and gives ERROR_LOADING.
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // The file does not exist.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        // The FileNotFoundException subclass is caught before this, so only other I/O errors land
        // here.
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns the status last persisted by setStatus, or UNKNOWN when none is stored, letting any
   * context poll progress. valueOf throws IllegalArgumentException for stored text that names no
   * PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must use the same file name and STATUS key as setStatus, or the writes would not be seen
    // here.
    SharedPreferences preferences = context.getSharedPreferences(
      "com.renvenor.maghribia.Audio66729.PlaylistManager",
      Context.MODE_PRIVATE
    );
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * LOAD and EXPAND call this before broadcasting, so receivers of those broadcasts find the new
   * playlist through getPlaylist.
   */
  static void setPlaylist(Playlist playlist) {
    Audio66729_PlaylistManager.playlist = playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the name. A null playlist, a null or
   * empty name, or an IOException from write sets ERROR_SAVING and broadcasts ERROR with the name.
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
        // Reached only after write returns; the return below skips the error path.
        setStatus(PlaylistStatus.SAVED);
        Intent completeIntent = new Intent();
        completeIntent.setAction("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
   * Updates the field for this instance's broadcasts and persists the name for readStatus. commit
   * is synchronous, so the entry is written before the caller goes on to broadcast.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(
      "com.renvenor.maghribia.Audio66729.PlaylistManager",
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
   * Reports the status field as the error reason, so the caller sets it first. Extras for the file
   * name and playlist id are added only when non-null; for example, EXPAND without a playlist
   * sends ERROR_EXPANDING with neither.
   */
  private void broadcastError(String filename, String playlistId) {
    // Reports the current status as an error
    Intent completeIntent = new Intent();
    completeIntent.setAction("com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.ERROR");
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
   * Based on the persisted status, so the answer reflects the last setStatus of any instance, even
   * one that has finished.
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
    // During SAVING the store is not flagged, so a write under way is not marked cancelled;
    // otherwise a pending or running load is. An active expansion is always cancelled.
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
      if ("com.renvenor.maghribia.Audio66729.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
        // The default of 24 * 60 * 60 * 1000 gives 86,400,000 ms, one day; passing 0 accepts a
        // file of any age.
        final long maxAge = intent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Checked after the load, so cancellation overrides even a fresh playlist. The expander
          // test sees a builder left by an earlier EXPAND on this instance.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // The playlist file existed and was not too old
            if (playlist != null) {
              Intent loadComplete = new Intent();
              loadComplete.setAction(
                "com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_LOADED"
              );
              loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sendBroadcast, so getPlaylist returns the new playlist to receivers.
              Audio66729_PlaylistManager.setPlaylist(playlist);
              loadComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadComplete);
            }
          } else {
            // Covers STALE, NOT_FOUND and ERROR_LOADING; a cancelled load goes to ERROR above
            // instead.
            Intent loadComplete = new Intent();
            loadComplete.setAction(
              "com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why nothing loaded.
            loadComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
            loadComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(loadComplete);
          }
        }
      } else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean save = false;
        Playlist expanded = null;
        // Expands whatever playlist is shared now; if none, ERROR_EXPANDING is broadcast without
        // extras.
        Playlist playlist = Audio66729_PlaylistManager.getPlaylist();
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.getId();
          // Each id should name a string-array resource; the four arrays go to addTracks together.
          final int filesResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
          // Saving needs SAVE_AFTER_EXPANDING true and a name that is not empty. A null name still
          // passes here, and savePlaylist turns it into ERROR_SAVING.
          save = !"".equals(filename) && intent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A cancel seen before any work returns at once and leaves the expander field unchanged.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field before the resources are read, so a CANCEL during the build
              // can reach it.
              expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
              if (expander != null) {
                try {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The original description, metadata, tracks and options are set first and the
                  // resource tracks added after them, under the original id and name.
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
          // Cancellation wins even if build returned a playlist. Otherwise a null result, such as
          // after a missing resource, gives ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent expandComplete = new Intent();
              expandComplete.setAction(
                "com.renvenor.maghribia.Audio66729.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              );
              expandComplete.addCategory(Intent.CATEGORY_DEFAULT);
              Audio66729_PlaylistManager.setPlaylist(expanded);
              expandComplete.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
              sendBroadcast(expandComplete);
            }
            // Runs after PLAYLIST_EXPANDED is sent, so receivers get that first, then
            // PLAYLIST_SAVED or ERROR for the same request.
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
      } else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.action.SAVE".equals(action)) {
        // If no playlist is shared, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
        savePlaylist(Audio66729_PlaylistManager.getPlaylist(), filename);
      } else if ("com.renvenor.maghribia.Audio66729.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.renvenor.maghribia.Audio66729.PlaylistManager.action.CANCEL".equals(action)) {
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
    // CANCEL is still passed to super and queued, but onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
