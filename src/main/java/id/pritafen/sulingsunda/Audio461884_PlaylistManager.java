/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in a field
 * and in a private SharedPreferences file, so other components can check progress through the
 * static isLoading, isExpanding and isSaving helpers. A load reads a cached playlist through
 * Playlist.Loader and can reject it by age. An expand builds a new playlist from the current one
 * plus four string-array resources, and can save it afterwards. Expand and save both start from
 * the static currentPlaylist, so a load or expand must come first, and cancel requests are caught
 * in onStartCommand on the main thread.
 */
package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461884_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix; the extra keys and the preferences
     * file use their own fixed strings.
     */
    private static final String ACTION_PREFIX = "id.pritafen.sulingsunda.Audio461884.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Key under which putStatus stores the status name in PREFS_FILE and getStoredStatus reads it
     * back.
     */
    private static final String STATUS = "STATUS";
    private static final String EXTRA_STATUS = "id.pritafen.sulingsunda.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME = "id.pritafen.sulingsunda.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_FILE = "id.pritafen.sulingsunda.Audio461884.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Maximum cache age for ACTION_LOAD; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    private static final String MAX_AGE_MILLISECS = "id.pritafen.sulingsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "id.pritafen.sulingsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread, hence volatile.
     */
    private volatile Playlist.Loader playlistLoader = null;
    private volatile Playlist.Expander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so it holds for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which IntentService runs before any intent is handled; every broadcast
     * goes through it.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    public Audio461884_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio461884_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns the age check off, so a cached copy of any age is accepted;
     * the one-day default in onHandleIntent applies only to intents without this extra.
     */
    static Intent getLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio461884_PlaylistManager.class);

        loadIntent.putExtra(Audio461884_PlaylistManager.FILENAME, filename);
        loadIntent.putExtra(Audio461884_PlaylistManager.MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. The stored string goes through valueOf, so it
     * must be the name of a PlaylistStatus constant, which is what putStatus writes.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(Audio461884_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audio461884_PlaylistManager.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio461884_PlaylistManager.STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStoredStatus(contextWrapper);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns null when the loader is cancelled or failed, the copy is stale, or an IOException
     * occurs. Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING; a cancelled or failed load leaves the
     * status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel this load while it runs.
        playlistLoader = new Playlist.Loader();

        if (playlistLoader != null) {
            try {
                // Taken before load runs, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // With maxAgeMillis 5000 and now 10000: cachedAt 4000 gives age 6000, STALE;
                    // cachedAt 12000 gives -2000, also STALE; cachedAt 7000 gives 3000, FRESH.
                    long age = now - playlistLoader.cachedAt;

                    // A positive max age rejects copies that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist even when the request then
                        // ends as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own status and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.Loader(playlist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the field, read by broadcastError and onDestroy, in step with the stored copy read by
     * getStoredStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(Audio461884_PlaylistManager.STATUS, status);
    }

    /**
     * The status extra comes from the field, so setStatus must run before this method for the
     * broadcast to carry the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio461884_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio461884_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(Audio461884_PlaylistManager.FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Audio461884_PlaylistManager.PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio461884_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio461884_PlaylistManager.FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the following broadcast is
     * sent.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this
                .getSharedPreferences(Audio461884_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so the stored status shows the load even when it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio461884_PlaylistManager.FILENAME);
                // Without this extra the maximum age is one day.
                long maxAgeMillis = intent.getLongExtra(Audio461884_PlaylistManager.MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                playlist = this.loadPlaylist(filename, maxAgeMillis);

                // Any cancel flag counts, including one set by a cancel request that arrived while
                // loadPlaylist was running.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(Audio461884_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before the broadcast so receivers that call getCurrentPlaylist get
                    // this playlist.
                    currentPlaylist = playlist;
                    result.putExtra(Audio461884_PlaylistManager.FILENAME, filename);
                    result.putExtra(Audio461884_PlaylistManager.PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(result);
                } else {
                    Intent result = new Intent();
                    result.setAction(Audio461884_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when
                    // the loader failed without an exception.
                    result.putExtra(Audio461884_PlaylistManager.EXTRA_STATUS, status.name());
                    result.putExtra(Audio461884_PlaylistManager.FILENAME, filename);

                    localBroadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist original = currentPlaylist;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Kept so error broadcasts after expansion still name the original playlist.
                String originalPlaylistId = original.id;
                // All four array IDs default to 0, so callers must supply each one; every one is
                // passed to getStringArray below.
                int filesResId = intent.getIntExtra(Audio461884_PlaylistManager.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio461884_PlaylistManager.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio461884_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio461884_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio461884_PlaylistManager.FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(Audio461884_PlaylistManager.SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, original.id);
                    playlist = null;
                } else if (original == null) {
                    playlist = null;
                } else {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        playlistExpander = new Playlist.Expander(
                                original.id, original.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Besides the id and title given to the constructor, these four fields
                            // are copied from the original before the resource tracks are added
                            // and expand() builds the result.
                            playlistExpander.creator = original.creator;
                            playlistExpander.info = original.info;
                            playlistExpander.annotation = original.annotation;
                            playlistExpander.image = original.image;
                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .expand();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                } else if (playlist != null) {
                    // Status, AudioService, currentPlaylist and the broadcast all come before the
                    // optional save, so receivers see EXPANDED and the new playlist before any
                    // SAVING status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    Intent result = new Intent();
                    result.setAction(Audio461884_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    result.putExtra(Audio461884_PlaylistManager.PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(result);

                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With nothing loaded or expanded yet, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                String filename = intent.getStringExtra(Audio461884_PlaylistManager.FILENAME);

                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Intentionally blank.
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel right away instead of waiting behind the queued work
        if (intent != null && ACTION_CANCEL.equals(intent
                .getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Ends the service; onDestroy then checks the loader and expander again.
            this.stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
