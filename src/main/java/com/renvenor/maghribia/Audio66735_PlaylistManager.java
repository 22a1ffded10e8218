/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps one shared Playlist in a static field and reports each outcome through broadcasts. LOAD
 * reads a PlaylistFile and rejects it as stale when it is older than the allowed age. EXPAND
 * builds a full playlist from the loaded one plus four resource string arrays, and can then save
 * it. SAVE writes the loaded playlist, so EXPAND and SAVE need a prior successful LOAD or a call
 * to setLoadedPlaylist. Each setStatus call mirrors the status into private SharedPreferences so
 * the static helpers can read it from other threads, while CANCEL is caught on the main thread in
 * onStartCommand.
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

public class Audio66735_PlaylistManager extends IntentService {

   /**
    * Last value passed to setStatus; written on the worker and read on the main thread by
    * onDestroy, and used by the broadcast methods for EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * PlaylistFile of the most recent load or save, replaced on each one, so that onDestroy and
    * cancelPlaylistExpansion can reach the running operation from the main thread.
    */
   private volatile PlaylistFile file;
   /**
    * Builder of the most recent expansion. It is never cleared, so the cancellation test in LOAD
    * also sees a builder left over from an earlier expansion.
    */
   private volatile PlaylistBuilder expander;
   /**
    * Set from the main thread by CANCEL and read by the worker. Nothing in this class resets it, so
    * once it is set it stays true for the life of this service instance.
    */
   private volatile boolean cancelled;

   /**
    * Shared by all instances and callers: set by a successful load or expansion, or by
    * setLoadedPlaylist, and read by EXPAND and SAVE.
    */
   private static Playlist loadedPlaylist;

   public Audio66735_PlaylistManager() {
      // The name is given to the IntentService worker thread.
      super("Audio66735_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // IntentService onStartCommand method sends the intent to the worker thread,
      // which calls onHandleIntent method
      // and then automatically stops self when done.
      // We implement onStartCommand here so that we can intercept the CANCEL command
      // and attempt to stop the playlist expansion process.
      if (intent != null) {
         String action = intent.getAction();
         // CANCEL is handled here because the worker handles intents in order, so a CANCEL queued
         // behind a long load would only arrive after that load had ended.
         if (ACTION_CANCEL.equals(action)) {
            cancelPlaylistExpansion();
            // Stopping the service also leads to onDestroy, which cancels any pending or running
            // load and expansion.
            stopSelf();
         }
      }
      // The CANCEL intent is still passed on and queued, and when it reaches onHandleIntent
      // nothing is done with it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // Stop any pending or running load/expansion, but never interrupt a save
      if (status != PlaylistStatus.SAVING && file != null
              && (file.isPending() || file.isRunning())) {
         // Loading is cancelled by setting the file's state field directly; PlaylistFile is
         // expected to check it while loading.
         file.state = CancelState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }
   // --------------------------------------------------------------------------
   // IntentService lifecycle
   // --------------------------------------------------------------------------

   // --------------------------------------------------------------------------
   // Playlist loading/expansion/saving operations
   // (executed in background thread)
   // --------------------------------------------------------------------------
   @Override
   protected void onHandleIntent(Intent intent) {
      // This method runs on a worker thread, so it is OK to read
      // and write to files.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {

            // Written before the file is read, so isLoadingOrExpanding returns true for the whole
            // read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A zero or negative max age turns off the staleness check in loadPlaylist.
            long  maxAliveTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_ALIVE_TIME);
            // A missing or empty filename is reported as ERROR_LOADING without touching any file.
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAliveTime);
               // Cancellation wins over the result: a playlist that did load is dropped and
               // loadedPlaylist keeps its old value.
               if (cancelled || (file != null && file.isCancelled())
                             || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  broadcastPlaylistLoaded(filename, playlist);
               } else {
                  // The broadcast carries whatever status loadPlaylist last set, such as STALE,
                  // NOT_FOUND or ERROR_LOADING, or FRESH when the file read back no playlist.
                  broadcastPlaylistNotLoaded(filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }

         } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The static field is copied into a local so that a setLoadedPlaylist call during the
            // expansion does not change which playlist is expanded.
            Playlist unexpandedPList = loadedPlaylist;
            if (unexpandedPList != null) {
               String sourceId = unexpandedPList.getId();
               // A missing resource id extra defaults to 0, which getStringArray rejects with
               // Resources.NotFoundException, leaving playlist null.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off. A null filename passes this test, and
               // savePlaylist then refuses it and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) &&
                                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Checked once before any work; since cancelled is never reset, every expansion
               // after a CANCEL in the same service instance ends here.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, unexpandedPList.getId());
                  return;
               } else if (unexpandedPList != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // Stored in the field before building so that a CANCEL arriving on the main
                     // thread can reach this builder.
                     expander = new PlaylistBuilder(unexpandedPList.getId(), unexpandedPList.getName());
                     if (expander != null) {
                        try {
                           String[] filenames = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] tracktypes = resources.getStringArray(trackTypesResId);
                           // Metadata is copied from the loaded playlist, then tracks are added
                           // from the four arrays, which are passed together in the same order.
                           playlist = expander.setDescription(unexpandedPList.getDescription()).
                                   setCategory(unexpandedPList.getCategory()).
                                   setImage(unexpandedPList.getImage()).
                                   setLanguage(unexpandedPList.getLanguage()).
                                   addTracks(filenames, titles, descriptions, tracktypes).
                                   build();
                        } catch (Resources.NotFoundException e) {
                           // A missing id (0) names no string array: nothing is expanded.
                           e.printStackTrace();
                        }
                     }
                  }
               }

               // A cancelled builder is reported as CANCELLED_EXPANDING even if build returned a
               // playlist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourceId);
               } else if (playlist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, sourceId);
               } else {
                  // Playlist was expanded successfully
                  setStatus(PlaylistStatus.EXPANDED);
                  // This broadcast also replaces loadedPlaylist with the expanded playlist.
                  broadcastPlaylistExpanded(playlist);
                  // If requested, save file in background (same thread as loading and expansion)
                  if (saveAfterExpanding) {
                     // Runs in the same worker call, so status goes EXPANDED, then SAVING, then
                     // SAVED or ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               }

            } else {
               // EXPAND arrived before any playlist was loaded or set.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }

         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds right now; a null playlist or filename ends as
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
         }
      }
   }
   // --------------------------------------------------------------------------
   // Playlist loading/expansion/saving operations
   // --------------------------------------------------------------------------

   // --------------------------------------------------------------------------
   // Static Utility methods
   // (executed by caller's thread)
   // --------------------------------------------------------------------------
   static boolean isExpanding(ContextWrapper context) {
      // Reads the stored status rather than the service, so it works without a running service
      // instance and keeps the last stored value after the service stops.
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
    * for a string that is not a PlaylistStatus name; setStatus only ever stores enum names.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS,
              Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFS_STATUS)) {
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Lets a caller supply the playlist for EXPAND or SAVE without going through LOAD.
    */
   static void setLoadedPlaylist(Playlist pl) {
      loadedPlaylist = pl;
   }
   // --------------------------------------------------------------------------
   // Static Utility methods
   // --------------------------------------------------------------------------

   // --------------------------------------------------------------------------
   // Utility methods
   // (executed in background thread)
   // --------------------------------------------------------------------------
   private Playlist loadPlaylist(String filename, long maxAliveTime) {
      Playlist playlist = null;
      // The new file replaces the field before loading so that a cancel targets this load.
      file = new PlaylistFile();
      if (file != null) {
         try {
            // Taken before the load, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            file.load(this, filename);
            if (!(file.isCancelled() || file.hasFailed())) {
               long age = now - file.timestamp;
               // A timestamp in the future (negative age) also counts as stale. For example, with
               // the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE
               // and no playlist is returned.
               if (maxAliveTime > 0 && (age < 0 || age > maxAliveTime)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // FRESH is set even if readPlaylist returns null, and onHandleIntent then
                  // broadcasts PLAYLIST_NOT_LOADED with that status.
                  playlist = file.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            } else if (file.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends, so a missing file is told apart from
            // other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         file = new PlaylistFile(playlist);
         if (file != null) {
            try {
               file.write(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
               // Returning here keeps a successful save from reaching the error status and
               // broadcast below.
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status) {

      this.status = status;

      // Update the app shared preferences to reflect the current playlist loading status.
      SharedPreferences prefs = getSharedPreferences(PREFS,
              Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_STATUS, status.name());
            // commit writes synchronously, so getStatus on another thread sees the new status as
            // soon as setStatus returns.
            editor.commit();
         }
      }
   }
   // --------------------------------------------------------------------------
   // Utility methods
   // --------------------------------------------------------------------------

   // --------------------------------------------------------------------------
   // Intent broadcast methods
   // --------------------------------------------------------------------------
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status field at the moment of the broadcast, which tells receivers which step
      // failed or was cancelled.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The playlist is kept in the static field, not put in the intent, and is set before
         // sending so receivers can read it through getLoadedPlaylist.
         Audio66735_PlaylistManager.loadedPlaylist = playlist;
         intent.putExtra(EXTRA_FILENAME, filename);
         sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         Audio66735_PlaylistManager.loadedPlaylist = playlist;
         // Only the id is sent; receivers get the expanded playlist itself from getLoadedPlaylist.
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
         sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(intent);
   }
   // --------------------------------------------------------------------------
   // Intent broadcast methods
   // --------------------------------------------------------------------------

   // --------------------------------------------------------------------------
   // Playlist loading/expansion cancellation
   // (executed in caller's thread)
   // --------------------------------------------------------------------------
   private void cancelPlaylistExpansion() {
      // The flag is set first so that an expansion whose builder does not exist yet still stops at
      // its cancelled check; a load only checks the flag after it has finished reading.
      cancelled = true;
      if (file != null) {
         // Cancel loading
         file.state = CancelState.CANCELLED;
      }
      if (expander != null) {
         // Cancel expansion
         expander.cancel();
      }
   }
   // --------------------------------------------------------------------------
   // Playlist loading/expansion cancellation
   // --------------------------------------------------------------------------

   // --------------------------------------------------------------------------
   // Constants
   // --------------------------------------------------------------------------
   static final String PLAYLIST_LOADED = "com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String PLAYLIST_NOT_LOADED = "com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   static final String PLAYLIST_EXPANDED = "com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String PLAYLIST_SAVED = "com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.PLAYLIST_SAVED";
   static final String ERROR = "com.renvenor.maghribia.Audio66735.PlaylistManager.broadcast.ERROR";

   public static final String ACTION_LOAD = "com.renvenor.maghribia.Audio66735.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.renvenor.maghribia.Audio66735.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.renvenor.maghribia.Audio66735.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.renvenor.maghribia.Audio66735.PlaylistManager.action.CANCEL";

   private static final String EXTRA_STATUS = "com.renvenor.maghribia.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_FILENAME = "com.renvenor.maghribia.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = "com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms; the cast to long makes the multiplication run in long
    * arithmetic.
    */
   static final long DEFAULT_MAX_ALIVE_TIME = (long)24 * 60 * 60 * 1000; // 24 hours

   static final String PREFS = "com.renvenor.maghribia.Audio66735.PlaylistManager";
   /**
    * Key under which setStatus stores the status name and getStatus reads it back.
    */
   static final String PREFS_STATUS = "STATUS";
   // --------------------------------------------------------------------------
   // Constants
   // --------------------------------------------------------------------------
}
