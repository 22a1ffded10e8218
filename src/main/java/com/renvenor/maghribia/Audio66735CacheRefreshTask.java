/*
 * Reconciles the cache record of each item in the activity's playlist with storage and, when the
 * audio service is present, with the player's state. This runs in the background. doInBackground
 * reads the activity's playlist, audioCacheService and audioService, applies changes through the
 * cache service and reports whether anything changed. onPostExecute then tells the list adapter to
 * redraw, but only for a true result from an uncancelled task. The audio field has to be set
 * before execute, because doInBackground uses it right away.
 */
package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio66735CacheRefreshTask extends AsyncTask {
    /**
     * Activity read by the task. No constructor sets it, so the creator assigns it directly.
     */
    Audio66735 audio;

    // Drops cache flags of files that are no longer available and syncs item states with the player.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges;
        // If either the playlist or the cache service is missing, the task does nothing and
        // returns false.
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            // Read once per pass, so every item is judged against the same conditions.
            boolean storageReady = NetworkUtils.isStorageReady();
            boolean downloadAllowed = NetworkUtils.canDownload();
            if (this.audio.audioService != null) {
                // When the player holds a different list, AudioItem.empty() is used as current, so
                // no item here matches as current.
                boolean isFromThisList = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem current = isFromThisList ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.audio.playlist.size();
                hasChanges = false;
                // The loop checks for cancellation before each item and can end early, returning
                // the changes made so far.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        boolean isCurrent = item.isSameAs(current);
                        if (this.audio.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
                            // A cached flag survives only while the cache is usable and the cache
                            // file exists, so losing the storage clears every cached flag.
                            if (cacheItem.isAvailable() && !(storageReady && this.audio.isCached(uri))) {
                                // Example: an available item with storage not ready gives !(false
                                // && ...), which is true, so the flag is cleared even if the file
                                // exists.
                                this.audio.audioCacheService.setAvailable(uri, false);
                                hasChanges = true;
                            }
                            // The state comes from the same CacheItem fetched before the
                            // availability check.
                            CacheState state = cacheItem.getState();
                            // When a download may start, queued remote items whose location is not
                            // local get downloadItem(uri, false, false). This branch does not set
                            // hasChanges.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLocal()) {
                                    this.audio.audioCacheService.downloadItem(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isFromThisList || !isCurrent)) {
                                // A record still marked PLAYING or STREAMING is stopped when it is
                                // not the player's current item in this list. The current item
                                // falls through to the block below.
                                this.audio.audioCacheService.setState(uri, CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current item's record is set to STREAMING, PLAYING or PAUSED from
                        // the player, even if isKnown was false for it. A player that is neither
                        // playing nor paused leaves the record as it is. These writes set
                        // hasChanges on every pass, so the list redraws each run during playback
                        // or pause.
                        if (isFromThisList && isCurrent) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setState(uri, CacheState.STREAMING);
                                    hasChanges = true;
                                } else {
                                    this.audio.audioCacheService.setState(uri, CacheState.PLAYING);
                                    hasChanges = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.audioCacheService.setState(uri, CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service the pass only clears stale availability flags. No
                // states change and no downloads are requested.
                int size = this.audio.playlist.size();
                hasChanges = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.getUri();
                        if (this.audio.audioCacheService.isKnown(uri) && this.audio.audioCacheService.getItem(uri).isAvailable()
                                && !(storageReady && this.audio.isCached(uri))) {
                            this.audio.audioCacheService.setAvailable(uri, false);
                            hasChanges = true;
                        }
                    }
                }
            }
        } else {
            hasChanges = false;
        }
        // Wrapped as a Boolean for the Object-typed AsyncTask result.
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refreshUI = (Boolean) result;
        // Only a finished, uncancelled pass that changed a record redraws the list.
        if (!isCancelled() && refreshUI.booleanValue()) {
            // Cast to BaseAdapter for notifyDataSetChanged. If there is no adapter, the redraw is
            // skipped.
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
