/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, keeping the seek
 * bar, time labels, title line and play/pause buttons in step with the local broadcasts that the
 * service sends. The playlist is either built at once from resource arrays or obtained from the
 * Audio461891_PlaylistManager service, which loads a saved JSON file or expands the tracks and
 * answers through broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat modes are
 * stored in a private preferences file and pushed both to the activity's playlist and to the
 * service's playlist. A context menu on each row can set the track as ringtone, notification or
 * alarm sound after a two-stage permission flow, share it, fetch its metadata into a dialog, or
 * control its cache entry. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so every service call here checks first that
 * audioService is not null.
 */
package id.pritafen.sulingsunda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import id.pritafen.sulingsunda.Playlist.RepeatMode;
import id.pritafen.sulingsunda.Playlist.ShuffleMode;

public class Audio461891 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.AdapterItemClickListener, TrackListAdapter.AdapterContextMenuListener {

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once through
     * AppUtils, and the share actions use it to build their fallback text.
     */
    int appNameResId = -1;
    private static boolean active = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and several places
     * compare it with the no_track string to decide whether a title from the service may overwrite
     * it.
     */
    private String statusText;

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio461891_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which restoreListPosition and saveListPosition use for the
     * scroll index.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("id.pritafen.sulingsunda.AudioActivity", MODE_PRIVATE);
    }

    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is no older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver call
     * startPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.LOAD", null, this, Audio461891_PlaylistManager.class);
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.FILENAME", "Audio461891_playlist.json");
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty starter playlist into the manager's current-playlist slot, then asks the
     * manager to expand the track resource arrays and save the result to the same JSON file.
     * Unlike the non-expandable path in onCreate, no tracks are added to the expander here; the
     * manager supplies them from the resource ids in the intent.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461891_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio461891/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.creatingClassName = getClass().getName();
        // The playlist is placed in the manager before the intent is sent, so the EXPAND request
        // finds id, modes and creating class already set.
        Audio461891_PlaylistManager.setCurrentPlaylist(expander.expand());
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461891_track_files);
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461891_track_titles);
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461891_track_descriptions);
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461891_track_types);
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.FILENAME", "Audio461891_playlist.json");
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        showRefreshIndicator();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on the first call and only swaps the playlist on later calls, then
     * scrolls back to the saved row. After that it handles autoplay: a track index from the
     * launching intent takes priority over the plain first-launch request, which plays track 0.
     * Playback starts only when the service is stopped, or paused on a different playlist, so a
     * track that is already playing or paused from this list is not interrupted. Example: the
     * intent carries AutoPlayTrack 3 and the service is stopped, so track 3 plays and both
     * requests are cleared.
     */
    private void refreshPlaylistAdapter() {
        // Returns when the list view has not been found yet, so no adapter can be attached.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461891));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service. Until then the flags stay set, and
        // onServiceConnected runs the same decision once the bind completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSameAs(servicePlaylist));

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared after one attempt even when nothing was played, so a later refresh
                // cannot restart the track.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSameAs(servicePlaylist));

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing left to clear.
                return;
            }
            // Reached after either autoplay branch, so both kinds of request are used up at once.
            autoPlayPending = false;
        }
    }

    /**
     * Toolbar refresh action. It is null until the options menu is built, and it stays null when
     * the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable. It decides whether the refresh menu item is kept, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open or about to open. It is saved, and a saved true
     * forces a fresh playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * True only on a fresh launch that did not come from the notification; it asks for track 0 to
     * play once the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays need the playlist manager's expansion; it selects the load or
     * expand path and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Shows a progress view in place of the refresh icon. If the menu is not built yet, it only
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a spinner that was requested earlier does not appear
     * when the menu is built later.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the service holds a playlist that isSameAs this screen's one, whatever its
     * playback state is. Most UI updates and every broadcast from the audio service are gated on
     * this test.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes at once.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as active; only a device that reports PHONE_TYPE_NONE (no
     * phone radio) is treated as unable to use a ringtone.
     */
    private boolean isTelephonyActive() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps exactly one of the two buttons visible. Pause shows only when the caller says playback
     * is running and the service holds this playlist; otherwise play shows. Both views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean forPlaying) {
        boolean isOurPlaylistPlaying = forPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (isOurPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isOurPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on each call because onStop drops the cached reference. With
     * this playlist in the service, it fills the bar, times and buttons from the service;
     * otherwise it resets everything to the idle "no track" look.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, there is no status, or the status is the "no track" text. This
                    // keeps an error message or a title set from a broadcast. playTrack and onStop
                    // null trackTitleView to force the refresh.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the service cannot report a position, so the bar and label show
                    // zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));

                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater chain, which reschedules itself
                    // only while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. Only user drags seek, and only
                // when this playlist is loaded in the service, but the time label follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Button state follows the service's real playing state, so a paused track shows
                // the play button.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // The rows are redrawn so none of them keeps a playing or paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared in onDestroy; null means no bound service, and every
     * use here checks for it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager that registers the three receivers in onStart and unregisters them
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds share text from a track. It is the title followed by album, artist and year in
     * parentheses (only the non-empty ones, joined by ", "), then a space and the uri when the
     * item has a shareable uri. With no title, only the uri is used, or an empty string. Example:
     * title "Lagu", album empty, artist "A", year "2001" gives "Lagu (A, 2001)". The result is
     * always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean addedAlbum = false;
                boolean addedArtist = false;
                boolean addedYear = false;

                if ((album != null) && (album.length() > 0)) {
                    addedAlbum = true;
                }

                if ((artist != null) && (artist.length() > 0)) {
                    addedArtist = true;
                }

                if ((year != null) && (year.length() > 0)) {
                    addedYear = true;
                }

                if (addedAlbum || addedArtist || addedYear) {
                    String details = title + " (";

                    if (addedAlbum) {
                        details += album;
                        if (addedArtist) details += ", " + artist;
                        if (addedYear) details += ", " + year;
                    } else if (addedArtist) {
                        details += artist;
                        if (addedYear) details += ", " + year;
                    } else if (addedYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                trackDescription = title;

            } else {
                String itemUri = item.uri;

                if ((itemUri != null) && (itemUri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Pending sound type for the permission flow: 1 ringtone, 2 notification, 3 alarm. -1 means
     * nothing is waiting.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position that goes with permissionRequestCode; -1 when nothing is waiting. Both are
     * reset together on every exit from the flow.
     */
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which are
     * used as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * Second stage of setting a sound, entered once writing system settings is allowed. With the
     * storage permission already granted, it maps 1, 2 or 3 to a RingtoneManager type and applies
     * it at once. Otherwise it asks for the permission, using the sound type as the request code
     * so that onRequestPermissionsResult knows which type to apply. When the system says a
     * rationale should be shown, a confirm dialog comes first.
     */
    private void setSoundAfterPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the stored sound type, which equals ringtoneType
                            // here.
                            ActivityCompat.requestPermissions(Audio461891.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Negative falls through to default, and both drop the pending
                            // request.
                            default: permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) { permissionRequestCode = -1; pendingTrackIndex = -1; }
                });

            } else {
                // Same request code scheme as the dialog path: the code is the sound type.
                ActivityCompat.requestPermissions(Audio461891.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Any value other than 1 to 3 applies nothing but still clears the pending state
            // below.
            switch (ringtoneType) {
                case 1: setRingtoneFromItem(position, android.media.RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFromItem(position, android.media.RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFromItem(position, android.media.RingtoneManager.TYPE_ALARM); break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First stage when writing system settings is not yet allowed: it explains why, then opens the
     * system Manage Write Settings screen for this package. The answer returns through
     * onActivityResult with REQUEST_WRITE_SETTINGS_CODE, which continues into
     * setSoundAfterPermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:id.pritafen.sulingsunda"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { permissionRequestCode = -1; pendingTrackIndex = -1; }
        });
    }

    /**
     * Both buttons share one listener, which switches on the button id; the cancel listener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Takes RingtoneManager type constants, not the 1 to 3 menu codes; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResource;
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE: nameResource = R.string.ringtone; break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION: nameResource = R.string.notification_sound; break;
            case android.media.RingtoneManager.TYPE_ALARM: nameResource = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResource);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, that the device has a phone radio. The
     * first check that fails shows a toast and stops. On success, the item, the playlist folder
     * and the type go to SetRingtoneService, which reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without a phone radio; only the
                    // ringtone type is refused.
                    if (!isTelephonyActive() && (ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.sulingsunda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.pritafen.sulingsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.sulingsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onUserLeaveHint() {}

    /**
     * Uri of the last live stream whose metadata came back empty. hasNewHtml uses it to avoid
     * querying that stream again, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * One toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Default tints until applyColorTheme computes real ones. Accent marks an active control;
     * secondary marks an inactive shuffle or repeat indicator.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Derives the tints from the color passed in. White means "use the theme": the toolbar theme's
     * background is read and a contrasting accent is computed from it. Any other color becomes the
     * accent directly. Secondary starts as the accent and is softened against the toolbar theme
     * background when that theme resolves. The computed colors are then applied to every control.
     * The local toolbarColor leaves the field of the same name untouched.
     */
    private void applyColorTheme(int newColor) {
        int toolbarColor = newColor;

        if (toolbarColor == android.graphics.Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            // If the theme attribute does not resolve (0), the accent keeps its earlier value.
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastingColor(toolbarColor);
            }
        } else {
            accentColor = toolbarColor;
        }

        secondaryColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            int toolbarBgColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarBgColor, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's own color with the tint while keeping its shape.
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. Every other mode sets the
     * shuffle drawable again with the secondary tint, so only the color tells the two states
     * apart.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: on this screen's playlist (reshuffled and
     * redrawn when turning shuffle on), on the service's copy, on the indicator and in
     * preferences. A toast follows only when a message is given, so the options menu can change
     * the mode without one.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // the service's copy is shuffled separately unless it is the same list
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name; getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a screen opened right after this call reads the
                // new mode.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS reuses the OFF icon and differs only by the accent
     * tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service keeps its own repeat mode, so it is set there as well as on this screen's
     * playlist before the indicator and preferences are updated.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop unbinds. onStart binds only when both flags are
     * false, and playTrack binds only when serviceBound is false, so one screen does not bind
     * twice.
     */
    private boolean bindRequested = false;

    /**
     * Runs when the audio service bind completes. It takes the service, refreshes the UI and
     * starts the blink if this playlist is paused there. Then it reconciles playlists: if the
     * service already holds a non-empty playlist that isSameAs this one, the screen adopts the
     * service's instance; if the service holds none, it is given this one. Last, it runs the same
     * autoplay decision as refreshPlaylistAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A blinking time label is the sign of a paused track.
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this both sides refer to one Playlist object, so index and shuffle
                        // order changed by either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setCachingEnabled(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service had no tracks, so it is given this screen's playlist as its
                    // starting content.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setCachingEnabled(false);
                }
                // As in refreshPlaylistAdapter, autoplay takes over only a stopped service, or a
                // paused one that holds a different playlist.
                boolean takeOver = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                if (autoPlayTrack >= 0) {
                    if (takeOver) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (takeOver) playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn once the service is known, because the effective modes can
            // fall back to the service's values.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService and bindRequested are left as they are.
            serviceBound = false;
        }
    };

    private AudioCacheApi pendingRequest;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Switches the cache to the shared file, then merges this screen's own cache file into
            // it and deletes that file.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio461891_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also drops any request that was waiting on it.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * The blinker toggles the current-time view and marks a paused track.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time label. The flag is applied first and flipped afterwards, so,
        // starting from false, the first tick hides the label and the second shows it again.
        @Override public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Visibility that the next blink tick applies; stopTimeBlink forces the label visible
     * regardless.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread with the activity; the track info callbacks post to it so that
     * dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the bar and label, then reschedules itself one second later
     * while the service is still playing. The chain ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Adapter callback for a row tap; negative positions are ignored.
     */
    @Override public void playTrackAt(final int position) {
        if (position < 0) return;

        playTrack(position);
    }

    /**
     * Makes a row the current track and starts it in the service. The item is looked up through
     * the adapter, so no adapter or no item means nothing plays, although the playlist's current
     * index has already moved. The service gets this screen's playlist and a play action with the
     * index. The UI then refreshes if bound, or a bind is started, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setCachingEnabled(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            audioIntent.putExtra("id.pritafen.sulingsunda.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Dropping the cached title view lets refreshPlaybackUi take the new title from the
            // service.
            trackTitleView = null;

            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                bindRequested = true;
                // Binds with the same play intent; the connection callback then refreshes the UI.
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Moves the playing position of the service's playlist over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is neither isEqualTo the current one nor isSameAs the new
        // one, the method returns and the service keeps what it has. Otherwise it carries over the
        // playing position: it keeps the service's index when that index still points at the
        // service's current item, and otherwise searches the new playlist for the current item,
        // first by item and then by uri. A found index is set on the new playlist, the playback
        // state is copied, and the service receives the new playlist. When the service holds no
        // playlist at all, it simply receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Switches for the context menu entries and the share action; all of them start enabled here.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Sets up the controls, list and saved state, then chooses how the playlist arrives: through
     * the manager for expandable tracks, or built at once from the resource arrays otherwise. A
     * load that the manager already has running is not started twice.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461891_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its layout file, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so RecyclerView can skip a full layout pass when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // True when track info was showing or being fetched, which forces a fresh playlist load below.
        boolean trackInfoActive = false;

        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time counts as active track info too.
            if (pendingTrackInfoItem != null) trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The earlier title is shown before any service state arrives.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only on a fresh launch. Recreation and notification launches leave
        // whatever the service is doing alone.
        autoPlayPending = (savedInstanceState == null) && !startedFromNotification;

        // When the manager is already loading for this screen, no second request is sent; the
        // result arrives through the receiver that onStart registers.
        if (!Audio461891_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461891_track_types, R.array.Audio461891_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is reused. The age limit is dropped to 0 while
                // track info is on screen or being fetched.
                long playlistMaxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoActive || (pendingTrackInfoItem != null)) {
                    playlistMaxAge = 0;
                }
                loadPlaylist(playlistMaxAge);

            } else {

                // Non-expandable tracks are built into a playlist synchronously, with no manager
                // round trip, and shown at once.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.id = "Audio461891/playlist_1";
                expander = expander.addTracks(this, R.array.Audio461891_track_files, R.array.Audio461891_track_titles, R.array.Audio461891_track_descriptions, R.array.Audio461891_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.creatingClassName = getClass().getName();
                playlist = expander.expand();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction come from the bundle, so they
            // are derived again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461891_track_types, R.array.Audio461891_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand that is still running keeps its spinner after recreation.
            if (Audio461891_PlaylistManager.isExpanding(this)) showRefreshIndicator();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // White selects the theme-derived colors until the toolbar swatch is ready.
        applyColorTheme(android.graphics.Color.WHITE);
    }

    /**
     * Marks that the instance is being carried over a configuration change; onPause clears the
     * mark.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Saved preference first; the playlist's mode, then the service's mode, then SEQUENTIAL apply
     * only when the preferences object is null. getSavedShuffleMode reads with a SEQUENTIAL
     * default, so it returns a non-null value whenever the preferences exist.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Same order as getEffectiveShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws for a stored name that is not a RepeatMode constant.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to the top when none is saved; it
     * runs after every adapter refresh.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) { layoutManager.scrollToPosition(index); }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION). When a
     * playlist exists, its player state name and current track index are saved in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager's static slot, then asks the manager to write it to the
     * JSON file; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.SAVE", null, this, Audio461891_PlaylistManager.class);
        intent.putExtra("id.pritafen.sulingsunda.PlaylistManager.extra.FILENAME", "Audio461891_playlist.json");
        Audio461891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches the transport and mode buttons; each branch that acts on the service does nothing
     * when the service is not bound.
     */
    @Override public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        // Play hands the service this screen's playlist and starts at its current index (0 when
        // there is no playlist). Unlike playTrack, it neither binds nor checks the adapter.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) { trackIndex = playlist.getCurrentIndex(); }
                audioIntent.putExtra("id.pritafen.sulingsunda.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("id.pritafen.sulingsunda.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise they only
            // move the highlighted current track in the list.
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a toast with the new state.
            ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getEffectiveRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Example: a
            // press while ONE_TRACK is active selects ALL_TRACKS and shows the "repeating all
            // songs" toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Encodes the action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and the track position in the item id; onContextItemSelected reads both back. The
     * track info entry needs a real item, and the ringtone entry needs a phone radio.
     */
    @Override public void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyActive()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id selects the action. Groups 11 to 19 cover
     * the per-row cache and playback actions: download and autoplay, download, cancel, play,
     * pause, stop, rewind and delete cache.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                {
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first, then setSoundAfterPermission
                        // checks storage access, so a sound is applied only after both stages
                        // pass.
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                case 2:
                {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                case 3:
                {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                case 4:
                {
                    if (shareAllowed) {
                        String trackDescription = "";

                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);

                            if (item != null) {
                                trackDescription = describeTrack(item);
                                // An empty description falls back to "listening to" plus the app
                                // name.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                }
                break;

                case 6:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // The item is stored before showDialog so that onPrepareDialog can
                            // find it and start the matching loading task.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                }
                break;
                // Download, then autoplay. A play intent for AudioService carries the index,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // playlist file. It is wrapped in a PendingIntent and passed to the cache download
                // as its autoplay intent. Live streams and non-downloadable items are skipped.
                case 11:

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system does not merge it with another
                            // pending intent of the same kind.
                            int autoplayRequestCode = RequestCodes.next();
                            String autoplayTitle = item.title;
                            Intent serviceIntent = new Intent("id.pritafen.sulingsunda.audio.action.PLAY", null, this, AudioService.class)
                                    .putExtra("id.pritafen.sulingsunda.extra.TRACK_INDEX", position)
                                    .putExtra("id.pritafen.sulingsunda.extra.PLAYER_TYPE", 0);
                            serviceIntent.putExtra("id.pritafen.sulingsunda.extra.PLAYLIST_ID", playlist.id);
                            serviceIntent.putExtra("id.pritafen.sulingsunda.extra.PLAYLIST_MANAGER_PREFIX", Audio461891_PlaylistManager.getActionPrefix());
                            if ((autoplayTitle != null) && !autoplayTitle.isEmpty()) {
                                serviceIntent.putExtra("id.pritafen.sulingsunda.extra.TITLE", autoplayTitle);
                            }
                            Intent playlistIntent = Audio461891_PlaylistManager.createLoadIntent(this, "Audio461891_playlist.json");
                            serviceIntent.putExtra("id.pritafen.sulingsunda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, autoplayRequestCode, serviceIntent, 0);

                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pi);
                                } else {
                                    // Without a bound cache service, the same download and
                                    // autoplay request is sent as a started-service intent.
                                    Intent cacheIntent =
                                            new Intent("id.pritafen.sulingsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                                    .putExtra("id.pritafen.sulingsunda.extra.FROM_URI", item.uri)
                                                    .putExtra("id.pritafen.sulingsunda.extra.AUTOPLAY", true)
                                                    .putExtra("id.pritafen.sulingsunda.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                break;

                case 12:

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                // Fallback intent for a plain download, with autoplay turned off.
                                Intent cacheIntent =
                                        new Intent("id.pritafen.sulingsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                                .putExtra("id.pritafen.sulingsunda.extra.FROM_URI", item.uri)
                                                .putExtra("id.pritafen.sulingsunda.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:

                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pause and stop apply only when the row is the current track of this playlist
                    // inside the service.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setCachingEnabled(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setCachingEnabled(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;

                // Rewind. The playing track seeks to 0 and its stored cache position is reset. Any
                // other track has only its stored position reset, which needs the bound cache
                // service. The list redraws only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("id.pritafen.sulingsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                                                .putExtra("id.pritafen.sulingsunda.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result arrives.
     */
    TrackInfoLoadingTask trackInfoTask;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Item whose info is being fetched. Null means no fetch or a cancelled one, which
     * trackInfoLoadingCanceled uses to drop late results.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Contents of the info dialog, saved and restored with the instance state so the dialog
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog, saved in onSaveInstanceState and
     * applied when the dialog is filled.
     */
    int trackInfoScrollY;

    /**
     * Shows live-stream metadata. Task state is cleared at once on the calling thread, and the
     * rest is posted to the main thread, where the progress dialog is replaced by the info dialog.
     * With metadata, the song title is appended to the item title after a blank line, and a block
     * of listener and bitrate figures fills the stream section. Artist, album and year stay blank
     * for streams.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String trackInfoShoutcast = "";
                    // Metadata is compared by reference with TrackMetadata.empty(); that case
                    // shows only the item's own title.
                    if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        final String NL = System.getProperty("line.separator");

                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        sb.append(getString((trackMetadata.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));

                        sb.append(NL);
                        sb.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.totalListeners));
                        sb.append(NL);
                        sb.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
                        sb.append(NL);
                        sb.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));

                        sb.append(NL);
                        sb.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    Audio461891.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio461891.this.trackInfoArtist = "";
                    Audio461891.this.trackInfoAlbum = "";
                    Audio461891.this.trackInfoYear = "";
                    Audio461891.this.trackInfoDescription = item.description;
                    Audio461891.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream that gave no metadata is remembered, so its page is not asked again.
                    if ((trackMetadata == TrackMetadata.empty()) && hasNewHtml(item.uri)) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last stream that gave no metadata. Example:
     * with lastBadHtml equal to the item's uri, it returns false, and onPrepareDialog shows the
     * basic info without a network query.
     */
    private boolean hasNewHtml(String newHtml) {
        return ((newHtml != null) && !newHtml.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are created once and reused until removeDialog. The progress dialog is
     * removed after each use, so every fetch gets a fresh one; onPrepareDialog runs on each
     * showDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear the flag, so saving state and
                            // updateTrackInfoView stop treating the dialog as open.
                            public void onClick(DialogInterface dialog, int whichButton) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; }})
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task, allowing interruption, and clears the pending
                    // item so that a result arriving late is dropped.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }});
                break;

            default: dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Fills the track info dialog's rows from the track info fields, hiding the rows that have
     * nothing to show.
     */
    void updateTrackInfoView() {
        // Works only while the dialog is flagged open and its view is inflated. Each optional row
        // (heading, divider, text) is shown when its string is non-empty and hidden otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (tv != null) {
                // A missing or empty title shows the "no title" text instead of a blank line.
                tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, restoring the position
                        // saved before recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty strings rather than nulls, so updateTrackInfoView hides every optional row and the
     * title falls back to the "no title" text.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A newly filled dialog starts at its top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Each showDialog(DIALOG_GET_TRACK_INFO) starts the fetch here. Live streams use the remote
     * task unless their uri is the last one that gave no metadata. Assets open a file descriptor,
     * prefixed with the playlist folder, and any other track reads its uri through the stream
     * task. When the asset cannot be opened, the basic item info is shown instead.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoView();
                break;

            case DIALOG_GET_TRACK_INFO:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            RemoteTrackInfoCompletionListener completionListener = new RemoteTrackInfoCompletionListener(item);
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(completionListener);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        LocalTrackInfoCompletionListener completionListener = new LocalTrackInfoCompletionListener(item);
                        boolean createdTask = false;
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(completionListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String assetPath = item.uri;
                                String playlistFolder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                                if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                assetTrackInfoTask.execute(getAssets().openFd(assetPath));
                                createdTask = true;
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(completionListener);
                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(item.uri);
                            createdTask = true;
                        }
                        if (!createdTask) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Audio461891.this.trackInfoTitle = item.title;
                                        Audio461891.this.trackInfoArtist = "";
                                        Audio461891.this.trackInfoAlbum = "";
                                        Audio461891.this.trackInfoYear = "";
                                        Audio461891.this.trackInfoDescription = item.description;
                                        Audio461891.this.trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * A null pending item means the fetch was cancelled or already answered. The progress dialog
     * is closed on the main thread, and true tells the caller to drop its result.
     */
    private boolean trackInfoLoadingCanceled() {
        boolean canceled = false;

        if (pendingTrackInfoItem == null) {
            canceled = true;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        showingTrackInfo = false;
                    }
                });
            }
        }

        return canceled;
    }

    /**
     * Receives metadata from the asset and stream tasks. The album line gains the genre in
     * parentheses and then the track number. Example: album "X", genre "Pop", track "3" give "X
     * (Pop): 3". Genre and number are dropped when the album is empty.
     */
    class LocalTrackInfoCompletionListener implements TrackInfoLoadingTask.CompletionListener {

        AudioItem item;

        LocalTrackInfoCompletionListener(AudioItem item) { this.item = item; }

        public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year, final String genre, final String trackNumber,
                                      final byte[] imageData) {
            if (!trackInfoLoadingCanceled()) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            // A missing tag falls back to the playlist item's title; missing
                            // artist and year become empty so their rows hide.
                            trackInfoTitle = ((title != null) ? title : item.title);
                            trackInfoArtist = (artist != null) ? artist : "";

                            String albumText;

                            if (album != null) {
                                albumText = album;
                            } else {
                                albumText = "";
                            }

                            if ((albumText.length() > 0) && (genre != null) && (genre.length() > 0)) {
                                albumText += " " + "(" + genre + ")";
                            }
                            if ((albumText.length() > 0) && (trackNumber != null) && (trackNumber.length() > 0)) {
                                albumText += ": " + trackNumber;
                            }
                            trackInfoAlbum = albumText;
                            trackInfoYear = (year != null) ? year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    class RemoteTrackInfoCompletionListener implements RemoteTrackInfoTask.CompletionListener {

        AudioItem item;

        RemoteTrackInfoCompletionListener(AudioItem item) { this.item = item; }

        /**
         * Forwards a remote result to showTrackInfo unless the fetch was cancelled.
         */
        public void onTrackInfoLoaded(TrackMetadata trackMetadata) {
            if (!trackInfoLoadingCanceled()) { showTrackInfo(item, trackMetadata); }
        }
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can return to it after
     * recreation or a later launch.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the fetch and dialog state read back in onCreate. The scroll offset is read from the
     * live view at save time.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // autoStart is decided against the playlist shown before the replacement: the service
            // has none, or it holds the same playlist. The loaded playlist then takes the
            // effective modes in place of whatever the file held, is synced with the service,
            // shown, saved back and, when autoStart is true, given to the service.
            if ("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStart = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || currentPlaylist.isSameAs(playlist)) {
                        autoStart = true;
                    }
                }

                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio461891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    savePlaylist();
                    if (autoStart && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported that no saved playlist was loaded, so the tracks are
                // expanded afresh.
                Audio461891.this.startPlaylistExpand();

            } else if ("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a loaded playlist, except that there is no save here, because the
                // expand request already asked the manager to save after expanding.
                boolean autoStart = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || currentPlaylist.isSameAs(playlist)) {
                        autoStart = true;
                    }
                }

                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio461891_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (autoStart && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshIndicator();

            } else if ("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("id.pritafen.sulingsunda.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:

                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored while the service
     * holds another playlist, so playback from elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;

            AudioService.PlaybackState playbackState;

            if ("id.pritafen.sulingsunda.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.pritafen.sulingsunda.extra.STATE");

                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A new track is preparing: its title shows, the pause button appears,
                    // blinking stops and the time returns to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // A full refresh also starts the once-a-second progress chain.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;

                    // The bar and time reset. The title is blanked unless it already reads "no
                    // track", which is kept as it is.
                    case Stopped:
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                        default: break;
                }
                // Rows redraw after every state change so the playing marker follows the track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.sulingsunda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("id.pritafen.sulingsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("id.pritafen.sulingsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("id.pritafen.sulingsunda.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While stopped, a real status is blanked instead,
                // the same rule as the Stopped case above.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        playbackState = audioService.getPlaybackState();
                        if ((playbackState == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("id.pritafen.sulingsunda.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.pritafen.sulingsunda.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("id.pritafen.sulingsunda.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Stops blinking only when the time view is known, and leaves the label visible so it is not
     * stuck hidden in the middle of a blink.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the refresh checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Binds the audio service once, registers the three local receivers (each only when not
     * already registered) and refreshes the controls. onStop undoes each step.
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action is used only to bind; playback itself is started by play actions
            // elsewhere.
            Intent audioIntent = new Intent("id.pritafen.sulingsunda.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("id.pritafen.sulingsunda.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("id.pritafen.sulingsunda.broadcast.STATE_CHANGED");

            audioFilter.addAction("id.pritafen.sulingsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("id.pritafen.sulingsunda.broadcast.POSITION_CHANGED");
            audioFilter.addAction("id.pritafen.sulingsunda.broadcast.TRACK_CHANGED");
            audioFilter.addAction("id.pritafen.sulingsunda.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("id.pritafen.sulingsunda.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("id.pritafen.sulingsunda.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving one, cancels any cache
     * sync, releases the service bind, unregisters the receivers and drops cached views.
     */
    @Override public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio461891_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true); cacheSyncTask = null;
        }

        // A requested bind is released even while pending or after a disconnect. Clearing
        // bindRequested together with serviceBound lets onStart bind again next time.
        if (bindRequested) { unbindService(playerConnection); serviceBound = false; bindRequested = false; }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // Dropping these references makes the next refresh look the views up again.
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item so that no callback tries to
     * show a dialog during teardown.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share action always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // this point is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus so they match the effective
     * modes each time the menu opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                item = subMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                    // OFF and any unknown mode both check the "off" entry.
                    default: id = R.id.repeat_mode_off; break;

                    case ONE_TRACK: id = R.id.repeat_mode_single; break;

                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Refresh saves the list position and then expands again. Share describes the
     * service's current track when it is prepared, and otherwise the playlist's current item. The
     * shuffle entries leave handled false, so the base class also sees them, while the repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
            saveListPosition();
            startPlaylistExpand();
            handled = true;
            break;

            case R.id.goto_current_track:
            // Scrolls to the current track only when the playlist has a valid current index;
            // otherwise a toast says there is none.
            if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

            case R.id.stop:

            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            handled = true;
            break;

            case R.id.share: {
                String trackDescription = "";
                Intent intent;

                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && item.hasShareableUri()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += item.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Nothing to describe, so the text falls back to "listening to" plus the app name.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
            }
            handled = true;
            break;

            case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;

            case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;

            case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        if (!handled) { handled = super.onOptionsItemSelected(menuItem); }
        return handled;
    }

    /**
     * Coming back to an expandable playlist, the manager's saved status decides the next step:
     * EXPANDED expands again, SAVED reloads the file with a one-day age limit, and any other
     * status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio461891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * service is playing. It returns whether any record changed, so onPostExecute redraws the list
     * only when needed and not after a cancel.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461891 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            boolean anyChanged = (Boolean)result;

            if (!isCancelled() && anyChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queueingEnabled = CacheSettings.isQueueingEnabled();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSameAs(servicePlaylist);
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked cached loses that mark when caching is off or
                                // its file is gone. A DOWNLOADED record becomes cached if its file
                                // exists and is reset to NONE otherwise; both outcomes count as a
                                // change.
                                if (cacheItem.cached) {
                                    boolean resourceAvailable = (cachingEnabled && (activity.cacheService != null) &&
                                            (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                            new File(activity.cacheService.getItemPath(cacheItem.filename)).exists());

                                    if (!resourceAvailable) {
                                        activity.cacheService.setItemCached(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean resourceAvailable = (cachingEnabled && (activity.cacheService != null) &&
                                            (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                            new File(activity.cacheService.getItemPath(cacheItem.filename)).exists());

                                    if (resourceAvailable) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // With queueing on, queued downloadable items that are not live
                                // streams are sent to download again.
                                if (queueingEnabled && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING) ||
                                        (cacheStatus == CacheItem.Status.STREAMING)) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The service's current item gets its live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and playback statuses are left
                    // alone.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean resourceAvailable = (cachingEnabled && (activity.cacheService != null) &&
                                            (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                            new File(activity.cacheService.getItemPath(cacheItem.filename)).exists());
                                    if (!resourceAvailable) {
                                        activity.cacheService.setItemCached(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean resourceAvailable = (cachingEnabled && (activity.cacheService != null) &&
                                            (cacheItem.filename != null) && (cacheItem.filename.length() > 0) &&
                                            new File(activity.cacheService.getItemPath(cacheItem.filename)).exists());
                                    if (resourceAvailable) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }

                        }
                    }
                }
            }

            return anyChanged;
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * A non-white toolbar background also colors the controls bar. The toolbar text color then
     * sets the accent, with white meaning that the theme colors are used.
     */
    @Override protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
        if (toolbarBgColor != android.graphics.Color.WHITE) {
            toolbarColor = toolbarBgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(toolbarTextColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.sulingsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.pritafen.sulingsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Return from the system write-settings screen. If access is now allowed and a request is
     * still waiting, the flow moves on to the storage permission stage with the stored type and
     * index; otherwise the waiting request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_CODE:
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundAfterPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;

            default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types set in setSoundAfterPermission and map to the
     * RingtoneManager types. Nothing is applied on denial, and the pending state is cleared after
     * every result, including codes passed on to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

}
