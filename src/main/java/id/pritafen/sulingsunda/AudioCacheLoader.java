package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a private cache file into the map registered under its name, registering a new map when
 * there is none. The MERGE_AND_DELETE flag is only passed back, for AudioCacheService to act on.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The value matches AudioCacheSaver.EXTRA_FILENAME, so a receiver reads the name the same way
     * from either service's broadcasts.
     */
    static final String EXTRA_FILENAME = "id.pritafen.sulingsunda.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "id.pritafen.sulingsunda.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "id.pritafen.sulingsunda.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "id.pritafen.sulingsunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "id.pritafen.sulingsunda.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "id.pritafen.sulingsunda.AudioCacheLoader.broadcast.ERROR";

    // Set from onDestroy on the main thread when the service is stopped before the read.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        // IntentService handles intents one at a time on this worker thread, so two loads of this
        // service never overlap.
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The outcome is the action, so receivers tell results apart by their filters.
        Intent broadcast = new Intent(load(filename));
        // Receivers' filters must list CATEGORY_DEFAULT too: every category of an intent has to be
        // in a filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag goes back unchanged, false when it was not given.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns the broadcast that tells how the load went. A new map is registered only once its
     * file has been read, so a missing or broken file leaves the registry as it was.
     */
    private String load(String filename) {
        // The check runs only before the read; a stop during the read does not interrupt it.
        if (cancelled) {
            return BROADCAST_CANCELLED;
        }
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        boolean created = map == null;
        if (created) {
            map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        try {
            map.read(this, filename);
        } catch (FileNotFoundException e) {
            // A file never written yet is not logged as an error.
            return BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            return BROADCAST_ERROR;
        }
        if (created) {
            AudioCacheService.registerCache(filename, map);
        }
        return BROADCAST_LOADED;
    }
}
