/*
 * Shows an empty, untitled, transparent dialog that fills the screen and ignores outside touches.
 * Its cancellation goes to the target fragment first and otherwise to the activity, and only when
 * that host implements OnCancelListener.
 */
package jp.co.zensavia.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import jp.co.zensavia.securebrowserpro.R;

/**
 * An invisible dialog that blocks the screen while a request runs. Back cancels it; the cancel
 * goes to the target fragment, else to the activity, when it is an {@link OnCancelListener}.
 */
public class EmptyDialogFragment extends SSBDialogFragment {

    public interface OnCancelListener {
        void onCancelDialog(DialogInterface dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.NoDimDialogFragmentStyle);
        // Must run before the dialog gets content, and it keeps the window from reserving a title
        // area.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getWindow() can return null, so the background and size are set only when a window
        // exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Filling the screen with a transparent window draws nothing but puts this window
            // above the screen's views, so their touches never reach them.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // With outside touches ignored, only a Back press (or code) cancels it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Fragment target = getTargetFragment();
        // When neither host implements the listener, the cancel only closes the dialog.
        if (target instanceof OnCancelListener) {
            ((OnCancelListener) target).onCancelDialog(dialog);
        } else if (getActivity() instanceof OnCancelListener) {
            ((OnCancelListener) getActivity()).onCancelDialog(dialog);
        }
    }
}
