/*
 * Declares the audio cache's operations, each on an entry named by a string key; getItemKey and
 * getItemPath convert between a key and its file's path, and CacheStatusListener hears of status
 * changes.
 */
package id.pritafen.sulingsunda;

import android.app.PendingIntent;

/**
 * The calls that a client of the audio cache makes, through AudioCacheService's binder.
 */
interface AudioCacheApi {

    /**
     * Receives the key and new status of an entry; AudioCacheMap calls it only when the status
     * actually differs from the old one.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void cancelDownload(String key);

    boolean containsItem(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    String getItemKey(String path);

    String getItemPath(String key);

    void setItemSize(String key, int savedSize);

    boolean isCached(String key);

    void mergeAndDelete(String filename);

    void setItemState(String key, int savedSize, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void switchToFile(String filename);
}
