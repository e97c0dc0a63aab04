/*
 * Robolectric tests of the Audio461891 screen, each built through Host. They check the title, the
 * three track rows and the tinted controls. They drive the options menu: there is no refresh
 * entry, go-to-current-track scrolls back to the playing row, stop halts playback, and a screen
 * opened from the notification with nothing played shows a toast. They also check that the list
 * drops its adapter on destroy and that Glide is set to decode in ARGB_8888.
 */
package id.pritafen.sulingsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTitleTracksAndColouredControls() {
        Audio461891 screen = new Host().startScreen();

        assertEquals("Suling Sunda", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The third row, index 2, must be titled "Evening Tone", so the list is expected in its
        // full three-track order.
        assertEquals(3, list.getChildCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText().toString());

        LinearLayout controls = screen.findViewById(R.id.music_controls);
        // The cast needs the controls bar's background to be a plain ColorDrawable; any other
        // drawable fails here with a ClassCastException, not with an assertion.
        assertEquals(ContextCompat.getColor(screen, R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        ImageButton play = screen.findViewById(R.id.play);
        // assertEquals compares through the filter's equals, so the play icon must be tinted with
        // exactly white in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
    }

    /** A window so small that the list shows fewer rows than the three tracks. */
    @Test
    @Config(qualifiers = "h300dp")
    public void optionsMenuGoesToTheCurrentTrackStopsAndHasNoRefreshForAFixedPlaylist() {
        // Asset file descriptors become "asset@<offset>" data sources. The media info gives every
        // source an 800 ms duration and no preparation delay, so playback can start as soon as
        // deliver runs the pending work.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(800, 0));
        Host host = new Host();
        Audio461891 screen = host.startScreen();
        host.deliver();
        assertTrue(host.audio().isPlaying());

        // The menu is inflated into a MenuBuilder made here, so items can be looked up and passed
        // to onOptionsItemSelected without a real action bar.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));

        RecyclerView list = screen.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Under the h300dp qualifier, scrolling to the last row must push row 0 off screen; if it
        // did not, the later check for position 0 would prove nothing.
        list.scrollToPosition(2);
        host.idle();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        host.idle();
        assertEquals(0, rows.findFirstVisibleItemPosition());

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.deliver();
        assertTrue(host.audio().isStopped());

        // Opened from the notification with nothing played, the screen has no current track.
        new Host().audio();
        Audio461891 unplayed = Robolectric.buildActivity(Audio461891.class,
                new Intent(host.app, Audio461891.class).putExtra("fromNotification", true)).setup().get();
        // This reuses the item from the first screen's menu. With nothing played, there is no row
        // to scroll to, so the screen answers with the no_current_track toast.
        unplayed.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenGoes() {
        new Host().audio();
        ActivityController<Audio461891> controller = Robolectric.buildActivity(Audio461891.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        // The activity runs through the normal teardown order; the list is kept from before, so
        // its adapter can still be read after destroy.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws ReflectiveOperationException {
        // decodeFormat is a private field, so reflection reads it from the instance returned by
        // Glide.get.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(new Host().app)));
    }
}
