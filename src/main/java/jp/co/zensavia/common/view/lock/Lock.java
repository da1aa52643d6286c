/*
 * Holds the enums and callback interfaces shared by the lock views, together with
 * performKeyVibration, which KeypadView calls on each tap.
 */
package jp.co.zensavia.common.view.lock;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;

import jp.co.zensavia.securebrowserpro.R;

public class Lock {
    public interface OnLockListener {
        void onCompletionSet();
        void onLogout();
        boolean onUnlocked();
        void onCancel();
    }
    public interface FingerprintCallback {
        void onAuthenticationCancel();
        void onAuthenticationSucceeded();
    }
    public enum Action {
        INPUT,
        UNLOCK
    }
    public enum DrawMode {
        NORMAL,
        WRONG
    }
    public enum LockMode {
        INPUT,
        CONFIRM,
        UNLOCK,
    }

    /**
     * Looks up the platform's keyboard tap pattern by name and plays it. A single value is one
     * vibration of that many milliseconds; several values form an on/off pattern played once,
     * because the repeat index is -1. A null context, missing Resources or a device without a
     * vibrator skips the vibration.
     */
    public static void performKeyVibration(Context context) {
        if (context == null) {
            return;
        }
        final Resources res = context.getResources();
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (res == null || vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        final int keyboardTapVibePattern = Resources.getSystem().getIdentifier("config_keyboardTapVibePattern", "array", "android");
        try {
            final int  intArray[] = res.getIntArray(keyboardTapVibePattern);
            final long longArray[] = new long[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                longArray[i] = intArray[i];
            }
            final int count = longArray.length;
            if( count == 1 ) {
                vibrator.vibrate(longArray[0]);
            }
            else {
                vibrator.vibrate(longArray, -1);
            }
        } catch (final Exception e) {
            vibrator.vibrate(res.getInteger(R.integer.vibrate_duration));
        }
    }
}
