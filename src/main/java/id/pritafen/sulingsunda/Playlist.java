package id.pritafen.sulingsunda;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its shuffle and repeat modes and what the player
 * did with it.
 */
public class Playlist {

    /**
     * The names of these enums are written to saved lists and read with valueOf.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistSource { AUTOMATIC }

    /**
     * Why the player moves on: a user's request, the end of a track, or a track that failed.
     */
    enum TrackAdvanceReason { MANUAL, TRACK_ENDED, ERROR }

    String id;
    String title;
    String folder;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String creatingClassName;
    String creator;
    String info;
    String annotation;
    String image;
    int currentIndex = -1;
    int currentPosition;
    /**
     * When 0, expand uses the number of items instead.
     */
    int trackCount;

    final List<AudioItem> items = new ArrayList<>();

    int size() { return items.size(); }

    /**
     * Returns null instead of throwing for an index out of range, -1 included.
     */
    AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    int getCurrentIndex() { return currentIndex; }

    void setCurrentIndex(int index) { currentIndex = index; }

    boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * Finds an item equal by uri, title and type, since a loaded or expanded list holds new
     * instances of the same tracks.
     */
    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    boolean isSameAs(Playlist other) {
        // Two lists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isEqualTo(Playlist other) {
        // True only when both hold matching items in the same order.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    boolean isSameInstance(Playlist other) { return this == other; }

    /**
     * Shuffle mode is the order of the list itself, so moving on stays sequential. The track that
     * is current stays current at its new index.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** @return the new current index, or -1 when there is no next track */
    int moveToNext(TrackAdvanceReason reason) {
        if (items.isEmpty()) return -1;
        // With 3 tracks at index 2: ENDED with OFF gives -1, ENDED with ALL_TRACKS gives 0, MANUAL
        // or ERROR gives 0, ENDED with ONE_TRACK gives 2. From -1 it is always 0.
        int next = currentIndex + 1;
        if (currentIndex == -1) {
            next = 0;
        } else if (reason == TrackAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            next = currentIndex;
        } else if (next >= items.size()) {
            // Only a track that ended without repeat stops at the end; a user or an error goes round.
            if (reason == TrackAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) return -1;
            next = 0;
        }
        currentIndex = next;
        return next;
    }

    /** @return the new current index, or -1 when there is none */
    int moveToPrevious() {
        if (items.isEmpty()) return -1;
        // From index 0 or -1 it wraps to the last track; with 3 tracks that is 2.
        currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /**
     * Only a playlist-type entry needs fetching, so only then does the screen load and expand.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Counts by files, so types must have at least as many entries; valueOf throws on an
        // unknown name.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /**
     * Checks nothing: without arguments it has no playlist to look at, and the class keeps no
     * static state. The screen calls it before it compares the service's list with a loaded one.
     */
    static void validate() { }

    static class Expander {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        String id;
        String title;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String creatingClassName;
        String creator;
        String info;
        String annotation;
        String image;
        int trackCount;
        int currentPosition;
        int currentIndex = -1;
        volatile State state = State.PENDING;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The screen makes its expander with itself; addTracks takes the context it reads from,
         * so none is kept here.
         */
        Expander(Context context) { }
        Expander(String id, String title) { this.id = id; this.title = title; }

        Expander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        /**
         * Adds one track for each entry, and one for each entry of a playlist-type entry's M3U
         * text. A cancel, which may come from another thread, stops between entries and stays.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before the start is kept as CANCELLED.
            if (!isCancelled()) state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    addM3uTracks(files[i], titles[i], descriptions[i]);
                } else {
                    // titles and descriptions must be at least as long as files.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (!isCancelled()) state = State.DONE;
            return this;
        }

        /**
         * A fetch that fails adds nothing for its entry. An entry takes its title from the
         * #EXTINF line before it, where a negative length marks a live stream.
         */
        private void addM3uTracks(String url, String title, String description) {
            // Gathered apart, so a fetch that fails partway adds none of its entries.
            List<AudioItem> found = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                String extTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives "-1", so the entry is live and titled "Radio";
                        // "#EXTINF:" is 8 characters long.
                        String seconds = line.substring(8, (comma != -1) ? comma : line.length());
                        live = seconds.trim().startsWith("-");
                        extTitle = (comma != -1) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // An empty #EXTINF title falls back to the entry's own title.
                        boolean titled = extTitle != null && extTitle.length() > 0;
                        found.add(new AudioItem(line, titled ? extTitle : title, description,
                                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
                        // Reset, so each #EXTINF line applies only to the uri line after it.
                        extTitle = null;
                        live = false;
                    }
                }
                reader.close();
                items.addAll(found);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        Playlist expand() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creatingClassName = creatingClassName;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.items.addAll(items);
            // With trackCount 0 and 12 items, the list gets 12.
            playlist.trackCount = (trackCount > 0) ? trackCount : items.size();
            playlist.currentPosition = currentPosition;
            playlist.currentIndex = currentIndex;
            // Shuffled after currentIndex is set, so the current track keeps its place as current.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        void cancel() { state = State.CANCELLED; }
        boolean isCancelled() { return state == State.CANCELLED; }
        boolean isRunning() { return state == State.RUNNING; }
        boolean isPending() { return state == State.PENDING; }
    }

    /**
     * Saves a playlist to the app's files as JSON with the time it was saved, and reads it back.
     * A cancel set from the main thread while it works stays; the caller checks it afterwards.
     */
    static class Loader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel from the main thread is seen by the worker.
         */
        volatile LoadState state = LoadState.PENDING;
        long cachedAt;

        private Playlist playlist;

        Loader() { }
        Loader(Playlist playlist) { this.playlist = playlist; }

        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject(AppUtils.readPrivateFile(context, filename));
                playlist = fromJson(json);
                // A missing savedAt throws JSONException, which is passed on as an IOException.
                cachedAt = json.getLong("savedAt");
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // A cancel made during the load stays, even though the playlist has been read.
            if (!isCancelled()) state = LoadState.DONE;
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                long savedAt = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("savedAt", savedAt);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Set only after the write has succeeded.
                cachedAt = savedAt;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            if (!isCancelled()) state = LoadState.DONE;
        }

        Playlist createPlaylist(Context context) { return playlist; }

        boolean isCancelled() { return state == LoadState.CANCELLED; }
        boolean isFailed() { return state == LoadState.FAILED; }
        boolean isRunning() { return state == LoadState.RUNNING; }
        boolean isPending() { return state == LoadState.PENDING; }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // put with a null value leaves the key out.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name())
                    .put("creatingClassName", playlist.creatingClassName)
                    .put("creator", playlist.creator).put("info", playlist.info)
                    .put("annotation", playlist.annotation).put("image", playlist.image)
                    .put("currentIndex", playlist.currentIndex)
                    .put("currentPosition", playlist.currentPosition)
                    .put("trackCount", playlist.trackCount).put("items", tracks);
        }

        /**
         * A null field was left out when saving, and optString(name, null) gives it back as null.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            // These keys are required: getString throws when one is missing.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.creatingClassName = json.optString("creatingClassName", null);
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.currentPosition = json.getInt("currentPosition");
            playlist.trackCount = json.getInt("trackCount");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
