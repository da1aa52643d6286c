/*
 * Shows a single-choice dialog listing bookmark folders, with each row indented by its folder
 * level and given a folder icon, and reports the picked folder to a listener. The folder list and
 * listener travel through the fragment arguments set by newInstance, and onCreateDialog reads them
 * back to build the adapter. The dialog width is 70% of the screen on tablets and 90% otherwise;
 * onCreateDialog computes it and onShow applies it to the window. After a configuration change,
 * both the width and the adapter's indentation are recomputed. Choosing a row calls the listener
 * with that row's item and dismisses the dialog.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.securebrowserpro.R;

public class DialogFragment_BackFolderList extends SSBDialogFragment implements DialogInterface.OnShowListener {
    /**
     * Argument keys carry the class name as a prefix so they cannot clash with keys added by other
     * code.
     */
    public static final String foldersKey = DialogFragment_BackFolderList.class.getName() + ".folders";
    public static final String listenerKey = DialogFragment_BackFolderList.class.getName() + ".listener";

    /**
     * Pixel width computed in onCreateDialog and applied to the window only in onShow.
     */
    public int dialogWidth;
    /**
     * Created in onCreateDialog and shared by the row click handler and onConfigurationChanged.
     */
    public FolderListAdapter folderAdapter;

    /**
     * Uses the platform spinner dropdown row, which is a single TextView, and adds level
     * indentation and an icon to it.
     */
    public class FolderListAdapter extends ArrayAdapter<FolderItem> {
        public final Drawable folderIcon;
        /**
         * -1 means the padding has not been read yet. It is read once from the first row drawn, so
         * a recycled row that already carries indentation never becomes the base for more
         * indentation.
         */
        public int basePaddingLeft = -1;
        /**
         * Pixels of indentation per level.
         */
        public int indentStep;

        public FolderListAdapter(Context context, List<FolderItem> folders, int dialogWidth) {
            super(context, android.R.layout.simple_spinner_dropdown_item, folders);
            folderIcon = ContextCompat.getDrawable(context, R.mipmap.folder);
            computeIndent(dialogWidth);
        }

        /**
         * Finds the deepest level and divides 60% of the width across it. For example, width 1000
         * and deepest level 2 give 3 steps, so 600 / 3 = 200, and an icon 48 px wide then caps the
         * step at 48. With an empty list, maxLevel rises from -1 to 0 and the step is 0.
         */
        public final void computeIndent(int dialogWidth) {
            // インデント計算
            int maxLevel = -1;
            for(int i = 0; i < getCount(); i++) {
                FolderItem currentItem = getItem(i);
                if(currentItem != null) {
                    if(currentItem.getLevel() > maxLevel) {
                        maxLevel = currentItem.getLevel();
                    }
                }
            }
            // Adds one because getView indents each row by level + 1 steps, so the deepest row
            // still fits within the 60% area.
            ++maxLevel;

            // 表示エリアの60%にインデントするようにインデント量を計算
            if(maxLevel != 0) {
                indentStep = (int)(dialogWidth * 0.6) / maxLevel;
            } else {
                indentStep = 0;
            }

            if(folderIcon != null) {
                // アイコン幅を上限とする
                if(indentStep > folderIcon.getIntrinsicWidth()) {
                    indentStep = folderIcon.getIntrinsicWidth();
                }
            } else {
                // With no icon drawable, a fixed 50 px cap applies instead of the icon width.
                if(indentStep > 50) {
                    // TODO:50決め打ちのためとるべきかも
                    indentStep = 50;
                }
            }

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position,convertView,parent);

            FolderItem currentItem = getItem(position);

            if(view instanceof TextView && currentItem != null) {
                TextView textView = (TextView)view;
                // Sets the folder title in place of the text ArrayAdapter produced from the item.
                textView.setText(currentItem.getTitle());

                // 階層構造表現
                if(basePaddingLeft == -1) {
                    basePaddingLeft = textView.getPaddingLeft();
                }
                // Even level 0 gets one step. For example, base 16, step 48 and level 2 give 16 +
                // 48 × 3 = 160 px.
                textView.setPadding(basePaddingLeft + (indentStep * (currentItem.getLevel()+1)),
                        textView.getPaddingTop(),
                        textView.getPaddingRight(),
                        textView.getPaddingBottom());

                // フォルダアイコン表示
                if(folderIcon != null) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(folderIcon,null,null,null);
                    textView.setCompoundDrawablePadding(10);
                }
            }

            return view;
        }

    }

    /**
     * The folders must actually be an ArrayList, because the cast to ArrayList fails for any other
     * List. The listener is stored as a Parcelable, so it has to survive parcelling with the
     * arguments.
     */
    public static DialogFragment_BackFolderList newInstance(List<FolderItem> folders, OnBackFolderItemClickListener onItemClickListener) {
        DialogFragment_BackFolderList returnFragment = new DialogFragment_BackFolderList();

        Bundle args = new Bundle();
        args.putParcelableArrayList(foldersKey, (ArrayList<? extends Parcelable>) folders);
        args.putParcelable(listenerKey, onItemClickListener);
        returnFragment.setArguments(args);

        return returnFragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Does nothing until a dialog with a window exists.
        if(getDialog() != null) {
            Window window = getDialog().getWindow();
            if(window != null) {
                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int dialogWidth = displayMetrics.widthPixels;

                // タブレットの場合は割合を変えてあげる
                int viewWidth;
                // Uses the same ratios as onCreateDialog. For example, a 1080 px wide phone gives
                // 972 px.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    viewWidth = (int) ((double) dialogWidth * 0.7);
                } else {
                    viewWidth = (int) ((double) dialogWidth * 0.9);
                }

                WindowManager.LayoutParams newParams = window.getAttributes();
                newParams.width = viewWidth;
                window.setAttributes(newParams);

                // ダイアログ幅に合わせてインデントを再計算
                FolderListAdapter adapter = folderAdapter;
                // The new width changes the indent step, and notifyDataSetChanged redraws the rows
                // with it.
                adapter.computeIndent(viewWidth);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Starts from the full display width in pixels before the tablet or phone ratio is
        // applied.
        dialogWidth = displayMetrics.widthPixels;
        if(getResources().getBoolean(R.bool.isTablet)) {
            dialogWidth = (int)((double)dialogWidth * 0.7);
        } else {
            dialogWidth = (int)((double)dialogWidth * 0.9);
        }

        // Stays an empty list, with a null listener, when no arguments were set.
        List<FolderItem> backFolders = new ArrayList<>();
        OnBackFolderItemClickListener onBackFolderItemClickListener = null;
        if(getArguments() != null) {
            // フォルダリスト
            backFolders = getArguments().getParcelableArrayList(foldersKey);

            // リスナー
            onBackFolderItemClickListener = getArguments().getParcelable(listenerKey);
        }

        folderAdapter = new FolderListAdapter(getContext(), backFolders, dialogWidth);
        final OnBackFolderItemClickListener clickListener = onBackFolderItemClickListener;
        // A checked position of -1 starts with no row selected.
        dialogBuilder.setSingleChoiceItems(folderAdapter,
                -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null) {
                            // which is the tapped row's position in folderAdapter. When no
                            // listener was passed, the tap only dismisses the dialog.
                            clickListener.onItemClick(getFolderAdapter(DialogFragment_BackFolderList.this).getItem(which));
                        }
                        DialogFragment_BackFolderList.this.dismiss();
                    }
                });

        AlertDialog returnDialog = dialogBuilder.create();

        // The width is applied through onShow rather than here.
        returnDialog.setOnShowListener(this);

        return returnDialog;
    }

    /**
     * Static accessor used by the anonymous click listener to reach the adapter.
     */
    public static FolderListAdapter getFolderAdapter(DialogFragment_BackFolderList fragment) {
        return fragment.folderAdapter;
    }

    /**
     * Extends Parcelable so an implementation can be stored in the argument Bundle.
     */
    public interface OnBackFolderItemClickListener extends Parcelable {
        void onItemClick(FolderItem folderItem);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The dialog here is the AlertDialog built in onCreateDialog, which registered this
        // listener.
        AlertDialog alertDialog = (AlertDialog)dialog;
        Window window = alertDialog.getWindow();
        SSBLog.d();
        if(window != null) {
            WindowManager.LayoutParams newParams = window.getAttributes();
            newParams.width = dialogWidth;
            window.setAttributes(newParams);
        }
    }
}
