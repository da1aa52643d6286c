package jp.co.zensavia.securebrowserpro.browser;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.BlurBuilder;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.OnOneOffClickListener;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebViewFragment;
import jp.co.zensavia.common.view.browser.FindInPageView;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Thumbnail;

public class Activity_Browser extends SSBLockActivity implements View.OnClickListener, Observer, ContentPagerAdapter.OnTabBrowserChangeListener, ContentPagerAdapter.OnFragmentRemoveListener, jp.co.zensavia.common.CommonDialogFragment.CommonDialogInterface.onItemClickListener, AddressBarView.OnHttpsTouchListener, AddressBarView.OnReloadClickListener, ProgressDialogFragment.Callback, DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener, EmptyDialogFragment.OnCancelListener {

    public class ApplicationClickListener implements SSBQuickAction.OnApplicationClickListener {
        public ApplicationClickListener() {
        }

        @Override 
        public void onItemClick(View view, @NonNull MenuApps.APP app) {
            switch (app) {
                case SSD:
                    launchSSDClient();
                    break;
                case SSF:
                case SSM:
                    loadMenuApp(app);
                    break;
                default:
                    break;
            }
            // The quick action closes for every app, including ones that have no case above.
            Activity_Browser.this.quickAction.close();
        }
    }

    public class EditBookmarkClickListener implements SSBQuickAction.OnEditPersonalBookmarkClickListener {
        public EditBookmarkClickListener() {
        }

        @Override 
        public void onEditClick(View view, Object id) {
            SSBLog.d();
            Intent intent = new Intent(view.getContext(), Activity_PersonalBookmark.class);
            intent.putExtra(Activity_PersonalBookmark.ARG_KEY_INIT_ID, id.toString());
            // Set before startActivityForResult. Request code 3 identifies this edit when the
            // result comes back. A null id throws here, before any activity is started.
            mOtherActivityStarted = true;
            startActivityForResult(intent, 3);
            if (quickAction != null) {
                quickAction.close();
            }
        }
    }

    public enum ScreenMode {
        NORMAL,
        FULL_SCREEN,
        FIND
    }

    public enum SheetState {
        EXPANDED,
        IDLE,
        CLOSED
    }

    public class SingleClickHandler extends OnOneOffClickListener {
        public SingleClickHandler() {
        }

        @Override 
        public void onSingleClick(View view) {
            openThumbnails();
        }
    }

    public final void fetchUserProfile(SSGPolicy default_prf) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("defaultProfile", default_prf);
        bundle.putString("prevSSGHostName", SSGPolicyUtil.getSSGHostName(this));
        // Loader id 260 is restarted on each call, so a new fetch replaces any pending one. The
        // bundle carries the policy and host name as they were when the fetch began.
        getSupportLoaderManager().restartLoader(260, bundle, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {
            public SSGPolicy defaultPolicy;
            public String prevHostName;

            @Override 
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                if (args != null) {
                    try {
                        SSGPolicy prfL = args.getParcelable("defaultProfile");
                        if (prfL != null) {
                            // Stores the result of clone() rather than the instance read from the
                            // bundle. If clone() throws, prevHostName is not read either, so both
                            // fields stay null and the host-change check below is skipped.
                            this.defaultPolicy = (SSGPolicy)prfL.clone();
                        }
                        this.prevHostName = args.getString("prevSSGHostName");
                    } catch (CloneNotSupportedException e) {
                        SSBLog.d(e);
                    }
                }
                return WebAPIConnectTaskLoader.newInstance_profile(Activity_Browser.this, SSGPolicyUtil.getProfileServicePort(Activity_Browser.this));
            }

            @Override 
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData result) {
                // The progress bar is hidden on every outcome, including a null result.
                if (quickAction != null) {
                    quickAction.setVisibleProgressBar(false);
                }
                if (result != null) {
                    SSBLog.d("get userProfile %s", result.isSuccess() ? "success" : "failed");
                    // A policy is built from the response even when the request failed, and it is
                    // still passed to forceLogoutIfNeeded.
                    SSGPolicy newPol = new SSGPolicy(result.getResponseData());
                    if (newPol.getProfileName() != null) {
                        SSBLog.d("Profile name: %s", newPol.getProfileName());
                    }
                    // The SSG host changed while loading: close the dialog and refresh again
                    if (!result.isSuccess() && this.defaultPolicy != null && this.prevHostName != null && quickAction != null) {
                        String hostName = SSGPolicyUtil.getSSGHostName(getBaseContext());
                        if (hostName != null) {
                            SSBLog.d("********** compareHostName : %s - %s", this.prevHostName, hostName);
                            // Host names are compared ignoring case. Returning here skips
                            // forceLogoutIfNeeded and the final dialog close, so the posted
                            // runnable must close the dialog itself before triggering the refresh.
                            if (!this.prevHostName.equalsIgnoreCase(hostName)) {
                                SSBLog.d("re-refresh");
                                // Posted, so the dialog and quick-action work runs after
                                // onLoadFinished has returned.
                                new Handler().post(new Runnable() {
                                    @Override 
                                    public void run() {
                                        Fragment dialog = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                                        if (dialog != null && (dialog instanceof EmptyDialogFragment)) {
                                            EmptyDialogFragment emptyDialog = (EmptyDialogFragment)dialog;
                                            emptyDialog.closeDialog();
                                        }
                                        quickAction.clickRefreshButton();
                                    }
                                });
                                return;
                            }
                        }
                    }
                    // If this forces a logout, it returns before the dialog close at the end of
                    // this method is posted.
                    if (forceLogoutIfNeeded(this.defaultPolicy, newPol)) {
                        return;
                    }
                    // A non-null failed result that passes the host check shows no toast at all.
                    // Only a null result shows the failure toast.
                    if (result.isSuccess()) {
                        if (SSGPolicyUtil.updateCommonBookmark(Activity_Browser.this, this.defaultPolicy, newPol)) {
                            new Handler().post(new Runnable() {
                                @Override 
                                public void run() {
                                    // Checked again inside the runnable because the quick action
                                    // may have been closed before the post runs.
                                    if (quickAction != null && quickAction.isShowing()) {
                                        showUpdateToast(true);
                                        quickAction.updateCommonBookmarkQuickActionList();
                                    }
                                }
                            });
                        } else {
                            new Handler().post(new Runnable() {
                                @Override 
                                public void run() {
                                    if (quickAction != null && quickAction.isShowing()) {
                                        showUpdateToast(false);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    new Handler().post(new Runnable() {
                        @Override 
                        public void run() {
                            if (quickAction != null && quickAction.isShowing()) {
                                showUpdateToast(false);
                            }
                        }
                    });
                }
                // Reached by every path that did not return early, whether the fetch succeeded or
                // failed.
                new Handler().post(new Runnable() {
                    @Override 
                    public void run() {
                        Fragment dialog = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if (dialog != null && (dialog instanceof EmptyDialogFragment)) {
                            EmptyDialogFragment emptyDialog = (EmptyDialogFragment)dialog;
                            emptyDialog.closeDialog();
                        }
                    }
                });
            }

            @Override 
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
            }
        });
    }

    public final void loadUrl2(String url) {
        // Null or empty URLs are ignored.
        if (url != null && !url.isEmpty()) {
            pagerAdapter.loadBrowser(url);
        }
    }

    public final void addNewTab2(String url) {
        SSBLog.d();
        // Clears the address bar before any tab change.
        updateAddressBar("");
        // On phones, keep a thumbnail of the current tab before switching away from it
        if (!isTablet) {
            int tabIndex = tabLayout.getSelectedTabPosition();
            Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(pagerAdapter.getCurrentSection().getFragmentTag());
            if (targetFragment != null && (targetFragment instanceof CopyOnlyWebViewFragment)) {
                CopyOnlyWebViewFragment webViewFragment = (CopyOnlyWebViewFragment)targetFragment;
                // If the screenshot is null, no thumbnail is stored for this tab.
                Bitmap thumbnailImage = BlurBuilder.getScreenShot(webViewFragment.getCopyOnlyWebView());
                if (thumbnailImage != null && getApplication() instanceof Application_SSB) {
                    Bitmap thumbnailImage2 = Fragment_Thumbnail.createThumbnail(thumbnailImage);
                    WebView webView = webViewFragment.getCopyOnlyWebView();
                    ThumbnailItem item = new ThumbnailItem(thumbnailImage2, tabIndex);
                    item.setTitle(webView.getTitle());
                    item.setAddress(webView.getUrl());
                    ((Application_SSB)getApplication()).setThumbnail(tabIndex, item);
                }
            } else if (getApplication() instanceof Application_SSB) {
                // If the section is not a CopyOnlyWebViewFragment, a text-only thumbnail is stored
                // with a null image and the section title.
                ThumbnailItem thumbnailItem = new ThumbnailItem(null, tabIndex);
                thumbnailItem.setTitle(pagerAdapter.getCurrentSection().getTitle());
                ((Application_SSB)getApplication()).setThumbnail(tabIndex, thumbnailItem);
            }
        }
        int index = pagerAdapter.addPage(url);
        // A return value of -1 means no page was added.
        if (index > -1) {
            updateTabCount(pagerAdapter.getCount());
            if (isTablet && newTabButton != null) {
                // On tablets, the new-tab button is disabled once 10 pages exist.
                newTabButton.setEnabled(pagerAdapter.getCount() < 10);
            }
            SSBLog.d(String.valueOf(index));
            tabLayout.selectAt(index);
            return;
        }
        // No page could be added: load the URL in the next tab instead
        int tabIndex2 = pagerAdapter.getCurrentPosition();
        // Moves to the next position but never beyond 8. For example, position 3 goes to 4, and
        // position 9 goes to 8.
        if (tabIndex2 >= 9) {
            tabIndex2 = 8;
        } else {
            tabIndex2++;
        }
        tabLayout.selectAt(tabIndex2);
        loadUrl2(url);
    }

    public final boolean hasRestorableTabs() {
        boolean result;
        CommonSharedPreferences pref = new CommonSharedPreferences(this);
        // Returns true only when tab restore is enabled and at least one stored item is non-null
        // and non-empty.
        if (!pref.isRestoreTabs()) {
            result = false;
        } else {
            List<RestoreTabItem> tabItemList = pref.getRestoreTabItems();
            if (!tabItemList.isEmpty()) {
                result = false;
                Iterator<RestoreTabItem> it = tabItemList.iterator();
                while (it.hasNext()) {
                    RestoreTabItem item = it.next();
                    if (item != null && !item.isEmpty()) {
                        result = true;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }
        SSBLog.d(result + "");
        return result;
    }

    /**
     * Both keys are built from ActionClickListener's class name. Renaming or moving that class
     * changes the keys, and values stored under the old keys will then no longer be found.
     */
    public static final String personalSettingInfoKey = ActionClickListener.class.getName() + ".personalSettingInfo";
    public static final String uidKey = ActionClickListener.class.getName() + ".uid";
    public ViewGroup contentContainer;
    public FindInPageView findInPageView;
    public ProgressBar progressBar;
    public ViewGroup bottomContainer;
    public AppBarLayout appBarLayout;
    public AddressBarView addressBarView;
    public ImageButton backButton;
    public ImageButton forwardButton;
    public ImageButton addBookmarkButton;
    public ImageButton bookmarkButton;
    public ImageButton newTabButton;
    public Button actionButton;
    public ErrorStateAppCompatImageButton errorMenuButton;
    public ProgressBar loadingProgressBar;
    public boolean isTablet;
    public BrowserTabLayout tabLayout;
    public ContentPagerAdapter pagerAdapter;
    public SSBQuickAction quickAction;
    public SheetState browserState;
    public LocalBroadcastManager localBroadcastManager;
    public BroadcastReceiver broadcastReceiver;
    public boolean isTapHomeButton = false;
    public ArrayList<String> mExecPassURLList = new ArrayList<>();
    public HashMap<String, String> mCertHostMap = new HashMap<>();
    public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();
    public PersonalInfoObserver reconnectObserver = null;
    public ProxyConnectObserver proxyObserver = null;
    public Toast toast = null;
    public List<RestoreTabItem> restoreTabItems = null;
    public boolean firstLoad = true;
    public ScreenMode screenMode = ScreenMode.NORMAL;
    public int tabIndex = 0;
    public int closingTabIndex = -1;
    public ShortcutHelper shortcutHelper = null;
    public final Map<String, String> extraHeaders = new HashMap<>();
    public SSGPolicy ssgPolicy = null;
    public boolean isLoggingOut = false;

    public class LogoutPopupClickListener implements QuickAction.OnQuickActionClickListener {
        public LogoutPopupClickListener() {
        }

        @Override 
        public void onClick(View v) {
            int id = v.getId();
            // The left button only shows the confirmation dialog tagged "logoutDialog" and leaves
            // the quick action open. The right button closes the quick action.
            if (id == jp.co.zensavia.securebrowserpro.R.id.popup_left_button) {
                CommonDialogFragment dialog = CommonDialogFragment.newOkCancelDialogInstance(jp.co.zensavia.securebrowserpro.R.string.msg_logoutConf, jp.co.zensavia.securebrowserpro.R.string.msg_logoutAndCloseTab);
                dialog.show(getSupportFragmentManager(), "logoutDialog");
            } else if (id == jp.co.zensavia.securebrowserpro.R.id.popup_right_button) {
                quickAction.close();
            }
        }
    }

    public class PopupButtonClickListener implements QuickAction.OnQuickActionClickListener {
        public PopupButtonClickListener() {
        }

        @Override 
        public void onClick(View v) {
            // Only the right button reacts here. Closing happens before the quick-access page is
            // updated.
            if (v.getId() == jp.co.zensavia.securebrowserpro.R.id.popup_right_button) {
                quickAction.close();
                updateQuickAccessPage();
            }
        }
    }

    public class QuickActionDismissListener implements QuickAction.OnQuickActionDismissListener {
        public QuickActionDismissListener() {
        }

        @Override 
        public void onDismiss() {
            SSBLog.d();
            // Runs only while a proxy observer is registered. The observer is removed and the
            // field is cleared, so a second dismiss does nothing.
            if (proxyObserver != null) {
                proxyConnectTask.deleteObserver(proxyObserver);
                proxyObserver = null;
                new Handler().post(new Runnable() {
                    @Override 
                    public void run() {
                        Fragment dialog = getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if (dialog != null && (dialog instanceof EmptyDialogFragment)) {
                            EmptyDialogFragment emptyDialog = (EmptyDialogFragment)dialog;
                            emptyDialog.closeDialog();
                        }
                    }
                });
            }
        }
    }
}
