/*
 * Tests the playback service as the screen and other services drive it: intents go in through
 * startService and Host.deliver, while bound calls go straight to the instance. A local receiver
 * turns each broadcast into a line of text for comparing order and extras. Each test calls
 * ScreenPlaybackTest.tracks(), then builds a fresh Host and service. The main looper's clock is
 * moved on to reach track ends and scheduled errors.
 */
package id.pritafen.sulingsunda;

import static android.os.Looper.getMainLooper;
import static id.pritafen.sulingsunda.ScreenPlaybackTest.asset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 10 to 13: AudioService driven by intents and bound calls, as the screen and the
 * PendingIntents of other services drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Host host;
    private AudioService service;

    @Before
    public void startService() throws Exception {
        ScreenPlaybackTest.tracks();
        host = new Host();
        service = host.audio();
    }

    @Test
    public void intentsAndBoundCallsDriveThePlayerAndAreBroadcast() {
        List<String> heard = listen();
        // Indexes 0, 1 and 2 hold Morning, Noon and Evening Tone, as the asserts below read them.
        service.setPlaylist(playlist());

        // Index 1 is Noon Tone; heard shows the order: track change, then text, then Preparing
        // before Playing.
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Noon Tone",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertEquals(62000, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);

        // Play without a track goes on with the paused one.
        heard.clear();
        // The seek is a bound call, so idle runs its broadcast before the next intent.
        service.seekTo(5000);
        host.idle();
        send(AudioService.ACTION_PAUSE, -1);
        // With no index, play resumes the paused track at 5000 ms rather than restarting it.
        send(AudioService.ACTION_PLAY, -1);
        assertEquals(Arrays.asList("POSITION_CHANGED 5000", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), heard);
        assertEquals(5, service.getCurrentPosition() / 1000);

        send(AudioService.ACTION_NEXT, -1);
        assertEquals("Evening Tone", service.getNowPlayingText());
        send(AudioService.ACTION_PREVIOUS, -1);
        assertEquals("Noon Tone", service.getNowPlayingText());

        send(AudioService.ACTION_STOP, -1);
        assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
        // Once stopped, duration and position report -1 and the text is empty.
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatAndErrorsSkipUntilEveryTrackFailed() throws IOException {
        service.setPlaylist(playlist());
        send(AudioService.ACTION_PLAY, 2);
        // Idles 63 s, enough for the last track to end; with no repeat mode the service stops.
        idle(63000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of index 2 wraps to index 0, Morning Tone.
        send(AudioService.ACTION_PLAY, 2);
        idle(63000);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // From the screen: Noon Tone cannot be opened and Evening Tone fails a second in, so a
        // tap on Noon Tone ends on Morning Tone; once that fails too, the title shows the error.
        ShadowMediaPlayer.addException(asset(2), new IOException("unreadable"));
        // Lasts 63000 ms but raises an error at 1000 ms, so idle(1000) below reaches it.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(63000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(asset(3), failing);
        Audio461891 screen = host.startScreen();
        host.deliver();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 1 is Noon Tone: it cannot open, Evening fails after a second, so play lands on
        // Morning and errorCount is 2.
        list.getChildAt(1).performClick();
        host.deliver();
        idle(1000);
        assertEquals("Morning Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(2, service.errorCount);

        // Now Morning fails too, so all three have failed, the service stops and the title shows
        // the error text.
        ShadowMediaPlayer.addException(asset(1), new IOException("unreadable"));
        list.getChildAt(0).performClick();
        host.deliver();
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play the tracks.", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void notificationWhilePlayingReopensTheScreenWithoutRestart() {
        host.startScreen();
        host.deliver();
        // One step on from the track the screen started, which the title asserts show to be Noon
        // Tone.
        send(AudioService.ACTION_NEXT, -1);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Noon Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playback", service.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
        // The notification's tap intent targets the screen class; opening it shows the same track
        // without a restart.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio461891.class.getName(), tap.getComponent().getClassName());

        Audio461891 screen = Robolectric.buildActivity(Audio461891.class, tap).setup().get();
        host.deliver();
        assertEquals("Noon Tone", service.getNowPlayingText());
        assertEquals("Noon Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        send(AudioService.ACTION_STOP, -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItAndThenPlays() throws IOException {
        // The saved list is in another order than the one the request's index was taken from.
        Playlist saved = playlist();
        // Reversed to Evening, Noon, Morning, so the request's index 2 names another track there;
        // the title picks Evening Tone, which lands at index 0.
        Collections.reverse(saved.items);
        new Playlist.Loader(saved).save(host.app, "Audio461891_playlist.json");
        // Wrapped in a PendingIntent the request carries for loading the playlist it names.
        Intent load = Audio461891_PlaylistManager.createLoadIntent(host.app, "Audio461891_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra("id.pritafen.sulingsunda.extra.TRACK_INDEX", 2)
                .putExtra("id.pritafen.sulingsunda.extra.PLAYLIST_ID", saved.id)
                .putExtra("id.pritafen.sulingsunda.extra.TITLE", "Evening Tone")
                .putExtra("id.pritafen.sulingsunda.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        host.app.startService(play);
        // Two intents: the play request and the load it starts.
        assertEquals(2, host.deliver());
        assertEquals(saved.id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Once it holds that playlist, a request plays at once, with no load.
        host.app.startService(play.putExtra("id.pritafen.sulingsunda.extra.TRACK_INDEX", 2)
                .putExtra("id.pritafen.sulingsunda.extra.TITLE", "Morning Tone"));
        // The service now holds the playlist with that id, so only the play request is delivered.
        assertEquals(1, host.deliver());
        assertEquals("Morning Tone", service.getNowPlayingText());
    }

    private Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander(host.app).addTracks(host.app, R.array.Audio461891_track_files,
                R.array.Audio461891_track_titles, R.array.Audio461891_track_descriptions, R.array.Audio461891_track_types);
        // The id and creating class are set by hand; the load test compares against this id.
        expander.id = "Audio461891/playlist_1";
        expander.creatingClassName = Audio461891.class.getName();
        return expander.expand();
    }

    /** Sends an action as the screen does, with a track index unless it is -1. */
    private void send(String action, int index) {
        // An explicit component, so Host can find the service class to deliver to.
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (index != -1) {
            intent.putExtra("id.pritafen.sulingsunda.extra.TRACK_INDEX", index);
        }
        host.app.startService(intent);
        // Delivers at once, so every broadcast of the send is in heard when it returns.
        host.deliver();
    }

    /** Each broadcast as its action's last word and the extra it carries. */
    private List<String> listen() {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("id.pritafen.sulingsunda.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Keeps the action's last word, e.g. STATE_CHANGED, then appends the value of each
                // of four extras that is present.
                String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String extra : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("id.pritafen.sulingsunda.extra." + extra)) {
                        text += " " + intent.getExtras().get("id.pritafen.sulingsunda.extra." + extra);
                    }
                }
                heard.add(text);
            }
        }, filter);
        return heard;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running what falls due, such as
        // track ends and scheduled errors.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
