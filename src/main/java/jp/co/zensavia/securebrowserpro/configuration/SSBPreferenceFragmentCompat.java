/*
 * Base class for the app's preference fragments: it looks up preferences by string-resource key,
 * points the preference manager at the app's named shared preferences, retains the instance across
 * configuration changes and routes preference dialogs. onDisplayPreferenceDialog asks the callback
 * fragment first and then the activity. If neither handles it and no dialog with
 * DIALOG_FRAGMENT_TAG is already open, it picks a dialog fragment by preference type, targets it
 * at this fragment and shows it.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.co.zensavia.common.preferences.SSB_Preference;
import jp.co.zensavia.common.view.preference.ConfirmPreference;
import jp.co.zensavia.common.view.preference.ConfirmPreferenceDialogFragmentCompat;
import jp.co.zensavia.common.view.preference.ConnectionEditPreference;
import jp.co.zensavia.common.view.preference.ConnectionEditPreferenceDialogFragmentCompat;

public abstract class SSBPreferenceFragmentCompat extends PreferenceFragmentCompat {

    public final static String DIALOG_FRAGMENT_TAG =
            SSBPreferenceFragmentCompat.class.getName() + ".DIALOG";

    /**
     * Turns the resource id into its key string and looks that up; the result is null when no
     * preference has that key, which is why callers check it.
     */
    public Preference findPreference(int resourceId) {
        Resources resources = getResources();

        String key = resources.getString(resourceId);

        return findPreference(key);
    }

    @Override
    public Context getContext() {
        // Below API 23 the hosting activity is returned as the context; from 23 on, the fragment's
        // own context is used.
        if (Build.VERSION.SDK_INT < 23) {
            return getActivity();
        } else {
            return super.getContext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so subclass fields such as the domain list or the failure flag
        // survive configuration changes.
        setRetainInstance(true);

        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName(SSB_Preference.getPreferenceName(getContext()));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        boolean handled = false;
        if (getCallbackFragment() instanceof OnPreferenceDisplayDialogCallback) {
            handled = ((OnPreferenceDisplayDialogCallback) getCallbackFragment())
                    .onPreferenceDisplayDialog(this, preference);
        }

        // The activity is asked only when the callback fragment did not handle the request.
        handled = !handled && getActivity() instanceof OnPreferenceDisplayDialogCallback
                ? ((OnPreferenceDisplayDialogCallback) getActivity())
                .onPreferenceDisplayDialog(this, preference)
                : handled;

        if (handled) {
            return;
        }

        final FragmentManager fm = getFragmentManager();
        final String fragmentTag = DIALOG_FRAGMENT_TAG;
        // If a dialog with this tag is already showing, nothing more is done, so a second request
        // cannot stack another dialog.
        if (fm.findFragmentByTag(fragmentTag) != null) {
            return;
        }

        final PreferenceDialogFragmentCompat f;
        // The two app-specific types are checked first; any type not listed throws.
        if (preference instanceof ConnectionEditPreference) {
            f = ConnectionEditPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ConfirmPreference) {
            f = ConfirmPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof EditTextPreference) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else {
            throw new IllegalArgumentException("Tried to display dialog for unknown " +
                    "Preference type. Did you forget to override " +
                    "onDisplayPreferenceDialog()?");
        }
        // The target fragment lets the dialog find its preference by key through this fragment.
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), fragmentTag);
    }
}
