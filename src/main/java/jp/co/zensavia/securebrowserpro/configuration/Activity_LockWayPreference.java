/*
 * Lets the user choose a lock way: none, PIN, pattern or password. onCreate puts the choice list
 * in the container. When a lock way is already stored, it also adds that way's unlock fragment to
 * the same container and hides the action bar; onUnlocked shows the bar again. Tapping a way goes
 * through startLockSettingActivity. NONE clears the stored lock at once, while the other ways open
 * Activity_Lock with request code 2. When Activity_Lock returns RESULT_CODE_UPDATE_LOCK, this
 * activity finishes with that same result. With a connected access point and a forced-lock policy,
 * the list is trimmed.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PassCodeLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PasswordLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PatternLock;

public class Activity_LockWayPreference extends SSBLockActivity implements Lock.OnLockListener {

    /**
     * Shows one checkbox per lock way. The boxes never toggle themselves: onPreferenceChange
     * rejects every change, and the checked state is set only through updateCheckedWay.
     */
    public static class Fragment_LockWayPreference extends SSBPreferenceFragmentCompat implements
            Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

        public CheckBoxPreference noneWayPreference;
        public CheckBoxPreference pinWayPreference;
        public CheckBoxPreference patternWayPreference;
        public CheckBoxPreference passwordWayPreference;

        public LockSharedPreferences lockPreferences;

        /**
         * Maps each way to its checkbox. It is filled in onCreatePreferences and used both to set
         * the checks and to turn a clicked preference back into its way.
         */
        public Map<LockSharedPreferences.LOCK_WAY, CheckBoxPreference> wayPreferences = new HashMap<>();

        /**
         * Checks only the box mapped to way and unchecks every other one. A way with no entry in
         * the map leaves all of them unchecked.
         */
        public final void updateCheckedWay(LockSharedPreferences.LOCK_WAY way) {
            Set<Map.Entry<LockSharedPreferences.LOCK_WAY, CheckBoxPreference>> entries = wayPreferences.entrySet();
            for (Map.Entry<LockSharedPreferences.LOCK_WAY, CheckBoxPreference> entry : entries) {
                if (entry.getKey() == way) {
                    entry.getValue().setChecked(true);
                } else {
                    entry.getValue().setChecked(false);
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_lock_way, rootKey);
            SSBLog.d();

            lockPreferences = new LockSharedPreferences(getContext());

            // Each box gets both listeners: the click listener does the work, and the change
            // listener vetoes the box's own toggle.
            noneWayPreference = (CheckBoxPreference) findPreference(R.string.key_lock_way_none);
            noneWayPreference.setOnPreferenceClickListener(this);
            noneWayPreference.setOnPreferenceChangeListener(this);
            wayPreferences.put(LockSharedPreferences.LOCK_WAY.NONE, noneWayPreference);

            pinWayPreference = (CheckBoxPreference) findPreference(R.string.key_lock_way_pin);
            pinWayPreference.setOnPreferenceClickListener(this);
            pinWayPreference.setOnPreferenceChangeListener(this);
            wayPreferences.put(LockSharedPreferences.LOCK_WAY.PIN, pinWayPreference);

            patternWayPreference = (CheckBoxPreference) findPreference(R.string.key_lock_way_pattern);
            patternWayPreference.setOnPreferenceClickListener(this);
            patternWayPreference.setOnPreferenceChangeListener(this);
            wayPreferences.put(LockSharedPreferences.LOCK_WAY.PATTERN, patternWayPreference);

            passwordWayPreference = (CheckBoxPreference) findPreference(R.string.key_lock_way_password);
            passwordWayPreference.setOnPreferenceClickListener(this);
            passwordWayPreference.setOnPreferenceChangeListener(this);
            wayPreferences.put(LockSharedPreferences.LOCK_WAY.PASSWORD, passwordWayPreference);

            // The stored way is checked before any entries are removed below.
            LockSharedPreferences.LOCK_WAY way = lockPreferences.getLockWay();
            updateCheckedWay(way);

            // 画面に対する設定を行う。
            if (getActivity() instanceof Activity_LockWayPreference) {
                // mConnectedAP is assigned at the start of the activity's onCreate, before any
                // fragment is created or restored. With no connected access point, all four
                // ways stay.
                if (((Activity_LockWayPreference) getActivity()).mConnectedAP == null) {
                    return;
                }

                // Under a forced lock policy, NONE is always removed and the policy's value
                // decides what else stays. With 4 only password stays; with 3 PIN, pattern and
                // password stay; with 2 only pattern stays; with any other value only PIN stays.
                if (SSGPolicyUtil.forceLockSetting(getContext())) {

                    getPreferenceScreen().removePreference(noneWayPreference);

                    int lockWay = SSGPolicyUtil.getLockWay(getContext());
                    switch (lockWay) {
                        case 4:
                            getPreferenceScreen().removePreference(pinWayPreference);
                            getPreferenceScreen().removePreference(patternWayPreference);
                            break;
                        case 3:
                            break;
                        case 2:
                            getPreferenceScreen().removePreference(pinWayPreference);
                            getPreferenceScreen().removePreference(passwordWayPreference);
                            break;
                        default:
                            getPreferenceScreen().removePreference(patternWayPreference);
                            getPreferenceScreen().removePreference(passwordWayPreference);
                    }
                }
            }
        }

        /**
         * The clicked preference is matched with equals against the map values, and an unmatched
         * preference falls back to NONE. Only NONE moves the check here; for the other ways
         * startLockSettingActivity just opens another screen, so the checks are left as they were.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LockSharedPreferences.LOCK_WAY way = LockSharedPreferences.LOCK_WAY.NONE;

            Set<Map.Entry<LockSharedPreferences.LOCK_WAY, CheckBoxPreference>> entries = wayPreferences.entrySet();
            for (Map.Entry<LockSharedPreferences.LOCK_WAY, CheckBoxPreference> entry : entries) {
                if (entry.getValue().equals(preference)) {
                    way = entry.getKey();
                    break;
                }
            }
            if (getActivity() instanceof Activity_LockWayPreference) {
                ((Activity_LockWayPreference) getActivity()).startLockSettingActivity(way);
                // noneが選択されているなら、ボタンを直接更新してよい。既に設定されているチェックを外すだけ。
                if (way == LockSharedPreferences.LOCK_WAY.NONE) {
                    updateCheckedWay(way);
                }
            }
            return true;
        }

        /**
         * Returning false rejects the box's own toggle, so a tap never flips it directly; the
         * check follows the stored way instead.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return false;
        }
    }

    /**
     * Back finishes without setting a result code.
     */
    @Override
    public boolean backPressed() {
        finish();
        return false;
    }

    @Override
    public boolean logout() {
        // in this activity, do nothing.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read by the fragment's onCreatePreferences, which may run inside super.onCreate.
        mConnectedAP = new AccessPointSharedPreferences(this).getConnectedAccessPoint();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        boolean showActionBar = true;

        // The fragments are created only on a fresh start; on recreation the fragment manager
        // restores them, and showActionBar keeps its initial true.
        if (savedInstanceState == null) {
            LockSharedPreferences pref = new LockSharedPreferences(this);
            LockSharedPreferences.LOCK_WAY lockWay = pref.getLockWay();
            // The choice list is committed first, and the unlock fragment is added after it into
            // the same container.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                    new Fragment_LockWayPreference()).commit();
            Fragment_Lock lockFragment = null;
            // Picks the unlock fragment for the stored way. With NONE, no fragment is added and
            // the list is shown directly.
            if (lockWay == LockSharedPreferences.LOCK_WAY.PIN) {
                lockFragment = Fragment_PassCodeLock.newInstance(Lock.Action.UNLOCK);
            } else if (lockWay == LockSharedPreferences.LOCK_WAY.PATTERN) {
                lockFragment = Fragment_PatternLock.newInstance(Lock.Action.UNLOCK);
            } else if (lockWay == LockSharedPreferences.LOCK_WAY.PASSWORD) {
                lockFragment = Fragment_PasswordLock.newInstanceUnlockConfig();
            } else {
                showActionBar = true;
            }

            // The action bar is hidden while an unlock fragment is added; onUnlocked shows it
            // again.
            if (lockFragment != null) {
                showActionBar = false;
                // add Lock Fragment(with tag).
                getSupportFragmentManager().beginTransaction().add(R.id.frame_container,
                        lockFragment, "LockFragment").commit();
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.lock);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!showActionBar) {
                getSupportActionBar().hide();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NONE以外が選択された場合、各パスコード設定画面に遷移するので、
        // 遷移後、結果終了コードが来たら、このアクティビティもリザルトコードで終了する。
        // (select:requestCode:2)
        if (requestCode == 2 && resultCode == SSBConst.RESULT_CODE_UPDATE_LOCK) {
            // The result is set before finish so the code and data reach the activity that started
            // this one.
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCompletionSet() {
    }

    /**
     * Cancelling at the unlock fragment finishes the whole activity.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * Shows the action bar that onCreate hid while the unlock fragment was added.
     */
    @Override
    public boolean onUnlocked() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        return false;
    }

    /**
     * Public so the fragment can read it through getActivity().
     */
    public AccessPoint mConnectedAP;

    /**
     * NONE takes effect at once: the way is stored as NONE and clearAll is called on the same
     * LockSharedPreferences, with no screen opened. PIN, pattern and password pass the way's id as
     * ARG_KEY_LOCK_TYPE to Activity_Lock with request code 2, which onActivityResult checks.
     */
    public void startLockSettingActivity(LockSharedPreferences.LOCK_WAY lockWay) {
        Intent intent = new Intent(this, Activity_Lock.class);
        switch (lockWay) {
            case NONE: {
                LockSharedPreferences pref = new LockSharedPreferences(this);
                pref.setLockWay(LockSharedPreferences.LOCK_WAY.NONE);
                pref.clearAll();
                break;
            }
            case PIN: {
                // PINコード設定画面へ。
                intent.putExtra(Activity_Lock.ARG_KEY_LOCK_TYPE, LockSharedPreferences.LOCK_WAY.PIN.getId());
                startActivityForResult(intent, 2); // Request code = 2(select)
                break;
            }
            case PATTERN: {
                intent.putExtra(Activity_Lock.ARG_KEY_LOCK_TYPE, LockSharedPreferences.LOCK_WAY.PATTERN.getId());
                startActivityForResult(intent, 2); // Request code = 2(select)
                break;
            }
            case PASSWORD:
                intent.putExtra(Activity_Lock.ARG_KEY_LOCK_TYPE, LockSharedPreferences.LOCK_WAY.PASSWORD.getId());
                startActivityForResult(intent, 2); // Request code = 2(select)
                break;
        }
    }
}
