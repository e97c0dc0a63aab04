package id.pritafen.sulingsunda;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio461891 starter;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio461891 audioStarter, AudioItem ai) {
        starter = audioStarter;
        item = ai;
    }

    @Override
    public final void run() {
        starter.removeDialog(3);
        starter.clearTrackInfo();
        // The view is refreshed here before the fields are set. The new values appear only through
        // prepareTrackInfo and dialog 2.
        starter.updateTrackInfoView();
        starter.trackInfoTitle = item.title;
        starter.trackInfoArtist = "";
        starter.trackInfoAlbum = "";
        starter.trackInfoYear = "";
        starter.trackInfoShoutcast = "";
        starter.trackInfoDescription = item.description;
        starter.prepareTrackInfo();
        starter.showingTrackInfo = true;
        starter.showDialog(2);
    }

}
