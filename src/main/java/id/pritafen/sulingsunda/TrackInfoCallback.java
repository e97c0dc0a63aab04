/*
 * Receives the result of a track-info lookup for one AudioItem and shows it in the activity's
 * track-info dialog. The dialog combines the item's own title and description with the artist,
 * album and year from the lookup.
 */
package id.pritafen.sulingsunda;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio461891 activity;
    final AudioItem item;

    TrackInfoCallback(Audio461891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes DIALOG_GET_TRACK_INFO, fills in the fields and then shows DIALOG_TRACK_INFO. A null
     * trackInfo still shows the dialog, with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(Audio461891.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the view is refreshed after the fields are set and
        // prepared, so it shows the new values.
        activity.updateTrackInfoView();
        activity.showDialog(Audio461891.DIALOG_TRACK_INFO);
    }

}
