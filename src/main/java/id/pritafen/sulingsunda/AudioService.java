package id.pritafen.sulingsunda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. Started intents and the bound calls drive it, and it tells
 * the screen what it does through local broadcasts. While a track plays it runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stored by name in saved playlists and read back with valueOf, so renaming a constant makes
     * saved lists fail to load.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "id.pritafen.sulingsunda.audio.action.START";
    static final String ACTION_PLAY = "id.pritafen.sulingsunda.audio.action.PLAY";
    static final String ACTION_PAUSE = "id.pritafen.sulingsunda.audio.action.PAUSE";
    static final String ACTION_STOP = "id.pritafen.sulingsunda.audio.action.STOP";
    static final String ACTION_PREVIOUS = "id.pritafen.sulingsunda.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "id.pritafen.sulingsunda.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "id.pritafen.sulingsunda.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "id.pritafen.sulingsunda.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "id.pritafen.sulingsunda.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "id.pritafen.sulingsunda.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "id.pritafen.sulingsunda.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "id.pritafen.sulingsunda.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "id.pritafen.sulingsunda.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "id.pritafen.sulingsunda.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "id.pritafen.sulingsunda.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "id.pritafen.sulingsunda.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "id.pritafen.sulingsunda.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "id.pritafen.sulingsunda.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "id.pritafen.sulingsunda.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "id.pritafen.sulingsunda.broadcast.ERROR";

    static final String AUDIO_PLAYBACK_NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * startForeground does not take 0 as an id, and a resource id is never 0.
     */
    private static final int AUDIO_PLAYBACK_NOTIFICATION = R.id.audio_playback_notification;

    /**
     * The running instance, so the playlist managers' static hooks can reach it. Set in onCreate,
     * cleared in onDestroy, only touched on the main thread.
     */
    private static AudioService runningService;

    /**
     * The screen resets it before each play request; the service only counts failed tracks, and
     * gives up once every track of the playlist has failed.
     */
    public int errorCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean cachingEnabled;
    private int playerType;

    // A play request for a playlist the service does not hold waits here until that list arrives.
    private String requestedPlaylistId;
    /**
     * -1 means no index was given; play then falls back to the playlist's current track, or the
     * first.
     */
    private int requestedTrackIndex = -1;
    private String requestedTitle;

    String getPlayAction() { return ACTION_PLAY; }
    String getPauseAction() { return ACTION_PAUSE; }
    String getStopAction() { return ACTION_STOP; }
    String getPreviousAction() { return ACTION_PREVIOUS; }
    String getNextAction() { return ACTION_NEXT; }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    AudioItem getCurrentItem() { return currentItem; }
    PlaybackState getPlaybackState() { return state; }
    boolean isPlaying() { return state == PlaybackState.Playing; }
    boolean isPaused() { return state == PlaybackState.Paused; }
    boolean isStopped() { return state == PlaybackState.Stopped; }
    boolean isPrepared() { return prepared; }
    boolean isStreaming() { return (currentItem != null) && currentItem.type.isLiveStream(); }
    /**
     * -1 from release until onPrepared, so callers never query a player that is not ready.
     */
    int getDuration() { return prepared ? player.getDuration() : -1; }
    int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /**
     * POSITION_CHANGED follows once the player has got there, in onSeekComplete.
     */
    void seekTo(int position) {
        if (prepared) {
            // Before prepare the seek is dropped, and no POSITION_CHANGED is sent.
            player.seekTo(position);
        }
    }

    String getNowPlayingText() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setCachingEnabled(boolean enabled) { cachingEnabled = enabled; }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist. The running
     * service takes it on the main thread if it was waiting for that playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // The service may have stopped between the post and the run; the list is then
                // dropped.
                if (runningService != null) {
                    runningService.takePlaylist(playlist, false);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread once it has expanded a playlist. The
     * running service takes it when it holds, or waits for, a playlist with that id.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (runningService != null) {
                    runningService.takePlaylist(playlist, true);
                }
            }
        });
    }

    /**
     * Any other list is dropped: only a waited-for id starts playback, and only an expanded copy
     * of the held list replaces it.
     */
    private void takePlaylist(Playlist newPlaylist, boolean expanded) {
        if ((newPlaylist == null) || (newPlaylist.id == null)) return;

        if (newPlaylist.id.equals(requestedPlaylistId)) {
            // The kept index is checked against the kept title, since the list may have changed
            // since the request was made.
            int index = requestedTrackIndex;
            if (requestedTitle != null) {
                // An index of -1 or out of range goes straight to the title search.
                AudioItem item = newPlaylist.isValidIndex(index) ? newPlaylist.getItem(index) : null;
                if ((item == null) || !requestedTitle.equals(item.title)) {
                    // The first match by title wins. With no match, the kept index is used as it
                    // is, and play ignores one that is out of range.
                    for (int i = 0; i < newPlaylist.size(); ++i) {
                        if (requestedTitle.equals(newPlaylist.getItem(i).title)) {
                            index = i;
                            break;
                        }
                    }
                }
            }
            // Cleared before playing, so a later load of the same id does not restart playback.
            requestedPlaylistId = null;
            requestedTrackIndex = -1;
            requestedTitle = null;
            setPlaylist(newPlaylist);
            play(index);
        } else if (expanded && (playlist != null) && newPlaylist.id.equals(playlist.id)) {
            // The manager carries over the index from before expanding; the playing track's own
            // index in the new list is the current one.
            int index = (currentItem != null) ? newPlaylist.indexOfItem(currentItem) : -1;
            if (index != -1) newPlaylist.setCurrentIndex(index);
            // setState writes only to the held list, so the new one is given the state here.
            newPlaylist.playerState = state;
            setPlaylist(newPlaylist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from API 26; before that the builder ignores the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_PLAYBACK_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this instance.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder.
        return new ServiceBinder<>(this);
    }

    /**
     * START only brings the service up for a bind; the other actions act on the player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                // A request without a type keeps the type of the one before it.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A different id waits for that list to load. A missing or equal id plays from the
                // list already held.
                if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                    requestPlaylist(playlistId, intent);
                } else {
                    play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    int index = playlist.moveToPrevious();
                    // Goes to playTrack directly, so even a paused track at that index starts over
                    // from its beginning.
                    if (index != -1) playTrack(index);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    int index = playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                    if (index != -1) playTrack(index);
                }
            }
        }
        // The service is not restarted after the system kills it; playback has to be asked for
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Keeps the request and has the playlist loaded through the request's PendingIntent; the
     * manager then hands the loaded list to onPlaylistLoaded.
     */
    private void requestPlaylist(String playlistId, Intent intent) {
        requestedPlaylistId = playlistId;
        requestedTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        requestedTitle = intent.getStringExtra(EXTRA_TITLE);

        // Without a load intent, or when it was cancelled, the request stays kept and only a list
        // loaded with that id plays it.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 stands for the playlist's current track, or the first one. A paused track that is asked
     * for again goes on from where it was paused.
     */
    private void play(int index) {
        if (playlist == null) return;

        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            index = 0;
        }
        // The item check keeps a replaced list from resuming a different track at the same index.
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index) &&
                AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // Paused is only reached from Playing, so a player exists here.
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // Released first, so the old player sends no more callbacks for the new track.
        releasePlayer();
        // Set before TRACK_CHANGED goes out, so receivers read the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);

        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder, when it has one.
                String path = currentItem.uri;
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                // openFd takes a path relative to the assets root, such as "folder/track".
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player does not need the descriptor open once setDataSource has returned.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state stays Preparing until onPrepared or onError arrives.
            player.prepareAsync();
        } catch (IOException e) {
            // Counted like a player error, so the next track is tried.
            onTrackFailed();
        }
    }

    private void pause() {
        // A pause while Preparing, Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Released before leaving the foreground, so nothing still plays once the notification is
        // gone.
        releasePlayer();
        currentItem = null;
        // true also removes the notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared first, so getDuration and getCurrentPosition return -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Each failed track counts; the next one is tried until every track has failed once.
     */
    private void onTrackFailed() {
        // With three tracks the first two failures move on, and the third (count 3, not below 3)
        // stops.
        ++errorCount;
        if ((playlist != null) && (errorCount < playlist.size())) {
            // With ERROR the list wraps past its end even when repeat is off.
            int index = playlist.moveToNext(Playlist.TrackAdvanceReason.ERROR);
            if (index != -1) {
                playTrack(index);
                return;
            }
        }
        // Stopped goes first: the screen blanks its title on it, and then shows the error.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // Called again for each new track, which sets the notification's title to that track.
        startForeground(AUDIO_PLAYBACK_NOTIFICATION, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With TRACK_ENDED, ONE_TRACK replays the same index and OFF returns -1 after the last
        // track.
        int index = playlist.moveToNext(Playlist.TrackAdvanceReason.TRACK_ENDED);
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    /**
     * Returns true, so the player does not call onCompletion as well.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackFailed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Sends where the player ended up, which may not be the position asked for.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Kept on the list too, so a saved list carries the last state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // An intent matches only filters that hold all of its categories, so receivers' filters
        // must list DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A tap opens the screen that made the playlist; fromNotification keeps it from starting
     * playback over again.
     */
    private Notification buildNotification() {
        // Before API 26 the channel id is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_PLAYBACK_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);

        if (playlist.creatingClassName != null) {
            // setClassName with this context finds only a class in this app's package.
            Intent intent = new Intent().setClassName(this, playlist.creatingClassName).putExtra("fromNotification", true);
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
