/*
 * Runs in the background to bring the cache entries of each Audio66732 playlist item in line with
 * storage and playback, and notifies the list adapter on the UI thread when the returned flag is
 * true. The activity field must be set before execute. An item whose key the cache does not know
 * still goes through the live-state step, but it skips the availability, stop and download checks.
 */
package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio66732CacheSyncTask extends AsyncTask
{
	Audio66732 activity;
	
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
		// Returning false here means onPostExecute does no refresh.
		if (this.activity.playlist == null || this.activity.audioCacheService == null)
		{
			return new Boolean(false);
		}
		boolean storageReady = NetworkUtils.isStorageReady();
		boolean downloadAllowed = NetworkUtils.canDownload();
		AudioItem currentItem = null;
		int size = 0;
		boolean changed = false;
		if (this.activity.audioService != null)
		{
			// currentPlaylist is false when the service holds a different playlist; then no item
			// counts as current, so every PLAYING or STREAMING entry is stopped and no live state
			// is written.
			boolean currentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
			if (currentPlaylist == true)
				currentItem = this.activity.audioService.getCurrentItem();
			else
				currentItem = AudioItem.empty();
			size = this.activity.playlist.size();
			changed = false;
			for (int i = 0; i < size; i++)
			{
				// A cancel ends the loop early; entries already changed stay changed and are
				// reported.
				if (isCancelled() == true)
					break;
				AudioItem audioItem = this.activity.playlist.getItem(i);
				if (audioItem == null) 
					continue;
				String itemKey = audioItem.getUri();
				boolean isCurrentItem = audioItem.isSameAs(currentItem);
				if (this.activity.audioCacheService.isKnown(itemKey))
				{
					CacheItem cacheItem = this.activity.audioCacheService.getItem(itemKey);
					// An available entry becomes unavailable when storage is not ready or
					// isCached returns false for its key.
					if ((cacheItem.isAvailable() == true) && ((storageReady != true) || (this.activity.isCached(itemKey) != true)))
					{
						this.activity.audioCacheService.setAvailable(itemKey, false);
						changed = true;
					}
					CacheState cacheState = cacheItem.getState();
					// Example: with downloads allowed and the state QUEUED, the else branch runs,
					// and a remote cacheable item is handed to downloadItem, which does not count
					// as a change.
					if ((downloadAllowed != true) || (cacheState != CacheState.QUEUED))
					{
						if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (currentPlaylist == false || isCurrentItem == false))
						{
							this.activity.audioCacheService.setState(itemKey, CacheState.STOPPED);
							changed = true;
						}
					}
					else
					{
						if ((audioItem.isCacheable() == true) && (audioItem.getType().isLocal() == false))
							this.activity.audioCacheService.downloadItem(audioItem.getUri(), false, false);
					}
				}
				// Streaming sets STREAMING, otherwise playing sets PLAYING; paused sets PAUSED,
				// and any other service state writes nothing.
				if (currentPlaylist && isCurrentItem)
				{
					if (this.activity.audioService.isPlaying()) {
						if (this.activity.audioService.isStreaming()) {
							this.activity.audioCacheService.setState(itemKey, CacheState.STREAMING);
							changed = true;
						} else {
							this.activity.audioCacheService.setState(itemKey, CacheState.PLAYING);
							changed = true;
						}
					} else if (this.activity.audioService.isPaused()) {
						this.activity.audioCacheService.setState(itemKey, CacheState.PAUSED);
						changed = true;
					}
				}
			}			
		}
		else {
			// Without an audio service, only the availability check runs.
			size = this.activity.playlist.size();
			changed = false;
			for (int i = 0; i < size; i++)
			{
				if (isCancelled() == true)
					break;
				AudioItem audioItem = this.activity.playlist.getItem(i);
				if (audioItem == null)
					continue;
				String itemKey = audioItem.getUri();
				if (this.activity.audioCacheService.isKnown(itemKey))
				{
					CacheItem cacheItem = this.activity.audioCacheService.getItem(itemKey);
					if ((cacheItem.isAvailable() == true) && ((storageReady != true || this.activity.isCached(itemKey) != true)))
					{
						this.activity.audioCacheService.setAvailable(itemKey, false);
						changed = true;
					}
				}
			}
		}

		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object resultObject)
	{
		boolean update = ((Boolean)resultObject).booleanValue();
		// The cast relies on doInBackground always returning a Boolean.
		if ((isCancelled() == true) || (update != true))
			return;
		// notifyDataSetChanged makes the list redraw its rows from the updated cache.
		BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
};
