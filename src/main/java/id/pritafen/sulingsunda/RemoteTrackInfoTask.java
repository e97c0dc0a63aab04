package id.pritafen.sulingsunda;

/**
 * Fetches a live stream's status page. TODO
 */
final class RemoteTrackInfoTask extends TrackInfoLoadingTask<String, TrackMetadata> {

    interface CompletionListener {
        void onTrackInfoLoaded(TrackMetadata trackMetadata);
    }

    RemoteTrackInfoTask(CompletionListener listener) { } // TODO

    @Override
    protected TrackMetadata doInBackground(String... params) { return null; } // TODO
}
