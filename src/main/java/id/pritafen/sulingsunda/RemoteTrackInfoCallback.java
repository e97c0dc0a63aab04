package id.pritafen.sulingsunda;

final class RemoteTrackInfoCallback implements TrackMetadataFetcher.RemoteTrackInfoListener {

    final Audio461891 starter;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio461891 audioStarter, AudioItem ai) {
        starter = audioStarter;
        item = ai;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata trackMetadata) {
        starter.showTrackInfo(item, trackMetadata);
    }

    /**
     * Keeps the HTML only for error codes -3 and -1. Other errors leave the starter's lastBadHtml
     * unchanged.
     */
    @Override
    public final void onError(final String lastBadHtml, final int error) {
        if (error == -3 || error == -1)
            starter.lastBadHtml = lastBadHtml;
    }

}
