/*
 * Runs in the background to bring the cache service's per-item states in line with the player and
 * storage. When anything changed, it redraws the playlist on the UI thread. doInBackground reads
 * the activity's playlist, cacheService and audioService directly, so the activity field must be
 * set before execute. With the audio service bound, it marks files that are gone as unavailable,
 * starts queued downloads, sets the playing item to STREAMING, PLAYING or PAUSED, and stops any
 * other item left in a playing state. Without the service, only the availability check runs.
 */
package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio66734CacheSyncTask extends AsyncTask {

	Audio66734 activity;

	// Brings the cache states of the playlist's items in line with the player; returns whether any changed
	protected final Object doInBackground(Object params[]) {
		AudioItem currentItem;
		boolean storageReady;
		boolean downloadAllowed;
		boolean isCurrentPlaylist;
		int count;
		boolean changed;
		if (this.activity.playlist != null && this.activity.cacheService != null) {
			storageReady = NetworkUtils.isStorageReady();
			downloadAllowed = NetworkUtils.canDownload();
			if (this.activity.audioService != null) {
				// The on-screen list counts as current only if it matches the service's list, and
				// every state change below is limited to that case.
				isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				if (isCurrentPlaylist != false) {
					currentItem = this.activity.audioService.getCurrentItem();
				} else {
					// With a different list on screen, no row is the current one. The checks below
					// also test isCurrentPlaylist, so this empty item decides nothing on its own.
					currentItem = AudioItem.empty();
				}
				count = this.activity.playlist.size();
				changed = false;
				// The loop exits as soon as the task is cancelled, which leaves the later items
				// untouched.
				for (int j = 0; j < count && !this.isCancelled(); j++) {
					AudioItem audioItem = this.activity.playlist.getItem(j);
					if (audioItem != null) {
						String key = audioItem.getUri();
						boolean isSame = audioItem.isSameAs(currentItem);
						if (this.activity.cacheService.isKnown(key) == true) {
							CacheItem cacheItem = this.activity.cacheService.getItem(key);
							// An available item is made unavailable when storage is not ready or
							// its cached file is gone.
							if ((cacheItem.isAvailable()) && (!storageReady ||!this.activity.isCached(key))) {
								this.activity.cacheService.setAvailable(key, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							// Queued items start downloading only when downloads are allowed and
							// the item is cacheable and not local.
							if ((downloadAllowed != false) && (state == CacheState.QUEUED)) {
								if ((audioItem.isCacheable()) && (!audioItem.getType().isLocal())) {
									this.activity.cacheService.downloadItem(audioItem.getUri(), false, false);
								}
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((isCurrentPlaylist == false) || (isSame != true))) {
								this.activity.cacheService.setState(key, CacheState.STOPPED);
								changed = true;
							}
						}
						// This runs even for items the cache service does not know. The current
						// row gets a state only while the service is playing or paused; a service
						// in any other state leaves it as it is.
						if ((isCurrentPlaylist != false) && (isSame == true)) {
							if (this.activity.audioService.isPlaying() == true) {
								if (this.activity.audioService.isStreaming() == true) {
									this.activity.cacheService.setState(key, CacheState.STREAMING);
									changed = true;
								} else {
									this.activity.cacheService.setState(key, CacheState.PLAYING);
									changed = true;
								}
							} else if (this.activity.audioService.isPaused() == true) {
								this.activity.cacheService.setState(key, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// With no audio service, only availability is checked; no download starts and no
				// state is changed.
				count = this.activity.playlist.size();
				changed = false;
				for (int j = 0; j < count && !this.isCancelled(); j++) {
					AudioItem audioItem = this.activity.playlist.getItem(j);
					if (audioItem != null) {
						String key = audioItem.getUri();
						if (this.activity.cacheService.isKnown(key) == true
								&& this.activity.cacheService.getItem(key).isAvailable()
								&& (!storageReady || !this.activity.isCached(key))) {
							this.activity.cacheService.setAvailable(key, false);
							changed = true;
						}
					}
				}
			}
		} else {
			changed = false;
		}
		return new Boolean(changed);
	}

	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object obj) {
		Boolean result = (Boolean) obj;
		// The list is redrawn only when some item changed and the task was not cancelled. A null
		// adapter is skipped.
		if (!this.isCancelled() && result != false) {
			BaseAdapter baseadapter = (BaseAdapter) this.activity.getListAdapter();
			if (baseadapter != null)
				baseadapter.notifyDataSetChanged();
		}
	}
}
