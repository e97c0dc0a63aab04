package id.pritafen.sulingsunda;

/**
 * What a live stream's status page tells: whether the stream is online, its listeners, its
 * bitrate and the song that plays.
 */
final class TrackMetadata {

    /**
     * The one instance that stands for "no metadata"; the screen compares with it by reference.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * The fetcher sets these after construction; on EMPTY all stay 0.
     */
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * Never null: a page without a song title gives "".
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Always the same instance, so == against it tells "no metadata" apart from a page with an
     * empty title.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }
}
