package id.pritafen.sulingsunda;

import android.os.AsyncTask;

/**
 * The common base of the tasks that load what the track info dialog shows. TODO
 */
abstract class TrackInfoLoadingTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface CompletionListener {
        void onTrackInfoLoaded(String title, String artist, String album, String year, String genre,
                               String trackNumber, byte[] imageData);
    }
}
