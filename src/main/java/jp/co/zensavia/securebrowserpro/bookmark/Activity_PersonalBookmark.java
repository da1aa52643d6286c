/*
 * Shows a personal bookmark tree one folder per fragment on the back stack, opens screens to add
 * or edit folders and bookmarks, and applies their results to the in-memory PersonalBookmark.
 * onCreate builds that bookmark from an access point UID and pushes the root folder, plus the
 * ancestors of an optional starting item. Each start method records currentFragmentTag before
 * launching. onActivityResult uses that tag to find the launching folder fragment, applies the
 * change through an onXxx handler, updates the fragment and clears the tag. savePersonalBookmark
 * either saves and uploads at once, or shows a progress dialog while a Web API connection has
 * started; update closes that dialog when the sync result arrives and then saves and uploads, and
 * onResume closes it with a failure toast.
 */
package jp.co.zensavia.securebrowserpro.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Observable;

import jp.co.zensavia.common.DelayProgressDialogFragment;
import jp.co.zensavia.common.SSBDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_AddFolder;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_EditBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_EditFolder;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_PersonalBookmark;

public class Activity_PersonalBookmark extends SSBLockActivity {

    /**
     * Set only in onCreate, which throws if it stays null, so the later methods use it without
     * checking.
     */
    public PersonalBookmark personalBookmark = null;

    /**
     * Optional launch extra naming the folder or item to open first; the class name prefix keeps
     * the key distinct from other extras.
     */
    public static final String ARG_KEY_INIT_ID = Activity_PersonalBookmark.class.getName() + ".initID";

    /**
     * Tag of the folder fragment that launched an editor, which is that folder's ID because
     * fragments are tagged with item IDs. It is saved under "addFolderId" across recreation and
     * cleared after every onActivityResult.
     */
    public String currentFragmentTag;

    /**
     * Set after a bookmark edit and read through hasRefreshQuickAccess; nothing in this class
     * resets it.
     */
    public boolean refreshQuickAccess = false;

    /**
     * Request codes that onActivityResult uses to tell which editor returned.
     */
    static final int REQUEST_CODE_EDIT_BOOKMARK = 5;
    static final int REQUEST_CODE_EDIT_FOLDER = 7;
    static final int REQUEST_CODE_ADD_FOLDER = 6;

    /**
     * Kinds of change returned by the onXxx handlers and switched on in onActivityResult.
     * onCreateFolder can also return 0, which matches no case, so no fragment is touched.
     */
    private static final int NO_RESULT = -1;
    private static final int RESULT_UPDATE_BOOKMARK = 1;
    private static final int RESULT_REMOVE_BOOKMARK = 2;
    private static final int RESULT_ADD_BOOKMARK = 3;

    /**
     * Static accessor; the Runnable in update uses it to reach the bookmark of the enclosing
     * activity.
     */
    public static PersonalBookmark bookmarkOf(Activity_PersonalBookmark activity) {
        return activity.personalBookmark;
    }

    @Override
    public boolean logout() {
        // Passes the logout back to the launching activity through the result code.
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }

    public PersonalBookmark getPersonalBookmark() {
        return personalBookmark;
    }

    /**
     * 親フォルダをすべて取得
     * @param folderId 指定するフォルダのID
     * @return 親フォルダリスト。一番親からリストに格納されます
     */
    public List<FolderItem> getParentFolderList(String folderId) {
        return personalBookmark.getParentFolders(folderId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A new instance always starts with null here. A UID in the launch extras wins over the
        // application's connected access point, and with neither the check below throws, so the
        // screen cannot open without a UID.
        if (personalBookmark == null) {
            Bundle latestExtras = getIntent().getExtras();
            String accessPointUID = null;
            if (latestExtras != null && latestExtras.containsKey(SSBConst.ARG_KEY_ACCESS_POINT_UID)) {
                accessPointUID = latestExtras.getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
            } else {
                Application_SSB app = (getApplication() instanceof Application_SSB) ?
                        (Application_SSB) getApplication() :
                        null;

                if (app != null) {
                    accessPointUID = app.getConnectedAccessPointUID();
                }
            }

            if (accessPointUID != null) {
                personalBookmark = new PersonalBookmark(this, accessPointUID);
            }
        }

        if (personalBookmark == null) {
            throw new IllegalArgumentException("not setting personal bookmark data.");
        }

        PersonalBookmarkItem rootItem = personalBookmark.getBookmark();

        // Only on first creation; after recreation the fragment manager restores the back stack,
        // and pushing again would duplicate entries.
        if (savedInstanceState == null) {
            // Each folder fragment is tagged and named on the back stack with its item ID, which
            // is what currentFragmentTag is matched against; a stack holding only this root entry
            // makes backPressed finish the activity.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, Fragment_PersonalBookmark.newInstance(rootItem), rootItem.getId())
                    .addToBackStack(rootItem.getId())
                    .commit();

            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey(ARG_KEY_INIT_ID)) {

                // 指定IDまでのフォルダ階層を表示
                String initID = getIntent().getStringExtra(ARG_KEY_INIT_ID);
                if (initID != null && !initID.isEmpty()) {

                    // Ancestors come outermost first, so pushing them in order lets Back climb one
                    // folder at a time. For example, if they are A then B for item C, the stack
                    // ends as root, A, B, C with C shown. Entries with a negative level, or whose
                    // ID is not found, are skipped.
                    List<FolderItem> parentFolders = personalBookmark.getParentFolders(initID);
                    if (parentFolders != null && !parentFolders.isEmpty()) {
                        // parentFolders には一番親が先頭に入っているので
                        // 順番に表示していく
                        for (FolderItem folderItem : parentFolders) {
                            if (folderItem.getLevel() >= 0) {
                                PersonalBookmarkItem folder =
                                        personalBookmark.findBookmarkItem(folderItem.getId());
                                if (folder != null) {
                                    getSupportFragmentManager().beginTransaction()
                                            .replace(android.R.id.content, Fragment_PersonalBookmark.newInstance(folder), folder.getId())
                                            .addToBackStack(folder.getId())
                                            .commit();
                                }
                            }
                        }
                    }
                    // When initID is the root itself, the root is already shown and nothing more
                    // is pushed.
                    if (!rootItem.getId().equals(initID)) {
                        PersonalBookmarkItem initItem = personalBookmark.findBookmarkItem(initID);
                        if (initItem != null) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(android.R.id.content, Fragment_PersonalBookmark.newInstance(initItem), initItem.getId())
                                    .addToBackStack(initItem.getId())
                                    .commit();
                        }
                    }

                }
            }
        } else {
            // Restores the tag written by onSaveInstanceState so a result arriving after
            // recreation still reaches its folder.
            currentFragmentTag = savedInstanceState.getString("addFolderId", null);
        }
    }

    @Override
    public boolean backPressed() {
        // In edit mode, Back leaves edit mode and stays on the same folder instead of navigating.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null && fragment.isVisible()) {
            if (fragment instanceof Fragment_PersonalBookmark &&
                    ((Fragment_PersonalBookmark) fragment).isEditMode()) {
                ((Fragment_PersonalBookmark) fragment).showDefaultViews();
                return true;
            }
        }

        // With only the root entry left, finishing avoids popping to an empty container; false
        // leaves the press to the caller.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    //----------------------------------------------------//
    // クイックアクセス更新
    //----------------------------------------------------//
    public void setRefreshQuickAccessCode() {
        // クイックアクセスを更新する
        refreshQuickAccess = true;
    }

    public boolean hasRefreshQuickAccess() {
        return this.refreshQuickAccess;
    }

    public void setCurrentFragmentTag(String currentFragmentTag) {
        this.currentFragmentTag = currentFragmentTag;
    }

    //----------------------------------------------------//
    // Activity
    //----------------------------------------------------//
    public void startActivityForResult_AddFolder(String currentFolderID) {
        // Records the folder ID so the result is routed back to that folder's fragment.
        if (personalBookmark == null) {
            return;
        }

        SSBLog.d();

        currentFragmentTag = currentFolderID;
        Intent intent = new Intent(this, Activity_AddFolder.class);
        intent.putExtra(Fragment_AddFolder.ARG_KEY_INIT_FOLDER_ID, currentFolderID);
        startActivityForResult(intent, REQUEST_CODE_ADD_FOLDER);
    }

    public void startActivityForResult_EditFolder(
            PersonalBookmarkItem rootItem,
            String tag) {

        if (personalBookmark == null) {
            return;
        }

        SSBLog.d();

        // The tag is recorded even when the item is not a folder, though in that case no editor
        // opens.
        currentFragmentTag = tag;

        if (rootItem.isFolder()) {

            Intent intent = new Intent(this, Activity_EditFolder.class);
            intent.putExtra(Fragment_EditFolder.ARG_KEY_EDIT_ITEM, rootItem);
            intent.putExtra(Fragment_EditFolder.ARG_KEY_PARENT_FOLDER_ID, tag);
            startActivityForResult(intent, REQUEST_CODE_EDIT_FOLDER);
        }
    }

    public void startActivityForResult_EditBookmark(
            PersonalBookmarkItem bookmark,
            String parentFolderId
    ) {
        if (bookmark == null) {
            return;
        }

        SSBLog.d();

        // The parent folder becomes the tag, so onEditBookmark can tell whether the bookmark
        // stayed in that folder.
        currentFragmentTag = parentFolderId;
        Intent intent = new Intent(this, Activity_EditBookmark.class);
        intent.putExtra(Fragment_EditBookmark.ARG_KEY_BOOKMARK, bookmark);
        intent.putExtra(Fragment_EditBookmark.ARG_KEY_PARENT_FOLDER_ID, parentFolderId);
        startActivityForResult(intent, REQUEST_CODE_EDIT_BOOKMARK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 編集内容、および追加したアイテムを取得する
        int resultPrevious = NO_RESULT;

        // 編集画面からの戻りか確認する（フォルダ or ブックマーク）
        if (requestCode == REQUEST_CODE_ADD_FOLDER && resultCode == RESULT_OK) {

            resultPrevious = onCreateFolder(resultCode, data);

        } else if (requestCode == REQUEST_CODE_EDIT_FOLDER && resultCode == RESULT_OK) {

            resultPrevious = onEditFolder(resultCode, data);

        } else if (requestCode == REQUEST_CODE_EDIT_BOOKMARK && resultCode == RESULT_OK) {

            resultPrevious = onEditBookmark(resultCode, data);
        }

        // The item is read again from the result Intent. For example, editing a bookmark in folder
        // F and keeping it in F gives RESULT_UPDATE_BOOKMARK, so F refreshes the row; moving it to
        // G gives RESULT_REMOVE_BOOKMARK, so F drops it.
        if (currentFragmentTag != null) {
            // 编辑画面的Call来源的Fragment
            Fragment current = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            if (current != null && current instanceof Fragment_PersonalBookmark) {

                PersonalBookmarkItem item = null;
                if (data != null && data.hasExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK)) {
                    item = data.getParcelableExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK);
                }

                if (item != null) {
                    switch (resultPrevious) {
                        case RESULT_UPDATE_BOOKMARK:
                            ((Fragment_PersonalBookmark) current).updateItem(item);
                            break;
                        case RESULT_REMOVE_BOOKMARK:
                            ((Fragment_PersonalBookmark) current).removeItem(item.getId());
                            break;
                        case RESULT_ADD_BOOKMARK:
                            ((Fragment_PersonalBookmark) current).addItem(item);
                            break;
                    }
                }
            }
        }

        // Clearing stops a later result that did not come through a start method from reaching a
        // stale folder.
        currentFragmentTag = null;

        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------//
    // 処理のまとめ
    //----------------------------------------------------//
    /**
     * 編集画面で変更した内容をAPばパーソナル情報に同期
     *
     * @param resultCode {@link Activity#RESULT_OK}
     * @param data       遷移先のActivityからの戻り値
     * @return 実行した操作の種類を返す
     * 失敗の場合は {@link #NO_RESULT} を返す
     * 編集の場合は {@link #RESULT_UPDATE_BOOKMARK}
     */
    public int onEditBookmark(int resultCode, Intent data) {
        // Needs currentFragmentTag, which startActivityForResult_EditBookmark sets, for the equals
        // comparison below.
        SSBLog.d();

        int processedResult = NO_RESULT;

        if (resultCode == RESULT_OK && data != null) {
            PersonalBookmarkItem item = data.getParcelableExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK);
            if (item != null) {
                // EXTRA_LOCATION_ID is the destination folder, and a non-null return from
                // updatePersonalBookmark is treated as success; any null leaves NO_RESULT and
                // nothing is saved.
                String mFolderID = data.getStringExtra(SSBConst.EXTRA_LOCATION_ID);
                if (mFolderID != null) {
                    if (personalBookmark.updatePersonalBookmark(item, mFolderID) != null) {
                        // A destination other than the launching folder means the bookmark moved,
                        // so the launching folder should remove it.
                        if (currentFragmentTag.equals(mFolderID)) {
                            processedResult = RESULT_UPDATE_BOOKMARK;
                        } else {
                            processedResult = RESULT_REMOVE_BOOKMARK;
                        }
                        savePersonalBookmark();
                        //呼び出し元にクイックアクセス更新の為、戻り値を残す

                        String APUid = null;
                        // Same UID lookup as onCreate, so the quick access HTML deleted belongs to
                        // the access point this screen was opened for; the refresh flag is set
                        // even when no UID is found.
                        Bundle launchExtras = getIntent().getExtras();
                        if (launchExtras != null && launchExtras.containsKey(SSBConst.ARG_KEY_ACCESS_POINT_UID)) {
                            APUid = launchExtras.getString(SSBConst.ARG_KEY_ACCESS_POINT_UID, null);
                        } else if (getApplication() instanceof Application_SSB) {
                            APUid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
                        }
                        if (APUid != null) {
                            QuickAccess.deleteHtmlFile(this, APUid);
                        }
                        setRefreshQuickAccessCode();

                    }
                }
            }
        }
        return processedResult;
    }

    /**
     * フォルダの編集内容をAPばパーソナル情報に同期
     *
     * @param resultCode {@link Activity#RESULT_OK}
     * @param data       遷移先のActivityからの戻り値
     * @return 実行した操作の種類を返す
     * 失敗の場合は {@link #NO_RESULT} を返す
     * 編集の場合は {@link #RESULT_UPDATE_BOOKMARK}
     */
    public int onEditFolder(int resultCode, Intent data) {
        int processedResult = NO_RESULT;
        // Like onEditBookmark, except that it checks the tag for null first and leaves quick
        // access alone.
        if (currentFragmentTag != null && resultCode == Activity.RESULT_OK && data != null) {
            SSBLog.d();
            PersonalBookmarkItem editFolder =
                    data.getParcelableExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK);
            String mFolderID = data.getStringExtra(SSBConst.EXTRA_LOCATION_ID);
            if (editFolder != null && mFolderID != null && personalBookmark.updatePersonalBookmark(editFolder, mFolderID) != null) {
                if (currentFragmentTag.equals(mFolderID)) {
                    processedResult = RESULT_UPDATE_BOOKMARK;
                } else {
                    processedResult = RESULT_REMOVE_BOOKMARK;
                }
                savePersonalBookmark();
            }
        }
        return processedResult;
    }

    /**
     * フォルダの新規作成をAPばパーソナル情報に同期
     *
     * @param resultCode {@link Activity#RESULT_OK}
     * @param data       遷移先のActivityからの戻り値
     * @return 実行した操作の種類を返す
     * 失敗の場合は {@link #NO_RESULT} を返す
     * 追加の場合は {@link #RESULT_ADD_BOOKMARK}
     */
    public int onCreateFolder(int resultCode, Intent data) {
        int processedResult = NO_RESULT;
        if (currentFragmentTag != null && resultCode == Activity.RESULT_OK && data != null) {
            SSBLog.d();
            String mFolderID = data.getStringExtra(SSBConst.EXTRA_LOCATION_ID);
            PersonalBookmarkItem mNewFolder =
                    data.getParcelableExtra(SSBConst.EXTRA_PERSONAL_BOOKMARK);

            // The new folder is placed through the same update call as an edit. When its
            // destination is the launching folder, that folder adds it to its list; otherwise 0 is
            // returned.
            if (mNewFolder != null && mFolderID != null && personalBookmark.updatePersonalBookmark(mNewFolder, mFolderID) != null) {
                if (currentFragmentTag.equals(mFolderID)) {
                    processedResult = RESULT_ADD_BOOKMARK;
                } else {
                    processedResult = 0;
                }
                savePersonalBookmark();
            }
        }
        return processedResult;
    }

    public void savePersonalBookmark() {
        SSBLog.d();
        // While the connection reports started, nothing is saved here. The non-cancelable dialog
        // is tagged with the class's simple name, which onResume and update look up, and update
        // does the deferred save and upload once the sync result arrives.
        if (WebAPIConnection.getInstance().isStarted()) {
            SSBLog.d("syncing web API");
            DialogFragment progressDialogFragment = new DelayProgressDialogFragment();
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.show(getSupportFragmentManager(), DelayProgressDialogFragment.class.getSimpleName());
        } else {
            personalBookmark.saveDataAndUpload();
        }
    }

    //----------------------------------------------------//
    // LifeCycle
    //----------------------------------------------------//
    @Override
    public void onResume() {
        super.onResume();
        // The dialog still being present while the connection is no longer started is handled as a
        // failed sync. The current UTC time is stamped as last modified, the data is saved to file
        // without upload, the dialog is closed and a failure toast is shown.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(DelayProgressDialogFragment.class.getSimpleName());
        if (fragment != null && (fragment instanceof DelayProgressDialogFragment)) {
            if (!WebAPIConnection.getInstance().isStarted())  {
                SSBLog.d("close progress dialog");
                personalBookmark.setLastModified(SSBUtils.getUTCDateString("yyyy-MM-dd'T'HH:mm:ss'Z'"));
                personalBookmark.saveDataToFile();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SSBDialogFragment) fragment).closeDialog();
                        Toast.makeText(getBaseContext(), R.string.msg_personalInfoSync_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key says addFolderId, but it holds the tag for every editor, not only add folder.
        outState.putString("addFolderId", currentFragmentTag);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("addFolderId", null);
        }
    }

    //----------------------------------------------------//
    // Observer
    //----------------------------------------------------//
    @Override
    public void update(Observable observable, Object data) {
        // SUCCESS copies the server's time into both lastModified and lastUpdate. FAILED and
        // LATEST_IN_SERVER set only lastModified, and any other state leaves both unchanged.
        super.update(observable, data);

        if (data instanceof WebAPIConnection.PersonalInfoSyncResultData) {
            SSBLog.d();

            WebAPIConnection.PersonalInfoSyncResultData result = (WebAPIConnection.PersonalInfoSyncResultData) data;
            WebAPIConnect.PersonalInfoResult resultState = result.getResultState();
            String lastModified = result.getLastModified();
            switch (resultState) {
                case SUCCESS:
                    if (personalBookmark != null) {
                        personalBookmark.setLastModified(lastModified);
                        personalBookmark.setLastUpdate(lastModified);
                    }
                    break;

                case FAILED:
                case LATEST_IN_SERVER:
                    if (personalBookmark != null) {
                        personalBookmark.setLastModified(lastModified);
                    }
                    break;
            }

            // The dialog exists only if savePersonalBookmark deferred a save, so the deferred save
            // and upload run here together with closing it; with no dialog, only the timestamps
            // change.
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(DelayProgressDialogFragment.class.getSimpleName());
            if (fragment != null && (fragment instanceof DelayProgressDialogFragment)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DelayProgressDialogFragment) fragment).closeDialog();
                        bookmarkOf(Activity_PersonalBookmark.this).saveDataAndUpload();
                    }
                });
            }
        }
    }
}
