/*
 * Shows the dialog that asks whether to overwrite the server's newer personal info, then closes
 * the logout progress dialog. LogoutSyncCallback posts it to a Handler, and the dialog tag routes
 * the chosen button back to SSBLockActivity.onDialogButtonClick, where overwrite calls
 * logoutAfterSync.
 */
package jp.co.zensavia.common;

import androidx.fragment.app.Fragment;

import jp.co.zensavia.securebrowserpro.R;

public class OverwriteRunnable implements Runnable {
    
    public final LogoutSyncCallback callback;
    
    public OverwriteRunnable(LogoutSyncCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public void run() {
        // In a forced logout the cancel button is left out, so only overwrite or ignore are
        // offered; the force variant of the tag below keeps the flag for the button handler.
        CommonDialogFragment dialogFragment =
                LogoutSyncCallback.isForceLogout(callback) ?
                        CommonDialogFragment.newDialogInstance(
                                0, R.string.msg_personalInfoSave_failed,
                                R.string.overwrite, R.string.ignore) :
                        CommonDialogFragment.newDialogInstance(
                                0, R.string.msg_personalInfoSave_failed,
                                R.string.overwrite, R.string.ignore, android.R.string.cancel);
        dialogFragment.setCancelable(false);
        dialogFragment.show(callback.activity.getSupportFragmentManager(),
                (LogoutSyncCallback.isForceLogout(callback)) ?
                        SSBLockActivity.getSaveOverwriteForceLogoutTag() :
                        SSBLockActivity.getSaveOverwriteLogoutTag());
        Fragment progressDialogFragment =
                callback.activity.getSupportFragmentManager()
                        .findFragmentByTag("logoutProgress");
        if (progressDialogFragment instanceof SSBDialogFragment) {
            ((SSBDialogFragment) progressDialogFragment).closeDialog();
        }
    }
}
