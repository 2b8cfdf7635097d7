/*
 * Android service that owns the in-memory audio cache for one named cache file at a time and
 * drives helper services that load, save, update and download for it. Clients call the public
 * methods through the binder or send actions to onStartCommand, and changes flow from the cache's
 * listeners out as local broadcasts. Helper results come back as local broadcasts to four
 * receivers registered in onCreate; these update item status, lower the foreground task count and
 * start queued loads after saves. Caches are shared by file name through a static map, and
 * lastChangeTime compared with lastSaveTime decides whether a save is needed.
 */
package com.mivorio.dev396765.app375028;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get the service itself through onBind. The public methods from requestDownload
 * onward act on whichever cache is current, and each one falls back to a neutral result when that
 * cache is null after onDestroy.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
    /**
     * Maps a cache file name to its AudioCacheMap and is created lazily by registerCache as a
     * ConcurrentHashMap. Being static, it is reachable by name alone: startSaver registers a cache
     * here just before starting AudioCacheSaver with only the file name in the intent.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Carries every local broadcast this service sends or receives. It is assigned in onCreate, so
     * no broadcast helper may run before that.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download tasks holding the service in the foreground. It is raised only by
     * startDownloadForeground and lowered by endDownloadForeground and the receivers. It is
     * clamped at zero, and on reaching zero the cache is saved if changed and the notification is
     * removed.
     */
    private int activeTaskCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every cache the service switches to. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast carrying a localized message that names
     * the path.
     */
    private AudioCacheMap.CacheDeleteListener fileDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current cache, created with the same 1024 that getCacheCapacity returns. setCurrentFile
     * and the LOADED merge handler replace it, and onDestroy sets it to null, which is why the
     * public methods check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, fileDeleteListener);

    /**
     * Stamped on every item status change and after each completed load or merge. It is compared
     * with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when a save of the current file succeeds, and to the time that save started, not
     * the time it finished.
     */
    private long lastSaveTime;

    /**
     * Name of the cache file the current cache belongs to. An empty value means no file has been
     * chosen yet, and setCurrentCache then carries the existing items into the first file's cache.
     */
    private String currentFileName = "";
    /**
     * A load waiting for a running save to finish. It is started and cleared when a saver result
     * arrives, and cleared when startLoader or a LOADED result handles the same name.
     */
    private String queuedFileName = "";

    /**
     * Each status change from the current cache stamps lastChangeTime, so it counts as unsaved,
     * then goes out as a STATUS_CHANGE broadcast and to listener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (listener!=null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener listener; // Relay status changes from cache to client

    /**
     * Keys the service is waiting on, filled by requestDownload and by DOWNLOADING broadcasts. It
     * is set back to null whenever it empties, so isQueued can test null first. Being a set, a key
     * added twice is held once.
     */
    private Set<String> pendingUrls; // Keys of pending downloads

    // Helpers to reduce repetitive code
    private void startDownloadForeground(Notification n) {
        // Every call goes through startForeground with the same notification id, so repeated
        // starts update one notification instead of adding more.
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    private void endDownloadForeground() {
        // The clamp keeps surplus end events from pushing the count below zero. The cache is saved
        // before stopForeground(true), which also removes the notification.
        activeTaskCount--;
        if (activeTaskCount<=0) {
            activeTaskCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Same value as the literal used for every AudioCacheMap this class creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Empty or null names are ignored. A null cache removes the entry for that name instead of
     * storing null.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName!=null && fileName.length()>0) {
            if (caches==null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches!=null) {
                if (cache!=null) {
                    caches.put(fileName, cache);
                }
                else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, or before the first
     * registration has created the map.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName!=null && fileName.length()>0) {
            if (caches!=null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Writes the key "notfound_" plus the file name as true into the private preferences file
     * "AudioCacheService". requestLoad reads the same key and skips that name while it is set. The
     * write is asynchronous through apply.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName!=null && fileName.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the save in progress, or "" when none. Saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Start time of the running save, copied into lastSaveTime when it succeeds.
     */
    private long savingStartTime;

    /**
     * Starts AudioCacheSaver as a foreground service for the given name. The cache is registered
     * before the intent is sent so the saver can find it by name.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName!=null && fileName.length()>0 && cache!=null) {
            // A repeated request for the file already being saved is dropped. A request for a
            // different file replaces savingFileName, so results from the earlier save no longer
            // match and are ignored by the saver receiver.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switches to the cache registered for fileName. If none is registered, a fresh cache is
     * created (holding the previous items when skipSave is true) and registered at once, and the
     * load from disk is started. The loader's LOADED
     * result later merges the file into that cache.
     */
    private void setCurrentFile(String fileName, boolean skipSave) {
        AudioCacheMap cache = getCache(fileName);
        if (cache==null) {
            // The outgoing cache is kept so its items can be merged into the fresh one when
            // skipSave is true.
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(1024, fileDeleteListener);
            if (skipSave && previous!=null) {
                this.cache.mergeFrom(previous);
            }
            this.cache.statusListener = cacheStatusListener;
            // Registering before the load starts lets a later call for the same name find this
            // cache instead of creating another.
            registerCache(fileName, this.cache);
            startLoader(fileName);
        }
        else {
            // A cache taken from the map may have been registered by another path, so both
            // listeners are attached to make its deletes and status changes report through this
            // service.
            cache.deleteListener = fileDeleteListener;
            cache.statusListener = cacheStatusListener;
            if (skipSave) {
                // The merge is skipped when the registered cache already is the current one, so a
                // cache is never merged into itself.
                if (this.cache!=null && cache!=this.cache) {
                    cache.mergeFrom(this.cache);
                }
            }
            this.cache = cache;
        }
        // The name changes only after the cache swap, so getters never pair the new name with the
        // old cache.
        currentFileName = fileName;
    }

    /**
     * Saves the current cache under currentFileName only when a change is newer than the last
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen and has
        // no badge, light or vibration.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), notificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a cache, so this only replaces a null cache or
        // the shared EMPTY instance.
        if (cache==null || cache==AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, fileDeleteListener);
        }
        // The initializer's cache has only the delete listener, so the status listener is attached
        // here.
        cache.statusListener = cacheStatusListener;

        IntentFilter filter;
        // Each receiver is created and registered once while its field is null. Every filter adds
        // the DEFAULT category, matching the category the helpers' broadcasts are expected to
        // carry.
        if (downloaderReceiver==null) {
            filter = new IntentFilter();
            filter.addAction("com.mivorio.dev396765.app375028.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev396765.app375028.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev396765.app375028.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev396765.app375028.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev396765.app375028.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver==null) {
            filter = new IntentFilter();
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is considered in progress for a new instance, so no stale result can
                // match.
                savingFileName = "";
            }
        }
        if (loaderReceiver==null) {
            filter = new IntentFilter();
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is considered in progress.
                loadingFileName = "";
            }
        }
        if (updaterReceiver==null) {
            filter = new IntentFilter();
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receiver
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so the result of this save never updates
        // lastSaveTime.
        saveIfChanged();
        if (cache!=null) {
            // The cache may stay in the static map, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev396765.app375028.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev396765.app375028.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
            // otherwise it always runs.
            if (intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            }
            else {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev396765.app375028.AudioCache.action.LOAD_CACHE")) {
            // Load a new file asynchronously and broadcast about it
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
            // Same fallback as for saving. startLoader then ignores an empty name or a name
            // already loading.
            if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.mivorio.dev396765.app375028.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD")) {
            // Start downloading a file
            requestDownload(intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev396765.app375028.AudioCache.action.DELETE")) {
            // Delete file from cache
            deleteCacheFile(intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI"));
        }
        // The system will not recreate this service after killing it, so onStartCommand is only
        // reached with a real intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Enable onRebind
    }

    /**
     * Saves the current cache under the given name, which need not be currentFileName.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    private String loadingFileName;

    /**
     * Starts AudioCacheLoader by plain startService. loadingFileName is set first, so a second
     * request for the same name is ignored until a loader result clears it.
     */
    final void startLoader(String fileName) {
        if (fileName!=null && fileName.length()>0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A load started directly also satisfies a queued load of the same file, so the
                // queue entry is dropped.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Strictly greater: a change stamped at the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Built once and reused. Callers set content text or progress on this shared builder, so each
     * build reflects the latest values, and the notification stays ongoing and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The status travels as its enum name string, so status must be non-null.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        // Broadcast status change
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the file name, both for loads of the current file and for merges done by
     * requestLoad.
     */
    final void broadcastLoaded(String fileName) {
        // Broadcast change so that we know it's done
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; the intent does not say which.
     */
    final void broadcastCancelled(String fileName) {
        // Broadcast change so that we know it's done
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, since it is nulled whenever it empties.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls==null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handle broadcasts from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // requestDownload tags each download with the file that was current at the time.
            // isCurrentFile is true only while that file is still current; other events are still
            // applied if the current cache holds the key.
            String parentFileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = parentFileName!=null && parentFileName.equals(currentFileName);
            String key, path;
            if ("com.mivorio.dev396765.app375028.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI");
                // Marks the item DOWNLOADING and tracks the key so its later result lowers the
                // task count.
                if (key!=null && key.length()>0 && (isCurrentFile || cache.contains(key))) {
                    path = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev396765.app375028.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Broadcast change so that it's reflected in UI
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    // decrementTasks is true only for downloads of the current file or keys this
                    // service queued, so downloads started elsewhere do not lower the count.
                    boolean decrementTasks = false;
                    if (isCurrentFile || cache.contains(key)) {
                        path = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.TO_PATH");
                        // Sets the same flag that deleteCacheFile clears after removing the file,
                        // together with DOWNLOADED status.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // Start autoplay now, if requested
                        if (intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send(); // Start playback
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        decrementTasks = isCurrentFile || isQueued(key);
                        if (pendingUrls!=null) {
                            pendingUrls.remove(key);
                            // An empty set goes back to null so isQueued can return early.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementTasks) {
                            // Same release steps as endDownloadForeground: clamp at zero, save if
                            // changed, then leave the foreground.
                            activeTaskCount--;
                            if (activeTaskCount<=0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with all original extras plus the parent name, key and path, so that file
                    // records the result. This happens even when the current cache also holds the
                    // key. The updater's reply arrives at AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        path = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.TO_PATH");
                        if (parentFileName!=null && !parentFileName.isEmpty()) {
                            if (key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                                Intent updaterIntent = new Intent("com.mivorio.dev396765.app375028.AudioCacheUpdater.action.SET_DOWNLOADED", null /*uri*/, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUDIO_CACHE_FILENAME", parentFileName);
                                updaterIntent.putExtra("com.mivorio.dev396765.app375028.extra.KEY", key);
                                updaterIntent.putExtra("com.mivorio.dev396765.app375028.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update notification
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI");
                // Progress for untracked keys is ignored. The notification text is the part of
                // TO_PATH after the last '/', or after the last '\\' when there is no '/', and the
                // whole string when there is neither: "/a/b/song.mp3" gives "song.mp3".
                if (key!=null && key.length()>0 && (isCurrentFile || cache.contains(key))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev396765.app375028.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev396765.app375028.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.TO_PATH");
                    String fileName = "";
                    if (toPath!=null) {
                        fileName = toPath;
                        int pos = fileName.lastIndexOf('/');
                        if (pos<0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos>=0) {
                            fileName = fileName.substring(pos+1);
                        }
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posted under the foreground notification id, so it updates that notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            else if ("com.mivorio.dev396765.app375028.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Remove from pending list
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI");
                if (key!=null && key.length()>0 && (isCurrentFile || cache.contains(key))) {
                    // Status is set for any tracked key, but only current-file or queued downloads
                    // lower the task count.
                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isQueued(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount<=0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.FileDownloader.broadcast.ERROR".equals(action)) {
                // Cancel the pending task
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FROM_URI");
                if (key!=null && key.length()>0 && (isCurrentFile || cache.contains(key))) {
                    // When the downloader supplies a message, it is sent in the FILE extra,
                    // whereas broadcastErrorMessage puts the message in ERROR_MESSAGE and the key
                    // in FILE. Without a message, broadcastError sends an empty FILE.
                    cache.setStatus(key, CacheItem.CacheState.ERROR);
                    // Broadcast the error
                    String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                    if (error!=null && error.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev396765.app375028.extra.FILE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Same release as for a cancellation: the key leaves the pending set and the
                    // count drops only for current-file or queued downloads.
                    if (isCurrentFile || isQueued(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount<=0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle broadcasts from AudioCacheUpdater when updating another cache
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;
            // The other file's updater has saved the download. DOWNLOADED is broadcast either way,
            // but only a key queued here lowers the task count.
            if ("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Update other cache's progress
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.KEY");
                if (key!=null && key.length()>0) {
                    path = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.PATH");
                    // Start autoplay now, if requested
                    if (intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send(); // Start playback
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (pendingUrls!=null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeTaskCount--;
                        if (activeTaskCount<=0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Remove from pending list
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.KEY");
                // A cancelled or failed update sends no broadcast. It only releases the key and
                // the task count when this service queued it.
                if (key!=null && key.length()>0 && isQueued(key)) {
                    if (pendingUrls!=null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount<=0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Cancel the pending task
                key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.KEY");
                if (key!=null && key.length()>0 && isQueued(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeTaskCount--;
                    if (activeTaskCount<=0) {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the result for savingFileName counts, and each of the
     * three outcomes clears savingFileName and then starts any queued load, so that load never
     * overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev396765.app375028.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Start queued load
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFileName)) {
                    // Marks the time the save started, so changes made during it, or to another
                    // file, still count as unsaved.
                    if (fileName.equals(currentFileName)) {
                        // Example: a save starts at 5000, an item changes at 5200, and the save
                        // ends. lastSaveTime becomes 5000, and 5200 > 5000 keeps the change
                        // pending.
                        lastSaveTime = savingStartTime;
                    }
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Start queued load
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Start queued load
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                if (fileName!=null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, set by requestLoad,
     * another file's cache is absorbed into the current one and its file removed. Without it, the
     * result belongs to a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                boolean performedAction = false;
                if (fileName!=null && fileName.length()>0) {
                    if (intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.MERGE_AND_DELETE", false)) {
                        // A merge result for the current file itself is ignored.
                        if (fileName.length()>0 && !fileName.equals(currentFileName)) {
                            // Loaded cache now exists in caches[]. Attach any downloads.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache!=null) {
                                if (cache != null) {
                                    cache.deleteListener = fileDeleteListener;
                                    cache.statusListener = cacheStatusListener;
                                    // The loaded cache becomes current after taking in the current
                                    // cache's items. It is then registered under currentFileName,
                                    // so the merged content is saved under the current name;
                                    // registerCache ignores an empty currentFileName.
                                    if (cache!=AudioCacheService.this.cache && AudioCacheService.this.cache!=null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    registerCache(currentFileName, cache);
                                }
                                // The source file is deleted from the app's private files
                                // directory in the background, and its name is marked not found so
                                // requestLoad will not merge it again. Example: current "a",
                                // requestLoad("b"): "b"'s items join "a", "b" is deleted and
                                // "notfound_b" is stored.
                                File oldFile = getFileStreamPath(fileName);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // No need to broadcast about this
                                        }
                                    }).execute(oldPath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                // The source name is removed from the shared map, so getCache
                                // returns null for it afterwards.
                                if (caches!=null) {
                                    caches.remove(fileName);
                                }
                                performedAction = true;
                            }
                        }
                        if (performedAction) {
                            // Broadcast so that we know it's done
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast so that we know it's done
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                // Only the load in progress is reported as cancelled and cleared.
                if (fileName!=null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                // In merge mode the missing file is marked so requestLoad stops asking for it,
                // with no broadcast. For the active normal load the client gets an ERROR
                // broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName!=null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
                // Loader errors in merge mode are dropped without a broadcast and without a
                // not-found mark, so requestLoad may try that file again.
                if (!intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after a successful save, whether or not the saved file is the current one.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        // Broadcast change
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        // Broadcast change
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload instead of DOWNLOADED when a stored file already exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        // Item is already in the cache
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when there is no message to pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key or file goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // Broadcast change
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev396765.app375028.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load the given cache file, merge it into the current cache and delete it.
     */
    public void requestLoad(String fileName) {
        // fileName must be non-null, since length() is called on it directly.
        if (fileName.length()>0) {
            boolean loadingInProgress = false;
            if (fileName.length()>0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs!=null) {
                    // loadingInProgress holds the not-found flag for this name. Names marked by
                    // markNotFound are skipped for as long as that preference stays set.
                    loadingInProgress = prefs.getBoolean("notfound_"+fileName, false);
                }
            }
            // The current file is never merged into itself. The result arrives at
            // AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
            if (!loadingInProgress && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Set file name and switch to its cache
     */
    public void setCurrentCache(String fileName) {
        // fileName must be non-null. Switching to the file that is already current does nothing.
        if (fileName.length()>0) {
            if (cache!=null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // With no file chosen yet, nothing is saved and the items already gathered are
                // carried into the new file's cache.
                if (currentFileName==null || currentFileName.length()<=0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // The outgoing cache is registered under its own name and saved before the switch.
                // The new file then starts without those items, from its registered cache or from
                // a fresh cache plus a load. When cache is null, the save is skipped and the
                // switch happens directly.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isQueued(String key) {
        return pendingUrls!=null && key!=null && pendingUrls.contains(key);
    }

    // Download Helpers
    public boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without raising the task count a second time.
        if (isQueued(url)) {
            return true;
        }
        // The service goes to the foreground before any check, so the count is raised first and
        // lowered again when the item is already cached or the device is offline.
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground(n);
        if (cache!=null) {
            if (url != null && url.length() > 0) {
                // Don't fire intent for already-downloaded items
                if (!overwrite && cache.isStored(url)) {
                    String path = cache.getFilePath(url);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, path);
                        endDownloadForeground();
                        return true;
                    }
                }
                if (NetworkState.isOnline()) {
                    // The cache directory is created if needed and a temp path recorded for the
                    // key. TO_PATH is whatever getFilePath returns after setTempFile has run.
                    cache.setStatus(url, CacheItem.CacheState.QUEUED);
                    new File(cache.getDirectory()).mkdirs();
                    String path = cache.createTempPath(url);
                    cache.setTempFile(url, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.TO_PATH", cache.getFilePath(url));
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current file name so FileDownloaderReceiver can
                    // tell later whether it still belongs to the current cache.
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite parameter only
                    // decides whether the already-cached check above runs.
                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.OVERWRITE", false); // If local file exists, don't download
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev396765.app375028.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // The key joins the pending set after the downloader is started. The raised
                    // count stays until a DOWNLOADED, CANCELLED or ERROR result for this key, or
                    // an updater reply for a queued key, lowers it.
                    addPendingUrl(url);
                    return true;
                }
            }
        }
        // Reached when there is no cache, the URL is empty, or the device is offline. The task
        // count is lowered again in these cases.
        endDownloadForeground();
        return false;
    }

    /**
     * Returns "" when there is no cache.
     */
    public String getCacheDirectory() {
        if (cache!=null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public boolean downloadFile(String url) {
        return requestDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a CANCEL to FileDownloader, tagged with the current
     * file name. Its CANCELLED broadcast, handled by FileDownloaderReceiver, updates status and
     * the task count.
     */
    public void cancelDownload(final String url) {
        if (cache!=null) {
            if (url!=null && url.length()>0) {
                CacheItem.CacheState currentStatus = cache.getStatus(url);
                if (currentStatus == CacheItem.CacheState.QUEUED || currentStatus == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev396765.app375028.FileDownloader.action.CANCEL", null /*uri*/, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", url);
                    cancelIntent.putExtra("com.mivorio.dev396765.app375028.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    public boolean deleteCacheFile(final String url) {
        if (cache!=null) {
            // Returns false when offline, when there is no cache or URL, or when the item is not
            // stored. It returns true for a stored item even when its path is empty.
            if (url!=null && url.length()>0 && NetworkState.isOnline()) {
                if (cache.isStored(url)) {
                    final String filePath = cache.getFilePath(url);
                    if (filePath!=null && filePath.length()>0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The file is deleted in the background. On success the callback
                            // clears the flag, sets READY and broadcasts DELETED; on failure it
                            // broadcasts an ERROR with a localized message.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setFlag(url, false);
                                        cache.setStatus(url, CacheItem.CacheState.READY);
                                        broadcastDeleted(url, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        }
                        else {
                            // File has already been deleted. Update flags.
                            cache.setFlag(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Progress and status setters do nothing while there is no cache. Their changes reach clients
     * through the cache's status listener.
     */
    public void setItemProgress(final String key, int position) {
        if (cache != null) {
            cache.setProgress(key, position);
        }
    }

    public void setItemProgressStatus(final String key, int position, CacheItem.CacheState status) {
        if (cache != null) {
            // Sets position and status in a single call on the cache.
            cache.setProgress(key, position, status);
        }
    }

    public void setItemStatus(final String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemFlag(final String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Get cache info for a URL
     */
    public CacheItem getCacheItem(final String url) {
        // Returns CacheItem.empty() instead of null when there is no cache.
        if (cache!=null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * hasItem and isStored return false when there is no cache.
     */
    public boolean hasItem(final String url) {
        if (cache!=null) {
            return cache.contains(url);
        }
        return false;
    }

    public boolean isStored(final String url) {
        if (cache!=null) {
            return cache.isStored(url);
        }
        return false;
    }

    /**
     * getFilePath and getItemFileName return "" when there is no cache.
     */
    public String getFilePath(final String url) {
        if (cache!=null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public String getItemFileName(final String url) {
        if (cache!=null) {
            return cache.getFileName(url);
        }
        return "";
    }
}
