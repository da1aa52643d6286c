/*
 * Lets the user set up a lock credential. The intent action picks PIN, pattern or password, and
 * the matching lock fragment in INPUT mode fills the content area. When the fragment reports
 * completion, the chosen way is stored and the user continues to the fingerprint opt-in screen if
 * policy and device allow biometric unlock, otherwise straight to the browser. Back and cancel
 * both end in notSaveSsbLogout.
 */
package jp.co.zensavia.securebrowserpro.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.biometric.BiometricManager;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PassCodeLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PasswordLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PatternLock;

/**
 * The type Activity login set.
 */
public class Activity_LockSet extends SSBLockActivity implements Lock.OnLockListener {

    /**
     * Action to set the pin code
     */
    public final static String ACTION_PASS_CODE = Activity_LockSet.class.getName() + ".passCode";
    /**
     * Action to set the pattern
     */
    public final static String ACTION_PATTERN = Activity_LockSet.class.getName() + ".pattern";
    /**
     * Action to set the password
     */
    public final static String Action_PASSWORD = Activity_LockSet.class.getName() + ".password";

    /**
     * Set on every onCreate, including recreation, and read later by onCompletionSet.
     */
    public LockSharedPreferences.LOCK_WAY lockWay;

    @Override
    public boolean backPressed() {
        // forbidden
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSBLog.d();

        // A missing action becomes an empty string so the equals checks cannot throw. An unknown
        // or missing action ends up as PIN.
        String action = getIntent().getAction() != null ? getIntent().getAction() : "";

        if (action.equals(ACTION_PASS_CODE)) {
            lockWay = LockSharedPreferences.LOCK_WAY.PIN;
        } else if (action.equals(ACTION_PATTERN)) {
            lockWay = LockSharedPreferences.LOCK_WAY.PATTERN;
        } else if (action.equals(Action_PASSWORD)) {
            lockWay = LockSharedPreferences.LOCK_WAY.PASSWORD;
        } else {
            lockWay = LockSharedPreferences.LOCK_WAY.PIN;
        }

        // On recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment_Lock fragment = null;

            switch (lockWay) {
                case PIN:
                    fragment = Fragment_PassCodeLock.newInstance(Lock.Action.INPUT);
                    break;
                case PATTERN:
                    fragment = Fragment_PatternLock.newInstance(Lock.Action.INPUT);
                    break;
                case PASSWORD:
                    fragment = Fragment_PasswordLock.newInstance(Lock.Action.INPUT);
                    break;
            }

            // Only reachable if lockWay is an enum value outside the three cases handled.
            if (fragment == null) {
                throw new IllegalArgumentException("not setting Action");
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        SSBLog.d();
        notSaveSsbLogout();
    }

    @Override
    public void onCompletionSet() {
        SSBLog.d();

        LockSharedPreferences preferences = new LockSharedPreferences(this);
        // The way is stored only once the fragment reports completion; the pattern fragment, for
        // one, saves its credential before that call.
        preferences.setLockWay(lockWay);

        // When user can use Touch ID
        BiometricManager biometricManager = BiometricManager.from(this);
        Intent intent;
        // Both the security policy and the device's biometric readiness must allow it, or the
        // fingerprint screen is skipped.
        if (SSGPolicyUtil.allowUnlockUsingTouchID(getBaseContext()) && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            intent = new Intent(this, Activity_useFingerprint.class);
        } else {
            intent = new Intent(this, Activity_Browser.class);
            // Starts the browser in a new task and clears activities above an existing instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Finishing keeps the user from returning to setup.
        finish();
    }

    @Override
    public void onCancel() {
        SSBLog.d();
        notSaveSsbLogout();
    }

    @Override
    public boolean logout() {
        SSBLog.d();
        Intent intent = new Intent(this, Activity_Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        return false;
    }
}
