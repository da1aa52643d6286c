/*
 * Shows the retry dialog after the pre-logout personal-info upload fails, then closes the logout
 * progress dialog. LogoutSyncCallback posts it to a Handler, and the dialog tag routes the choice
 * to SSBLockActivity.onDialogButtonClick, where retry calls performLogout with sync on and ignore
 * logs out without saving.
 */
package jp.co.zensavia.common;

import androidx.fragment.app.Fragment;

import jp.co.zensavia.securebrowserpro.R;

public class SyncFailedRunnable implements Runnable {

    public final LogoutSyncCallback callback;

    public SyncFailedRunnable(LogoutSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CommonDialogFragment dialogFragment =
                (LogoutSyncCallback.isForceLogout(callback)) ?
                        CommonDialogFragment.newDialogInstance(
                                0, R.string.msg_personalInfoSave_failed,
                                R.string.tryAgain, R.string.ignore) :
                        CommonDialogFragment.newDialogInstance(
                                0, R.string.msg_personalInfoSave_failed,
                                R.string.tryAgain, R.string.ignore, android.R.string.cancel);
        dialogFragment.setCancelable(false);
        // The CONFIRM tags make the positive button call performLogout(true, ...), which checks
        // the sync state again, unlike the OVERWRITE tags that lead to an overwrite upload.
        dialogFragment.show(callback.activity.getSupportFragmentManager(),
                (LogoutSyncCallback.isForceLogout(callback)) ?
                        SSBLockActivity.getSaveConfirmForceLogoutTag() :
                        SSBLockActivity.getSaveConfirmLogoutTag());
        Fragment progressDialogFragment =
                callback.activity.getSupportFragmentManager()
                        .findFragmentByTag("logoutProgress");
        if (progressDialogFragment instanceof SSBDialogFragment) {
            ((SSBDialogFragment) progressDialogFragment).closeDialog();
        }
    }
}
