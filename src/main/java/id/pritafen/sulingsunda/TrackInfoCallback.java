package id.pritafen.sulingsunda;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio461891 starter;
    final AudioItem item;

    TrackInfoCallback(Audio461891 audioStarter, AudioItem ai) {
        starter = audioStarter;
        item = ai;
    }

    /**
     * Closes dialog 3, fills in the fields and then shows dialog 2. A null trackInfo still shows
     * the dialog, with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        starter.removeDialog(3);
        starter.clearTrackInfo();
        starter.trackInfoTitle = item.title;
        if (trackInfo != null) {
            starter.trackInfoArtist = trackInfo.artist;
            starter.trackInfoAlbum = trackInfo.album;
            starter.trackInfoYear = trackInfo.year;
        } else {
            starter.trackInfoArtist = "";
            starter.trackInfoAlbum = "";
            starter.trackInfoYear = "";
        }
        starter.trackInfoShoutcast = "";
        starter.trackInfoDescription = item.description;
        starter.prepareTrackInfo();
        starter.showingTrackInfo = true;
        starter.updateTrackInfoView();
        starter.showDialog(2);
    }

}
