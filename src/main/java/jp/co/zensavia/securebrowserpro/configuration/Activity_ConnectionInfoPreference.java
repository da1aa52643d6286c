/*
 * Shows the stored details of one access point on a screen of display-only rows. Edit,
 * clear-credential and delete rows are added only when the fragment is editable. The activity
 * looks up the access point by the uid in its launch extras and finishes at once if no stored one
 * matches. Otherwise it passes the uid, an editable flag and a connected-info flag to the fragment
 * as arguments. The fragment builds every row in code from AccessPointSharedPreferences and
 * CommonSharedPreferences. When the edit dialog reports a changed AccessPoint, the fragment
 * refreshes the shown rows and the toolbar title in place. Leaving by back or the home button
 * returns RESULT_CODE_UPDATE_AP to the caller.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGInfoItem;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.view.preference.ConfirmPreference;
import jp.co.zensavia.common.view.preference.ConnectionEditPreference;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Activity_ConnectionInfoPreference extends SSBLockActivity {

    /**
     * Launch extra. When true, the action bar is hidden and the same value is passed on as the
     * fragment's connected-info flag.
     */
    public static final String ARG_KEY_HIDE_ACTION_BAR = Activity_ConnectionInfoPreference.class.getName() + ".hideActionBar";

    public static class Fragment_ConnectionInfoPreference extends SSBPreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {
        /**
         * Argument the activity sets to the inverse of the application's connected state. It
         * enables the edit, clear-credential and delete rows.
         */
        public static final String ARG_KEY_EDITABLE = Fragment_ConnectionInfoPreference.class.getName() + ".editable";
        /**
         * Argument that makes the screen show the connected access point's SSG host and port, and
         * lets the stored account serve as the user name.
         */
        public static final String ARG_KEY_CONNECTED_INFO = Fragment_ConnectionInfoPreference.class.getName() + ".connectedInfo";

        /**
         * Copied from the arguments in onCreatePreferences. It stays null when no arguments were
         * given, and the lookup below is then done with a null uid.
         */
        public String accessPointUid;
        public boolean editable;
        public boolean connectedInfo;

        /**
         * Uses the current screen's context, so it can only be called after a preference screen
         * exists, which onCreatePreferences ensures by inflating preference_empty first.
         */
        public final PreferenceCategory createCategory(final int titleResId) {
            PreferenceCategory category = new PreferenceCategory(getPreferenceScreen().getContext());
            category.setTitle(titleResId);
            return category;
        }

        /**
         * The key comes from a string resource so onPreferenceChange can find the row again. The
         * summary is left unset when null or empty. The row is not persisted, so showing a value
         * never writes it to shared preferences.
         */
        public final Preference createPreference(final int keyResId, final int titleResId, final CharSequence summery) {
            Preference preference = new Preference(getPreferenceScreen().getContext());
            preference.setKey(getString(keyResId));
            preference.setTitle(titleResId);
            if(summery != null && !summery.toString().isEmpty()) {
                preference.setSummary(summery);
            }
            preference.setPersistent(false);
            return preference;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if (getArguments() != null) {
                this.accessPointUid = getArguments().getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
                this.editable = getArguments().getBoolean(ARG_KEY_EDITABLE, false);
                this.connectedInfo = getArguments().getBoolean(ARG_KEY_CONNECTED_INFO, false);
            }

            AccessPointSharedPreferences accessPointSharedPreferences = new AccessPointSharedPreferences(getContext());
            // When the uid matches no stored access point, the method returns before any screen is
            // inflated or set.
            final AccessPoint accessPoint = accessPointSharedPreferences.findAccessPoint(this.accessPointUid);
            if(accessPoint == null) {
                return;
            }

            // Inflates an empty screen only to obtain a PreferenceScreen with the right context;
            // all rows are then created in code.
            addPreferencesFromResource(R.xml.preference_empty);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            PreferenceGroup connectSection = createCategory(R.string.connection);
            preferenceScreen.addPreference(connectSection);
            connectSection.addPreference(createPreference(R.string.key_connectionName, R.string.connectedName, accessPoint.getName()));
            String server = accessPoint.getData().getServer();
            int port = accessPoint.getData().getPort();
            // In connected-info mode, the stored server and port are replaced by the host and port
            // from the SSG info of the access point marked connected. If there is no such access
            // point, or it has no SSG info, the stored values stay. Example: stored port 443 with
            // SSG port 8443 shows 8443.
            if(this.connectedInfo) {
                AccessPoint connectedAccessPoint = accessPointSharedPreferences.getConnectedAccessPoint();
                if(connectedAccessPoint != null) {
                    SSGInfoItem ssgInfoItem = connectedAccessPoint.getData().getSSGInfoItem();
                    if(ssgInfoItem != null) {
                        server = ssgInfoItem.getHost();
                        port = ssgInfoItem.getPort();
                    }
                }
            }
            connectSection.addPreference(createPreference(R.string.key_server, R.string.server, server));
            // The port is shown as decimal text, the same form onPreferenceChange compares
            // against.
            connectSection.addPreference(createPreference(R.string.key_port, R.string.portNumber, String.valueOf(port)));
            if(this.editable) {
                // The edit row is persistent and reports its result through this fragment's
                // onPreferenceChange, which receives the edited AccessPoint as the new value.
                ConnectionEditPreference editConnectPreference = new ConnectionEditPreference(preferenceScreen.getContext(), R.string.edit, R.string.editConnect);
                editConnectPreference.setKey(getString(R.string.key_connectionEdit));
                editConnectPreference.setPersistent(true);
                editConnectPreference.setConnectionUid(accessPoint.getUId());
                editConnectPreference.setOnPreferenceChangeListener(this);
                preferenceScreen.addPreference(editConnectPreference);
            }

            CommonSharedPreferences defaultValues = new CommonSharedPreferences(getContext());
            String account = defaultValues.getAccount();
            // When editable, the credentials section depends only on the access point's own auth
            // info. Otherwise a non-empty stored account is also enough to show it.
            boolean hasUserCredentialInfo;
            if(this.editable) {
                hasUserCredentialInfo = accessPoint.hasAuthInfo();
            } else {
                hasUserCredentialInfo = (account != null && !account.isEmpty()) || accessPoint.hasAuthInfo();
            }

            if (hasUserCredentialInfo) {
                final PreferenceCategory userCredentialSection = createCategory(R.string.userCredential);
                userCredentialSection.setPersistent(false);
                userCredentialSection.setKey(getString(R.string.key_category_userCredential));
                preferenceScreen.addPreference(userCredentialSection);

                // Certificate rows appear only when the access point needs a client certificate.
                // The serial is formatted by SSBUtils and left blank when absent, and the heading
                // row has no summary.
                if (accessPoint.getData().needCertificate()) {
                    AccessPoint.SettingData data = accessPoint.getData();
                    userCredentialSection.addPreference(createPreference(R.string.key_titleClientCert, R.string.clientCertificate, null));
                    userCredentialSection.addPreference(createPreference(R.string.key_cn, R.string.cn, data.getCertCN()));
                    String serial = data.getCertSerial() == null ? null  : SSBUtils.getCertSerialString(data.getCertSerial());
                    userCredentialSection.addPreference(createPreference(R.string.key_serial, R.string.sn, serial));
                    userCredentialSection.addPreference(createPreference(R.string.key_notAfter, R.string.expireDate, data.getCertNotAfterStr()));
                }

                // A user ID held by the access point takes precedence. The stored account is used
                // only when the access point has none and the screen is in connected-info mode. An
                // access point that reports a user ID but holds an empty one gets no user rows.
                String userName = null;
                // ユーザーIDがServer設定で設定されている場合
                if(accessPoint.hasUserID()) {
                    // ユーザー名を追加
                    String accessPointUserId = accessPoint.getData().getUserId();
                    if (accessPointUserId != null && !accessPointUserId.isEmpty()) {
                        userName = accessPointUserId;
                    }
                } else if(this.connectedInfo && account != null) {
                    userName = account;
                }

                // The user-authentication heading and the name row are added together, and only
                // when a name was chosen above.
                if(userName != null) {
                    userCredentialSection.addPreference(createPreference(R.string.key_titleUserAuth, R.string.userAuth, null));
                    userCredentialSection.addPreference(createPreference(R.string.key_userName, R.string.userName, userName));
                }
                // Clearing wipes the access point's connected info, saves it back, and removes the
                // whole credentials category from the screen at once. Returning false leaves the
                // click to the preference's default handling.
                if(this.editable) {
                    Preference clearClientCertificate = new Preference(preferenceScreen.getContext());
                    clearClientCertificate.setKey(getString(R.string.key_clearClientCert));
                    clearClientCertificate.setTitle(R.string.clearCredential);
                    clearClientCertificate.setLayoutResource(R.layout.preference_blue_title);
                    clearClientCertificate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            accessPoint.clearConnectedInfo();
                            accessPointSharedPreferences.updateAccessPoint(accessPoint);
                            preferenceScreen.removePreference(userCredentialSection);
                            return false;
                        }
                    });
                    userCredentialSection.addPreference(clearClientCertificate);
                }
            }

            if(this.editable) {
                // The delete row asks for confirmation first.
                ConfirmPreference deleteConnectPreference = new ConfirmPreference(preferenceScreen.getContext());
                deleteConnectPreference.setTitle(R.string.ssb_delete);
                deleteConnectPreference.setKey(getString(R.string.key_deleteConnect));
                deleteConnectPreference.setLayoutResource(R.layout.preference_red_title);
                deleteConnectPreference.setDialogMessage(R.string.msg_removeConf);
                deleteConnectPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only a Boolean true deletes. The access point and its personal bookmark
                        // folder are removed, then the connections list is started with
                        // FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing list in the
                        // task are closed.
                        if(newValue instanceof Boolean && (boolean)newValue) {
                            SSBLog.d("removed accessPoint " + accessPoint.getUId());
                            accessPointSharedPreferences.remove(accessPoint);
                            FileUtil.deletePersonalBookmarkFolder(getContext(),
                                    accessPoint.getUId());
                            Intent connections = new Intent(getContext(), Activity_ConnectionsPreference.class);
                            connections.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(connections);
                        }
                        // Returning false keeps the confirm preference from storing the new value
                        // in either case.
                        return false;
                    }
                });
                preferenceScreen.addPreference(deleteConnectPreference);
            }
            setPreferenceScreen(preferenceScreen);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Acts only on the edit row when its new value is an AccessPoint. Any other key or
            // value falls through to false, which rejects the change.
            if(preference.getKey().equals(getString(R.string.key_connectionEdit))) {
                if(newValue != null && newValue instanceof AccessPoint) {
                    if (preference instanceof ConnectionEditPreference) {
                        AccessPoint connection = (AccessPoint) newValue;

                        Preference connectionName = findPreference(R.string.key_connectionName);
                        if (connectionName != null) {
                            // The name summary and the activity's toolbar title change only when
                            // the name differs; a null summary counts as different.
                            if (connectionName.getSummary() == null || !connectionName.getSummary().equals(connection.getName())) {
                                connectionName.setSummary(connection.getName());
                                Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                                if(toolbar != null) {
                                    toolbar.setTitle(connection.getName());
                                }
                            }
                        }

                        // The server and port summaries are replaced when they differ from the
                        // edited values, compared as text.
                        Preference server = findPreference(R.string.key_server);
                        if (server != null) {
                            if (!server.getSummary().equals(connection.getData().getServer())) {
                                server.setSummary(connection.getData().getServer());
                            }
                        }

                        Preference port = findPreference(R.string.key_port);
                        if (port != null) {
                            if (!port.getSummary().equals(connection.getData().getPort() + "")) {
                                port.setSummary(connection.getData().getPort() + "");
                            }
                        }

                        // After an accepted edit, the whole credentials category is removed from
                        // the screen, whatever it showed.
                        Preference deleteTitleClientCert = findPreference(R.string.key_category_userCredential);
                        if(deleteTitleClientCert != null) {
                            getPreferenceScreen().removePreference(deleteTitleClientCert);
                        }

                        // Returning true accepts the change.
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public boolean backPressed() {
        // Back and the home button both report RESULT_CODE_UPDATE_AP, which the connections list
        // uses to refresh its row titles.
        setResult(SSBConst.RESULT_CODE_UPDATE_AP);
        finish();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean hideActionBar = false;
        AccessPoint connection = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hideActionBar = extras.getBoolean(ARG_KEY_HIDE_ACTION_BAR, false);
            String connectionUid = extras.getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
            connection = new AccessPointSharedPreferences(getBaseContext()).findAccessPoint(connectionUid);
        }

        // Without extras, or without a stored access point for the uid, the activity finishes
        // before setting up its toolbar.
        if(connection == null) {
            finish();
            return;
        }

        boolean connected = false;
        // The fragment is created only on first launch; after recreation the fragment manager
        // restores the existing one with its arguments.
        if(savedInstanceState == null) {
            Fragment fragment = new Fragment_ConnectionInfoPreference();
            if(getApplication() instanceof Application_SSB) {
                connected = ((Application_SSB)getApplication()).isConnected();
            }
            Bundle args = new Bundle();
            args.putString(SSBConst.ARG_KEY_ACCESS_POINT_UID, connection.getUId());
            // Editing is offered unless the application is an Application_SSB that reports a
            // connection.
            args.putBoolean(Fragment_ConnectionInfoPreference.ARG_KEY_EDITABLE, !connected);
            args.putBoolean(Fragment_ConnectionInfoPreference.ARG_KEY_CONNECTED_INFO, hideActionBar);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(connection.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(10);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // In connected-info mode, the toolbar is still titled and set, but the action bar is
            // hidden.
            if(hideActionBar) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(SSBConst.RESULT_CODE_UPDATE_AP);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean logout() {
        return false;
    }
}
