/*
 * Tracks each job's progress as a status committed to private shared preferences, and reports the
 * outcome as a broadcast that carries a STATUS, FILENAME or PLAYLIST_ID extra. LOAD accepts a
 * stored file only when its timestamp lies within a maximum age, EXPAND adds tracks from
 * string-array resources to the current playlist, and SAVE writes that playlist out. A static
 * field carries the current playlist between jobs and to other components. A CANCEL intent, seen
 * in onStartCommand on the main thread, sets volatile flags that the worker checks after loading
 * or building.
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
 * Handles LOAD, EXPAND and SAVE in turn on the IntentService worker thread. The action names and
 * preference file carry Audio63965, while the extra keys are the shared
 * com.renvenor.maghribia.PlaylistManager.extra names.
 */
public class Audio63965_PlaylistManager extends IntentService
{
	/**
	 * Holds the file being loaded or saved. onStartCommand and onDestroy set its state from the
	 * main thread, so the field is volatile.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * Holds the builder from the last EXPAND. It is kept after that job ends, so the LOAD cancel
	 * check can still find it cancelled.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Only onStartCommand assigns this, and only to true, so after one CANCEL every later job in
	 * this instance takes a cancelled branch.
	 */
	private volatile boolean cancelled;

    /**
     * Static, so every instance and every caller of the static accessors share one current
     * playlist. It is replaced only by a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

	/**
	 * Mirrors the value last committed by setStatus. Broadcasts read it for their STATUS extra,
	 * and onDestroy uses it to tell whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63965_PlaylistManager()
	{
		// Names the worker thread that IntentService creates.
		super("Audio63965_PlaylistManager");
	}

    /**
     * Returns null unless the file loaded fresh. On cancel no status is set, so LOADING remains.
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
            // The current time is read before loading, so time spent reading the file does not add
            // to the measured age.
            long nowMillisecs = System.currentTimeMillis();
            // A FileNotFoundException from here ends in NOT_FOUND, and any other IOException ends
            // in ERROR_LOADING. The timestamp below is valid only after this returns normally.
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
            // A max age of zero or less accepts any age, and a negative age counts as stale. For
            // example, with a max of 3,600,000 ms (1 h), a file stamped 2 h ago has age 7,200,000
            // and gives STALE.
            if (maxReplacementAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxReplacementAgeMillisecs))
            {
                // The stored playlist is too old; it is left in place and not returned
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Reached only when the file is neither cancelled, failed nor stale. FRESH follows
            // only a readPlaylist call that did not throw.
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
	 * Returns UNKNOWN when STATUS has never been stored; otherwise it returns the enum whose name
	 * setStatus committed. valueOf throws IllegalArgumentException if the stored string matches no
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences("com.renvenor.maghribia.Audio63965.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
                returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return returnValue;
	}

    /**
     * Sets the playlist that EXPAND and SAVE will use next. A null argument leaves them nothing to
     * work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
         currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects a missing playlist or a null or empty filename with ERROR_SAVING. broadcastError
        // adds the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // After an EXPAND this changes EXPANDED to SAVING, so onDestroy will not flag the file
        // while it is being written.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null)
        {
            return;
        }

        try
        {
            playlistFile.write(this, filename);
            // Committed before the broadcast, so a receiver that reads getStatus already sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistIntent = new Intent();
            playlistIntent.setAction("com.renvenor.maghribia.Audio63965.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
        // Assigning the field before the commit lets the broadcastError call that follows include
        // this status in its extra.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.renvenor.maghribia.Audio63965.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit blocks until the write is done, so a status query made after the
                // following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Builds the ERROR broadcast from the status field, so each caller must set the status first.
     * A null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String id)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renvenor.maghribia.Audio63965.PlaylistManager.broadcast.ERROR");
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
        // Reads the stored status each time, so it still answers after the service has stopped.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
        // A cancelled load leaves LOADING in place until onHandleIntent replaces it with
        // CANCELLED_LOADING.
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // The SAVE action sets SAVING before any input check, so this can be true briefly for a
        // save that ends in ERROR_SAVING.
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
		// While a save is running the file is not flagged on destroy; any other pending or running
		// file operation is set to CANCELLED.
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
	 * Handles one intent per call on the worker thread. A null intent or an unmatched action
	 * leaves status and broadcasts untouched.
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
            if ("com.renvenor.maghribia.Audio63965.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = workIntent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms, which int arithmetic holds without overflow.
                maxAgeMillisecs = workIntent.getLongExtra("com.renvenor.maghribia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null result because a cancelled load also returns null.
                    // An expander cancelled during an earlier EXPAND on this instance also makes
                    // this branch run.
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
                        playlistIntent.setAction("com.renvenor.maghribia.Audio63965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
                        playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.STATUS", status.name());
                        playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistIntent);
                    }
                    else if (playlist != null)
                    {
                        // We loaded the playlist successfully
                        playlistIntent = new Intent();
                        playlistIntent.setAction("com.renvenor.maghribia.Audio63965.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver can read the loaded playlist
                        // through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistIntent);
                    }
                }
            }
            else if ("com.renvenor.maghribia.Audio63965.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Gets the playlist to be expanded
                playlist = getCurrentPlaylist();
                // No current playlist means nothing to expand, so the ERROR broadcast has neither
                // filename nor id.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Saved now because playlist may become null during the build below, while the
                // error broadcasts still report this id.
                String id = playlist.getId();
                // All extras are read before the cancel check, so a cancelled request still costs
                // only these reads.
                int filesResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = workIntent.getIntExtra("com.renvenor.maghribia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = workIntent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename is not equal to the empty string, so the flag is read, and the
                // later savePlaylist call ends in ERROR_SAVING.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = workIntent.getBooleanExtra("com.renvenor.maghribia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Checked only before the build. A cancel during the build reaches the expander
                // through onStartCommand instead.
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
                        // The builder takes the current playlist's id and name. The chain below
                        // copies its description, category, image and tracks, then adds tracks
                        // made from the four resource arrays.
                        expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                        if (expander == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            try
                            {
                                // The four arrays are all fetched before the builder is touched,
                                // so a missing one aborts without a partial build.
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

                // Cancellation is tested first, so a cancel during the build reports
                // CANCELLED_EXPANDING even when build produced a playlist.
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
                    playlistIntent.setAction("com.renvenor.maghribia.Audio63965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast and
                    // keeps the original id.
                    setCurrentPlaylist(playlist);
                    playlistIntent.putExtra("com.renvenor.maghribia.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                    sendBroadcast(playlistIntent);

                    // Saving happens in this same call after the EXPANDED broadcast, which is
                    // followed by either PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if ("com.renvenor.maghribia.Audio63965.PlaylistManager.action.SAVE".equals(action))
            {
                // Marks the save as started before the playlist and filename are checked, so
                // isSavingOrExpanding can turn true briefly even for a request that fails at once.
                setStatus(PlaylistStatus.SAVING);
                // Gets the playlist to be saved
                playlist = getCurrentPlaylist();
                filename = workIntent.getStringExtra("com.renvenor.maghribia.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.renvenor.maghribia.Audio63965.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread for each start request before the intent reaches the worker
		// queue, which lets CANCEL interrupt a running job.
		if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.renvenor.maghribia.Audio63965.PlaylistManager.action.CANCEL".equals(action))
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
				// Stopping leads to onDestroy, which again cancels a pending or running builder
				// and file.
				stopSelf();
            }
        }

		// The CANCEL intent still goes to super and is queued, where its onHandleIntent branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
