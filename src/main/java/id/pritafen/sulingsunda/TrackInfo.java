package id.pritafen.sulingsunda;

/**
 * The tags read from a track.
 */
final class TrackInfo {

    /**
     * Fields start null and stay so until a loader sets them.
     */
    String artist;
    String album;
    String year;
}
