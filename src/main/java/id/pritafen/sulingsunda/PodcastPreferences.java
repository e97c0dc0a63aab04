package id.pritafen.sulingsunda;

import android.content.Context;

/**
 * Holds no state, so every answer here is fixed.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are streamed from where they are; this app has no other kind of player.
     */
    static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
