package id.pritafen.sulingsunda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the tasks that load what the track info dialog shows, so that the screen
 * holds any of them in one field and can cancel(true) it when the progress dialog is cancelled.
 */
abstract class TrackInfoLoadingTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Every tag arrives as the retriever's string; the year and the track number are not parsed.
     */
    interface CompletionListener {
        void onTrackInfoLoaded(String title, String artist, String album, String year, String genre,
                               String trackNumber, byte[] imageData);
    }

    /**
     * Reads the tags of the retriever's data source, releases the retriever and reports the tags
     * to the listener, on the task's thread. A tag that is not there is null; a retriever that
     * could not take its source (sourceSet false) or fails reports nothing but nulls, so the
     * screen still shows the item's own title. A cancelled task reports nothing.
     */
    final void reportTags(MediaMetadataRetriever retriever, boolean sourceSet, CompletionListener listener) {
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        String genre = null;
        String trackNumber = null;
        byte[] imageData = null;

        try {
            // Without a source all tags stay null, but the retriever is still released below.
            if (sourceSet) {
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                imageData = retriever.getEmbeddedPicture();
            }
        } catch (RuntimeException e) {
            // A failure part way through drops what was already read, so the listener gets all the
            // tags or none.
            title = artist = album = year = genre = trackNumber = null;
            imageData = null;
        } finally {
            try {
                // Released on every path, as the retriever holds native resources.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cancellation can arrive while the tags are read, so it is checked only here, just before
        // reporting.
        if (!isCancelled()) {
            listener.onTrackInfoLoaded(title, artist, album, year, genre, trackNumber, imageData);
        }
    }
}
