package id.pritafen.sulingsunda;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
    /**
     * AudioService keeps the player type as an int taken from the intent.
     */
    STREAM
}
