package id.pritafen.sulingsunda;

import android.os.Environment;

import java.io.File;

/**
 * The audio cache's settings. The cache is on, downloaded tracks are kept, and queued downloads
 * are started.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Fixed values: nothing here reads a user setting, so each of these always returns true.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isCachingEnabled() {
        return true;
    }

    static boolean isQueueingEnabled() {
        return true;
    }

    /**
     * The folder that downloaded tracks go to: this app's own folder on the shared storage.
     */
    static String getCacheDirectory() {
        // A path under the shared storage root, in the folder named after this app's package.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/id.pritafen.sulingsunda/files/audio_cache").getAbsolutePath();
    }
}
