/*
 * Runs the browser screen. A ContentPagerAdapter feeds a ViewPager that is tied to a
 * BrowserTabLayout, and the adapter calls back into this activity (addressChanged, titleChanged,
 * progressChange, loadFinished, onTabBrowserChanged) to keep the address bar, progress bar,
 * navigation buttons, SSL badge and the saved tab list in step. Menu, bookmark, history, download,
 * thumbnail and settings screens are started for a result and routed through onActivityResult into
 * the handle*Result methods; tablets show the same actions in an SSBQuickAction popup instead.
 * Server work runs through numbered LoaderManager loaders and through Observer callbacks on
 * SSGProxyConnectTask and the shared WebAPI model. onStop detaches those observers and onStart
 * replays a reconnect result that arrived meanwhile, and any policy result may end in a forced
 * logout with reason 1.
 */
package jp.co.zensavia.securebrowserpro.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.Editable;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.common.ssg.SSGSocket;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.BlurBuilder;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.FileDownloadTaskLoader;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.MarsConnectTaskLoader;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.PassItem;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectResult;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.SSGProxyConnectionInfo;
import jp.co.zensavia.common.utils.SSLInfo;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectLoaderModel;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.view.BrowserAppBarLayoutBehavior;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.InterceptTouchEventFrameLayout;
import jp.co.zensavia.common.view.OnOneOffClickListener;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebView;
import jp.co.zensavia.common.view.browser.CopyOnlyWebViewFragment;
import jp.co.zensavia.common.view.browser.FindInPageView;
import jp.co.zensavia.common.view.browser.TabSection;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_AddBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.DialogFragment_BackFolderList;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_AddBookmark;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_SSLInfo;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Browser;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Thumbnail;
import jp.co.zensavia.securebrowserpro.configuration.Activity_ConnectionInfoPreference;
import jp.co.zensavia.securebrowserpro.configuration.Activity_MainPreference;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;
import jp.co.zensavia.securebrowserpro.viewer.DocViewer;

/**
 * The browser activity for secure browser pro.
 *
 * Browser activity that also runs the personal info and bookmark sync with the server. Each sync
 * path starts its own loader, shows a spinner on the menuPersonalInfoSync item of the quick action
 * menu, and applies the result to the error badge, the stored access point and the quick access
 * page.
 */
public class Activity_Browser extends SSBLockActivity implements View.OnClickListener, Observer,
                                                                 ContentPagerAdapter.OnTabBrowserChangeListener,
                                                                 ContentPagerAdapter.OnFragmentRemoveListener,
                                                                 CommonDialogFragment.CommonDialogInterface.onItemClickListener,
                                                                 AddressBarView.OnHttpsTouchListener,
                                                                 AddressBarView.OnReloadClickListener,
                                                                 ProgressDialogFragment.Callback,
                                                                 DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
                                                                 EmptyDialogFragment.OnCancelListener{

    /**
     * Bundle key for loaders 4 and 5: syncPersonalInfo stores PersonalBookmarkData under it and
     * uploadPersonalInfo stores PersonalSettingInfo under it. The download paths (loaders 6 and 7)
     * use the plain "UID" key instead.
     */
    public static final String personalSettingInfoKey = ActionClickListener.class.getName() + ".personalSettingInfo";
    /**
     * Bundle key for the connected access point uid in loaders 4 and 5; the onCreateLoader
     * callbacks read it back through getUidKey() and keep it in their own uid field for use in
     * onLoadFinished.
     */
    public static final String uidKey = ActionClickListener.class.getName() + ".uid";
    /**
     * Found by R.id.browser_urlHeader in initViews. When the view is an
     * InterceptTouchEventFrameLayout, setFindInPageVisible switches its intercept flag so that
     * find mode keeps touches away from the page content.
     */
    public ViewGroup contentContainer;
    /**
     * Find bar; setFindInPageVisible shows and hides it and bindFindInPage points its listener at
     * the current WebView or detaches it.
     */
    public FindInPageView findInPageView;
    /**
     * Page load progress bar. updateProgress scales the value by 100 and fades the bar in and out
     * around each load.
     */
    public ProgressBar progressBar;
    /**
     * Phone footer toolbar only; initViews leaves it null on tablets, so every use is
     * null-checked.
     */
    public ViewGroup bottomContainer;
    //view
    public AppBarLayout appBarLayout;
    /**
     * Address bar. It also holds the SSL error URLs that addressChanged, loadFinished and
     * updateSslState consult when they decide a tab's SSL state.
     */
    public AddressBarView addressBarView;
    public ImageButton backButton;
    public ImageButton forwardButton;
    /**
     * Bookmark-add button beside the address bar; it exists only on tablets and updateAddressText
     * enables it only while an http or https address is shown.
     */
    public ImageButton addBookmarkButton;
    public ImageButton bookmarkButton;
    /**
     * Tablet new-tab button. Every place that adds or removes a tab re-enables it only while fewer
     * than 10 tabs exist.
     */
    public ImageButton newTabButton;
    /**
     * Phone counterpart of newTabButton, found under the same view id; it shows the tab count set
     * by updateTabCount and opens the thumbnail screen.
     */
    public Button actionButton;
    /**
     * Menu button whose error state is the badge that shows whether the personal info sync failed
     * or is out of date.
     */
    public ErrorStateAppCompatImageButton errorMenuButton;
    public ProgressBar loadingProgressBar;
    /**
     * Read from R.bool.isTablet in onCreate before initViews runs. It decides which layout-only
     * views exist and whether actions open the quick action popup or separate activities.
     */
    public boolean isTablet;
    public BrowserTabLayout tabLayout;
    //fragment
    public ContentPagerAdapter pagerAdapter;
    /**
     * Created only in the tablet branch of onCreate, anchored on the tablet root view; phone code
     * paths leave it null.
     */
    public SSBQuickAction quickAction;
    /**
     * Set by the app bar offset listener: EXPANDED at offset 0, CLOSED once the offset reaches the
     * full scroll range, IDLE anywhere between. onStopWebViewScroll only snaps the bar while it is
     * IDLE.
     */
    public SheetState browserState;
    public LocalBroadcastManager localBroadcastManager;
    public BroadcastReceiver broadcastReceiver;
    /**
     * Set to true by the home actions just before the portal address is loaded, and read back
     * through isTapHomeButton().
     */
    public boolean isTapHomeButton = false;
    /**
     * Emptied by resetBrowserState together with the other per-session browser data.
     */
    public ArrayList<String> mExecPassURLList = new ArrayList<>();
    //  接続先
    public HashMap<String, String> mCertHostMap = new HashMap<>();
    // Proxy task
    public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();
    /**
     * Created in onCreate only when a recreated activity reconnects to the server; ssbForceLogout
     * detaches and clears it.
     */
    public PersonalInfoObserver reconnectObserver = null;
    // 共通書庫を示すプロキシ再接続監視用
    public ProxyConnectObserver proxyObserver = null;
    /**
     * The last update toast, kept so that showUpdateToast can cancel it before showing the next
     * one and toasts do not queue up.
     */
    public Toast toast = null;
    /**
     * Entries line up with tab positions and may be null. onStart loads the list from preferences
     * when it is still null; restoreTabs and handleThumbnailResult replace it; addressChanged,
     * titleChanged and the tab close listener edit it in place.
     */
    public List<RestoreTabItem> restoreTabItems = null;
    /**
     * 初回読み込みかを判定します。true = 初回
     */
    public boolean firstLoad = true;
    /**
     * Changed only through setScreenMode, which also uses the old value to refuse a direct switch
     * between FIND and FULL_SCREEN.
     */
    public ScreenMode screenMode = ScreenMode.NORMAL;
    /**
     * The app bar offset listener writes its vertical offset here: 0 when the bar is fully shown,
     * negative as it scrolls away. onStopWebViewScroll reads it through getCurrentTabIndex.
     */
    public int tabIndex = 0;
    /**
     * Position of the tab that was last unselected, or -1. onTabSelected resets it to -1 when it
     * lies past the current tab count, and emptyCurrentBrowserCloseOrBack closes the tab at this
     * position.
     */
    public int closingTabIndex = -1;
    /**
     * ショートカット経由の起動に対応するhelperオブジェクト
     */
    public ShortcutHelper shortcutHelper = null;
	// shortcut id -> shortcut url
	public final Map<String, String> extraHeaders = new HashMap<>();
    /**
     * The policy sent with a reason 1 logout-check broadcast. update() compares it against a
     * freshly fetched profile to decide on a forced logout.
     */
    public SSGPolicy ssgPolicy = null;
    public ImageButton toolbarButton;
    /**
     * Used by addNewTab. closeTab, addNewTab2, openNewTab, restoreTabs and the tab close code
     * compare against the literal 10 instead.
     */
    private static final int MAX_TAB_COUNT = 10;
    /**
     * Request codes for startActivityForResult, routed by onActivityResult to the matching
     * handle*Result method.
     */
    private static final int REQUEST_BROWSER_SETTING = 2;
    private static final int REQUEST_DOWNLOAD = 12;
    private static final int REQUEST_HISTORY = 19;
    /**
     * Used as the request code for the thumbnail screen, not as a result code; onActivityResult
     * routes it to handleThumbnailResult.
     */
    private static final int RESULT_CODE_THUMBNAIL = 8;
    /**
     * The same string appears literally where AddressBarLongClickListener shows its list dialog
     * and where onPause and onDialogItemClick look that dialog up.
     */
    private static final String DEFAULT_CONFIRM_DIALOG_TAG = "urlSubDialog";
    /**
     * Matches the literal tag used by syncPersonalInfo, ActionClickListener and
     * onDialogButtonClick for the retry dialog.
     */
    private static final String SYNC_CONFIRM_DIALOG_TAG = "syncConfirmDialog";
	public ImageButton imageButton;
    public ImageButton menuButton;

    /*
     * Static accessors used by the inner classes, StartPageRunnable and TaskLoaderCallbacks.
     */
    public static String getPersonalSettingInfoKey() {
        return personalSettingInfoKey;
    }

    public static String getUidKey() {
        return uidKey;
    }

    public static SSBQuickAction getQuickAction(Activity_Browser activity) {
        return activity.quickAction;
    }

    public static SSGProxyConnectTask getProxyConnectTask(Activity_Browser activity) {
        return activity.proxyConnectTask;
    }

    public static ProxyConnectObserver getProxyConnectObserver(Activity_Browser activity) {
        return activity.proxyObserver;
    }

    public static ContentPagerAdapter getPagerAdapter(Activity_Browser activity) {
        return activity.pagerAdapter;
    }

    public static ErrorStateAppCompatImageButton getErrorStateButton(Activity_Browser activity) {
        return activity.errorMenuButton;
    }

    public static ProgressBar getLoadingProgressBar(Activity_Browser activity) {
        return activity.loadingProgressBar;
    }

    public static ProgressBar getProgressBar(Activity_Browser activity) {
        return activity.progressBar;
    }

    public static AddressBarView getAddressBarView(Activity_Browser activity) {
        return activity.addressBarView;
    }

    public static AppBarLayout getAppBarLayout(Activity_Browser activity) {
        return activity.appBarLayout;
    }

    public static BrowserTabLayout getTabLayout(Activity_Browser activity) {
        return activity.tabLayout;
    }

    public static FindInPageView getFindInPageView(Activity_Browser activity) {
        return activity.findInPageView;
    }

    public static ImageButton getNewTabButton(Activity_Browser activity) {
        return activity.newTabButton;
    }

    public static SheetState getPanelState(Activity_Browser activity) {
        return activity.browserState;
    }

    /**
     * Returns tabIndex, which holds the app bar vertical offset written by the offset listener.
     */
    public static int getCurrentTabIndex(Activity_Browser activity) {
        return activity.tabIndex;
    }

    /**
     * Returns closingTabIndex, the position of the last unselected tab or -1.
     */
    public static int getCurrentTabPosition(Activity_Browser activity) {
        return activity.closingTabIndex;
    }

    public static SSGPolicy getScreenPolicy(Activity_Browser activity) {
        return activity.ssgPolicy;
    }

    public static List<RestoreTabItem> getRestoreTabItems(Activity_Browser activity) {
        return activity.restoreTabItems;
    }

    /**
     * Returns reconnectObserver, the observer created by onCreate for reconnecting after
     * recreation.
     */
    public static PersonalInfoObserver getTabChangeObserver(Activity_Browser activity) {
        return activity.reconnectObserver;
    }

    public static void setProxyConnectObserver(Activity_Browser activity, ProxyConnectObserver value) {
        activity.proxyObserver = value;
    }

    public static void setPanelState(Activity_Browser activity, SheetState value) {
        activity.browserState = value;
    }

    public static void setCurrentTabIndex(Activity_Browser activity, int value) {
        activity.tabIndex = value;
    }

    public static void setCurrentTabPosition(Activity_Browser activity, int value) {
        activity.closingTabIndex = value;
    }

    public static void setScreenPolicy(Activity_Browser activity, SSGPolicy value) {
        activity.ssgPolicy = value;
    }

    public static void setRestoreTabItems(Activity_Browser activity, List<RestoreTabItem> value) {
        activity.restoreTabItems = value;
    }

    public static void setFirstLoad(Activity_Browser activity, boolean value) {
        activity.firstLoad = value;
    }

    /**
     * Writes the inherited isSavedInstanceState flag; PersonalInfoObserver clears it after
     * handling a socket error event.
     */
    public static void setSavedInstanceState(Activity_Browser activity, boolean value) {
        activity.isSavedInstanceState = value;
    }

    public static void setTabChangeObserver(Activity_Browser activity, PersonalInfoObserver value) {
        activity.reconnectObserver = value;
    }

    /**
     * SSD launches the external client; SSF and SSM open their configured URL in a new tab through
     * loadMenuApp; any other app does nothing. In every case the popup is closed afterwards.
     */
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
            Activity_Browser.this.quickAction.close();
        }
    }

    /**
     * Opens the personal bookmark editor at the clicked item's id. mOtherActivityStarted is raised
     * before the start and onActivityResult clears it again when the editor returns.
     */
    public class EditBookmarkClickListener implements SSBQuickAction.OnEditPersonalBookmarkClickListener {
        public EditBookmarkClickListener() {
        }

        @Override 
        public void onEditClick(View view, Object id) {
            SSBLog.d();
            Intent intent = new Intent(view.getContext(), Activity_PersonalBookmark.class);
            intent.putExtra(Activity_PersonalBookmark.ARG_KEY_INIT_ID, id.toString());
            mOtherActivityStarted = true;
            startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
            if (quickAction != null) {
                quickAction.close();
            }
        }
    }

    /**
     * Display modes. setScreenMode is the only place that changes them, and a request to switch
     * directly between FIND and FULL_SCREEN lands in NORMAL.
     */
    public enum ScreenMode {
        NORMAL,
        FULL_SCREEN,
        FIND
    }

    /**
     * App bar position as tracked by the offset listener in onCreate; IDLE means partly scrolled.
     */
    public enum SheetState {
        EXPANDED,
        IDLE,
        CLOSED
    }

    /**
     * Click handler for the phone tab count button, registered in initViews; it opens the
     * thumbnail screen.
     */
    public class SingleClickHandler extends OnOneOffClickListener {
        public SingleClickHandler() {
        }

        @Override 
        public void onSingleClick(View view) {
            openThumbnails();
        }
    }

    /**
     * Uses restartLoader, so a profile request still running under LOADER_ID_GET_USER_PROFILE is
     * dropped and a new one starts. The default policy and the SSG host name are captured now so
     * that onLoadFinished can tell whether the host changed while the request ran.
     */
    public final void fetchUserProfile(SSGPolicy default_prf) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("defaultProfile", default_prf);
        bundle.putString("prevSSGHostName", SSGPolicyUtil.getSSGHostName(this));
        getSupportLoaderManager().restartLoader(SSBConst.LOADER_ID_GET_USER_PROFILE, bundle, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {
            public SSGPolicy defaultPolicy;
            public String prevHostName;

            @Override 
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                // Arguments are unpacked only when present. The policy is cloned so the callback
                // works on its own copy; if cloning fails, the exception is logged and
                // defaultPolicy stays null, which later disables the host-change retry.
                if (args != null) {
                    try {
                        SSGPolicy prfL = args.getParcelable("defaultProfile");
                        if (prfL != null) {
                            this.defaultPolicy = prfL.clone();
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
                // The popup spinner is hidden first, whatever the result.
                if (quickAction != null) {
                    quickAction.setVisibleProgressBar(false);
                }
                if (result != null) {
                    SSBLog.d("get userProfile %s", result.isSuccess() ? "success" : "failed");
                    // A policy is built from the response body even on failure; apart from logging
                    // its profile name it is only used by forceLogoutIfNeeded below.
                    SSGPolicy newPol = new SSGPolicy(result.getResponseData());
                    if (newPol.getProfileName() != null) {
                        SSBLog.d("Profile name: %s", newPol.getProfileName());
                    }
                    // The SSG host changed while loading: close the dialog and refresh again
                    if (!result.isSuccess() && this.defaultPolicy != null && this.prevHostName != null && quickAction != null) {
                        String hostName = SSGPolicyUtil.getSSGHostName(getBaseContext());
                        if (hostName != null) {
                            SSBLog.d("********** compareHostName : %s - %s", this.prevHostName, hostName);
                            if (!this.prevHostName.equalsIgnoreCase(hostName)) {
                                SSBLog.d("re-refresh");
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
                    // Compares the policy captured at start with the fetched one; when a forced
                    // logout runs, the callback stops without touching bookmarks or the wait
                    // dialog.
                    if (forceLogoutIfNeeded(this.defaultPolicy, newPol)) {
                        return;
                    }
                    if (result.isSuccess()) {
                        // updateCommonBookmark returning true gives a success toast and a
                        // refreshed common bookmark list, false gives a failure toast. Both are
                        // posted and only shown if the popup is still open when the post runs. A
                        // failed result shows no toast on this path.
                        if (SSGPolicyUtil.updateCommonBookmark(Activity_Browser.this, this.defaultPolicy, newPol)) {
                            new Handler().post(new Runnable() {
                                @Override 
                                public void run() {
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
                    // A null result counts as a failure; the failure toast appears only while the
                    // popup is open.
                    new Handler().post(new Runnable() {
                        @Override 
                        public void run() {
                            if (quickAction != null && quickAction.isShowing()) {
                                showUpdateToast(false);
                            }
                        }
                    });
                }
                // Closes the wait dialog on every path that reaches this point; the host-change
                // retry and the forced logout return before it.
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

    /**
     * Loads into the current tab; a null or empty URL is ignored.
     */
    public final void loadUrl2(String url) {
        if (url != null && !url.isEmpty()) {
            pagerAdapter.loadBrowser(url);
        }
    }

    /**
     * Opens url in a new tab. The address bar is cleared first, and on phones a thumbnail of the
     * tab being left is stored. If the adapter refuses the page, the URL is loaded into a
     * neighbouring tab instead.
     */
    public final void addNewTab2(String url) {
        SSBLog.d();
        updateAddressBar("");
        // On phones, keep a thumbnail of the current tab before switching away from it
        if (!isTablet) {
            // The selected position is read before addPage changes the selection, so the thumbnail
            // is stored under the tab the user is leaving.
            int tabIndex = tabLayout.getSelectedTabPosition();
            Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(pagerAdapter.getCurrentSection().getFragmentTag());
            if (targetFragment != null && (targetFragment instanceof CopyOnlyWebViewFragment)) {
                CopyOnlyWebViewFragment webViewFragment = (CopyOnlyWebViewFragment)targetFragment;
                Bitmap thumbnailImage = BlurBuilder.getScreenShot(webViewFragment.getCopyOnlyWebView());
                if (thumbnailImage != null && getApplication() instanceof Application_SSB) {
                    // The screenshot is scaled down by Fragment_Thumbnail.createThumbnail and
                    // saved with the WebView's title and URL. A tab without a
                    // CopyOnlyWebViewFragment gets an entry with no image and only the section
                    // title.
                    Bitmap thumbnailImage2 = Fragment_Thumbnail.createThumbnail(thumbnailImage);
                    WebView webView = webViewFragment.getCopyOnlyWebView();
                    ThumbnailItem item = new ThumbnailItem(thumbnailImage2, tabIndex);
                    item.setTitle(webView.getTitle());
                    item.setAddress(webView.getUrl());
                    ((Application_SSB)getApplication()).setThumbnail(tabIndex, item);
                }
            } else if (getApplication() instanceof Application_SSB) {
                ThumbnailItem thumbnailItem = new ThumbnailItem(null, tabIndex);
                thumbnailItem.setTitle(pagerAdapter.getCurrentSection().getTitle());
                ((Application_SSB)getApplication()).setThumbnail(tabIndex, thumbnailItem);
            }
        }
        // addPage returns -1 when no page was added. On success the tab count label is updated,
        // the tablet new-tab button stays enabled while fewer than 10 tabs exist, and the new tab
        // is selected.
        int index = pagerAdapter.addPage(url);
        if (index > -1) {
            updateTabCount(pagerAdapter.getCount());
            if (isTablet && newTabButton != null) {
                newTabButton.setEnabled(pagerAdapter.getCount() < 10);
            }
            SSBLog.d(String.valueOf(index));
            tabLayout.selectAt(index);
            return;
        }
        // No page could be added: load the URL in the next tab instead
        int tabIndex2 = pagerAdapter.getCurrentPosition();
        if (tabIndex2 >= 9) {
            tabIndex2 = 8;
        } else {
            tabIndex2++;
        }
        tabLayout.selectAt(tabIndex2);
        loadUrl2(url);
    }

    /**
     * False when tab restoring is switched off in preferences, when the saved list is empty, or
     * when every entry is null or empty. The loop stops at the first usable entry, so the list
     * [null, empty, A] gives true.
     */
    public final boolean hasRestorableTabs() {
        boolean result;
        CommonSharedPreferences pref = new CommonSharedPreferences(this);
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
     * The popup's right button closes the popup and refreshes the quick access page.
     */
    public class PopupButtonClickListener implements QuickAction.OnQuickActionClickListener {
        public PopupButtonClickListener() {
        }

        @Override 
        public void onClick(View v) {
            if (v.getId() == jp.co.zensavia.securebrowserpro.R.id.popup_right_button) {
                quickAction.close();
                updateQuickAccessPage();
            }
        }
    }

    /**
     * When the popup closes during a common bookmark refresh, the observer is removed from the
     * proxy task and the field is cleared, so later proxy events no longer reach a closed popup
     * and the next refresh attaches a new observer.
     */
    public class QuickActionDismissListener implements QuickAction.OnQuickActionDismissListener {

        public QuickActionDismissListener() {}

        @Override
        public void onDismiss() {
            SSBLog.d();

            if(Activity_Browser.getProxyConnectObserver(Activity_Browser.this)!=null) {
                // deleteObserver must receive the same instance that BookmarkRefreshListener
                // added, so the field is read before it is set to null.
                Activity_Browser.getProxyConnectTask(Activity_Browser.this).deleteObserver(Activity_Browser.getProxyConnectObserver(Activity_Browser.this));
                Activity_Browser.setProxyConnectObserver(Activity_Browser.this, null);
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

    /**
     * Same behaviour as PopupButtonClickListener: the right popup button closes the popup and
     * refreshes quick access.
     */
    public class QuickActionClickListener implements QuickAction.OnQuickActionClickListener {

        public QuickActionClickListener() {}

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.popup_right_button) {
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
                Activity_Browser.this.updateQuickAccessPage();
            }
        }
    }

    /**
     * Loader 6 GETs the personal info of the connected access point. On success the local personal
     * bookmarks are overwritten with the server copy and the quick access HTML is regenerated. The
     * result is applied only while the popup is open and its sync spinner is visible.
     */
    public final void downloadPersonalInfo() {
        SSBLog.d();

        String uid = null;

        //現在接続しているアクセスポイントのuidを取得
        if(getApplication() instanceof Application_SSB){
            uid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
        }

        // Without a connected access point nothing has started yet, so returning here leaves
        // nothing to undo.
        if (uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }

        // This spinner doubles as the "request still wanted" marker: onCancelDialog and
        // onConfigurationChanged clear it, and onLoadFinished then discards the result.
        quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, true);
        Bundle args = new Bundle();
        args.putString("UID", uid);
        getSupportLoaderManager().initLoader(6, args, new LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>() {

            public String uid;

            @Override
            public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
                // The uid travels through the Bundle so that onLoadFinished can address the same
                // access point's files.
                uid = args.getString("UID");
                return WebAPIConnectTaskLoader.newInstance_personalInfo(getBaseContext(), WebAPIConnect.RequestType.GET, SSGPolicyUtil.getUserinfoServicePort(getBaseContext()), null);
            }

            @Override
            public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData data) {
                SSBLog.d("personal info download : " + (data.isSuccess() ? "success" : "failed"));
                // When the popup was closed or the spinner cleared, for example by a cancel, the
                // result is dropped and only the loader is destroyed.
                if (Activity_Browser.getQuickAction(Activity_Browser.this).isShowing() && Activity_Browser.getQuickAction(Activity_Browser.this).isShownItemProgressBar(R.id.menuPersonalInfoSync)) {

                    SSBLog.d("update personal info.");

                    // The menu badge and the popup item icon both show an error on failure and are
                    // cleared on success.
                    Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(!data.isSuccess());
                    Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, !data.isSuccess());

                    if(getApplication() instanceof Application_SSB){
                        Application_SSB application = (Application_SSB) getApplication();
                        if (application != null) {
                            AccessPoint mAccessPoint = application.getConnectedAccessPoint();
                            if (mAccessPoint != null) {
                                // The sync outcome is written to the connected access point and
                                // saved to its preferences so onCreate and onResume can restore
                                // the badge later.
                                mAccessPoint.setSyncPersonalInfo(data.isSuccess());
                                new AccessPointSharedPreferences(Activity_Browser.this).updateAccessPoint(mAccessPoint);
                            }
                        }
                    }

                    if (data.isSuccess() && data.getResponseData() != null) {
                        Toast.makeText(Activity_Browser.this, R.string.processSuccess, Toast.LENGTH_SHORT).show();
                        // The cached quick access HTML is deleted before the bookmarks are
                        // replaced, so the page update posted below rebuilds it from the new data.
                        QuickAccess.deleteHtmlFile(getBaseContext(), uid);
                        PersonalSettingInfo personalSettingInfo = GsonUtils.getObjectFromJson(data.getResponseData(), PersonalSettingInfo.class);
                        personalSettingInfo.overwritePersonalBookmark(getBaseContext(), uid);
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

                    // The wait dialog and the item spinner are cleared in a posted runnable, after
                    // the loader callback has returned.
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
                // Destroying the loader after delivery lets the next initLoader with id 6 build a
                // new loader with fresh arguments instead of handing back this result again.
                getSupportLoaderManager().destroyLoader(loader.getId());
            }

            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {}
        });
    }

    /**
     * Loader 7 fetches the same server data as downloadPersonalInfo, but merges it with the local
     * bookmarks instead of overwriting them, then saves and uploads the merged result.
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
        // Uses loader id 7, which cancelPersonalInfoLoaders does not look up.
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
                // The same gate as the download path: without an open popup and a visible sync
                // spinner, the result is ignored.
                if (Activity_Browser.getQuickAction(Activity_Browser.this).isShowing() && Activity_Browser.getQuickAction(Activity_Browser.this).isShownItemProgressBar(R.id.menuPersonalInfoSync)) {

                    SSBLog.d("update personal info.");
                    Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(!data.isSuccess());
                    Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, !data.isSuccess());

                    if (data.isSuccess() && data.getResponseData() != null) {
                        Toast.makeText(Activity_Browser.this, R.string.processSuccess, Toast.LENGTH_SHORT).show();
                        PersonalSettingInfo personalSettingInfo = GsonUtils.getObjectFromJson(data.getResponseData(), PersonalSettingInfo.class);

                        // Server data becomes the base. When the policy forbids editing quick
                        // access, the server's common quick access items are dropped before
                        // merging.
                        PersonalBookmark serverData = personalSettingInfo.createPersonalBookmark(Activity_Browser.this, uid);
                        if (!SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext())){
                            serverData.setCommonQuickAccessItems(null);
                        }
                        // Local data is read after the server object is built and folded in with
                        // integrateData.
                        PersonalBookmark localData = new PersonalBookmark(getBaseContext(), uid);
                        serverData.integrateData(localData);
                        // The policy's common quick access items are merged in; when the policy
                        // has none, the default set from QuickAccess.createCommonQuickAccess is
                        // used.
                        List<QuickAccessItem> serviceQuickAccessCommon = QuickAccess.getQuickAccessOfPolicy(getBaseContext());
                        if (serviceQuickAccessCommon == null){
                            serviceQuickAccessCommon = QuickAccess.createCommonQuickAccess(getBaseContext());
                        }
                        serverData.mergeCommonQuickAccessItems(serviceQuickAccessCommon);

                        //保存およびアップロードを行う
                        serverData.saveDataAndUpload();

                        // The cached HTML is removed after the merged data is saved, so the posted
                        // page update regenerates it.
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
     * Two-way sync through loader 4. Unlike the download and upload paths it shows its own wait
     * dialog. There are three outcomes: failure, newer data on the server, and success.
     */
    public final void syncPersonalInfo() {
        String uid = null;

        //現在接続しているアクセスポイントのuidを取得
        if(getApplication() instanceof Application_SSB){
            uid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
        }

        // With no connected access point, the method returns before any dialog or spinner appears.
        if (uid == null) {
            SSBLog.d("accessPoint uid is null");
            return;
        }

        // This dialog instance is captured by onLoadFinished and closed directly rather than
        // looked up by tag.
        final EmptyDialogFragment dialog = new EmptyDialogFragment();
        dialog.show(getSupportFragmentManager(), EmptyDialogFragment.class.getSimpleName());
        quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, true);
        // The local bookmark data is read now, on the calling thread, and sent to the loader in
        // the Bundle.
        PersonalBookmarkData bookmarkData = new PersonalBookmark(getBaseContext(), uid).getBookmarkData();
        Bundle args = new Bundle();
        args.putParcelable(personalSettingInfoKey, bookmarkData);
        args.putString(uidKey, uid);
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

                // The dialog closes whatever the outcome, even when the popup gate below drops the
                // result.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.closeDialog();
                    }
                });

                // Past this gate the spinner is cleared and the outcome is applied to the badge,
                // the access point and the dialogs.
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
                        // On failure, the badge and item icon are set only when the item does not
                        // already show the error icon; the access point is marked not synced.
                        if(!Activity_Browser.getQuickAction(Activity_Browser.this).isErrorItemIcon(R.id.menuPersonalInfoSync)) {
                            SSBLog.d("show badge");
                            Activity_Browser.getErrorStateButton(Activity_Browser.this).setError(true);
                            Activity_Browser.getQuickAction(Activity_Browser.this).setErrorItemIcon(R.id.menuPersonalInfoSync, true);
                        }
                        if(mAccessPoint != null) {
                            mAccessPoint.setSyncPersonalInfo(false);
                        }
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Retry dialog tagged syncConfirmDialog. In onDialogButtonClick
                                // the positive button runs syncPersonalInfo again and the negative
                                // button keeps the error marks.
                                DialogFragment newDialog = CommonDialogFragment.newDialogInstance(0, R.string.msg_personalInfoSync_failed, R.string.tryAgain, android.R.string.cancel);
                                newDialog.setCancelable(false);
                                newDialog.show(getSupportFragmentManager(), "syncConfirmDialog");
                            }
                        });
                    } else if (data.hasLatestDataInServer()) {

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
                                    String tag = Activity_Browser.getPagerAdapter(Activity_Browser.this).getCurrentSection().getFragmentTag();

                                    if(tag != null && !tag.isEmpty()){
                                        Fragment current_fragment = getSupportFragmentManager().findFragmentByTag(tag);

                                        if (current_fragment != null) {
                                            SSBLog.d("isResumed(%b)", current_fragment.isResumed());
                                            // The choice dialog is shown only while the current
                                            // tab's fragment is resumed, because a fragment
                                            // transaction committed after state has been saved
                                            // throws an IllegalStateException.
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
                        // Success clears both error marks, marks the access point as synced and
                        // records the local last-modified time as the last update.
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

                    // The access point is saved for all three outcomes whenever one is connected.
                    if (mAccessPoint != null) {
                        new AccessPointSharedPreferences(Activity_Browser.this).updateAccessPoint(mAccessPoint);
                    }
                }

                // Destroyed so that a later sync, including the retry dialog's, starts a fresh
                // loader with new arguments.
                getSupportLoaderManager().destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {

            }
        });

    }

    /**
     * Loader 5 POSTs the local bookmarks, wrapped in PersonalSettingInfo, to the user info
     * service. Unlike the download paths, the result is applied without checking whether the popup
     * is open.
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
        PersonalBookmarkData data = new PersonalBookmark(getBaseContext(), uid).getBookmarkData();
        // The upload payload is built from the bookmark data on the calling thread and passed to
        // the loader as a Parcelable.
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

                // The badge, spinner and item icon are updated straight from the result; the wait
                // dialog is closed in a posted runnable above.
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
                // On success the local last-modified time is recorded as the last update, the same
                // bookkeeping as a successful sync.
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

    /**
     * 接続先のQuickAccess用HTMLファイルを削除します。
     */
    public final void deleteQuickAccessHtml() {
        // Does nothing when the application is not an Application_SSB or no access point is
        // connected.
        if (getApplication() instanceof Application_SSB) {
            String uid = ((Application_SSB)getApplication()).getConnectedAccessPointUID();
            if (uid != null) {
                QuickAccess.deleteHtmlFile(this, uid);
            }
        }
    }

    /**
     * クイックアクセスの使用を報告します。
     */
    public final void reportQuickAccessShortcut() {
        // Tells the shortcut helper that the quick access shortcut was used; does nothing when
        // shortcuts are unsupported.
        if (shortcutHelper != null) {
            shortcutHelper.reportShortcutUsed("ssbpsc://qa/");
        }
    }

    /**
     * SSDの使用を報告します。
     */
    public final void reportSsdShortcut() {
        // Reports use of the SSD shortcut; launchSSDClient calls this just before starting the
        // external client.
        if (shortcutHelper != null) {
            shortcutHelper.reportShortcutUsed("ssbpsc://SSD/");
        }
    }

    /*
     * DialogFragment 関連
     *-----------------------------------------------------------
     */

    /**
     * Open dialog which ask if use what tabs before.
     * @return true if the tabs were restored without showing the dialog.
     */
    public final boolean confirmRestoreTabs() {
        Application_SSB app;
        // The restore dialog flag lives on the Application_SSB instance, so any other application
        // type is treated as having no flag.
        if (getApplication() instanceof Application_SSB) {
            app = ((Application_SSB) getApplication());
        } else {
            app = null;
        }

        if (hasRestorableTabs()) {
            // firstLoad is cleared once tabs are restorable, so onTabBrowserChanged stops saving
            // the selected position until restoring finishes or is declined.
            firstLoad = false;
            // When the application says no dialog is pending, the tabs are restored at once and
            // true tells onCreate to reselect the saved tab.
            if (app != null && app.isShowRestoreTabDialog()==false) {
                restoreTabs();
                return true;
            }

            Fragment frag = getSupportFragmentManager().findFragmentByTag("DialogTag_confirmRestoreTabs");
            Fragment fragLocked = getSupportFragmentManager().findFragmentByTag("LockFragment");

            // The dialog is not shown again when it already exists, or while the lock screen
            // fragment is up; onUnlocked shows it later if the application still reports it
            // pending.
            if (frag == null && fragLocked == null) {
                DialogFragment dialogFrag = CommonDialogFragment
                        .newDialogInstance(0,
                                           R.string.msg_tabRestoreConfirm,
                                           R.string.restore,
                                           android.R.string.cancel);
                dialogFrag.setCancelable(false);
                dialogFrag.show(getSupportFragmentManager(), "DialogTag_confirmRestoreTabs");
            }
        } else {
            // With nothing to restore, the pending dialog flag is cleared so onUnlocked does not
            // ask.
            if (app != null) {
                app.clearShowRestoreTabDialog();
            }
        }
        return false;
    }

    /*
     * メニュー結果処理
     *-----------------------------------------------------------
     */

    /**
     * メニュー結果を受け取る。
     * @param resultCode リザルトコード
     * @param data インテント
     */
    public final void handleMenuResult(int resultCode, Intent data) {
        // Handles results from the bookmark screens (REQUEST_CODE_BOOKMARK). A sub-code result
        // takes precedence over a plain URL, and newTab chooses between a new tab and the current
        // one.
        String url = null;
        boolean newTab = false;
        switch (resultCode) {
        case RESULT_OK:
            boolean isSubCode = false;
            if (data != null) {
                url = data.getStringExtra(SSBConst.EXTRA_URL);
                newTab = data.getBooleanExtra(SSBConst.EXTRA_NEW_TAB, false);
                isSubCode = data.getBooleanExtra(SSBConst.EXTRA_IS_SUB_CODE, false);
            }
            if (isSubCode) {
                loadSubCode(newTab);
            } else if (url != null) {
                loadUrl(url, newTab);
            }
            break;
        case SSBConst.RESULT_SHOW_DOWNLOAD:
            // The bookmark screen can ask for the download list; it is started under
            // REQUEST_DOWNLOAD so a chosen file comes back to handleFileResult.
            startActivityForResult(new Intent(this, Activity_Download.class), REQUEST_DOWNLOAD);
            break;
        case SSBConst.RESULT_LAUNCH_SSF:
            loadMenuApp(MenuApps.APP.SSF);
            break;
        case SSBConst.RESULT_LAUNCH_SSM:
            loadMenuApp(MenuApps.APP.SSM);
            break;
        case SSBConst.RESULT_LAUNCH_SSD:
            launchSSDClient();
            break;
        case SSBConst.RESULT_DONE:
            if (data != null) {
                if (data.getBooleanExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, false)) {
                    updateQuickAccessPage();
                }
            }
            break;
        // Any other code, RESULT_CANCELED included, refreshes the quick access page;
        // updateQuickAccessPage only acts when an update is due.
        default:
            updateQuickAccessPage();
            break;
        }
    }

    /**
     * URL入力の結果を受け取る。
     * @param resultCode リザルトコード
     * @param data 遷移するURL
     */
    public final void handleUrlResult(int resultCode, Intent data) {
        // Only the history screen's "item selected" code is handled: the entry loads in the
        // current tab, and loadUrl2 ignores a null or empty URL.
        switch (resultCode) {
        case SSBConst.RESULT_BROWSER_HISTORY_SELECT_ITEM:
            loadUrl2(data.getStringExtra(SSBConst.EXTRA_URL));
            break;
        }
    }

    /**
     * 選択されたファイルを開きます。
     */
    public final void handleFileResult(int resultCode, Intent data) {
        switch (resultCode) {
        // The chosen download's path is opened in a new tab behind a file scheme prefix; an empty
        // path is ignored.
        case SSBConst.RESULT_SHOW_DOWNLOAD_FILE:
            String urlStr = data.getStringExtra(SSBConst.EXTRA_URL);
            if (urlStr != null && !urlStr.isEmpty()) {
                addNewTab2("file://" + urlStr);
            }
            break;
        }
    }

    /**
     * Preferenceから戻ってきた際の処理を行います。
     * @param resultCode リザルトコード
     */
    public final void handleSettingsResult(int resultCode) {
        switch (resultCode) {
        case SSBConst.RESULT_CODE_REMOVE_ALL_DATA:
            // Remove-all-data clears the browser data but keeps the open tabs, because
            // resetBrowserState(true) returns before rebuilding the pages.
            resetBrowserState(true);
            break;
        }
        // Run after every settings visit, because setToolbarScrollBehavior reads the lock-toolbar
        // preference that the settings screen may have changed.
        setToolbarScrollBehavior(true);
    }

    /**
     * ブラウザメニューから戻ってきた際の処理を行います。
     * @param resultCode リザルトコード
     */
    public final void handleBrowserMenuResult(int resultCode, Intent data) {
        // Extras are applied before the result code: the quick access refresh request and the sync
        // error flag arrive with any result.
        if (data != null) {
            if (data.getBooleanExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, false)) {
                updateQuickAccessPage();
            }
            errorMenuButton.setError(data.getBooleanExtra(SSBConst.EXTRA_BROWSER_MENU_IS_ERROR, false));
        }

        switch (resultCode) {
        case SSBConst.RESULT_CODE_CONNECT_INFO:  /* 接続情報 */
            openConnectionInfoPreference();
            break;
        case SSBConst.RESULT_CODE_HOME:     /* カスタムポータルに戻る */
            // The home flag is set before the portal address is loaded.
            setTapHomeButton(true);
            loadUrl2(SSGPolicyUtil.getPortalAddress(this));
            break;
        case SSBConst.RESULT_CODE_ADD_BOOKMARK: /* ブックマーク追加 */
            addBookmarkFromPage();
            break;
        case SSBConst.RESULT_CODE_FIND_IN_PAGE: /* ページ内検索 */
           setScreenMode(ScreenMode.FIND);
            break;
        case SSBConst.RESULT_CODE_FULL_SCREEN: /* 全画面表示 */
            setScreenMode(ScreenMode.FULL_SCREEN);
            break;
        case SSBConst.RESULT_CODE_HISTORY:    /* 移動履歴 */
            startActivityForResult(new Intent(this, Activity_BrowserHistory.class), REQUEST_HISTORY);
            break;
        case SSBConst.RESULT_CODE_SETTING:     /* 設定 */
            Intent intent = new Intent(this, Activity_MainPreference.class);
            startActivityForResult(intent, REQUEST_BROWSER_SETTING);
            break;
        default:
            break;
        }
    }

    /**
     * QuickAccessから戻ってきた場合の処理を行います。
     * @param resultCode リザルトコード
     */
    public final void handleQuickAccessResult(int resultCode) {
        switch (resultCode) {
            case SSBConst.RESULT_RELOAD_HTML:
                updateQuickAccessPage();
                break;
            default:
                break;
        }
    }

    /**
     * サムネイルから戻ってきた場合の処理を行います。
     * @param resultCode リザルトコード
     */
    public final void handleThumbnailResult(int resultCode, Intent data) {
        // The saved tab list is reloaded from preferences first, since the thumbnail screen may
        // have changed it.
        restoreTabItems = new CommonSharedPreferences(getBaseContext()).getRestoreTabItems();
        switch (resultCode) {
        case RESULT_CANCELED: // anything tab is not created.
            if (data != null) {
                List<Integer> removeIds = data.getIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS);
                // Cancel can still carry tabs that were closed on the thumbnail screen; removeTabs
                // does nothing for a null or empty list.
                removeTabs(removeIds);
            }
            break;
        case SSBConst.RESULT_SELECT_TAB: {
            int selectedId;
            if (data != null) {
                // Closed tabs are removed before the chosen tab is selected; the selected id
                // defaults to 0 when missing.
                List<Integer> removeIds = data.getIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS);
                removeTabs(removeIds);
                selectedId = data.getIntExtra(SSBConst.EXTRA_SELECTED_THUMBNAIL_ID, 0);
                tabLayout.selectAt(selectedId);
            }
            break;
        }
        case SSBConst.RESULT_ADD_NEW_TAB:
            if (data != null) {
                List<Integer> removeIds = data.getIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS);
                removeTabs(removeIds);
            }
            addNewTab();
            break;
        case SSBConst.RESULT_THUMBNAIL_REMOVE_ALL:
            // Closing all tabs leaves one new tab, chosen by addNewTab from the start page
            // setting, and drops every stored thumbnail.
            pagerAdapter.removeAllPage();
            addNewTab();
            if (getApplication() instanceof Application_SSB) {
                ((Application_SSB)getApplication()).clearThumbnails();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean backPressed() {

        // Back goes through the current tab's history first. With no history, the task moves to
        // the background instead of finishing the activity, and the key always counts as handled.
        WebView web = pagerAdapter.getCurrentWebView();

        /* 戻る先あり */
        if (web != null) {
            if (web.canGoBack()) {
                web.goBack();
                return true;
            }
        }

        this.moveTaskToBack(true);
        return true;
    }

    public final void saveRestoreTabs(List<RestoreTabItem> restoreTabItems2) {
        Application_SSB app;
        if (getApplication() instanceof Application_SSB) {
            app = ((Application_SSB) getApplication());
        } else {
            app = null;
        }

        // Nothing is saved while the restore dialog is pending, so the previous session's saved
        // list stays intact for the restore that dialog may trigger.
        if (app == null || app.isShowRestoreTabDialog() == false) {
            CommonSharedPreferences shared = new CommonSharedPreferences(this);
            shared.setRestoreTabItems(restoreTabItems2);
        }
    }

    public void addSslError(SslError error, String sectionId) {
        // An error on the shown tab is set on the address bar directly; an error on a background
        // tab is recorded together with its URL.
        if (pagerAdapter.getCurrentSection().getID().equals(sectionId)) {
            addressBarView.setSSLError(error);
        } else {
            addressBarView.setSSLError(error, error.getUrl());
        }
    }

    /**
     * アドレスが変更されています。通常通りアドレスを変更します。
     */
    public void addressChanged(String sectionId, String url2) {
        // Called by the adapter when a tab's URL changes. The address bar follows only the shown
        // tab, tablet tabs showing a local file take the file name as title, and the saved tab
        // list is updated at the tab's position.
        int position = pagerAdapter.getPosition(sectionId);
        SSBLog.d("#" + position);
        if (pagerAdapter.getCurrentSection().getID().equals(sectionId)) {
            SSBLog.d();
            updateAddressBar(url2);
        }
        // update tab
        if (isTablet && url2.startsWith("file://")) {
            int tabPosition = pagerAdapter.getPosition(sectionId);
            String fileName = url2.substring(url2.lastIndexOf('/') + 1);
            if (!fileName.isEmpty()) {
                pagerAdapter.setSectionTitleAt(tabPosition, fileName);
                tabLayout.setTitle(tabPosition, fileName);
            }
        }

        // タブ復元
        if (position >= 0) {
            // The list is padded with nulls up to the position: with 1 entry and position 3, three
            // nulls are added so index 3 exists.
            while (restoreTabItems.size() <= position) {
                restoreTabItems.add(null);
            }
            // An unchanged URL leaves the entry as it is. A URL with a recorded SSL error clears
            // the entry so it is not restored. Any other URL replaces the entry.
            if (restoreTabItems.get(position) != null && restoreTabItems.get(position).getUrl() != null && restoreTabItems.get(position).getUrl().equals(url2)
                || addressBarView.isContainsSslErrorUrl(url2)) {
                if (addressBarView.isContainsSslErrorUrl(url2)) {
                    restoreTabItems.set(position, null);
                }
            } else {
                restoreTabItems.set(position, new RestoreTabItem(url2));
            }
            // Saved after every change; saveRestoreTabs skips the write while the restore dialog
            // is pending.
            saveRestoreTabs(restoreTabItems);
        }
    }

    public final void updateAddressBar(CharSequence url2) {
        // Shows url and recomputes the SSL badge; use updateAddressText with false to keep an SSL
        // state set elsewhere.
        updateAddressText(url2, true);
    }

    public final void updateAddressText(CharSequence url2, boolean updateSslState) {

        // A null URL leaves the bar untouched, while an empty one clears it below.
        if (url2 == null) {
            return;
        }

        String url = url2.toString();

        /* http か https のみ対応 */
        if (url.startsWith("file://")) {
            // Only http and https addresses are shown; file URLs and any other scheme leave the
            // bar empty.
            url = "";
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // no operation.
        } else {
            url = "";
        }

        if (Application_SSB.SSBP_DEBUGTRACE) {
            SSBLog.v("%s", url);
        } else {
            SSBLog.v();
        }

        if (url.isEmpty()) {
            addressBarView.setText(null);
        } else {
            /* UTF-8 で urldecode して半角スペースを＋に変換する */
            addressBarView.setText(SSBUtils.urlDecode(url, "UTF-8").replace(" ", "+"));
        }

        // The tablet bookmark-add button is enabled only while an http or https address is shown.
        if (isTablet) {
            addBookmarkButton.setEnabled(!url.isEmpty());
        }

        if (updateSslState) {
            // Passing null means updateSslState compares the address text with null, so any shown
            // https address gets VALID or INVALID.
            updateSslState(null);
        }
    }

    public final void updateProgress(int percent) {
        // The percentage is multiplied by 100, so 42 becomes 4200 on the bar.
        progressBar.setProgress(percent * 100);

        // At 100 the reload button appears and the bar fades out over 1000 ms, becoming GONE when
        // the animation ends. Below 100 the stop button shows and a hidden bar fades back in,
        // becoming VISIBLE when the animation starts.
        if (percent == 100) {
            addressBarView.showReload();
            progressBar.animate()
                    .alpha(0)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter(){
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            getProgressBar(Activity_Browser.this).setVisibility(View.GONE);
                        }
                    });
        } else {
            addressBarView.showLoadStop();
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.animate()
                        .alpha(1)
                        .setDuration(10)
                        .setListener(new AnimatorListenerAdapter(){
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                getProgressBar(Activity_Browser.this).setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * ツールバーのスクロール状態を設定する
     */
    public final void setToolbarScrollable(boolean flag) {
        // With scroll and enterAlways flags the toolbar scrolls away with the page and comes back
        // on any upward scroll; the no-scroll flag pins it. The new params are set again so the
        // layout picks them up.
        SSBLog.d("" + flag);

        AppBarLayout.LayoutParams layoutParams;
        View toolbar = findViewById(R.id.toolbarLayout);
        if (toolbar != null) {
            layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            if (flag) {
                layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            } else {
                layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            }
            toolbar.setLayoutParams(layoutParams);
        }
    }

    public final void setFindInPageVisible(boolean visible) {
        SSBLog.d("" + visible);
        if (visible) {
            // Returns early when the bar is already in the requested state, so repeated calls do
            // not clear the search word or move focus again.
            if (findInPageView.getVisibility() == View.VISIBLE) {
                return;
            }

            findInPageView.setVisibility(View.VISIBLE);
            if (bottomContainer != null) {
                // The phone footer is hidden while the find bar is showing.
                bottomContainer.setVisibility(View.GONE);
            }
            findInPageView.requestFocus_toFindWord(true);
            //タッチイベントをコンテンツ領域で受け取らないように設定
            if (contentContainer instanceof InterceptTouchEventFrameLayout) {
                ((InterceptTouchEventFrameLayout) contentContainer).setIntercept(true);
            }
        } else {
            if (findInPageView.getVisibility() == View.GONE) {
                return;
            }
            // Hiding clears the search word before removing focus and hiding the view.
            findInPageView.clearFindWord();
            findInPageView.requestFocus_toFindWord(false);
            findInPageView.setVisibility(View.GONE);

            if (bottomContainer != null) {
                bottomContainer.setVisibility(View.VISIBLE);
            }
            //タッチイベントをコンテンツ領域で受け取るように設定
            if (contentContainer instanceof InterceptTouchEventFrameLayout) {
                ((InterceptTouchEventFrameLayout) contentContainer).setIntercept(false);
            }
        }
        // The app bar is laid out again because its children changed visibility.
        appBarLayout.requestLayout();
    }

    public final void bindFindInPage(@Nullable final WebView webView) {
        // Null detaches the find listener; setScreenMode passes null when it leaves find mode.
        if (webView == null) {
            findInPageView.setOnFindListener(null);
            return;
        }

        SSBLog.d();

        findInPageView.setOnFindListener(new FindInPageView.OnFindListener() {
            @Override
            public void onClearMatches(View view) {
                webView.clearMatches();
            }

            @Override
            public void onFindWordChange(Editable editable) {
                // On API 16 and above the search runs asynchronously and a new FindListener is
                // registered on each change of the search word. The match ordinal is zero-based,
                // so 3 matches with the first one active are reported as 3 and 1. Older systems
                // use findAll and show no counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.findAllAsync(editable.toString());
                    webView.setFindListener(new WebView.FindListener() {

                        @Override
                        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                            if (isDoneCounting) {
                                if (numberOfMatches == 0) {
                                    getFindInPageView(Activity_Browser.this).setNotFind();
                                } else {
                                    getFindInPageView(Activity_Browser.this)
                                                      .setFindResult(numberOfMatches, activeMatchOrdinal+1);
                                }
                            }
                        }
                    });
                } else {
                    webView.findAll(editable.toString());
                }
            }

            @Override
            public void onNextClick(View view) {
                // findNext(true) moves forward through the matches and findNext(false) moves back.
                webView.findNext(true);
            }

            @Override
            public void onPreviousClick(View view) {
                webView.findNext(false);
            }
        });
    }

    /*
     * 新規ページ処理
     *-----------------------------------------------------------
     */

    /**
     * タブ数を 1 以上に補正してタブ数を表すボタンに設定します。
     */
    public final void updateTabCount(int count) {
        // Tablets show tabs instead of the phone count button, so nothing is updated there.
        if (isTablet) {
            return;
        }

        count = (count >= 1) ? count : 1;
        if (actionButton != null) {
            actionButton.setText(String.valueOf(count));
        }
    }

    @VisibleForTesting
    public void addNewTab() {
        // Opens a new tab as a quick access page or a blank page, depending on the new-tab start
        // page setting of the connected access point.
        SSBLog.d();

        String title = getString(R.string.addressBlank);

        boolean useQuickAccessForNewTab = false;
        if (getApplication() instanceof Application_SSB) {
            String uuid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
            QuickAccess qa = new QuickAccess(this, uuid);
            useQuickAccessForNewTab = qa.getStartPageTYpe_atNewTab()
                    == QuickAccess.StartPageType.QUICK_ACCESS;
        }

        int position;
        if (useQuickAccessForNewTab) {
            reportQuickAccessShortcut();
            // A quick access new tab also reports use of the quick access shortcut.
            position = pagerAdapter.addQuickAccessPage();
        } else {
            position = pagerAdapter.addPage(title);
        }

        // -1 means no page was added; the tab count and button state are updated anyway.
        if (position != -1) {
            tabLayout.selectAt(position);
        }

        updateTabCount(tabLayout.getTabCount());
        if (isTablet) {
            if (newTabButton != null) {
                // The tablet new-tab button is disabled once the tab count reaches MAX_TAB_COUNT.
                newTabButton.setEnabled(tabLayout.getTabCount() < MAX_TAB_COUNT);
            }
        }
    }

    public final void saveThumbnail(int position) {
        // Stores a thumbnail for the tab at position in Application_SSB: a scaled screenshot with
        // title and URL when the tab holds a CopyOnlyWebViewFragment that can be captured,
        // otherwise an entry with no image and only the title.
        SSBLog.d("#" + position);
        Bitmap bmp = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pagerAdapter
                .getSection(position).getFragmentTag());

        if (fragment != null && fragment instanceof CopyOnlyWebViewFragment) {
            bmp = BlurBuilder
                          .getScreenShot(((CopyOnlyWebViewFragment) fragment)
                                                 .getCopyOnlyWebView());
        }

        if (bmp != null && getApplication() instanceof Application_SSB) {
            bmp = Fragment_Thumbnail.createThumbnail(bmp);
            String url;
            WebView webView = ((CopyOnlyWebViewFragment) fragment).getCopyOnlyWebView();
            // Below API 21 the original URL is stored instead of the current URL.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                url = webView.getOriginalUrl();
            } else {
                url = webView.getUrl();
            }
            ThumbnailItem thumbnail = new ThumbnailItem(bmp, position);
            thumbnail.setTitle(pagerAdapter.getSection(position).getTitle());
            // A WebView with no URL yet is labelled with the blank-address string.
            thumbnail.setAddress(url != null ? url
                                              : getString(R.string.addressBlank));
            ((Application_SSB) getApplication()).setThumbnail(position,
                                                              thumbnail);
        } else if (getApplication() instanceof Application_SSB) {
            ThumbnailItem thumbnail = new ThumbnailItem(null, position);
            thumbnail.setTitle(pagerAdapter.getSection(position).getTitle());
            ((Application_SSB) getApplication()).setThumbnail(position,
                                                              thumbnail);
        }
    }

    public final void showBookmarkQuickAction(View swipeView) {

        // Builds the tablet bookmark popup: personal bookmarks follow the policy, and the
        // smart-on-id section is available only when the stored MarsPort is above 0.
        boolean enablePersonalBookmark = SSGPolicyUtil.allowUseOfPersonalBookmark(this);
        boolean enableSmartOnId = new CommonSharedPreferences(swipeView.getContext()).getMarsPort() > 0;
        quickAction.createBookmarkQuickAction(swipeView,
                new ActionItemClickListener(),
                new PopupButtonClickListener(),
                new QuickActionDismissListener()).setAvailablePersonalBookmark(enablePersonalBookmark)
                .setAvailableSmartOnId(enableSmartOnId)
                .setOnBookmarkTitleClickListener(new OnBookmarkTitleClickListener());

        // Each popup action has its own listener: common bookmark refresh, personal bookmark edit,
        // smart-on-id refresh, long-press menu on items, and application launch.
        quickAction.setOnRefreshCommonBookmarkClickListener(new BookmarkRefreshListener());
        quickAction.setOnEditPersonalBookmarkClickListener(new EditBookmarkClickListener());
        quickAction.setOnRefreshSmartOnIdClickListener(new RefreshClickListener());
        quickAction.setOnBookmarkItemLongClickListener(new AddressBarLongClickListener());
        quickAction.setOnApplicationItemClickListener(new ApplicationClickListener());

        quickAction.show();
    }

    /**
     * Opens the thumbnail screen, the same action as SingleClickHandler.
     */
    public class ToggleScreenModeClickListener extends OnOneOffClickListener {
        @Override
        public void onSingleClick(View view) {
            Activity_Browser.this.openThumbnails();
        }
    }

    /**
     * A tap on the bookmark popup title shows a dialog of the folders above the current one, and
     * picking one shows that folder in the popup.
     */
    public class OnBookmarkTitleClickListener implements SSBQuickAction.OnBookmarkTitleClickListener {
        @Override
        public void OnClickTitle(List<FolderItem> folderItems) {
            DialogFragment_BackFolderList.newInstance(folderItems, new DialogFragment_BackFolderList.OnBackFolderItemClickListener() {
                @Override
                public void onItemClick(FolderItem item) {

                    if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {

                        Activity_Browser.getQuickAction(Activity_Browser.this).showFolderToQuickAction(item);
                    }
                }

                // The listener is passed to the dialog as a Parcelable but writes nothing, so it
                // carries no state when parceled.
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            }).show(Activity_Browser.this.getSupportFragmentManager(),"backFolder");
        }
    }

    /**
     * Returns to NORMAL only from find mode; full screen is left as it is.
     */
    public void closeFindScreenMode() {
        if (screenMode == ScreenMode.FIND) {
            Activity_Browser.this.setScreenMode(ScreenMode.NORMAL);
        }
    }

    public void closeTab(String url) {
        SSBLog.d();
        // The tab is looked up through pagerAdapter.getPosition with the given string; a negative
        // position means no match and nothing is closed.
        int tabPosition = pagerAdapter.getPosition(url);
        if (tabPosition < 0) {
            SSBLog.d("not find tab position.");
            return;
        }

        // Thumbnails are phone-only, so app stays null on tablets and no thumbnail is cleared
        // there.
        Application_SSB app = isTablet ? null :
                (getApplication() instanceof Application_SSB) ? (Application_SSB) getApplication() : null;

        // With more than one tab only this one is removed. Closing the last tab removes all pages
        // and opens a fresh one, so at least one tab remains.
        if (pagerAdapter.getCount() > 1) {

            pagerAdapter.removePage(tabPosition);

            if (app != null) {
                app.clearThumbnail(tabPosition);
            }

        } else {
            pagerAdapter.removeAllPage();
            addNewTab();
            if (app != null) {
                app.clearThumbnails();
            }
        }
        updateTabCount(tabLayout.getTabCount());
        if (isTablet && newTabButton != null) {
            newTabButton.setEnabled(tabLayout.getTabCount() < 10);
        }

        // Closing a tab also leaves find or full-screen mode.
        Activity_Browser.this.setScreenMode(ScreenMode.NORMAL);
    }

    public ProgressDialogFragment createProgressFragment() {
        // Download progress dialog: not cancelable, an Open button that onProgressDialogShow
        // disables until the download is complete, and a Cancel button handled in
        // onProgressDialogSucceeded.
        return new ProgressDialogFragment.Builder(this)
                .message(R.string.ssb_downloading)
                .positive(R.string.open)
                .negative(android.R.string.cancel)
                .cancelable(false)
                .canceledTouchOutside(false)
                .progressStyle(ProgressDialog.STYLE_HORIZONTAL)
                .indeterminate(true)
                .progressNumberFormat("")
                .create();
    }

    public final void showUpdateToast(boolean isSuccess) {

        // The previous toast is cancelled so quick results do not pile up.
        if (toast != null) {
            toast.cancel();
        }

        int resId = (isSuccess) ? R.string.msg_updated : R.string.msg_update_failed;

        toast = Toast.makeText(getBaseContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only Enter and numpad Enter are taken over, and only while the address bar has focus.
        // Key-down falls through to the default handling and the navigation runs on key-up.
        if (addressBarView.isFocused()) {

            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                switch (event.getAction()) {

                    case KeyEvent.ACTION_UP: {
                        String inputData = getAddressText();

                        // Pressing Enter on an empty bar puts the current page's URL back instead
                        // of navigating.
                        if (inputData == null || inputData.isEmpty()) {

                            updateAddressBar(pagerAdapter.getCurrentPageUrl());

                        } else {

                            // SSBUtils.getURL turns the typed text into a URL; a null or empty
                            // result loads nothing, but the keyboard is still hidden and focus
                            // still moves to the page.
                            String urlStr = SSBUtils.getURL(Activity_Browser.this, inputData);

                            if (urlStr != null && !urlStr.isEmpty()
                                    ) {
                                // https loads carry an extra X-SSB-agent header holding the
                                // application's agent string; http loads carry no extra header.
                                if ( urlStr.startsWith("https://") ) {
                                    Map<String, String> storeAdditionalHTTPHeaders = new HashMap<String, String>();

                                    String customUA = ((Application_SSB)getApplication()).get_agent_str();
                                    storeAdditionalHTTPHeaders.put("X-SSB-agent",customUA);

                                    pagerAdapter.loadBrowser(urlStr,storeAdditionalHTTPHeaders);
                                }
                                else {
                                    pagerAdapter.loadBrowser(urlStr);
                                }
                            }
                        }
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if ( imm != null ) {
                            imm.hideSoftInputFromWindow(addressBarView.getWindowToken(), 0);
                        }

                        // Focus moves to the page so the address bar stops treating keys as input.
                        pagerAdapter.requestFocusToBrowser();

                        return true;
                    }
                    default:
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void openThumbnails() {
        // Phones only. The current tab's thumbnail is refreshed first. When the stored thumbnail
        // list matches the tab count, missing entries are filled in so every tab has a card before
        // Activity_Thumbnail starts.
        if (!isTablet) {
            SSBLog.d();

            saveThumbnail(pagerAdapter.getCurrentPosition());

            if (getApplication() instanceof Application_SSB
                    && pagerAdapter.getCount() == ((Application_SSB) getApplication()).getThumbnails().size()) {
                for (int i = 0; i < ((Application_SSB) getApplication()).getThumbnails().size(); i++) {

                    if (((Application_SSB) getApplication()).getThumbnails().get(i) == null) {
                        saveThumbnail(i);
                    }
                }
            }

            Intent intent = new Intent(Activity_Browser.this, Activity_Thumbnail.class);
            // The screen opens on the current tab; its result comes back to handleThumbnailResult.
            intent.putExtra(SSBConst.EXTRA_THUMBNAIL_START_POS, pagerAdapter.getCurrentPosition());
            startActivityForResult(intent, RESULT_CODE_THUMBNAIL);

        }
    }

    public void emptyCurrentBrowserCloseOrBack(boolean forAddressBar) {
        // Acts only while the address bar is empty. From the address bar path the current tab goes
        // back in history; otherwise the tab left last (closingTabIndex) is selected, removed from
        // the saved list and closed.
        if (getAddressText().isEmpty()) {
            if (forAddressBar) {
                WebView webView = pagerAdapter.getCurrentWebView();
                if (webView != null) {
                    webView.goBack();
                }
            } else {
                tabLayout.selectAt(closingTabIndex);
                if (restoreTabItems.size() > closingTabIndex) {
                    restoreTabItems.remove(closingTabIndex);
                }
                pagerAdapter.removePage(closingTabIndex);

                // The index is reset after use so a later call cannot close the same position
                // again.
                closingTabIndex = -1;
                updateTabCount(tabLayout.getTabCount());
                if (isTablet && newTabButton != null) {
                    newTabButton.setEnabled(tabLayout.getTabCount() < 10);
                }
            }
        }
    }

    public void addBookmarkFromPage() {
        SSBLog.d("RESULT_CODE_ADD_BOOKMARK");
        // The current tab's title, address, favicon, touch icon URL and user agent are passed to
        // the bookmark-add screen; its result comes back through handleMenuResult.
        Fragment_AddBookmark.AddBookmarkData data = new Fragment_AddBookmark.AddBookmarkData(pagerAdapter.getCurrentWebViewTitle(), pagerAdapter.getCurrentWebViewAddress());
        data.setFavicon(pagerAdapter.getCurrentWwbViewFavicon());
        data.setTouchIconUrl(pagerAdapter.getCurrentWebViewTouchIconUrl());
        data.setUserAgent(pagerAdapter.getCurrentWebViewUserAgent());

        Intent intent = new Intent(Activity_Browser.this, Activity_AddBookmark.class);
        intent.putExtra(Activity_AddBookmark.ARG_KEY_BOOKMARK_DATA, data);
        Activity_Browser.this.mOtherActivityStarted = true;
        Activity_Browser.this.startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
    }

    public boolean isTapHomeButton() {
        return isTapHomeButton;
    }

    public void openConnectionInfoPreference() {

        if ( getApplication() != null && getApplication() instanceof Application_SSB) {
            String connectedApUid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();

            Intent intent = new Intent(Activity_Browser.this, Activity_ConnectionInfoPreference.class);
            intent.putExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID, connectedApUid);
            intent.putExtra(Activity_ConnectionInfoPreference.ARG_KEY_HIDE_ACTION_BAR, true);
            startActivity(intent);
        }

    }

    /**
     * Builds a "host:port" key from the URL, using the scheme's default port when none is given:
     * an https URL without a port gives the key "host:443". An invalid URL or a missing entry
     * returns null.
     */
    public String getClientCertAlias(String urlStr) {
        String alias = null;

        try {
            URL url = new URL(urlStr);
            String key = String.format("%s:%s", url.getHost(), String.valueOf((url.getPort() == -1) ? url.getDefaultPort() : url.getPort()));
            alias = mCertHostMap.get(key);
            SSBLog.t("get cert map: %s(%s)", key, (alias == null) ? "null" : alias);
        } catch (MalformedURLException e) {
            SSBLog.d(e);
        }
        return alias;
    }

    public boolean isVisibilityFragment(String tag) {
        // True only when tag is non-empty and equals the fragment tag of the current section.
        if (tag != null && !tag.isEmpty()) {
            String currentFragmentTag = pagerAdapter.getCurrentSection().getFragmentTag();
            return currentFragmentTag != null && !currentFragmentTag.isEmpty() && currentFragmentTag.equals(tag);
        }
        return false;
    }

    @VisibleForTesting
    public WebView getWebView(int position) {
        //テスト用にコピーわたし
        if (position >= pagerAdapter.getCount()) {
            return null;
        }

        Fragment f = getSupportFragmentManager().findFragmentByTag(pagerAdapter.getSection(position).getFragmentTag());
        if ( f != null && f instanceof Fragment_Browser) {
            return  ((Fragment_Browser) f).getCopyOnlyWebView();
        }
        return null;
    }

    public final boolean cancelPersonalInfoLoaders() {

        // Cancels and destroys the sync loaders 4, 5 and 6 and the user profile loader. Each
        // existing loader is destroyed whether or not cancelLoad succeeded; the return value is
        // true when at least one cancel succeeded, which tells callers a sync was cut short.
        boolean isStopped = false;

        Loader<?> downloadLoader = getSupportLoaderManager()
                .getLoader(4);

        if (downloadLoader != null) {
            if (downloadLoader.cancelLoad()) {
                SSBLog.d("personalInfo sync cancel");
                isStopped = true;
            }
            getSupportLoaderManager().destroyLoader(downloadLoader.getId());
        }

        Loader<?> updateLoader = getSupportLoaderManager()
                .getLoader(5);

        if (updateLoader != null) {
            if (updateLoader.cancelLoad()) {
                SSBLog.d("personalInfo upload cancel");
                isStopped = true;
            }
            getSupportLoaderManager().destroyLoader(updateLoader.getId());
        }

        Loader<?> aLoader = getSupportLoaderManager()
                .getLoader(6);

        if (aLoader != null) {
            if (aLoader.cancelLoad()) {
                SSBLog.d("personalInfo download cancel");
                isStopped = true;
            }
            getSupportLoaderManager().destroyLoader(aLoader.getId());
        }

        Loader<?> commonBookmarkLoader = getSupportLoaderManager()
                .getLoader(SSBConst.LOADER_ID_GET_USER_PROFILE);

        if (commonBookmarkLoader != null) {
            if (commonBookmarkLoader.cancelLoad()) {
                SSBLog.d("cancel refresh loader for commonBookmark");
                isStopped = true;
            }
            getSupportLoaderManager().destroyLoader(commonBookmarkLoader.getId());
        }

        return isStopped;
    }

    public final void showShortcutUnavailableToast(String id) {
        // The toast names the shortcut through ShortcutHelper.getShortcutDescription.
        SSBLog.d("shortcut %s is unavailable", id);
        String label = ShortcutHelper.getShortcutDescription(this, id);
        Toast.makeText(this, getResources().getString(R.string.msg_shortcutUnavailable, label), Toast.LENGTH_LONG).show();
    }

    public final void setScreenMode(ScreenMode newMode) {
        // Repeating the current mode does nothing.
        if (screenMode == newMode) {
            return;
        }
        SSBLog.d(newMode.toString());
        // Switching directly between FIND and FULL_SCREEN goes back to NORMAL
        ScreenMode targetMode =
                (screenMode == ScreenMode.FIND && newMode == ScreenMode.FULL_SCREEN)
                        || (screenMode == ScreenMode.FULL_SCREEN && newMode == ScreenMode.FIND) ? ScreenMode.NORMAL : newMode;
        switch (targetMode) {
            // NORMAL has no break, so after closing find mode and expanding the app bar it
            // continues into the FULL_SCREEN block. That block uses targetMode to show the
            // toolbars for NORMAL and hide them for FULL_SCREEN.
            case NORMAL:
                setFindInPageVisible(false);
                bindFindInPage(null);


                pagerAdapter.requestFocusToBrowser();

                tabLayout.setClickable(true);

                if (appBarLayout != null) {
                    appBarLayout.setExpanded(true,true);
                }


            case FULL_SCREEN:
                View toolbar = this.findViewById(R.id.toolbarLayout);
                if (toolbar != null) {

                    toolbar.setVisibility(targetMode == ScreenMode.NORMAL ? View.VISIBLE : View.GONE);
                }

                View toolbarFooter = this.findViewById(R.id.browser_toolbar_footer);
                if (toolbarFooter != null) {
                    toolbarFooter.setVisibility(targetMode == ScreenMode.NORMAL ? View.VISIBLE : View.GONE);
                }

                View fullScreenCloseButton = this.findViewById(R.id.browser_fullScreenClose);
                if (fullScreenCloseButton != null) {
                    // The full-screen close button is the reverse of the toolbars: hidden in
                    // NORMAL, shown in FULL_SCREEN.
                    fullScreenCloseButton.setVisibility(targetMode == ScreenMode.NORMAL ? View.GONE : View.VISIBLE);
                }

                // The window full-screen flag is switched only on API 21 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (targetMode == ScreenMode.FULL_SCREEN) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }

                // Tablets hide the tab strip in full screen too; phones have no strip to hide.
                if (tabLayout != null && isTablet) {
                    tabLayout.setVisibility(targetMode == ScreenMode.NORMAL ? View.VISIBLE : View.GONE);
                }

                break;
            case FIND:
                setFindInPageVisible(true);
                bindFindInPage(pagerAdapter.getCurrentWebView());

                // Tabs cannot be clicked while find mode is active; NORMAL makes them clickable
                // again.
                tabLayout.setClickable(false);
                break;
        }

        // Toolbar scrolling follows the requested mode, while the stored mode is the resolved
        // targetMode.
        setToolbarScrollable(newMode == ScreenMode.NORMAL);
        screenMode = targetMode;
    }

    /**
     * ツールバーのスクロール設定をロック設定に合わせる
     *
     * @param enable true to request a new layout of the app bar afterwards
     */
    public final void setToolbarScrollBehavior(boolean enable) {

        final CommonSharedPreferences prefs = new CommonSharedPreferences(this);
        // The app bar behaviour allows scrolling only when the lock-toolbar preference is off;
        // other behaviour types are left alone.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (params != null && params.getBehavior() instanceof BrowserAppBarLayoutBehavior) {
            ((BrowserAppBarLayoutBehavior) params.getBehavior()).setScrollBehavior(!prefs.isLockToolBar());

            if (enable) {
                appBarLayout.requestLayout();
            }
        }
    }

    public boolean isContainsSslError(SslError error)
    {
        // True when the error's URL is already recorded by the address bar.
        return addressBarView.isContainsSslErrorUrl(error.getUrl());

    }

    public final boolean forceLogoutIfNeeded(final SSGPolicy prePolicy, final SSGPolicy newPolicy) {
        // When SSGPolicyUtil decides the policy change needs a logout, the logout runs with reason
        // 1, the popup closes and true tells the caller to stop.
        if (SSGPolicyUtil.isExecForceLogout(this.getBaseContext(), prePolicy, newPolicy)) {
            logoutWithReason(1);
            if (quickAction != null) {
                quickAction.close();
            }
            return true;
        }
        return false;
    }

    public final void removeTabs(List<Integer> positions) {
        // Null or empty does nothing. Otherwise the pages are removed, the count label is updated
        // and the thumbnails at the same positions are dropped.
        if (positions == null || positions.isEmpty()) {
            return;
        }
        SSBLog.d();
        pagerAdapter.removePages(positions);
        updateTabCount(pagerAdapter.getCount());
        if (getApplication() instanceof Application_SSB) {
            ((Application_SSB) getApplication()).clearThumbnails(positions);
        }
    }

    public final String addDefaultPort(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Groups: 1 scheme, 2 host, 3 optional port, 4 optional path. Only a URL without a port is
        // rewritten; with a port, or when the pattern does not match, the result is null.
        Pattern urlPartten = Pattern.compile("^(https?)://([^:/]+):?(\\d+)?(/.*)?$");
        Matcher matcher = urlPartten.matcher(url);

        if (matcher.matches() && matcher.groupCount() >= 4) {
            String schema = matcher.group(1);
            String domain = matcher.group(2);
            String port = matcher.group(3);
            String path = matcher.group(4);
            if ((port == null || port.isEmpty()) && schema != null) {
                final String PORT_HTTP = ":80";
                final String PORT_HTTPS = ":443";
                // An http URL with host h and path /a and no port gains ":80" after the host; any
                // https URL gains ":443".
                String p = (schema.equals("http")) ? PORT_HTTP : PORT_HTTPS;
                String formattedUrl = new StringBuilder().append(schema).append("://").append((domain == null) ? "" : domain)
                        .append(p).append((path == null) ? "" : path).toString();
                SSBLog.t(formattedUrl);
                return formattedUrl;
            }
        }
        return null;
    }

    public final void releaseShortcutHelper() {
        // Only on API 25 and above, where initShortcuts created the helper. An unregister failure
        // is logged so that removeAll and clearing the field still run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (shortcutHelper != null) {
                try {
                    shortcutHelper.unregisterLocaleChange();
                } catch (Exception e) {
                    SSBLog.d(e);
                }
                shortcutHelper.removeAll();
                shortcutHelper = null;
            }
        }
    }

    /**
     * SSD起動を処理する。
     */
    public void launchSSDClient() {
        SSBLog.d();
        // Starts the external SSD client with an explicit MAIN intent. A missing launch intent or
        // a non-SSB application shows a toast, and so does a launch intent without a component.
        PackageManager packageManager = this.getPackageManager();

        if(packageManager != null) {
            // SSD startupIntent取得
            Intent launchIntentSDC = packageManager.getLaunchIntentForPackage("jp.co.zensavia.securedesktop.client");
            if(launchIntentSDC != null && getApplication() instanceof Application_SSB) {

                // SSD未所持の場合はエラー表示して本アプリ継続
                if(launchIntentSDC.getComponent() == null) {
                    Toast.makeText(this, R.string.err_msg_notLaunchSSDClient, Toast.LENGTH_LONG).show();
                    return;
                }

                //ssd起動
                String className = launchIntentSDC.getComponent().getClassName();
                Intent startApplication = new Intent();
                startApplication.setAction(Intent.ACTION_MAIN);
                startApplication.setClassName("jp.co.zensavia.securedesktop.client", className);
                AccessPoint accessPoint = ((Application_SSB)getApplication()).getConnectedAccessPoint();
                CommonSharedPreferences pref = new CommonSharedPreferences(this);

                // アプリ情報設定
                startApplication.putExtra("SSG_HOST", accessPoint.getData().getServer());
                startApplication.putExtra("SSG_PORT", accessPoint.getData().getPort());
                startApplication.putExtra("SSG_ID", pref.getAccount());
                startApplication.putExtra("SSG_PWD", pref.getPassword());

                // ssg proxy info
                startApplication.putExtra("SDC_HOST", ((Application_SSB)getApplication()).getSSGPolicy().getSSDHost());
                startApplication.putExtra("SDC_PORT", ((Application_SSB)getApplication()).getSSGPolicy().getSSDPort());

                // ssd起動ログ書き込み
                reportSsdShortcut();

                // ssd起動判定
                ((Application_SSB)getApplication()).setLaunchSSDClient(true);

                startActivity(startApplication);
            } else {
                Toast.makeText(this, R.string.err_msg_notLaunchSSDClient, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * SSLの状態をタブか、アドレスバーのどちらかにセットする。
     * SSL証明書の状態は、表示タブのみ、アドレスバーにセットする。
     */
    public void loadFinished(String newUrl, String oldUrl, boolean canGoBack, boolean canGoForward) {
        SSBLog.d();

        // Stays NONE for a hidden tab whose old URL is not https.
        AddressBarView.SSLState sslState = AddressBarView.SSLState.NONE;
        // Only the shown tab updates the back and forward buttons and takes its SSL state from the
        // address bar. A hidden tab with an https or null old URL gets INVALID when that URL has a
        // recorded SSL error, otherwise VALID.
        if(pagerAdapter.isVisible(newUrl)) {
            // 表示対象の場合
            backButton.setEnabled(canGoBack);
            forwardButton.setEnabled(canGoForward);
            sslState = addressBarView.setSslState(oldUrl);
        } else if(oldUrl == null || oldUrl.startsWith("https:")) {
            sslState = addressBarView.isContainsSslErrorUrl(oldUrl)
                    ? AddressBarView.SSLState.INVALID
                    : AddressBarView.SSLState.VALID;
        }
        pagerAdapter.setSslStateToBrowser(newUrl, sslState);
    }

    /**
     * サブコードのアドレスを読み込む。自動ログインが有効な場合はログイン付きで読み込む。
     */
    public void loadSubCode(boolean inNewTab) {
        // With auto login enabled, the SSG host name is the cookie target for
        // loadUrlWithMarsSession; otherwise the address loads directly.
        String subCodeAddress = SSGPolicyUtil.getSubCodeAddress(this);
        if (getApplication() instanceof Application_SSB && SSGPolicyUtil.autoLoginToSubCode(this)) {
            loadUrlWithMarsSession(subCodeAddress, SSGPolicyUtil.getSSGHostName(this), inNewTab);
            return;
        }
        loadUrl(subCodeAddress, inNewTab);
    }

    public void loadUrl(String url, Boolean inNewTab) {
        // true opens a new tab through addNewTab2, false loads into the current tab through
        // loadUrl2.
        if (inNewTab) {
            addNewTab2(url);
        } else {
            loadUrl2(url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 他画面起動中フラグを解除する
        mOtherActivityStarted = false;

        switch(requestCode) {
        case REQUEST_HISTORY:
            handleUrlResult(resultCode, intent);
            break;
        case REQUEST_DOWNLOAD:
            handleFileResult(resultCode, intent);
            break;
        case RESULT_CODE_THUMBNAIL:
            handleThumbnailResult(resultCode, intent);
            break;
        case SSBConst.REQUEST_CODE_QA_CUSTOM:
            handleQuickAccessResult(resultCode);
            break;
        case SSBConst.REQUEST_CODE_MENU:
            handleBrowserMenuResult(resultCode, intent);
            break;
        case REQUEST_BROWSER_SETTING:
            handleSettingsResult(resultCode);
            break;
        case SSBConst.REQUEST_CODE_BOOKMARK:
            handleMenuResult(resultCode, intent);
            break;
        default:
            break;
        }

        // ブラウザの初期化要求
        if (resultCode == SSBConst.RESULT_INIT_BROWSER) {
            SSBLog.d("init browser");

            AppBarLayout appBarLayout = findViewById(R.id.browser_appBarLayout);
            if (appBarLayout != null) {
                // AppBarLayoutを展開状態にする
                appBarLayout.setExpanded(true, true);
            }

            if (getApplication() instanceof Application_SSB) {
                ((Application_SSB) getApplication()).resetInitBrowserFlag();

                // 再作成
                resetBrowser();
            }
        }
    }

    /**
     * 各サブ画面の呼び出し(メニュー、追加、URL編集)
     * @param view ブラウザ画面のView
     */
    @Override
    public void onClick(View view) {
        // Footer and toolbar buttons. Tablets open popups or act in place; phones start separate
        // activities whose results come back through onActivityResult.
        switch (view.getId()) {
        case R.id.browser_back:           // 戻るボタン
            pagerAdapter.goBackBrowser();
            break;
        case R.id.browser_forward:        // 進むボタン
            pagerAdapter.goForwardBrowser();
            break;
        case R.id.browser_addBookmark:    // アドレス横のお気に入り追加(タブレット表示)
            addBookmarkFromPage();
            break;
        case R.id.browser_addTab:         // タブ追加
            // On tablets the button adds a tab; on phones the same id is the count button, which
            // opens the thumbnail screen.
            if (isTablet) {
                focusBrowser();
                addNewTab();
            } else {
                openThumbnails();
            }
            break;
        case R.id.browser_bookmark:        // Bookmarks
            if (isTablet) {
                focusBrowser();
                showBookmarkQuickAction(view);
            } else {
                Intent intent = new Intent(this, Activity_Bookmark.class);
                // Request code 3 is handled by handleMenuResult in onActivityResult.
                startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
            }
            break;
        case R.id.browser_menu:
            // The current page decides whether a bookmark can be added; the same flag enables find
            // and full screen in the tablet menu.
            WebView webView = getWebView(pagerAdapter.getCurrentPosition());
            boolean canAddBookmark = true;
            if (webView != null && webView instanceof CopyOnlyWebView) {
                canAddBookmark = ((CopyOnlyWebView) webView).canAddBookmark();
            }

            if (!isTablet) {
                Intent intent = new Intent(this, Activity_Menu.class);
                intent.putExtra(Activity_Menu.ARG_KEY_EDITABLE_ADDRESS, canAddBookmark);
                // The phone menu gets the current badge state so it can show the sync error.
                intent.putExtra(Activity_Menu.ARG_KEY_SYNC_ERROR, errorMenuButton.isError());
                // Request code 1 is handled by handleBrowserMenuResult in onActivityResult.
                startActivityForResult(intent, SSBConst.REQUEST_CODE_MENU);
            } else {
                focusBrowser();
                quickAction.createMenuQuickAction(view, new ActionClickListener(), new LogoutPopupClickListener())
                        .setEnableItem(R.id.menuAddBookmark, canAddBookmark)
                        .setEnableItem(R.id.menuFindInPage, canAddBookmark)
                        .setEnableItem(R.id.menuFullScreen, canAddBookmark)
                        .setErrorItemIcon(R.id.menuPersonalInfoSync, errorMenuButton.isError())
                        .show();
            }
            break;
        case R.id.browser_fullScreenClose:
            setScreenMode(ScreenMode.NORMAL);
            break;
        default:
            break;
        }
    }

    /**
     * ログアウトを実行する。
     */
    @Override
    public boolean logout() {
        SSBLog.d();

        // バックグラウンドで情報の消去を行う。
        Intent intent = new Intent(this, Activity_Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        DownloadUtils downloadUtils = new DownloadUtils(this);
        downloadUtils.removeAllDownloadFiles();
        ((Application_SSB)getApplication()).clearClipboard();

        if (pagerAdapter != null) {
            WebView webView = pagerAdapter.getCurrentWebView();

            // WebViewの情報削除
            if (webView != null && webView instanceof CopyOnlyWebView) {
                ((CopyOnlyWebView) webView).clearData(true);
            }
        }

        // 位置情報APIの範囲をクリア
        GeolocationPermissions.getInstance().clearAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // WebViewのクライアント情報削除
            WebView.clearClientCertPreferences(null);
            mCertHostMap.clear();
        }

        SSBLog.d("logout().deleteWebStorage()");
        SSBUtils.deleteWebStorage(this);
        return false;
    }

    /**
     * 保存されたタブを復元する。
     */
    public final void restoreTabs() {
        SSBLog.d();
        // The pager is padded with blank pages up to the offscreen limit plus one and then emptied
        // without notifying. With 1 page and a limit of 9, nine blank pages are added before all
        // are removed.
        int offscreenPageLimit = ((ViewPager) findViewById(R.id.browser_contentPager)).getOffscreenPageLimit();
        // オフスクリーン上限までページを用意してから全削除する
        for (int count = pagerAdapter.getCount(); count <= offscreenPageLimit; count++) {
            pagerAdapter.addPage("");
        }
        pagerAdapter.removeAllPage_notNotify();

        Application_SSB application;
        if (getApplication() instanceof Application_SSB) {
            application = (Application_SSB) getApplication();
            ((Application_SSB) getApplication()).clearThumbnails();
        } else {
            application = null;
        }

        CommonSharedPreferences preferences = new CommonSharedPreferences(this);
        restoreTabItems = preferences.getRestoreTabItems();
        int selectedTabPosition = preferences.getSelectedTabPosition();
        int savedIndex = -1;
        // Null, empty and file-scheme entries are dropped from the list; the rest become pages in
        // order, each with a thumbnail entry holding no image.
        Iterator<RestoreTabItem> iterator = restoreTabItems.iterator();
        boolean itemsRemoved = false;
        int restoredCount = 0;
        while (iterator.hasNext()) {
            savedIndex++;
            RestoreTabItem item = iterator.next();
            if (item == null || item.isEmpty()) {
                iterator.remove();
                itemsRemoved = true;
                continue;
            }
            if (item.isQuickAccess()) {
                pagerAdapter.addQuickAccessPage_notNotify();
            } else {
                if (item.isFileProtocol()) {
                    // ファイルのタブは復元しない
                    iterator.remove();
                    itemsRemoved = true;
                    continue;
                }
                pagerAdapter.addPage_notNotify(item.getUrl());
            }
            if (application != null) {
                ThumbnailItem thumbnail = new ThumbnailItem(null, restoredCount);
                thumbnail.setTitle(item.isQuickAccess() ? getString(R.string.quickAccess) : item.getTitle());
                thumbnail.setAddress(item.getUrl());
                application.setThumbnail(restoredCount, thumbnail);
            }
            // 削除されたタブの分だけ選択位置をずらす
            if (selectedTabPosition == savedIndex && savedIndex != restoredCount) {
                preferences.setSelectedTabPosition(restoredCount);
                selectedTabPosition = restoredCount;
            }
            restoredCount++;
        }
        // The adapter is notified once, after all pages are in, with the selected position and the
        // offscreen limit.
        pagerAdapter.restoreNotifyDataSetChanged(selectedTabPosition, offscreenPageLimit);
        // The cleaned list is written back only when something was dropped.
        if (itemsRemoved) {
            preferences.setRestoreTabItems(restoreTabItems);
        }
        updateTabCount(tabLayout.getTabCount());
        if (isTablet) {
            if (newTabButton != null) {
                newTabButton.setEnabled(tabLayout.getTabCount() < 10);
            }
            int position = 0;
            // Tablet tabs take their titles from the saved entries, in the same order as the
            // restored pages.
            for (RestoreTabItem item : restoreTabItems) {
                String title = item.getTitle();
                pagerAdapter.setSectionTitleAt(position, title);
                tabLayout.setTitle(position, title);
                position++;
            }
        }
    }

    /**
     * ログアウト理由を設定して強制ログアウトする。
     */
    public final void logoutWithReason(int reason) {
        SSBLog.d();
        ((Application_SSB) getApplicationContext()).setLogoutReason(reason);
        ssbForceLogout();
    }

    /**
     * UI制御に利用する参照を取得する。
     */
    public final void initViews(boolean isTablet) {
        // Binds views and listeners. Views that exist only in one layout are assigned only for
        // that form factor, and the back and forward buttons start disabled until a page reports
        // history.
        contentContainer = findViewById(R.id.browser_urlHeader);
        findInPageView = findViewById(R.id.browser_findHeader);
        findInPageView.setOnViewClickListener(new FindInPageView.OnViewClickListener() {
            @Override
            public void onClickClose(View view) {
                Activity_Browser.this.setScreenMode(ScreenMode.NORMAL);
            }
        });
        progressBar = findViewById(R.id.progress);
        // The progress drawable is tinted with lightBlue_navigationBar.
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.lightBlue_navigationBar),
                PorterDuff.Mode.SRC_IN);
        // Views that exist in only one layout stay null on the other, so later code must
        // null-check bottomContainer, addBookmarkButton, newTabButton and actionButton.
        bottomContainer = isTablet ? null : (ViewGroup) findViewById(R.id.browser_toolbar_footer);
        // アドレスバー設定
        addressBarView = findViewById(R.id.addressBarView);
        addressBarView.setOnHttpTouchListener(this);
        addressBarView.setOnReloadClickListener(this);
        // The address bar is read-only when the policy says so.
        addressBarView.setReadOnly(SSGPolicyUtil.isReadonlyAddressBar(this));
        // フッター設定
        backButton = findViewById(R.id.browser_back);
        backButton.setOnClickListener(this);
        backButton.setEnabled(false); // 初期画面なので戻るボタンは使用不可
        forwardButton = findViewById(R.id.browser_forward);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(false); // 初期画面なので進むボタンは使用不可
        addBookmarkButton = isTablet ? (ImageButton) findViewById(R.id.browser_addBookmark) : null;
        if (addBookmarkButton != null) {
            // The tablet bookmark-add button is shown, and gets a click listener, only when the
            // policy allows personal bookmarks.
            boolean isAddBookmark = (getApplication() instanceof Application_SSB)
                    && SSGPolicyUtil.allowUseOfPersonalBookmark(this);
            addBookmarkButton.setVisibility(isAddBookmark ? View.VISIBLE : View.GONE);
            if (isAddBookmark) {
                addBookmarkButton.setOnClickListener(this);
            }
        }
        View addTabLayout = findViewById(R.id.browser_addTab);
        newTabButton = isTablet ? (ImageButton) addTabLayout : null;
        if (newTabButton != null) {
            newTabButton.setOnClickListener(this);
        }
        actionButton = isTablet ? null : (Button) addTabLayout;
        if (actionButton != null) {
            // On phones this button opens the thumbnails through a one-off click listener
            // rather than this activity's onClick.
            actionButton.setOnClickListener(new SingleClickHandler());
        }
        bookmarkButton = findViewById(R.id.browser_bookmark);
        bookmarkButton.setOnClickListener(this);
        errorMenuButton = findViewById(R.id.browser_menu);
        errorMenuButton.setOnClickListener(this);
        // 全画面表示時の終了ボタン
        ((ImageButton) findViewById(R.id.browser_fullScreenClose)).setOnClickListener(this);

        loadingProgressBar = findViewById(R.id.browser_loginProgress);
        // The login progress spinner is tinted dark gray.
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.darker_gray),
                PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCancelDialog(DialogInterface dialog) {
        // Called when the wait dialog is cancelled. In the menu list it marks the sync as failed
        // and cancels the sync loaders; in the common bookmark list it stops the proxy task and
        // the profile loader.
        if (quickAction == null) {
            return;
        }

        if (quickAction.isMenuList()) {
            // メニューの場合はバッジ表示して待機復帰する
            SSBLog.d("show badge at menu");

            // A cancelled sync is treated as unsynced: badge and error icon on, spinner off.
            errorMenuButton.setError(true);
            quickAction.setErrorItemIcon(R.id.menuPersonalInfoSync, true);
            quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, false);
            cancelPersonalInfoLoaders();
        } else if (quickAction.isCommonBookmarkList()) {
            // The refresh may still be connecting through the proxy task or already be fetching
            // the profile, so both are stopped.
            if (proxyConnectTask.isStarted()) {
                proxyConnectTask.cancel();
            }
            Loader loader = getSupportLoaderManager().getLoader(SSBConst.LOADER_ID_GET_USER_PROFILE);

            if (loader != null) {
                if (loader.cancelLoad()) {
                    SSBLog.d("cancel refresh loader for CommonBookmark");
                }
                getSupportLoaderManager().destroyLoader(loader.getId());
            }
            quickAction.setVisibleProgressBar(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Dialogs tied to the popup are dismissed before it closes on rotation. When a sync loader
        // was stopped while the menu list was showing, the badge is set because that sync never
        // finished.
        if(quickAction != null) {
            // クイックアクションを消す
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(DEFAULT_CONFIRM_DIALOG_TAG);
            if(fragment != null && fragment instanceof CommonDialogFragment) {
                Dialog dialog = ((CommonDialogFragment) fragment).getDialog();
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            fragment = fragmentManager.findFragmentByTag(SYNC_CONFIRM_DIALOG_TAG);
            if(fragment != null && fragment instanceof CommonDialogFragment) {
                Dialog dialog = ((CommonDialogFragment) fragment).getDialog();
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            fragment = fragmentManager.findFragmentByTag(DialogFragment_PersonalInfoSync.class.getSimpleName());
            if (fragment != null && fragment instanceof DialogFragment_PersonalInfoSync) {
                SSBLog.d("close personalInfo sync select item dialog");
                ((DialogFragment_PersonalInfoSync) fragment).dismiss();
            }

            if (cancelPersonalInfoLoaders() && quickAction.isMenuList()) {
                errorMenuButton.setError(true);
            }

            quickAction.close();

            fragment = fragmentManager.findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
            if (fragment != null && fragment instanceof EmptyDialogFragment) {
                SSBLog.d("close EmptyDialogFragment");
                ((EmptyDialogFragment) fragment).closeDialog();
            }
        }

        // super runs after the clean-up.
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Same behaviour as EditBookmarkClickListener, raising the other-activity flag through
	 * setOtherActivityStartFlag.
	 */
	public class EditPersonalBookmarkClickListener implements SSBQuickAction.OnEditPersonalBookmarkClickListener {
		public EditPersonalBookmarkClickListener() {}

		@Override
		public void onEditClick(View view, Object item) {
			SSBLog.d();
			Intent intent = new Intent(view.getContext(), Activity_PersonalBookmark.class);
			intent.putExtra(Activity_PersonalBookmark.ARG_KEY_INIT_ID, item.toString());
			Activity_Browser.this.setOtherActivityStartFlag();
			Activity_Browser.this.startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
			if(Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
				Activity_Browser.getQuickAction(Activity_Browser.this).close();
			}
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Set up before the isFinishing check, so it runs even when super.onCreate has already
		// finished the activity.
		DocViewer.setupApplicationSpecifics();

		// When super.onCreate already finished the activity, no layout or state is set up.
		if(isFinishing()) {
			SSBLog.d("Finishing");
			return;
		}

		setContentView(R.layout.activity_browser);

		initShortcuts();

		Toolbar toolbar = (Toolbar)findViewById(R.id.browser_toolbar);
		setSupportActionBar(toolbar);

		isTablet = getResources().getBoolean(R.bool.isTablet);

		// The favicon database is opened only on API 18 and below; onDestroy closes it under the
		// same bound.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			WebIconDatabase.getInstance().open(getDir("icons", Context.MODE_PRIVATE).getPath());
		}

		initViews(isTablet);

		// ショートカットURLを取得
		String shortcutUrl = takeShortcutUrl();

		Application application = getApplication();

		// 再生成時は接続中のアクセスポイントでSSGサーバーへ再接続
		int count = 0;
		// A recreated activity reconnects only when it was not started by a shortcut and an access
		// point is connected. count becomes 1, which later skips the start page and tab restore
		// and rebuilds the pager from the saved sections.
		if(savedInstanceState != null && shortcutUrl == null && application instanceof Application_SSB
				&& ((Application_SSB) application).getConnectedAccessPoint() != null) {
			Application_SSB app = (Application_SSB) application;
			if(reconnectObserver == null) {
				reconnectObserver = new PersonalInfoObserver();
				// The observer listens to both the proxy task and the WebAPI model, so it sees the
				// reconnect result and the profile fetched after it.
				proxyConnectTask.addObserver(reconnectObserver);
				WebAPIModelLocator.getInstance().getWebApiConnectModel().addObserver(reconnectObserver);
			}
			AccessPoint.SettingData data = app.getConnectedAccessPoint().getData();
			CommonSharedPreferences preferences = new CommonSharedPreferences(this);
			SSBLog.d("reconnect ssg server");
			SSGProxyConnectionInfo.ExecuteTask.reconnect(proxyConnectTask, preferences.isIgnoreVerify(), this, data,
					app.getSsgProxy(), preferences.getAccount(), preferences.getPassword(), data.getCertificate());
			count = 1;
		}

		if(savedInstanceState != null) {
			// Fragments left over for the saved tab sections are removed at once, so the new
			// adapter creates its own instead of finding stale ones under the same tags.
			ArrayList<TabSection> tabSections = savedInstanceState.getParcelableArrayList("tabSections");
			if(tabSections != null) {
				SSBLog.d("tab section size : " + tabSections.size());
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				for(TabSection section : tabSections) {
					if(section != null) {
						Fragment fragment = getSupportFragmentManager().findFragmentByTag(section.getFragmentTag());
						if(fragment != null) {
							SSBLog.d("remove fragment : " + fragment.getTag());
							transaction.remove(fragment);
						}
					}
				}
				transaction.commit();
				getSupportFragmentManager().executePendingTransactions();
			}

			if(getSupportFragmentManager().findFragmentByTag("HttpAuthDialog") != null) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("HttpAuthDialog");
				if(fragment instanceof DialogFragment) {
					((DialogFragment) fragment).dismiss();
				}
			}

			if(getSupportFragmentManager().findFragmentByTag("SslError_Dialog") != null) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("SslError_Dialog");
				if(fragment instanceof DialogFragment) {
					((DialogFragment) fragment).dismiss();
				}
			}

			// Thumbnails from before the recreation are dropped.
			if(application instanceof Application_SSB) {
				((Application_SSB) application).clearThumbnails();
			}

			Fragment progressFragment = getSupportFragmentManager().findFragmentByTag(FileDownloadTaskLoader.DL_PROGRESS_DIALOG_TAG);
			if(progressFragment != null && progressFragment instanceof ProgressDialogFragment) {
				SSBLog.d("ProgressDialogFragment dismiss.");
				((ProgressDialogFragment) progressFragment).dismiss();
			}

			// ダウンロード一覧に無いファイル(ダウンロード失敗分)を削除
			new Thread(new Runnable() {
				@Override
				public void run() {
					String downloadDirPath = DownloadUtils.getDownloadDirPath(Activity_Browser.this.getBaseContext());
					File[] files = new File(downloadDirPath).listFiles();
					List<DownloadItem> downloadItemList = new DownloadUtils(Activity_Browser.this.getBaseContext()).getDownloadItemList();
					if(files != null && files.length != downloadItemList.size()) {
						for(int i = files.length - 1; i >= 0; i--) {
							boolean found = false;
							for(DownloadItem item : downloadItemList) {
								if(item.getPath().equals(files[i].getPath())) {
									found = true;
									break;
								}
							}
							if(!found) {
								String name = files[i].getName();
								if(FileUtil.deleteFileAll(files[i])) {
									SSBLog.d("deleted files that failed to download.(%s)", name);
								}
							}
						}
					}
				}
			}).start();

			// When a shortcut started the activity, the lock fragment is removed at once.
			if(shortcutUrl != null) {
				Fragment lockFragment = getSupportFragmentManager().findFragmentByTag("LockFragment");
				if(lockFragment != null && lockFragment instanceof Fragment_Lock) {
					SSBLog.d("LockFragment removed");
					getSupportFragmentManager().beginTransaction().remove(lockFragment).commit();
					getSupportFragmentManager().executePendingTransactions();
				}
			}
		}

		String defaultUrl = null;
		boolean isQuickAccessSetting = false;
		// The start page is looked up only when not reconnecting. A quick access start page leaves
		// defaultUrl null; otherwise getStartPageUrl supplies it.
		if(count == 0 && application instanceof Application_SSB) {
			SSBLog.d("check start url");
			QuickAccess qa = new QuickAccess(this, ((Application_SSB) application).getConnectedAccessPointUID());
			isQuickAccessSetting = qa.getStartPageType_atLogin() == QuickAccess.StartPageType.QUICK_ACCESS;
			qa.initialize();
			// default url
			if(!isQuickAccessSetting) {
				defaultUrl = getStartPageUrl(qa);
			}
		}

		tabLayout = (BrowserTabLayout)findViewById(R.id.browser_tabLayout);
		ViewPager viewPager = (ViewPager)findViewById(R.id.browser_contentPager);
		// With 9 pages kept on each side of the current one, all 10 tabs allowed by MAX_TAB_COUNT
		// stay alive.
		viewPager.setOffscreenPageLimit(9);

		// A browser recreated while connected rebuilds the pages of its saved tabs.
		pagerAdapter = count == 1
				? new ContentPagerAdapter(this, getSupportFragmentManager(), savedInstanceState.<TabSection>getParcelableArrayList("tabSections"))
				: new ContentPagerAdapter(this, getSupportFragmentManager());
		pagerAdapter.setOnTabBrowserChangeListener(this);
		pagerAdapter.setOnFragmentRemoveListener(this);
		// WebViewスクロール停止時
		pagerAdapter.setOnWebViewScrollListener(new ContentPagerAdapter.OnWebViewScrollListener() {
			@Override
			public void onStopWebViewScroll() {
				// When scrolling stops with the app bar partly hidden, it snaps to the nearer end:
				// with a scroll range of 112 and an offset of -60, 60 is at least 56, so the bar
				// collapses.
				if(Activity_Browser.getPanelState(Activity_Browser.this) == SheetState.IDLE) {
					if(Math.abs(Activity_Browser.getCurrentTabIndex(Activity_Browser.this))
							>= (Activity_Browser.getAppBarLayout(Activity_Browser.this).getTotalScrollRange() / 2)) {
						Activity_Browser.getAppBarLayout(Activity_Browser.this).setExpanded(false, true);
					} else {
						Activity_Browser.getAppBarLayout(Activity_Browser.this).setExpanded(true, true);
					}
				}
			}
		});

		pagerAdapter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When a page gains focus, the address bar is refreshed if it is empty or shows a
				// different URL.
				if(hasFocus && v instanceof CopyOnlyWebView) {
					String url = Activity_Browser.this.getAddressText();
					if(url == null || url.isEmpty() || !url.equals(((CopyOnlyWebView)v).getUrl())) {
						Activity_Browser.this.updateAddressBar(((CopyOnlyWebView)v).getUrl());
					}
				}
			}
		});

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// When the last unselected position is now past the tab count, for example after
				// tabs were removed, it is reset to -1.
				if(Activity_Browser.getCurrentTabPosition(Activity_Browser.this)
						>= Activity_Browser.getTabLayout(Activity_Browser.this).getTabCount()) {
					Activity_Browser.setCurrentTabPosition(Activity_Browser.this, -1);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				Activity_Browser.setCurrentTabPosition(Activity_Browser.this, tab.getPosition());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// ショートカット用
		if(shortcutUrl != null) {
			// The shortcut URL becomes the URL of the first tab, or null with isQuickAccessSetting
			// set for a quick access tab.
			switch(ShortcutHelper.isEnableShortcutUrl(this, shortcutUrl)) {
				case ENABLE_SHORTCUT:
					switch (shortcutUrl) {
						// SSDの起動
						case "ssbpsc://SSD/":
							// SSD launches the external client, and the browser still opens its
							// default start page.
							launchSSDClient();
							shortcutUrl = defaultUrl;
							break;
						// Quick Access の起動
						case "ssbpsc://qa/":
							// The quick access shortcut forces a quick access first tab when the
							// start page setting would not give one.
							if(!isQuickAccessSetting) {
								shortcutUrl = null;
								isQuickAccessSetting = true;
							} else {
								shortcutUrl = defaultUrl;
							}
							break;
						// その他
						default:
							// Known shortcut ids map to their URL from extraHeaders and are never
							// shown as quick access; an unknown id falls back to the default URL.
							if (hasShortcut(shortcutUrl)) {
								shortcutUrl = getShortcutUrl(shortcutUrl);
								isQuickAccessSetting = false;
							} else {
								SSBLog.d("%s not found", defaultUrl == null ? "" : defaultUrl);
								// 該当アプリの無い場合defaultを表示
								shortcutUrl = defaultUrl;
							}
							break;
					}
					break;
				case DISABLE_SHORTCUT:
					switch(shortcutUrl) {
						case "ssbpsc://init/":
							SSBLog.d("sc cancel init");
							shortcutUrl = defaultUrl;
							break;
						default:
							// A disabled shortcut shows a toast and opens the default URL; the
							// init shortcut is dropped without a toast.
							showShortcutUnavailableToast(shortcutUrl);
							shortcutUrl = defaultUrl;
							break;
					}
					break;
				case NOT_SHORTCUT:
					switch(shortcutUrl) {
						case "ssbpsc://init/":
							SSBLog.d("sc cancel init");
							shortcutUrl = defaultUrl;
							break;
						default:
							// A URL that is not a shortcut loads as given, never as quick access.
							isQuickAccessSetting = false;
							break;
					}
					break;
				default:
					shortcutUrl = defaultUrl;
					break;
			}
		} else {
			shortcutUrl = defaultUrl;
		}

		boolean reset = false;
		if(count == 0) {
			// Not on the reconnect path. true means tabs were already restored, so no first page
			// is added. Otherwise one page is added: quick access or the chosen URL, recorded as
			// the first saved tab entry.
			reset = confirmRestoreTabs();
			// 復元不要の場合
			if(!reset) {
				restoreTabItems = new ArrayList<>();
				// Quick Access で表示
				if(isQuickAccessSetting) {
					reportQuickAccessShortcut();
					pagerAdapter.addQuickAccessPage();
					restoreTabItems.add(new RestoreTabItem("file:///android_asset/quickAccess/"));
				// URLで表示
				} else {
					pagerAdapter.addPage(shortcutUrl);
					restoreTabItems.add(new RestoreTabItem(shortcutUrl));
				}
				updateAddressBar(shortcutUrl);
			}
		}

		// The adapter is attached only after its first pages exist.
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setOnTabCloseClickListener(new BrowserTabLayout.OnTabCloseClickListener() {
			@Override
			public void onTabCloseClick(TabLayout.Tab tab) {
				// Removing a tab also removes its entry at the same position from the in-memory
				// list and from preferences. Closing the last tab clears both and opens a new one
				// through addNewTab.
				if(Activity_Browser.getPagerAdapter(Activity_Browser.this).getCount() > 1) {
					int position = tab.getPosition();
					Activity_Browser.getPagerAdapter(Activity_Browser.this).removePage(position);
					// restoreTabItemsにあれば削除
					if(Activity_Browser.getRestoreTabItems(Activity_Browser.this).size() > position) {
						Activity_Browser.getRestoreTabItems(Activity_Browser.this).remove(position);
					}
					// 復元情報からも削除する
					new CommonSharedPreferences(Activity_Browser.this).removeRestoreTabItemsAt(position);
				// 最後の場合
				} else {
					Activity_Browser.getPagerAdapter(Activity_Browser.this).removeAllPage();
					// restoreTabItemsもクリア
					Activity_Browser.getRestoreTabItems(Activity_Browser.this).clear();
					Activity_Browser.this.addNewTab();
				}

				// A close always leaves the tablet below the tab limit, so the new-tab button is
				// re-enabled.
				if(Activity_Browser.this.isTablet) {
					if(Activity_Browser.getNewTabButton(Activity_Browser.this) != null) {
						Activity_Browser.getNewTabButton(Activity_Browser.this).setEnabled(true);
					}
				}
			}
		});

		updateTabCount(tabLayout.getTabCount());

		// Tabs restored without a dialog reselect the saved tab position; a negative stored value
		// selects tab 0.
		if(reset) {
			firstLoad = true;
			int position = new CommonSharedPreferences(Activity_Browser.this).getSelectedTabPosition();
			if(position < 0) {
				position = 0;
			}
			tabLayout.selectAt(position);
		}

		// Brings back web storage removed by logout's deleteWebStorage.
		SSBUtils.restoreWebStorage(this);

		if(isTablet) {
			View tabletTmp = findViewById(R.id.browser_root_tablet);
			if (tabletTmp != null && tabletTmp instanceof FrameLayout) {
				FrameLayout frameLayout = (FrameLayout) tabletTmp;
				// The tablet root's foreground starts fully transparent; the quick action popup is
				// anchored on this view.
				if (frameLayout.getForeground() != null) {
					frameLayout.getForeground().setAlpha(0);
				}
			}
			quickAction = new SSBQuickAction(this, tabletTmp);
		}

		appBarLayout = (AppBarLayout)findViewById(R.id.browser_appBarLayout);

		if(appBarLayout != null) {
			appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
					// The offset listener stores the raw offset and the panel state: 0 is
					// EXPANDED, reaching the full range is CLOSED, anything between is IDLE.
					Activity_Browser.setCurrentTabIndex(Activity_Browser.this, verticalOffset);
					if (verticalOffset == 0) {
						Activity_Browser.setPanelState(Activity_Browser.this, SheetState.EXPANDED);
					} else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
						Activity_Browser.setPanelState(Activity_Browser.this, SheetState.CLOSED);
					} else {
						if (Activity_Browser.getPanelState(Activity_Browser.this) != SheetState.IDLE) {
							Activity_Browser.setPanelState(Activity_Browser.this, SheetState.IDLE);
						}
					}
				}
			});
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only reason 1 is acted on; other reasons are ignored.
				int reason = intent.getIntExtra(SSBConst.CHECK_LOGOUT_EXTRA_REASON, 0);
				if (reason == 1) {
					Activity_Browser.setScreenPolicy(Activity_Browser.this, (SSGPolicy) intent.getParcelableExtra(SSBConst.CHECK_LOGOUT_EXTRA_NEW_POLICY));
					if (Activity_Browser.getScreenPolicy(Activity_Browser.this) != null) {
						if (SSGPolicyUtil.isEnableProfileService(Activity_Browser.this)) {
							// When the profile service is enabled and a profile request is already
							// running, nothing new is started; otherwise doTask_Profile fetches
							// it, and update() compares the result with the received policy.
							if (WebAPIModelLocator.getInstance().getWebApiConnectModel().isStarted()) {
								return;
							}
							WebAPIModelLocator.getInstance().getWebApiConnectModel().doTask_Profile(Activity_Browser.this, Activity_Browser.this.getSupportLoaderManager(), SSGPolicyUtil.getProfileServicePort(Activity_Browser.this));
						} else {
							// Without the profile service, a forced logout runs with reason 1.
							if (SSGPolicyUtil.isExecForceLogout(Activity_Browser.this, Activity_Browser.getScreenPolicy(Activity_Browser.this), null)) {
								Activity_Browser.this.logoutWithReason(1);
							}
						}
					}
				}
			}
		};

		// 新規ではなく回転した場合は無視
		if(savedInstanceState == null) {
			if (application instanceof Application_SSB && getSupportFragmentManager().findFragmentByTag("LockFragment") == null) {
				Application_SSB app = (Application_SSB) application;
				// 接続可能時間警告
				if (!app.isShowConnectableTimeInfo() && app.getConnectableTimeInfo() != null) {
					Date date = app.getConnectableTimeInfo();
					long elapsedTime = checkConnectableMinute(date);
					// When checkConnectableMinute returns 10 or less, the message includes that
					// number of minutes; otherwise only the connectable end time, formatted as
					// HH:mm, is shown.
					String message = elapsedTime <= 10L
							? getString(R.string.msg_warning_connectale_time_limit, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date), elapsedTime)
							: getString(R.string.msg_warning_connectale_time, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
					CommonDialogFragment dialogFragment = CommonDialogFragment.newOkDialogInstance("", message);
					dialogFragment.setCancelable(false);
					dialogFragment.show(getSupportFragmentManager(), SSBLockActivity.DIALOG_TAG_WARNING_CONNECTABLE_TIME);
				}

				// 証明書有効期限警告
				if (!app.isShowClientCertExpMsg()) {
					AccessPoint accessPoint = app.getConnectedAccessPoint();
					// The certificate expiry warning depends on a flag of the connected access
					// point's settings and is skipped once the application has shown it.
					if (accessPoint != null && accessPoint.getData().isShowCertExpiredWarning()) {
						CommonDialogFragment dialogFragment = CommonDialogFragment.newOkDialogInstance(R.string.warning, R.string.msg_warning_certificateExpired);
						dialogFragment.setCancelable(false);
						dialogFragment.show(getSupportFragmentManager(), SSBLockActivity.DIALOG_TAG_WARNING_CIRT_EXPIRED);
					}
				}

				AccessPoint connectedAccessPoint = app.getConnectedAccessPoint();
				// isSynced is null when no access point is connected or no sync state was stored.
				// The badge is restored from it only while no WebAPIConnection is running, and an
				// unsynced state also shows a long toast.
				Boolean isSynced = connectedAccessPoint != null ? connectedAccessPoint.isSyncedPersonalInfo() : null;
				if (isSynced != null) {
					WebAPIConnection conn = WebAPIConnection.getInstance();
					if (!conn.isStarted()) {
						errorMenuButton.setError(!isSynced);
						if (!isSynced) {
							// エラー
							Toast.makeText(this, R.string.msg_personalInfoSync_failed, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}

		// The logout-check receiver is registered last and unregistered in onDestroy.
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(SSBConst.CHECK_LOGOUT_INTENT_ACTION));
		// false applies the lock-toolbar setting without asking for a new layout.
		setToolbarScrollBehavior(false);
    }

	@Override
	public void onDestroy() {
		// The receiver and the shortcut helper are released before super.onDestroy, and on API 18
		// and below the favicon database is closed.
		if (localBroadcastManager != null)
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
		releaseShortcutHelper();
		if (Build.VERSION.SDK_INT <= 18)
			WebIconDatabase.getInstance().close();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent without a shortcut URL is ignored.
		String url = takeShortcutUrl();
		if (url == null)
			return;

		Application_SSB app = null;
		if (getApplication() instanceof Application_SSB)
			app = (Application_SSB) getApplication();

		// The lock fragment is removed at once so the shortcut target is not covered.
		Fragment lockFragment = getSupportFragmentManager().findFragmentByTag("LockFragment");
		if (lockFragment != null && lockFragment instanceof Fragment_Lock) {
			SSBLog.d("LockFragment removed");
			getSupportFragmentManager().beginTransaction().remove(lockFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
		}

		// The init shortcut removes all pages, rebuilds the browser and consumes the pending init
		// flag without loading any shortcut.
		if (url.equals("ssbpsc://init/")) {
			pagerAdapter.removeAllPage();
			resetBrowser();
			takeShortcutInitBrowserFlag();
			return;
		}

		// A pending init flag rebuilds the browser before the shortcut is handled.
		if (takeShortcutInitBrowserFlag())
			resetBrowser();

		// a single blank tab is reused; otherwise the shortcut opens in a new tab
		boolean isBlank;
		boolean openInNewTab;
		if (pagerAdapter.getCount() == 1) {
			String currentAddress = pagerAdapter.getCurrentWebViewAddress();
			SSBLog.d("current url : %s", currentAddress != null ? currentAddress : "null");
			// With one tab, a null, empty or blank address counts as blank. A blank tab or the
			// quick access page is reused; any other single tab, or more than one tab, opens the
			// shortcut in a new tab.
			isBlank = currentAddress == null || currentAddress.isEmpty()
					|| currentAddress.equals(getString(R.string.addressBlank));
			openInNewTab = !isBlank && !currentAddress.equals("file:///android_asset/quickAccess/");
		} else {
			isBlank = false;
			openInNewTab = true;
		}

		switch (ShortcutHelper.isEnableShortcutUrl(this, url)) {
			case ENABLE_SHORTCUT:
				if (url.equals("ssbpsc://SSD/")) {
					launchSSDClient();
					break;
				}
				if (url.equals("ssbpsc://qa/")) {
					// For a quick access shortcut that needs a new tab, phones first store a
					// thumbnail of the current tab, as addNewTab2 does, and then addNewTab opens
					// the tab as its start page setting chooses.
					if (openInNewTab) {
						if (!isTablet) {
							int position = tabLayout.getSelectedTabPosition();
							Fragment current = getSupportFragmentManager()
									.findFragmentByTag(pagerAdapter.getCurrentSection().getFragmentTag());
							if (current != null && current instanceof CopyOnlyWebViewFragment) {
								CopyOnlyWebViewFragment webFragment = (CopyOnlyWebViewFragment) current;
								Bitmap screenShot = BlurBuilder.getScreenShot(webFragment.getCopyOnlyWebView());
								if (screenShot != null && getApplication() instanceof Application_SSB) {
									Bitmap thumbnail = Fragment_Thumbnail.createThumbnail(screenShot);
									WebView wv = webFragment.getCopyOnlyWebView();
									ThumbnailItem item = new ThumbnailItem(thumbnail, position);
									item.setTitle(wv.getTitle());
									item.setAddress(wv.getUrl());
									((Application_SSB) getApplication()).setThumbnail(position, item);
								}
							} else if (getApplication() instanceof Application_SSB) {
								ThumbnailItem item = new ThumbnailItem(null, position);
								item.setTitle(pagerAdapter.getCurrentSection().getTitle());
								((Application_SSB) getApplication()).setThumbnail(position, item);
							}
						}
						addNewTab();
					} else if (isBlank) {
						if (app != null)
							app.clearThumbnails();
						pagerAdapter.removeAllPage();
						addNewTab();
					} else {
						// The current tab already shows quick access, so it is only refreshed.
						updateQuickAccessPage();
					}
					break;
				}
				if (hasShortcut(url)) {
					// Known shortcut ids load their mapped URL; unknown ids are only logged.
					loadUrl(getShortcutUrl(url), openInNewTab);
					break;
				}
				SSBLog.d("%s not found", url);
				break;

			case DISABLE_SHORTCUT:
				showShortcutUnavailableToast(url);
				break;

			case NOT_SHORTCUT:
				// A plain URL loads as given, in a new tab or the reused one.
				loadUrl(url, openInNewTab);
				break;

			default:
				break;
		}
	}

	@Override
	public void onProgressDialogShow(DialogInterface dialogInterface) {
		SSBLog.d();
		// The Open button stays disabled while progress is below the maximum.
		ProgressDialog pd = (ProgressDialog) dialogInterface;
		Button nButton = pd.getButton(DialogInterface.BUTTON_POSITIVE);
		if (nButton != null && pd.getProgress() < pd.getMax())
			nButton.setEnabled(false);
	}

	// ProgressDialog result
	@Override
	public void onProgressDialogSucceeded(int requestCode, int result, Bundle args, Object data) {
		// Open was pressed. Folders and archives go to the download screen only when the type is
		// ZIP and the file is a zip, and other kinds in that branch do nothing. Files the browser
		// can show load in the current tab; the rest open in an external viewer.
		if (result == DialogInterface.BUTTON_POSITIVE) {
			if (data != null && data instanceof DownloadItem) {
				DownloadItem item = (DownloadItem) data;
				SSBLog.d("Open download file.(%s)", item.getName());
				DownloadItem.Type type = item.getType();
				if (type == DownloadItem.Type.FOLDER || type == DownloadItem.Type.ZIP || item.isZipFile()) {
					if (type == DownloadItem.Type.ZIP && item.isZipFile()) {
						// ZIP
						if (getResources().getBoolean(R.bool.isTablet))
								setOtherActivityStartFlag();
						Intent i = new Intent(this, Activity_Download.class);
						i.putExtra(Activity_Download.ARG_KEY_START_ITEM, item);
						startActivityForResult(i, REQUEST_DOWNLOAD);
					}

				} else {
					final DownloadUtils utils = new DownloadUtils(this);
					if (utils.checkShowingInBrowser(item.getName())) {
						loadUrl("file://" + item.getPath(), false);
						// Returns before the blank-tab check below, since the file is now loading
						// in this tab.
						return;
					}

					DownloadUtils.showAtViewer(this, item);
				}
			}
		} else if (result == DialogInterface.BUTTON_NEGATIVE) {
			SSBLog.d("download progress dialog click cancel");
			// Cancel stops the file download loader when it exists; a failed cancel is not logged.
			if (getSupportLoaderManager().getLoader(SSBConst.LOADER_ID_FILE_DOWNLOAD) != null
					&& getSupportLoaderManager().getLoader(SSBConst.LOADER_ID_FILE_DOWNLOAD).cancelLoad())
				SSBLog.d("download cancel");
		}

		if (pagerAdapter.getCurrentWebView() != null) {
			WebView wv = pagerAdapter.getCurrentWebView();
			// A tab that opened only to start the download has no URL, the blank address or no
			// original URL. It goes back in history when it can; otherwise
			// emptyCurrentBrowserCloseOrBack closes the last unselected tab.
			if (wv.getUrl() == null
					|| wv.getUrl().equals(getString(R.string.addressBlank))
					|| wv.getOriginalUrl() == null) {
				emptyCurrentBrowserCloseOrBack(wv.canGoBack());
			}
		}

	}

	@Override
	public boolean onUnlocked() {
		super.onUnlocked();

		if (getApplication() instanceof Application_SSB) {
			Application_SSB app = (Application_SSB) getApplication();
			// A browser init requested while locked runs once the screen is unlocked.
			if (app.getInitBrowserFlag()) {
				app.resetInitBrowserFlag();
				resetBrowser();
			}
		}

		// An existing restore dialog is shown again if its dialog is still showing. Otherwise,
		// when the application says one is pending, a new dialog is created, for example after
		// confirmRestoreTabs skipped it under the lock screen.
		if (getSupportFragmentManager().findFragmentByTag("DialogTag_confirmRestoreTabs") != null) {
			Fragment dialog = getSupportFragmentManager().findFragmentByTag("DialogTag_confirmRestoreTabs");
			if (dialog instanceof DialogFragment) {
				if (((DialogFragment) dialog).getDialog() != null && ((DialogFragment) dialog).getDialog().isShowing()) {
					((DialogFragment) dialog).getDialog().show();
				}
			}
		} else if (getApplication() instanceof Application_SSB) {
			if (((Application_SSB) getApplication()).isShowRestoreTabDialog()) {
				DialogFragment dialog = CommonDialogFragment.newDialogInstance(0
						, R.string.msg_tabRestoreConfirm, R.string.restore, android.R.string.cancel);
				dialog.setCancelable(false);
				dialog.show(getSupportFragmentManager(), "DialogTag_confirmRestoreTabs");
			}
		}

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The saved tab list is loaded once, unless already set.
		if (restoreTabItems == null) {
			SSBLog.d("get displayed urls form sharedPreference");
			CommonSharedPreferences pref = new CommonSharedPreferences(this);
			restoreTabItems = pref.getRestoreTabItems();
		}
		WebAPIModelLocator.getInstance().getWebApiConnectModel().addObserver(this);

		// onStop removed every observer. When a reconnect finished meanwhile, the observer is
		// attached to the WebAPI model again and the missed socket error and result events are
		// replayed by calling update directly.
		if (reconnectObserver != null && reconnectObserver.reconnecting
				&& !proxyConnectTask.isStarted()) {
			SSBLog.d("Reconnect Task has already finished.");
			reconnectObserver.reconnecting = false;
			WebAPIModelLocator.getInstance().getWebApiConnectModel().addObserver(reconnectObserver);
			reconnectObserver.update(null, SSGProxyConnectTask.Event.SSG_SOCKET_ERROR_CHANGED);
			if (proxyConnectTask.hasResult())
				reconnectObserver.update(null, SSGProxyConnectTask.Event.SSG_SET_RESULT);
		}


		return;
	}

	@Override
	public void onStop() {
		// All proxy task observers are removed, including those added by the reconnect and by the
		// refresh; onStart replays what the reconnect observer missed.
		proxyConnectTask.deleteObservers();
		WebAPIModelLocator.getInstance().getWebApiConnectModel().deleteObserver(this);
		if (reconnectObserver != null) {
			WebAPIModelLocator.getInstance().getWebApiConnectModel().deleteObserver(reconnectObserver);
		}

		super.onStop();

		return;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getApplication() instanceof Application_SSB) {
			AccessPoint connectedAp = ((Application_SSB) getApplication()).getConnectedAccessPoint();
			if (connectedAp != null) {
				Boolean isSynced = connectedAp.isSyncedPersonalInfo();
				// The badge follows the stored sync state only while no WebAPIConnection is
				// running, because a running connection sets it itself through update().
				if (isSynced != null && !WebAPIConnection.getInstance().isStarted()) {
					SSBLog.d("setError (%b)", !isSynced);
					setMenuError(!isSynced);
				}
			}
		}

		return;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Tablets only: dialogs tied to the popup are closed, sync loaders are cancelled, the
		// badge is set when the menu list lost a sync, and the popup closes.
		if (isTablet && quickAction != null) {
			// dialog with a text view
			Fragment f = getSupportFragmentManager().findFragmentByTag("urlSubDialog");
			if (f != null && f instanceof DialogFragment) {
				Dialog dialog = ((DialogFragment) f).getDialog();
				// getDialog() is used without a null check here, unlike onConfigurationChanged.
				if (dialog.isShowing())
					dialog.dismiss();
			}

			// PersonalInfo Dialog
			String dtag = DialogFragment_PersonalInfoSync.class.getSimpleName();
			f = getSupportFragmentManager().findFragmentByTag(dtag);
			if (f != null && f instanceof DialogFragment_PersonalInfoSync)
				((DialogFragment_PersonalInfoSync) f).dismiss();

			dtag = EmptyDialogFragment.class.getSimpleName();
			f = getSupportFragmentManager().findFragmentByTag(dtag);
			if (f != null && f instanceof EmptyDialogFragment)
				((EmptyDialogFragment) f).closeDialog();
			// ---

			if (cancelPersonalInfoLoaders() && quickAction.isMenuList())
				errorMenuButton.setError(true);

			quickAction.close();
		}

		return;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Focus moves from the address bar to the current page before state is saved.
		if (addressBarView.isFocused()) {
			WebView wv = (CopyOnlyWebView) pagerAdapter.getCurrentWebView();
			if (wv != null)
				wv.requestFocus();
		}

		// onCreate reads the sections back to remove stale fragments, and on the reconnect path to
		// rebuild the adapter.
		outState.putParcelableArrayList("tabSections", pagerAdapter.getSections());

		super.onSaveInstanceState(outState);

		return;
	}

	@Override // from OnTabBrowserChangeListener
	public void onTabBrowserChanged(int position, String section, String address, int progress, boolean hasPrevious, boolean hasNext) {
		SSBLog.d(section + "(" + position + ")");

		// While firstLoad is set, each selected tab is saved as the tab to reselect on restore.
		if (firstLoad) {
			CommonSharedPreferences pref = new CommonSharedPreferences(this);
			pref.setSelectedTabPosition(position);
		}

		CopyOnlyWebView cwv = (CopyOnlyWebView) pagerAdapter.getCurrentWebView();
		// A quick access page is reloaded through the adapter with the cached HTML info and the
		// result is stored back; the method then returns, so progress, buttons and address bar are
		// not updated for it.
		if (cwv != null && cwv.equalQABaseURL() && getApplication() instanceof Application_SSB) {
			Application_SSB app = (Application_SSB) getApplication();

			QuickAccessHtmlInfo qaData = app.getQuickAccessHtmlInfo();
			qaData = pagerAdapter.reloadQuickAccessPage_forTabChanged(qaData, app.getConnectedAccessPointUID());
			((Application_SSB) getApplication()).setQuickAccessHtmlInfo(qaData);
			return;
		}

		updateProgress(progress);
		backButton.setEnabled(hasPrevious);
		forwardButton.setEnabled(hasNext);
		updateAddressBar(address);

		if (cwv != null) {
			cwv.requestFocus();
		}
	}

	@Override // from OnHttpsTouchListener
	public void onHttpsTouch(AddressBarView.SSLState sslState, SslError sslError) {
		SSBLog.d();
		SslCertificate cert = pagerAdapter.getCertificate();
		// With no certificate on the current page nothing is shown.
		if (cert == null) {
			SSBLog.v("SslCertificate is null");
			return;
		}

		String url = addressBarView.getHostOnly();
		boolean isSSLNoError = !addressBarView.isContainsSslError();
		// The SSL info dialog shows the host, whether the address bar has an SSL error, the
		// issuer's common name and the subject's common name.
		SSLInfo sslInfo = new SSLInfo(url, isSSLNoError);
		sslInfo.setIssuedBy(cert.getIssuedBy().getCName());
		sslInfo.setCN(cert.getIssuedTo().getCName());

		DialogFragment_SSLInfo
			.newInstance(sslInfo)
			.show(getSupportFragmentManager(), "SSL_info")
			;
		return;
	}

	@Override // from OnReloadClickListener
	public void onReloadClick(boolean active) {
		SSBLog.d();
		WebView active_view = getWebView(pagerAdapter.getCurrentPosition());
		if (active_view != null) {
			// active true reloads the current page, false stops loading.
			if (active)
				active_view.reload();
			else
				active_view.stopLoading();
		}
	}

	@Override // from CommonDialogInterface.onItemClickListener
	public void onDialogItemClick(int fragmentId, String tag, Dialog dialog, String itemText, int position) {
		// Handles the long-press list dialog from AddressBarLongClickListener. The dialog value is
		// a String URL, a PassItem, or a Bundle marking a sub code; any other value, or no URL,
		// does nothing.
		Fragment f = getSupportFragmentManager().findFragmentByTag("urlSubDialog");
		if (f == null || !(f instanceof CommonDialogFragment)) {
			return;
		}

		Object value = ((CommonDialogFragment) f).getValue();
		String url = null;
		boolean isSubCode = false;
		if (value instanceof String)
			url = (String) value;
		else if (value instanceof PassItem)
			url = ((PassItem) value).form_v1.getURL();
		else if (value instanceof Bundle) {
			url = ((Bundle) value).getString(SSBConst.EXTRA_URL);
			isSubCode = ((Bundle) value).getBoolean(SSBConst.EXTRA_IS_SUB_CODE, false);
		}

		if (url == null)
			return;

		// Position 0 opens the item in a new tab and closes the popup; position 1 copies the URL.
		// These are the list's two items.
		switch (position) {
			case 0:
				if (!isSubCode)
					loadUrl(url, true);
				else
					loadSubCode(true);

				if (quickAction != null)
					quickAction.close();
				break;

			case 1:
				SSBUtils.copyUrlToClipBoard(this, url);
				break;

			case 2:
			default:
				break;
		}

	}

	@Override
	public void onDialogButtonClick(int fregmentId, String tag, Dialog dialog, int which) {
		super.onDialogButtonClick(fregmentId, tag, dialog, which);

		// Declining the restore puts the current session's list into preferences; accepting
		// restores and selects the saved tab, or tab 0 when negative. Both set firstLoad and clear
		// the pending flag.
		if (tag.equals("DialogTag_confirmRestoreTabs")) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				firstLoad = true;
				CommonSharedPreferences pref = new CommonSharedPreferences(this);
				pref.setRestoreTabItems(restoreTabItems);
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				restoreTabs();
				firstLoad = true;
				CommonSharedPreferences pref = new CommonSharedPreferences(this);
				int tab = pref.getSelectedTabPosition();
				tabLayout.selectAt((tab < 0) ? 0 : tab);
			}

			if (getApplication() instanceof Application_SSB)
				((Application_SSB) getApplication()).clearShowRestoreTabDialog();

		} else if (tag.equals("logoutDialog")) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ssbLogout();
			}
		} else if (tag.equals("syncConfirmDialog")) {
			// Cancel on the sync retry dialog keeps the error marks; retry runs the sync again.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				if (quickAction != null)
					quickAction.setErrorItemIcon(R.id.menuPersonalInfoSync, true);
				errorMenuButton.setError(true);
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				syncPersonalInfo();
			}
		}
	}

	@Override
	public void onPersonalInfoSyncSelected(View anchor, @IdRes int resId) {
		SSBLog.d();
		// The wait dialog shown here is closed by the posted runnable of whichever path runs.
		new EmptyDialogFragment()
				.show(getSupportFragmentManager(), EmptyDialogFragment.class.getSimpleName());
		switch(resId) {
			case R.id.personalInfoSync_download:
				downloadPersonalInfo();
				break;
			case R.id.personalInfoSync_integrate:
				downloadPersonalBookmark();
				break;
			case R.id.personalInfoSync_upload:
				uploadPersonalInfo();
				break;
		}
	}

	@Override
	public void onPersonalInfoSyncCancel(View anchor) {
		SSBLog.d();
		// Cancelling the sync choice counts as unsynced, so the badge and item icon show the
		// error.
		errorMenuButton.setError(true);
		if (quickAction != null)
			quickAction.setErrorItemIcon(R.id.menuPersonalInfoSync, true);
	}

	public void openNewTab(Message resultMsg) {
		// Creates the target WebView for a page that opens a new window. Below 10 tabs it is a new
		// tab's WebView. At the limit a temporary WebView is used that passes http, https and the
		// listed app-scheme requests to loadUrl in a new tab and destroys itself when its page
		// starts or finishes.
		SSBLog.d();

		saveThumbnail(pagerAdapter.getCurrentPosition());

		int tabCount = tabLayout.getTabCount();
		WebView newWebView;

		if (tabCount < 10) {
			// add a page
			int newIndex = pagerAdapter.addPage();

			// switch to added page
			tabLayout.selectAt(newIndex);
			// The count label is updated after the new tab is selected.
			updateTabCount(tabLayout.getTabCount());

			newWebView = pagerAdapter.getCurrentWebView();

            if (isTablet) {
                if (newTabButton != null) {
                    // The tablet new-tab button is disabled once the new tab brings the count to
                    // 10.
                    if (tabLayout.getTabCount() == 10) {
                        newTabButton.setEnabled(false);
                    }
                }
            }

		} else {
			// use temp webView
			newWebView = new WebView(this);
			newWebView.setWebViewClient(new WebViewClient(){
				//ページの読み込みが終了した時に呼ばれます。
				@Override
				public void onPageFinished(WebView webview, String s) {
					webview.destroy();
				}

				//ページの読み込みを開始した時に呼ばれます。
				@Override
				public void onPageStarted(WebView webview, String s, Bitmap bitmap) {
					// 読み込み停止とインスタンス破棄
					webview.stopLoading();
					webview.destroy();
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					SSBLog.t(url);
					String[] UrlStarts = {
							"http:",
							"https:",
							"ssg+http:",
							"ssg+https:",
							"com050voip://",
							"com050voipbiz://",
							"mobilechoice://",
							"ciscotel://",
							"smartalk://",
							"skype://",
							"rakutendenwa://"
					};

					boolean listed = false;
					for (String schame : UrlStarts) {
						if (url.startsWith(schame)) {
							listed = true;
							break;
						}
					}

					// shouldInterceptRequest is called off the UI thread, so the load is posted
					// with runOnUiThread.
					if (listed) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadUrl(url, Boolean.TRUE);
							}
						});
					}
					return super.shouldInterceptRequest(view, url);
				}
			});
		}

		// show tab
		if (appBarLayout != null) {
			appBarLayout.setExpanded(true, true);
		}

		// bind new webView
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		if (transport != null) {
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
		}

	}

	public final void initShortcuts() {
		// Shortcut support starts only on API 25 and above: shortcuts are generated, locale
		// changes are watched and extraHeaders is filled with the enabled shortcut URLs.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)) {
			if (shortcutHelper == null) {
				shortcutHelper = new ShortcutHelper(this);
			}

			shortcutHelper.generate(false);
			shortcutHelper.registerLocaleChange();
			shortcutHelper.convertEnableShortcutUrl(extraHeaders);
		}
	}

    public void progressChange(String sectionID, int newProgress) {
        SSBLog.d();
        // Only the shown tab moves the progress bar.
        if (pagerAdapter.getCurrentSection().getID().equals(sectionID)) {
            updateProgress(newProgress);
        }
    }

	public final String getAddressText() {
		return addressBarView.getText();
	}

    public final String getShortcutUrl(String orig) {
		// Null for ids with no entry.
		if (extraHeaders.containsKey(orig)) {
			return extraHeaders.get(orig);
		}

		return null;
	}

	public void reportURL(String url) {
        // Reports the first shortcut whose URL equals the loaded URL or the URL with its default
        // port: with a mapped http URL that has ":80" and a loaded URL without a port,
        // addDefaultPort makes them match.
        if (shortcutHelper != null) {
			if (url != null && !url.isEmpty()) {
				String urlWithPort = addDefaultPort(url);
				for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
					if (entry.getValue() != null && !entry.getValue().isEmpty() &&
							(entry.getValue().equals(url) ||
									(urlWithPort != null && entry.getValue().equals(urlWithPort)))) {
						shortcutHelper.reportShortcutUsed(entry.getKey());
						break;
					}
				}
			}
        }
	}

	public final AddressBarView.SSLState updateSslState(String url) {
		AddressBarView.SSLState state = AddressBarView.SSLState.NONE;

		// NONE unless the shown address starts with https and differs from url. An https address
		// is then INVALID when the bar has an SSL error, otherwise VALID.
		if (getAddressText().startsWith("https") && !(getAddressText()).equals(url)) {
			if (addressBarView.isContainsSslError()) {
				state = AddressBarView.SSLState.INVALID;
			} else {
				state = AddressBarView.SSLState.VALID;
			}
		}

		addressBarView.setSslState(state);

        return state;
	}

	public void setMenuError(boolean isError) {
	    errorMenuButton.setError(isError);
    }

    public void setOtherActivityStartFlag() {
        mOtherActivityStarted = true;
    }

	public void setSslErrorInvalid(String URL, String tabId) {
        // The address text is updated without recomputing the SSL state, so the INVALID set on the
        // next line is not overwritten.
        if (pagerAdapter.isVisible(tabId)) {
            updateAddressText(URL, false);
            addressBarView.setSslState(AddressBarView.SSLState.INVALID);
        }
	}

	public void setTapHomeButton(boolean isTapHomeButton) {
        this.isTapHomeButton = isTapHomeButton;
    }

    public void showBrowserAuth() {
        // Tablets click the bookmark button to open the popup and then switch it to the browser
        // auth list; phones open the bookmark screen at that category's ordinal.
        if (isTablet) {
            if (bookmarkButton != null) {
                bookmarkButton.performClick();
                if (quickAction != null) {
                    quickAction.updateBrowserAuthQuickActionList();
                }
            }
        } else {
            Intent intent = new Intent(Activity_Browser.this, Activity_Bookmark.class);
            intent.putExtra(Activity_Bookmark.ARG_KEY_START_CATEGORY, Activity_Bookmark.CATEGORY.BROWSER_AUTH.ordinal());
            startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
        }
    }

    public void showCommonBookmark() {
        if (isTablet) {
            if (bookmarkButton != null) {
                bookmarkButton.performClick();
                if (quickAction != null) {
                    quickAction.updateCommonBookmarkQuickActionList();
                }
            }
        } else {
            Intent intent = new Intent(Activity_Browser.this, Activity_Bookmark.class);
            intent.putExtra(Activity_Bookmark.ARG_KEY_START_CATEGORY, Activity_Bookmark.CATEGORY.COMMON_BOOKMARK.ordinal());
            startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
        }
    }

    public void showPersonalBookmark() {
        if (isTablet) {
            if (bookmarkButton != null) {
                bookmarkButton.performClick();
                if (quickAction != null) {
                    quickAction.updatePersonalBookmarkQuickActionList();
                }
            }
        } else {
            Intent intent = new Intent(Activity_Browser.this, Activity_Bookmark.class);
            intent.putExtra(Activity_Bookmark.ARG_KEY_START_CATEGORY, Activity_Bookmark.CATEGORY.PERSONAL_BOOKMARK.ordinal());
            startActivityForResult(intent, SSBConst.REQUEST_CODE_BOOKMARK);
        }
    }

    @Override
    public void ssbForceLogout() {
        // Both proxy observers are detached and cleared before the base logout, so late proxy
        // events cannot reach this activity.
        if (reconnectObserver != null) {
            SSBLog.d("delete Observer (mReConnectObserver)");
            proxyConnectTask.deleteObserver(reconnectObserver);
            reconnectObserver = null;
        }

        if (proxyObserver != null) {
            SSBLog.d("delete Observer (mRefreshCommonBookmarkObserver)");
            proxyConnectTask.deleteObserver(proxyObserver);
            proxyObserver = null;
        }

        super.ssbForceLogout();
    }

    public final String getStartPageUrl(QuickAccess quickAccess) {
	    SSBLog.d();
		// A shortcut URL from the intent comes first. Otherwise, on Application_SSB, the quick
		// access HTML or the portal address is used depending on the login start page type, with
		// the policy's portal address as fallback. Other application types read the portal from
		// the stored access point.
		String startPageUrl = null;

        if (getApplication() instanceof Application_SSB) {
            String url = takeShortcutUrl();
            if (url != null) {
                SSBLog.d("OpenUrlFromIntent");
                SSBLog.t(url);
                startPageUrl = url;
            } else {
                if (quickAccess != null) {
                    QuickAccess.StartPageType pageType = quickAccess.getStartPageType_atLogin();
                    switch (pageType) {
                        case QUICK_ACCESS:
                            quickAccess.initialize();
                            QuickAccessHtmlInfo info = quickAccess.getHtmlCode();
                            if (info != null) {
                                startPageUrl = info.getHtmlCode();
                            }
                            break;
                        case PORTAL_SITE:
                            startPageUrl = SSGPolicyUtil.getPortalAddress(this);
                            if (startPageUrl == null) {
                                // When SSGPolicyUtil gives no portal address, the address in the
                                // application's SSG policy is used.
                                startPageUrl = ((Application_SSB)getApplication()).getSSGPolicy().getPortalAddress();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            AccessPointSharedPreferences preferences = new AccessPointSharedPreferences(this);
            AccessPoint accessPoint = preferences.getConnectedAccessPoint();
            if (accessPoint != null && accessPoint.getData() != null) {
                SSGPolicy policy = accessPoint.getData().getSSGPolicy();
                startPageUrl = SSGPolicyUtil.getPortalAddress(policy);
            }
        }
        return startPageUrl;

	}

    // Tab Change

	public void titleChanged(String tabId, final String title) {
		// Updates the section title and tab title. The saved entry at the same position gets the
		// title, but is stored only when the shown page has no INVALID SSL state.
		int index = pagerAdapter.getPosition(tabId);
		SSBLog.d("#" + index);
		if (index >= 0) {
			pagerAdapter.setSectionTitleAt(index, title);

			tabLayout.setTitle(index, title);
			// update tab-thumbnail title
			if (restoreTabItems.size() > index) {
				RestoreTabItem item = restoreTabItems.get(index);
				if (item != null) {
					item.setTitle(title);

					// sslErrorがある場合には保存しない。
					if (addressBarView.getSslState() != AddressBarView.SSLState.INVALID) {
						restoreTabItems.set(index, item);
						saveRestoreTabs(restoreTabItems);
					}
				}
			}
		}
	}

	public final void focusBrowser() {
		pagerAdapter.requestFocusToBrowser();
	}

    @Override
    public void update(Observable observable, Object argument) {
        // super runs first. WebAPI events are ignored while a common bookmark refresh is under
        // way. A finished profile GET forces a logout with reason 1 when either policy is non-null
        // and isExecForceLogout agrees.
        super.update(observable, argument);
        if (argument instanceof WebAPIConnect.WebApiConnect_Event) {
            SSBLog.d("Web Api connect event (" + argument.toString() + ")");
            if (proxyObserver != null) {
                SSBLog.d("from CommonBM update");
            } else {
                WebAPIConnectLoaderModel webApiConnectModel = WebAPIModelLocator.getInstance().getWebApiConnectModel();
                switch ((WebAPIConnect.WebApiConnect_Event) argument) {
                    case FINISH_GET:
                        switch (webApiConnectModel.getApiType()) {
                            case PROFILE: {
                                SSGPolicy newPolicy = null;
                                WebAPIConnect_ResultData result = webApiConnectModel.getResult();
                                // A failed profile result leaves newPolicy null, so only the
                                // broadcast policy takes part in the check.
                                if (result.isSuccess()) {
                                    newPolicy = new SSGPolicy(result.getResponseData());
                                }
                                // force logout when the received profile requires it
                                if ((ssgPolicy != null || newPolicy != null)
                                        && SSGPolicyUtil.isExecForceLogout(getBaseContext(), ssgPolicy, newPolicy)) {
                                    logoutWithReason(1);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (argument instanceof WebAPIConnection.PersonalInfoSyncResultData) {
            // Sync results only change the badge: success clears it, while failure or newer server
            // data sets it. Both are posted with runOnUiThread because the caller's thread is not
            // known here.
            switch (((WebAPIConnection.PersonalInfoSyncResultData) argument).getResultState()) {
                case SUCCESS:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMenuError(false);
                        }
                    });
                    break;
                case FAILED:
                case LATEST_IN_SERVER:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMenuError(true);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    public void updateQuickAccessPage() {
	    SSBLog.d();
		if (getApplication() instanceof Application_SSB) {
			Application_SSB app = (Application_SSB)getApplication();
			// The page is rebuilt only while connected and when QuickAccess reports an update is
			// due. The cached HTML info is replaced, and the address bar is cleared when new HTML
			// was produced.
			if (app.isConnected() && QuickAccess.hasUpdateRequired(this, app.getConnectedAccessPointUID())) {
				QuickAccessHtmlInfo baseHtml = ((Application_SSB)getApplication()).getQuickAccessHtmlInfo();
				QuickAccessHtmlInfo html = pagerAdapter.updateQuickAccessPage(
						baseHtml, ((Application_SSB)getApplication()).getConnectedAccessPointUID());
				((Application_SSB)getApplication()).setQuickAccessHtmlInfo(html);
				if (html != null) {
					updateAddressBar("");
				}
			}
		}
	}

	public final void resetBrowser() {
		// Resets the browser and rebuilds its start tab.
		resetBrowserState(false);
	}

	public final void resetBrowserState(boolean emptyCache) {
	    SSBLog.d();

		// Only the current tab's WebView data is cleared; thumbnails, the list cleared below,
		// shared files and client certificate choices go for every tab.
		WebView webView = pagerAdapter.getCurrentWebView();
		if (webView != null && webView instanceof CopyOnlyWebView) {
			((CopyOnlyWebView) webView).clearData(true);
		}

		if (getApplication() instanceof Application_SSB) {
			((Application_SSB) getApplication()).clearThumbnails();
		}

		mExecPassURLList.clear();
		FileUtil.removeShareFolder(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.clearClientCertPreferences(null);
			mCertHostMap.clear();
		}

		// true stops after the data is cleared and keeps the open tabs.
		if (emptyCache) {
			return;
		}
		pagerAdapter.removeAllPage();

        // QuickAccess
        boolean isQuickAccess = false;
        String startPageUrl = getString(jp.co.zensavia.securebrowserpro.R.string.addressBlank);
        // While the proxy task is still connecting, the start page setting is skipped and a blank
        // page opens, with the loading spinner shown below.
        if (!proxyConnectTask.isStarted()) {
            if (getApplication() instanceof Application_SSB) {
                Application_SSB app = (Application_SSB)getApplication();
                QuickAccess quickAccess = new QuickAccess(this, app.getConnectedAccessPointUID());
                if (quickAccess.getStartPageType_atLogin() == QuickAccess.StartPageType.QUICK_ACCESS) {
                    isQuickAccess = true;
                }
                if (!isQuickAccess) {
                    startPageUrl = getStartPageUrl(quickAccess);
                }
            }
        }

        if (isQuickAccess) {
            reportQuickAccessShortcut();
            pagerAdapter.addQuickAccessPage();
        } else {
            pagerAdapter.addPage(startPageUrl);
        }

		// With a single tab, the tablet new-tab button is always enabled.
		updateTabCount(pagerAdapter.getCount());
        if (isTablet) {
            if (newTabButton != null) {
                newTabButton.setEnabled(true);
            }
        }
		if (proxyConnectTask.isStarted()) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		// The reset ends in the normal screen mode.
		setScreenMode(ScreenMode.NORMAL);
	}

	public class RefreshClickListener implements SSBQuickAction.OnRefreshClickListener {
        public RefreshClickListener() {}

        @Override
        public void onRefreshClick(View v) {
            SSBLog.d();
            // Loader 3 runs MarsConnectTaskLoader in mode 4 for the smart-on-id list, with the
            // popup spinner shown in onCreateLoader. On finish, the loader is destroyed at once,
            // the quick access HTML is deleted and the list is refreshed.
            getSupportLoaderManager().initLoader(3, null, new LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData>() {
                @Override
                public Loader<MarsConnectTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
                    if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
                        Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(true);
                    }
                    return new MarsConnectTaskLoader(getBaseContext(), 4);
                }

				@Override
				public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {
					getSupportLoaderManager().destroyLoader(loader.getId());
					SSBLog.d(loader.getId() + "");
					if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
						Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
						Activity_Browser.this.deleteQuickAccessHtml();
						if (data.isSuccess()) {
						    SSBLog.d("success");
							// Success refreshes the browser auth list when that list is showing,
							// otherwise the smart-on-id root; failure always shows the root.
							if (Activity_Browser.getQuickAction(Activity_Browser.this).isBrowserAuthList()) {
								Activity_Browser.getQuickAction(Activity_Browser.this).updateBrowserAuthQuickActionList();
							} else {
								Activity_Browser.getQuickAction(Activity_Browser.this).updateSmartOnIdRoot();
							}
						} else {
                            SSBLog.d("failed");
							Activity_Browser.getQuickAction(Activity_Browser.this).updateSmartOnIdRoot();
						}
						updateQuickAccessPage();
					}
				}

				@Override
				public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {
					// The spinner is also hidden when the loader is reset without a result.
					if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
						Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
					}
				}
			});
        }
	}

	public final boolean hasShortcut(String o) {
		if (extraHeaders.containsKey(o)) {
			return true;
		}

		return false;
	}

	public final void loadMenuApp(MenuApps.APP app) {
		// Loads the app's configured URL in a new tab; a null or empty URL does nothing.
		String URL = MenuApps.getApplicationUrl(this, app);
		if (URL != null && !URL.isEmpty()) {
			loadUrl(URL, Boolean.TRUE);
		}
	}

	/**
	 * MARSにログインしてからセッションをCookieに設定し、URLを読み込みます。
	 * Cookieの設定先がない場合はそのまま読み込みます。
	 */
	public final void loadUrlWithMarsSession(final String url, final String cookieUrl, final boolean forceLoad) {
		// With a cookie target, loader 2 logs in first and the URL loads afterwards whatever the
		// result. Without one, the URL loads at once. forceLoad is passed on as the new-tab
		// choice.
		if (cookieUrl != null && !cookieUrl.isEmpty()) {
			getSupportLoaderManager().initLoader(2, null, new LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData>() {
				@Override
				public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {
					getSupportLoaderManager().destroyLoader(loader.getId());
					SSBLog.d("" + loader.getId());
					if (data.isSuccess()) {
						// On success the session cookie value is the Base64 of the stored login
						// info string, without line breaks, set for cookieUrl.
						String cookie = "_mars_session="
								+ Base64.encodeToString(new MarsPreferences(getBaseContext())
								.getMarsLoginInfo().toString().getBytes(), Base64.NO_WRAP);
						CookieManager.getInstance().setCookie(cookieUrl, cookie);
					}
					loadUrl(url, forceLoad);
				}

				@Override
				public Loader<MarsConnectTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
					return new MarsConnectTaskLoader(getBaseContext(), 1);
				}

				@Override
				public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {

				}
			});
			return;
		}
		loadUrl(url, forceLoad);
	}

	@Override
	public void onFragmentRemoved(int index, WebView removedWebView) {

	}

	@Override
	public void onProgressDialogCancelled(int requestCode, Bundle bundle) {

	}

        /**
         * Watches the proxy task during a common bookmark refresh: it shows the popup spinner when
         * the task starts, applies the fetched policy or fetches the user profile, and sends
         * socket errors to handleSocketError.
         */
        public class ProxyConnectObserver implements Observer {

            @Override
            public void update(Observable observable, Object o) {
                if(!(o instanceof SSGProxyConnectTask.Event)) {
                    return;
                }

                switch((SSGProxyConnectTask.Event)o) {
                    case STARTED_STATE_CHANGED:
                        if(Activity_Browser.getProxyConnectTask(Activity_Browser.this).isStarted()) {
                            Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(true);
                        }
                        break;

                    case SSG_SET_RESULT:
                        SSBLog.d("get common bookmark data.");

                        // On any socket error the failure toast is shown and the progress bar
                        // hidden. Control then falls through to the wait dialog close below.
                        if(Activity_Browser.getProxyConnectTask(Activity_Browser.this).getSsgSocketError() != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                            SSBLog.d("can't connect");
                            Activity_Browser.this.showUpdateToast(false);
                            if(Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
                                Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
                            }

                        }else{

                            Application_SSB app = (Application_SSB) getApplication();
                            AccessPoint.SettingData accessPointSettingData = app.getConnectedAccessPoint().getData();
                            // When the user policy has bookmarks or its change requires a logout,
                            // the profile is fetched instead and the break skips the dialog close
                            // here; fetchUserProfile's onLoadFinished closes it.
                            if (accessPointSettingData.getUserSSGPolicy() != null
                                    && (accessPointSettingData.getUserSSGPolicy().getBookmark() != null
                                    || SSGPolicyUtil.isLogout_policyChange(accessPointSettingData.getUserSSGPolicy()))) {
                                Activity_Browser.this.fetchUserProfile(
                                        Activity_Browser.getProxyConnectTask(Activity_Browser.this).getConnectResult()
                                                .getAccessPointSettingData().getDefaultSSGPolicy());
                                break;
                            }

                            SSGProxyConnectResult connectResult = Activity_Browser.getProxyConnectTask(Activity_Browser.this).getConnectResult();

                            // A forced logout also breaks before the dialog close.
                            if(Activity_Browser.this.forceLogoutIfNeeded(connectResult.getAccessPointSettingData().getSSGPolicy(), null) == true) {
                                break;
                            }

                            // Without a profile, the common bookmarks are updated from the
                            // connection's policy alone.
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

            public final void handleSocketError(SSGSocket.SSG_SOCKET_ERROR error) {
                // Certificate and authentication errors show the reconnect failure toast and force
                // a logout; connection and other errors are only logged.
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
             * Shows the update toast: success only when the common bookmark update succeeds. The
             * quick action list is refreshed first, so it shows the new data.
             */
            public final void applyCommonBookmarkPolicy(final SSGPolicy ssgPolicy, final SSGPolicy profileUserSSGPolicy) {
                if(!SSGPolicyUtil.updateCommonBookmark(getBaseContext(), ssgPolicy, profileUserSSGPolicy)){
                    Activity_Browser.this.showUpdateToast(false);
                }else{
                    Activity_Browser.getQuickAction(Activity_Browser.this).updateCommonBookmarkQuickActionList();
                    Activity_Browser.this.showUpdateToast(true);
                }
            }

        }

    /**
     * Watches a reconnect started by onCreate: it shows the loading state while the proxy task
     * runs, then starts the proxy and checks the new policy, fetching the user profile first when
     * one exists, and sends socket errors to handleReconnectError.
     */
    public class PersonalInfoObserver implements Observer {
        public final Activity_Browser activity = Activity_Browser.this;
        /**
         * True while the proxy task runs; onStart uses it to spot a reconnect that finished while
         * the observers were detached.
         */
        public boolean reconnecting = false;

        @Override
        public void update(final Observable observable, final Object o) {

            // Proxy Connect event
            if(o instanceof SSGProxyConnectTask.Event) {
                switch((SSGProxyConnectTask.Event)o) {
                    case STARTED_STATE_CHANGED:
                        // While reconnecting, the loading spinner shows and the address bar is
                        // emptied with its cursor hidden.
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
                        // The local proxy starts before any policy check.
                        app.getSsgProxy().start_proxy();
                        if (app.getConnectedAccessPoint().getData().getUserSSGPolicy() != null) {
                            WebAPIConnectLoaderModel model = WebAPIModelLocator.getInstance().getWebApiConnectModel();
                            // A running profile request is cancelled first so the new one starts
                            // from the reconnect result.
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

                            // The connection's policy is used only when the socket reported no
                            // error; otherwise both policies stay null and checkPolicyForceLogout
                            // skips the logout.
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
                                // Cleared after a socket error event is handled, including one
                                // replayed by onStart.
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

                        final WebAPIConnect_ResultData profileResult = model.getResult();
                        if (profileResult.isSuccess()) {
                            SSBLog.d("profileResult.succeed");
                        }
                        else {
                            SSBLog.d("profileResult.failed");
                        }

                        // With no socket error, the profile response becomes the user policy
                        // whether or not the request succeeded, and it is checked together with
                        // the connection's policy.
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


        public final void handleReconnectError(SSGSocket.SSG_SOCKET_ERROR error) {
            // Like handleSocketError, except that an updated policy also sets logout reason 1
            // before the forced logout.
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
         * least one non-null policy; when it happens, the logout runs with reason 1 and the method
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

                    Activity_Browser.this.logoutWithReason(1);
                    return;
                }
                // Without a logout, loader 2 runs TaskLoaderCallbacks with this observer and the
                // application.
                getSupportLoaderManager().initLoader(
                        2,
                        null,
                        new TaskLoaderCallbacks(this, ssbApplication)
                );
            }
        }

    }

    public class BookmarkRefreshListener implements SSBQuickAction.OnRefreshClickListener {
        @Override
        public void onRefreshClick(View view) {
            SSBLog.d();
            // Attaches a ProxyConnectObserver unless one is already attached, shows the wait
            // dialog and asks the proxy task for the policy using clones of the connected access
            // point and proxy.
            if(getApplication() instanceof Application_SSB) {
                if (Activity_Browser.getProxyConnectObserver(Activity_Browser.this) == null) {
                    Activity_Browser browser = Activity_Browser.this;
                    Activity_Browser.setProxyConnectObserver(browser, browser.new ProxyConnectObserver());
                    Activity_Browser.getProxyConnectTask(Activity_Browser.this).addObserver(Activity_Browser.getProxyConnectObserver(Activity_Browser.this));
                }
                final Application_SSB app = (Application_SSB) getApplication();
                final AccessPoint ap = app.getConnectedAccessPoint().clone();
                final SSGProxy ssgProxy = app.getSsgProxy().clone();

                if (ap != null && ssgProxy != null) {
                    (new EmptyDialogFragment()).show(getSupportFragmentManager(),
                            EmptyDialogFragment.class.getSimpleName());

                    SSGProxyConnectionInfo.ExecuteTask.getPolicy(Activity_Browser.getProxyConnectTask(Activity_Browser.this), view.getContext(), ap.getData(),
                            ssgProxy, ap.getData().getCertificate());
                }
            }
        }
    }

    public class AddressBarLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // Only views with a title child get the menu. Returning false otherwise lets the
            // normal long-click handling continue.
            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (titleView == null) {
                return false;
            }
            String title = titleView.getText().toString();
            CommonDialogFragment dialogFragment = CommonDialogFragment.newListDialogInstance(title,
                    new String[] {getString(R.string.openNewTab), getString(R.string.copyUrl)});

            // A sub-code item stores its URL with a sub-code flag in a Bundle, and other items
            // store their tag as it is; onDialogItemClick reads the value back.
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

    public class ActionItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Bookmark and auth items load in the current tab and the sub code opens in a new tab.
            // Items without a usable URL do nothing, and the popup closes after every click.
            switch (v.getId()) {
                case R.id.action_item_personalBookmarkItem:
                case R.id.action_item_commonBookmarkItem:
                    if (v.getTag() == null || v.getTag().toString().isEmpty()) {
                        break;
                    }
                    Activity_Browser.this.loadUrl2(v.getTag().toString());
                    break;

                case R.id.action_item_download: {
                    SSBLog.d("show download activity");
                    Activity_Browser.this.setOtherActivityStartFlag();
                    Intent intent = new Intent(v.getContext(), Activity_Download.class);
                    startActivityForResult(intent, REQUEST_DOWNLOAD);
                }
                break;

                case R.id.action_item_browserAuthItem:
                    SSBLog.d("click browser auth item.");
                    if (v.getTag() == null || !(v.getTag() instanceof PassItem)) {
                        break;
                    }
                    final PassItem authItem = (PassItem) v.getTag();
                    final String url = authItem.form_v1.getURL();
                    if (url == null || url.isEmpty()) {
                        break;
                    }
                    Activity_Browser.this.loadUrl2(url);
                    break;

                case R.id.action_item_subCode:
                    SSBLog.d("click subCode");
                    loadSubCode(true);
                    break;
            }
            Activity_Browser.getQuickAction(Activity_Browser.this).close();
        }
    }

    //メニュー　クリックリスナー
    public class ActionClickListener implements View.OnClickListener {

        public ActionClickListener() {}

        @Override
        public void onClick(View view) {
            // Tablet menu items. Each item closes the popup afterwards except the personal info
            // sync item, which keeps it open for its spinner and result.
            int viewId = view.getId();

            switch (viewId) {
                case R.id.menuAddBookmark: //ブックマーク登録
                    Activity_Browser.this.setOtherActivityStartFlag();
                    addBookmarkFromPage();
                    break;
                case R.id.menuHistory: //ブラウザ歴史
                    Activity_Browser.this.setOtherActivityStartFlag();
                    Intent hisIntent = new Intent(view.getContext(), Activity_BrowserHistory.class);
                    startActivityForResult(hisIntent, REQUEST_HISTORY);
                    break;
                case R.id.menuConnectionInfo: //接続情報
                    openConnectionInfoPreference();
                    break;
                case R.id.menuFindInPage:
                    Activity_Browser.this.setScreenMode(ScreenMode.FIND);
                    break;
                case R.id.menuFullScreen:
                    Activity_Browser.this.setScreenMode(ScreenMode.FULL_SCREEN);
                    break;
                case R.id.menuSetting: //設定
                    Intent intent = new Intent(view.getContext(), Activity_MainPreference.class);
                    startActivityForResult(intent, REQUEST_BROWSER_SETTING);
                    break;
                case R.id.menuHome: //ホーム
                    // The home-tap flag is set before loadUrl2, so it is already in place when the
                    // portal navigation starts.
                    setTapHomeButton(true);
                    Activity_Browser.this.loadUrl2(SSGPolicyUtil.getPortalAddress(getBaseContext()));
                    break;
                case R.id.menuPersonalInfoSync:

                    // With the error icon showing, a retry or cancel dialog is offered. Otherwise
                    // the sync starts at once and no dialog appears.
                    if (Activity_Browser.getQuickAction(Activity_Browser.this).isErrorItemIcon(R.id.menuPersonalInfoSync)) {

                        DialogFragment fragment = CommonDialogFragment.newDialogInstance(
                                0,
                                R.string.msg_personalInfoSync_failed,
                                R.string.tryAgain,
                                android.R.string.cancel);
                        fragment.setCancelable(false);
                        fragment.show(
                                getSupportFragmentManager(),
                                "syncConfirmDialog");
                    } else {

                        Activity_Browser.this.syncPersonalInfo();
                    }

                    // この項目ではクイックアクションを閉じない
                    return;

            }

            Activity_Browser.getQuickAction(Activity_Browser.this).close();
        }
    }

    // クイックアクションのイベントリスナー
    public class LogoutPopupClickListener implements QuickAction.OnQuickActionClickListener {

        public LogoutPopupClickListener() {}

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // The left button asks for logout confirmation through the "logoutDialog" tag, which
            // onDialogButtonClick turns into ssbLogout. The right button only closes the popup.
            if (viewId == R.id.popup_left_button) {
                //ok が押された場合
                CommonDialogFragment.newOkCancelDialogInstance(R.string.msg_logoutConf, R.string.msg_logoutAndCloseTab)
                        .show(getSupportFragmentManager(), "logoutDialog");
            } else if (viewId == R.id.popup_right_button) {
                //cancel が押された場合
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
            }
        }
    }
}
