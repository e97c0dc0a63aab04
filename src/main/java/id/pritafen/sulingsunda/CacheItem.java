package id.pritafen.sulingsunda;

/**
 * One entry of an audio cache: the file that a URI was downloaded to, and where it stands.
 */
final class CacheItem {

    enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * Made once when the class loads; every call to empty() returns this one instance.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String key;
    String filename;
    boolean cached;
    int size;
    Status status = Status.NONE;
    int position;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item that stands for no entry. It is shared, so it must not be changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
