/*
 * Settings screen that controls whether pages open in the same tab and, under that, keeps an
 * optional list of domains. The fragment loads its XML into the app's named shared preferences and
 * reads the stored domain list from CommonSharedPreferences. It shows or hides the specify-domain
 * switch, the domain category and the add-domain field by removing them from or adding them to the
 * preference screen, depending on the two switches. Each stored domain becomes a non-persistent
 * EditTextPreference keyed "key_domain_<index>", and adding, editing or clearing one updates the
 * in-memory list and writes the whole list back.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import java.util.List;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.SSB_Preference;
import jp.co.zensavia.securebrowserpro.R;

public class Activity_WindowOpenPreference extends SSBLockActivity {

    public static class Fragment_WindowOpenPreference extends SSBPreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener {

        /**
         * These are kept as fields because removePreference detaches them from the screen, and the
         * click handler re-adds these same instances with addPreference.
         */
        public SwitchPreferenceCompat openSameTabPreference;
        public SwitchPreferenceCompat specifyDomainPreference;
        public PreferenceCategory domainCategory;
        public EditTextPreference addDomainPreference;
        /**
         * In-memory copy of the stored domains in display order; every change writes the whole
         * list back with setDomains.
         */
        public List<String> domains;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The shared preferences name is set before the XML is loaded so that the switches
            // read their state from the app's named file.
            getPreferenceManager().setSharedPreferencesName(SSB_Preference.getPreferenceName(getContext()));
            setPreferencesFromResource(R.xml.preference_window_open, rootKey);

            openSameTabPreference = (SwitchPreferenceCompat) findPreference(R.string.key_open_same_tab);
            specifyDomainPreference = (SwitchPreferenceCompat) findPreference(R.string.key_specify_domain);
            domainCategory = (PreferenceCategory)findPreference(R.string.key_category_domain);
            addDomainPreference = (EditTextPreference)findPreference(R.string.key_add_domain);
            // The add-domain field takes one line of input.
            addDomainPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {

                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setSingleLine();
                }
            });
            domains = new CommonSharedPreferences(getContext()).getDomains();

            // The pruning, the same-tab click listener and the domain entries are set up only on
            // first creation; when state is restored, this block is skipped.
            if (savedInstanceState == null) {
                if (openSameTabPreference != null) {
                    openSameTabPreference.setOnPreferenceClickListener(this);

                    // Three cases: same-tab off hides all three items; same-tab on with specify
                    // off hides the category and the add field; both on leaves everything visible.
                    if (!openSameTabPreference.isChecked()) {
                        if (specifyDomainPreference != null) {
                            getPreferenceScreen().removePreference(specifyDomainPreference);
                        }
                        if (domainCategory != null) {
                            getPreferenceScreen().removePreference(domainCategory);
                        }
                        if (addDomainPreference != null) {
                            getPreferenceScreen().removePreference(addDomainPreference);
                        }
                    } else if(!specifyDomainPreference.isChecked()){
                        if (domainCategory != null ) {
                            getPreferenceScreen().removePreference(domainCategory);
                        }
                        if (addDomainPreference != null) {
                            getPreferenceScreen().removePreference(addDomainPreference);
                        }
                    }

                    // i gives keys key_domain_0, key_domain_1 and so on in list order; entries go
                    // into the category even when it is hidden, so re-adding the category shows
                    // them.
                    int i=0;
                    for (String domain : domains) {
                        EditTextPreference domainPreference = createDomainPreference(domain, i);
                        i++;
                        if (domainCategory != null) {
                            domainCategory.addPreference(domainPreference);
                        }
                    }
                }
            }
            if (specifyDomainPreference != null) {
                specifyDomainPreference.setOnPreferenceClickListener(this);
            }
            if (addDomainPreference != null) {
                addDomainPreference.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true accepts the value; for the add-domain field ret stays false, so the
            // typed text is not stored in the field itself.
            boolean ret = false;
            if (preference.getKey().equals(addDomainPreference.getKey()) && (newValue != null)) {
                String domain = String.valueOf(newValue);
                // Empty input is ignored; with ["a","b"], adding "c" gives index 2 and key
                // key_domain_2.
                if (domain.length() > 0) {
                    domains.add(domain);
                    new CommonSharedPreferences(getContext()).setDomains(domains);
                    EditTextPreference domainPreference = createDomainPreference(domain, domains.indexOf(domain));
                    if (domainCategory != null) {
                        domainCategory.addPreference(domainPreference);
                    }
                }
            } else if (preference.getKey().startsWith("key_domain_")) {

                // The entry is matched by its current title, not by its key; the title is updated
                // on every edit so that this lookup keeps working.
                int position = domains.indexOf(preference.getTitle().toString());
                if (position > -1) {
                    boolean write = false;
                    // A null or empty value deletes the entry: clearing "b" in ["a","b","c"]
                    // removes position 1 and leaves ["a","c"].
                    if (newValue == null || newValue.toString().isEmpty()) {
                        if (domainCategory != null) {
                            domainCategory.removePreference(preference);
                        }
                        domains.remove(position);
                        write = true;
                    } else {
                        // An unchanged value skips the write; a new value replaces the old one at
                        // the same position to keep the order, and the title and text are updated
                        // to match.
                        if (!domains.get(position).equals(newValue)) {
                            if (preference instanceof EditTextPreference) {
                                preference.setTitle(newValue.toString());
                                preference.setDefaultValue(newValue.toString());
                                ((EditTextPreference) preference).setText(newValue.toString());
                            }
                            domains.remove(position);
                            domains.add(position, newValue.toString());
                            write = true;
                        }
                    }

                    if (write) {
                        new CommonSharedPreferences(getContext()).setDomains(domains);
                    }
                    // True is returned for any entry found in the list, changed or not.
                    ret = true;
                }
            }
            return ret;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SSBLog.d(preference.getKey());
            // TwoStatePreference toggles before this listener runs, so isChecked already shows the
            // new state.
            if (preference.getKey().equals(getString(R.string.key_open_same_tab))) {
                if (((SwitchPreferenceCompat)preference).isChecked()) {
                    if ((specifyDomainPreference != null)) {
                        // Turning same-tab on re-adds the specify switch, then shows or hides the
                        // domain parts to match that switch.
                        getPreferenceScreen().addPreference(specifyDomainPreference);

                        if ((domainCategory != null)) {
                            if (specifyDomainPreference.isChecked()) {
                                getPreferenceScreen().addPreference(domainCategory);
                            } else {
                                getPreferenceScreen().removePreference(domainCategory);
                            }
                        }
                        if (addDomainPreference != null) {
                            if (specifyDomainPreference.isChecked()) {
                                getPreferenceScreen().addPreference(addDomainPreference);
                            } else {
                                getPreferenceScreen().removePreference(addDomainPreference);
                            }

                        }

                    }
                } else {
                    if ((specifyDomainPreference != null)) {
                        getPreferenceScreen().removePreference(specifyDomainPreference);
                    }
                    if ((domainCategory != null)) {
                        getPreferenceScreen().removePreference(domainCategory);
                    }
                    if (addDomainPreference != null) {
                        getPreferenceScreen().removePreference(addDomainPreference);
                    }
                }
                // The same-tab click returns true; other clicks return false, so the framework's
                // default click handling goes on for them.
                return  true;
            } else if (preference.getKey().equals(specifyDomainPreference.getKey())){
                if (specifyDomainPreference != null) {
                    if (specifyDomainPreference.isChecked()) {
                        if ((domainCategory != null)) {
                            getPreferenceScreen().addPreference(domainCategory);
                        }
                        if ((addDomainPreference != null)) {
                            getPreferenceScreen().addPreference(addDomainPreference);
                        }
                    } else {
                        if ((domainCategory != null)) {
                            getPreferenceScreen().removePreference(domainCategory);
                        }
                        if ((addDomainPreference != null)) {
                            getPreferenceScreen().removePreference(addDomainPreference);
                        }
                    }
                }
            }


            return false;
        }

        /**
         * Builds one domain entry whose title and text are the domain; it is non-persistent, so
         * its value lives only in domains, and edits pass through onPreferenceChange.
         */
        public final EditTextPreference createDomainPreference(String _domain, int index) {
            final EditTextPreference domainPreference = new EditTextPreference(getPreferenceScreen().getContext());
            domainPreference.setKey("key_domain_" + index);
            domainPreference.setTitle(_domain);
            domainPreference.setText(_domain);
            domainPreference.setPersistent(false);
            domainPreference.setDialogTitle(R.string.inputDomain);
            domainPreference.setOnPreferenceChangeListener(this);
            domainPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {

                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setSingleLine();
                    // All text is selected when the editor binds, so typing replaces the whole
                    // domain.
                    editText.selectAll();
                }
            });
            return domainPreference;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.windowOpen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Unlike the about screen, the fragment is added without a tag; it is replaced on every
        // onCreate.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                new Fragment_WindowOpenPreference()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean backPressed() {
        return false;
    }

    @Override
    public boolean logout() {
        return false;
    }
}
