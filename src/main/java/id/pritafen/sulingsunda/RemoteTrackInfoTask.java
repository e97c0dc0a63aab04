package id.pritafen.sulingsunda;

/**
 * Fetches a live stream's status page and reports what it tells, or TrackMetadata.empty() when
 * it cannot be read. A cancelled task reports nothing.
 */
final class RemoteTrackInfoTask extends TrackInfoLoadingTask<String, TrackMetadata> {

    interface CompletionListener {
        void onTrackInfoLoaded(TrackMetadata trackMetadata);
    }

    private final CompletionListener listener;

    RemoteTrackInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        FetchResult result = new FetchResult();
        new TrackMetadataFetcher(result).fetch(params[0]);
        return result.trackMetadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        listener.onTrackInfoLoaded(trackMetadata);
    }

    /**
     * Keeps what the fetcher found; an error leaves the empty metadata.
     */
    private static final class FetchResult implements TrackMetadataFetcher.RemoteTrackInfoListener {

        TrackMetadata trackMetadata = TrackMetadata.empty();

        @Override
        public void onTrackMetadata(TrackMetadata trackMetadata) {
            this.trackMetadata = trackMetadata;
        }

        @Override
        public void onError(String lastBadHtml, int error) {
        }
    }
}
