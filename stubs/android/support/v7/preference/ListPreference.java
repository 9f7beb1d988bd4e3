/*
 * Stand-in for the support library's ListPreference: wraps the framework
 * android.preference.ListPreference that the fragment inflated.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {
    private final android.preference.ListPreference listPreference;

    ListPreference(android.preference.ListPreference listPreference) {
        super(listPreference);
        this.listPreference = listPreference;
    }

    public CharSequence getEntry() {
        return listPreference.getEntry();
    }
}
