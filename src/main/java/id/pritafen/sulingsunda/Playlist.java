package id.pritafen.sulingsunda;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its current track, its shuffle and repeat modes and what the player
 * did with it.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistSource { AUTOMATIC }

    /**
     * Why the player moves on: a user's request, the end of a track, or a track that failed.
     */
    enum TrackAdvanceReason { MANUAL, TRACK_ENDED, ERROR }

    String id;
    String title;
    String folder;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String creatingClassName;
    String creator;
    String info;
    String annotation;
    String image;
    int currentIndex = -1;
    int currentPosition;
    int trackCount;

    final List<AudioItem> items = new ArrayList<>();

    int size() { return 0; } // TODO
    AudioItem getItem(int index) { return null; } // TODO
    String getUri(int index) { return null; } // TODO
    boolean isValidIndex(int index) { return false; } // TODO
    int getCurrentIndex() { return currentIndex; } // TODO
    void setCurrentIndex(int index) { } // TODO
    boolean isCurrentIndex(int index) { return false; } // TODO
    AudioItem getCurrentItem() { return null; } // TODO
    int indexOfItem(AudioItem item) { return -1; } // TODO
    int indexOfUri(String uri) { return -1; } // TODO
    boolean isSameAs(Playlist other) { return false; } // TODO
    boolean isEqualTo(Playlist other) { return false; } // TODO
    boolean isSameInstance(Playlist other) { return this == other; }
    void shuffle() { } // TODO
    /** @return the new current index, or -1 when there is no next track */
    int moveToNext(TrackAdvanceReason reason) { return -1; } // TODO
    /** @return the new current index, or -1 when there is none */
    int moveToPrevious() { return -1; } // TODO

    static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; } // TODO

    static void validate() { } // TODO

    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        String id;
        String title;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String creatingClassName;
        String creator;
        String info;
        String annotation;
        String image;
        int trackCount;
        int currentPosition;
        int currentIndex = -1;
        volatile State state = State.PENDING;

        Expander(Context context) { } // TODO
        Expander(String id, String title) { this.id = id; this.title = title; }

        Expander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; } // TODO
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; } // TODO
        Playlist expand() { return null; } // TODO
        void cancel() { state = State.CANCELLED; }
        boolean isCancelled() { return state == State.CANCELLED; }
        boolean isRunning() { return state == State.RUNNING; }
        boolean isPending() { return state == State.PENDING; }
    }

    static class Loader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        long cachedAt;

        Loader() { }
        Loader(Playlist playlist) { } // TODO

        void load(Context context, String filename) throws IOException { } // TODO
        void save(Context context, String filename) throws IOException { } // TODO
        Playlist createPlaylist(Context context) { return null; } // TODO
        boolean isCancelled() { return state == LoadState.CANCELLED; }
        boolean isFailed() { return state == LoadState.FAILED; }
        boolean isRunning() { return state == LoadState.RUNNING; }
        boolean isPending() { return state == LoadState.PENDING; }
    }
}
