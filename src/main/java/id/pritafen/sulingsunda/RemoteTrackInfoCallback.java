package id.pritafen.sulingsunda;

final class RemoteTrackInfoCallback implements TrackMetadataFetcher.RemoteTrackInfoListener {

    final Audio461891 activity;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio461891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    /**
     * Keeps the stream URI only for a bad page or an HTTP error status. Other errors leave the
     * activity's lastBadHtml unchanged.
     */
    @Override
    public final void onError(final String streamUri, final int error) {
        if (error == TrackMetadataFetcher.ERROR_BAD_PAGE || error == TrackMetadataFetcher.ERROR_HTTP_STATUS)
            activity.lastBadHtml = streamUri;
    }

}
