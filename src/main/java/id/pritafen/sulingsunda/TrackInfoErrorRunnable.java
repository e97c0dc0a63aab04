/*
 * Closes the activity's track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package id.pritafen.sulingsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio461891 activity;

    TrackInfoErrorRunnable(Audio461891 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio461891.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
