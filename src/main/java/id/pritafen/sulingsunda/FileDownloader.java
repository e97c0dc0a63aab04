/*
 * Downloads one URI per queued request on the IntentService worker thread, saving it to a path or
 * into a directory, and reports each stage through local broadcasts that carry all extras of the
 * request. onHandleIntent reads the request, downloadFile holds a wifi lock around
 * Downloader.download, and a ProgressListener relays byte counts as PROGRESS broadcasts. Cancel
 * requests arrive in onStartCommand on the main thread, which compares them with the volatile
 * fromUri and timestamp of the current download. A match sets the cancel flags on both the service
 * and the listener. broadcastManager is set in onCreate, so every broadcast depends on onCreate
 * having run first.
 */
package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate and used by every broadcast method.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or set them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    /**
     * Replaced for each download; cancel handling flags whichever listener is current.
     */
    ProgressListener listener;

    /**
     * Receives callbacks from the downloader, turns progress into broadcasts, and hands the cancel
     * flag back on each update.
     */
    final class ProgressListener implements Downloader.Callback {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2 MiB: 100 MiB gives 5 MiB, 10 MiB
            // gives 2 MiB, and an unset total of 0 also gives 2 MiB.
            return Math.max((int) (0.05d * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, while the true return still reaches the
            // caller.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or without downloading when it already exists and
     * overwrite is false. Returns null when an argument is null or after an IOException has been
     * broadcast. Throws IllegalArgumentException when no name can be guessed for a directory
     * target.
     */
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File toFile = null;

        if (fromUri != null && toPath != null) {
            // See if destination is a directory
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // Try to determine name from URI
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    // Append name to directory
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // If file exists and isn't to be overwritten, then return file without downloading it
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // Initialize wifi lock
            Context context = getApplicationContext();
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // The lock is not reference counted, so the single release in the finally block frees
            // it however often acquire ran.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    // If acquiring is unsupported, the download still goes ahead without the lock.
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Ignore if operation not supported
                        e.printStackTrace();
                    }
                }

                // Starting downloading now
                Intent intent = new Intent();
                // Announces the download start with the resolved absolute target path, which may
                // differ from the requested path when that was a directory.
                intent.setAction("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("id.pritafen.sulingsunda.extra.FROM_URI", fromUri);
                intent.putExtra("id.pritafen.sulingsunda.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(intent);

                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                listener = new ProgressListener(fromUri, new Intent(originalIntent));

                Downloader.download(
                        fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                        listener);
                // Returned even after a cancel; the caller checks the cancel flag to tell the two
                // apart.
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // Falls through to return null, so onHandleIntent sends no DOWNLOADED broadcast
                // after this error.
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs on success, on IOException and on any other throw, so the lock is not left
                // held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.sulingsunda.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("id.pritafen.sulingsunda.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.sulingsunda.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("id.pritafen.sulingsunda.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.sulingsunda.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("id.pritafen.sulingsunda.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.sulingsunda.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("id.pritafen.sulingsunda.extra.FROM_URI", fromUri);
        intent.putExtra("id.pritafen.sulingsunda.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so a running download sees the cancel
        // through onProgress.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; its queued copy has nothing to download.
        if ("id.pritafen.sulingsunda.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel stops only the download it named; this one starts without it.
        cancelled = false;
        fromUri = intent.getStringExtra("id.pritafen.sulingsunda.extra.FROM_URI");
        timestamp = intent.getLongExtra("id.pritafen.sulingsunda.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("id.pritafen.sulingsunda.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(
                "id.pritafen.sulingsunda.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "id.pritafen.sulingsunda.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the request does not say otherwise.
        boolean overwrite = intent.getBooleanExtra("id.pritafen.sulingsunda.extra.OVERWRITE", true);

        // Without both a source and a destination nothing is attempted; only an ERROR broadcast is
        // sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED rather than
        // DOWNLOADED, even when a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an ERROR broadcast has already gone out.
        if (file != null) {
            Intent downloaded = new Intent();
            downloaded.setAction("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloaded.putExtras(intent.getExtras());
            }
            downloaded.putExtra("id.pritafen.sulingsunda.extra.FROM_URI", fromUri);
            downloaded.putExtra("id.pritafen.sulingsunda.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("id.pritafen.sulingsunda.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("id.pritafen.sulingsunda.extra.FROM_URI");
                long timestamp = intent.getLongExtra("id.pritafen.sulingsunda.extra.TIMESTAMP", 0);
                // A zero on either side matches any download. Otherwise the cancel must not be
                // older than the current download: a cancel stamped 1000 leaves a download stamped
                // 2000 running.
                boolean timestampValid = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel without a URI stops whatever is running. An empty URI never matches,
                // and any other URI must equal the current one and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                }
            }
        }
        // Still passed on, so a cancel intent is also queued; onHandleIntent passes over it.
        return super.onStartCommand(intent, flags, startId);
    }
}
