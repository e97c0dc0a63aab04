package id.pritafen.sulingsunda;

/**
 * Reads the tags of a remote file. TODO
 */
final class StreamTrackInfoTask extends TrackInfoLoadingTask<String, Void> {

    StreamTrackInfoTask(CompletionListener listener) { } // TODO

    @Override
    protected Void doInBackground(String... params) { return null; } // TODO
}
