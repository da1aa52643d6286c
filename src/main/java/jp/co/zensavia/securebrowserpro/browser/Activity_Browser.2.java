package jp.co.zensavia.securebrowserpro.browser;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import java.util.List;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;

/**
 * Browser activity that also runs the personal info and bookmark sync with the server. Each sync
 * path starts its own loader, shows a spinner on the menuPersonalInfoSync item of the quick action
 * menu, and applies the result to the error badge, the stored access point and the quick access
 * page.
 */
public class Activity_Browser extends SSBLockActivity implements
        ContentPagerAdapter.OnTabBrowserChangeListener, ContentPagerAdapter.OnFragmentRemoveListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        AddressBarView.OnHttpsTouchListener,
        AddressBarView.OnReloadClickListener,
        ProgressDialogFragment.Callback,
        DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
        EmptyDialogFragment.OnCancelListener, View.OnClickListener, Observer {
    // Bundle keys for the personal info loaders
    public static final String personalSettingInfoKey = ActionClickListener.class.getName() + ".personalSettingInfo";
    /**
     * Like personalSettingInfoKey, this is prefixed with the ActionClickListener class name so it
     * cannot clash with other extras in the same Bundle.
     */
    public static final String uidKey = ActionClickListener.class.getName() + ".uid";
    public ImageButton toolbarButton;
    public SSBQuickAction quickAction;
    public List<RestoreTabItem> restoreTabItems = null;

    /**
     * When the quick action menu closes, stops listening to the proxy connect task and closes the
     * in-progress dialog.
     */
    public class QuickActionDismissListener implements QuickAction.OnQuickActionDismissListener {

        public QuickActionDismissListener() {}

        @Override
        public void onDismiss() {
            SSBLog.d();

            // The observer is removed and cleared only when one is registered, so a second dismiss
            // does nothing.
            if(Activity_Browser.getConnectObserver(Activity_Browser.this)!=null) {
                Activity_Browser.getProxyConnectTask(Activity_Browser.this).deleteObserver(Activity_Browser.getConnectObserver(Activity_Browser.this));
                Activity_Browser.setConnectObserver(Activity_Browser.this, null);
                // The dialog is closed in a posted task rather than from inside the dismiss
                // callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        //連携中ダイアログを閉じる。
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if (fragment != null && fragment instanceof EmptyDialogFragment) {
                            ((EmptyDialogFragment) fragment).closeDialog();
                        }
                    }
                });
            }
        }
    }

    public class QuickActionClickListener implements QuickAction.OnQuickActionClickListener {

        public QuickActionClickListener() {}

        @Override
        public void onClick(View view) {
            // Only the right popup button reacts here. Closing the menu comes before the quick
            // access page is redrawn.
            if (view.getId() == R.id.popup_right_button) {
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
                Activity_Browser.this.updateQuickAccessPage();
            }
        }
    }

    /**
     * Downloads personal info with a GET and overwrites the local personal bookmark with it. With
     * no connected access point it returns before showing any spinner.
     */
    public final void downloadPersonalInfo() {
        SSBLog.d();

        String uid = null;

        //現在接続しているアクセスポイントのuidを取得
        if(getApplication() instanceof Application_SSB){
            uid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
        }

        if (uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }

        // The spinner must be on before the loader starts, because onLoadFinished applies the
        // result only while that spinner is shown.
        quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, true);
        Bundle args = new Bundle();
        args.putString("UID", uid);
        // Each sync method uses its own loader id. initLoader reuses a live loader with the same
        // id instead of creating one, so destroyLoader at the end is what lets the next call run
        // again.
        getSupportLoaderManager().initLoader(6, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {

            // This field shadows the outer uid. It is filled from the Bundle in onCreateLoader.
            public String uid;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                uid = args.getString("UID");
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getBaseContext(), WebAPIConnect.RequestType.GET, SSGPolicyUtil.getUserinfoServicePort(getBaseContext()), null);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData data) {
                SSBLog.d("personal info download : " + (data.isSuccess() ? "success" : "failed"));
                // If the menu was closed or the spinner was cleared meanwhile, the result is
                // dropped and only the loader is destroyed.
                if (Activity_Browser.getQuickAction(Activity_Browser.this).isShowing() && Activity_Browser.getQuickAction(Activity_Browser.this).isShownItemProgressBar(R.id.menuPersonalInfoSync)) {

                    SSBLog.d("update personal info.");

                    Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(!data.isSuccess());
                    Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, !data.isSuccess());

                    // The sync flag is written back through AccessPointSharedPreferences so it is
                    // kept after the app restarts.
                    if(getApplication() instanceof Application_SSB){
                        Application_SSB application = (Application_SSB) getApplication();
                        if (application != null) {
                            AccessPoint mAccessPoint = application.getConnectedAccessPoint();
                            if (mAccessPoint != null) {
                                mAccessPoint.setSyncPersonalInfo(data.isSuccess());
                                new AccessPointSharedPreferences(Activity_Browser.this).updateAccessPoint(mAccessPoint);
                            }
                        }
                    }

                    // A success with no response body gets the failure toast, although the error
                    // flags above were already set from isSuccess.
                    if (data.isSuccess() && data.getResponseData() != null) {
                        Toast.makeText(Activity_Browser.this, R.string.processSuccess, Toast.LENGTH_SHORT).show();
                        // The cached quick access HTML for this uid is removed before the refresh
                        // below is posted.
                        QuickAccess.deleteHtmlFile(getBaseContext(), uid);
                        PersonalSettingInfo personalSettingInfo = GsonUtils.getObjectFromJson(data.getResponseData(), PersonalSettingInfo.class);
                        personalSettingInfo.overwritePersonalBookmark(getBaseContext(), uid);
                        // Committing fragment or view changes directly inside onLoadFinished can
                        // throw, so UI work is posted to run after the callback returns.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                //QuickAccessを更新
                                updateQuickAccessPage();
                            }
                        });
                    } else {
                        Toast.makeText(Activity_Browser.this, R.string.processFailed, Toast.LENGTH_SHORT).show();
                    }

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            //連携中ダイアログを閉じる。
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                            if (fragment != null && fragment instanceof EmptyDialogFragment) {
                                ((EmptyDialogFragment) fragment).closeDialog();
                            }

                            Activity_Browser.getQuickAction(Activity_Browser.this).showItemProgressBar(R.id.menuPersonalInfoSync, false);
                        }
                    });
                }
                getSupportLoaderManager().destroyLoader(loader.getId());
            }

            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {}
        });
    }
    /**
     * Downloads the server bookmark, merges it with local data and policy items, then saves it and
     * uploads it again.
     */
    public final void downloadPersonalBookmark() {
        SSBLog.d();

        String uid = null;

        //現在接続しているアクセスポイントのuidを取得
        if(getApplication() instanceof Application_SSB){
            uid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
        }

        if (uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }

        quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, true);
        Bundle args = new Bundle();
        args.putString("UID", uid);
        // Distinct loader id; see downloadPersonalInfo.
        getSupportLoaderManager().initLoader(7, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {

            public String uid;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                SSBLog.d();
                uid = args.getString("UID");
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getBaseContext(), WebAPIConnect.RequestType.GET, SSGPolicyUtil.getUserinfoServicePort(getBaseContext()), null);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData data) {
                SSBLog.d("Personal info download : %s", data.isSuccess() ? "success" : "failed");
                // Same guard as downloadPersonalInfo: the result is applied only while the menu
                // still shows this item's spinner.
                if (Activity_Browser.getQuickAction(Activity_Browser.this).isShowing() && Activity_Browser.getQuickAction(Activity_Browser.this).isShownItemProgressBar(R.id.menuPersonalInfoSync)) {

                    SSBLog.d("update personal info.");
                    Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(!data.isSuccess());
                    Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, !data.isSuccess());

                    if (data.isSuccess() && data.getResponseData() != null) {
                        Toast.makeText(Activity_Browser.this, R.string.processSuccess, Toast.LENGTH_SHORT).show();
                        PersonalSettingInfo personalSettingInfo = GsonUtils.getObjectFromJson(data.getResponseData(), PersonalSettingInfo.class);

                        PersonalBookmark serverData = personalSettingInfo.createPersonalBookmark(Activity_Browser.this, uid);
                        // When policy forbids editing quick access, the server's common items are
                        // dropped so the policy list below takes their place.
                        if (!SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext())){
                            serverData.setCommonQuickAccessItems(null);
                        }
                        PersonalBookmark localData = new PersonalBookmark(getBaseContext(), uid);
                        // Merge order: server data first, then local data integrated into it, then
                        // the common items.
                        serverData.integrateData(localData);
                        List<QuickAccessItem> serviceQuickAccessCommon = QuickAccess.getQuickAccessOfPolicy(getBaseContext());
                        // No quick access list in policy falls back to the default common list.
                        if (serviceQuickAccessCommon == null){
                            serviceQuickAccessCommon = QuickAccess.createCommonQuickAccess(getBaseContext());
                        }
                        serverData.mergeCommonQuickAccessItems(serviceQuickAccessCommon);

                        //保存およびアップロードを行う
                        serverData.saveDataAndUpload();

                        // The cached page is deleted after saving, so the posted refresh builds it
                        // from the merged data.
                        QuickAccess.deleteHtmlFile(getBaseContext(), uid);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                //QuickAccessを更新
                                updateQuickAccessPage();
                            }
                        });
                    } else {
                        Toast.makeText(Activity_Browser.this, R.string.processFailed, Toast.LENGTH_SHORT).show();
                    }

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            //連携中ダイアログを閉じる。
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                            if (fragment != null && fragment instanceof EmptyDialogFragment) {
                                ((EmptyDialogFragment) fragment).closeDialog();
                            }

                            Activity_Browser.getQuickAction(Activity_Browser.this).showItemProgressBar(R.id.menuPersonalInfoSync, false);
                        }
                    });

                }
                getSupportLoaderManager().destroyLoader(loader.getId());
            }

            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
            }
        });
    }
    /**
     * Compares local bookmark data with the server. There are three outcomes: failure shows a
     * retry dialog, newer data on the server shows a confirm dialog, and a match marks the access
     * point as synced.
     */
    public final void syncPersonalInfo() {
        String uid = null;

        //現在接続しているアクセスポイントのuidを取得
        if(getApplication() instanceof Application_SSB){
            uid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
        }

        if (uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }

        // Unlike the other paths, this method opens the blocking dialog itself and keeps a
        // reference so the callback can close it directly.
        final EmptyDialogFragment dialog = new EmptyDialogFragment();
        dialog.show(getSupportFragmentManager(), EmptyDialogFragment.class.getSimpleName());
        quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, true);
        PersonalBookmarkData bookmarkData = new PersonalBookmark(getBaseContext(), uid).getBookmarkData();
        Bundle args = new Bundle();
        args.putParcelable(personalSettingInfoKey, bookmarkData);
        args.putString(uidKey, uid);
        // The local bookmark data is passed in the Bundle and read back in onCreateLoader, not
        // captured from this method.
        getSupportLoaderManager().initLoader(4, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {

            public String uid;
            public PersonalBookmarkData bookmarkData;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                bookmarkData = args.getParcelable(Activity_Browser.getPersonalSettingInfoKey());
                uid = args.getString(Activity_Browser.getUidKey());
                return WebAPIConnectTaskLoader.newInstance_personalInfoSync(getBaseContext(), SSGPolicyUtil.getUserinfoServicePort(getBaseContext()), bookmarkData);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData data) {
                SSBLog.d("Personal info sync : " + (data.isSuccess() ? "success" : "failed"));

                // The blocking dialog is closed whatever the result, even when the menu is no
                // longer showing.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.closeDialog();
                    }
                });

                // Badge, dialogs and access point changes are applied only while the menu still
                // shows this item's spinner.
                if (Activity_Browser.getQuickAction(Activity_Browser.this).isShowing() && Activity_Browser.getQuickAction(Activity_Browser.this).isShownItemProgressBar(R.id.menuPersonalInfoSync)) {
                    Activity_Browser.getQuickAction(Activity_Browser.this).showItemProgressBar(R.id.menuPersonalInfoSync, false);

                    AccessPoint mAccessPoint = null;
                    if(getApplication() instanceof Application_SSB){
                        Application_SSB application = (Application_SSB) getApplication();
                        if (application != null) {
                            mAccessPoint = application.getConnectedAccessPoint();
                        }
                    }

                    if (!data.isSuccess()) {
                        // The badge and item icon are set only if the icon is not already in the
                        // error state.
                        if(!Activity_Browser.getQuickAction(Activity_Browser.this).isErrorItemIcon(R.id.menuPersonalInfoSync)) {
                            SSBLog.d("show badge");
                            Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(true);
                            Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, true);
                        }
                        if(mAccessPoint != null) {
                            mAccessPoint.setSyncPersonalInfo(false);
                        }
                        // Non-cancelable, so the user must choose either retry or cancel. Its tag
                        // "syncConfirmDialog" is how the click callback can tell it apart.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                DialogFragment newDialog = CommonDialogFragment.newDialogInstance(0, R.string.msg_personalInfoSync_failed, R.string.tryAgain, android.R.string.cancel);
                                newDialog.setCancelable(false);
                                newDialog.show(getSupportFragmentManager(), "syncConfirmDialog");
                            }
                        });
                    } else if (data.hasLatestDataInServer()) {

                        // Newer server data sets the badge but leaves the item icon unchanged, and
                        // marks the access point as unsynced.
                        SSBLog.d("show confirm dialog");
                        Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(true);
                        if (mAccessPoint != null) {
                            mAccessPoint.setSyncPersonalInfo(false);
                        }

                        if(getApplication() instanceof Application_SSB){
                            SSBLog.d(((Application_SSB)getApplication()).getAppStatus().toString());
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The confirm dialog is shown only when the current tab's
                                    // fragment exists and is resumed. Otherwise nothing is shown.
                                    String tag = Activity_Browser.getPagerAdapter(Activity_Browser.this).getCurrentSection().getFragmentTag();

                                    if(tag != null && !tag.isEmpty()){
                                        Fragment current_fragment = getSupportFragmentManager().findFragmentByTag(tag);

                                        if (current_fragment != null) {
                                            SSBLog.d("isResumed(%b)", current_fragment.isResumed());
                                            if (current_fragment.isResumed()) {

                                                DialogFragment dialogFragment = new DialogFragment_PersonalInfoSync();
                                                dialogFragment.setCancelable(false);
                                                dialogFragment.show(getSupportFragmentManager(), DialogFragment_PersonalInfoSync.class.getSimpleName());
                                            }
                                        }
                                    }
                                }
                            });
                        }



                    } else {
                        // Data matches: clear both error indicators and record the local
                        // modification time as the last update.
                        SSBLog.d("remove badge");
                        Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(false);
                        Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, false);
                        if(mAccessPoint != null) {
                            mAccessPoint.setSyncPersonalInfo(true);
                        }

                        Toast.makeText(Activity_Browser.this, R.string.processSuccess, Toast.LENGTH_SHORT).show();
                        PersonalBookmark personalBookmark = new PersonalBookmark(getBaseContext(), uid);
                        personalBookmark.updateLastUpdate(personalBookmark.getLastModifiedToString());
                    }

                    // Persisted once here for every outcome, after the branch above has set the
                    // flag.
                    if (mAccessPoint != null) {
                        new AccessPointSharedPreferences(Activity_Browser.this).updateAccessPoint(mAccessPoint);
                    }
                }

                // Destroyed on every path, including when the result was dropped.
                getSupportLoaderManager().destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {

            }
        });

    }
    /**
     * Uploads local bookmark data with a POST, replacing the server copy.
     */
    public final void uploadPersonalInfo() {
        String uid = null;

        //現在接続しているアクセスポイントのuidを取得
        if(getApplication() instanceof Application_SSB){
            uid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
        }

        if (uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }

        quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, true);
        // The upload body is built here from local data before the loader starts, so edits made
        // after this point are not sent.
        PersonalBookmarkData data = new PersonalBookmark(getBaseContext(), uid).getBookmarkData();
        PersonalSettingInfo personalSettingInfo = new PersonalSettingInfo(getBaseContext(), data);
        Bundle args = new Bundle();
        args.putParcelable(personalSettingInfoKey, personalSettingInfo);
        args.putString(uidKey, uid);
        getSupportLoaderManager().initLoader(5, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {

            public String uid;
            public PersonalSettingInfo personalSettingInfo;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(final int id, Bundle args) {
                personalSettingInfo = args.getParcelable(Activity_Browser.getPersonalSettingInfoKey());
                uid = args.getString(Activity_Browser.getUidKey());
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getBaseContext(), WebAPIConnect.RequestType.POST, SSGPolicyUtil.getUserinfoServicePort(getBaseContext()), personalSettingInfo);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData data) {
                SSBLog.d("Personal info upload : " + (data.isSuccess() ? "success" : "failed"));

                // The dialog found by tag is closed after the callback returns. Unlike the other
                // paths, the updates below run even if the menu was closed.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        //連携中ダイアログを閉じる。
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if (fragment != null && fragment instanceof EmptyDialogFragment) {
                            ((EmptyDialogFragment) fragment).closeDialog();
                        }
                    }
                });

                Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(!data.isSuccess());
                //連携中アイコンの解除
                Activity_Browser.getQuickAction(Activity_Browser.this).showItemProgressBar(R.id.menuPersonalInfoSync, false);
                Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, !data.isSuccess());

                if(getApplication() instanceof Application_SSB){
                    Application_SSB application = (Application_SSB) getApplication();
                    if (application != null) {
                        AccessPoint mAccessPoint = application.getConnectedAccessPoint();
                        if (mAccessPoint != null) {
                            mAccessPoint.setSyncPersonalInfo(data.isSuccess());
                            new AccessPointSharedPreferences(Activity_Browser.this).updateAccessPoint(mAccessPoint);
                        }
                    }
                }
                // Only a successful upload moves the last update time to the local modification
                // time.
                if (data.isSuccess()) {
                    Toast.makeText(Activity_Browser.this, R.string.processSuccess, Toast.LENGTH_SHORT).show();
                    PersonalBookmark personalBookmark = new PersonalBookmark(getBaseContext(), uid);
                    personalBookmark.updateLastUpdate(personalBookmark.getLastModifiedToString());
                } else {
                    Toast.makeText(Activity_Browser.this, R.string.processFailed, Toast.LENGTH_SHORT).show();
                }
                getSupportLoaderManager().destroyLoader(loader.getId());

            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
            }

        });
    }
}
