package id.pritafen.sulingsunda;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio461891 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio461891 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio461891.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfo();
        // The view is refreshed here before the fields are set. The new values appear only through
        // prepareTrackInfo and DIALOG_TRACK_INFO.
        activity.updateTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio461891.DIALOG_TRACK_INFO);
    }

}
