/*
 * Shows the certificate details of a connection: common name, issuer, host and whether the
 * certificate is valid. newInstance puts the SSLInfo into the arguments, and onCreateDialog reads
 * it back and hands it to buildView. The OK button only dismisses. resolveColor and
 * resolveDrawable choose the resource call that fits the running API level.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.common.utils.SSLInfo;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_SSLInfo extends SSBDialogFragment {
    /**
     * Prefixed with the class name so the argument key is unlikely to clash with other keys in the
     * bundle.
     */
    public static final String EXTRA_SSL_INFO =
            DialogFragment_SSLInfo.class.getName() + ".ssl_info";

    public static DialogFragment_SSLInfo newInstance(SSLInfo info) {
        DialogFragment_SSLInfo dialog = new DialogFragment_SSLInfo();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_SSL_INFO, info);
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressWarnings("deprecation")
    public final int resolveColor(int resId) {
        // API 23 and later use the theme-aware overload with a null theme; older releases go
        // through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(resId, null);
        } else {
            return ContextCompat.getColor(getContext(), resId);
        }
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Nullable
    public final Drawable resolveDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getDrawable(resId, null);
        } else {
            return ContextCompat.getDrawable(getContext(), resId);
        }
    }

    @SuppressLint("InflateParams")
    public final View buildView(SSLInfo info) {
        View v = View.inflate(getContext(), R.layout.dialog_ssl_info, null);

        ((TextView)v.findViewById(R.id.ssl_cn)).setText(info.getCN());
        ((TextView)v.findViewById(R.id.ssl_issuedBy)).setText(info.getIssuedBy());

        int validText;
        int validTextColor;
        Drawable validIcon;
        // A valid certificate gets the lock icon and light blue text; any other case gets the gray
        // cross icon and gray text.
        if (info.isValid()) {
            validText = R.string.msg_ssl_valid;
            validIcon = resolveDrawable(R.mipmap.https_psdlock);
            validTextColor = resolveColor(R.color.lightBlue);
        } else {
            validText = R.string.msg_ssl_invalid;
            validIcon = resolveDrawable(R.mipmap.https_gray_cross);
            validTextColor = resolveColor(R.color.gray_bb);
        }

        TextView validationMessageView = (TextView)v.findViewById(R.id.sslValidationMessage);
        validationMessageView.setText(validText);
        validationMessageView.setTextColor(validTextColor);

        TextView hostView = (TextView)v.findViewById(R.id.sslHost);
        hostView.setText(info.getHost());
        // Index 0 is the left drawable and only it is replaced by the status icon; the top, right
        // and bottom drawables from the layout are kept.
        Drawable[] drawables = hostView.getCompoundDrawables();
        hostView.setCompoundDrawablesWithIntrinsicBounds(
                validIcon, drawables[1], drawables[2], drawables[3]);
        // Gap between the status icon and the host text, in pixels.
        hostView.setCompoundDrawablePadding(20);

        return v;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads back the SSLInfo stored by newInstance; buildView then fills the layout from it.
        SSLInfo info = getArguments().getParcelable(EXTRA_SSL_INFO);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(buildView(info));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        return builder.create();
    }
}
