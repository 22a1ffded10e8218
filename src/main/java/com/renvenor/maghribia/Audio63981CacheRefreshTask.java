package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that reconciles cache flags and item states with the player.
 * The result is a Boolean saying whether the list must be redrawn.
 */
final class Audio63981CacheRefreshTask extends AsyncTask {
    Audio63981 audio;

    // Drops cache flags of files that are no longer available and syncs item states with the player.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges;
        // Without both a playlist and a cache service there is nothing to reconcile, and the pass
        // reports no change.
        if (this.audio.playlist != null && this.audio.cacheService != null) {
            // Read once per pass, so every item is judged against the same network state.
            boolean isOnline = NetworkUtils.isOnline();
            boolean onlyOnWifi = NetworkUtils.isWifiOnly();
            if (this.audio.audioService != null) {
                boolean isFromThisList = this.audio.playlist.isSameAs(this.audio.audioService.getPlaylist());
                // When the player holds another playlist, items are compared with
                // AudioItem.empty() instead of the player's current item.
                AudioItem current = isFromThisList ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.audio.playlist.size();
                hasChanges = false;
                // Cancellation is checked before each item. A cancelled pass stops partway, and
                // onPostExecute then skips the redraw.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.get(i);
                    if (item != null) {
                        String uri = item.getUrl();
                        boolean isCurrent = item.sameAs(current);
                        if (this.audio.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.audio.cacheService.getItem(uri);
                            // A cached flag survives only while online and while the cache file
                            // exists, so going offline clears every cached flag.
                            if (cacheItem.isCached() && !(isOnline && Audio63981.cacheFileExists(this.audio, uri))) {
                                this.audio.cacheService.setCached(uri, false);
                                hasChanges = true;
                            }
                            ItemState state = cacheItem.getStatus();
                            // In Wi-Fi-only mode, queued remote items whose location is not local
                            // get setDownload(url, false, false). This branch does not set
                            // hasChanges.
                            if (onlyOnWifi && state == ItemState.QUEUED) {
                                if (item.isRemote() && !item.getLocation().isLocal()) {
                                    this.audio.cacheService.setDownload(item.getUrl(), false, false);
                                }
                            } else if ((state == ItemState.PLAYING || state == ItemState.STREAMING) && (!isFromThisList || !isCurrent)) {
                                // A PLAYING or STREAMING mark on any item that is not the player's
                                // current one is reset to STOPPED.
                                this.audio.cacheService.setStatus(uri, ItemState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current item's state is rewritten on every pass while playing or
                        // paused, so each such run reports a change and redraws the list.
                        if (isFromThisList && isCurrent) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.cacheService.setStatus(uri, ItemState.STREAMING);
                                    hasChanges = true;
                                } else {
                                    this.audio.cacheService.setStatus(uri, ItemState.PLAYING);
                                    hasChanges = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                                this.audio.cacheService.setStatus(uri, ItemState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                // With no bound player, only stale cached flags are cleared. Item states are left
                // as they are.
                int size = this.audio.playlist.size();
                hasChanges = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.audio.playlist.get(i);
                    if (item != null) {
                        String uri = item.getUrl();
                        if (this.audio.cacheService.hasItem(uri) && this.audio.cacheService.getItem(uri).isCached()
                                && !(isOnline && Audio63981.cacheFileExists(this.audio, uri))) {
                            this.audio.cacheService.setCached(uri, false);
                            hasChanges = true;
                        }
                    }
                }
            }
        } else {
            if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.cacheService;
            }
            hasChanges = false;
        }
        return new Boolean(hasChanges);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Never null, because doInBackground always returns a Boolean.
        Boolean refreshUI = (Boolean) result;
        if (!isCancelled() && refreshUI.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
