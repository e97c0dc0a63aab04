package id.pritafen.sulingsunda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, from the descriptor that the screen opened.
 */
final class AssetTrackInfoTask extends TrackInfoLoadingTask<AssetFileDescriptor, Void> {

    private final CompletionListener listener;

    AssetTrackInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean sourceSet;
        // setDataSource throws a RuntimeException when the bytes cannot be opened. The tags are
        // still reported, with sourceSet false.
        try {
            // An asset is a slice of the app's package, so the retriever reads only its bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            sourceSet = true;
        } catch (RuntimeException e) {
            sourceSet = false;
        }
        reportTags(retriever, sourceSet, listener);

        // The task owns the descriptor from the screen once the retriever is done with it.
        try {
            // Closing comes only after reportTags, so the retriever is done with the descriptor. A
            // failed close is only logged.
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
