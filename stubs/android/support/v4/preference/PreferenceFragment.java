/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, a preference-fragment backport
 * library that no package registry serves. It is a thin subclass of the framework
 * android.preference.PreferenceFragment, which does all the work.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends android.preference.PreferenceFragment {
}
