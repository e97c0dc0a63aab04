package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that private file. AudioCacheService starts
 * it as a foreground service, so it shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The value matches AudioCacheLoader.EXTRA_FILENAME.
     */
    static final String EXTRA_FILENAME = "id.pritafen.sulingsunda.extra.FILENAME";

    static final String BROADCAST_SAVED = "id.pritafen.sulingsunda.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "id.pritafen.sulingsunda.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "id.pritafen.sulingsunda.AudioCacheSaver.broadcast.ERROR";

    // Its own id, so that stopping this notification leaves the download notification alone.
    private static final int SAVER_NOTIFICATION = 0x5a7e;

    // Set from onDestroy on the main thread when the service is stopped before the write.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started as a foreground service must call startForeground promptly or the
        // system stops it with an error, so this comes before any work.
        startForeground(SAVER_NOTIFICATION, workNotification(this, R.string.audio_cache_saving));
        try {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            String result = save(filename);

            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            // In finally, the notification is removed even when the save or the broadcast throws.
            stopForeground(true);
        }
    }

    /**
     * The notification that the saver and the updater show while they work, on the channel that
     * AudioCacheService creates.
     */
    static Notification workNotification(Context context, int titleResId) {
        // On Android 8 and later the channel must already exist, or startForeground fails with
        // this notification.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(titleResId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Returns the broadcast that tells how the save went. No map registered under the name is an
     * error, as nothing could be written.
     */
    private String save(String filename) {
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        // The map is checked before the cancel flag, so a missing map reports ERROR even after a
        // stop.
        if (map == null) {
            return BROADCAST_ERROR;
        }
        // The check runs only before the write; a stop during the write does not interrupt it.
        if (cancelled) {
            return BROADCAST_CANCELLED;
        }
        try {
            map.write(this, filename);
            return BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
            return BROADCAST_ERROR;
        }
    }
}
