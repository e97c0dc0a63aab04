/*
 * Tests the audio cache service under Robolectric against a local HTTP server that serves an MP3
 * body and an HTML page. Each test starts downloads, deletes, saves or merges through intents or
 * direct calls, lets Host hand the resulting started intents to their services, then checks cache
 * entries, files on disk, notifications and the broadcasts collected in got. setUp builds a fresh
 * Host and cache service for every test, registers one receiver for all cache and progress
 * broadcasts, and starts the server; tearDown stops the server. The last test works on the cache
 * map alone, with no service.
 */
package id.pritafen.sulingsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix put before each extra name, so X + "FROM_URI" is the full key that the intents carry.
     */
    private static final String X = "id.pritafen.sulingsunda.extra.";
    /**
     * Prefix of the cache's broadcast actions; setUp joins it to each action name it listens for.
     */
    private static final String B = "id.pritafen.sulingsunda.AudioCache.broadcast.";

    /** What the autoplay PendingIntent starts; stands for the playback service. */
    public static class Autoplay extends IntentService {
        /**
         * Static because Host builds, runs and destroys its own instance of this service; setUp
         * clears it, so null after a test means the autoplay PendingIntent never fired.
         */
        static Intent started;

        public Autoplay() {
            super("Autoplay");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            started = intent;
        }
    }

    /**
     * Every broadcast heard since setUp, in order of arrival; last() and the tests scan it.
     */
    private final List<Intent> got = new ArrayList<>();
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Autoplay.started = null;
        host = new Host();
        // Host keeps this one instance and answers binds with its binder, so intents that Host
        // delivers later reach the same object the test inspects.
        cache = host.service(AudioCacheService.class);
        // PROGRESS comes under the downloader's prefix, not the cache's, but the one receiver
        // catches both.
        IntentFilter filter = new IntentFilter("id.pritafen.sulingsunda.FileDownloader.broadcast.PROGRESS");
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(B + b);
        }
        // An intent that carries a category only matches a filter that lists it, so DEFAULT is
        // added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Host() has just cleared the broadcast manager singleton, so this receiver hears only
        // this test's broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Two paths, an 8-byte "ID3 tone" MP3 body and an HTML page; any other path, such as
        // /missing, gets the server's 404.
        server = Host.serve("/a.mp3", "audio/mpeg", "ID3 tone", "/page", "text/html; charset=utf-8", "<html>");
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Gives the extra of the latest broadcast whose action ends with the word, or null when none
     * matched; String.valueOf turns an absent extra into the text "null".
     */
    private String last(String action, String extra) {
        String value = null;
        for (Intent i : got) {
            if (i.getAction().endsWith(action)) {
                value = String.valueOf(i.getExtras().get(extra));
            }
        }
        return value;
    }

    /** Starts the cache service with DOWNLOAD; host.deliver() then runs the downloader. */
    private String download(String path, boolean autoplay) {
        // The full URL with the port the server picked; this same string is the cache key the
        // tests later ask about.
        String uri = Host.url(server, path);
        // Called directly rather than through startService, with start id 1, so the service's
        // start work (foreground notification) happens now and only the intents it starts wait for
        // host.deliver().
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", autoplay)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1,
                        new Intent(host.app, Autoplay.class), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        return uri;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, running main-looper work each round; the
        // final assert fails the test if the condition never came true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadCachesPlaysAndDeletes() throws Exception {
        String uri = download("/a.mp3", true);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before deliver, the download is only queued, yet the service is already in the
        // foreground with one notification.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        assertEquals(1, shadowOf(notifications).size());
        host.deliver();

        File file = new File(cache.getItemPath(uri));
        assertEquals("ID3 tone", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        assertEquals(file.getPath(), last("DOWNLOADED", X + "TO_PATH"));
        // Both extras read 8 because "ID3 tone" is 8 bytes and the server declares that length.
        assertEquals("8", last("PROGRESS", X + "PROGRESS_BYTES"));
        assertEquals("8", last("PROGRESS", X + "TOTAL_BYTES"));
        assertNotNull(Autoplay.started);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(0, shadowOf(notifications).size());

        // The delete goes through startService so Host delivers it; the file removal is then
        // awaited, since it may not be done when deliver returns.
        host.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri));
        host.deliver();
        waitFor(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        // A deleted entry stays in the map, back at READY, rather than being removed.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
        assertEquals(file.getPath(), last("DELETED", X + "TO_PATH"));
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() {
        StringBuilder expected = new StringBuilder();
        for (String path : new String[] {"/page", "/missing"}) {
            // Both paths fail, /page for its text/html content type and /missing for its 404.
            String uri = download(path, true);
            // Each URI is followed by a space to match how files is built below.
            expected.append(uri).append(' ');
            host.deliver();
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
        // The service passes the downloader's message on, with the URI as the FILE.
        StringBuilder messages = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (Intent i : got) {
            if (i.getAction().endsWith("ERROR")) {
                messages.append(i.getStringExtra(X + "ERROR_MESSAGE")).append('|');
                files.append(i.getStringExtra(X + "FILE")).append(' ');
            }
        }
        // The first message names the text/html type and the second the 404, each followed by a
        // bar.
        assertTrue(messages.toString(), messages.toString().matches("Unacceptable content type text/html .*\\|HTTP 404 .*"));
        assertEquals(expected.toString(), files.toString());
        // Autoplay was asked for both times but never started, since neither download finished.
        assertNull(Autoplay.started);
    }

    @Test
    public void downloadOfACachedUriIsAnsweredOrOverwrittenAndARefusalShowsNothing() throws Exception {
        String uri = download("/a.mp3", false);
        host.deliver();
        File file = new File(cache.getItemPath(uri));
        // Replaces the cached bytes with others so a later refetch can be told apart from the
        // cache.
        Files.write(file.toPath(), "old".getBytes("UTF-8"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A cached URI is answered from the cache, and a request without a URI is refused; neither
        // shows the downloading notification.
        download("/a.mp3", false);
        host.idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE", X + "TO_PATH"));
        // No FROM_URI extra at all; start id 2.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD), 0, 2);
        assertEquals(0, shadowOf(notifications).size());
        // Neither request started any intent, so no downloader work waits.
        assertNull(shadowOf(host.app).getNextStartedService());

        // OVERWRITE fetches the served bytes again, and its end leaves the foreground.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "OVERWRITE", true), 0, 3);
        // OVERWRITE skips the cache hit, so the downloading notification shows again.
        assertEquals(1, shadowOf(notifications).size());
        host.deliver();
        assertEquals("ID3 tone", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Sends the first of two promised bytes, signals requested, then blocks until the test
        // releases it, holding the download mid-transfer.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2);
            OutputStream out = exchange.getResponseBody();
            out.write('a');
            out.flush();
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            out.write('b');
            out.close();
        });
        String uri = Host.url(server, "/slow.mp3");
        String next = Host.url(server, "/a.mp3");
        // Queues two downloads directly; their intents wait in the started queue until the test
        // hands them to the downloader below.
        cache.downloadFile(uri);
        cache.downloadFile(next);
        // Notes each cancel from the downloader, and whether the downloading notification still
        // shows when the queued download starts.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("id.pritafen.sulingsunda.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("id.pritafen.sulingsunda.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String from = intent.getStringExtra(X + "FROM_URI");
                // A stands for the slow URI and B for the other, followed by the action's last
                // word and the notification count at that moment.
                heard.add((from.equals(uri) ? "A " : "B ") + intent.getAction().replaceAll(".*\\.", "")
                        + " " + shadowOf(notifications).size());
            }
        }, filter);

        // The downloader runs on its worker thread while the cancel comes in on the main thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Hands over both queued download intents, start ids 1 and 2; the worker takes the slow
        // one first.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Waits up to 10 s until the slow response is mid-transfer, so the cancel below finds it
        // running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel only queues an intent; the third onStartCommand hands it over while the
        // worker is still blocked.
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        // Releases the server so the blocked transfer can end and the worker meets the cancel.
        cancelled.countDown();
        // The worker looper, read by reflection, is drained to finish its queued work, the second
        // download included; the main looper then delivers the broadcasts.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        shadowOf(worker).idle();
        host.idle();

        List<String> statuses = new ArrayList<>();
        for (Intent i : got) {
            if (uri.equals(i.getStringExtra(X + "FILE"))) statuses.add(i.getStringExtra(X + "STATUS"));
        }
        // Only the slow URI's status broadcasts, in the order they were sent.
        assertEquals("[QUEUED, DOWNLOADING, CANCELLED]", statuses.toString());
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(next).status);
        assertEquals("ID3 tone", new String(Files.readAllBytes(new File(cache.getItemPath(next)).toPath()), "UTF-8"));
        // The count stays at 1 from the cancel into the start of B, so the notification is kept
        // while a queued download remains.
        assertEquals("[A DOWNLOADING 1, A CANCELLED 1, B DOWNLOADING 1]", heard.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsInANewService() {
        // Points the cache at a named file before downloading, so SAVE writes the entry there.
        cache.switchToFile("round.dat");
        String uri = download("/a.mp3", false);
        host.deliver();
        String path = cache.getItemPath(uri);
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE, null, host.app, AudioCacheService.class));
        host.deliver();
        assertEquals("round.dat", last("SAVED", X + "FILENAME"));

        cache.onDestroy();
        // Clears the registration for round.dat, so what the new service holds after switching
        // comes from the file it reports as LOADED.
        AudioCacheService.registerCache("round.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchToFile("round.dat");
        host.deliver();
        assertEquals("round.dat", last("LOADED", X + "FILENAME"));
        assertTrue(next.isCached(uri));
        // Same path as before, so the loaded entry keeps its file location.
        assertEquals(path, next.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem(uri).status);
    }

    @Test
    public void downloadForAnotherFileGoesThroughTheUpdater() {
        cache.switchToFile("first.dat");
        String uri = Host.url(server, "/a.mp3");
        // Queued while first.dat is current; the cache switches to second.dat before deliver runs
        // the downloader.
        cache.download(uri, false, true, PendingIntent.getService(host.app, 1,
                new Intent(host.app, Autoplay.class), PendingIntent.FLAG_IMMUTABLE));
        cache.switchToFile("second.dat");
        host.deliver();

        // The finished download is not among second.dat's entries, yet its file exists and
        // autoplay ran.
        assertFalse(cache.isCached(uri));
        assertEquals(uri, last("DOWNLOADED", X + "FROM_URI"));
        assertTrue(new File(last("DOWNLOADED", X + "TO_PATH")).exists());
        assertNotNull(Autoplay.started);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The updater wrote the download into first.dat.
        AudioCacheService.registerCache("first.dat", null);
        cache.switchToFile("first.dat");
        host.deliver();
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
    }

    @Test
    public void mergeAndDeleteTakesInTheOldFile() throws Exception {
        cache.switchToFile("old.dat");
        // Entries with sizes 7 and 3 go into two files; deliver then lets the saves run.
        cache.setItemState("http://old/1.mp3", 7, CacheItem.Status.READY);
        cache.switchToFile("current.dat");
        cache.setItemState("http://current/2.mp3", 3, CacheItem.Status.READY);
        host.deliver();
        AudioCacheService.registerCache("old.dat", null);
        File old = host.app.getFileStreamPath("old.dat");
        assertTrue(old.exists());

        // Merges old.dat's entries into current.dat and deletes old.dat; its removal is awaited as
        // it may end off the main thread.
        cache.mergeAndDelete("old.dat");
        host.deliver();
        waitFor(() -> !old.exists());
        assertTrue(cache.containsItem("http://old/1.mp3"));
        assertTrue(cache.containsItem("http://current/2.mp3"));
        assertEquals(7, cache.getCacheItem("http://old/1.mp3").size);
        assertNull(AudioCacheService.getRegisteredCache("old.dat"));
        // A file merged once is not asked for again.
        cache.mergeAndDelete("old.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key with the flag passed alongside it.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            map.setPath(key, map.createPath(key));
            map.setCached(key, true);
            new File(map.getDirectory()).mkdirs();
            // Empty files, so the eviction has a real file to delete.
            new FileOutputStream(map.getPath(key)).close();
        }
        String b = map.getPath("http://h/b.mp3");
        // Reading a marks it as used after b, so adding c as a third entry evicts b, the least
        // recently used.
        map.getItem("http://h/a.mp3");
        map.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);

        assertTrue(map.contains("http://h/a.mp3"));
        assertFalse(map.contains("http://h/b.mp3"));
        assertFalse(new File(b).exists());
        assertEquals("[http://h/b.mp3 true]", deleted.toString());
        // getKey maps a stored path back to its key.
        assertEquals("http://h/a.mp3", map.getKey(map.getPath("http://h/a.mp3")));
    }
}
