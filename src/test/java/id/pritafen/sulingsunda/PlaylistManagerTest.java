/*
 * Tests drive both playlist manager services with the start intents the screen sends, then check
 * the STATUS each one leaves in its shared preferences and the local broadcasts it sends. use()
 * must run first, because it sets manager and prefix, which intent(), send(), setCurrent() and
 * current() all read. Every broadcast lands in sent in arrival order and the list is never
 * cleared, so checks read its tail. The tests cover save, each load outcome, a cancel that
 * overtakes a load, expansion from resource arrays, and an expander fetching an M3U list from a
 * local HTTP server.
 */
package id.pritafen.sulingsunda;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives both playlist managers with the intents the screen sends, and the expander with a
 * playlist entry served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix for both managers, while action and broadcast names take
     * the per-manager prefix.
     */
    private static final String EXTRA = "id.pritafen.sulingsunda.PlaylistManager.extra.";
    /**
     * Saving writes this name under the app's files directory, and loading reads it back from
     * there.
     */
    private static final String FILE = "Audio461891_playlist.json";

    private final Host host = new Host();
    /**
     * Broadcasts from every registered receiver, oldest first.
     */
    private final List<Intent> sent = new ArrayList<>();
    private Class<? extends IntentService> manager;
    private String prefix;

    private void use(Class<? extends IntentService> manager) {
        this.manager = manager;
        // The first 11 characters of the simple name give the manager's own segment; for example,
        // Audio461891_PlaylistManager gives
        // "id.pritafen.sulingsunda.Audio461891.PlaylistManager.".
        prefix = "id.pritafen.sulingsunda." + manager.getSimpleName().substring(0, 11) + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        // All five outcomes are registered, so whichever one the manager sends is recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { sent.add(intent); }
        }, filter);
    }

    private Intent intent(String action) {
        // The intent is explicit, aimed at the manager class, and always names FILE.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Starts the manager with the intent as the screen does, and checks status and last broadcast. */
    private Intent send(Intent intent, String status, String broadcast) {
        host.app.startService(intent);
        host.deliver();
        // The preferences file is the prefix without its trailing dot. This is read after
        // deliver(), so it holds the status written while the intent was handled.
        assertEquals(status, host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        // This throws if nothing was broadcast, which fails the test as well.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        return last;
    }

    private boolean first() { return manager == Audio461891_PlaylistManager.class; }

    /**
     * Each manager keeps its own static current playlist, so calls go to the one under test.
     */
    private void setCurrent(Playlist playlist) {
        if (first()) Audio461891_PlaylistManager.setCurrentPlaylist(playlist); else Audio461884_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Playlist current() {
        return first() ? Audio461891_PlaylistManager.getCurrentPlaylist() : Audio461884_PlaylistManager.getCurrentPlaylist();
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (String title : titles) {
            playlist.items.add(new AudioItem("http://127.0.0.1/" + title, title, "d", AudioItem.Type.REMOTE_FILE));
        }
        return playlist;
    }

    private void saveAndLoad(Class<? extends IntentService> managerClass) throws Exception {
        use(managerClass);
        Playlist saved = playlist("P/1", "One", "Two");
        saved.folder = "music";
        // Index, repeat mode, and an album on only the second item are set so that loading must
        // restore per-item fields and leave the first item's album null.
        saved.currentIndex = 1;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.items.get(1).album = "Album";
        saved.items.get(1).type = AudioItem.Type.LIVE_STREAM;
        setCurrent(saved);
        // A successful save answers with the file name it wrote.
        assertEquals(FILE, send(intent("SAVE"), "SAVED", "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, json.getJSONArray("items").length());

        // Without an age extra a day-old limit applies; this copy is fresh.
        setCurrent(null);
        assertEquals("P/1", send(intent("LOAD"), "FRESH", "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("music", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Album", loaded.getItem(1).album);
        assertNull(loaded.getItem(0).album);

        // savedAt is moved two days back (2 × 86,400,000 = 172,800,000 ms), which is past the
        // one-day default, so the load reports STALE.
        Files.write(file.toPath(), json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("STALE", send(intent("LOAD"), "STALE", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // With a maximum age of 0, the same two-day-old file loads as FRESH.
        send(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "FRESH", "PLAYLIST_LOADED");

        // A lone "{" cannot be parsed, so loading gives ERROR_LOADING rather than NOT_FOUND.
        Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD"), "ERROR_LOADING", "PLAYLIST_NOT_LOADED");
        file.delete();
        send(intent("LOAD"), "NOT_FOUND", "PLAYLIST_NOT_LOADED");

        // A cancel reaches onStartCommand at once; the load it overtakes ends cancelled.
        setCurrent(saved);
        // The file is written again so the cancelled load below has a valid file to start from.
        send(intent("SAVE"), "SAVED", "PLAYLIST_SAVED");
        // The service is built directly instead of started, so the test controls when each intent
        // is handled.
        IntentService service = Robolectric.buildService(managerClass).create().get();
        service.onStartCommand(intent("CANCEL"), 0, 1);
        // onHandleIntent is protected, so reflection calls it on this thread right after the
        // cancel has gone through onStartCommand.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent("LOAD"));
        // Idling lets the queued broadcast reach the receiver before its status is read.
        host.idle();
        assertEquals("CANCELLED_LOADING", sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void audio461891ManagerSavesLoadsAndCancels() throws Exception {
        saveAndLoad(Audio461891_PlaylistManager.class);
    }

    @Test
    public void audio461884ManagerSavesLoadsAndCancels() throws Exception {
        saveAndLoad(Audio461884_PlaylistManager.class);
    }

    /**
     * Expands the app's arrays as the screen asks, saving after, while the service plays Noon Tone
     * of that playlist; returns the expanded list, which the service then plays on from Noon Tone.
     */
    private Playlist expand(Class<? extends IntentService> managerClass) throws Exception {
        use(managerClass);
        // Tone durations are registered so the service can prepare the asset tracks.
        ScreenPlaybackTest.tracks();
        AudioService audio = host.audio();
        audio.setPlaylist(new Playlist.Expander("E/1", "Tones").addTracks(host.app, R.array.Audio461891_track_files,
                R.array.Audio461891_track_titles, R.array.Audio461891_track_descriptions, R.array.Audio461891_track_types).expand());
        // Playback starts at index 1, Noon Tone, which is the place the expansion must keep.
        audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        host.idle();
        // The old playlist has the same id as the expanded one but different contents and
        // settings, so the checks can tell which fields each manager carries over.
        Playlist original = playlist("E/1", "Old");
        original.trackCount = 7;
        original.currentIndex = 0;
        original.currentPosition = 500;
        original.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        original.creator = "Creator";
        original.image = "cover.png";
        setCurrent(original);
        // Expanding with SAVE_AFTER_EXPANDING ends on PLAYLIST_SAVED, with SAVED as the status.
        Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio461891_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio461891_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio461891_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio461891_track_types);
        send(intent, "SAVED", "PLAYLIST_SAVED");
        // PLAYLIST_EXPANDED comes just before PLAYLIST_SAVED, so expansion is announced before the
        // save.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        Playlist expanded = current();
        assertEquals("E/1", expanded.id);
        assertEquals("Noon Tone", expanded.getItem(1).title);
        assertEquals(3, expanded.size());
        // Reading the saved file back must give the same list that is now current.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, FILE);
        assertTrue(loader.createPlaylist(host.app).isEqualTo(expanded));
        // The service now plays the very same playlist object the manager holds.
        assertSame(expanded, audio.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        return expanded;
    }

    @Test
    public void audio461891ManagerExpandKeepsPlace() throws Exception {
        Playlist expanded = expand(Audio461891_PlaylistManager.class);
        // Next from Noon Tone reaches Evening Tone, so play goes on from the kept place.
        host.audio().onStartCommand(new Intent(AudioService.ACTION_NEXT), 0, 2);
        assertEquals("Evening Tone", host.audio().getNowPlayingText());
        // This manager keeps the old track count, position, and repeat mode, but not the creator.
        assertEquals(7, expanded.trackCount);
        assertEquals(500, expanded.currentPosition);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertNull(expanded.creator);
    }

    @Test
    public void audio461884ManagerExpandKeepsCreator() throws Exception {
        Playlist expanded = expand(Audio461884_PlaylistManager.class);
        // This manager keeps creator and image but takes the new count of 3 and repeat OFF.
        assertEquals("Creator", expanded.creator);
        assertEquals("cover.png", expanded.image);
        assertEquals(3, expanded.trackCount);
        assertEquals(Playlist.RepeatMode.OFF, expanded.repeatMode);
        // Noon Tone (tone_2) lasts 60 + 2 = 62 s; once it ends with repeat OFF, play moves on to
        // Evening Tone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals("Evening Tone", host.audio().getNowPlayingText());
    }

    @Test
    public void playlistEntryBecomesItsTracks() throws Exception {
        // The list has three entries. Song A and Radio carry EXTINF titles, with Radio's duration
        // of -1. b.mp3 has no EXTINF line.
        HttpServer server = Host.serve("/list.m3u", "audio/x-mpegurl",
                "#EXTM3U\r\n#EXTINF:61,Song A\r\nhttp://127.0.0.1/a.mp3\r\n\r\n#EXTINF:-1,Radio\r\nhttp://127.0.0.1/live\r\nhttp://127.0.0.1/b.mp3\r\n");
        // A one-slot array lets the /stop handler reach whichever expander is current, since it is
        // replaced further down.
        final Playlist.Expander[] expander = {new Playlist.Expander("X", "Mix")};
        // The handler cancels the expander in the middle of its own fetch and then answers 404.
        server.createContext("/stop", exchange -> {
            expander[0].cancel();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            Playlist playlist = expander[0].addTracks(
                    new String[] {"tone_1.ogg", Host.url(server, "/list.m3u"), Host.url(server, "/missing.m3u")},
                    new String[] {"Tone", "Mix", "Gone"}, new String[] {"", "mixed", ""},
                    new String[] {"ASSET", "PLAYLIST", "PLAYLIST"}).expand();
            // Radio, with duration -1, becomes a LIVE_STREAM. b.mp3 has no EXTINF title, so it
            // takes the entry's title, Mix. The "Gone" entry adds no track.
            String[] expected = {"tone_1.ogg Tone ASSET", "http://127.0.0.1/a.mp3 Song A REMOTE_FILE",
                    "http://127.0.0.1/live Radio LIVE_STREAM", "http://127.0.0.1/b.mp3 Mix REMOTE_FILE"};
            assertEquals(expected.length, playlist.size());
            for (int i = 0; i < expected.length; i++) {
                AudioItem item = playlist.getItem(i);
                assertEquals(expected[i], item.uri + " " + item.title + " " + item.type);
            }
            assertEquals(4, playlist.trackCount);
            // After a finished expand, the expander is neither running, pending nor cancelled.
            assertTrue(!expander[0].isRunning() && !expander[0].isPending() && !expander[0].isCancelled());

            // A cancel that arrives during a fetch stops before the next entry and stays.
            expander[0] = new Playlist.Expander("Y", "Stop");
            Playlist stopped = expander[0].addTracks(new String[] {Host.url(server, "/stop"), "tone_2.ogg"},
                    new String[] {"Stop", "Tone"}, new String[] {"", ""}, new String[] {"PLAYLIST", "ASSET"}).expand();
            // The asset after the cancelled fetch is not added either, and the cancelled state
            // remains afterwards.
            assertEquals(0, stopped.size());
            assertTrue(expander[0].isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void screenShowsLoadedPlaylist() throws Exception {
        // Asset descriptors become "asset@<offset>" sources, and every source is given an 800 ms
        // length.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        Audio461891 screen = host.startScreen();
        // The playlist file is written straight through Loader, so the load intent has something
        // to read.
        new Playlist.Loader(playlist("Audio461891/playlist_1", "Saved One", "Saved Two")).save(host.app, FILE);
        screen.startService(Audio461891_PlaylistManager.createLoadIntent(screen, FILE));
        host.deliver();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list makes the RecyclerView create its row views, so
        // getChildAt can find them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Saved Two", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }
}
