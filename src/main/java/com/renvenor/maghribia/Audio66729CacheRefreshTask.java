package com.renvenor.maghribia;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles cache flags and item states with the player. It returns a
 * Boolean saying whether the list must be redrawn.
 */
final class Audio66729CacheRefreshTask extends AsyncTask {
    Audio66729 audio;

    // Drops cache flags of files that are no longer available and syncs item states with the player.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean hasChanges;
        // Without both a playlist and a cache service, the pass reports no change.
        if (audio.playlist != null && audio.cacheService != null) {
            // Read once per pass, so every item is judged against the same network state.
            boolean isOnline = NetworkUtils.isOnline();
            boolean onlyOnWifi = NetworkUtils.isWifiOnly();
            if (audio.audioService != null) {
                boolean isFromThisList = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                // When the player holds another playlist, items are compared with
                // AudioItem.empty() instead of the player's current item.
                AudioItem currentItem = isFromThisList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = audio.playlist.size();
                hasChanges = false;
                // Cancellation is checked before each item. A cancelled pass stops partway, and
                // onPostExecute then skips the redraw.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.get(i);
                    if (item != null) {
                        String uri = item.getUrl();
                        boolean isCurrent = item.sameAs(currentItem);
                        if (audio.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = audio.cacheService.getItem(uri);
                            // A cached flag survives only while online and while the cache file
                            // exists, so going offline clears every cached flag.
                            if (cacheItem.isCached() && !(isOnline && Audio66729.cacheFileExists(audio, uri))) {
                                audio.cacheService.setCached(uri, false);
                                hasChanges = true;
                            }
                            ItemState state = cacheItem.getStatus();
                            // In Wi-Fi-only mode, queued remote items whose location is not local
                            // get setDownload(url, false, false). This branch does not set
                            // hasChanges.
                            if (onlyOnWifi && state == ItemState.QUEUED) {
                                if (item.isRemote() && !item.getLocation().isLocal()) {
                                    audio.cacheService.setDownload(item.getUrl(), false, false);
                                }
                            } else if ((state == ItemState.PLAYING || state == ItemState.STREAMING) && (!isFromThisList || !isCurrent)) {
                                // A PLAYING or STREAMING mark on any item that is not the player's
                                // current one is reset to STOPPED.
                                audio.cacheService.setStatus(uri, ItemState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The current item's state is rewritten on every pass while playing or
                        // paused, so each such run redraws the list.
                        if (isFromThisList && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setStatus(uri, ItemState.STREAMING);
                                    hasChanges = true;
                                } else {
                                    audio.cacheService.setStatus(uri, ItemState.PLAYING);
                                    hasChanges = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.cacheService.setStatus(uri, ItemState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                // With no bound player, only stale cached flags are cleared.
                int size = audio.playlist.size();
                hasChanges = false;
                for(int i=0; i<size && !isCancelled(); i++){
                    AudioItem item = audio.playlist.get(i);

                    if(item != null) {
                        String uri = item.getUrl();
                        if(audio.cacheService.hasItem(uri) && audio.cacheService.getItem(uri).isCached()
                                && !(isOnline && Audio66729.cacheFileExists(audio, uri))) {
                            audio.cacheService.setCached(uri, false);
                            hasChanges = true;
                        }
                    }
                }
            }
        } else {
            if( audio.playlist != null){
                AudioCacheService audioCacheService = audio.cacheService;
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
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
