/*
 * A preference screen inflated from R.xml.podcast_preferences that keeps each list preference's
 * summary showing its chosen entry. onResume sets the play-mode summary and starts listening to
 * the default SharedPreferences; onPause stops listening. Changes that arrive while resumed update
 * the matching summary.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Fragment that displays the preferences.
 */
public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Looked up in onCreatePreferences; onResume needs it to exist as a ListPreference.
	 */
	private ListPreference playModePref;

	/**
	 * Runs after super.onCreate and inflates the preference screen.
	 */
	@Override
	public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		playModePref = (ListPreference) findPreference
				(PodcastPreferences.PREF_DEFAULT_PLAY_MODE);

	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Initialize the list preference summary with the current value of the
		// preference.
		playModePref.setSummary(playModePref.getEntry().toString());

		// Set up a listener whenever a key changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key)
	{
		// Returns null for keys not on this screen; the instanceof test then skips them.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			// getEntry gives the label for the new value, not the stored value itself.
			pref.setSummary(listPref.getEntry());
		}
	}
}
