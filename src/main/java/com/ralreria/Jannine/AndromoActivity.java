package com.ralreria.Jannine;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the screens: it lays out the screen through its setContentView() hook, sets up the
 * toolbar and leads Up to the first parent class, hands the toolbar colours on once the screen is
 * built, and asks for ads a moment after the screen starts.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * One second separates onStart from onDelayedAdLoad. A stop within that time cancels the call.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;
    /**
     * This handler is bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in onStop finds exactly what onStart
     * posted.
     */
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * The helper holds no state, so one instance can serve every screen.
     */
    public static class ActivityHelper {
        /**
         * True when the activity names a parent activity class that exists and is not its own.
         */
        public boolean canReachParent(Activity activity, String theme) {
            // Only this base class exposes parent class names, so any other activity has no
            // reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // Only the first name counts. A name that does not load gives false rather than an
                // exception.
                Class<?> parent = Class.forName(parents[0]);
                // A parent equal to this screen's own class is refused, so Up never restarts the
                // same screen.
                return Activity.class.isAssignableFrom(parent) && parent != activity.getClass();
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
        // This is null when the theme has no action bar and no toolbar was set. Up is then not
        // shown.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen is built by now, so it gets the toolbar's colour; -1 leaves the accent colour to
     * the screen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The current theme's colorPrimary is taken as the toolbar colour.
        int toolbarColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is posted on every start. A stop within one second removes it, so no ad load
        // follows a quick stop.
        handler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        // The runnable is removed before super.onStop, so a pending load cannot run once the
        // screen is stopped.
        handler.removeCallbacks(adLoader);
        super.onStop();
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ends a screen's own menu set-up; this base adds no items, whatever the flag says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Element [0] below is read only after isParentReachable, so that check must fail for an
        // empty array.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP reuses a parent already on the back stack instead of
            // stacking a new one. finish then drops this screen.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
