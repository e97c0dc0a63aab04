package id.pritafen.sulingsunda;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad layout empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void onRestart() {
    }
}
