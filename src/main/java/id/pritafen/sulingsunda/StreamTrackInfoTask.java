package id.pritafen.sulingsunda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
final class StreamTrackInfoTask extends TrackInfoLoadingTask<String, Void> {

    private final CompletionListener listener;

    StreamTrackInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns nothing; the tags reach the listener through reportTags on this background thread.
     */
    @Override
    protected Void doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean sourceSet;
        try {
            // Only the form with headers reads a network URI; the plain one takes local paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            sourceSet = true;
        } catch (RuntimeException e) {
            sourceSet = false;
        }
        // Runs even when the source failed, so the retriever is still released and the listener
        // still gets its nulls.
        reportTags(retriever, sourceSet, listener);
        return null;
    }
}
