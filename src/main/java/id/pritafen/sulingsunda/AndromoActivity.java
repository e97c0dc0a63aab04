package id.pritafen.sulingsunda;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content and the action bar, hands the action bar's
 * colours to the screen, and leads up to a parent screen where there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The Handler is made while the activity is constructed on the main thread, so the posted ad
     * load runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * It is set once and never cleared, so onDelayedAdLoad runs at most once per screen instance,
     * even though onStart runs every time the screen comes back.
     */
    private boolean adLoadScheduled;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override public void run() { onDelayedAdLoad(); }
    };

    /**
     * Sets the screen's layout. It runs inside onCreate, so the views can be looked up after
     * super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // The action bar is null when the theme gives none, and then neither the Up arrow nor
        // hiding applies.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow shows in exactly the two cases that onOptionsItemSelected handles for
                // android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's own onCreate has finished by now, so its views are all in place when they are
     * coloured like the action bar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        // Window.setStatusBarColor exists only from Lollipop (API 21) on.
        if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastingColor(toolbarColor));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadScheduled) {
            adLoadScheduled = true;
            // Posting defers the load until onStart has returned, instead of running it inside
            // onStart.
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed before the post has run never gets onDelayedAdLoad.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            // With no action bar, the title goes to the window instead.
            setTitle(titleResId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once, after the screen has first started.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the action bar's background and text colours once the screen is created.
     */
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                // Only the first parent name is used. isParentReachable() being true requires the
                // array to be non-empty, or this index throws.
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // If the parent is already in the task, the screens above it are closed rather
                // than a second copy being stacked. finish() then closes this screen too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            // A detail screen with no reachable parent just returns to whatever opened it.
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    static class ParentChecker {

        /**
         * A parent is reachable when the screen names one that this app holds.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            // Any other activity always counts as unreachable. The first name that Class.forName
            // can load is enough.
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }
}
