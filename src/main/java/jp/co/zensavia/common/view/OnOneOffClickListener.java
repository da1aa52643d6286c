/*
 * Calls onSingleClick only when two checks pass: more than 600 ms have passed since this
 * listener's previous click, and a static busy flag, shared by every instance, is clear. An
 * accepted click sets busy and posts its reset for 600 ms later.
 */
package jp.co.zensavia.common.view;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

/**
 * Prevent multiple clicks.
 */
abstract public class OnOneOffClickListener implements View.OnClickListener {

    private static final long DEFAULT_ONE_OFF_INTERVAL = 600; // msec
    public static boolean busy = false;
    public long _lastClickTime;

    public static boolean setBusy(boolean b) {
        busy = b;
        return b;
    }

    public final void resetBusyAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setBusy(false);
            }
        },DEFAULT_ONE_OFF_INTERVAL);
    }

    @Override
    public void onClick(View v) {
        long cur = SystemClock.uptimeMillis();
        long delta = cur - _lastClickTime;
        // This is stored even for refused clicks, so after one accepted tap, further taps every
        // 500 ms are all refused.
        _lastClickTime = cur;

        if (delta > DEFAULT_ONE_OFF_INTERVAL) {
            if (!busy) {
                setBusy(true);
                resetBusyAfterDelay();
                onSingleClick(v);
            }
        }
    }

    abstract public void onSingleClick(View v);
}
