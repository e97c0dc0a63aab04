package id.pritafen.sulingsunda;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio461891 activity;
    final AudioItem item;

    TrackInfoCallback(Audio461891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills in the fields and then shows dialog 2. A null trackInfo still shows
     * the dialog, with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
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
        activity.updateTrackInfoView();
        activity.showDialog(2);
    }

}
