package id.pritafen.sulingsunda;

/**
 * Fetches a live stream's status page and reports what it tells, TrackMetadata.empty() when the
 * page is bad, or null when it cannot be reached. A cancelled task reports nothing.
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
        // The fetcher runs on this background thread and calls FetchResult before fetch returns,
        // so the result is already filled in here.
        new TrackMetadataFetcher(result).fetch(params[0]);
        return result.trackMetadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // Null means the server could not be reached, while TrackMetadata.empty() means a bad page
        // or an HTTP error.
        listener.onTrackInfoLoaded(trackMetadata);
    }

    /**
     * Keeps what the fetcher found. As in RemoteTrackInfoCallback, only an HTTP error or a bad page
     * leaves the empty metadata, which the screen remembers as bad.
     */
    private static final class FetchResult implements TrackMetadataFetcher.RemoteTrackInfoListener {

        TrackMetadata trackMetadata = TrackMetadata.empty();

        @Override
        public void onTrackMetadata(TrackMetadata trackMetadata) {
            this.trackMetadata = trackMetadata;
        }

        @Override
        public void onError(String streamUri, int error) {
            // Only a connection failure gives null.
            if (error != TrackMetadataFetcher.ERROR_BAD_PAGE && error != TrackMetadataFetcher.ERROR_HTTP_STATUS) {
                trackMetadata = null;
            }
        }
    }
}
