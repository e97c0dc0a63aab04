/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService, one queued
 * intent at a time on its worker thread, while cancel requests are also caught early on the main
 * thread in onStartCommand. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so other components can poll progress through the static readStatus,
 * isLoading, isExpanding and isSaving helpers. Results reach listeners as local broadcasts, and
 * the active playlist is kept in a static field shared with callers and with AudioService.
 * Expanding works on whatever playlist a prior load or setCurrentPlaylist left there, so a load
 * normally precedes an expand or save.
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

import id.pritafen.sulingsunda.Playlist.Expander;
import id.pritafen.sulingsunda.Playlist.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461891_PlaylistManager extends IntentService {
    /**
     * Used only when a load intent carries no max-age extra; a value of zero or less in that extra
     * turns the age check off entirely.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    static final String ACTION_LOAD = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "id.pritafen.sulingsunda.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.sulingsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "id.pritafen.sulingsunda.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.sulingsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "id.pritafen.sulingsunda.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The PLAYLIST_* and ERROR actions are outgoing local broadcasts; the LOAD, SAVE, EXPAND and
     * CANCEL actions above are incoming service requests.
     */
    static final String ACTION_PLAYLIST_LOADED = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "id.pritafen.sulingsunda.Audio461891.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file holding the persisted status, which lets status survive
     * this short-lived service instance.
     */
    static final String PLAYLIST_META_DATA_FILENAME = "id.pritafen.sulingsunda.Audio461891.PlaylistManager";
    static final String PLAYLIST_META_DATA_FIELD_STATUS = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy and by broadcastError,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread but cancelled from onStartCommand and onDestroy on the main thread,
     * so these references must be visible across threads.
     */
    private volatile Loader loader;
    private volatile Expander expander;
    /**
     * Set by onStartCommand and checked by onHandleIntent; it stays true for the rest of this
     * service instance once a cancel arrives.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the loaded playlist outlives the service instance and a later EXPAND or SAVE
     * intent, handled by a new instance, can still reach it.
     */
    private static Playlist currentPlaylist;

    public Audio461891_PlaylistManager() {
        super("Audio461891_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit, so a playlist built this
     * way is accepted however old its cache is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio461891_PlaylistManager.class);
        intent.putExtra(Audio461891_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status a running or finished service persisted; returns UNKNOWN when the
     * preference file has no status entry yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PLAYLIST_META_DATA_FILENAME, Context.MODE_PRIVATE
        );

        if (preferences != null && preferences.contains(PLAYLIST_META_DATA_FIELD_STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name, so only setStatus should write this field.
            status = PlaylistStatus.valueOf(
                    preferences.getString(PLAYLIST_META_DATA_FIELD_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ constant, but not of the EXTRA_ keys, which lack the
     * Audio461891 segment.
     */
    public static String getActionPrefix() {
        return "id.pritafen.sulingsunda.Audio461891.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio461891_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the cache age
     * is acceptable; otherwise returns null and, for exceptions or staleness, records why in the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Loader();
        if (  loader != null ) {
            PlaylistStatus status;
            try {
                // Taken before the load so the time spent reading the file does not count toward
                // the cache age.
                long currTime = System.currentTimeMillis();

                loader.load(this, filename);

                if ( !loader.isCancelled() && !loader.isFailed() ) {
                    // Example: with a one-day limit of 86,400,000 ms and a cache written two hours
                    // earlier, age is 7,200,000 and the playlist is FRESH; a cachedAt later than
                    // the current time gives a negative age and falls to STALE.
                    long age = currTime - loader.cachedAt;
                    if ( maxAgeMillis <= 0 ) {
                        // no age limit
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else if ( age >= 0 && age <= maxAgeMillis ) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale cache yields a null playlist, so onHandleIntent sends
                        // PLAYLIST_NOT_LOADED carrying STALE as the status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status =  PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status =  PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching storage; on success it
     * broadcasts PLAYLIST_SAVED, on an IOException it broadcasts ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Wraps the given playlist so its save logic can serialize it; this replaces any loader
        // left from an earlier load.
        loader = new Loader(playlist);
        if ( loader != null ) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every state change goes through here so the field and the persisted copy agree; commit
     * writes synchronously, so polling callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PLAYLIST_META_DATA_FIELD_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String fieldName, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_META_DATA_FILENAME, Context.MODE_PRIVATE
        );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString(fieldName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error detail, so callers must call setStatus before
     * this to report the right cause; null filename or ID extras are simply left out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistID != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio461891_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and below as saving, since an expand may finish with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance; every broadcast method relies on this being set before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to complete so the playlist file is not cut off midway; loads and
        // expansions are cancelled when the service is torn down.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
                loader.state = Loader.LoadState.CANCELLED;
            }
        }
        if ( expander != null && (expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            String action = intent.getAction();

            if ( Audio461891_PlaylistManager.ACTION_LOAD.equals(action) ) {
                // Status is set before validation so that isLoading reports true immediately, and
                // so an empty filename is reported with ERROR_LOADING rather than a prior state.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio461891_PlaylistManager.EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0 instead.
                long maxStaleAgeMilliSecs = intent.getLongExtra(
                        Audio461891_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio461891_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
                );
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxStaleAgeMilliSecs);

                // Cancellation wins over a successful result, so a playlist loaded just before a
                // cancel is still reported as CANCELLED_LOADING and not stored.
                if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ( playlist != null ) {
                    Intent intentMsg = new Intent();
                    intentMsg.setAction(ACTION_PLAYLIST_LOADED);
                    intentMsg.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    Audio461891_PlaylistManager.currentPlaylist = playlist;

                    intentMsg.putExtra(Audio461891_PlaylistManager.EXTRA_FILENAME, filename);
                    intentMsg.putExtra(Audio461891_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentMsg);
                } else {
                    Intent intentMsg = new Intent();
                    intentMsg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentMsg.addCategory(Intent.CATEGORY_DEFAULT);

                    // Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader itself failed.
                    intentMsg.putExtra(Audio461891_PlaylistManager.EXTRA_STATUS, status.name());
                    intentMsg.putExtra(Audio461891_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentMsg);
                }

            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio461891_PlaylistManager.getCurrentPlaylist();
                if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each array ID defaults to 0 when the extra is absent, which is not a valid
                    // resource, so callers need to supply all four IDs for getStringArray to
                    // succeed.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(Audio461891_PlaylistManager.EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expansion itself succeeds.
                    if ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) {
                        saveAfterExpanding = true;
                    }

                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ( playlist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            expander = new Expander(playlist.id, playlist.title);
                            if ( expander != null ) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copying the playback position, index, count and repeat mode lets
                                // the expanded playlist resume where the current one was.
                                expander.trackCount = playlist.trackCount;
                                expander.currentPosition = playlist.currentPosition;
                                expander.currentIndex = playlist.currentIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }
                    // A cancel can arrive during addTracks or expand. In that case any expanded
                    // result is discarded and the current playlist is kept.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if ( expandedPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before
                        // listeners receive PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent intentMsg = new Intent();
                        intentMsg.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentMsg.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio461891_PlaylistManager.currentPlaylist = expandedPlaylist;

                        intentMsg.putExtra(Audio461891_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentMsg);

                        // The optional save runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then a separate PLAYLIST_SAVED or ERROR.
                        if ( saveAfterExpanding ) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again on valid input, or overwrites this with
                // ERROR_SAVING when there is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if ( ACTION_CANCEL.equals(action) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits behind the intent being processed; this lets a cancel interrupt a load or expand
        // already underway.
        if ( intent != null ) {
            if ( ACTION_CANCEL.equals(intent.getAction()) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Loader.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
