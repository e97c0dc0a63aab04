/*
 * Robolectric tests play through the Audio461891 screen and its bound AudioService: autoplay at
 * launch, row taps, transport buttons, seeking, and the repeat and shuffle modes kept in the
 * "id.pritafen.sulingsunda.AudioActivity" preferences. Before each test, tone durations are
 * registered and a screen is started. Time moves only when the main looper is idled, so every
 * duration below is measured in idled milliseconds.
 */
package id.pritafen.sulingsunda;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 2 to 4: playback as the screen drives it, through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {

    private Host host;
    private Audio461891 screen;

    @Before
    public void startScreen() throws Exception {
        // Durations are registered before the screen starts, because the launch begins playing
        // straight away.
        tracks();
        host = new Host();
        screen = host.startScreen();
        host.deliver();
    }

    /**
     * tone_N.ogg lasts 60 + N seconds.
     */
    static void tracks() throws Exception {
        // Asset descriptors are turned into "asset@<offset>" sources, the same keys asset(n)
        // builds, so the registered durations match the tracks being played.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int n = 1; n <= 3; n++) {
            // For example, n = 2 gives 62000 ms, which shows as 1:02 and becomes the seek bar's
            // maximum.
            ShadowMediaPlayer.addMediaInfo(asset(n), new ShadowMediaPlayer.MediaInfo(60000 + 1000 * n, 0));
        }
    }

    static DataSource asset(int n) throws IOException {
        // The descriptor is opened only to read the asset's start offset, and it is closed again
        // at once.
        try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("tone_" + n + ".ogg")) {
            return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
        }
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        // The launch alone plays the first track.
        assertEquals("Morning Tone", text(R.id.track_title));

        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 1 is Noon Tone in the shipped order.
        list.getChildAt(1).performClick();
        host.deliver();

        assertEquals("Noon Tone", text(R.id.track_title));
        assertEquals("1:02", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(62000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        idle(5000);
        // After 5 s of idling, the bar must show at least 4 s.
        assertTrue(seekBar.getProgress() >= 4000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        // A screen opened again while Noon Tone plays leaves it playing.
        host.startScreen();
        host.deliver();
        assertEquals(1, host.audio().getPlaylist().getCurrentIndex());
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() {
        idle(2000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks, so half a second later it is hidden.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Play goes on from the pause, and the time stops blinking.
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Play resumes from the 2 s reached before the pause.
        assertEquals("0:02", text(R.id.time_current));
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Noon Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true acts like a drag to 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        assertEquals(30000, seekBar.getProgress());
        assertEquals(30, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndHonouredAtATracksEnd() {
        SharedPreferences preferences = screen.getSharedPreferences("id.pritafen.sulingsunda.AudioActivity", 0);
        MenuBuilder menu = new MenuBuilder(screen);
        // The menu is filled so that findItem can reach the mode items.
        screen.onCreateOptionsMenu(menu);

        // Each tap on the repeat indicator moves to the next mode: OFF, then ONE_TRACK, then
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        // Morning Tone (tone_1) lasts 61 s, so after 61 s it ends and ONE_TRACK starts it again at
        // index 0.
        idle(61000);
        assertEquals(0, host.audio().getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());

        // Shuffle reorders the list the service plays, and the rows show that order at once; a
        // tap plays the row's track, and a track's end goes on down that order.
        List<String> shipped = rows();
        // Shuffling is repeated until the order really changes, because a shuffle can give back
        // the shipped order.
        do {
            screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        } while (titles(host.audio().getPlaylist()).equals(shipped));
        host.idle();
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        Playlist playlist = host.audio().getPlaylist();
        assertEquals(titles(playlist), rows());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        host.deliver();
        assertEquals(rows().get(0), text(R.id.track_title));
        int index = playlist.getCurrentIndex();
        // If the last track is playing, previous steps back to index 1, so a next track exists.
        if (index == 2) {
            click(R.id.prev);
            index = 1;
        }
        // 63 s is at least as long as every tone (61 to 63 s) but shorter than two, so exactly one
        // track ends.
        idle(63000);
        assertEquals(playlist.getItem(index + 1).title, text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
    }

    @Test
    public void keptShufflePlaysAShuffledOrderFromTheStart() {
        List<String> shipped = rows();
        boolean shuffled = false;
        // Up to ten launches are tried, because a single shuffle can match the shipped order.
        for (int start = 0; (start < 10) && !shuffled; start++) {
            // The kept mode is written before each new screen starts, because that screen reads it
            // at launch.
            screen.getSharedPreferences("id.pritafen.sulingsunda.AudioActivity", 0).edit()
                    .putString("PLAYLIST_MODE", "SHUFFLE").commit();
            host = new Host();
            screen = host.startScreen();
            host.deliver();
            List<String> played = titles(host.audio().getPlaylist());
            assertEquals(played, rows());
            assertEquals(played.get(0), text(R.id.track_title));
            shuffled = !played.equals(shipped);
        }
        assertTrue(shuffled);
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only rows that have been laid out are counted, which here is every track.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Delivering after the click lets the service and the screen act on it before the test
        // checks anything.
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, so timers and playback progress move by millis.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
