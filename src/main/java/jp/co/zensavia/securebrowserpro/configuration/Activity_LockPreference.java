/*
 * Builds the lock settings screen. The activity hosts a preference fragment that reads the stored
 * lock way and the application's connection state, then removes, disables or hides the
 * pattern-visibility, clear-on-failure and fingerprint entries to match. While not connected,
 * those three entries are removed and their stored values are reset too. Calls to
 * startActivity(Intent) on this activity become requests with code 2. When such a request returns,
 * onActivityResult re-syncs the application's lock flag with the stored lock way and rebuilds the
 * fragment. Leaving by Up or back reports RESULT_CODE_UPDATE_LOCK.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.preference.Preference;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.preferences.SSB_Preference;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Activity_LockPreference extends SSBLockActivity {

    /**
     * fingerprintPreference is kept as a field so onResume can hide or show it again without
     * looking it up.
     */
    public static class Fragment_LockPreference extends SSBPreferenceFragmentCompat {
        public Preference fingerprintPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Sets the preference file name before setPreferencesFromResource, so the inflated
            // entries bind to that named store rather than the default one.
            getPreferenceManager().setSharedPreferencesName(SSB_Preference.getPreferenceName(getContext()));
            setPreferencesFromResource(R.xml.preference_lock, rootKey);
            // Without the app's own Application class there is no connection state to read, so the
            // screen stays as inflated from XML.
            if (!(getActivity().getApplication() instanceof Application_SSB)) {
                return;
            }
            SSBLog.d();

            // isConnected decides the whole layout below: when disconnected, entries are removed;
            // when connected, they are tuned to the lock way.
            boolean isConnected = ((Application_SSB) getActivity().getApplication()).isConnected();
            LockSharedPreferences pref = new LockSharedPreferences(getContext());
            LockSharedPreferences.LOCK_WAY lockWay = pref.getLockWay();

            // The lock-way entry shows the current way's title and can only be tapped while
            // connected.
            Preference setLockWayPreference = findPreference(R.string.key_screen_lock_way);
            if (setLockWayPreference != null) {
                setLockWayPreference.setSummary(lockWay.getTitleResId());
                setLockWayPreference.setSelectable(isConnected);
            }

            Preference visiblePatternPreference = findPreference(R.string.key_visible_pattern);
            Preference clearFailedAttemptPreference = findPreference(R.string.key_clear_data);
            fingerprintPreference = findPreference(R.string.key_use_fingerprint);

            // 設定画面に対する設定を行う。
            if (!isConnected) {
                if (visiblePatternPreference != null) {
                    getPreferenceScreen().removePreference(visiblePatternPreference);
                }
                if (clearFailedAttemptPreference != null) {
                    getPreferenceScreen().removePreference(clearFailedAttemptPreference);
                }
                if (fingerprintPreference != null) {
                    getPreferenceScreen().removePreference(fingerprintPreference);
                }
                // Removing entries from the screen leaves their stored values alone, so the
                // pattern-visible, clear-on-failure and fingerprint settings are reset here as
                // well.
                pref.removePatternVisible();
                pref.setFailedClearEnabled(false);
                pref.removeUseFingerPrint();
            } else {
                // パターンの表示
                if (visiblePatternPreference != null) {
                    // Pattern visibility only applies to the PATTERN way; for any other way the
                    // entry and its stored flag are dropped. Under a forced lock policy it stays
                    // on screen but disabled.
                    if (lockWay == LockSharedPreferences.LOCK_WAY.PATTERN) {
                        if (SSGPolicyUtil.forceLockSetting(getContext())) {
                            visiblePatternPreference.setEnabled(false);
                        }
                    } else {
                        getPreferenceScreen().removePreference(visiblePatternPreference);
                        pref.removePatternVisible();
                    }
                }

                // 認証失敗時データクリア
                if (clearFailedAttemptPreference != null) {
                    // With lock way NONE the entry is removed and the flag stored as false; with
                    // any other way, a forced lock policy only disables it.
                    if (lockWay == LockSharedPreferences.LOCK_WAY.NONE) {
                        getPreferenceScreen().removePreference(clearFailedAttemptPreference);
                        pref.setFailedClearEnabled(false);
                    } else if (SSGPolicyUtil.forceLockSetting(getContext())) {
                        clearFailedAttemptPreference.setEnabled(false);
                    }
                }

                // FingerPrint設定
                BiometricManager biometricManager = BiometricManager.from(requireContext());

                // The fingerprint entry is hidden rather than removed, so onResume can make it
                // visible again. It is hidden when the way is NONE, when canAuthenticate is
                // anything but BIOMETRIC_SUCCESS (for example no hardware or nothing enrolled), or
                // when allowUnlockUsingTouchID returns false.
                if (fingerprintPreference != null && fingerprintPreference.isVisible()) {
                    boolean bForceLockFingerprint = (lockWay == LockSharedPreferences.LOCK_WAY.NONE)
                            || (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS)
                            || !SSGPolicyUtil.allowUnlockUsingTouchID(getContext());
                    if (bForceLockFingerprint) {
                        fingerprintPreference.setVisible(false);
                    }
                }
            }
        }

        /**
         * Re-checks the fingerprint entry each time the fragment resumes, because the lock way,
         * enrolled biometrics or connection can change while another screen is in front. It uses
         * the same three conditions as onCreatePreferences, but here a hidden entry can also be
         * shown again.
         */
        @Override
        public void onResume() {
            SSBLog.d();
            super.onResume();

            if (!(getActivity().getApplication() instanceof Application_SSB)) {
                return;
            }
            boolean isConnected = ((Application_SSB) getActivity().getApplication()).isConnected();
            if (!isConnected) {
                if (fingerprintPreference != null) {
                    getPreferenceScreen().removePreference(fingerprintPreference);
                }
            } else {
                BiometricManager biometricManager = BiometricManager.from(requireContext());

                LockSharedPreferences pref = new LockSharedPreferences(getContext());
                LockSharedPreferences.LOCK_WAY lockWay = pref.getLockWay();

                boolean bForceLockFingerprint = (lockWay == LockSharedPreferences.LOCK_WAY.NONE)
                        || (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS)
                        || !SSGPolicyUtil.allowUnlockUsingTouchID(getContext());
                if (!bForceLockFingerprint) {
                    if (fingerprintPreference != null && !fingerprintPreference.isVisible()) {
                        // 既にパスコードが登録されていたら、FingerPrintの表示を行う。
                        fingerprintPreference.setVisible(true);
                    }
                } else {
                    if (fingerprintPreference != null && fingerprintPreference.isVisible()) {
                        fingerprintPreference.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * The fragment is replaced with a fresh instance on every call, including recreation, so it
     * always re-reads the lock state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.lock);
        // View elevation exists only from API 21 (LOLLIPOP).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                new Fragment_LockPreference()).commit();

    }

    /**
     * Turns startActivity(Intent) into startActivityForResult with request code 2, so
     * onActivityResult below learns when the launched screen closes.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivityForResult(intent, 2);
    }

    /**
     * Up reports the same result code as backPressed, so both ways out look the same to the
     * caller.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // resultCodeを設定してセッティング画面を閉じる
            setResult(SSBConst.RESULT_CODE_UPDATE_LOCK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 marks a return from a screen opened through startActivity above. The
        // application's lock flag follows the stored way: NONE unlocks, and any other way locks.
        if (requestCode == 2) {
            if (getApplication() instanceof Application_SSB) {
                LockSharedPreferences pref = new LockSharedPreferences(Activity_LockPreference.this);
                LockSharedPreferences.LOCK_WAY way = pref.getLockWay();
                SSBLog.d(way == LockSharedPreferences.LOCK_WAY.NONE ? "lock flag clear.(in Application)" : "lock flag set.(in Application)");
                if (way == LockSharedPreferences.LOCK_WAY.NONE) {
                    ((Application_SSB) getApplication()).unLock();
                } else {
                    ((Application_SSB) getApplication()).setLock();
                }
            }
            // A new fragment is swapped in so that summaries, enabled states and removed entries
            // are rebuilt from the updated preferences.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                    new Fragment_LockPreference()).commit();
        }
    }

    /**
     * Back closes with the same result code as the Up button.
     */
    @Override
    public boolean backPressed() {
        // resultCodeを設定してセッティング画面を閉じる
        setResult(SSBConst.RESULT_CODE_UPDATE_LOCK);
        finish();
        return false;
    }

    @Override
    public boolean logout() {
        // do nothing
        return false;
    }
}
