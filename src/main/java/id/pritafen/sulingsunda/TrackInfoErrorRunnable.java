package id.pritafen.sulingsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio461891 starter;

    TrackInfoErrorRunnable(Audio461891 audioStarter) {
        starter = audioStarter;
    }

    @Override
    public final void run() {
        starter.removeDialog(3);
        Toast.makeText(starter, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
