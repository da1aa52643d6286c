/*
 * Runs the setup of one lock method, chosen by a numeric lock-type id in the launch intent, and
 * stores it when the lock fragment reports completion. The id is mapped to a
 * LockSharedPreferences.LOCK_WAY, and a PIN, pattern or password fragment is shown in input mode.
 * onCompletionSet saves the chosen way and clears the stored data of the other ways. The caller
 * gets RESULT_CODE_UPDATE_LOCK on completion or back, and RESULT_CANCELED on cancel.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.os.Bundle;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PassCodeLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PasswordLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PatternLock;

public class Activity_Lock extends SSBLockActivity implements Lock.OnLockListener {
    public static final String ARG_KEY_LOCK_TYPE = Activity_Lock.class.getName() + ".lockType";

    /**
     * Resolved from the intent on every creation, including recreation, because onCompletionSet
     * needs it.
     */
    public LockSharedPreferences.LOCK_WAY lockWay;

    @Override
    public boolean backPressed() {
        setResult(SSBConst.RESULT_CODE_UPDATE_LOCK);
        finish();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            if (getIntent() != null) {
                Bundle extras = getIntent().getExtras();
                // A missing lock-type extra reads as 0, which is then matched like any other id.
                lockWay = findLockWayById(extras.getInt(ARG_KEY_LOCK_TYPE));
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
                    // Any other way, including NONE from an unmatched id, shows the passcode
                    // fragment while lockWay stays NONE.
                    default:
                        fragment = Fragment_PassCodeLock.newInstance(Lock.Action.INPUT);
                        break;
                }
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            }
        } else if (getIntent() != null) {
            // After recreation, the fragment manager restores the fragment, so only lockWay is
            // resolved again.
            lockWay = findLockWayById(getIntent().getExtras().getInt(ARG_KEY_LOCK_TYPE));
        }
    }

    /**
     * Linear search over the enum by id. An id with no match yields NONE rather than null, so the
     * switches below never receive null.
     */
    public final LockSharedPreferences.LOCK_WAY findLockWayById(int disabledLockType) {
        LockSharedPreferences.LOCK_WAY[] values = LockSharedPreferences.LOCK_WAY.values();
        for (LockSharedPreferences.LOCK_WAY enumValue : values) {
            if(enumValue.getId() == disabledLockType) {
                return enumValue;
            }
        }
        return LockSharedPreferences.LOCK_WAY.NONE;
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCompletionSet() {
        LockSharedPreferences lockSharedPreferences = new LockSharedPreferences(this);

        // The chosen way is saved first, then the data of the other ways is cleared so only the
        // chosen one keeps stored data; NONE clears everything.
        lockSharedPreferences.setLockWay(lockWay);

        switch (lockWay){
            case PIN:
                lockSharedPreferences.clearPatternAllData();
                lockSharedPreferences.clearPasswordAllData();
                break;
            case PATTERN:
                lockSharedPreferences.clearPassCodeAllData();
                lockSharedPreferences.clearPasswordAllData();
                break;
            case PASSWORD:
                lockSharedPreferences.clearPassCodeAllData();
                lockSharedPreferences.clearPatternAllData();
                break;
            case NONE:
                lockSharedPreferences.clearAll();
                break;
        }

        setResult(SSBConst.RESULT_CODE_UPDATE_LOCK);
        finish();
    }

    @Override
    public boolean onUnlocked() {
        // Close this screen when the base class did not handle the unlock.
        if(!super.onUnlocked()) {
            finish();
        }
        // Reports the unlock as handled in both cases.
        return true;
    }

    @Override
    public boolean logout() {
        return false;
    }
}
