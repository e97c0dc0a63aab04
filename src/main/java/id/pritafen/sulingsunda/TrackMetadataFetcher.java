package id.pritafen.sulingsunda;

/**
 * Fetches and reads a live stream's status page. TODO
 */
final class TrackMetadataFetcher {

    interface RemoteTrackInfoListener {
        void onTrackMetadata(TrackMetadata trackMetadata);

        void onError(String lastBadHtml, int error);
    }
}
