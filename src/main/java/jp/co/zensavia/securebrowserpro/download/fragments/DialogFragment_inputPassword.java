/*
 * Shows a password prompt for a zip file and hands the typed password, together with the folder
 * name, file path and item list it was created with, to a PasswordOkListener. newInstance packs
 * those values into the arguments. onCreateDialog resolves the listener, builds the password field
 * and dialog, and registers this fragment as the show listener. onShow reads the arguments back,
 * wires the OK button and restores any earlier text. Text typed before a recreation travels from
 * onSaveInstanceState, through onCreateDialog into the arguments, and then to onShow.
 */
package jp.co.zensavia.securebrowserpro.download.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.view.NonSharedAppCompatEditText;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_inputPassword extends SSBDialogFragment implements DialogInterface.OnShowListener {
    /**
     * Each key is prefixed with the class name so it cannot clash with other extras in the same
     * Bundle.
     */
    public final static String ARG_KEY_ZIP_FILE_PATH = DialogFragment_inputPassword.class.getName() + ".zipFilePath";
    public final static String ARG_KEY_FOLDER_NAME = DialogFragment_inputPassword.class.getName() + ".folderName";
    public final static String ARG_KEY_EXPAND_LIST = DialogFragment_inputPassword.class.getName() + ".expandList";
    public final static String ARG_KEY_PWD = DialogFragment_inputPassword.class.getName() + ".pwd";
    /**
     * Created in onCreateDialog only when null, so a surviving instance reuses the same field when
     * it builds a new dialog.
     */
    public EditText passwordEditText;
    /**
     * Stays null when neither the target fragment nor the activity implements the interface; OK
     * then only dismisses the dialog.
     */
    public PasswordOkListener passwordListener;

    public interface PasswordOkListener {
        void onClickPasswordOk(String folderName, String filePath, String pwd, List<DownloadItem> expandList);
    }

    public static DialogFragment_inputPassword newInstance(String folderName, String filePath, List<DownloadItem> expandList) {
        DialogFragment_inputPassword newInstance = new DialogFragment_inputPassword();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_FOLDER_NAME, folderName);
        args.putString(ARG_KEY_ZIP_FILE_PATH, filePath);
        // Copied into an ArrayList because putParcelableArrayList needs one; a null expandList
        // throws NullPointerException here.
        args.putParcelableArrayList(ARG_KEY_EXPAND_LIST, new ArrayList<>(expandList));
        newInstance.setArguments(args);

        return newInstance;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //ダイアログの枠外をタッチしても閉じないようにする
        getDialog().setCanceledOnTouchOutside(false);

    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialog);

        // A target fragment takes priority over the host activity as the receiver of the result.
        Object fragment = getTargetFragment();
        if (fragment == null) {
            fragment = getActivity();
        }
        if (fragment instanceof PasswordOkListener) {
            passwordListener = (PasswordOkListener) fragment;
        }
        if (passwordEditText == null) {
            passwordEditText = new NonSharedAppCompatEditText(getActivity());
            passwordEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        passwordEditText.setSingleLine(); // 単一行にする。
        passwordEditText.setMaxLines(1); // 最大行を1行にする。
        // The password variation masks the typed characters; it has to be combined with
        // TYPE_CLASS_TEXT to take effect.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // When the field gains focus, the dialog window is set to keep the soft keyboard visible.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    Window window = getDialog().getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        // After a recreation the saved text is moved into the arguments, so onShow restores it the
        // same way it reads a fresh empty password.
        if (savedInstanceState != null) {
            getArguments().putString(ARG_KEY_PWD, savedInstanceState.getString("pwd", ""));
        }

        builder.setTitle(R.string.password);
        builder.setView(passwordEditText);
        // No listener is given here; onShow replaces the button's click handler so it can call the
        // listener before dismissing.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // cancel rather than dismiss, so the dialog's cancel callbacks also run.
                dialogInterface.cancel();
            }
        });

        Dialog dialog = builder.create();
        // The positive button can only be fetched once the dialog is showing, which is why the
        // wiring is done in onShow.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "pwd" and read back in onCreateDialog; passwordEditText has already been
        // created by then.
        outState.putString("pwd", passwordEditText.getText().toString());
    }

    @Override
    public void onShow(DialogInterface dialog) {
        String zipFilePath = null;
        String folderName = null;
        List<DownloadItem> expandList = null;
        // Without arguments, the path, folder and list stay null and the password starts empty.
        String pwd = "";
        if (getArguments() != null) {
            zipFilePath = getArguments().getString(ARG_KEY_ZIP_FILE_PATH, "");
            folderName = getArguments().getString(ARG_KEY_FOLDER_NAME, "");
            expandList = getArguments().getParcelableArrayList(ARG_KEY_EXPAND_LIST);
            pwd = getArguments().getString(ARG_KEY_PWD, "");
        }

        // If the button is null, neither the watcher nor the click handler is installed.
        final Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            // setText at the end of onShow fires this watcher, so OK starts disabled when the
            // restored password is "" and enabled when it is non-empty.
            passwordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 0) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                    }
                }
            });
            final String finalFolderName = folderName;
            final String finalZipFilePath = zipFilePath;
            final List<DownloadItem> finalExpandList = expandList;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read at click time, not when the dialog was shown.
                    String password = passwordEditText.getText().toString();
                    if (passwordListener != null) {
                        passwordListener.onClickPasswordOk(finalFolderName, finalZipFilePath, password, finalExpandList);
                    }
                    // An explicit dismiss is needed because replacing the click listener removes
                    // the dialog's automatic dismissal.
                    getDialog().dismiss();
                }
            });
        }
        passwordEditText.setText(pwd);
        // Selecting everything means the first keystroke replaces any restored password.
        passwordEditText.selectAll();
        // Posted so the focus request runs after the field is attached; the keyboard is requested
        // only if focus was actually taken.
        passwordEditText.post(new Runnable() {
            @Override
            public void run() {
                if (passwordEditText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
    }
}
