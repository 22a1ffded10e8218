/*
 * Reconciles the cache service's entries for each playlist item of an Audio66731 screen on a
 * background thread, then refreshes the list on the UI thread if any entry changed. With an audio
 * service bound it also stops stale playing entries, writes the live state of the current item and
 * queues downloads; without one it only clears availability.
 */
package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio66731CacheSyncTask extends AsyncTask
{
	Audio66731 activity;
	
	/**
	 * Iterates through the playlist items and keeps the cache's availability
	 * and playback states in sync with them, queuing downloads of cacheable
	 * remote items where allowed.
	 * 
	 * Returns whether any cache entry was changed.
	 */
	@Override
	protected final Object doInBackground(Object[] params)
	{
		// A missing playlist or cache service returns false, so onPostExecute skips the refresh.
		if (activity.playlist == null || activity.audioCacheService == null)
			return new Boolean(false);
		// Both checks are read once per run, so changes made during the loop show up only in a
		// later run.
		boolean storageReady = NetworkUtils.isStorageReady();
		boolean downloadAllowed = NetworkUtils.canDownload();
		boolean result;
		if (activity.audioService != null) {
			boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			AudioItem currentItem = null;
			if (currentPlaylist)
				currentItem = activity.audioService.getCurrentItem();
			else
				currentItem = AudioItem.empty();
			int size = activity.playlist.size();
			result = false;
			for (int i = 0; i < size; i++) {
				if (isCancelled())
					break;
				AudioItem audioItem = activity.playlist.getItem(i);
				if (audioItem == null) 
					continue;
				String itemKey = audioItem.getUri();
				boolean isCurrentItem = audioItem.isSameAs(currentItem);
				if (activity.audioCacheService.isKnown(itemKey))
				{
					CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
					// An available entry is marked unavailable when storage is not ready or
					// isCached returns false for its key.
					if ((cacheItem.isAvailable() == true) && ((storageReady != true || activity.isCached(itemKey) != true)))
					{
						activity.audioCacheService.setAvailable(itemKey, false);
						result = true;
					}
					CacheState cacheState = cacheItem.getState();
					// The else branch runs only for a QUEUED entry while downloads are allowed.
					// Otherwise PLAYING or STREAMING is set to STOPPED unless this is the current
					// item of the service's playlist; for example, a PLAYING entry becomes STOPPED
					// while the service plays another playlist.
					if ((downloadAllowed != true) || (cacheState != CacheState.QUEUED))
					{
						if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (currentPlaylist == false || isCurrentItem == false))
						{
							activity.audioCacheService.setState(itemKey, CacheState.STOPPED);
							result = true;
						}
					}
					else
					{
						// A queued download does not set result, so on its own it does not refresh
						// the list.
						if ((audioItem.isCacheable() == true) && (audioItem.getType().isLocal() == false))
							activity.audioCacheService.downloadItem(audioItem.getUri(), false, false);
					}
				}
				// Runs even for keys the cache does not know. STREAMING wins over PLAYING through
				// the continue, and a service that is neither playing nor paused leaves the state
				// as it is.
				if (currentPlaylist && isCurrentItem)
				{
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setState(itemKey, CacheState.STREAMING);
							result = true;
							continue;
						}
						activity.audioCacheService.setState(itemKey, CacheState.PLAYING);
						result = true;
					} else if (activity.audioService.isPaused()) { 
						activity.audioCacheService.setState(itemKey, CacheState.PAUSED);
						result = true;
					}
				}
			}			
		}
		else {
			int size = activity.playlist.size();
			result = false;
			for (int i = 0; i < size; i++)
			{
				if (isCancelled())
					break;
				AudioItem audioItem = activity.playlist.getItem(i);
				if (audioItem == null)
					continue;
				String itemKey = audioItem.getUri();
				if (activity.audioCacheService.isKnown(itemKey))
				{
					CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
					if ((cacheItem.isAvailable() == true) && ((storageReady != true || activity.isCached(itemKey) != true)))
					{
						activity.audioCacheService.setAvailable(itemKey, false);
						result = true;
					}
				}
			}
		}

		return new Boolean(result);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object resultObject)
	{
		boolean update = ((Boolean)resultObject).booleanValue();
		// A run with no change, or a cancelled task, leaves the list untouched.
		if ((isCancelled() == true) || (update != true))
			return;
		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
};
