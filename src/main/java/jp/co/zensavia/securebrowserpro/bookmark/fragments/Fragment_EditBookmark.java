/*
 * Edits or adds a personal bookmark. newInstance packs the item, its parent folder id and the
 * quick-access switch flag into arguments. onActivityCreated reads them, finds the access point
 * (from arguments, else from the application), loads the folder list and fills the edit view. The
 * action bar's right button runs onClick, which closes without a result when nothing changed, or
 * writes the edits into the item and returns it with the chosen folder id. On tablets the result
 * goes straight to the host activity and the back stack is popped; otherwise it is set as the
 * activity result and the activity finishes.
 */
package jp.co.zensavia.securebrowserpro.bookmark.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.view.ActionBarCustomView;
import jp.co.zensavia.common.view.bookmark.EditPersonalBookmarkView;
import jp.co.zensavia.common.view.bookmark.FolderSpinner;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;

/**
 * ブックマーク編集用フラグメント
 */
public class Fragment_EditBookmark extends Fragment implements View.OnClickListener {

    /**
     * Keys are prefixed with the class name so they cannot clash with other keys in the same
     * Bundle, such as the access point UID read in onActivityCreated.
     */
    public final static String ARG_KEY_BOOKMARK = Fragment_EditBookmark.class.getName() + ".bookmark";
    public final static String ARG_KEY_PARENT_FOLDER_ID = Fragment_EditBookmark.class.getName() + ".parentFolderID";
    public final static String ARG_KEY_VISIBLE_QUICK_ACCESS_SWITCH = Fragment_EditBookmark.class.getName() + ".visibleQaSwitch";

    public ActionBarCustomView actionBar = null;
    public EditPersonalBookmarkView bookmarkView;

    /**
     * Read from arguments in onActivityCreated; onClick overwrites its fields with the edited
     * values and sends this same object back.
     */
    public PersonalBookmarkItem bookmarkItem = null;
    public String parentFolderId = null;
    /**
     * Picks the result path in onClick. Read from the isTablet resource on first creation and from
     * saved state after recreation.
     */
    public boolean tablet = false;

    /**
     * Set in onAttach only when the host is Activity_PersonalBookmark, and cleared in onDetach;
     * when null, the tablet save path skips the callback and only pops the back stack.
     */
    public Activity_PersonalBookmark bookmarkActivity = null;

    /**
     * instance生成
     *
     * @param bookmarkItem 編集、または追加するBookmarkItem情報
     *                     追加の場合は指定するparentFolderIdを親IDとする新しいbookmarkItemを指定
     * @param parentFolderId 保存する親ID（追加の場合は初期表示位置）
     * @param visibleQuickAccessSwitch QuickAccessSwitch表示有無
     * @return 新しいインスタンス
     */
    public static Fragment_EditBookmark newInstance(PersonalBookmarkItem bookmarkItem, String parentFolderId, boolean visibleQuickAccessSwitch) {
        Fragment_EditBookmark fragment = new Fragment_EditBookmark();
        Bundle args = new Bundle();
        // Arguments survive fragment recreation, so onActivityCreated can always read these values
        // back.
        args.putParcelable(ARG_KEY_BOOKMARK, bookmarkItem);
        args.putString(ARG_KEY_PARENT_FOLDER_ID, parentFolderId);
        args.putBoolean(ARG_KEY_VISIBLE_QUICK_ACCESS_SWITCH, visibleQuickAccessSwitch);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_bookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = view.findViewById(R.id.listViewHeader);
        bookmarkView = view.findViewById(R.id.editPersonalBookmarkViewGroup);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String connectedAccessPoint = null;
        boolean visibleQaSw = false;
         if (getArguments() != null) {
            bookmarkItem = getArguments().getParcelable(ARG_KEY_BOOKMARK);
            parentFolderId = getArguments().getString(ARG_KEY_PARENT_FOLDER_ID, null);
            visibleQaSw = getArguments().getBoolean(ARG_KEY_VISIBLE_QUICK_ACCESS_SWITCH, false);
            // newInstance does not store this key, so a caller must add it to the arguments;
            // otherwise the application's connected access point is used below.
            connectedAccessPoint = getArguments().getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
        }

        // Without an item there is nothing to edit, so the screen is left at once.
        if (bookmarkItem == null) {
            Toast.makeText(this.getContext(), "not found edit bookmark", Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return;
        }

        // 接続先アクセスポイントの取得
        if (connectedAccessPoint == null) {
            if (getActivity().getApplication() instanceof Application_SSB) {
                connectedAccessPoint = ((Application_SSB) getActivity().getApplication()).getConnectedAccessPointUID();
            }
        }

        // 読み込み処理
        PersonalBookmark bookmark = null;
        if (connectedAccessPoint != null) {
            bookmark = new PersonalBookmark(this.getContext(), connectedAccessPoint);
        }

        // A null bookmark means no UID was found in the arguments or the application.
        if (bookmark == null) {
            Toast.makeText(this.getContext(), "not connected to Server", Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return;
        }

        // フォルダ一覧設定
        bookmarkView.setup(bookmark.getFolders(), parentFolderId);
        bookmarkView.setTitle(bookmarkItem.getTitle());
        bookmarkView.setURL(bookmarkItem.getURL());
        bookmarkView.setOnTextChangedListener( new EditPersonalBookmarkView.OnTextChangedListener() {
            @Override
            public void onTextChanged(boolean isEnable) {
                // The right button's enabled state follows the validity flag reported by the edit
                // view.
                if (actionBar != null && actionBar.getRightButton() != null) actionBar.getRightButton().setEnabled(isEnable);
            }
        });
        bookmarkView.setOnFolderSpinnerClickListener(new FolderSpinner.OnFolderSpinnerClickListener() {
            @Override
            public void onClickFolderSpinner(@NonNull DialogFragment dialogFragment) {
                dialogFragment.show(getFragmentManager(), "FolderSpinnerDialog");
            }
        });
        bookmarkView.setVisible_QuickAccessSwitch(visibleQaSw);
        bookmarkView.setShowQuickAccessSw(bookmarkItem.getDisplayAtQuickAccess());
        // The icon is looked up from the original URL, not the edited one.
        bookmarkView.setIcon(bookmarkItem.getURL());

        // ActionBarContainer
        if(actionBar != null){
            actionBar.setOnLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            actionBar.setOnRightButtonClickListener(this);
        }

        // 判定
        if (savedInstanceState == null) {
            // On first creation the resource decides; after recreation the saved flag is used, and
            // onViewStateRestored reads the same key again later.
            tablet = getResources().getBoolean(R.bool.isTablet);
        } else {
            tablet = savedInstanceState.getBoolean("isTablet", false);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            tablet = savedInstanceState.getBoolean("isTablet", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        SSBLog.d();
        super.onAttach(context);

        if (getActivity() instanceof Activity_PersonalBookmark) {
            bookmarkActivity = (Activity_PersonalBookmark) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only on tablets is the keyboard requested. Posting defers the request until the focused
        // view has run its queued work.
        if (tablet) {
            View v = requireActivity().getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (v != null && imm != null) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }

    }

    @Override
    public void onDetach() {
        SSBLog.d();
        bookmarkActivity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same "isTablet" key is read back in onActivityCreated and onViewStateRestored.
        outState.putBoolean("isTablet", tablet);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionbar_rightButton) {
            // Counts as unchanged only when title, URL, folder and quick-access flag all match.
            // For example, if only the folder differs, the item is saved and in effect moved.
            if (bookmarkItem.getTitle().equals(bookmarkView.getTitle())
                    && bookmarkItem.getURL().equals(bookmarkView.getURL())
                    && parentFolderId.equals(bookmarkView.getSelectedFolderItemId())
                    && bookmarkItem.getDisplayAtQuickAccess() == bookmarkView.isShowQuickAccess()) {
                // This branch checks the resource directly instead of the tablet field, then
                // cancels without sending any data.
                if (getResources().getBoolean(R.bool.isTablet)) getFragmentManager().popBackStack();
                else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                return;
            }
            // The edits are written into the item taken from the arguments before it is sent back.
            bookmarkItem.setTitle(bookmarkView.getTitle());
            bookmarkItem.setURL(bookmarkView.getURL());
            if (bookmarkView.isShowQuickAccess())
                bookmarkItem.setDisplayAtQuickAccess();
            else
                bookmarkItem.clearDisplayAtQuickAccess();

            Intent result = new Intent();
            result.putExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK, bookmarkItem);
            // The selected folder may differ from parentFolderId, so the receiver gets the target
            // location separately from the item.
            result.putExtra(SSBConst.EXTRA_LOCATION_ID, bookmarkView.getSelectedFolderItemId());
            if (tablet) {
                // 2ペインの右ペインでは自分自身で戻り値処理を呼び出して親画面を更新
                if (bookmarkActivity != null) bookmarkActivity.onEditBookmark(Activity.RESULT_OK, result);
                getFragmentManager().popBackStack();
            }
            else {
                // 親画面に通知して終了
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        }
    }
}
