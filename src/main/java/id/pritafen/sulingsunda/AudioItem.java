package id.pritafen.sulingsunda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track that R.array.Audio461891_track_types names.
     */
    enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        PLAYLIST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type = Type.ASSET;

    AudioItem(String uri, String title, String description, Type type) {
        // TODO
    }

    boolean isAsset() { return false; } // TODO

    boolean isDownloadable() { return false; } // TODO

    boolean hasShareableUri() { return false; } // TODO

    boolean isSameAs(AudioItem other) { return false; } // TODO

    static boolean areSame(AudioItem a, AudioItem b) { return false; } // TODO

    static AudioItem empty() { return null; } // TODO

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel parcel, int flags) { } // TODO

    public static final Creator<AudioItem> CREATOR = null; // TODO
}
