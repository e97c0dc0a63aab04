/*
 * Tests check the Audio461891 screen's context-menu paths that set a track as ringtone,
 * notification or alarm sound, and its two ways of sharing a track. Each test calls start() first,
 * which sets storage, media lengths and permissions and then opens the screen. SetRingtoneService
 * outcomes reach results as local broadcasts, and its start requests are read back from the shadow
 * application. The permission flows go through dialogs, the write-settings screen and storage
 * requests whose answers the test supplies, and refusals are checked by their toast text.
 */
package id.pritafen.sulingsunda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {

    /**
     * Actions of the set-sound broadcasts, in the order received.
     */
    final List<String> results = new ArrayList<>();
    Host host;
    Audio461891 screen;

    @After
    public void forgetPlaylist() {
        // The current playlist is static, so it is cleared here to keep it from leaking into the
        // next test.
        Audio461891_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the screen with storage mounted, allowed to write settings and storage or not. */
    void start(boolean canWriteSettings, boolean canWriteStorage) {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source is given an 800 ms length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        allowSettings(canWriteSettings);
        // Storage permission is granted only when asked for; otherwise the screen has to request
        // it.
        if (canWriteStorage) shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // The default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        screen = host.startScreen();
        host.deliver();
    }

    void allowSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings op appear denied for this app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Presses a button of the latest dialog, after checking its message. */
    void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling lets the screen act on the button before the next check.
        host.idle();
    }

    /** The next set-sound request that the screen started, or null. */
    Intent started() {
        Intent intent;
        // Started services of other classes are skipped. Each call uses up the queue up to the
        // request it returns, so a second call sees only later ones.
        while (((intent = shadowOf(host.app).getNextStartedService()) != null)
                && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) { }
        return intent;
    }

    void assertSetting(int type, String title) {
        Intent request = started();
        // A missing type extra reads as 0.
        assertEquals(type, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(title, ((AudioItem) request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
    }

    String stored(String setting) throws Exception {
        // The setting holds a content URI, and the bytes stored behind it are returned as text.
        try (InputStream in = screen.getContentResolver().openInputStream(
                Uri.parse(Settings.System.getString(screen.getContentResolver(), setting)))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void eachItemMakesTheTrackTheDefaultOfItsType() throws Exception {
        start(true, true);
        // Each row gives a menu label, the system setting it changes, the directory the file goes
        // to, and the media column that flags its kind. Row i uses track i, whose asset is
        // tone_(i+1).ogg.
        Object[][] kinds = {
                {R.string.audio_context_menu_ringtone, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {R.string.audio_context_menu_notification_sound, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        ContentResolver resolver = screen.getContentResolver();
        for (int i = 0; i < 3; i++) {
            TrackInfoTest.pick(screen, i, (Integer) kinds[i][0]);
            host.deliver();
            Uri sound = Uri.parse(Settings.System.getString(resolver, (String) kinds[i][1]));
            try (InputStream asset = screen.getAssets().open("tone_" + (i + 1) + ".ogg");
                 InputStream stored = resolver.openInputStream(sound);
                 Cursor row = resolver.query(sound, new String[] {(String) kinds[i][3],
                         MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null)) {
                // The stored sound must have the asset's exact bytes.
                assertArrayEquals(asset.readAllBytes(), stored.readAllBytes());
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                // The stored file's relative path starts with the directory for its kind.
                assertTrue(row.getString(1).startsWith((String) kinds[i][2]));
                assertEquals(screen.getResources().getStringArray(R.array.Audio461891_track_titles)[i], row.getString(2));
            }
        }
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_RINGTONE_SET,
                SetRingtoneService.ACTION_RINGTONE_SET), results);
    }

    @Test
    public void aRemoteFileIsDownloadedAndAFailedDownloadBroadcastsError() throws Exception {
        // Only /song.ogg is served, so the second item's download fails.
        HttpServer server = Host.serve("/song.ogg", "audio/ogg", "OggS song");
        start(true, true);
        TrackInfoTest.load(host, new String[] {Host.url(server, "/song.ogg"), "Song", "", "REMOTE_FILE"},
                new String[] {Host.url(server, "/gone.ogg"), "Gone", "", "REMOTE_FILE"});
        // The alarm setting is read first, so the test can show that the failed download leaves it
        // unchanged.
        String alarm = Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT);

        TrackInfoTest.pick(screen, 0, R.string.audio_context_menu_ringtone);
        TrackInfoTest.pick(screen, 1, R.string.audio_context_menu_alarm_sound);
        host.deliver();
        assertEquals("OggS song", stored(Settings.System.RINGTONE));
        assertEquals(alarm, Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));
        // The good download broadcasts a set, and the failed one broadcasts an error.
        assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR), results);
        server.stop(0);
    }

    @Test
    public void theWriteSettingsScreenGoesOnOnlyWhenItAllowed() {
        start(false, true);
        // First with the op still denied, then allowed; each round opens the write-settings screen
        // and returns.
        for (boolean allowed : new boolean[] {false, true}) {
            TrackInfoTest.pick(screen, 1, R.string.audio_context_menu_notification_sound);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:id.pritafen.sulingsunda", settings.intent.getDataString());
            allowSettings(allowed);
            // The result is cancelled in both rounds, so whether the screen goes on depends only
            // on the op mode.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        }
        // Only the allowed round starts a request, for Noon Tone as a notification.
        assertSetting(RingtoneManager.TYPE_NOTIFICATION, "Noon Tone");
        assertNull(started());

        allowSettings(false);
        TrackInfoTest.pick(screen, 1, R.string.audio_context_menu_notification_sound);
        // Declining the dialog opens no settings screen.
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    /** Answers the storage permission request that the screen made with the given request code. */
    void grant(int requestCode, int result) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the storage write permission may be requested.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void theStoragePermissionStepGoesOnOrDropsAsAnswered() {
        start(true, false);
        // A denied answer drops the request and a granted one goes on; the alarm path uses request
        // code 3.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            TrackInfoTest.pick(screen, 2, R.string.audio_context_menu_alarm_sound);
            grant(3, result);
        }
        assertSetting(RingtoneManager.TYPE_ALARM, "Evening Tone");
        assertNull(started());

        // Once a rationale is due, the screen asks through a dialog before it requests permission.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.pick(screen, 0, R.string.audio_context_menu_ringtone);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        TrackInfoTest.pick(screen, 0, R.string.audio_context_menu_ringtone);
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The ringtone path uses request code 1.
        grant(1, PackageManager.PERMISSION_GRANTED);
        assertSetting(RingtoneManager.TYPE_RINGTONE, "Morning Tone");
    }

    @Test
    public void refusalsTellWhy() {
        start(true, true);
        // With storage removed, the screen refuses before it asks for anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.pick(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage is available, so the alarm sound cannot be set.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, picking the ringtone item through the helper fails an assertion, so a
        // bare item in group 1 is sent to the handler directly.
        assertThrows(AssertionError.class, () -> TrackInfoTest.pick(screen, 0, R.string.audio_context_menu_ringtone));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Port 9 is only a placeholder address; live streams are refused before anything is
        // fetched.
        TrackInfoTest.load(host, new String[] {"http://127.0.0.1:9/live", "Radio", "", "LIVE_STREAM"});
        TrackInfoTest.pick(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // A screen that starts while the manager still loads has no playlist yet.
        host.app.getSharedPreferences(Audio461891_PlaylistManager.PLAYLIST_META_DATA_FILENAME, 0).edit()
                .putString(Audio461891_PlaylistManager.PLAYLIST_META_DATA_FIELD_STATUS, "LOADING").commit();
        RoboMenuItem notification = new RoboMenuItem(0);
        notification.setGroupId(2);
        host.startScreen().onContextItemSelected(notification);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothSharesSendWhatTheTrackIs() {
        start(true, true);
        String uri = "http://127.0.0.1:9/song.ogg";
        TrackInfoTest.load(host, new String[] {uri, "Song", "", "REMOTE_FILE"});
        AudioItem item = Audio461891_PlaylistManager.getCurrentPlaylist().getItem(0);
        // The current playlist's item is edited in place, so the context-menu share includes
        // album, artist and year.
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";

        TrackInfoTest.pick(screen, 0, R.string.audio_context_menu_share);
        assertSent("Listening to Song (Album, Artist, 2001) " + uri);

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertSent("Listening to Song " + uri);
    }

    void assertSent(String text) {
        // The share must be a plain-text ACTION_SEND whose text is exactly what was expected.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
