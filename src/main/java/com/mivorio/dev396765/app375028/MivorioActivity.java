package com.mivorio.dev396765.app375028;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every station screen. The station supplies its layout, toolbar and parent settings
 * through the hooks below; the base sets up the toolbar, Up navigation, the colour swatch, the
 * delayed ad load and the screen-view event.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of an activity's parents (MivorioActivity.getParentClassNamesArray) is a
     * screen of this app that Up can go to.
     */
    public static class ParentChecker {
        /**
         * The style names the look the caller is drawn in; every screen here has the one AppCompat
         * ("material") look, so it does not narrow the choice.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    /** The first parent class name that is an activity of this app, or null. */
    static ComponentName findParent(Activity activity) {
        if (!(activity instanceof MivorioActivity))
            return null;
        for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared here: try the next one.
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** A detail screen's Up returns to whichever screen opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    /** True when the screen colours itself; otherwise the base hands it the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen is built, with the toolbar colour (-1 = none) and the control colour
     * (-1 = take it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int controlColor);

    /** Called a moment after the screen opens, so ads load after the screen has drawn. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable()))
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        if (!getHandleCustomWindowColor()) {
            TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            toolbarColor = colors.getColor(0, -1);
            colors.recycle();
        }
        onToolbarSwatchReady(toolbarColor, -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a station's options menu, which the station has already inflated with inflater;
     * show is what onCreateOptionsMenu returns, i.e. whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParent(this);
            if (!isDetailActivity() && parent != null)
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
