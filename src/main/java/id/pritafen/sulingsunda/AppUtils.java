/*
 * Static helpers: the app's display name, falling back to the package name, and the whole text of
 * one of the app's private files.
 */
package id.pritafen.sulingsunda;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the application's label.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        // A resource id of 0 names no string, so the package name stands in.
        return (appNameResId != 0) ? context.getString(appNameResId) : context.getPackageName();
    }

    /**
     * The whole of one of the app's private files, read as UTF-8 text.
     */
    static String readPrivateFile(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decoding only after every chunk is gathered keeps a multi-byte character that is split
        // across two reads whole.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
