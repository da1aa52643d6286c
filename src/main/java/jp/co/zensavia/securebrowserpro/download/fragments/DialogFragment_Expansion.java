/*
 * Asks for a folder name before a zip archive's entries are extracted into the download directory,
 * then hands the choice to a listener. newInstance flattens the selected entries into a list of
 * files and of folders whose child list is null, with paths relative to the first entry's parent.
 * It stores that list in the arguments together with the zip path. onCreateDialog proposes a
 * folder name that does not exist yet. onShow wires the OK button: a taken name keeps the dialog
 * open, and a free one calls onClickExpansion on the target fragment or the activity. The name
 * survives recreation through the "folderName" key, which is kept in both the saved state and the
 * arguments.
 */
package jp.co.zensavia.securebrowserpro.download.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.view.NonSharedAppCompatEditText;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_Expansion extends SSBDialogFragment implements  DialogInterface.OnShowListener {
    /**
     * Created only while null, so later onCreateDialog calls reuse the same view and the filter
     * already set on it.
     */
    public EditText nameEditText;
    /**
     * Taken from the target fragment, or else from the activity. It stays null if neither
     * implements the interface, and then OK only dismisses the dialog.
     */
    public OnExpansionClickListener listener;

    public static final String ARG_ITEM = DialogFragment_Expansion.class.getName() + ".item";
    public static final String ARG_ZIP_FILE_PATH = DialogFragment_Expansion.class.getName() + ".zipFilePath";
    /**
     * Static, so a new "name taken" message cancels the one still showing, even one from another
     * dialog instance.
     */
    public static Toast toast = null;
    public interface OnExpansionClickListener {
        void onClickExpansion(String name, String zip_path, List<DownloadItem> items );
    }
    /**
     * Works on clones, so the caller's items keep their paths. Non-zip entries are dropped,
     * folders with children are replaced by their flattened contents, and folders whose child list
     * is null are kept. Each path becomes the full display name with a leading path_base removed.
     * For example, with base "docs/", "docs/a/b.txt" becomes "a/b.txt" while "other/c.txt" stays
     * whole. Null or empty input gives an empty list.
     */
    public static List<DownloadItem> flattenItems(List<DownloadItem> items, String path_base){
        List<DownloadItem> result = new ArrayList<>();
        if(items == null || items.isEmpty()){
            return result;
        }
        for(DownloadItem item : items){
            try {
                DownloadItem item_c = item.clone();
                if(!item_c.isZipEntry()){
                    continue;
                }
                if (path_base!=null){
                    // Only a leading path_base is removed.
                    String full_name = item_c.getFullDisplayName();
                    item_c.setPath(full_name.startsWith(path_base) ? full_name.substring(path_base.length()) : full_name);
                }else {
                    item_c.setPath(item_c.getFullDisplayName());
                }

                if(item_c.getType() != DownloadItem.Type.FOLDER){
                    result.add(item_c);
                    continue;
                }
                if(item_c.getItem() != null) {
                    // The same path_base is passed down, so nested entries stay relative to one
                    // root.
                    List<DownloadItem> arg_new = flattenItems(item_c.getItem(),path_base);
                    for(DownloadItem target : arg_new){
                        result.add(target);
                    }
                    continue;
                }
                result.add(item_c);
            } catch (CloneNotSupportedException e) {
                SSBLog.d(e);
            }

        }
        return result;
    }
    /**
     * Expects a non-empty list, since the first item supplies both the zip file path and the
     * prefix to strip.
     */
    public static DialogFragment_Expansion newInstance(List<DownloadItem> items) {
        DialogFragment_Expansion dialog = new DialogFragment_Expansion();
        Bundle args = new Bundle();
        args.putString(ARG_ZIP_FILE_PATH, items.get(0).getPath());
        String full_path_name = items.get(0).getFullDisplayName();
        if (full_path_name.charAt(full_path_name.length()-1)=='/'){
            full_path_name = full_path_name.substring(0,full_path_name.length()-1);
        }
        String path_base = null;
        // Example: the display name "pics/trip/" is trimmed to "pics/trip", its last slash is at
        // index 4, so the first 5 characters of the zip entry name ("pics/") are cut from every
        // path. The index is measured on the display name but applied to the entry name. A name
        // with no slash past index 0 leaves path_base null and keeps full paths.
        if (full_path_name.lastIndexOf("/")>0){
            path_base = items.get(0).getZipEntryName().substring(0,full_path_name.lastIndexOf("/")+1);
        }
        args.putParcelableArrayList(ARG_ITEM, new ArrayList<>(flattenItems(items,path_base)));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Touches outside the dialog no longer cancel it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    public static String getItemArgKey() {
        return ARG_ITEM;
    }

    public static String getZipFilePathArgKey(){
        return ARG_ZIP_FILE_PATH;
    }

    public static Toast getToast() {
        return toast;
    }
    public static void setToast(Toast mToast) {
        toast = mToast;
    }

    @SuppressWarnings("CharacterComparison")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialog);
        Object t = getTargetFragment();
        if (t == null) {
            t = getActivity();
        }
        if (t instanceof OnExpansionClickListener ) {
            listener = (OnExpansionClickListener) t;
        }

        // The view is reused when present, which lets the filter check below see a filter that was
        // set earlier.
        if (nameEditText == null) {
            nameEditText = new NonSharedAppCompatEditText(getActivity());
            nameEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        nameEditText.setSingleLine();
        nameEditText.setMaxLines(1);

        String download_dir = DownloadUtils.getDownloadDirPath(getContext());
        String zip_file = args.getString(ARG_ZIP_FILE_PATH,"");
        // Without a zip path, only a warning with an OK button is shown; no show listener is
        // attached and no name is asked for.
        if(zip_file.isEmpty()){
            builder.setTitle(R.string.warning);
            builder.setMessage("not found zip file Path");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }

        // The default name is the zip file name without its extension, so "/dl/photos.zip" gives
        // "photos". A dot at index 0, as in ".zip", is kept, because the index must be positive.
        String latest_mkdir_path = zip_file.substring(zip_file.lastIndexOf("/")+1,zip_file.length());
        int index = latest_mkdir_path.lastIndexOf('.');
        if (index >0) {
            latest_mkdir_path = latest_mkdir_path.substring(0, index);
        }
        int count = 0;
        String latest_mkdir_path_def = latest_mkdir_path;
        File file = new File(download_dir, latest_mkdir_path);
        // Appends "(1)", "(2)" and so on until nothing of that name exists in the download
        // directory. With "photos" and "photos(1)" present, the result is "photos(2)".
        while (file.exists()) {
            count++;
            latest_mkdir_path = String.format(Locale.getDefault(), "%s(%d)", latest_mkdir_path_def, count);
            file = new File(download_dir, latest_mkdir_path);
        }

        // A recreated dialog keeps the typed name instead of the computed default; onShow reads
        // this key to fill the field.
        args.putString("folderName", savedInstanceState != null
                ? savedInstanceState.getString("folderName", "")
                : latest_mkdir_path);  //デフォルト設定
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focusGained) {
                if (focusGained && getDialog() != null && getDialog().getWindow() != null) {
                    // ソフトキーボード表示
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // The filter is added only once, since the field may be reused. It removes every "/"
        // from an input chunk.
        if (nameEditText.getFilters().length == 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                                           Spanned dest, int dstart, int dend) {
                    String chunk = source.subSequence(start, end).toString();
                    // Returning null accepts the chunk unchanged, so pasting "a/b" inserts "ab".
                    return chunk.contains("/") ? chunk.replace("/", "") : null;
                }
            };
            nameEditText.setFilters(filters);
        }

        builder.setTitle(R.string.expansionFolderName);
        builder.setView(nameEditText);
        // No handler is given here. onShow sets one on the button itself, which replaces
        // AlertDialog's automatic dismiss so that a taken name can keep the dialog open.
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
        outState.putString("folderName", nameEditText.getText().toString());
    }

    public static EditText getNameEditText(DialogFragment_Expansion f) {
        return f.nameEditText;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // The button only exists once the dialog is shown, which is why it is wired here and not
        // in onCreateDialog.
        final Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // OK is disabled whenever the field is empty.
                    positiveButton.setEnabled(editable.length() > 0);
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    ArrayList<DownloadItem> items = getArguments().getParcelableArrayList(getItemArgKey());
                    String zip_path = getArguments().getString(getZipFilePathArgKey(),"");
                    String new_folder_name = getNameEditText(DialogFragment_Expansion.this).getText().toString();
                    String download_dir = DownloadUtils.getDownloadDirPath(getActivity());
                    File file = new File(download_dir, new_folder_name);
                    // The typed name is checked against the download directory when OK is clicked.
                    // On a clash, the message is shown, the text is selected for retyping and the
                    // dialog stays open.
                    if (file.exists()){
                        SSBLog.d("zip folder is exists.(%s)",new_folder_name);
                        if (getToast() != null) {
                            getToast().cancel();
                        }
                        setToast(Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_nameAlreadyTaken, new_folder_name), Toast.LENGTH_SHORT));
                        getToast().show();
                        getNameEditText(DialogFragment_Expansion.this).selectAll();
                        return;
                    }
                    if (listener != null) {
                        // Passes the flattened entries read from the arguments, not the list
                        // newInstance received.
                        listener.onClickExpansion(new_folder_name,zip_path,items);
                    }
                    getDialog().dismiss();
                }
            });
        }

        nameEditText.setText(getArguments().getString("folderName", ""));
        nameEditText.selectAll();
        // Focus and the keyboard request are posted so they run after the dialog's view is
        // attached.
        nameEditText.post(new Runnable() {
            @Override
            public void run() {
                if (nameEditText.requestFocus()) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
    }

}
