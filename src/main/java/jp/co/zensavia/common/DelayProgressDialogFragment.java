/*
 * Shows a full-screen, transparent, non-cancelable dialog holding a centred progress layout, and
 * makes the progress bar visible 800 ms after the dialog is created.
 */
package jp.co.zensavia.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import jp.co.zensavia.securebrowserpro.R;

public class DelayProgressDialogFragment extends SSBDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.NoDimDialogFragmentStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(R.layout.center_progress, null, false);
        // The bar's id comes from another library's R class. If the layout has no such view, the
        // delayed step is skipped.
        final ProgressBar progressBar = (ProgressBar) view.findViewById(jp.co.zensavia.quickaction.lib.R.id.progressBar);

        // 一定時間経過後にプログレスを表示する
        if (progressBar != null) {
            // The delay is posted on the bar itself, so the visibility change runs on the UI
            // thread 800 ms later.
            progressBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            },800);
        }

        dialog.setContentView(view);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent background and MATCH_PARENT size let the window cover the screen
            // without the default dialog background.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // With both flags off, neither an outside tap nor the back key closes the dialog, so code
        // must dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
