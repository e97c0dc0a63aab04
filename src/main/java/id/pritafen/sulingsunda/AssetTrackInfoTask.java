package id.pritafen.sulingsunda;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a track in the app's assets. TODO
 */
final class AssetTrackInfoTask extends TrackInfoLoadingTask<AssetFileDescriptor, Void> {

    AssetTrackInfoTask(CompletionListener listener) { } // TODO

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) { return null; } // TODO
}
