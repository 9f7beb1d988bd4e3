/*
 * Stand-in for the Android support library's AppCompatActivity (no registry serves
 * the support library): the members the app calls, each handed to android.app.Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper each call; the support library returns one kept ActionBar.
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
