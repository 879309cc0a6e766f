/*
 * Keeps an audio cache of per-uri items and hands the slow work to three other services:
 * FileDownloader fetches files, AudioCacheSaver writes the cache to a named file, and
 * AudioCacheLoader reads one back. Requests arrive as onStartCommand actions or as direct calls on
 * the object that onBind wraps in a ServiceBinder. Results come back as broadcasts to three
 * receivers registered in onCreate, which update the cache and re-announce the outcome under this
 * service's own actions. The save and load steps share filename fields that drop repeated
 * requests, record which cache file is held and queue a cache switch until the current save ends.
 */
package com.mivorio.dev614192.app737400;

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
 * Each CacheStore method delegates to the inner cache. Queries return an empty default and setters
 * do nothing once onDestroy has set the cache to null.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Public actions for onStartCommand. The service answers them with the BROADCAST_ actions
     * below, and every one of those carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_START = "com.mivorio.dev614192.app737400.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev614192.app737400.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev614192.app737400.AudioCache.action.DELETE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev614192.app737400.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614192.app737400.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614192.app737400.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614192.app737400.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev614192.app737400.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev614192.app737400.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614192.app737400.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev614192.app737400.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev614192.app737400.AudioCache.broadcast.LOADED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev614192.app737400.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614192.app737400.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev614192.app737400.extra.AUTOPLAY";
    public static final String EXTRA_FILE = "com.mivorio.dev614192.app737400.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614192.app737400.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev614192.app737400.extra.STATUS";

    /**
     * Handled by onStartCommand, where LOAD_CACHE and SAVE_CACHE fall back to a fixed default
     * filename when none is given.
     */
    private static final String ACTION_SET_ITEM = "com.mivorio.dev614192.app737400.AudioCache.action.SET_ITEM";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev614192.app737400.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev614192.app737400.AudioCache.action.SAVE_CACHE";

    /**
     * Extras for the FileDownloader request built in download.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614192.app737400.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev614192.app737400.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614192.app737400.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Extras shared with the saver and loader: the parcelled cache and the cache file name that
     * the replies are matched on.
     */
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev614192.app737400.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.mivorio.dev614192.app737400.extra.FILENAME";

    /**
     * Name of the cache file last loaded. It stays empty until a LOADED reply matches, and
     * onDestroy saves the cache back under this name.
     */
    private String loadedFilename = "";
    /**
     * Cache file waiting to be loaded once the save started by switchCache replies, whatever the
     * outcome.
     */
    private String queuedFilename = "";
    /**
     * Replaced by the parcel in each matching LOADED reply, and set to null in onDestroy.
     */
    private CacheStore cache = new AudioCacheMap();
    /**
     * Outside observer. It is told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheStore.CacheListener listener;
    private final Handler handler = new Handler();
    /**
     * Set when a load starts and cleared by any matching loader reply. Replies for any other name
     * are ignored.
     */
    private boolean loading;
    private String loadingFilename;
    /**
     * Set when a save starts and cleared by any matching saver reply. saveCache skips a name equal
     * to savingFilename.
     */
    private boolean saving;
    private String savingFilename;

    /**
     * These are null until onCreate registers them, and onDestroy unregisters them and sets them
     * back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * On API 33 and later the flag must state whether the receiver is exported.
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, while older versions take the
     * two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /** What a screen hears: a cache file loaded, a download done or already in the cache. */
    static IntentFilter screenFilter() {
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_LOADED);
        // An intent matches a filter only if the filter lists every one of its categories, and
        // these broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Starts AudioCacheSaver with a copy of the cache as a parcel and the target name. The reply
     * reaches AudioCacheSaverReceiver, and the cast requires the cache to be an AudioCacheMap.
     */
    private void saveCache(String filename) {
        // Example: while "a.dat" is saving, a second save of "a.dat" is dropped until a reply for
        // it clears savingFilename. A save of "b.dat" starts at once and takes over
        // savingFilename, so the later reply for "a.dat" no longer matches.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saver.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFilename = filename;
            startService(saver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get access to this service object through the ServiceBinder.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Runs first because download and deleteItem read CachePreferences.isCacheEnabled.
        CachePreferences.init(this);

        // Gives the service a map of its own, never null and never the AudioCacheMap.EMPTY
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // The loader receiver attaches the same forwarding listener to each cache it loads. The
        // listener reads the listener field on each change, so a later setListener takes effect at
        // once.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                broadcastStatus(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Matches the four result broadcasts from FileDownloader, which FileDownloaderReceiver
            // maps onto the cache.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614192.app737400.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614192.app737400.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614192.app737400.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // No save can be in progress yet, so the save state starts clean as soon as the
                // receiver listens.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                // Likewise, no load can be in progress yet, so the load state starts clean.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no reply reaches this instance once its cache is gone.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here keeps the final save below from being skipped as a
            // duplicate of an earlier save of the same name.
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Must run before cache is set to null, because saveCache does nothing without a cache. If
        // no file was ever loaded, loadedFilename is empty and nothing is saved. The saver
        // receiver is already gone, so this save's reply is not heard here.
        saveCache(loadedFilename);

        // Detaches the forwarding listener so the cache no longer calls back into this service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each known action runs its own branch. An action that matches none of them does nothing.
        String action = intent.getAction();

        // Nothing to do: download sends this action only to make the service a started one.
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev614192.app737400_cache.dat";
            }

            saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev614192.app737400_cache.dat";
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing overwrite or autoplay extra counts as false.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                     intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                     intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for the named file, and AudioCacheLoaderReceiver swaps in the
     * result. Requests are dropped when the name is empty, when the cache is null, or when that
     * same name is already loading.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFilename = filename;
            startService(loader);

            // The queued name is now loading, so a later saver reply must not load it a second
            // time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    void broadcastStatus(String uri, CacheItem.CacheStatus status) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_STATUS_CHANGE);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as its enum constant name, so receivers need CacheStatus.valueOf to
        // turn it back into the enum.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, uri);

        sendBroadcast(broadcast);
    }

    /**
     * Sent for a cancelled save or load, carrying that cache file's name.
     */
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_CANCELLED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(broadcast);
    }

    /**
     * A generic error with no message and an empty EXTRA_FILE, used when there is nothing specific
     * to report.
     */
    void broadcastError() {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILE, "");

        sendBroadcast(broadcast);
    }

    /**
     * Returns CacheItem.empty() after onDestroy, when there is no cache.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        boolean has = false;

        if (cache != null) {
            has = cache.hasItem(uri);
        }

        return has;
    }

    /**
     * Reports only the cache's flag. download also checks that the file is still on disk.
     */
    @Override
    public final boolean isDownloaded(String uri) {
        boolean down = false;

        if (cache != null) {
            down = cache.isDownloaded(uri);
        }

        return down;
    }

    /**
     * With no cache, every uri reports NONE and every path or name query below returns an empty
     * string.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Sets only the outer listener. The cache keeps the forwarding listener, which reads this
     * field on each change.
     */
    @Override
    public final void setListener(CacheListener listenerVal) {
        listener = listenerVal;
    }

    /**
     * Each setter below is dropped without notice once the cache is null.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void updateItem(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.updateItem(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String filepath) {
        if (cache != null) {
            cache.setFilePath(uri, filepath);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    // Saves the current cache first; the queued one is loaded once saving finishes.
    public final void switchCache(String filename) {
        // Example: with nothing loaded, "b.dat" is loaded at once. With "a.dat" loaded, "b.dat" is
        // queued and "a.dat" is saved, and the saver reply for "a.dat" then loads "b.dat", even on
        // a cancel or an error. Asking for "a.dat" again clears any queued switch.
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            }
            else if (!filename.equals(loadedFilename)) {
                queuedFilename = filename;
                saveCache(loadedFilename);
            }
            else {
                queuedFilename = "";
            }
        }
    }

    /**
     * Returns true when a download is started or the file is already cached. It returns false for
     * a null cache, an empty uri, or a disabled cache.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        boolean queued = false;

        if (cache != null && uri != null && uri.length() > 0) {
            // A fresh download happens when overwrite is asked, when the item is not marked
            // downloaded, or when it is marked but its file is gone. For example, an item whose
            // file was removed outside the app is fetched again.
            if (overwrite || !cache.isDownloaded(uri) ||
                !new File(cache.getFilePath(uri)).exists()) {
                if (CachePreferences.isCacheEnabled()) {
                    // queue the download
                    queued = true;
                    cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                    // The directory must exist before the downloader writes into it. The result of
                    // mkdirs is not checked.
                    File file = new File(cache.getCacheDirectory());

                    file.mkdirs();

                    // A new path is generated and stored on every download. The downloader gets
                    // the stored value, which FileDownloaderReceiver later reports back.
                    String filepath = cache.generatePath(uri);
                    cache.setFilePath(uri, filepath);

                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra(EXTRA_FROM_URI, uri);
                    downloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                    downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The downloader always gets false here. The overwrite argument only decides
                    // above whether to download at all.
                    downloader.putExtra(EXTRA_OVERWRITE, false);

                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");

                    downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                                       unacceptableMimeTypes);
                    // Started, so a screen's unbind doesn't end the service before it hears the result.
                    startService(new Intent(ACTION_START, null, this, AudioCacheService.class));
                    startService(downloader);
                }
            }
            else {
                // Already cached: the item is marked READY and ALREADY_IN_CACHE is sent with the
                // same extras as DOWNLOADED, so screens using screenFilter handle both alike.
                String filepath = cache.getFilePath(uri);

                cache.setStatus(uri, CacheItem.CacheStatus.READY);

                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);

                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, filepath);
                broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);

                sendBroadcast(broadcast);

                queued = true;
            }
        }

        return queued;
    }

    // Keeps a playback position (ms) for a uri the cache already holds.
    public final void setPlaybackPosition(String uri, int position) {
        // Writes the field directly, so no status change or broadcast follows.
        if (cache != null && cache.hasItem(uri)) {
            cache.getCacheItem(uri).playbackPosition = position;
        }
    }

    /**
     * Only an item in DOWNLOADING is cancelled, so a QUEUED one is left alone. A CANCELLED
     * broadcast from the downloader then sets its status.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);

            if (status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancel = new Intent(FileDownloader.ACTION_CANCEL,
                                           null,
                                           getApplicationContext(),
                                           FileDownloader.class);
                cancel.putExtra(EXTRA_FROM_URI, uri);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true as soon as the checks pass, before the file is deleted. The outcome arrives
     * later as DELETED or ERROR.
     */
    public final boolean deleteItem(final String uri) {
        boolean queued = false;

        if (cache != null && uri != null && uri.length() > 0 &&
            CachePreferences.isCacheEnabled() && cache.isDownloaded(uri)) {
            queued = true;

            final String path = cache.getFilePath(uri);

            // An empty path leaves the item unchanged, yet the method still returns true.
            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The callback runs after the delete task finishes, possibly after onDestroy,
                    // hence the null check on the cache.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                if (cache != null) {
                                    cache.setDownloaded(uri, false);
                                    // The item stays known as READY but not downloaded, so a later
                                    // download fetches it again.
                                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                }

                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_DELETED);

                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                broadcast.putExtra(EXTRA_FROM_URI, uri);
                                broadcast.putExtra(EXTRA_TO_PATH, path);

                                sendBroadcast(broadcast);
                            }
                            else {
                                // The error names the path, and EXTRA_FILE carries the uri, as in
                                // a downloader error.
                                String message = AudioCacheService.this
                                    .getString(R.string.unable_to_delete_file, path);

                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_ERROR);

                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                                broadcast.putExtra(EXTRA_FILE, uri);

                                sendBroadcast(broadcast);
                            }
                        }
                    });

                    task.execute(path);
                }
                else {
                    // The file is already gone, so the item is only marked not downloaded and
                    // READY, with no broadcast.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
        }

        return queued;
    }

    /**
     * Maps FileDownloader results onto the cache and re-announces them. Results for a uri that is
     * not in the current cache are dropped, for example after a load has replaced the cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This check stands alone, before the else-if chain that starts at DOWNLOADED. Each
            // broadcast has only one action, so at most one branch runs.
            if ("com.mivorio.dev614192.app737400.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_DOWNLOADING);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FROM_URI, uri);
                    broadcast.putExtra(EXTRA_TO_PATH, filepath);

                    sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev614192.app737400.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The downloaded flag is set before the status, so anyone told of DOWNLOADED
                    // already sees the flag as true.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    // Autoplay comes back in the downloader's broadcast, just as download passed
                    // it in, and it is forwarded to screens.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_DOWNLOADED);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FROM_URI, uri);
                    broadcast.putExtra(EXTRA_TO_PATH, filepath);
                    broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);

                    sendBroadcast(broadcast);
                }
            }
            else if ("com.mivorio.dev614192.app737400.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // No BROADCAST_CANCELLED goes out for downloads here, since that action
                    // reports cancelled saves and loads.
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if ("com.mivorio.dev614192.app737400.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // The downloader's message is forwarded with the uri, as a delete error is.
                    // With no message, broadcastError sends an empty EXTRA_FILE instead.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_ERROR);

                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                        broadcast.putExtra(EXTRA_FILE, uri);

                        sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Each of the three outcomes ends the current save and then starts any queued load, so a cache
     * switch goes ahead even when saving failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only a reply for the name now saving counts. Replies for older names are
                // ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    Intent broadcast = new Intent();

                    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcast);
                    // The save state is cleared before the queued load starts.
                    saving = false;
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev614192.app737400.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * A matching LOADED reply replaces the whole cache. A cancel or an error leaves the old cache
     * and loadedFilename as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The cache is now the loader's parcel, and every later query and save uses
                    // it.
                    cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // Clears the queued name so that a saver reply arriving later will not load
                    // this file again.
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    // Status changes in the new cache are broadcast and forwarded to the outer
                    // listener, just as in onCreate.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                            broadcastStatus(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_LOADED);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcast);
                    // Clearing this allows the same file to be loaded again.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    // Reports the cancel with the file name and ends the load.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    // Reports a generic error and ends the load.
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

}
