package jp.co.zensavia.securebrowserpro.browser;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.common.ssg.SSGSocket;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.PassItem;
import jp.co.zensavia.common.utils.SSGProxyConnectResult;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.SSGProxyConnectionInfo;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectLoaderModel;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.DialogFragment_BackFolderList;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;

/**
 * SecureBrowser Pro browser activity
 *
 */
public class  Activity_Browser extends SSBLockActivity implements
                View.OnClickListener, Observer,
                ContentPagerAdapter.OnTabBrowserChangeListener,
                ContentPagerAdapter.OnFragmentRemoveListener,
                CommonDialogFragment.CommonDialogInterface.onItemClickListener,
                AddressBarView.OnHttpsTouchListener,
                AddressBarView.OnReloadClickListener,
                ProgressDialogFragment.Callback,
                DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
                EmptyDialogFragment.OnCancelListener {

    public SheetState browserState;
    public boolean isTablet;
    public AppBarLayout appBarLayout;
    public ViewGroup contentContainer;
    public ViewGroup bottomContainer;

    public ImageButton actionButton;
    public ImageButton menuButton;

    public BrowserTabLayout tabLayout;

    public ContentPagerAdapter pagerAdapter;

    public AddressBarView addressBarView;

    public ProgressBar progressBar;

    // Proxy task
    public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();

    public PersonalInfoObserver personalInfoObserver = null;

        /**
         * Observes the proxy connect task for a bookmark refresh. BookmarkRefreshListener
         * registers it only when none is set, and QuickActionDismissListener removes it and clears
         * the field.
         */
        public class ProxyConnectObserver implements Observer {

            @Override
            public void update(Observable observable, Object o) {
                // Observable may pass any argument, so everything but a task event is ignored.
                if(!(o instanceof SSGProxyConnectTask.Event)) {
                    return;
                }

                switch((SSGProxyConnectTask.Event)o) {
                    case STARTED_STATE_CHANGED:
                        // The progress bar is only ever shown here. Hiding it is left to the
                        // result and error paths.
                        if(Activity_Browser.getProxyConnectTask(Activity_Browser.this).isStarted()) {
                            Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(true);
                        }
                        break;

                    case SSG_SET_RESULT:
                        SSBLog.d("get common bookmark data.");

                        // On any socket error the bookmark menu is disabled and the progress bar
                        // hidden. Control then falls through to the wait dialog close below.
                        if(Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError() != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                            SSBLog.d("can't connect");
                            Activity_Browser.setBookmarkMenuEnabled(Activity_Browser.this, false);
                            if(Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
                                Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
                            }

                        }else{

                            Application_SSB app = (Application_SSB) getApplication();
                            AccessPoint.SettingData accessPointSettingData = app.getConnectedAccessPoint().getData();
                            // When the user policy carries a bookmark or a logout-on-policy-change
                            // rule, the profile request takes over. The break leaves the switch
                            // before the wait dialog is closed and before the common bookmarks are
                            // applied.
                            if (accessPointSettingData.getUserSSGPolicy() != null
                                    && (accessPointSettingData.getUserSSGPolicy().getBookmark() != null
                                    || SSGPolicyUtil.isLogout_policyChange(accessPointSettingData.getUserSSGPolicy()))) {
                                Activity_Browser.requestUserProfile(Activity_Browser.this,
                                        Activity_Browser.getProxyConnectTask(Activity_Browser.this).getConnectResult()
                                                .getAccessPointSettingData().getDefaultSSGPolicy());
                                break;
                            }

                            SSGProxyConnectResult connectResult = Activity_Browser.getProxyConnectTask(Activity_Browser.this).getConnectResult();

                            // A changed policy also breaks out early, so the progress bar stays
                            // shown and the wait dialog is not closed from here.
                            if(Activity_Browser.isPolicyChanged(Activity_Browser.this, connectResult.getAccessPointSettingData().getSSGPolicy(), null) == true) {
                                break;
                            }

                            applyCommonBookmarkPolicy(connectResult.getAccessPointSettingData().getSSGPolicy(), null);

                            if(Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
                                Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
                            }
                        }

                        // hidden wait dialog.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Fragment fragment = getSupportFragmentManager()
                                        .findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                                if(fragment == null || !(fragment instanceof EmptyDialogFragment)) {
                                    return;
                                }
                                ((EmptyDialogFragment) fragment).closeDialog();
                            }
                        });

                        break;

                    case SSG_SOCKET_ERROR_CHANGED:
                        handleSocketError(Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError());
                    break;
                }

            }

            /**
             * Certificate and authentication errors show a toast and force a logout. Connection
             * and other errors are only logged, and the session is kept.
             */
            public final void handleSocketError(SSGSocket.SSG_SOCKET_ERROR error) {
                switch(error) {

                    case SSGSOCKET_ERR_NOERROR:
                        SSBLog.d("success");
                        break;

                    case SSGSOCKET_ERR_INVALIDCERT:
                    case SSGSOCKET_ERR_NEEDCLIENTCERT:
                    case SSGSOCKET_ERR_NEEDAUTH:
                    case SSGSOCKET_ERR_AUTHFAILED:
                    case SSGSOCKET_ERR_ATTRCHECK:
                    case SSGSOCKET_ERR_DIFFAUTHSETTINGS:
                        SSBLog.d("failed.");
                        int messageType = Toast.LENGTH_SHORT;
                        Toast.makeText(getBaseContext(),
                            R.string.err_msg_reconnectFail, messageType).show();
                        ssbForceLogout();
                        break;

                    case SSGSOCKET_ERR_SSGCONNECTION:
                    case SSGSOCKET_ERR_OTHER:
                        SSBLog.d("can't connect");
                        break;

                    default:
                        SSBLog.d("other (failed)");
                        break;
                }
            }

            /**
             * The bookmark menu is enabled only when the common bookmark update succeeds. The
             * quick action list is refreshed first, so enabled items match the new data.
             */
            public final void applyCommonBookmarkPolicy(final SSGPolicy ssgPolicy, final SSGPolicy profileUserSSGPolicy) {
                if(!SSGPolicyUtil.updateCommonBookmark(getBaseContext(), ssgPolicy, profileUserSSGPolicy)){
                    Activity_Browser.setBookmarkMenuEnabled(Activity_Browser.this, false);
                }else{
                    Activity_Browser.getQuickAction(Activity_Browser.this).updateCommonBookmarkQuickActionList();
                    Activity_Browser.setBookmarkMenuEnabled(Activity_Browser.this, true);
                }
            }

        }

    /**
     * Handles both proxy task events and web API events. reconnecting follows isStarted after
     * every STARTED_STATE_CHANGED.
     */
    public class PersonalInfoObserver implements Observer {
        public boolean reconnecting = false;

        @Override
        public void update(final Observable observable, final Object o) {

            // Proxy Connect event
            if(o instanceof SSGProxyConnectTask.Event) {
                switch((SSGProxyConnectTask.Event)o) {
                    case STARTED_STATE_CHANGED:
                        if (Activity_Browser.getProxyConnectTask(Activity_Browser.this).isStarted()) {
                            Activity_Browser.getLoadingProgressBar(Activity_Browser.this).setVisibility(View.VISIBLE);
                            Activity_Browser.getAddressBarView(Activity_Browser.this).setText("");
                            Activity_Browser.getAddressBarView(Activity_Browser.this).setCursorVisible(false);
                        }
                        reconnecting = Activity_Browser.getProxyConnectTask(Activity_Browser.this).isStarted();
                            break;

                    case SSG_SET_RESULT:
                        SSBLog.d("SSG_SET_RESULT");
                        Application_SSB app = (Application_SSB)getApplication();
                        // The proxy is restarted before either the profile request or the policy
                        // check runs.
                        app.getSsgProxy().start_proxy();
                        if (app.getConnectedAccessPoint().getData().getUserSSGPolicy() != null) {
                            WebAPIConnectLoaderModel model = WebAPIModelLocator.getInstance().getWebApiConnectModel();
                            // A running web API task is cancelled first, so only one profile
                            // request is in flight.
                            if (model.isStarted()) {
                                model.onCancel();
                            }
                            WebAPIModelLocator.getInstance().getWebApiConnectModel().
                                    doTask_Profile(getBaseContext(),
                                            getSupportLoaderManager(),
                                            SSGPolicyUtil.getProfileServicePort(getBaseContext()));
                        }
                        else {
                            SSGPolicy ssgPolicy = null;
                            SSGPolicy profileUserSSGPolicy = null;

                            // The server policy is read only when there is no socket error.
                            // Otherwise both policies stay null, and checkPolicyForceLogout skips
                            // the logout test and goes straight to the loader.
                            if(Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError() == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                                SSGProxyConnectResult connectResult = Activity_Browser.getProxyConnectTask(Activity_Browser.this).getConnectResult();
                                AccessPoint.SettingData accessPointSettingData = connectResult.getAccessPointSettingData();

                                if (accessPointSettingData != null) ssgPolicy = accessPointSettingData.getSSGPolicy();
                            }
                            checkPolicyForceLogout(ssgPolicy, profileUserSSGPolicy);
                        }
                        break;

                        case SSG_SOCKET_ERROR_CHANGED:
                            {
                                SSBLog.d("SSG_SOCKET_ERROR_CHANGED (%s)", Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError().toString());
                                handleReconnectError(Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError());
                                SSBLog.d("isSavedInstanceState = false");
                                // The saved-instance flag is cleared after every socket error
                                // event, whatever the error kind.
                                Activity_Browser.setSavedInstanceState(Activity_Browser.this, false);
                                break;
                            }
                        default:
                            break;
                        }
            }else if(o instanceof WebAPIConnect.WebApiConnect_Event) {
                SSBLog.d("Web Api connect event (" + o.toString() +")");
                final WebAPIConnectLoaderModel model = WebAPIModelLocator.getInstance().getWebApiConnectModel();
                SSGPolicy ssgPolicy = null;
                SSGPolicy profileUserSSGPolicy = null;

                switch((WebAPIConnect.WebApiConnect_Event)o) {
                    case FINISH_GET:

                        // The profile result is used whether or not it succeeded. A profile policy
                        // is built from its response data whenever the socket has no error.
                        final WebAPIConnect_ResultData profileResult = model.getResult();
                        if (profileResult.isSuccess()) {
                            SSBLog.d("profileResult.succeed");
                        }
                        else {
                            SSBLog.d("profileResult.failed");
                        }

                        if(Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError() == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                            SSGProxyConnectResult connectResult = Activity_Browser.getProxyConnectTask(Activity_Browser.this).getConnectResult();
                            AccessPoint.SettingData accessPointSettingData = connectResult.getAccessPointSettingData();
                            if (accessPointSettingData != null) ssgPolicy = accessPointSettingData.getSSGPolicy();
                            profileUserSSGPolicy = new SSGPolicy(profileResult.getResponseData());
                        }
                        checkPolicyForceLogout(ssgPolicy, profileUserSSGPolicy);
                        break;

                    default:
                        break;
                }
            }
        }


        /**
         * Same handling as the proxy observer's socket errors, plus POLICYUPDATED, which records a
         * logout reason before the forced logout.
         */
        public final void handleReconnectError(SSGSocket.SSG_SOCKET_ERROR error) {
            switch(error) {

                case SSGSOCKET_ERR_NOERROR:
                    break;

                case SSGSOCKET_ERR_INVALIDCERT:
                case SSGSOCKET_ERR_NEEDCLIENTCERT:
                case SSGSOCKET_ERR_NEEDAUTH:
                case SSGSOCKET_ERR_AUTHFAILED:
                case SSGSOCKET_ERR_ATTRCHECK:
                case SSGSOCKET_ERR_DIFFAUTHSETTINGS:
                    SSBLog.d("reconnect failed.");
                    int messageType = Toast.LENGTH_SHORT;
                    Toast.makeText(getBaseContext(),
                            R.string.err_msg_reconnectFail, messageType).show();
                    ssbForceLogout();
                    break;

                case SSGSOCKET_ERR_SSGCONNECTION:
                case SSGSOCKET_ERR_OTHER:
                    SSBLog.d("Can't reconnect to SSG");
                    break;

                case SSGSOCKET_ERR_POLICYUPDATED:
                    SSBLog.d("policy update.");
                    // The logout reason is stored only for an Application_SSB, but the forced
                    // logout runs either way.
                    if(getApplication() instanceof Application_SSB) {
                        Application_SSB application_ssb = (Application_SSB) getApplication();
                        application_ssb.setLogoutReason(1);
                    }
                    ssbForceLogout();
                    break;

                default:
                    SSBLog.d("reconnect failed. (other)");
                    break;
            }
        }

        /**
         * Does nothing unless the application is an Application_SSB. A forced logout needs at
         * least one non-null policy; when it happens, the layout is switched and the method
         * returns without starting the loader.
         */
        public final void checkPolicyForceLogout(SSGPolicy ssgPolicy, SSGPolicy profileUserSSGPolicy) {
            if(getApplication() instanceof Application_SSB)
            {
                SSBLog.d();
                Application_SSB ssbApplication = (Application_SSB) getApplication();

                if((ssgPolicy != null || profileUserSSGPolicy != null)
                        && SSGPolicyUtil.isExecForceLogout(getBaseContext(), ssgPolicy, profileUserSSGPolicy)) {
                    SSBLog.d("forceLogout");

                    Activity_Browser.applyLayoutMode(Activity_Browser.this, 1);
                    return;
                }
                // initLoader reuses an existing loader with the same id rather than creating a new
                // one.
                getSupportLoaderManager().initLoader(
                        2,
                        null,
                        new FaviconBookmarkLoaderCallback(this, ssbApplication)
                );
            }
        }

    }

    /**
     * Registers the proxy observer at most once. It works on clones of the connected access point
     * and proxy.
     */
    public class BookmarkRefreshListener implements SSBQuickAction.OnRefreshClickListener {
        @Override
        public void onRefreshClick(View view) {
            SSBLog.d();
            if(getApplication() instanceof Application_SSB) {
                if (Activity_Browser.getProxyConnectObserver(Activity_Browser.this) == null) {
                    Activity_Browser browser = Activity_Browser.this;
                    Activity_Browser.setProxyConnectObserver(browser, browser.new ProxyConnectObserver());
                    Activity_Browser.getProxyConnectTask(Activity_Browser.this).addObserver(Activity_Browser.getProxyConnectObserver(Activity_Browser.this));
                }
                final Application_SSB app = (Application_SSB) getApplication();
                final AccessPoint ap = app.getConnectedAccessPoint().clone();
                final SSGProxy ssgProxy = app.getSsgProxy().clone();

                // If either clone is null, no wait dialog is shown and no policy fetch starts.
                if (ap != null && ssgProxy != null) {
                    (new EmptyDialogFragment()).show(getSupportFragmentManager(),
                            EmptyDialogFragment.class.getSimpleName());

                    SSGProxyConnectionInfo.ExecuteTask.getPolicy(Activity_Browser.getProxyConnectTask(Activity_Browser.this), view.getContext(), ap.getData(),
                            ssgProxy, ap.getData().getCertificate());
                }
            }
        }
    }

    public class OnBookmarkTitleClickListener implements SSBQuickAction.OnBookmarkTitleClickListener {

        //Show dialog of backFolder list
        @Override
        public void OnClickTitle(List<FolderItem> menuBackFolderList) {
            DialogFragment_BackFolderList dlgFragment = DialogFragment_BackFolderList.newInstance(menuBackFolderList, new DialogFragment_BackFolderList.OnBackFolderItemClickListener(){
                @Override
                public void onItemClick(FolderItem fitem) {
                    //Show cliked folder
                    if(Activity_Browser.getQuickAction(Activity_Browser.this) != null)
                        Activity_Browser.getQuickAction(Activity_Browser.this).showFolderToQuickAction(fitem);
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }
            });

            dlgFragment.show(getSupportFragmentManager(), "backFolder");
        }

    };

    public class AddressBarLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // Long click needs a child with the id title. Without one it returns false, so the
            // click is not consumed.
            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (titleView == null) {
                return false;
            }
            String title = titleView.getText().toString();
            CommonDialogFragment dialogFragment = CommonDialogFragment.newListDialogInstance(title,
                    new String[] {getString(R.string.openNewTab), getString(R.string.copyUrl)});

            // Sub-code items pass the URL and a sub-code flag in a Bundle. Other items pass their
            // tag unchanged.
            if (view.getId() == R.id.action_item_subCode) {
                Bundle bundle = new Bundle();
                bundle.putString(SSBConst.EXTRA_URL, view.getTag().toString());
                bundle.putBoolean(SSBConst.EXTRA_IS_SUB_CODE, true);
                dialogFragment.setValue(bundle);
            } else {
                dialogFragment.setValue(view.getTag());
            }
            dialogFragment.show(getSupportFragmentManager(), "urlSubDialog");
            return true;
        }
    }

    public class ApplicationClickListener implements SSBQuickAction.OnApplicationClickListener {

        @Override
        public void onItemClick(View view, @NonNull MenuApps.APP itemId) {

            // SSD uses its own launcher, while SSF and SSM go through launchApp. Other ids do
            // nothing, but the quick action is still closed.
            switch (itemId) {
                case SSD:
                    launchSSDClient();
                    break;
                case SSF:
                case SSM:
                    Activity_Browser.launchApp(Activity_Browser.this, itemId);
                    break;
                default:
                    break;
            }
            Activity_Browser.getQuickAction(Activity_Browser.this).close();
        }
    }

    public class ActionItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_item_personalBookmarkItem:
                case R.id.action_item_commonBookmarkItem:
                    // A null or empty tag opens nothing. The quick action is still closed after
                    // the switch.
                    if (v.getTag() == null || v.getTag().toString().isEmpty()) {
                        break;
                    }
                    Activity_Browser.openUrl(Activity_Browser.this, v.getTag().toString());
                    break;

                case R.id.action_item_download: {
                    SSBLog.d("show download activity");
                    // The state flag is set before the download activity starts.
                    Activity_Browser.setOtherActivityStartedState(Activity_Browser.this, true);
                    Intent intent = new Intent(v.getContext(), Activity_Download.class);
                    startActivityForResult(intent, 12);
                }
                break;

                case R.id.action_item_browserAuthItem:
                    SSBLog.d("click browser auth item.");
                    // The instanceof test alone already rejects a null tag.
                    if (v.getTag() == null || !(v.getTag() instanceof PassItem)) {
                        break;
                    }
                    final PassItem authItem = (PassItem) v.getTag();
                    final String url = authItem.form_v1.getURL();
                    // A pass item without a URL is ignored.
                    if (url == null || url.isEmpty()) {
                        break;
                    }
                    Activity_Browser.openUrl(Activity_Browser.this, url);
                    break;

                case R.id.action_item_subCode:
                    SSBLog.d("click subCode");
                    loadSubCode(true);
                    break;
            }
            // Runs for every click, including ids matched by no case.
            Activity_Browser.getQuickAction(Activity_Browser.this).close();
        }
    }

    public class QuickActionDismissListener implements QuickAction.OnQuickActionDismissListener {

        @Override
        public void onDismiss() {
            SSBLog.d();
            // The observer is removed and the field cleared, so the next refresh registers a fresh
            // one. The wait dialog is closed only when an observer was registered.
            if (Activity_Browser.getProxyConnectObserver(Activity_Browser.this) != null) {
                Activity_Browser.getProxyConnectTask(Activity_Browser.this).deleteObserver(Activity_Browser.getProxyConnectObserver(Activity_Browser.this));
                Activity_Browser.setProxyConnectObserver(Activity_Browser.this, null);

                // hidden wait dialog.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = getSupportFragmentManager()
                                .findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if(fragment == null || !(fragment instanceof EmptyDialogFragment)) {
                            return;
                        }
                        ((EmptyDialogFragment) fragment).closeDialog();
                    }
                });
            }
        }
    }

    public class PopupButtonClickListener implements QuickAction.OnQuickActionClickListener {
        @Override
        public void onClick(View view) {
            // Only the right popup button reacts. The quick action is closed before the quick
            // access page is refreshed.
            if (view.getId() == R.id.popup_right_button) {
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
                updateQuickAccessPage();
            }
        }
    }

}
