package id.pritafen.sulingsunda;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of an audio cache by URI, at most capacity of them. The entries are kept in access
 * order: past the capacity the entry used longest ago is dropped, and its file is deleted when it
 * was cached. The service changes a map on the main thread while the saver, loader and updater
 * read or fill it on their worker threads, so every member holds the map's lock.
 */
final class AudioCacheMap {

    interface CacheItemStoreListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * Its capacity of 0 drops every entry as soon as it is made, so the shared instance stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String FIELD_KEY = "key";
    private static final String FIELD_FILENAME = "filename";
    private static final String FIELD_CACHED = "cached";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_POSITION = "position";

    AudioCacheApi.CacheStatusListener statusListener;
    CacheItemStoreListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, CacheItemStoreListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // true selects access order. get() moves an entry to the most recent end, so it changes
        // the map's structure. Reads through isCached, getItem, getStatus and getPath therefore
        // count as use and need the lock; containsKey and iteration do not reorder.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insert and removes at most one entry, so the size never
                // passes capacity. For example, with capacity 2 a third key drops the entry used
                // longest ago.
                if (size() > AudioCacheMap.this.capacity) {
                    // The file is deleted and deleteListener called before removal, while the
                    // map's lock is still held.
                    dropped(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * A dropped entry takes its downloaded file with it, so the folder does not outgrow the map.
     */
    private void dropped(CacheItem item) {
        String path = pathOf(item);
        // Only entries marked cached lose their file. An uncached entry's file is left alone.
        if (item.cached && path.length() > 0) {
            boolean ok = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(item.key, path, ok);
            }
        }
    }

    private String pathOf(CacheItem item) {
        // The folder is looked up on every call, so paths follow the current cache directory.
        return item.filename != null && item.filename.length() > 0
                ? new File(getDirectory(), item.filename).getAbsolutePath() : "";
    }

    /**
     * The entry of the key, made (and counted against the capacity) when the map has none.
     */
    private CacheItem obtain(String key) {
        // put() may drop the eldest entry. With capacity 0 that is the new one itself, so the item
        // returned may no longer be in the map.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(item.key, status);
            }
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The entry itself, so a caller may change it in place; CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(obtain(key), status);
    }

    synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    synchronized void setState(String key, int size, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.size = size;
        changeStatus(item, status);
    }

    /**
     * The full path of the key's file in this map's folder, "" when there is no entry or no file.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    /**
     * Only the file name is kept: the folder is always getDirectory().
     */
    synchronized void setPath(String key, String path) {
        // For example, "/x/y/abc.mp3" is kept as "abc.mp3", and its path becomes
        // getDirectory()/abc.mp3 whatever folder it came from.
        obtain(key).filename = new File(path).getName();
    }

    /**
     * A path in getDirectory() that stays the same for a key: the MD5 of the URI in hex, with the
     * URI's file extension when it has one, e.g. ".../0cc175b9c0f1b6a831c399e269772661.mp3".
     */
    String createPath(String key) {
        // createPath touches no entry, so it needs no lock. A URI without an extension gives a
        // name with no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = md5(key) + (extension != null && extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask makes each byte 0..255, so it prints as exactly two digits: the byte -1
                // gives "ff", not "ffffffff". The 16 bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key whose file is at path, "" when no entry has it.
     */
    synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            String itemPath = pathOf(item);
            // The length check keeps entries without a file from matching an empty path.
            if (itemPath.length() > 0 && itemPath.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    String getDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /**
     * Adds copies of the other map's entries whose keys this map lacks; its own entries win.
     */
    void mergeFrom(AudioCacheMap other) {
        // The copies are taken before this map's lock, so two maps never wait on each other.
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies) {
                // The copies go to the most recent end. Past the capacity, this map's own least
                // recent entries, files and all, are dropped before any copy.
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    private synchronized List<CacheItem> copyItems() {
        // Iterating an access-ordered map needs the lock like any change. The copies let callers
        // work on the entries without holding it.
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.filename = item.filename;
            copy.cached = item.cached;
            copy.size = item.size;
            copy.status = item.status;
            copy.position = item.position;
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Writes the entries to the app's private file as a JSON array, the one used longest ago first, so that reading them
     * back in file order restores the access order.
     */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The snapshot keeps the JSON and file work outside the map's lock. Its order, least
            // recent first, is the order read() restores.
            for (CacheItem item : copyItems()) {
                JSONObject object = new JSONObject();
                object.put(FIELD_KEY, item.key);
                object.put(FIELD_FILENAME, item.filename != null ? item.filename : "");
                object.put(FIELD_CACHED, item.cached);
                object.put(FIELD_SIZE, item.size);
                object.put(FIELD_STATUS, item.status.name());
                object.put(FIELD_POSITION, item.position);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the entries that write() put in the app's private file into this map, as mergeFrom does: an entry already here is
     * newer than the file's and is kept. Nothing is added unless the whole file parses.
     */
    void read(Context context, String filename) throws IOException {
        String text = AppUtils.readPrivateFile(context, filename);
        // The staging map has no practical limit, so no entry of the file is dropped while
        // parsing. A parse failure leaves this map untouched.
        AudioCacheMap read = new AudioCacheMap(Integer.MAX_VALUE, null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                // A missing key field rejects the whole file, while the other fields fall back to
                // defaults. A key that appears twice keeps the later object's fields.
                JSONObject object = array.getJSONObject(i);
                CacheItem item = read.obtain(object.getString(FIELD_KEY));
                item.filename = object.optString(FIELD_FILENAME, "");
                item.cached = object.optBoolean(FIELD_CACHED, false);
                item.size = object.optInt(FIELD_SIZE, 0);
                // valueOf throws IllegalArgumentException for a name not in Status; it is caught
                // below and rethrown as IOException.
                item.status = CacheItem.Status.valueOf(object.optString(FIELD_STATUS, CacheItem.Status.NONE.name()));
                item.position = object.optInt(FIELD_POSITION, 0);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        mergeFrom(read);
    }
}
