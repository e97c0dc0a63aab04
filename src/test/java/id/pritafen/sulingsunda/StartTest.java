package id.pritafen.sulingsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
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
        assertEquals(3, list.getChildCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText().toString());

        LinearLayout controls = screen.findViewById(R.id.music_controls);
        assertEquals(ContextCompat.getColor(screen, R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        ImageButton play = screen.findViewById(R.id.play);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
    }

    @Test
    public void optionsMenuStopsPlaybackAndHasNoRefreshForAFixedPlaylist() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(800, 0));
        Host host = new Host();
        Audio461891 screen = host.startScreen();
        host.deliver();
        assertTrue(host.audio().isPlaying());

        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.share));

        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.deliver();
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenGoes() {
        new Host().audio();
        ActivityController<Audio461891> controller = Robolectric.buildActivity(Audio461891.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws ReflectiveOperationException {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(new Host().app)));
    }
}
