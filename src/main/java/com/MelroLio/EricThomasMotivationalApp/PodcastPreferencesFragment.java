package com.MelroLio.EricThomasMotivationalApp;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Fragment that displays the preferences.
 */
public class PodcastPreferencesFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePref;

	/**
	 * Runs after super.onCreate and inflates the preference screen; the new screen replaces the
	 * old one only if it differs, and a bind message is posted only if none is pending.
	 */
	@Override
	public final void a() {
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		final PreferenceScreen newPreferenceScreen = this.a.a(d_3,
		                                                          b());
		final PreferenceManager preferenceManager = this.a;
		final boolean b = newPreferenceScreen != preferenceManager.c;
		if (b) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = newPreferenceScreen;
		}
		if (b && newPreferenceScreen != null) {
			this.b = true;
			if (this.c && !this.e.hasMessages(1)) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}

		// Cached here so onResume can set its summary; it is null if the inflated screen has no
		// preference with this key.
		playModePref = (ListPreference) b().c
				(PodcastPreferences.PREF_DEFAULT_PLAY_MODE);

	}

	@Override
	public void onPause()
	{
		// The listener is removed when paused to match its registration in onResume, so no
		// callbacks arrive while the fragment is hidden.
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
		playModePref.a((CharSequence) playModePref.f().toString());

		// Set up a listener whenever a key changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key)
	{
		// A changed key with no matching preference on this screen gives null, and the instanceof
		// check skips it.
		Preference pref = a(key);

		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
