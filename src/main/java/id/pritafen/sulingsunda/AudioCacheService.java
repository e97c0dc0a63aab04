/*
 * Keeps an in-memory map of audio items keyed by source URI and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read a
 * named cache file, and AudioCacheUpdater takes downloads that belong to a cache file other than
 * the current one. Requests come through the bound AudioCacheApi methods or through start intents.
 * Results return as local broadcasts, which four inner receivers turn into map updates and into
 * this service's own BROADCAST_* events. Each started download raises a foreground counter, and
 * each finish, cancel or error lowers it. At zero, unsaved changes are saved and the foreground
 * notification is removed.
 */
package id.pritafen.sulingsunda;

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
 * Clients reach the cache in two ways: by binding, which yields a ServiceBinder holding this
 * instance, or by sending ACTION_* intents to onStartCommand. Both paths end in the same
 * AudioCacheApi methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Used both to create the channel in onCreate and to build the download notification. The two
     * uses must stay equal for the notification to appear on Android 8 and later.
     */
    static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * ACTION_START and ACTION_SET_ITEM are accepted by onStartCommand but do no work beyond
     * starting the service.
     */
    static final String ACTION_START = "id.pritafen.sulingsunda.AudioCache.action.START";

    static final String ACTION_DOWNLOAD = "id.pritafen.sulingsunda.AudioCache.action.DOWNLOAD";
    static final String ACTION_SAVE = "id.pritafen.sulingsunda.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD = "id.pritafen.sulingsunda.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DELETE = "id.pritafen.sulingsunda.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM = "id.pritafen.sulingsunda.AudioCache.action.SET_ITEM";

    private static final String EXTRA_FILENAME = "id.pritafen.sulingsunda.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "id.pritafen.sulingsunda.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "id.pritafen.sulingsunda.extra.TO_PATH";

    private static final String EXTRA_AUTOPLAY = "id.pritafen.sulingsunda.extra.AUTOPLAY";
    private static final String EXTRA_ACCEPT_HEADER = "id.pritafen.sulingsunda.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY_INTENT = "id.pritafen.sulingsunda.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "id.pritafen.sulingsunda.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "id.pritafen.sulingsunda.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.pritafen.sulingsunda.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE = "id.pritafen.sulingsunda.extra.OVERWRITE";

    private static final String EXTRA_KEY = "id.pritafen.sulingsunda.extra.KEY";
    private static final String EXTRA_PATH = "id.pritafen.sulingsunda.extra.PATH";

    /**
     * Read only for ACTION_SAVE. When true, the save runs only if hasUnsavedChanges reports a
     * change made after the start of the last completed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "id.pritafen.sulingsunda.extra.ONLY_IF_CHANGED";

    static final String BROADCAST_SAVED = "id.pritafen.sulingsunda.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "id.pritafen.sulingsunda.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ERROR = "id.pritafen.sulingsunda.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "id.pritafen.sulingsunda.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_DOWNLOADING = "id.pritafen.sulingsunda.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "id.pritafen.sulingsunda.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE = "id.pritafen.sulingsunda.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DELETED = "id.pritafen.sulingsunda.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE = "id.pritafen.sulingsunda.AudioCache.broadcast.STATUS_CHANGE";

    private static final String EXTRA_ERROR_MESSAGE = "id.pritafen.sulingsunda.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "id.pritafen.sulingsunda.extra.FILE";
    private static final String EXTRA_TIMESTAMP = "id.pritafen.sulingsunda.extra.TIMESTAMP";
    private static final String EXTRA_STATUS = "id.pritafen.sulingsunda.extra.STATUS";
    /**
     * Sent to FileDownloader as the accept header of every download. MISC_UNACCEPTABLE_MIME_TYPE
     * travels alongside it in a one-element list under EXTRA_UNACCEPTABLE_MIME_TYPES.
     */
    private static final String ACCEPTED_MIME_TYPES = "audio/*";
    private static final String MISC_UNACCEPTABLE_MIME_TYPE = "text/html";
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * returned by defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry of maps by cache filename, created lazily by registerCache as a
     * ConcurrentHashMap. It outlives any one service instance, and switchCache reuses a map found
     * here instead of loading the file again.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * One id serves both the foreground notification started for each download and the progress
     * updates posted by the downloader receiver. Progress therefore replaces the content of that
     * one notification rather than adding a second one.
     */
    private static final int AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Prefix for boolean flags in the AudioCacheService preferences. The prefix plus a cache
     * filename marks a file that merging should skip, and no code here clears such a flag.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheApi.CacheStatusListener statusListener;

    // Number of running operations that keep the service in the foreground.
    private int activeOperations;

    private long lastUpdateTime;
    private long lastSaveTime;
    // When the running save started; changes made after it may be missing from the saved file.
    private long saveStartTime;
    // URIs whose downloads were started by this service and are not finished yet.
    private Set<String> pendingDownloads;
    /**
     * Filename of the save now running, or empty. saveCache drops a second request for the same
     * name until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFilename;
    /**
     * Same role for loads. loadCache skips a name already being loaded; the loader receiver clears
     * the name on LOADED for the current file, on CANCELLED, or on an error for that name.
     */
    private String loadingFilename;

    /**
     * Name of the file the current map belongs to, empty until the first switchToFile.
     * pendingFilename names a load to start once the running save ends; it is cleared as soon as
     * that load starts.
     */
    private String currentFilename = "";
    private String pendingFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every call raises activeOperations by one, and a receiver must lower it when the download
     * finishes, is cancelled or fails. Otherwise the counter never reaches zero and the service
     * stays in the foreground. Repeated startForeground calls with the same id replace the
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeOperations;
        this.startForeground(AUDIO_DOWNLOAD_NOTIFICATION, notification);
    }

    /**
     * A null or empty filename is ignored, and a null map removes the entry. For example,
     * registerCache("a", m) stores m; a later registerCache("a", null) drops it, after which
     * getRegisteredCache("a") returns null.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                AudioCacheService.caches.put(filename, map);
            } else {
                AudioCacheService.caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name. switchCache treats null as a reason to create a fresh map and load it.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        return filename != null && filename.length() > 0 && AudioCacheService.caches != null
                ? AudioCacheService.caches.get(filename) : null;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously. A later
     * isMarkedNotFound in the same process therefore sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map calls this with the outcome of deleting an item's file. Success becomes
     * BROADCAST_DELETED with key and path; failure becomes BROADCAST_ERROR with a formatted
     * message. The same listener is attached to every map this service makes current.
     */
    private AudioCacheMap.CacheItemStoreListener mapListener = new AudioCacheMap.CacheItemStoreListener() {
        @Override
        public final void onDeleted(String key, String path, boolean ok) {
            if (ok) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService
                        .this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed. onCreate replaces it only if it is null or the
     * shared EMPTY map, then attaches the status broadcaster. onDestroy sets it to null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Attached as the status listener of whichever map is current. Stamping lastUpdateTime first
     * makes every status change count as unsaved, so the next saveIfChanged writes the file. The
     * change is then broadcast with the status name and key, and passed on to statusListener when
     * one is set.
     */
    private AudioCacheApi.CacheStatusListener statusBroadcaster = new AudioCacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Saves to the current filename only when a change happened after the start of the last
     * completed save. saveCache itself ignores an empty filename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Sent by download in place of a new download when the item is cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its filename even when saveCache then skips because a save
     * of that name is already running. The registry therefore still holds this map after
     * switchToFile moves on, and switching back reuses it without a load.
     */
    private void persistCurrent() {
        registerCache(currentFilename, currentMap);
        saveFile(currentFilename);
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. For example, an update at 1000 and a save at
        // 900 means unsaved changes. A save that starts at the same millisecond as the update
        // counts as saved.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused. Callers change its text or progress and then call build, so a value
     * set by one caller, such as a progress bar, stays on the builder for the next build until
     * someone changes it.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        saveCache(filename, currentMap);
    }

    /**
     * The ArraySet holds each URI once, so adding a URI that is already pending changes nothing.
     * The receivers set the field back to null when the set empties, and isPending treats null as
     * no pending downloads.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only an item in QUEUED or DOWNLOADING status gets a cancel request; other statuses, null
        // and empty keys do nothing. The map and the counter change only when
        // FileDownloaderReceiver later receives a CANCELLED broadcast for the key.
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("id.pritafen.sulingsunda.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);

                // The cancel intent carries the current time and the current cache filename, the
                // same two extras that download attaches to the download intent.
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean containsItem(String key) {
        return currentMap != null && currentMap.contains(key);
    }

    @Override
    public final boolean deleteCache(String key) {
        // Returns false when the key is empty, caching is disabled or the item is not cached. For
        // a cached item it returns true at once, whatever follows: an empty path changes nothing,
        // a missing file is unmarked immediately, and an existing file is deleted by a
        // FileDeleteTask whose outcome is broadcast later.
        if (currentMap != null && key != null && key.length() > 0 && CacheSettings.isCacheEnabled()) {

            if (currentMap.isCached(key)) {

                final String path = currentMap.getPath(key);
                if (path != null && path.length() > 0) {

                    if ((new File(path)).exists()) {

                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    currentMap.setCached(key, false);
                                    currentMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        // The callback runs when the task finishes. Only then does the item lose
                        // its cached flag and return to READY, so until the callback fires the map
                        // still reports the item as cached.
                        new FileDeleteTask(callback).execute(path);

                    } else {

                        // The file is already gone, so the entry goes straight to the not-cached
                        // READY state. No BROADCAST_DELETED is sent in this case.
                        currentMap.setCached(key, false);
                        currentMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Falls back to CacheItem.empty() when currentMap is null, as it is after onDestroy; the
        // getters below fall back to an empty string in the same case.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    @Override
    public final String getItemKey(String path) {
        return currentMap != null ? currentMap.getKey(path) : "";
    }

    @Override
    public final String getItemPath(String key) {
        return currentMap != null ? currentMap.getPath(key) : "";
    }

    @Override
    public final void setItemSize(String key, int savedSize) {
        if (currentMap != null) {
            currentMap.setSize(key, savedSize);
        }
    }

    /**
     * Keeps where playback of a cached item stands, on its entry.
     */
    public final void setPlaybackPosition(String key, int position) {
        if (currentMap != null && currentMap.contains(key)) {
            // Keys not in the map are ignored; no entry is created for them.
            currentMap.getItem(key).position = position;
        }
    }

    public final void setItemCached(String key, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }

    @Override
    public final boolean isCached(String key) {
        return currentMap != null && currentMap.isCached(key);
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // filename must not be null. An empty name, a name flagged by markNotFound and the current
        // filename are all skipped. Otherwise the loader starts with EXTRA_MERGE_AND_DELETE, and
        // the merge itself happens in AudioCacheLoaderReceiver when LOADED arrives.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {

            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setItemState(String key, int savedSize, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setState(key, savedSize, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Reads the flag written by markNotFound. A missing flag, a null or empty name, or null
     * preferences all give false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {

                result = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Unlike the item broadcasts, this one names a cache file: it reports a cancelled save or load
     * of filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when there is no message. It carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URI already pending here returns true without touching the map, even when overwrite is
        // set. A second request therefore starts no second download while the first is pending.
        if (isPending(fromUri)) {

            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, a cached item whose file still exists is set to READY and
            // reported as already in cache. If the file has gone, the code falls through to a new
            // download at a fresh path, provided caching is enabled.
            if (!overwrite && currentMap.isCached(fromUri)) {

                String path = currentMap.getPath(fromUri);
                if ((new File(path)).exists()) {

                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {

                // The item is set to QUEUED, the directory is created if needed, and a new path is
                // stored on the item. The intent below reads that path back from the map.
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                (new File(currentMap.getDirectory())).mkdirs();

                String toPath = currentMap.createPath(fromUri);
                currentMap.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentMap.getPath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPTED_MIME_TYPES);
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache filename lets FileDownloaderReceiver tell later whether the result
                // belongs to the file that was current when the download started, even if
                // switchToFile has changed maps since.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);

                ArrayList<String> unacceptableMimetypes = new ArrayList<>();
                unacceptableMimetypes.add(MISC_UNACCEPTABLE_MIME_TYPE);
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimetypes);

                // Foreground is entered, and the counter raised, only for a download that starts.
                this.startForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // The URI is marked pending only after the download service starts. The matching
                // removal and decrement happen in FileDownloaderReceiver or in
                // AudioCacheUpdaterReceiver.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // False means nothing started. The cause is a null currentMap, a null or empty URI, or
        // caching disabled while the item was not in cache with its file present.
        return false;
    }

    @Override
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This channel is low importance, secret on
        // the lock screen, and has no badge, lights or vibration; creating it again with the same
        // id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or EMPTY map is replaced, so the status broadcaster is never attached to the
        // shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {

            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        currentMap.statusListener = statusBroadcaster;

        // Each receiver is registered once, guarded by its null check, and only for local
        // in-process broadcasts. onDestroy unregisters each one and sets it back to null.
        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter = new IntentFilter("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("id.pritafen.sulingsunda.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("id.pritafen.sulingsunda.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("id.pritafen.sulingsunda.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("id.pritafen.sulingsunda.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("id.pritafen.sulingsunda.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("id.pritafen.sulingsunda.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // savingFilename and loadingFilename start out empty with their receivers, so no save
            // or load counts as running.
            savingFilename = "";
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must come before currentMap is cleared, because saveFile reads currentMap. The
        // saver is started only when there are unsaved changes; the saver receiver is already
        // unregistered, so its result is not handled here.
        saveIfChanged();

        // Listeners are detached because the map may stay in the static registry after this
        // service is gone. Without this step, later status changes or deletes on the map would
        // call into a destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch compares the action string; an unknown action does nothing. START_NOT_STICKY
        // stops the system from recreating the service after a kill unless start requests are
        // still waiting.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An absent or empty filename falls back to the current one. If both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals(ACTION_LOAD)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Loads use the same fallback. loadCache then ignores an empty name and a name already
            // being loaded.
            loadCache(filename);

        } else if (action.equals(ACTION_DOWNLOAD)) {

            // The extras map onto download's arguments. A missing autoplay extra gives null, and
            // download then leaves it out of the download request.
            this.download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DELETE)) {

            // The boolean result is dropped. Clients learn the outcome only through
            // BROADCAST_DELETED or BROADCAST_ERROR, where one is sent.
            this.deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {

            // A request for the name already being saved is dropped, not queued. Changes made
            // after that save started are written only by a later save.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // The map goes into the static registry before the saver starts, and the intent
                // carries only the filename.
                registerCache(filename, map);

                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // On success, the start time (not the finish time) becomes lastSaveTime. For
                // example, a save starting at 1000 with an update at 1005 leaves 1005 > 1000, so
                // that change still counts as unsaved.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from API 26 and plain startService
                // before that. In the first case the platform requires the started service to call
                // startForeground shortly after.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load already running for this name is not started again. Starting the pending
            // file's load clears pendingFilename, so the saver receiver does not load that file a
            // second time.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                this.startService(intent);

                if (filename.equals(this.pendingFilename)) {
                    this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * Makes the map for filename current. A registered map is reused and given this service's
     * listeners; otherwise a fresh map is created, registered and filled by a load. With
     * keepDownloads, entries of the outgoing map are merged into the incoming one. currentFilename
     * is set last in both branches.
     */
    private void switchCache(String filename, boolean keepDownloads) {
        AudioCacheMap map = getRegisteredCache(filename);

        if (map == null) {

            // The fresh map keeps the mapListener passed to its constructor and gets
            // statusBroadcaster below. When LOADED arrives, AudioCacheLoaderReceiver calls this
            // method again, and by then a map is registered under filename.
            map = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            if (keepDownloads && currentMap != null) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
            currentMap.statusListener = statusBroadcaster;

            registerCache(filename, currentMap);
            loadCache(filename);

        } else {

            map.deleteListener = mapListener;
            map.statusListener = statusBroadcaster;

            // The map != currentMap check stops a map that is already current from merging into
            // itself.
            if (keepDownloads && currentMap != null && map != currentMap) {

                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    @Override
    public final void switchToFile(String filename) {
        // filename must not be null, and an empty name does nothing. Switching to the current file
        // returns at once. Leaving a named file saves it first and then switches without merging.
        // Leaving an unnamed current map merges its entries into the new map. With no current map,
        // a plain switch follows.
        if (filename.length() > 0) {

            if (currentMap != null) {

                if (filename.equals(currentFilename)) {

                    return;

                } else if (currentFilename != null && currentFilename.length() > 0) {

                    // persistCurrent runs before switchCache replaces currentMap and
                    // currentFilename, so the save targets the outgoing file with the outgoing
                    // map.
                    persistCurrent();

                } else {

                    // Entries gathered before any file was chosen, such as downloads started into
                    // the initial map, are carried into the new file's map.
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map status changes and this service's own broadcasts. A
     * broadcast is handled when its cache filename equals currentFilename or when the current map
     * already holds the URI. The one exception is a DOWNLOADED result for another file, which is
     * still forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Both names must be non-null and equal. A broadcast without the filename extra counts
            // as coming from another cache file.
            boolean fromCurrent = (filename != null && filename.equals(currentFilename));

            if ("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {

                    if (fromCurrent || currentMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // A download started elsewhere becomes pending and counted here, so its
                        // completion also reduces activeOperations.
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        if (!isPending(fromUri)) ++activeOperations;
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {

                    if (fromCurrent || currentMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        currentMap.setCached(fromUri, true);

                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is read from this broadcast. If it has been
                        // cancelled, send throws CanceledException, which is ignored, and the
                        // download still counts as finished.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because isPending
                        // returns false afterwards. A download counts for cleanup when it belongs
                        // to the current file or is pending here.
                        boolean cleaningUp = fromCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // BROADCAST_DOWNLOADED goes out before the counter check, so listeners
                        // hear about the file before any save or stopForeground that it causes.
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads raise activeOperations to 2. The first DOWNLOADED
                        // lowers it to 1 and nothing else happens. The second lowers it to 0,
                        // which saves unsaved changes and removes the foreground notification; a
                        // value below zero is reset to 0.
                        if (cleaningUp) {
                            --activeOperations;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A result tied to another cache file is forwarded to AudioCacheUpdater, even
                    // when the current map was updated above. The URI has already left
                    // pendingDownloads, so a SAVED result from the updater for it finds nothing
                    // pending and does not lower the counter again.
                    if (!fromCurrent) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {

                            Intent forward = new Intent("id.pritafen.sulingsunda.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                // The forward copies every extra of the broadcast, including the
                                // autoplay settings. It then sets the filename, EXTRA_KEY and
                                // EXTRA_PATH explicitly, the names AudioCacheUpdaterReceiver
                                // reads.
                                forward.putExtras(intent.getExtras());
                            }

                            forward.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            forward.putExtra(EXTRA_KEY, fromUri);
                            forward.putExtra(EXTRA_PATH, toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, forward);
                        }
                    }
                }
            }

            if ("id.pritafen.sulingsunda.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {

                    if (fromCurrent || currentMap.contains(fromUri)) {

                        long progress = intent.getLongExtra("id.pritafen.sulingsunda.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("id.pritafen.sulingsunda.extra.TOTAL_BYTES", 0);
                        String filebase = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            // Takes the last path segment for the notification text, trying a
                            // forward slash first and then a backslash. For example,
                            // "/data/cache/song.ogg" gives "song.ogg"; a path with neither
                            // separator is used whole.
                            int lastDelimiter = toPath.lastIndexOf('/');
                            if (lastDelimiter < 0) {
                                lastDelimiter = toPath.lastIndexOf('\\');
                            }
                            filebase = (lastDelimiter >= 0) ? toPath.substring(lastDelimiter + 1) : toPath;
                        }
                        // Updates the shared builder and posts it under the foreground
                        // notification's id. Byte counts are cast to int, so 50000 of 200000 bytes
                        // shows a quarter-full bar; an absent TOTAL_BYTES gives a max of 0.
                        Notification notification =
                                getDownloadNotificationBuilder()

                                        .setContentText(filebase)

                                        .setProgress((int) max, (int) progress, false)
                                        .build();

                        AudioCacheService.this.notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION, notification);
                    }
                }
            }

            if ("id.pritafen.sulingsunda.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {

                    if (fromCurrent || currentMap.contains(fromUri)) {

                        // The item is marked CANCELLED. A download counted here also leaves
                        // pendingDownloads and lowers the counter, with the same save and stop at
                        // zero as a finished download. No client broadcast is sent here.
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (fromCurrent || isPending(fromUri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeOperations;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("id.pritafen.sulingsunda.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {

                    if (fromCurrent || currentMap.contains(fromUri)) {

                        // A downloader message is rebroadcast with the URI as EXTRA_FILE. Without
                        // a message, broadcastError sends an empty EXTRA_FILE, so the URI is not
                        // reported.
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Cleanup mirrors the cancelled case. The item keeps status ERROR, and its
                        // cached flag is not changed here.
                        if (fromCurrent || isPending(fromUri)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeOperations;
                            if (activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results by key without touching the current map. Only keys still
     * pending here lower the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay is handled from this broadcast's extras, the same way as for a
                    // direct DOWNLOADED.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Taken before removal, as in FileDownloaderReceiver. A key already removed
                    // there yields false, so each download lowers the counter only once.
                    boolean cleaningUp = AudioCacheService.this.isPending(key);

                    if (cleaningUp) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Sent whether or not the key was pending. Clients may therefore get
                    // BROADCAST_DOWNLOADED from FileDownloaderReceiver and again here for the same
                    // download.
                    broadcastDownloaded(key, path);

                    if (cleaningUp) {
                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            } else if ("id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    // CANCELLED and ERROR from the updater send no client broadcast. They only
                    // release a pending key and lower the counter.
                    if (AudioCacheService.this.isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            } else if ("id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {

                    if (AudioCacheService.this.isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeOperations;
                        if (activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the save started by saveCache and ignores broadcasts that name any other file.
     * Whatever the outcome, savingFilename is cleared so the next save can start, and any load
     * waiting in pendingFilename is then started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("id.pritafen.sulingsunda.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // Only success moves lastSaveTime, and only to the save's start time. A
                    // cancelled or failed save leaves the changes counted as unsaved, so the next
                    // saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("id.pritafen.sulingsunda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    AudioCacheService.this.broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("id.pritafen.sulingsunda.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    AudioCacheService.this.broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in one of two modes, chosen by EXTRA_MERGE_AND_DELETE. One
     * is a normal load of the current file. The other is a merge that makes another file's map
     * current for the current filename and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        boolean deleted = false;

                        // A merge happens only for a file other than the current one whose map is
                        // in the registry. Otherwise nothing changes and no LOADED broadcast is
                        // sent.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap mergeMap = AudioCacheService.getRegisteredCache(filename);
                            if (mergeMap != null) {

                                mergeMap.deleteListener = mapListener;
                                mergeMap.statusListener = statusBroadcaster;
                                // The loaded map takes in the old current map's entries, becomes
                                // current and is registered under currentFilename. It replaces the
                                // old map for the current file, and currentFilename stays
                                // unchanged.
                                if (mergeMap != currentMap && currentMap != null) {
                                    mergeMap.mergeFrom(currentMap);
                                }
                                currentMap = mergeMap;

                                AudioCacheService.registerCache(currentFilename, currentMap);

                                // The merged cache file is no longer needed.
                                final File cache = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleteTask, and its
                                // result is ignored.
                                final String cachePath = cache.getAbsolutePath();
                                if (cache.exists()) {
                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    };
                                    new FileDeleteTask(callback).execute(cachePath);
                                }

                                // The flag and the registry removal keep mergeAndDelete from
                                // merging this file again. The flag is set even if the file delete
                                // fails.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {

                            // Stamping lastUpdateTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it to the current file.
                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }

                    } else {

                        // A plain load is applied only when it is for the current file.
                        // switchCache then finds the registered map and merges the previous
                        // current map into it.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }

            } else if ("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {

                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // For a merge, a missing file is flagged so later mergeAndDelete calls skip it,
                // and nothing is broadcast. For a normal load of the name being loaded, clients
                // get BROADCAST_ERROR and loadingFilename is cleared.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("id.pritafen.sulingsunda.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from a merge are ignored. A normal load error, or one with no filename,
                // reaches clients only when the name matches loadingFilename, so a null name
                // changes nothing.
                if (filename == null
                        || !intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
