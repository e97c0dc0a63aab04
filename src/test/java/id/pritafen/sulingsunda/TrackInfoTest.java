/*
 * Robolectric tests of the track info dialog opened from a row's context menu. Asset tracks show
 * their embedded tags, remote files show their tags or fall back to their playlist title, and live
 * streams show a status page read from a local HTTP server. pick, load and rows are shared
 * helpers: load broadcasts a playlist, pick opens a row's menu entry, and rows polls until the
 * info dialog appears. The ManagedDialogs shadow keeps managed-dialog behaviour close to a device,
 * so the dialog can come back after recreation.
 */
package id.pritafen.sulingsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/*
 * The extra (empty) instrumented package gives this class a sandbox of its own: Robolectric keeps
 * an activity's shadow class per sandbox, so ManagedDialogs would otherwise leak into other tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "id.pritafen.sulingsunda.trackinfo")
public class TrackInfoTest {

    /**
     * Robolectric's own showDialog prepares a dialog only when it creates it, and its dialogs are
     * not kept over a rotation; the Activity's real methods do both, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The reflector calls Activity's own showDialog instead of the shadow's; the real version
         * prepares the dialog on every show and keeps it over recreation.
         */
        @Implementation protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    @After
    public void forgetPlaylist() {
        // The current playlist is static, so it is cleared after each test to stop one test's
        // tracks from reaching the next.
        Audio461891_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the row's context menu and picks the entry with the given title. */
    static void pick(Audio461891 screen, int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A long click opens the row's context menu as an AlertDialog, which must then be the
        // latest dialog.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their localised title text, not by item id.
            if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry has the wanted title.
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** Hands the screen a playlist of {uri, title, description, type} as the manager's load does. */
    static void load(Host host, String[]... tracks) {
        // The rows are turned into columns. For two tracks {a,"A","File A",t} and {b,"B","File
        // B",t}, columns[0] is {a,b} and columns[1] is {"A","B"}, which is the shape addTracks
        // takes.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) columns[c][i] = tracks[i][c];
        }
        Audio461891_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("test", "Test")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).expand());
        // The broadcast carries CATEGORY_DEFAULT, and idle lets the screen's receiver handle it
        // before the test goes on.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                Audio461891_PlaylistManager.ACTION_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.idle();
    }

    /** Waits for the track info dialog and returns its rows' texts, "" for a hidden row. */
    static String rows(Host host) throws InterruptedException {
        // The info is read off the main thread, so each pass runs the main looper and sleeps 10
        // ms. The wait gives up after 500 tries, roughly five seconds plus idle time.
        for (int i = 0; i < 500; i++) {
            host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check tells the info dialog apart from the progress dialog, which is
            // also the latest dialog while the read is still running.
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                StringBuilder sb = new StringBuilder();
                for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                        R.id.shoutcast_text, R.id.description_text}) {
                    TextView row = dialog.findViewById(id);
                    // Each of the six rows is followed by '|'. "B|||||File B|" means a title B,
                    // four hidden rows and a description of "File B".
                    sb.append(row.getVisibility() == View.VISIBLE ? row.getText() : "").append('|');
                }
                return sb.toString();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void assetTagsShowAndComeBackAfterRotation() throws Exception {
        Host host = new Host();
        host.audio();
        ActivityController<Audio461891> controller = Robolectric.buildActivity(Audio461891.class).setup();
        host.idle();
        Audio461891 screen = controller.get();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key matches what the retriever receives: the transform set just above turns
        // tone_2.ogg's descriptor into "asset@" plus its start offset.
        String asset = "asset@" + screen.getAssets().openFd("tone_2.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Noon");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Suling");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "2");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        pick(screen, 1, R.string.audio_context_menu_track_info);
        // Album, genre and track number share one row as "Tones (Folk): 2". The shoutcast row is
        // hidden, and the description comes from the playlist, not from the tags.
        String expected = "Noon|Suling|Tones (Folk): 2|2001||A short plucked E.|";
        assertEquals(expected, rows(host));
        // Only the info dialog is still showing, so the progress dialog must already be gone.
        assertEquals(1, showing());

        // The progress dialog is gone, so a rotation brings back the info alone, without a read.
        controller.recreate();
        assertEquals(expected, rows(host));
        assertEquals(1, showing());
        assertNull(controller.get().trackInfoTask);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(0, showing());
    }

    private static int showing() {
        int showing = 0;
        // getShownDialogs keeps dialogs that were later dismissed, so only the ones still showing
        // are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) showing++;
        }
        return showing;
    }

    @Test
    public void remoteFileTagsOrItsOwnTitleWhenTheRetrieverFails() throws Exception {
        Host host = new Host();
        Audio461891 screen = host.startScreen();
        String tagged = "http://127.0.0.1:9/a.mp3", broken = "http://127.0.0.1:9/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // The exception is keyed by the data source built from the URL, so reading the second
        // track throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, null), new IllegalArgumentException());
        load(host, new String[] {tagged, "A", "File A", "REMOTE_FILE"}, new String[] {broken, "B", "File B", "REMOTE_FILE"});

        pick(screen, 0, R.string.audio_context_menu_track_info);
        // Genre "Pop" without an album leaves the album row hidden, so only the title and artist
        // tags show next to the description.
        assertEquals("A|Band||||File A|", rows(host));
        ShadowDialog.getLatestDialog().dismiss();
        pick(screen, 1, R.string.audio_context_menu_track_info);
        // With the retriever failing, only the playlist title and description are left.
        assertEquals("B|||||File B|", rows(host));
    }

    @Test
    public void liveStreamShowsItsStatusPageOrJustItsTitle() throws Exception {
        // Each server answers /7.html. The stream URLs use /live on the same host, so the screen
        // reads the status page next to the stream.
        HttpServer station = Host.serve("/7.html", "text/html",
                "<html><body>3,1,10,100,5,128,Gamelan, live</body></html>");
        HttpServer silent = Host.serve("/7.html", "text/html", "<html><body>Off air</body></html>");
        Host host = new Host();
        Audio461891 screen = host.startScreen();
        load(host, new String[] {Host.url(station, "/live"), "Radio", "On air", "LIVE_STREAM"},
                new String[] {Host.url(silent, "/live"), "Quiet", "Nothing", "LIVE_STREAM"});

        pick(screen, 0, R.string.audio_context_menu_track_info);
        String nl = System.lineSeparator();
        // From the body "3,1,10,100,5,128,Gamelan, live", 3 becomes the listeners, 10 the peak,
        // 100 the max, 5 the unique listeners and 128 the bitrate. The rest, "Gamelan, live", is
        // added to the title after a blank line.
        assertEquals("Radio" + nl + nl + "Gamelan, live||||Stream is online" + nl + "Listeners: 3 (5 unique)" + nl
                + "Peak listeners: 10" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps|On air|", rows(host));
        ShadowDialog.getLatestDialog().dismiss();
        pick(screen, 1, R.string.audio_context_menu_track_info);
        // A body without these fields leaves only the playlist's title and description.
        assertEquals("Quiet|||||Nothing|", rows(host));
        station.stop(0);
        silent.stop(0);
    }

    @Test
    public void cancellingTheProgressDialogDropsALateResult() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 takes any free port. The handler blocks on the latch, so the status read cannot
        // finish until the test releases it.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = "1,1,1,1,1,64,Late".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        Host host = new Host();
        Audio461891 screen = host.startScreen();
        load(host, new String[] {Host.url(slow, "/live"), "Radio", "On air", "LIVE_STREAM"});

        pick(screen, 0, R.string.audio_context_menu_track_info);
        // The task is saved before the cancel, so the test can wait on it even after the screen
        // has let go of it.
        TrackInfoLoadingTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        // The answer is released only after the cancel, so the result always arrives late.
        answer.countDown();
        while (task.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            host.idle();
            Thread.sleep(10);
        }
        // A final idle runs any work posted by the finished task. The latest dialog must still be
        // the cancelled one, which shows that no info dialog was opened.
        host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        slow.stop(0);
    }
}

