/*
 * Runs playlist jobs chosen by the intent action. LOAD reads a stored playlist and rejects it if
 * it is older than a maximum age. EXPAND rebuilds the current playlist with tracks taken from four
 * string-array resources and may then save it. SAVE writes the current playlist to a file. Each
 * job runs on the IntentService worker thread, one intent at a time, while a CANCEL intent is
 * caught in onStartCommand on the main thread and flags the running file or builder through
 * volatile fields. Every status change is written to private shared preferences so other
 * components can read progress through the static queries, and the static current playlist passes
 * results between jobs.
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

public class Audio63964_PlaylistManager extends IntentService
{
	/**
	 * Holds the file object of the latest load or save. onStartCommand and onDestroy run on the
	 * main thread and set its state to CANCELLED while the worker is using it, which is why the
	 * field is volatile.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * Holds the builder of the latest EXPAND, kept so a cancel can reach it. It stays set after
	 * that job ends, so a later LOAD on the same instance also sees its cancel state.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set only in onStartCommand and never cleared here, so once a CANCEL arrives, every later job
	 * on this service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

    /**
     * This field is process-wide and shared by every instance and by callers of the static
     * accessors. LOAD and EXPAND replace it only on success, so a failed job leaves the earlier
     * playlist in place.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
	 * broadcast read it, and onDestroy uses it to leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63964_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Audio63964_PlaylistManager");
	}

    /**
     * Returns null on cancel, failure, staleness or a missing file. After a cancel no status is
     * set here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxReplacementAgeMillisecs)
    {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile == null)
        {
            return playlist;
        }

        try
        {
            // The time is taken before load runs, so the age is measured from when the request
            // began, not from when reading finished.
            long nowMillisecs = System.currentTimeMillis();
            // A FileNotFoundException from here is caught below as NOT_FOUND, and any other
            // IOException becomes ERROR_LOADING. The file's timestamp is used only after this
            // returns.
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasFailed())
            {
                if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long ageMillisecs = nowMillisecs - playlistFile.timestamp;
            // A max age of zero or less turns this check off. A timestamp later than now also
            // counts as stale. For example, with the default 86,400,000 ms, a file stamped 25 h ago
            // has age 90,000,000 and gives STALE and null.
            if (maxReplacementAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxReplacementAgeMillisecs))
            {
                // The stored playlist is too old; it is left in place and not returned
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist itself is read only after the cancel, failure and age checks pass, and
            // FRESH is set only if readPlaylist returns without throwing.
            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

	/**
	 * Reads the status last stored by setStatus under the key STATUS, and gives UNKNOWN when the
	 * key is absent. valueOf throws IllegalArgumentException for a string that is not a
	 * PlaylistStatus name; setStatus only ever stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences("com.renvenor.maghribia.Audio63964.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
                returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return returnValue;
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
         // Replaces the playlist that a later EXPAND or SAVE will read. Passing null clears it.
         currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename is rejected before anything is
        // written. The error broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // For SAVE this repeats the status onHandleIntent already set. For a save after EXPAND it
        // moves the status from EXPANDED to SAVING, which isSavingOrExpanding and onDestroy check.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null)
        {
            return;
        }

        try
        {
            playlistFile.write(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistIntent = new Intent();
            playlistIntent.setAction("com.renvenor.maghribia.Audio63964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistIntent);
        } catch (IOException ioException)
        {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError, called right after setStatus on each
        // error path, puts this value into its STATUS extra.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.renvenor.maghribia.Audio63964.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is in preferences before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status, so callers set the status first. The
     * filename and playlist id extras are added only when they are not null, so receivers must
     * expect either one to be absent.
     */
    private void broadcastError(String filename, String id)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renvenor.maghribia.Audio63964.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null)
        {
            errorIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(errorIntent);
    }

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
        // Reads the stored status on each call, so the answer reflects the last job even after
        // this service has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
        // After a cancelled load, LOADING remains until onHandleIntent sets CANCELLED_LOADING, so
        // for that span this reports true.
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // Also true during the SAVING that the SAVE action sets before savePlaylist checks its
        // inputs.
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
    public void onDestroy()
    {
		// A pending or running file operation is flagged CANCELLED on destroy, except while the
		// status is SAVING, so a save in progress is not flagged.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending()
					|| playlistFile.isRunning()))
		{
			playlistFile.state = CancelState.CANCELLED;
		}

        if (expander != null
                && (expander.isPending()
                    || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Dispatches on the action; a null intent or an unmatched action does nothing. Each branch
	 * sets a starting status and ends with one success broadcast or one ERROR broadcast per
	 * outcome.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
        Playlist playlist;
        String filename;
        long maxAgeMillisecs;

        Intent playlistIntent;
        // Gets data from the incoming Intent
        if (workIntent != null)
        {
            final String action = workIntent.getAction();
            if ("com.renvenor.maghribia.Audio63964.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = workIntent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                // The default 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, and fits in int
                // arithmetic because it is below 2,147,483,647.
                maxAgeMillisecs = workIntent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes before the null check because loadPlaylist also
                    // returns null when cancelled. A builder left from an earlier EXPAND on this
                    // instance also counts as a cancel.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // loading was cancelled before the playlist was loaded completely
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // we did not cancel, but we failed to load the playlist
                        playlistIntent = new Intent();
                        playlistIntent.setAction("com.renvenor.maghribia.Audio63964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
                        playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistIntent);
                    }
                    else if (playlist != null)
                    {
                        // We loaded the playlist successfully
                        playlistIntent = new Intent();
                        playlistIntent.setAction("com.renvenor.maghribia.Audio63964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver can fetch it
                        // through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistIntent);
                    }
                }
            }
            else if ("com.renvenor.maghribia.Audio63964.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Gets the playlist to be expanded
                playlist = getCurrentPlaylist();
                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither a filename nor an id.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept here because playlist may be set to null below, and the error
                // broadcasts still need it.
                String id = playlist.getId();
                // A missing extra defaults to 0, which is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it, caught below.
                int filesResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = workIntent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so the flag is still read. savePlaylist then
                // rejects the null name with ERROR_SAVING after the EXPANDED broadcast.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = workIntent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // The flag is checked once, before building. A cancel that arrives during the
                // build reaches the expander through onStartCommand and is caught after the build.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    playlist = null;
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        // The builder starts from the current playlist's id and name. The chain
                        // below copies its description, category and image, keeps its existing
                        // tracks and then adds tracks built from the four resource arrays.
                        expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                        if (expander == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            try
                            {
                                // All four arrays are fetched before the build starts, so one
                                // missing array stops the expansion before the builder is used.
                                String[] files =  resources.getStringArray(filesResId);
                                String[] titles =  resources.getStringArray(titlesResId);
                                String[] descriptions =  resources.getStringArray(descriptionsResId);
                                String[] trackTypes =  resources.getStringArray(trackTypesResId);

                                playlist = expander.setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory())
                                        .setImage(playlist.getImage())
                                        .addTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                            catch (Resources.NotFoundException e)
                            {
                                // A missing id (0) names no string array: nothing is expanded.
                                e.printStackTrace();
                                playlist = null;
                            }
                        }
                    }
                }

                // A cancelled builder takes priority over the null and success cases, so a cancel
                // during the build is reported as CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (playlist == null)
                {
                    // we did not cancel, but we failed to expand the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                else if (playlist != null)
                {
                    // We expanded the playlist successfully
                    setStatus(PlaylistStatus.EXPANDED);
                    playlistIntent = new Intent();
                    playlistIntent.setAction("com.renvenor.maghribia.Audio63964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist becomes current before the broadcast, and it carries the
                    // same id as the one it replaces.
                    setCurrentPlaylist(playlist);
                    playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                    sendBroadcast(playlistIntent);

                    // The save runs in the same worker call after the EXPANDED broadcast, so
                    // receivers get EXPANDED first and then either SAVED or an ERROR broadcast.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if ("com.renvenor.maghribia.Audio63964.PlaylistManager.action.SAVE".equals(action))
            {
                // Set before the playlist and filename are checked, so the status is briefly
                // SAVING even when savePlaylist goes on to report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Gets the playlist to be saved
                playlist = getCurrentPlaylist();
                filename = workIntent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.renvenor.maghribia.Audio63964.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before the intent is queued for the
		// worker, so CANCEL takes effect while a job is still running.
		if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.renvenor.maghribia.Audio63964.PlaylistManager.action.CANCEL".equals(action))
            {
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = CancelState.CANCELLED;
				}
                if (expander != null)
                {
                    expander.cancel();
                }
				// Stopping the service leads to onDestroy, which repeats the pending or running
				// checks on the file and the builder.
				stopSelf();
            }
        }

		// The CANCEL intent is still handed to super and queued for the worker, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
