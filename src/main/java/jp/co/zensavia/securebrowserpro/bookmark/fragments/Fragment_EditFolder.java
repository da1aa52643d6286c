/*
 * Edits or adds a bookmark folder. It follows the same flow as the bookmark editor: arguments give
 * the folder and its parent id, onActivityCreated resolves the access point and fills the edit
 * view, and the right button returns the result. The edit view receives this folder's own id when
 * it builds the folder list, and only the title is editable. There is no unchanged check: every
 * save sends RESULT_OK. The soft keyboard is hidden before leaving through either action bar
 * button.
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
 * フォルダ編集フラグメント
 */
public class Fragment_EditFolder extends Fragment implements  View.OnClickListener {
    public final static String ARG_KEY_EDIT_ITEM = Fragment_EditBookmark.class.getName() + ".editItem";
    /**
     * Key under which newInstance stores the id of the folder the edited folder sits in.
     */
    public final static String ARG_KEY_PARENT_FOLDER_ID = Fragment_EditFolder.class.getName() + ".parentFolderId";


    public ActionBarCustomView actionBar = null;
    public EditPersonalBookmarkView bookmarkView;

    /**
     * The folder being edited; its title is overwritten in onClick and the object is returned.
     */
    public PersonalBookmarkItem bookmarkItem = null;
    /**
     * Decides in onClick whether the result goes to the host activity directly or through
     * setResult and finish.
     */
    public boolean tablet = false;

    /**
     * Non-null only while attached to Activity_PersonalBookmark; used for the two-pane callback.
     */
    public Activity_PersonalBookmark bookmarkActivity = null;

    /**
     * フォルダ編集インスタンス生成
     *
     * @param folderItem 対象のフォルダ
     *                   新規追加の場合は、編集先の親フォルダを設定しておく
     * @return 新しいフラグメント
     */
    public static Fragment_EditFolder newInstance(PersonalBookmarkItem folderItem, String parentFolderId) {
        Fragment_EditFolder fragment = new Fragment_EditFolder();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_EDIT_ITEM, folderItem);
        args.putString(ARG_KEY_PARENT_FOLDER_ID, parentFolderId);
        // Arguments are kept across recreation, so onActivityCreated reads them on every creation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_folder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bookmarkView = view.findViewById(R.id.editPersonalBookmarkViewGroup);
        actionBar = view.findViewById(R.id.listViewHeader);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String parentFolderId = null;
        String connectedAccessPoint = null;

        if (getArguments() != null) {
            bookmarkItem = getArguments().getParcelable(ARG_KEY_EDIT_ITEM);
            parentFolderId = getArguments().getString(ARG_KEY_PARENT_FOLDER_ID, null);
            // Not stored by newInstance; when absent, the application's connected UID is used
            // instead.
            connectedAccessPoint = getArguments().getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
        }

        if (bookmarkItem == null) {
            Toast.makeText(this.getContext(), "not found edit folder", Toast.LENGTH_SHORT).show();
            this.getActivity().onBackPressed();
            return;
        }

        // 読み込み処理
        PersonalBookmark bookmark = null;
        // The UID from the arguments wins; the application's current connection is only a
        // fallback.
        if (connectedAccessPoint != null) {
            bookmark = new PersonalBookmark(this.getContext(), connectedAccessPoint);
        }
        else if (getActivity().getApplication() instanceof Application_SSB){
            String currentUid = ((Application_SSB) getActivity().getApplication()).getConnectedAccessPointUID();
            if(currentUid != null) bookmark = new PersonalBookmark(this.getContext(), currentUid);
        }

        // Without an access point no folder list can be loaded, so the screen is closed.
        if (bookmark == null) {
            Toast.makeText(this.getContext(), "not connected to Server", Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return;
        }

        // フォルダ一覧設定
        bookmarkView.setup(bookmark.getFolders(bookmarkItem.getId()), parentFolderId, bookmarkItem.getId());
        // The setup call above passes this folder's id both to getFolders and to the view.
        bookmarkView.setTitle(bookmarkItem.getTitle());
        bookmarkView.setOnTextChangedListener( new EditPersonalBookmarkView.OnTextChangedListener() {
            @Override
            public void onTextChanged(boolean isEnable) {
                // The save button is enabled only while the view reports valid input.
                if (actionBar != null && actionBar.getRightButton() != null) {
                    actionBar.getRightButton().setEnabled(isEnable);
                }
            }
        });
        bookmarkView.setOnFolderSpinnerClickListener(new FolderSpinner.OnFolderSpinnerClickListener() {
            @Override
            public void onClickFolderSpinner(@NonNull DialogFragment dialogFragment) {
                // The folder picker dialog is shown through this fragment's manager.
                dialogFragment.show(getFragmentManager(), "FolderSpinnerDialog");

            }
        });

        // ActionBarContainer
        if(actionBar != null){
            actionBar.setOnLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden before going back so it does not stay open over the
                    // previous screen.
                    hideSoftKeyboard();
                    getActivity().onBackPressed();
                }
            });

            actionBar.setOnRightButtonClickListener(this);
        }

        // 判定
        if (savedInstanceState == null) {
            // The resource decides on first creation; the saved flag is used after recreation.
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
            // After restore, the save button is enabled only for a non-empty title. For example, a
            // title of "" disables it, and "Work" enables it.
            boolean btEnable = (bookmarkView.getTitle() != null) && (bookmarkView.getTitle().length() > 0);
            actionBar.getRightButton().setEnabled(btEnable);
        }
    }

    /**
     * ソフトキーボードを非表示にする
     */
    public final void hideSoftKeyboard() {
        // Acts only when some view has focus, because its window token is needed to hide the
        // keyboard; HIDE_NOT_ALWAYS lets the system keep the keyboard open if the user opened it
        // explicitly.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void onAttach(Context context) {
        SSBLog.d();
        super.onAttach(context);

        // Only the Activity_PersonalBookmark host supports the direct onEditFolder callback.
        if (getActivity() instanceof Activity_PersonalBookmark) {
            bookmarkActivity = (Activity_PersonalBookmark) getActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On tablets the keyboard is requested after the focused view's queued work has run.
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
        // Dropping the reference means the tablet save path no longer calls the old activity.
        bookmarkActivity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isTablet", tablet);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionbar_rightButton) {
            // The keyboard is hidden before the fragment is popped or the activity finishes.
            hideSoftKeyboard();
            // Only the title is copied back; the target folder travels separately as the location
            // id.
            bookmarkItem.setTitle(bookmarkView.getTitle());
            Intent result = new Intent();
            result.putExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK, bookmarkItem);
            result.putExtra(SSBConst.EXTRA_LOCATION_ID, bookmarkView.getSelectedFolderItemId());
            // In two-pane mode the host updates its list directly and the editor is popped; on
            // phones the activity result carries the data.
            if (tablet) {
                // 2ペインの右側では親とのデータ更新を行って一覧表示
                if (bookmarkActivity != null) bookmarkActivity.onEditFolder(Activity.RESULT_OK, result);
                getFragmentManager().popBackStack();
            }
            else {
                // 完了して親画面に委譲
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        }
    }
}
