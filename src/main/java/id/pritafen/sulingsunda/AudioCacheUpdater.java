package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one, so that
 * file knows of the download when it is next loaded. AudioCacheService starts it as a foreground
 * service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "id.pritafen.sulingsunda.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "id.pritafen.sulingsunda.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "id.pritafen.sulingsunda.extra.KEY";
    static final String EXTRA_PATH = "id.pritafen.sulingsunda.extra.PATH";
    static final String EXTRA_AUTOPLAY = "id.pritafen.sulingsunda.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "id.pritafen.sulingsunda.extra.AUTOPLAY_INTENT";

    static final String BROADCAST_SAVED = "id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "id.pritafen.sulingsunda.AudioCacheUpdater.broadcast.ERROR";

    // Its own id, so that stopping this notification leaves the download notification alone.
    private static final int UPDATER_NOTIFICATION = 0x5a7f;

    // Set from onDestroy on the main thread when the service is stopped before the update.
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action do nothing.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            startForeground(UPDATER_NOTIFICATION, AudioCacheSaver.workNotification(this, R.string.audio_cache_updating));
            try {
                setDownloaded(intent);
            } finally {
                stopForeground(true);
            }
        }
    }

    /**
     * The file's registered map is updated when there is one, as it is what the service saves next;
     * otherwise the file is read, or a new map begun when it does not exist yet. The file is then
     * written back. The SAVED broadcast carries the autoplay request on to the service.
     */
    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        // The broadcast carries the key in every outcome, so receivers can match it to the
        // download.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);

        try {
            if (cancelled) {
                broadcast.setAction(BROADCAST_CANCELLED);
            } else {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
                // A registered map is changed in place, so the service's next save includes this
                // download.
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        // A file that fails to parse throws IOException. That skips the write, so
                        // a broken file is not replaced by one holding only this download.
                        map.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A file not written yet starts with this download.
                    }
                }

                // The entry is made here and can push out the least recent one.
                map.setPath(key, path);
                map.setCached(key, true);
                // Status comes last, so a status listener on a registered map sees the path and
                // cached flag already set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                // If the write fails, a registered map keeps the changes made above.
                map.write(this, filename);

                broadcast.setAction(BROADCAST_SAVED);
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                // The intent is copied only when present, so the receiver gets null when none was
                // given.
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_ERROR);
        }
        // The broadcast is sent for every outcome: saved, cancelled or error.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
