/*
 * Asks the user to pick one personal-info sync option from a radio group, then passes the checked
 * button id, or a cancel, to an OnPersonalInfoSyncClickListener. onCreateDialog builds a
 * title-less dialog and takes the listener from the target fragment, or else from the activity. It
 * sizes the dialog by device type and keeps OK disabled until the selection changes. On phones the
 * activity is locked to portrait while the dialog is up, and both buttons reset the orientation
 * before dismissing.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_PersonalInfoSync
        extends SSBDialogFragment {

    public OnPersonalInfoSyncClickListener listener;

    public Button okButton;

    public interface OnPersonalInfoSyncClickListener {

        void onPersonalInfoSyncSelected(View v, @IdRes int checkedId);

        void onPersonalInfoSyncCancel(View v);
    }

    public DialogFragment_PersonalInfoSync() {
    }

    /**
     * Objects that do not implement the interface are ignored, so any earlier listener stays in
     * place.
     */
    public final void setListener(Object obj) {
        if (obj instanceof OnPersonalInfoSyncClickListener) {
            listener = (OnPersonalInfoSyncClickListener) obj;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches do not close it; the two buttons are what restore the requested
        // orientation.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_personal_ifno_sync);

        if (getTargetFragment() != null) {
            setListener(getTargetFragment());
        } else {
            setListener(getActivity());
        }

        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.personalInfoSync_radioGroup);

        boolean isTabletFlag = getResources().getBoolean(R.bool.isTablet);

        // Tablets, and dialogs without a window to resize, get extra vertical padding instead: 20
        // dp converted to pixels. For example, density 2.0 gives (int)(40.0 + 0.5) = 40 px added
        // above and below.
        if(isTabletFlag || (dialog.getWindow() == null)) {
            float dpi = getResources().getDisplayMetrics().density;
            int addDp = (int)(20.0f * dpi + 0.5f);

            radioGroup.setPadding(radioGroup.getPaddingLeft(),
                    radioGroup.getPaddingTop() + addDp,
                    radioGroup.getPaddingRight(),
                    radioGroup.getPaddingBottom() + addDp);
        } else {
            // On phones the dialog fills the screen, and the activity stays in portrait until OK
            // or Cancel resets it to unspecified.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Any change of the checked button enables OK, so OK cannot be pressed before a choice is
        // made. okButton is assigned below, before the dialog can receive input.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                okButton.setEnabled(true);
            }
        });

        okButton = (Button) dialog.findViewById(R.id.okButton);
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPersonalInfoSyncSelected(v, radioGroup.getCheckedRadioButtonId());
                }
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dismiss();
            }
        });

        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPersonalInfoSyncCancel(v);
                }
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dismiss();
            }
        });
        return dialog;
    }

}
