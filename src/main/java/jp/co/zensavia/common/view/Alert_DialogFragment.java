/*
 * Shows a simple OK dialog, with an optional Cancel button, built from title and message strings
 * stored in the fragment arguments. When the dialog is created, it picks a click listener: the
 * target fragment if one is set, otherwise the host activity. On each button press it calls that
 * listener with the fragment tag and also sends onActivityResult to the target fragment. The
 * dialog can never be cancelled by back press or outside touch. The window gets FLAG_SECURE unless
 * the application-wide switch turns it off.
 */
package jp.co.zensavia.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.EventListener;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.securebrowserpro.Application_SSB;

public class Alert_DialogFragment extends DialogFragment {

  public static final String TAG = Alert_DialogFragment.class.getSimpleName();

  public interface onDialogClickListener extends EventListener {
    void onAlertDialogBtnClick(DialogInterface dialog, int which, String tag);
  }

  public onDialogClickListener listener = null;

  /**
   * Resolves the string resources right away, so the arguments hold plain strings, the same form
   * as setArguments(String, String, boolean).
   */
  public static Alert_DialogFragment newInstance(Context context, int title, int message, boolean cancelable) {
    Alert_DialogFragment fragment = new Alert_DialogFragment();
    Bundle args = new Bundle();
    args.putString("title", context.getString(title));
    args.putString("message", context.getString(message));
    args.putBoolean("cancelEnabled", cancelable);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Objects that do not implement the interface are ignored, and any earlier listener is kept.
   */
  public final void attachListener(Object candidate) {
    if (candidate instanceof onDialogClickListener) {
      listener = (onDialogClickListener) candidate;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    SSBLog.v(TAG);
    /**
     * ターゲットフラグメント（なければActivity）をリスナとして登録
     */
    if (getTargetFragment() != null) {
      attachListener(getTargetFragment());
    } else {
      attachListener(getActivity());
    }

    // set dialog context
    String title = "";
    String message = "";
    boolean cancelEnabled = true;

    Bundle args = getArguments();
    if (args != null) {
      title = args.getString("title", title);
      message = args.getString("message", message);
      cancelEnabled = args.getBoolean("cancelEnabled", cancelEnabled);
    }

    if (getActivity() == null) {
      throw new IllegalStateException("Fragment " + this + " not attached to Activity");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (title != null && (!title.isEmpty())) {
      builder.setTitle(title);
    }
    if (message != null && (!message.isEmpty())) {
      builder.setMessage(message);
    }

    // Cancelling is turned off on both the builder and the fragment whatever cancelEnabled says;
    // that flag only decides whether a Cancel button is added.
    builder.setCancelable(false);
    setCancelable(false);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        if (listener != null) {
          // The listener runs before the target fragment's onActivityResult, and dismiss comes
          // last.
          listener.onAlertDialogBtnClick(dialog, whichButton, getTag());
        }
        // ダイアログ表示元にActivityResult()を通知
        Fragment target = getTargetFragment();
        if (target != null) {
          target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        dismiss();
      }
    });
    // The Cancel handler reports RESULT_CANCELED and does not call dismiss itself, unlike the OK
    // handler.
    if (cancelEnabled) {
      builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          if (listener != null) {
            listener.onAlertDialogBtnClick(dialog, whichButton, getTag());
          }
          Fragment target = getTargetFragment();
          if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
          }
        }
      });
    }
    return builder.create();
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // 画面キャプチャーを制御（FLAG_SECUREを有効にする）
    if (!Application_SSB.DISABLE_FLAG_SECURE) {
      // The dialog's window may not exist yet, so both are checked before setting the flag.
      Dialog dialog = getDialog();
      if (dialog != null && dialog.getWindow() != null) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onPause() {
    SSBLog.v(TAG);

    super.onPause();
  }

  /**
   * Overload of Fragment.setArguments that stores the strings directly, with no resource lookup,
   * under the same keys that onCreateDialog reads.
   */
  public void setArguments(String title, String message, boolean cancelEnabled) {
    // set dialog context
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    args.putBoolean("cancelEnabled", cancelEnabled);
    setArguments(args);
  }

}
