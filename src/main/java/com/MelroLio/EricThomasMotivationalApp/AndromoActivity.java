package com.MelroLio.EricThomasMotivationalApp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen. onCreate sets the screen's own layout, makes its toolbar the action bar
 * and shows Up when a parent screen can be reached; Up then leaves for that parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Sets the screen's layout; called from onCreate before the screen looks up its views.
    protected abstract void setContentView();

    // Analytics hooks: the screen's title and kind. Nothing is sent anywhere.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Class names of the screens this one is reached from.
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Decides two things: whether Up shows in the toolbar, and whether selecting Up finishes the
     * screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * When false, onCreate leaves the theme's action bar alone and does not turn Up on.
     */
    protected abstract boolean isToolbarEnabled();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup below. Without the layout, R.id.toolbar is not found
        // and the theme's action bar stays.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar keeps the theme's action bar. getSupportActionBar is null
            // when there is none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        // Sets both the window title and the action bar's title. With no action bar, only the
        // window title changes.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    // The screen has inflated its items; showMenu says whether the menu is displayed.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base result is not used; showMenu alone decides.
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent screens start this one, so leaving it goes back up to the parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Called by the ad service once delayed ads may load; the screens then load their banner.
    public void onDelayedAdLoad() {
    }

    // Called with the toolbar image's palette colours, -1 for none.
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Answers whether a screen has a parent to go Up to: it has one when it is not itself one of
     * its parent screens. The answer is worked out once per checker.
     */
    public static class ParentReachabilityChecker {
        private Boolean reachable;

        /**
         * The answer is cached on the first call. A checker shared by two screens gives the second
         * screen the first one's answer.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null) {
                reachable = !Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
            }
            return reachable;
        }
    }
}
