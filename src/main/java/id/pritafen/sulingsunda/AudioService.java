package id.pritafen.sulingsunda;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist with MediaPlayer. TODO
 */
public class AudioService extends Service {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "id.pritafen.sulingsunda.audio.action.START";
    static final String ACTION_PLAY = "id.pritafen.sulingsunda.audio.action.PLAY";
    static final String ACTION_PAUSE = "id.pritafen.sulingsunda.audio.action.PAUSE";
    static final String ACTION_STOP = "id.pritafen.sulingsunda.audio.action.STOP";
    static final String ACTION_PREVIOUS = "id.pritafen.sulingsunda.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "id.pritafen.sulingsunda.audio.action.NEXT";

    int errorCount;

    String getPlayAction() { return ACTION_PLAY; }
    String getPauseAction() { return ACTION_PAUSE; }
    String getStopAction() { return ACTION_STOP; }
    String getPreviousAction() { return ACTION_PREVIOUS; }
    String getNextAction() { return ACTION_NEXT; }

    Playlist getPlaylist() { return null; } // TODO
    void setPlaylist(Playlist playlist) { } // TODO
    AudioItem getCurrentItem() { return null; } // TODO
    PlaybackState getPlaybackState() { return PlaybackState.Stopped; } // TODO
    boolean isPlaying() { return false; } // TODO
    boolean isPaused() { return false; } // TODO
    boolean isStopped() { return true; } // TODO
    boolean isPrepared() { return false; } // TODO
    boolean isStreaming() { return false; } // TODO
    int getDuration() { return -1; } // TODO
    int getCurrentPosition() { return -1; } // TODO
    void seekTo(int position) { } // TODO
    String getNowPlayingText() { return ""; } // TODO
    void setRepeatMode(Playlist.RepeatMode repeatMode) { } // TODO
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; } // TODO
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; } // TODO
    void setCachingEnabled(boolean enabled) { } // TODO

    static void onPlaylistLoaded(Playlist playlist) { } // TODO
    static void onPlaylistExpanded(Playlist playlist) { } // TODO

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
