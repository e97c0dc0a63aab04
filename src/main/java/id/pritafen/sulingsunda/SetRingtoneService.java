package id.pritafen.sulingsunda;

import android.app.IntentService;
import android.content.Intent;

/**
 * Makes a track the default ringtone, notification sound or alarm. TODO
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TODO
    }
}
