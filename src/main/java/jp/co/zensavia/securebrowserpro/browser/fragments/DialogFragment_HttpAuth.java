/*
 * Shows an HTTP authentication prompt for a host and realm, and reports the typed user name and
 * password through HttpAuthListener. newInstance stores host and realm in the arguments.
 * onCreateDialog reads them back, takes the listener from the target fragment, builds the view and
 * wires the OK and Cancel buttons. onShow then moves focus to the user name box and asks for the
 * soft keyboard. Cancelling by back or an outside touch goes through onCancel and is reported the
 * same way as the Cancel button.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.EventListener;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_HttpAuth
        extends SSBDialogFragment
        implements DialogInterface.OnShowListener {

    /**
     * Kept as a field, unlike the password box, because onShow needs it after onCreateDialog has
     * returned.
     */
    public EditText usernameField = null;

    /**
     * Receives the button results; while it is null, every report is skipped and the dialog just
     * closes. onCreateDialog replaces it with the target fragment only when that fragment
     * implements HttpAuthListener.
     */
    public HttpAuthListener listener = null;

    public static DialogFragment_HttpAuth newInstance(String host, String realm) {
        DialogFragment_HttpAuth frag = new DialogFragment_HttpAuth();
        Bundle args = new Bundle();
        args.putString("host", host);
        args.putString("realm", realm);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Reports a cancel with BUTTON_NEGATIVE, so the listener sees the same which value as when
     * Cancel is tapped.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (null != listener) {
            listener.onClickNegativeButton(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if( (null != getTargetFragment()) && (getTargetFragment() instanceof HttpAuthListener) )
        {
            listener = (HttpAuthListener)getTargetFragment();
        }
        // Final so the button listeners below can capture them. With no arguments both fall back
        // to an empty string, but a missing key in existing arguments gives null.
        final String host;
        final String realm;
        if(null != args) {
            host = args.getString("host");
        }
        else {
            host = "";
        }
        if(null != args) {
            realm = args.getString("realm");
        }
        else {
            realm = "";
        }
        View layout = View.inflate(getContext(), R.layout.dialog_http_auth, null);
        usernameField =
                (EditText)layout.findViewById(R.id.userHttpAuth);
        final EditText passwordField =
                (EditText)layout.findViewById(R.id.passHttpAuth);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialog);
        builder.setView(layout);
        builder.setTitle(R.string.title_httpAuthDialog);
        builder.setMessage(getString(R.string.msg_httpAuth, host, realm));
        builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are read at click time, before dismiss, so the
                                // listener gets whatever was typed last.
                                if (null != listener) {
                                    listener.onClickPositiveButton(dialog,
                                            which,
                                            host,
                                            realm,
                                            usernameField.getText().toString(),
                                            passwordField.getText().toString());
                                }
                                dialog.dismiss();
                            }
                        });
        builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != listener) {
                                    listener.onClickNegativeButton(dialog, which);
                                }
                                dialog.dismiss();
                            }
                        });
        Dialog dialog = builder.create();
        // The focus and keyboard request waits for this callback instead of being made while the
        // dialog is built.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // Posted to the view's queue, so it runs on a later turn of the UI thread. The keyboard is
        // shown only if the user name box actually took focus and the input service was returned.
        usernameField.post(new Runnable() {
            @Override
            public void run() {
                if (usernameField.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager)
                            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    if (null != imm) {
                        imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
    }

    /**
     * Callback for the dialog's result. The positive call also hands back host and realm, so the
     * receiver need not keep them.
     */
    public interface HttpAuthListener extends EventListener {

        void onClickPositiveButton(DialogInterface dialog, int which,
                                   String host, String realm,
                                   String userName, String password);

        void onClickNegativeButton(DialogInterface dialog, int which);

    }
}
