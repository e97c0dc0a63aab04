package id.pritafen.sulingsunda;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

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
    /**
     * createFromParcel passes a null type and sets it afterwards, so this default is not what a
     * parcelled item ends up with.
     */
    Type type = Type.ASSET;

    /**
     * album, artist and year stay null here; empty() sets them to "".
     */
    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file has an end that can be stored; a live stream never ends and an asset is
     * already in the app.
     */
    boolean isDownloadable() {
        return type == Type.REMOTE_FILE && isHttp(uri);
    }

    /**
     * An asset's uri is a path inside the app, which means nothing to whoever receives it.
     */
    boolean hasShareableUri() {
        return !isAsset() && isHttp(uri);
    }

    boolean isSameAs(AudioItem other) {
        // Only uri, title and type are compared; description, album, artist and year are ignored.
        return other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    /**
     * Two missing items count as the same: neither names a track.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    static AudioItem empty() {
        AudioItem item = new AudioItem("", "", "", Type.ASSET);
        item.album = "";
        item.artist = "";
        item.year = "";
        return item;
    }

    private static boolean isHttp(String uri) {
        if (uri == null) return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override public int describeContents() { return 0; }

    /**
     * The write order must match the read order in createFromParcel: uri, title, description,
     * album, artist, year, type. type must not be null.
     */
    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(year);
        parcel.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel parcel) {
            // Java evaluates the arguments left to right, so they read uri, title and description
            // in write order.
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.album = parcel.readString();
            item.artist = parcel.readString();
            item.year = parcel.readString();
            // valueOf throws IllegalArgumentException for a name that is not in Type.
            item.type = Type.valueOf(parcel.readString());
            return item;
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
