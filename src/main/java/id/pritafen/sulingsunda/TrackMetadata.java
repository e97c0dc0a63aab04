package id.pritafen.sulingsunda;

/**
 * What a live stream's status page tells. TODO
 */
final class TrackMetadata {

    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    String getSongTitle() { return ""; } // TODO

    static TrackMetadata empty() { return null; } // TODO
}
