package id.pritafen.sulingsunda;

/**
 * The entries of an audio cache by URI. TODO
 */
final class AudioCacheMap {

    interface CacheItemStoreListener {
        void onDeleted(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.CacheStatusListener statusListener;
    CacheItemStoreListener deleteListener;

    AudioCacheMap(int capacity, CacheItemStoreListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) { return false; } // TODO
    boolean isCached(String key) { return false; } // TODO
    CacheItem getItem(String key) { return CacheItem.empty(); } // TODO
    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; } // TODO
    void setStatus(String key, CacheItem.Status status) { } // TODO
    void setCached(String key, boolean cached) { } // TODO
    void setSize(String key, int size) { } // TODO
    void setState(String key, int size, CacheItem.Status status) { } // TODO
    String getPath(String key) { return ""; } // TODO
    void setPath(String key, String path) { } // TODO
    String createPath(String key) { return ""; } // TODO
    String getKey(String path) { return ""; } // TODO
    String getDirectory() { return CacheSettings.getCacheDirectory(); }
    void mergeFrom(AudioCacheMap other) { } // TODO
}
