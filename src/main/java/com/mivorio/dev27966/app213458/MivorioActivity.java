/*
 * Shared behaviour of the app's screens, built on AppCompatActivity. Subclasses supply the layout,
 * the Up targets and the analytics names, and override hooks for ads, toolbar colours and window
 * colour. onCreate runs the layout hook first and then configures the action bar and status bar
 * from the theme. onResume posts the ad hook to the decor view once per activity instance, and Up
 * finishes the screen. NavigationHelper asks the PackageManager whether any named parent class is
 * declared as an activity of this package.
 */
package com.mivorio.dev27966.app213458;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the soundboard screens. Its onCreate puts up the screen's layout through the
 * {@link #setContentView()} hook and sets up the action bar: the title, and Up only when a parent
 * screen is reachable. After the first resume it calls {@link #onDelayedAdLoad()} once, so ads
 * load after the screen is shown, and it hands the action bar's colour to
 * {@link #onToolbarSwatchReady(int, int)} once it is known.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Kept per instance, so a screen recreated after a configuration change posts the ad load
     * again.
     */
    private boolean delayedAdLoadPosted;

    /**
     * Tells whether a screen's parent screen (for Up) can be reached: one of the names of
     * {@link MivorioActivity#getParentClassNamesArray()} is an activity of this app.
     */
    public static class NavigationHelper {
        /** The style (e.g. "material") names the look of the screen asking; all share one set. */
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            PackageManager pm = activity.getPackageManager();
            // A null array, or one with no declared activity, gives false; the first declared name
            // is enough.
            for (int i = 0; parents != null && i < parents.length; i++) {
                try {
                    // Throws NameNotFoundException when the class is not declared as an activity
                    // of this package.
                    pm.getActivityInfo(new ComponentName(activity, parents[i]), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app, try the next one
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the subclass layout is in place when the bar is
        // configured.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            bar.setDisplayShowTitleEnabled(true);
            // isParentReachable decides whether the Up arrow is shown; the same check gates the Up
            // handling in onOptionsItemSelected.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The bar takes its colours from the theme, so they are known now.
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
        int color = colors.getColor(0, -1);
        int background = colors.getColor(1, -1);
        // A TypedArray must be recycled after use, so both colours are read before this.
        colors.recycle();
        // setStatusBarColor exists only from Lollipop (API 21) on, hence the version check.
        if (getHandleCustomWindowColor() && background != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(color, background);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posted, so it runs once the resumed screen has been laid out.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // The posted Runnable may run after the screen has begun finishing, and then
                    // no ads are loaded.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is only shown when a parent screen is reachable; it goes back to it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Finishing returns to whatever screen lies below in the back stack; the parent is not
            // started anew.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the title shown in the action bar. */
    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar is null when the theme provides no action bar; the window title is
        // set instead.
        if (bar != null) {
            bar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes a screen's options menu after the screen has inflated its own. addCommonItems asks
     * for items all screens would share; there are none. True shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /** Called once after the first resume, to load the screen's ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the action bar's colour and its darker shade (the status bar's) are known; -1
     * for one the theme does not give.
     */
    protected void onToolbarSwatchReady(int color, int background) {
    }

    /** Puts up the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** The class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Returns false here, so a screen shows Up only if it overrides this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the screen shows the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen shows one item rather than a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the status bar takes the darker shade of the action bar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
