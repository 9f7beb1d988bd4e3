/*
 * Stand-in for the support library's Preference: wraps the framework android.preference
 * Preference that the fragment inflated.
 */
package android.support.v7.preference;

public class Preference {
    private final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
