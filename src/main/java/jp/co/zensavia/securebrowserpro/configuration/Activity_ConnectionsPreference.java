/*
 * Lists every stored access point as a row that opens its detail screen, plus an add row when the
 * application reports no connection. Each row is keyed by the access point's uid and carries an
 * intent for Activity_ConnectionInfoPreference. This activity turns startActivity into
 * startActivityForResult with request code 2, so the detail screen's RESULT_CODE_UPDATE_AP comes
 * back to onActivityResult. That handler reloads the stored list and refreshes the row titles. A
 * connection added through the add row is inserted just above that row without rebuilding the
 * screen.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.List;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.view.preference.ConnectionEditPreference;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Activity_ConnectionsPreference extends SSBLockActivity {

    public static class Fragment_ConnectionsPreference extends SSBPreferenceFragmentCompat {

        /**
         * Created only when the fragment is not marked connected, and null otherwise. Its order is
         * the insertion point for newly added rows.
         */
        public ConnectionEditPreference addConnectPreference;

        public static final String ARG_KEY_CONNECTED = Fragment_ConnectionsPreference.class.getName() + ".isConnected";


        /**
         * Static entry points used by the activity and the add listener; they only delegate to the
         * instance methods.
         */
        public static void refreshTitles(Fragment_ConnectionsPreference fragment) {
            fragment.updateTitles();
        }

        public static Preference createPreferenceFor(Fragment_ConnectionsPreference fragment, AccessPoint accessPoint) {
            return fragment.createAccessPointPreference(accessPoint);
        }

        /**
         * The row key is the uid, which updateTitles later uses to find the row. The title is the
         * current name, and the row is not persisted.
         */
        public final Preference createAccessPointPreference(AccessPoint accessPoint) {
            Preference preference = new Preference(getPreferenceScreen().getContext());
            preference.setKey(accessPoint.getUId());

            Intent intent = new Intent(getContext(), Activity_ConnectionInfoPreference.class);
            intent.putExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID, accessPoint.getUId());
            preference.setIntent(intent);

            preference.setTitle(accessPoint.getName());
            preference.setPersistent(false);

            return preference;
        }

        /**
         * Reads the list anew from shared preferences on each call, so titles reflect changes
         * saved by the detail screen.
         */
        public final List<AccessPoint> loadAccessPoints() {
            AccessPointSharedPreferences accessPointSharedPreferences = new AccessPointSharedPreferences(getContext());
            return accessPointSharedPreferences.getAccessPoints();
        }

        /**
         * Only renames rows whose title differs from the stored name. Access points with no
         * matching row are skipped, and no rows are added or removed.
         */
        public final void updateTitles() {
            for(AccessPoint accessPoint : loadAccessPoints()) {
                Preference preference = findPreference(accessPoint.getUId());
                if(preference != null && !preference.getTitle().equals(accessPoint.getName())) {
                    preference.setTitle(accessPoint.getName());
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_empty);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            List<AccessPoint> accessPointList = loadAccessPoints();
            if(accessPointList != null) {
                for (AccessPoint accessPoint : accessPointList) {
                    preferenceScreen.addPreference(createAccessPointPreference(accessPoint));
                }
            }

            boolean isConnected = false;
            if(getArguments() != null) {
                isConnected = getArguments().getBoolean(ARG_KEY_CONNECTED, false);
            }

            // The add row is offered only when the arguments do not mark the app as connected;
            // with no arguments, the app counts as not connected.
            if(!isConnected) {
                addConnectPreference = new ConnectionEditPreference(preferenceScreen.getContext(), R.string.addEntry, R.string.addConnect);
                addConnectPreference.setKey(getString(R.string.key_addConnect));
                addConnectPreference.setPersistent(true);
                addConnectPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A new row takes the add row's current order and the add row moves one
                        // place down. Example: with the add row at order 3, the new connection
                        // gets 3 and the add row 4, so the add row stays below it. Returning true
                        // accepts the value.
                        if (newValue instanceof AccessPoint) {
                            Preference connectionPreference = createPreferenceFor(Fragment_ConnectionsPreference.this, (AccessPoint) newValue);
                            int order = addConnectPreference.getOrder();
                            getPreferenceScreen().addPreference(connectionPreference);
                            connectionPreference.setOrder(order);
                            addConnectPreference.setOrder(order + 1);
                            return true;
                        }
                        return false;
                    }
                });

                preferenceScreen.addPreference(addConnectPreference);
            }

            setPreferenceScreen(preferenceScreen);
        }
    }

    @Override
    public boolean backPressed() {
        finish();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 matches the one startActivity uses below. Only RESULT_CODE_UPDATE_AP
        // triggers a title refresh, and only on a Fragment_ConnectionsPreference in
        // frame_container.
        if(requestCode == 2 && resultCode == SSBConst.RESULT_CODE_UPDATE_AP) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if(fragment != null && fragment instanceof Fragment_ConnectionsPreference) {
                Fragment_ConnectionsPreference.refreshTitles((Fragment_ConnectionsPreference) fragment);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.connection);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(10);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment and its connected flag are set only on first creation; a recreated activity
        // keeps the restored fragment.
        if(savedInstanceState == null) {
            boolean connected = false;
            if (getApplication() instanceof Application_SSB) {
                connected = ((Application_SSB) getApplication()).isConnected();
            }
            Fragment fragment = new Fragment_ConnectionsPreference();
            Bundle args = new Bundle();
            args.putBoolean(Fragment_ConnectionsPreference.ARG_KEY_CONNECTED, connected);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes startActivity on this activity through startActivityForResult with request code 2, so
     * activities started from here report back to onActivityResult.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivityForResult(intent,  2);
    }

    @Override
    public boolean logout() {
        return false;
    }
}
