package id.pritafen.sulingsunda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and reads a live stream's status page: the /7.html of the stream server, whose body
 * holds, separated by commas, the current listeners, the stream status (1 online), the peak
 * listeners, the max listeners, the unique listeners, the bitrate and the song title.
 */
final class TrackMetadataFetcher {

    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -1;
    /** The server could not be reached or the page could not be read. */
    private static final int ERROR_CONNECTION = -2;
    /** The page's body is not the seven fields of a status page. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Each fetch that returns normally calls exactly one of these methods, on the fetching thread.
     */
    interface RemoteTrackInfoListener {
        void onTrackMetadata(TrackMetadata trackMetadata);

        /**
         * @param streamUri the stream URI whose status page failed, which the screen remembers
         *                  so that it does not ask again for a page that the stream serves badly
         */
        void onError(String streamUri, int error);
    }

    private final RemoteTrackInfoListener listener;

    TrackMetadataFetcher(RemoteTrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the status page of the server that serves streamUri, on the calling thread, and
     * tells the listener what it holds or why it could not be read.
     */
    void fetch(String streamUri) {
        String body;
        try {
            // The status page lies at the root of the stream server, whatever the stream's path.
            URL streamUrl = new URL(streamUri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // The servers send the page only to browsers; anything else gets the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // getResponseCode makes the connection; any status other than 200 counts as an
                // HTTP error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(streamUri, ERROR_HTTP_STATUS);
                    return;
                }
                body = read(connection.getInputStream());
            } finally {
                // Disconnects on the error return as well as after reading.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed streamUri also ends up here, since MalformedURLException is an
            // IOException.
            listener.onError(streamUri, ERROR_CONNECTION);
            return;
        }

        // Parsing happens after the connection is closed and throws nothing, so it needs no try.
        TrackMetadata trackMetadata = parse(body);
        if (trackMetadata != null) {
            listener.onTrackMetadata(trackMetadata);
        } else {
            listener.onError(streamUri, ERROR_BAD_PAGE);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads the seven fields from the page with its HTML tags stripped, or returns null when they
     * are not there. The song title is the rest of the text after the sixth comma, so it may hold
     * commas itself.
     */
    private static TrackMetadata parse(String html) {
        // The HTML tags are stripped first and the text is split into at most seven parts.
        // "<body>5,1,9,100,7,128,Song, live</body>" gives 5 current listeners, online 1, peak 9,
        // max 100, 7 unique, bitrate 128 and the title "Song, live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not a status page.
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata trackMetadata = new TrackMetadata(fields[6].trim());
        try {
            // One field that is not a number, even an empty one, rejects the whole page.
            trackMetadata.currentListeners = Integer.parseInt(fields[0].trim());
            trackMetadata.online = Integer.parseInt(fields[1].trim());
            trackMetadata.peakListeners = Integer.parseInt(fields[2].trim());
            trackMetadata.maxListeners = Integer.parseInt(fields[3].trim());
            // The page's unique listeners are kept as totalListeners.
            trackMetadata.totalListeners = Integer.parseInt(fields[4].trim());
            trackMetadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return trackMetadata;
    }
}
