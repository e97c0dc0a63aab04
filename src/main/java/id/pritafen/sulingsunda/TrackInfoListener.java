/*
 * A callback that receives the tags read from a track.
 */
package id.pritafen.sulingsunda;

interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
