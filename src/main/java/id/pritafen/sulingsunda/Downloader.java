package id.pritafen.sulingsunda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI to a file over HttpURLConnection, reporting progress to a Callback that may stop
 * it. A download that fails or is stopped leaves no file behind.
 */
final class Downloader {

    interface Callback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP status other than 2xx, or a media type (parameters left out) in
     * unacceptableMimeTypes, such as an HTML error page served in place of a track, is an
     * IOException whose message says which.
     */
    static void download(String uri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            // A status of 204 passes; 304, 404, and the -1 of a response that is not valid HTTP
            // (-1 / 100 = 0) all throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For "audio/mpeg; charset=x" this gives "audio/mpeg", compared without regard to
                // case.
                String mediaType = contentType.split(";", 2)[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mediaType + " for " + uri);
                    }
                }
            }

            // An unknown length is passed as 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));

            File parent = toFile.getParentFile();
            if (parent != null) {
                // If mkdirs fails, FileOutputStream throws FileNotFoundException, an IOException.
                parent.mkdirs();
            }

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                // The callback's buffer size must be above 0.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                boolean stopped = false;
                boolean end = false;
                while (!end && !stopped) {
                    // The buffer is filled before progress is reported, so progress comes once a
                    // buffer and not once a network read.
                    int filled = 0;
                    while (filled < buffer.length) {
                        int count = in.read(buffer, filled, buffer.length - filled);
                        // At the end of the stream, a partly filled last buffer is still written
                        // below.
                        if (count < 0) {
                            end = true;
                            break;
                        }
                        filled += count;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        progressBytes += filled;
                        // A stop is checked only after each full buffer, and it leaves complete
                        // false.
                        stopped = callback.onProgress(progressBytes);
                    }
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // Runs on an exception as well as on a stop, so the partial file is removed either
                // way.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
