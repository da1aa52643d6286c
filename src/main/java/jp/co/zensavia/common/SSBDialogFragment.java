package jp.co.zensavia.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.co.zensavia.securebrowserpro.Application_SSB;

/**
 * Base of the app's dialogs. While shown on an SSBLockActivity the dialog is in that activity's
 * dialog list, and its window is kept out of screenshots like the activities'.
 */
public class SSBDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof SSBLockActivity) {
            ((SSBLockActivity) getActivity()).addDialogFragment(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!Application_SSB.DISABLE_FLAG_SECURE) {
            Dialog dialog = getDialog();
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof SSBLockActivity) {
            ((SSBLockActivity) getActivity()).removeFragment(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof SSBLockActivity) {
            ((SSBLockActivity) getActivity()).removeFragment(this);
        }
    }

    /**
     * Closes the dialog, also after the host's state was saved.
     */
    public void closeDialog() {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
