/*
 * Reconciles the cache service's record for each playlist item with storage state, download
 * permission and what the audio service is playing, then refreshes the list if any record changed.
 * doInBackground reads the activity's playlist, cacheService and audioService fields and returns a
 * Boolean. onPostExecute uses that Boolean to decide whether to call notifyDataSetChanged on the
 * list adapter. The activity field must be assigned before execute, because the constructor leaves
 * it null. Both loops check isCancelled, so a cancelled run stops early and its result is dropped.
 */
package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio66730CacheSyncTask extends AsyncTask
{

    /**
     * Source of the playlist, both services and the list adapter; the constructor leaves it null,
     * and doInBackground reads it without a null check.
     */
    Audio66730 activity;

    Audio66730CacheSyncTask()
    {
    }

    /**
     * Returns true when at least one item's available flag or state was written, and false when
     * nothing changed or the playlist or cache service is missing.
     */
    @Override
    protected final Object doInBackground(Object params[])
    {
        boolean changed;
        // Without both a playlist and a cache service there is nothing to reconcile, so the result
        // is false.
        if (activity.playlist != null && activity.cacheService != null)
        {
            // Read once before the loop, so every item is judged against the same storage and
            // download conditions.
            boolean storageReady = NetworkUtils.isStorageReady();
            boolean downloadAllowed = NetworkUtils.canDownload();
            if (activity.audioService != null)
            {
                // The service's current item only counts when the service holds this same
                // playlist; otherwise AudioItem.empty() is compared instead.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null)
                    {
                        String key = audioItem.getUri();
                        // Computed before the cache lookup because the playback-state update below
                        // also uses it, and that update runs even for items the cache service does
                        // not know.
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isKnown(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // drop the cached flag when the cached file can't be used
                            if (cacheItem.isAvailable() && !(storageReady && activity.isCached(key)))
                            {
                                activity.cacheService.setAvailable(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A queued item is downloaded only when downloads are allowed and the
                            // item is cacheable and not local. When downloads are not allowed, a
                            // QUEUED item fails the else-if below as well, so it simply stays
                            // queued.
                            if (downloadAllowed && state == CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.getType().isLocal())
                                    activity.cacheService.downloadItem(audioItem.getUri(), false, false);
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // An item still marked PLAYING or STREAMING that is no longer the
                                // service's current item on this playlist is reset to STOPPED, for
                                // example after the service moved on to the next track.
                                activity.cacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state is rewritten on every pass: STREAMING or
                        // PLAYING while playing, PAUSED when paused, untouched otherwise. Because
                        // each write sets changed, a sync during playback always triggers a list
                        // refresh.
                        if (samePlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.cacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // With no audio service only the availability check runs, and no playback state is
                // touched.
                int count = activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null)
                    {
                        String key = audioItem.getUri();
                        if (activity.cacheService.isKnown(key) && activity.cacheService.getItem(key).isAvailable() && !(storageReady && activity.isCached(key)))
                        {
                            activity.cacheService.setAvailable(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        // Boxed because this raw AsyncTask hands onPostExecute an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        // A cancelled task, or a pass that changed nothing, leaves the list as it is.
        if (!isCancelled() && result.booleanValue())
        {
            // The adapter is checked for null before it is told to redraw.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
