package com.lorneza.marionjola;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets up a screen's content and toolbar, takes the user up to
 * the screen's parent, and calls a screen back once its toolbar's colours are known and once its
 * layout is done, for its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's parent screen exists, so that the toolbar offers to go up to it.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            // The cast holds only for screens that extend this class; any other activity throws
            // ClassCastException. The theme is not read.
            return ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    /**
     * Sets the screen's content view; called in onCreate before the screen's own code.
     */
    protected abstract void setContentView();

    /**
     * The class names of the screens this screen belongs under, the nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the toolbar is looked up, because findViewById finds
        // nothing until a layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The up arrow follows isParentReachable. A tap on it is handled below only when the
            // nearest parent's class loads; otherwise it falls through to the default handling.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            // The toolbar colour comes from the theme's colorPrimary. The title's colour is not
            // known here, so -1 is passed.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }

        // Posting to the decor view makes the ad load run on a later turn of the main loop, after
        // onPostCreate returns.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Told the toolbar's colour and its title's colour; -1 for one that is not known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    }

    /**
     * Called once the screen is laid out, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * A screen's menu, after the screen has put its own items in it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean visible) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();

        if (item.getItemId() == android.R.id.home && parent != null) {
            // FLAG_ACTIVITY_CLEAR_TOP closes the screens above the parent when it is already in
            // the task, so going up does not pile a new copy on top.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        String[] parents = getParentClassNamesArray();

        try {
            // Only the nearest parent is tried. An empty array and a name that does not load both
            // give null, which hides the up handling.
            return parents.length > 0 ? Class.forName(parents[0]) : null;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }
}
