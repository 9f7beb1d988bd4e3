/*
 * Robolectric tests for the preferences screen: its title and up option, and the DEFAULT_PLAY_MODE
 * list preference, whose summary shows the current mode. Choosing the second entry must store
 * DOWNLOAD, read back through PodcastPreferences.getPlayMode, and update the summary.
 */
package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    /**
     * Valid only after setupActivity, once the fragment is attached to the podcast_pref_content
     * container.
     */
    private ListPreference playModePreference(PodcastPreferences activity) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithTitleUpAndCurrentModeAsSummary() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ActionBar actionBar = activity.getActionBar();
        assertEquals("Preferences", actionBar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display options, so the mask test passes whatever
        // other options are set.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Stream", playModePreference(activity).getSummary().toString());
    }

    @Test
    public void choosingTheOtherModeStoresItAndUpdatesTheSummary() {
        // Checked before the screen opens: with nothing stored the mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        ListView list = activity.findViewById(android.R.id.list);
        // Clicking row 0 of the preference list opens the list preference's dialog; idling the
        // looper runs the work posted before it shows.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 1 with id 1 picks the dialog's second entry; no view is needed for the click.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
        assertEquals("Download first, then play", playModePreference(activity).getSummary().toString());
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // android.R.id.home is the id the up button sends as a menu item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
