/*
 * Stand-in for the support library's PreferenceFragmentCompat: the framework
 * android.preference.PreferenceFragment, which calls onCreatePreferences once it is created and
 * hands out its preferences under the stand-in types.
 */
package android.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    public static final String ARG_PREFERENCE_ROOT =
            "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState,
                args == null ? null : args.getString(ARG_PREFERENCE_ROOT));
    }

    public Preference findPreference(String key) {
        android.preference.Preference preference = super.findPreference(key);
        // A new wrapper each call; the support library returns the same Preference object.
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }
}
