package id.pritafen.sulingsunda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in Robolectric, its host here, as a launch would: the real playback service
 * answers the screen's bind and gets the intents the screen starts it with. Prints what the screen
 * shows and writes a picture of it to target/screen.png. Run by the README's start command; the
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // What a device finds in each track: a tone of 0.8 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The second value is the preparation delay, so each player is prepared as soon as the
        // main looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(800, 0));

        Host host = new Host();
        Audio461891 screen = host.startScreen();
        // Without this the service only answers the bind and never gets the intents the screen
        // starts it with.
        host.deliver();

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount() counts only the rows attached to the list, not every item in its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        StringBuilder buttons = new StringBuilder("Controls:");
        ViewGroup controls = screen.findViewById(R.id.music_controls);
        collectButtons(controls, buttons);
        System.out.println(buttons);

        View window = screen.getWindow().getDecorView();
        // This needs the window laid out, since createBitmap throws on a width or height of 0.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and opening it fails if target/ does not
        // exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view missing from this tree prints as blank instead of failing the run.
        return (view != null) ? view.getText().toString() : "";
    }

    private static void collectButtons(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Hidden buttons are left out, and nested groups are searched in child order.
            if ((child instanceof ImageButton) && (child.getVisibility() == View.VISIBLE)) {
                out.append(" [").append(child.getContentDescription()).append(']');
            } else if (child instanceof ViewGroup) {
                collectButtons((ViewGroup) child, out);
            }
        }
    }
}
