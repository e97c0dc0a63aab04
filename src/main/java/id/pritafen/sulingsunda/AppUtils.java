package id.pritafen.sulingsunda;

import android.content.Context;

final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the application's label.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        return (appNameResId != 0) ? context.getString(appNameResId) : context.getPackageName();
    }
}
