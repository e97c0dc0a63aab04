package id.pritafen.sulingsunda;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Downloads a URI to a file over HttpURLConnection. TODO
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

    static void download(String uri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        // TODO
    }
}
