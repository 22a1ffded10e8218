/*
 * Runs a background pass over the activity's playlist that matches each item's cache record with
 * storage and, when the audio service is connected, with what the player is doing. doInBackground
 * reads the activity's playlist, cacheService and audioService, writes changes through the cache
 * service and returns whether any record changed. onPostExecute then runs on the UI thread and
 * refreshes the list adapter only when that result is true and the task was not cancelled. The
 * audio field must be assigned before execute, because doInBackground dereferences it at once.
 */
package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio66729CacheRefreshTask extends AsyncTask {
    /**
     * Activity whose playlist and services are read. There is no constructor, so whoever creates
     * the task must set it.
     */
    Audio66729 audio;

    // Drops cache flags of files that are no longer available and syncs item states with the player.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges;
        // With no playlist or no cache service there is nothing to match, and the pass reports no
        // change.
        if (audio.playlist != null && audio.cacheService != null) {
            // Read once per pass, so every item is judged against the same cache and network state.
            boolean storageReady = NetworkUtils.isStorageReady();
            boolean downloadAllowed = NetworkUtils.canDownload();
            if (audio.audioService != null) {
                // If the player holds another list, AudioItem.empty() stands in as current, so no
                // item in this playlist counts as current.
                boolean isFromThisList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem currentItem = isFromThisList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = audio.playlist.size();
                hasChanges = false;
                // Cancellation is checked before each item, so a cancelled pass stops partway and
                // returns whatever hasChanges reached.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audio.cacheService.isKnown(uri)) {
                            CacheItem cacheItem = audio.cacheService.getItem(uri);
                            // A cached flag survives only while the cache is usable and the cache
                            // file exists, so an unusable cache clears every cached flag.
                            if (cacheItem.isAvailable() && !(storageReady && audio.isCached(uri))) {
                                // Example: an available item with storage ready but no cache file
                                // gives !(true && false), which is true, so the flag is cleared.
                                // With both true the flag stays.
                                audio.cacheService.setAvailable(uri, false);
                                hasChanges = true;
                            }
                            // The state is read from the same CacheItem fetched above, after any
                            // setAvailable call.
                            CacheState state = cacheItem.getState();
                            // While downloads may start, queued cacheable items that are not local
                            // get downloadItem(uri, false, false). This branch does not set
                            // hasChanges.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLocal()) {
                                    audio.cacheService.downloadItem(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isFromThisList || !isCurrent)) {
                                // A PLAYING or STREAMING record that is not the player's current
                                // item, such as a track the player has moved past, is set to
                                // STOPPED. The current item is skipped here and handled below.
                                audio.cacheService.setState(uri, CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current item is set to STREAMING, PLAYING or PAUSED to match the
                        // player, whether or not isKnown held for it. If the player is neither
                        // playing nor paused, the record keeps its state. Because these branches
                        // set hasChanges on every pass, the adapter is notified each run while
                        // this list plays or is paused.
                        if (isFromThisList && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setState(uri, CacheState.STREAMING);
                                    hasChanges = true;
                                } else {
                                    audio.cacheService.setState(uri, CacheState.PLAYING);
                                    hasChanges = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.cacheService.setState(uri, CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the availability check runs. No state is changed
                // and no download starts.
                int size = audio.playlist.size();
                hasChanges = false;
                for(int i=0; i<size && !isCancelled(); i++){
                    AudioItem item = audio.playlist.getItem(i);

                    if(item != null) {
                        String uri = item.getUri();
                        if(audio.cacheService.isKnown(uri) && audio.cacheService.getItem(uri).isAvailable()
                                && !(storageReady && audio.isCached(uri))) {
                            audio.cacheService.setAvailable(uri, false);
                            hasChanges = true;
                        }
                    }
                }
            }
        } else {
            hasChanges = false;
        }
        // Boxed so that AsyncTask can pass it to onPostExecute as an Object.
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refreshUI = (Boolean) result;
        // The list is refreshed only by an uncancelled pass that changed at least one record.
        if (!isCancelled() && refreshUI.booleanValue()) {
            // The adapter is cast to BaseAdapter to reach notifyDataSetChanged. If there is no
            // adapter, nothing is refreshed.
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
