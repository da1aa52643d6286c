/*
 * Asks for a new name for an item and passes it to a NameChangeListener found on the target
 * fragment or the activity, together with a position parsed from the fragment's tag. The initial
 * name comes from the arguments, but text saved in onSaveInstanceState takes precedence after
 * recreation. OK stays disabled while the field is empty. The listener's boolean decides the
 * outcome: false closes the dialog, and true keeps it open with the text reselected.
 */
package jp.co.zensavia.securebrowserpro.download.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.common.view.NonSharedAppCompatEditText;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_NameChange extends SSBDialogFragment implements  DialogInterface.OnShowListener {

    public interface NameChangeListener {
        boolean onClickNameChangeOk(String name, int pos);

    }

    /**
     * Created only while null and then reused across onCreateDialog calls.
     */
    public EditText mName_editText;
    public NameChangeListener nameChangeListener;

    public static final String ARG_NAME = DialogFragment_NameChange.class.getName() + ".name";

    public static NameChangeListener getNameChangeListener(DialogFragment_NameChange f) {
        return f.nameChangeListener;
    }

    /**
     * The position is not an argument; it is read from the tag this fragment is shown with.
     */
    public static DialogFragment_NameChange newInstance(String name) {
        DialogFragment_NameChange dialog = new DialogFragment_NameChange();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Touches outside the dialog no longer cancel it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialog);
        Object t = getTargetFragment();
        if (t == null) {
            t = getActivity();

        }
        if (t instanceof NameChangeListener) {
            nameChangeListener = (NameChangeListener) t;
        }

        if (mName_editText == null) {
            mName_editText = new NonSharedAppCompatEditText(getActivity());
            mName_editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        mName_editText.setSingleLine();
        mName_editText.setMaxLines(1);
        mName_editText.setSelectAllOnFocus(true);
        // Restores typed text; onShow keeps it because it fills the default only into an empty
        // field.
        if (savedInstanceState != null) {
            mName_editText.setText(savedInstanceState.getString("name", ""));
        }
        mName_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focusGained) {
                if (focusGained && getDialog().getWindow() != null) {
                    // ソフトキーボード表示
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        builder.setTitle(R.string.ssb_rename);
        builder.setView(mName_editText);
        // No handler is given here. onShow sets one on the button directly, which replaces the
        // automatic dismiss so the listener's answer can keep the dialog open.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", mName_editText.getText().toString());
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // Missing arguments leave the default name empty.
        String default_name = "";
        if(getArguments() != null) {
            default_name = getArguments().getString(ARG_NAME, "");
        }
        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            mName_editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    positiveButton.setEnabled(editable.length() > 0);
                }
            });

            // Integer.parseInt also throws NumberFormatException for a null tag, so a missing tag
            // gives -1 too. The tag "3" gives position 3.
            int pos = -1;
            try {
                pos = Integer.parseInt(getTag());
            } catch (NumberFormatException e) {
                // タグが位置を表していない場合は-1のまま
            }
            final int position = pos;
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = mName_editText.getText().toString();
                    if (getNameChangeListener(DialogFragment_NameChange.this) != null) {
                        boolean rename_result = getNameChangeListener(DialogFragment_NameChange.this).onClickNameChangeOk(name, position);
                        // After true, the selection is collapsed to the start and all text is
                        // reselected 50 ms later. False, or no listener at all, falls through to
                        // dismiss.
                        if (rename_result) {
                            // ダイアログを閉じずに名前を全選択し直す
                            mName_editText.setSelection(0);
                            mName_editText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mName_editText.selectAll();
                                }
                            }, 50);
                            return;
                        }
                    }
                    getDialog().dismiss();
                }
            });
        }
        // Fills the default only into an empty field, so text restored in onCreateDialog is not
        // overwritten.
        if (mName_editText.getText() == null || mName_editText.getText().length() == 0) {
            mName_editText.setText(default_name);
        }
        mName_editText.selectAll();
        // Focus and the keyboard request are posted so they run after the dialog's view is
        // attached.
        mName_editText.post(new Runnable() {
            @Override
            public void run() {
                if (mName_editText.requestFocus()) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(mName_editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
    }
}
