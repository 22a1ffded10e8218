/*
 * Runs an Android service that keeps an in-memory audio cache and serves the AudioCacheStore calls
 * from it. Downloads, cache saves and cache loads are handed to separate services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) through intents. Three inner receivers take their result
 * broadcasts, update the cache and send this service's own broadcasts. switchCache chains a save
 * of the current cache file into a load of the next one through pendingFileName. onCreate must
 * register the receivers before any result can be handled, and onDestroy unregisters them, saves
 * once more and drops the map.
 */
package com.renvenor.maghribia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore method except setListener forwards to the field cache. When cache is null,
 * which it is after onDestroy, each returns a neutral value (false, NONE, "" or CacheItem.empty())
 * or does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    /**
     * The map is replaced wholesale when a loader reports LOADED. onCreate replaces it when it is
     * null or AudioCacheMap.EMPTY, and onDestroy nulls it.
     */
    AudioCacheStore cache = new AudioCacheMap();
    AudioCacheListener listener;

    /**
     * Actions this service broadcasts to its clients; each is sent with BROADCAST_CATEGORY.
     */
    private final static String STATUS_CHANGE_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.STATUS_CHANGE";
    private final static String DOWNLOADED_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.DOWNLOADED";
    private final static String DOWNLOADING_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.DOWNLOADING";
    private final static String DELETED_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.DELETED";
    private final static String ALREADY_IN_CACHE =
            "com.renvenor.maghribia.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String ERROR_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.ERROR";
    private final static String SAVED_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.SAVED";
    private final static String LOADED_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.LOADED";
    private final static String CANCELLED_BROADCAST =
            "com.renvenor.maghribia.AudioCache.broadcast.CANCELLED";

    /**
     * Actions handled by onStartCommand.
     */
    private static final String SAVE_ACTION =
            "com.renvenor.maghribia.AudioCache.action.SAVE_CACHE";
    private static final String LOAD_ACTION =
            "com.renvenor.maghribia.AudioCache.action.LOAD_CACHE";
    private static final String START_ACTION =
            "com.renvenor.maghribia.AudioCache.action.START";
    private static final String SET_ITEM_ACTION =
            "com.renvenor.maghribia.AudioCache.action.SET_ITEM";
    private static final String DELETE_ACTION =
            "com.renvenor.maghribia.AudioCache.action.DELETE";
    private static final String DOWNLOAD_ACTION =
            "com.renvenor.maghribia.AudioCache.action.DOWNLOAD";

    /**
     * Added to every outgoing broadcast, and required by each IntentFilter built in onCreate, so
     * incoming results must carry it too.
     */
    private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Extra keys shared by the intents sent to the downloader, saver and loader services, their
     * result broadcasts and this service's own broadcasts.
     */
    private static final String FROM_URI = "com.renvenor.maghribia.extra.FROM_URI";
    private static final String TO_PATH = "com.renvenor.maghribia.extra.TO_PATH";
    private static final String OVERWRITE = "com.renvenor.maghribia.extra.OVERWRITE";
    private static final String ERROR_MESSAGE = "com.renvenor.maghribia.extra.ERROR_MESSAGE";
    private static final String FILENAME = "com.renvenor.maghribia.extra.FILENAME";
    private static final String CACHE = "com.renvenor.maghribia.extra.AUDIO_CACHE";
    private static final String AUTOPLAY = "com.renvenor.maghribia.extra.AUTOPLAY";
    private static final String STATUS = "com.renvenor.maghribia.extra.STATUS";
    private static final String FILE = "com.renvenor.maghribia.extra.FILE";

    /**
     * Extra keys and the cancel action that FileDownloader reads; downloadItem fills the first two
     * and cancelDownload sends the cancel action.
     */
    private static final String FILE_DOWNLOAD_UNACCEPTABLE_MIME_TYPES =
            "com.renvenor.maghribia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String FILE_DOWNLOAD_ACCEPT_HEADER =
            "com.renvenor.maghribia.extra.ACCEPT_HEADER";
    private static final String FILE_DOWNLOAD_CANCEL_ACTION =
            "com.renvenor.maghribia.FileDownloader.action.CANCEL";

    /**
     * Result actions from FileDownloader, handled by FileDownloaderReceiver.
     */
    private static final String FILE_DOWNLOADED_BROADCAST =
            "com.renvenor.maghribia.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADING_BROADCAST =
            "com.renvenor.maghribia.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_CANCELLED_BROADCAST =
            "com.renvenor.maghribia.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_ERROR_BROADCAST =
            "com.renvenor.maghribia.FileDownloader.broadcast.ERROR";

    /**
     * Result actions from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String CACHE_SAVED_BROADCAST =
            "com.renvenor.maghribia.AudioCacheSaver.broadcast.SAVED";
    private static final String CACHE_SAVE_CANCELLED_BROADCAST =
            "com.renvenor.maghribia.AudioCacheSaver.broadcast.CANCELLED";
    private static final String CACHE_SAVE_ERROR_BROADCAST =
            "com.renvenor.maghribia.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result actions from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    private static final String CACHE_LOADED_BROADCAST =
            "com.renvenor.maghribia.AudioCacheLoader.broadcast.LOADED";
    private static final String CACHE_LOAD_CANCELLED_BROADCAST =
            "com.renvenor.maghribia.AudioCacheLoader.broadcast.CANCELLED";
    private static final String CACHE_LOAD_ERROR_BROADCAST =
            "com.renvenor.maghribia.AudioCacheLoader.broadcast.ERROR";

    /**
     * Default file name used when a SAVE or LOAD intent has no FILENAME extra or an empty one.
     */
    private static final String CACHE_FILE_NAME = "com.renvenor.maghribia_cache.dat";

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the null checks in onCreate
     * keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set by saveCache and loadCache, and cleared when a matching result arrives or the receiver
     * is registered or unregistered. The file names also let the receivers drop results for any
     * other file.
     */
    boolean saving;
    boolean loading;
    String savingFileName;
    String loadingFileName;
    /**
     * Name of the file whose contents are in cache; it stays empty until the first LOADED result,
     * which is the only place it is set.
     */
    String cacheFileName = "";
    /**
     * File to load once the save started by switchCache finishes, whether that save succeeds, is
     * cancelled or fails; empty when nothing waits.
     */
    String pendingFileName = "";

    /**
     * A result is ignored unless its FILENAME equals loadingFileName, so a stale or unrequested
     * load cannot replace the cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (CACHE_LOADED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName == null || !fileName.equals(service.loadingFileName)) return;
                service.cacheFileName = fileName;
                service.cache = (AudioCacheMap) intent.getParcelableExtra(CACHE);
                if (fileName.equals(service.pendingFileName))
                    service.pendingFileName = "";
                // Without this the freshly loaded map would not report its changes back to the
                // service.
                service.cache.setListener(new ServiceCacheListener(service));
                service.broadcastLoaded(fileName);
                service.loading = false;
                // Clearing the name lets a later loadCache of the same file go ahead, since
                // loadCache refuses the name currently being loaded.
                service.loadingFileName = "";
            } else if (CACHE_LOAD_CANCELLED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName == null || !fileName.equals(service.loadingFileName)) return;
                // A cancelled or failed load leaves cache and cacheFileName as they were.
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            } else if (CACHE_LOAD_ERROR_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName == null || !fileName.equals(service.loadingFileName)) return;
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }

    /**
     * Whatever the outcome of the save, a waiting pendingFileName is loaded next, so the
     * save-then-load chain of switchCache always continues. The unqualified pendingFileName is the
     * enclosing instance's field, which is the same object as service when the receiver is built
     * in onCreate.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (CACHE_SAVED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                // Results for a file other than savingFileName are dropped; for example, after
                // saveCache("a") and then saveCache("b"), the reply for "a" no longer matches.
                if (fileName == null || !fileName.equals(service.savingFileName)) return;
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // loadCache clears pendingFileName itself when it matches, but the reset below
                    // also covers the case where loadCache skips because that file is already
                    // loading.
                    service.loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if (CACHE_SAVE_CANCELLED_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName == null || !fileName.equals(service.savingFileName)) return;
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    service.loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if (CACHE_SAVE_ERROR_BROADCAST.equals(action)) {
                String fileName = intent.getStringExtra(FILENAME);
                if (fileName == null || !fileName.equals(service.savingFileName)) return;
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    service.loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }

        }
    }

    /**
     * Maps FileDownloader progress onto the cache state of the matching URI; a URI that is
     * missing, empty or unknown to the cache is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (FILE_DOWNLOADING_BROADCAST.equals(action)) {
                String fromURI = intent.getStringExtra(FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 ||
                        !service.cache.isKnown(fromURI)) return; // not found
                String toPath = intent.getStringExtra(TO_PATH);
                // The state changes before the DOWNLOADING broadcast, so a client that queries on
                // receipt sees the new state.
                service.cache.setState(fromURI, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromURI,toPath);
            }
            if (FILE_DOWNLOADED_BROADCAST.equals(action)) {
                String fromURI = intent.getStringExtra(FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 ||
                        !service.cache.isKnown(fromURI)) return;
                String toPath = intent.getStringExtra(TO_PATH);
                // The item is marked available before its state becomes DOWNLOADED. The autoPlay
                // flag comes from the downloader's result and is passed on unchanged.
                service.cache.setAvailable(fromURI, true);
                service.cache.setState(fromURI, CacheState.DOWNLOADED);
                final boolean autoPlay = intent.getBooleanExtra(AUTOPLAY, false);
                service.broadcastDownloaded(fromURI, toPath, autoPlay);
            } else if (FILE_CANCELLED_BROADCAST.equals(action)) {
                String fromURI = intent.getStringExtra(FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 || !service.cache.isKnown(fromURI)) return;
                // A cancelled download only changes the state; this service sends no broadcast for
                // it.
                service.cache.setState(fromURI, CacheState.CANCELLED);
            } else if (FILE_ERROR_BROADCAST.equals(action)) {
                String fromURI = intent.getStringExtra(FROM_URI);
                if (fromURI == null || fromURI.length() <= 0 || !service.cache.isKnown(fromURI)) return;
                service.cache.setState(fromURI, CacheState.ERROR);
                // With a non-empty message the error broadcast carries the URI and message;
                // otherwise a generic error is sent with an empty FILE.
                String error = intent.getStringExtra(ERROR_MESSAGE);
                if (error != null && error.length() > 0) {
                    service.broadcastError(fromURI, error);
                } else {
                    service.broadcastError();
                }
            }
        }
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable, so the store must be an
     * AudioCacheMap. Nothing is sent when the name is empty, cache is null, or the same name is
     * already being saved.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent =
                    new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra(CACHE, (AudioCacheMap) cache);
            saverIntent.putExtra(FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(saverIntent);
        }
    }

    /**
     * Sends only the file name, and the loaded map comes back in the LOADED broadcast. A non-null
     * cache is still required, so no load starts after onDestroy. A name already being loaded is
     * skipped.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(loadingFileName)) {
            Intent loaderIntent =
                    new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(loaderIntent);
            // The pending load is now in flight, so it is taken off the queue.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Example: with cacheFileName "a.dat", switchCache("b.dat") sets pending to "b.dat" and saves
     * "a.dat". When the saver answers, its receiver loads "b.dat", and LOADED then sets
     * cacheFileName to "b.dat". With nothing loaded yet, the file is loaded directly without a
     * save. If "a.dat" is already being saved, saveCache skips, and the save in flight triggers
     * the pending load instead.
     */
    public final void switchCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheFileName == null || cacheFileName.length() == 0) {
            // fresh cache; load cache
            loadCache(fileName);
        } else if (!fileName.equals(cacheFileName)) {
            // switch from current cache to new one
            pendingFileName = fileName;
            // save cache that is about to be replaced
            saveCache(cacheFileName);
        } else {
            // cache file already loaded
            pendingFileName = "";
        }
    }


    /**
     * Starts the FileDownloader for fromURI, unless the file is already cached and
     * overwrite is false. Returns whether the file is cached or its download was started.
     *
     * @see AudioCacheStore
     */
    public final boolean downloadItem(String fromURI, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromURI == null || fromURI.length() <= 0) return false;
        // A cached item counts only if its file still exists on disk; a missing file falls through
        // to a new download under a new path.
        if (!overwrite && cache.isCached(fromURI)) {
            final String toPath = cache.getPath(fromURI);
            if (new File(toPath).exists()) {
                // The state becomes READY and ALREADY_IN_CACHE is broadcast without starting the
                // downloader.
                cache.setState(fromURI, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(ALREADY_IN_CACHE);
                intent.addCategory(BROADCAST_CATEGORY);
                intent.putExtra(FROM_URI, fromURI);
                intent.putExtra(TO_PATH, toPath);
                intent.putExtra(AUTOPLAY, autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // With the cache's storage not mounted and nothing usable in the cache, the method returns
        // false and leaves the state unchanged.
        if (NetworkUtils.isStorageReady()) {
            // The state becomes QUEUED before the downloader starts. The directory is created and
            // a fresh path is stored, then read back for TO_PATH, so the receiver's later updates
            // find a known URI with that path.
            cache.setState(fromURI, CacheState.QUEUED);
            new File(cache.getCacheDirectory()).mkdirs();
            String toPath = cache.createPath(fromURI);
            cache.setPath(fromURI,toPath);
            Intent fileDownloaderIntent =
                    new Intent(this, FileDownloader.class);
            fileDownloaderIntent.putExtra(FROM_URI, fromURI);
            fileDownloaderIntent.putExtra(TO_PATH, cache.getPath(fromURI));
            // The downloader is asked for audio and told to treat text/html as unacceptable.
            fileDownloaderIntent.putExtra(FILE_DOWNLOAD_ACCEPT_HEADER,"audio/*");
            fileDownloaderIntent.putExtra(AUTOPLAY, autoPlay);
            // The downloader always receives OVERWRITE false; the overwrite parameter only decides
            // whether the cached-file check above is skipped.
            fileDownloaderIntent.putExtra(OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra(FILE_DOWNLOAD_UNACCEPTABLE_MIME_TYPES,
                    unacceptableMimeTypes);
            startService(fileDownloaderIntent);
            return true;
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item gets a cancel request; every other state, including QUEUED, is left
     * alone. The state becomes CANCELLED only when the downloader's cancelled broadcast arrives.
     */
    public final void cancelDownload(String fromURI) {
        if (cache == null || fromURI == null || fromURI.length() <= 0) return;
        final CacheState status = cache.getStatus(fromURI);
        if (status == CacheState.QUEUED) {
            // queued downloads are left as they are
        } else if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent(FILE_DOWNLOAD_CANCEL_ACTION, null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(FROM_URI, fromURI);
            startService(intent);
        }
    }

    /**
     * Deletes the cached file of fromURI from the device.
     * Returns whether the item was in the cache.
     */
    public final boolean deleteItem(String fromURI) {
        // Returns false when storage is not ready or the item is not cached. Any cached item
        // returns true, even when its path is empty or the deletion has not yet happened.
        if (cache != null && fromURI != null && fromURI.length() > 0 &&
                NetworkUtils.isStorageReady()) {
            if (cache.isCached(fromURI)) {
                final String toPath = cache.getPath(fromURI);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        // The file is deleted asynchronously by FileDeleteTask, and its callback
                        // receives this service, the URI and the path.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteCallback(this, fromURI,toPath));
                        task.execute(toPath);
                    } else {
                        // file is already gone
                        cache.setAvailable(fromURI,false);
                        // The item stays known but unavailable, and its state is reset to READY.
                        cache.setState(fromURI, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each broadcast helper builds an implicit intent with BROADCAST_CATEGORY and sends it with
     * sendBroadcast.
     */
    final void broadcastCancelled(
            final String fileName) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(FILENAME,fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(
            final String fileName) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(FILENAME,fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(
            final String fileName) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(FILENAME,fileName);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        // FILE is set to an empty string, so a receiver always finds the extra even for a generic
        // error.
        intent.putExtra(FILE,"");
        sendBroadcast(intent);
    }

    final void broadcastError(
            final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(ERROR_MESSAGE,errorMessage);
        intent.putExtra(FILE,file);
        sendBroadcast(intent);
    }

    final void broadcastStatus(
            final String file,
            final CacheState status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        // The status is sent as its enum constant name, so receivers compare against that string.
        intent.putExtra(STATUS,status.name());
        intent.putExtra(FILE,file);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(
            final String fromURI, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(FROM_URI,fromURI);
        intent.putExtra(TO_PATH,toPath);
        intent.putExtra(AUTOPLAY,autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(
            final String fromURI, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(FROM_URI,fromURI);
        intent.putExtra(TO_PATH,toPath);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(
            final String fromURI, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(FROM_URI,fromURI);
        intent.putExtra(TO_PATH,toPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isKnown(String fromURI) {
        return cache != null && cache.isKnown(fromURI);
    }

    @Override
    public final boolean isCached(String fromURI) {
        return cache != null && cache.isCached(fromURI);
    }

    @Override
    public final CacheState getStatus(String fromURI) {
        return cache != null ? cache.getStatus(fromURI) : CacheState.NONE;
    }

    /**
     * The listener is stored on the service and not passed to the map; the map gets its own
     * ServiceCacheListener in onCreate and after each load.
     */
    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String id, int progress) {
        if (cache != null)
            cache.setProgress(id, progress);
    }

    @Override
    public final void setProgressState(String fromURI, int progress, CacheState status) {
        if (cache != null)
            cache.setProgressState(fromURI, progress, status);
    }

    @Override
    public final void setState(final String fromURI, final CacheState state) {
        if (cache != null)
            cache.setState(fromURI, state);
    }

    @Override
    public final void setPath(final String fromURI, final String path) {
        if (cache != null)
            cache.setPath(fromURI, path);
    }

    @Override
    public final String createPath(final String fromURI) {
        return cache != null ? cache.createPath(fromURI) : "";
    }

    @Override
    public final void setAvailable(String fromURI, boolean isAvailable) {
        if (cache != null)
            cache.setAvailable(fromURI, isAvailable);
    }

    @Override
    public final String getName(String fromURI) {
        if (cache != null)
            return cache.getName(fromURI);
        return "";
    }

    @Override
    public final String getPath(String fromURI) {
        if (cache != null)
            return cache.getPath(fromURI);
        return "";
    }

    /** IBinder is implemented in {@link ServiceBinder} class. */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // NetworkUtils and the map's cache directory use the application context.
        NetworkUtils.context = getApplicationContext();
        // A null or EMPTY map is replaced, so the listener set on the next line goes to a usable
        // map.
        if (cache == null ||
                cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));
        // A freshly registered receiver starts with cleared flags, so an earlier save or load
        // cannot block new calls.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FILE_DOWNLOADED_BROADCAST);
            filter.addAction(FILE_DOWNLOADING_BROADCAST);
            filter.addAction(FILE_CANCELLED_BROADCAST);
            filter.addAction(FILE_ERROR_BROADCAST);
            filter.addCategory(BROADCAST_CATEGORY);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver,filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_SAVED_BROADCAST);
            filter.addAction(CACHE_SAVE_CANCELLED_BROADCAST);
            filter.addAction(CACHE_SAVE_ERROR_BROADCAST);
            filter.addCategory(BROADCAST_CATEGORY);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(CACHE_LOADED_BROADCAST);
            filter.addAction(CACHE_LOAD_CANCELLED_BROADCAST);
            filter.addAction(CACHE_LOAD_ERROR_BROADCAST);
            filter.addCategory(BROADCAST_CATEGORY);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, the receivers are registered with RECEIVER_NOT_EXPORTED, so only
            // this app's broadcasts reach them; older versions use the two-argument form.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this service never handles that
        // save's result. The saving flags are reset first so the save is not refused as a
        // duplicate.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save cache state
        saveCache(cacheFileName);
        if (cache != null)
            cache.setListener(null);
        // Once the map is gone, every store method returns its neutral value.
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (START_ACTION.equals(action)) {
            // nothing to do; onCreate has set up the service
        } else if (SAVE_ACTION.equals(action)) {
            String fileName = intent.getStringExtra(FILENAME);
            // A missing or empty FILENAME falls back to CACHE_FILE_NAME, so a plain SAVE or LOAD
            // intent still names a file.
            if (fileName == null || fileName.length() == 0)
                fileName = CACHE_FILE_NAME;
            saveCache(fileName);
        } else if (LOAD_ACTION.equals(action)) {
            String fileName = intent.getStringExtra(FILENAME);
            if (fileName == null || fileName.length() == 0)
                fileName = CACHE_FILE_NAME;
            loadCache(fileName);
        } else if (SET_ITEM_ACTION.equals(action)) {
            // nothing to do
        }else if (DOWNLOAD_ACTION.equals(action)) {
            downloadItem(
                    intent.getStringExtra(FROM_URI),
                    intent.getBooleanExtra(OVERWRITE, false),
                    intent.getBooleanExtra(AUTOPLAY,false));
        } else if (DELETE_ACTION.equals(action)) {
            deleteItem(intent.getStringExtra(FROM_URI));
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * @see AudioCacheStore#getCacheDirectory()
     */
    @Override
    public final String getCacheDirectory() {
        // Returns an empty path when no map is present, so callers must check before building a
        // file path from it.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(final String fromURI) {
        return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
    }


}
