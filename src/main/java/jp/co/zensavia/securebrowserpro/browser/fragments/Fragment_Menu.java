/*
 * Drives the browser menu screen. It inflates a MenuView and hides or disables items according to
 * policy, the stored account and the launch arguments. Each item click sets an activity result
 * code and finishes the host activity, and every such result says whether quick access needs a
 * refresh and whether the personal-info sync item shows an error. The sync item first runs a
 * loader that checks the server. If the server holds newer data, a choice dialog leads to an
 * upload, download or integrate loader, each behind a blocking empty dialog. Each sync outcome is
 * saved on the connected access point and read back onto the menu in onResume.
 */
package jp.co.zensavia.securebrowserpro.browser.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.view.browser.MenuView;
import jp.co.zensavia.common.view.browser.OnSSBMenuClickListener;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.Activity_Menu;

/**
 * Listens to the menu view, the generic confirm dialogs, the sync-type choice dialog and the
 * cancel of the blocking empty dialog. Each dialog reaches this fragment through setTargetFragment
 * plus a request code, and some handlers also match the fragment tag.
 */
public class Fragment_Menu extends Fragment
        implements OnSSBMenuClickListener, CommonDialogFragment.CommonDialogInterface.onClickListener,
        DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener, EmptyDialogFragment.OnCancelListener {

    /**
     * Set in onViewCreated from R.id.menuBase. Its error flag for the sync item is the state that
     * every result intent reports and that onResume restores.
     */
    public MenuView menuView;
    /**
     * Set to true only after a successful download or integrate deletes the quick-access HTML.
     * Nothing here resets it, so every later result from this instance asks the caller to refresh.
     */
    public boolean quickAccessRefreshNeeded = false;
    /**
     * The class-name prefix keeps these bundle keys apart from other extras. This key and UID_KEY
     * carry loader arguments.
     */
    public static final String PERSONAL_SETTING_INFO_KEY = Fragment_Menu.class.getName() + ".personalSettingInfo";
    public static final String UID_KEY = Fragment_Menu.class.getName() + ".uid";
    /**
     * Used as the fragment tag of the retry dialog. onDialogButtonClick matches this tag together
     * with the request code.
     */
    public static final String CONFIRM_USER_INFO_KEY = Fragment_Menu.class.getName() + ".confirm_userInfo";

    /**
     * Loader ids in this fragment's LoaderManager. onCancelDialog looks up each id in turn to stop
     * whatever request is running.
     */
    private static class LOADER_ID {
        final static int PERSONAL_INFO_SYNC = 21;
        final static int PERSONAL_INFO_UPLOAD = 22;
        final static int PERSONAL_INFO_DOWNLOAD = 23;
        final static int PERSONAL_INFO_INTEGRATE = 24;
    }

    /**
     * enableHome is stored under the editable-address key and read back in onViewCreated. A value
     * of false disables add-bookmark, find-in-page and full-screen. Build the fragment through
     * this method, because onViewCreated dereferences getArguments() without a null check.
     */
    public static Fragment_Menu newInstance(boolean enableHome, boolean connectionError) {
        Fragment_Menu result = new Fragment_Menu();
        Bundle args = new Bundle();
        args.putBoolean(Activity_Menu.ARG_KEY_EDITABLE_ADDRESS, enableHome);
        args.putBoolean(Activity_Menu.ARG_KEY_SYNC_ERROR, connectionError);
        result.setArguments(args);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SSBLog.d();
        // Inflates without attaching, as onCreateView requires. onConfigurationChanged casts this
        // root view to MenuView, so the layout root must be one.
        return inflater.inflate(R.layout.activity_menu, container, false);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        SSBLog.d("savedInstanceState (%s)", savedInstanceState == null ? "NULL" : "NOT NULL");
        super.onViewStateRestored(savedInstanceState);
        // After a restore, the menu view gets this fragment back as its click listener. The null
        // check covers a view that is not bound yet.
        if(savedInstanceState != null) {
            if(menuView != null) {
                menuView.setOnSSBMenuClickListener(this);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        SSBLog.d();
        menuView = view.findViewById(R.id.menuBase);
        menuView.setOnSSBMenuClickListener(this);

        //非表示
        boolean personalInfoSyncEnable = false;
        String account = new CommonSharedPreferences(getContext()).getAccount();
        boolean accountIsEmpty = account == null || account.isEmpty();
        // The sync item is hidden if the user-info service is off, if the stored account is null
        // or empty, or if neither personal bookmarks nor quick-access editing is allowed. For
        // example, with bookmarks denied but quick-access editing allowed, sync stays visible.
        if(!SSGPolicyUtil.isEnableUserinfoService(getContext())
                || accountIsEmpty
                || !(SSGPolicyUtil.allowUseOfPersonalBookmark(getContext()) || SSGPolicyUtil.allowEditOfQuickAccess(getContext()))) {
            //同期関連を非表示にする
            menuView.hideMenu_personalInfoSync();
        } else {
            personalInfoSyncEnable = true;
        }
        // Add-bookmark follows the bookmark policy alone, independent of the sync decision above.
        if(!SSGPolicyUtil.allowUseOfPersonalBookmark(getContext())) {
            //ブックマーク追加を非表示にする
            menuView.hideMenu_addBookmark(personalInfoSyncEnable);
        }

        // containsKey guards against arguments that lack the key, and the default true also leaves
        // the items enabled when the key is missing. Only an explicit false disables the three
        // items.
        if(getArguments().containsKey(Activity_Menu.ARG_KEY_EDITABLE_ADDRESS) &&
                !getArguments().getBoolean(Activity_Menu.ARG_KEY_EDITABLE_ADDRESS, true)) {
            //ホーム・すべてのページで利用する機能の一部を非活性化
            menuView.setItemEnabled(MenuView.BROWSER_MENU_ITEM.ADD_BOOKMARK, false);
            menuView.setItemEnabled(MenuView.BROWSER_MENU_ITEM.FIND_IN_PAGE, false);
            menuView.setItemEnabled(MenuView.BROWSER_MENU_ITEM.FULL_SCREEN, false);
        }
    }

    @Override
    public void onSettingClick(View v) {
        // Every plain menu click follows this pattern: set the result with the shared extras, then
        // finish the host activity. The caller tells the actions apart by the result code, here
        // 106.
        setResult_withQARefresh(106);
        getActivity().finish();
    }

    @Override
    public void onPersonalInfoSyncClick(View v) {
        // When the last sync left the item in error, a tap first offers a retry dialog instead of
        // syncing at once. The answer comes back in onDialogButtonClick under
        // REQUEST_CODE_DIALOG_PERSONAL_INFO_SYNC.
        if(menuView.isError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC)) {
            CommonDialogFragment dialogFragment = CommonDialogFragment.newDialogInstance(0, R.string.msg_personalInfoSync_failed, R.string.tryAgain, android.R.string.cancel);
            // Not cancelable, so the answer always arrives through a button and never through a
            // back press.
            dialogFragment.setCancelable(false);
            dialogFragment.setTargetFragment(Fragment_Menu.this, SSBConst.REQUEST_CODE_DIALOG_PERSONAL_INFO_SYNC);
            dialogFragment.show(getFragmentManager(), CONFIRM_USER_INFO_KEY);
        } else {
            startPersonalInfoSync();
        }
    }

    @Override
    public void onHomeClick(View v) {
        setResult_withQARefresh(101);
        getActivity().finish();
    }

    @Override
    public void onConnectionInfoClick(View v) {
        setResult_withQARefresh(100);
        getActivity().finish();
    }

    @Override
    public void onCancelClick(View v) {
        // Cancel still carries the extras. The caller therefore learns about a download or
        // integrate that finished before the menu was dismissed.
        setResult_withQARefresh(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SSBLog.d();
        super.onConfigurationChanged(newConfig);

        // The menu's children are removed and the layout is inflated again into the same root, so
        // resources for the new configuration take effect without recreating the fragment. Saving
        // the hierarchy state before and restoring it after carries view state across for views
        // whose ids match.
        View contentView = getView();

        if(contentView != null) {
            SparseArray<Parcelable> bundle = new SparseArray<>();
            contentView.saveHierarchyState(bundle);

            ((MenuView) contentView).removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            inflater.inflate(R.layout.activity_menu, (ViewGroup) contentView);

            contentView.restoreHierarchyState(bundle);
        }
    }

    /**
     * Builds the result intent for the host activity: the quick-access refresh flag plus the sync
     * item's current error state, under the given result code. It only sets the result; callers
     * finish the activity themselves. menuView must already be bound.
     */
    public void setResult_withQARefresh(int action) {
        Intent intent = new Intent();
        intent.putExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, quickAccessRefreshNeeded);
        // Read at the moment of finishing, so the caller sees the item's latest state, including
        // changes made by a sync that ran while the menu was open.
        intent.putExtra(SSBConst.EXTRA_BROWSER_MENU_IS_ERROR, menuView.isError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC));
        getActivity().setResult(action, intent);
    }

    @Override
    public void onAddBookmarkClick(View v) {
        setResult_withQARefresh(102);
        getActivity().finish();
    }

    @Override
    public void onHistoryClick(View v) {
        setResult_withQARefresh(105);
        getActivity().finish();
    }

    @Override
    public void onFindInPageClick(View v) {
        setResult_withQARefresh(103);
        getActivity().finish();
    }

    @Override
    public void onFullScreenClick(View v) {
        setResult_withQARefresh(104);
        getActivity().finish();
    }

    @Override
    public void onLogoutClick(View v) {
        //ログアウト確認ダイアログ
        CommonDialogFragment dialogFragment = CommonDialogFragment.newOkCancelDialogInstance(R.string.msg_logoutConf, R.string.msg_logoutAndCloseTab);
        // Tagged "logoutDialog". onDialogButtonClick checks both this tag and the request code
        // before it acts.
        dialogFragment.setTargetFragment(Fragment_Menu.this, SSBConst.REQUEST_CODE_DIALOG_LOGOUT_CONFIRM);
        dialogFragment.show(getFragmentManager(), "logoutDialog");
    }

    @Override
    public void onDialogButtonClick(int requestCode, String tag, Dialog dialog, int which) {
        // Dialog answers are routed by request code and tag together, and any other pair is
        // ignored.
        if(requestCode == SSBConst.REQUEST_CODE_DIALOG_LOGOUT_CONFIRM && tag.equals("logoutDialog")) {
            // The logout result is set before ssbLogout, so it is in place before logout proceeds.
            // Nothing happens if the activity is not an SSBLockActivity.
            if(which == Dialog.BUTTON_POSITIVE && getActivity() instanceof SSBLockActivity) {
                getActivity().setResult(SSBConst.RESULT_LOGOUT);
                ((SSBLockActivity) getActivity()).ssbLogout();
            }
        } else if(requestCode == SSBConst.REQUEST_CODE_DIALOG_PERSONAL_INFO_SYNC && tag.equals(CONFIRM_USER_INFO_KEY)) {
            // For the retry dialog, cancel keeps the item flagged as failed and try-again runs the
            // full server check again. Any other button does nothing.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    startPersonalInfoSync();
                    break;
            }
        }
    }

    /**
     * Starts the server check for the connected access point. With no uid it returns without any
     * visible change. Otherwise it shows the item's progress bar, bundles the local bookmark data
     * and the uid as loader arguments, and shows a blocking empty dialog; cancelling that dialog
     * reaches onCancelDialog.
     */
    public final void startPersonalInfoSync() {
        String uid = getConnectedAccessPointUid();
        if(uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }
        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);

        PersonalBookmark personalBookmark = new PersonalBookmark(getContext(), uid);

        Bundle args = new Bundle();
        // The bookmark data is read here, when the sync starts, and travels to the loader inside
        // the args bundle.
        args.putParcelable(PERSONAL_SETTING_INFO_KEY, personalBookmark.getBookmarkData());
        args.putString(UID_KEY, uid);

        final EmptyDialogFragment dialogFragment = new EmptyDialogFragment();
        dialogFragment.setTargetFragment(Fragment_Menu.this, SSBConst.REQUEST_CODE_DIALOG_EMPTY);
        dialogFragment.show(Fragment_Menu.this.getFragmentManager(), EmptyDialogFragment.class.getSimpleName());
        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with the same id and ignores the new args.
        // onLoadFinished therefore destroys the loader at the end, so the next tap builds a fresh
        // request instead of getting the old result again.
        loaderManager.initLoader(LOADER_ID.PERSONAL_INFO_SYNC, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {
            // Filled from the args in onCreateLoader, so the callbacks later use the values the
            // loader was built with.
            PersonalBookmarkData bookmarkData = null;
            String uid = null;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                bookmarkData = args.getParcelable(PERSONAL_SETTING_INFO_KEY);
                uid = args.getString(UID_KEY);
                // The loader sends the local bookmark data to the user-info service port taken
                // from policy. Its result reports success and whether the server holds newer data.
                return WebAPIConnectTaskLoader.newInstance_personalInfoSync(getContext()
                        , SSGPolicyUtil.getUserinfoServicePort(getContext())
                        , bookmarkData);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData resultData) {
                SSBLog.d("Personal info sync : %s", resultData.isSuccess() ? "success" : "failed");
                menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, false);

                // Posted, so the blocking dialog closes after onLoadFinished has returned rather
                // than from inside the loader callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dialogFragment.closeDialog();
                    }
                });

                Application_SSB app = null;
                // Stays false unless the server has nothing newer. A failure and a still-pending
                // choice both record the access point as not synced.
                boolean syncPersonalInfoResult = false;

                if(getActivity() != null && getActivity().getApplication() != null
                        && getActivity().getApplication() instanceof Application_SSB) {
                    app = (Application_SSB)getActivity().getApplication();
                }

                // On failure the item is flagged, and the same retry dialog as a tap on an errored
                // item is shown, under the same tag and request code.
                if(!resultData.isSuccess()) {
                    if(!menuView.isError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC)) {
                        menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonDialogFragment dialogFragment = CommonDialogFragment.newDialogInstance(0, R.string.msg_personalInfoSync_failed, R.string.tryAgain, android.R.string.cancel);
                            dialogFragment.setCancelable(false);
                            dialogFragment.setTargetFragment(Fragment_Menu.this, SSBConst.REQUEST_CODE_DIALOG_PERSONAL_INFO_SYNC);
                            dialogFragment.show(getFragmentManager(), CONFIRM_USER_INFO_KEY);
                        }
                    });

                } else {
                    // When the server holds nothing newer, the sync counts as done: the error is
                    // cleared, a success toast shows, and the local last-update mark is set from
                    // the bookmark's last-modified time. Otherwise DialogFragment_PersonalInfoSync
                    // lets the user pick a direction. It calls back onPersonalInfoSyncSelected or
                    // onPersonalInfoSyncCancel.
                    if(!resultData.hasLatestDataInServer()) {
                        menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, false);
                        Toast.makeText(getActivity(), R.string.processSuccess, Toast.LENGTH_SHORT).show();
                        syncPersonalInfoResult = true;

                        // Inside the callback, uid refers to the callback's own field, which was
                        // set in onCreateLoader.
                        PersonalBookmark personalBookmark = new PersonalBookmark(getContext(), uid);
                        personalBookmark.updateLastUpdate(personalBookmark.getLastModifiedToString());
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment_PersonalInfoSync dialogFragment = new DialogFragment_PersonalInfoSync();
                                dialogFragment.setCancelable(false);
                                dialogFragment.setTargetFragment(Fragment_Menu.this, SSBConst.REQUEST_CODE_DIALOG_SELECT_SYNC_TYPE);
                                dialogFragment.show(getFragmentManager(), DialogFragment_PersonalInfoSync.class.getSimpleName());
                            }
                        });
                    }
                }

                // The outcome is stored on the connected access point and persisted. onResume
                // reads it back to restore the error mark.
                if(app != null) {
                    AccessPoint ap = app.getConnectedAccessPoint();
                    if(ap != null) {
                        ap.setSyncPersonalInfo(syncPersonalInfoResult);
                        new AccessPointSharedPreferences(getContext()).updateAccessPoint(ap);
                    }
                }
                getLoaderManager().destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {

            }
        });
    }

    @Override
    public void onPersonalInfoSyncSelected(View v, @IdRes int type) {
        EmptyDialogFragment dialogFragment = new EmptyDialogFragment();
        dialogFragment.setTargetFragment(Fragment_Menu.this, SSBConst.REQUEST_CODE_DIALOG_EMPTY);
        dialogFragment.show(Fragment_Menu.this.getFragmentManager(), EmptyDialogFragment.class.getSimpleName());

        switch (type) {
            case R.id.personalInfoSync_upload:
                uploadPersonalInfo();
                break;
            case R.id.personalInfoSync_download:
                downloadPersonalInfo();
                break;
            case R.id.personalInfoSync_integrate:
                integratePersonalInfo();
                break;
        }
    }

    @Override
    public void onPersonalInfoSyncCancel(View v) {
        // Declining the choice leaves the item in error, so the next tap goes through the retry
        // dialog.
        menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);
    }

    @Override
    public void onCancelDialog(DialogInterface dialog) {
        LoaderManager loaderManager = getLoaderManager();
        Loader loader = loaderManager.getLoader(LOADER_ID.PERSONAL_INFO_SYNC);
        if(loader != null) {
            // cancelLoad returns false when there was nothing running to cancel. The loader is
            // destroyed either way.
            if(loader.cancelLoad()) {
                SSBLog.d("personalInfo sync cancel");
            }
            loaderManager.destroyLoader(loader.getId());
        }
        loader = loaderManager.getLoader(LOADER_ID.PERSONAL_INFO_UPLOAD);
        if(loader != null) {
            if(loader.cancelLoad()) {
                SSBLog.d("personalInfo upload cancel");
            }
            loaderManager.destroyLoader(loader.getId());
        }
        loader = loaderManager.getLoader(LOADER_ID.PERSONAL_INFO_DOWNLOAD);
        if(loader != null) {
            if(loader.cancelLoad()) {
                SSBLog.d("personalInfo download cancel");
            }
            loaderManager.destroyLoader(loader.getId());
        }
        loader = loaderManager.getLoader(LOADER_ID.PERSONAL_INFO_INTEGRATE);
        if(loader != null) {
            if(loader.cancelLoad()) {
                SSBLog.d("personalInfo integrate cancel");
            }
            loaderManager.destroyLoader(loader.getId());
        }
        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, false);
        menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);
    }

    @Nullable
    public final String getConnectedAccessPointUid() {
        String uid = null;
        if(getActivity().getApplication() instanceof Application_SSB) {
            uid = ((Application_SSB) getActivity().getApplication()).getConnectedAccessPointUID();
        }
        return uid;
    }

    /**
     * Sends the local settings with POST. It wraps the access point's bookmark data in a
     * PersonalSettingInfo and passes it through the loader args. When the loader finishes, it
     * records the outcome, shows a toast, and on success refreshes the local last-update mark.
     */
    public final void uploadPersonalInfo() {
        SSBLog.d();
        final String uid = getConnectedAccessPointUid();
        if(uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }
        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);
        PersonalSettingInfo settingInfo
                = new PersonalSettingInfo(getContext(), new PersonalBookmark(getContext(), uid).getBookmarkData());
        Bundle args = new Bundle();
        args.putParcelable(PERSONAL_SETTING_INFO_KEY, settingInfo);
        args.putString(UID_KEY, uid);
        getLoaderManager().initLoader(LOADER_ID.PERSONAL_INFO_UPLOAD, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {

            PersonalSettingInfo settingInfo = null;
            String uid = null;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                settingInfo = args.getParcelable(PERSONAL_SETTING_INFO_KEY);
                uid = args.getString(UID_KEY);
                // A POST with the settings body, sent to the user-info service port from policy.
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getContext()
                        , WebAPIConnect.RequestType.POST
                        , SSGPolicyUtil.getUserinfoServicePort(getContext())
                        , settingInfo);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData resultData) {
                SSBLog.d("Personal info upload : %s", resultData.isSuccess() ? "success" : "failed");
                menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, false);
                // The error mark follows the result directly: success clears it and failure sets
                // it.
                menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, !resultData.isSuccess());

                Application_SSB app = null;
                if(getActivity() != null && getActivity().getApplication() != null
                        && getActivity().getApplication() instanceof Application_SSB) {
                    app = (Application_SSB)getActivity().getApplication();
                }

                if(app != null) {
                    AccessPoint ap = app.getConnectedAccessPoint();
                    if(ap != null) {
                        ap.setSyncPersonalInfo(resultData.isSuccess());
                        new AccessPointSharedPreferences(getContext()).updateAccessPoint(ap);
                    }
                }

                if(resultData.isSuccess()){
                    Toast.makeText(getActivity(), R.string.processSuccess, Toast.LENGTH_SHORT).show();

                    PersonalBookmark personalBookmark = new PersonalBookmark(getContext(), uid);
                    personalBookmark.updateLastUpdate(personalBookmark.getLastModifiedToString());
                } else {
                    Toast.makeText(getContext(), R.string.processFailed, Toast.LENGTH_SHORT).show();
                }

                // The blocking dialog is found by tag because onPersonalInfoSyncSelected created
                // it, not this method. The instanceof check also covers a dialog that is already
                // gone.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment dialogFragment
                                = getFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if(dialogFragment instanceof EmptyDialogFragment) {
                            ((EmptyDialogFragment) dialogFragment).closeDialog();
                        }
                    }
                });
                getLoaderManager().destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {

            }
        });
    }

    /**
     * Fetches the server copy with GET and no body. On success the response JSON is parsed into a
     * PersonalSettingInfo, which overwrites the local personal bookmark for the uid.
     */
    public final void downloadPersonalInfo() {
        SSBLog.d();
        final String uid = getConnectedAccessPointUid();
        if(uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }
        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);

        Bundle args = new Bundle();
        // The uid travels under the literal key "UID" here rather than UID_KEY, and onCreateLoader
        // reads the same literal.
        args.putString("UID", uid);
        getLoaderManager().initLoader(LOADER_ID.PERSONAL_INFO_DOWNLOAD, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {
            String uid = null;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                SSBLog.d();
                uid = args.getString("UID");
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getContext()
                        , WebAPIConnect.RequestType.GET
                        , SSGPolicyUtil.getUserinfoServicePort(getContext())
                        , null);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData resultData) {
                SSBLog.d("Personal info download : %s", resultData.isSuccess() ? "success" : "failed");
                menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, !resultData.isSuccess());

                Application_SSB app = null;
                if(getActivity() != null && getActivity().getApplication() != null
                        && getActivity().getApplication() instanceof Application_SSB) {
                    app = (Application_SSB)getActivity().getApplication();
                }

                if(app != null) {
                    AccessPoint ap = app.getConnectedAccessPoint();
                    if(ap != null) {
                        ap.setSyncPersonalInfo(resultData.isSuccess());
                        new AccessPointSharedPreferences(getContext()).updateAccessPoint(ap);
                    }
                }

                // Local data changes only when the call succeeded and returned a body. The error
                // mark and the access point above follow isSuccess alone.
                if(resultData.isSuccess() && resultData.getResponseData() != null ) {
                    Toast.makeText(getActivity(), R.string.processSuccess, Toast.LENGTH_SHORT).show();

                    PersonalSettingInfo psInfo = GsonUtils.getObjectFromJson(resultData.getResponseData(), PersonalSettingInfo.class);

                    /**
                     * クイックアクセスのHTMLを削除してかつブラウザに通知
                     */
                    QuickAccess.deleteHtmlFile(getContext(), uid);
                    // The quick-access HTML is deleted and this flag is set, so every later result
                    // tells the caller through its extra to refresh quick access.
                    quickAccessRefreshNeeded = true;

                    // Replaces the local personal bookmark stored for this uid with the server
                    // copy.
                    psInfo.overwritePersonalBookmark(getContext(), uid);
                } else {
                    Toast.makeText(getContext(), R.string.processFailed, Toast.LENGTH_SHORT).show();
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment dialogFragment
                                = getFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if(dialogFragment instanceof EmptyDialogFragment) {
                            ((EmptyDialogFragment) dialogFragment).closeDialog();
                        }
                        // Here the progress bar is turned off inside the posted task, together
                        // with closing the dialog, while upload turns it off straight away.
                        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, false);
                    }
                });
                getLoaderManager().destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
            }
        });
    }

    /**
     * Fetches the server copy the same way download does, but merges instead of overwriting. The
     * server data becomes a PersonalBookmark, which absorbs the local one and then the common
     * quick-access list, and the result is saved through saveDataAndUpload.
     */
    public final void integratePersonalInfo() {
        SSBLog.d();
        final String uid = getConnectedAccessPointUid();
        if(uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }
        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, true);

        Bundle args = new Bundle();
        args.putString("UID", uid);
        getLoaderManager().initLoader(LOADER_ID.PERSONAL_INFO_DOWNLOAD, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {
            String uid = null;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                SSBLog.d();
                uid = args.getString("UID");
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getContext()
                        , WebAPIConnect.RequestType.GET
                        , SSGPolicyUtil.getUserinfoServicePort(getContext())
                        , null);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData resultData) {
                SSBLog.d("Personal info download : %s", resultData.isSuccess() ? "success" : "failed");
                menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, !resultData.isSuccess());

                Application_SSB app = null;
                if(getActivity() != null && getActivity().getApplication() != null
                        && getActivity().getApplication() instanceof Application_SSB) {
                    app = (Application_SSB)getActivity().getApplication();
                }

                if(app != null) {
                    AccessPoint ap = app.getConnectedAccessPoint();
                    if(ap != null) {
                        ap.setSyncPersonalInfo(resultData.isSuccess());
                        new AccessPointSharedPreferences(getContext()).updateAccessPoint(ap);
                    }
                }

                if(resultData.isSuccess() && resultData.getResponseData() != null ) {
                    Toast.makeText(getActivity(), R.string.processSuccess, Toast.LENGTH_SHORT).show();

                    PersonalSettingInfo psInfo = GsonUtils.getObjectFromJson(resultData.getResponseData(), PersonalSettingInfo.class);
                    PersonalBookmark personalBookmark = psInfo.createPersonalBookmark(getContext(), uid);
                    /**
                     * 管理端末で編集不可の場合はクイックアクセス以外の情報同期
                     */
                    if(!SSGPolicyUtil.allowEditOfQuickAccess(getContext())) {
                        // Clearing the server's common quick-access items keeps them out of the
                        // merge when policy forbids editing quick access.
                        personalBookmark.setCommonQuickAccessItems(null);
                    }

                    PersonalBookmark localBookmark = new PersonalBookmark(getContext(), uid);
                    // The bookmark built from the server absorbs the local one. The merged object,
                    // not localBookmark, is what gets saved below.
                    personalBookmark.integrateData(localBookmark);

                    List<QuickAccessItem> policyQAList = QuickAccess.getQuickAccessOfPolicy(getContext());
                    // When policy supplies no quick-access list, the list from
                    // createCommonQuickAccess is merged instead.
                    if(policyQAList == null) {
                        policyQAList = QuickAccess.createCommonQuickAccess(getContext());
                    }
                    personalBookmark.mergeCommonQuickAccessItems(policyQAList);

                    // The merged bookmark is persisted before the quick-access HTML is cleared and
                    // the refresh flag set.
                    personalBookmark.saveDataAndUpload();

                    /**
                     * クイックアクセスのHTMLを削除してかつブラウザに通知
                     */
                    QuickAccess.deleteHtmlFile(getContext(), uid);
                    quickAccessRefreshNeeded = true;
                } else {
                    Toast.makeText(getContext(), R.string.processFailed, Toast.LENGTH_SHORT).show();
                }

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment dialogFragment
                                = getFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if(dialogFragment instanceof EmptyDialogFragment) {
                            ((EmptyDialogFragment) dialogFragment).closeDialog();
                        }
                        menuView.showProgressBar(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, false);
                    }
                });
                // Destroyed at the end, as in the other workers, so a later initLoader with this
                // id builds a new request.
                getLoaderManager().destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
            }
        });
    }

    @Override
    public void onResume() {
        SSBLog.d();
        super.onResume();

        if(getActivity()!=null && getActivity().getApplication()!=null && getActivity().getApplication() instanceof Application_SSB) {
            AccessPoint ap = ((Application_SSB)getActivity().getApplication()).getConnectedAccessPoint();
            if(ap != null) {
                // A Boolean, so a null, meaning no stored outcome, leaves the menu as it is.
                Boolean syncSuccess = ap.isSyncedPersonalInfo();
                if(menuView != null && syncSuccess != null) {
                    menuView.setError(MenuView.BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC, !syncSuccess);
                }
            }
        }
    }
}
