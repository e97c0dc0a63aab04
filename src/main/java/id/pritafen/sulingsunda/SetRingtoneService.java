package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: stores a copy in the shared
 * folder for that kind of sound, registered with the media store as such a sound, and sets it as
 * the default, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "id.pritafen.sulingsunda.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "id.pritafen.sulingsunda.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "id.pritafen.sulingsunda.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "id.pritafen.sulingsunda.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "id.pritafen.sulingsunda.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra, the track becomes the phone ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        // A missing item skips straight to the ERROR broadcast.
        if (item != null) {
            try {
                Uri uri = storeTrack(item, folder, ringtoneType);
                // A media store that refuses the entry leaves set false, so ERROR is broadcast.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                // The track could not be read or stored, or the media store or the settings
                // refused it: nothing is set.
                e.printStackTrace();
            }
        }

        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
        // to be in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast: only receivers in this process hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder of its kind of sound, under the last segment of its
     * URI, registered with the media store, and returns its media store URI, or null when the
     * media store refuses it. An asset lies in the playlist's folder, as the screen opens it.
     */
    private Uri storeTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        // The copy takes the URI's last segment as its name, so a track at .../songs/tune.mp3 is
        // stored as tune.mp3.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String directory = getSoundDirectory(ringtoneType);

        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : fileName);
        // Guessed from the extension; null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        // A type other than these three sets no flag but is still stored in the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        // Set only for a remote track, so the finally knows whether to disconnect.
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            String assetPath = item.uri;
            // A null or empty folder means the asset lies at the root of the assets.
            if ((folder != null) && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            // A URI whose connection is not HTTP throws ClassCastException here, which
            // onHandleIntent reports as ERROR.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }

        // The input is opened before the try, so the finally closes it on every path from here,
        // including a refused insert.
        try {
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With scoped storage the media store names the file in the shared folder itself
                // and refuses a path from the app; the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // For example, Ringtones for a ringtone.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert leaves nothing to write; null is returned and the input is
                // closed unread.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                // Before Q the app writes the file itself and then registers its path.
                File sharedFolder = Environment.getExternalStoragePublicDirectory(directory);
                if (!sharedFolder.isDirectory() && !sharedFolder.mkdirs()) {
                    throw new IOException("Cannot create " + sharedFolder);
                }
                File file = new File(sharedFolder, fileName);
                // A file of the same name in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            return uri;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes the output but not the input, which the caller owns.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getSoundDirectory(int ringtoneType) {
        // Any type other than notification or alarm goes to the ringtones folder.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }
}
