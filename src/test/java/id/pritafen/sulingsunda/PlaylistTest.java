/*
 * Unit tests pin down how a Playlist moves under each repeat mode and advance reason, how shuffle
 * reorders while keeping the current track, how lists and items are compared and looked up, which
 * item kinds may be shared or downloaded, and that an item survives a Parcel round trip.
 */
package id.pritafen.sulingsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static id.pritafen.sulingsunda.Playlist.TrackAdvanceReason.ERROR;
import static id.pritafen.sulingsunda.Playlist.TrackAdvanceReason.MANUAL;
import static id.pritafen.sulingsunda.Playlist.TrackAdvanceReason.TRACK_ENDED;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the screen and the playback service move through a playlist by.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every list gets the same id "L" and the same items, so two calls give lists that compare as
     * the same and as equal.
     */
    private static Playlist tracks(int count) {
        Playlist playlist = new Playlist();
        playlist.id = "L";
        for (int i = 0; i < count; i++) {
            playlist.items.add(new AudioItem("http://127.0.0.1/" + i, "T" + i, "", AudioItem.Type.REMOTE_FILE));
        }
        return playlist;
    }

    @Test
    public void movingFollowsRepeatModeAndReason() {
        Playlist playlist = tracks(3);
        // A new playlist's first move lands on index 0.
        assertEquals(0, playlist.moveToNext(TRACK_ENDED));
        playlist.setCurrentIndex(2);
        // With repeat off, the end of the last track returns -1 and leaves the index at 2.
        assertEquals(-1, playlist.moveToNext(TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual skip or an error wraps from the last track to the first, even with repeat off.
        assertEquals(0, playlist.moveToNext(MANUAL));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.moveToNext(ERROR));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track ends; a manual skip or an error still advances, from
        // 0 to 1 to 2.
        assertEquals(0, playlist.moveToNext(TRACK_ENDED));
        assertEquals(1, playlist.moveToNext(MANUAL));
        assertEquals(2, playlist.moveToNext(ERROR));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 back to 0 when a track ends, and previous from 0 wraps to 2.
        assertEquals(0, playlist.moveToNext(TRACK_ENDED));
        assertEquals(2, playlist.moveToPrevious());
        assertEquals(1, playlist.moveToPrevious());
        // An empty playlist has nowhere to move, so it returns -1.
        assertEquals(-1, new Playlist().moveToNext(MANUAL));
    }

    @Test
    public void shuffleReordersAndKeepsTheCurrentTrack() {
        Playlist playlist = tracks(10);
        Playlist before = tracks(10);
        playlist.setCurrentIndex(4);
        AudioItem current = playlist.getCurrentItem();
        boolean reordered = false;
        // Five shuffles of ten tracks make it very unlikely that the order never changes.
        for (int i = 0; i < 5; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            reordered |= !playlist.isEqualTo(before);
        }
        assertTrue(reordered);
        // before's items are separate objects, yet each one is found, so indexOfItem matches by
        // content rather than by instance.
        for (AudioItem item : before.items) {
            assertNotEquals(-1, playlist.indexOfItem(item));
        }
    }

    /** What the screen matches a loaded list with, and what its share and download menus ask. */
    @Test
    public void identityAndItemKinds() {
        Playlist playlist = tracks(2);
        Playlist copy = tracks(2);
        assertTrue(playlist.isSameAs(copy) && playlist.isEqualTo(copy));
        // Moving the second item to the front keeps the list the same but not equal, because
        // isEqualTo takes order into account.
        copy.items.add(0, copy.items.remove(1));
        assertFalse(playlist.isEqualTo(copy));
        assertEquals(1, copy.indexOfItem(playlist.getItem(0)));
        assertEquals(0, copy.indexOfUri("http://127.0.0.1/1"));
        // Two new playlists with no id and no items are not the same.
        assertFalse(new Playlist().isSameAs(new Playlist()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(playlist.getItem(0), null));

        // An upper-case HTTPS scheme still counts as shareable.
        AudioItem live = new AudioItem("HTTPS://127.0.0.1/live", "Live", "", AudioItem.Type.LIVE_STREAM);
        // An asset whose name starts with "http" is neither shareable nor downloadable.
        AudioItem asset = new AudioItem("http.ogg", "Tone", "", AudioItem.Type.ASSET);
        assertTrue(playlist.getItem(0).isDownloadable() && live.hasShareableUri());
        assertFalse(live.isDownloadable() || asset.hasShareableUri() || asset.isDownloadable());

        live.year = "1999";
        // After writing, the position is reset to 0 so CREATOR reads from the start.
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameAs(live) && "1999".equals(back.year) && back.album == null);
    }
}
