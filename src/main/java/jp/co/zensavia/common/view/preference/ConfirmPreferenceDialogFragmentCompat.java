/*
 * A dialog fragment for ConfirmPreference that stores nothing and only passes on whether the
 * positive button closed the dialog. newInstance puts the preference key under ARG_KEY, which the
 * base class uses to find the preference.
 */
package jp.co.zensavia.common.view.preference;

import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

public class ConfirmPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    public static ConfirmPreferenceDialogFragmentCompat newInstance(String key) {
        final ConfirmPreferenceDialogFragmentCompat fragment = new ConfirmPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    public final ConfirmPreference getConfirmPreference() {
        return (ConfirmPreference) getPreference();
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // The Boolean result becomes the new value given to the change listener, and the
        // listener's return value is ignored.
        getConfirmPreference().callChangeListener(positiveResult);
    }
}
