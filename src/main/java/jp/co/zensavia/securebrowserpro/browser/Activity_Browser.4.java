package jp.co.zensavia.securebrowserpro.browser;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.view.BrowserAppBarLayoutBehavior;
import jp.co.zensavia.common.view.OnOneOffClickListener;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_AddBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.DialogFragment_BackFolderList;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_AddBookmark;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Browser;
import jp.co.zensavia.securebrowserpro.configuration.Activity_ConnectionInfoPreference;

public class Activity_Browser extends SSBLockActivity
        implements View.OnClickListener,
        Observer,
        ContentPagerAdapter.OnTabBrowserChangeListener,
        ContentPagerAdapter.OnFragmentRemoveListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        AddressBarView.OnHttpsTouchListener,
        AddressBarView.OnReloadClickListener,
        ProgressDialogFragment.Callback,
        DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
        EmptyDialogFragment.OnCancelListener

{

    private static final int RESULT_CODE_THUMBNAIL = 8;
    public static final String personalSettingInfoKey = ActionClickListener.class.getName() + ".personalSettingInfo";

    public AppBarLayout appBarLayout;
    public AddressBarView addressBarView;
    public BroadcastReceiver broadcastReceiver ;
    public boolean tapHomeButton = false;
    public boolean isTablet;
    public BrowserTabLayout tabLayout;
    public ContentPagerAdapter pagerAdapter;
    public ImageButton newTabButton;

    public SSBQuickAction quickAction;

    //  接続先
    public HashMap<String, String> mCertHostMap = new HashMap<>();

    public SheetState browserState;

    public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();

    public PersonalInfoObserver reconnectObserver = null;
    public ProxyConnectObserver proxyObserver = null;

    public Toast toast = null;
    public List<RestoreTabItem> restoreTabItems = null;
    public boolean firstLoad = true;

    public ScreenMode screenMode = ScreenMode.NORMAL;
    public int tabIndex = 0;
    /**
     * -1 means no tab is waiting to be closed.
     */
    public int closingTabIndex = -1;
    public ShortcutHelper shortcutHelper = null;

    public final Map<String, String> extraHeaders = new HashMap<>();

    public enum ScreenMode {
        NORMAL,
        FULL_SCREEN,
        FIND,
    }

    public final void showBookmarkQuickAction(View swipeView) {

        boolean enablePersonalBookmark = SSGPolicyUtil.allowUseOfPersonalBookmark(this);
        // SmartOn ID entries are offered only when a port greater than zero is stored.
        boolean enableSmartOnId = new CommonSharedPreferences(swipeView.getContext()).getMarsPort() > 0;
        quickAction.createBookmarkQuickAction(swipeView,
                new ActionItemClickListener(),
                new PopupButtonClickListener(),
                new QuickActionDismissListener()).setAvailablePersonalBookmark(enablePersonalBookmark)
                .setAvailableSmartOnId(enableSmartOnId)
                .setOnBookmarkTitleClickListener(new OnBookmarkTitleClickListener());

        quickAction.setOnRefreshCommonBookmarkClickListener(new BookmarkRefreshListener());
        quickAction.setOnEditPersonalBookmarkClickListener(new EditBookmarkClickListener());
        quickAction.setOnRefreshSmartOnIdClickListener(new RefreshClickListener());
        quickAction.setOnBookmarkItemLongClickListener(new AddressBarLongClickListener());
        quickAction.setOnApplicationItemClickListener(new ApplicationClickListener());

        quickAction.show();
    }

    public class ToggleScreenModeClickListener extends OnOneOffClickListener {
        @Override
        public void onSingleClick(View view) {
            Activity_Browser.toggleScreenMode(Activity_Browser.this);
        }
    }

    public class OnBookmarkTitleClickListener implements SSBQuickAction.OnBookmarkTitleClickListener {
        @Override
        public void OnClickTitle(List<FolderItem> folderItems) {
            DialogFragment_BackFolderList.newInstance(folderItems, new DialogFragment_BackFolderList.OnBackFolderItemClickListener() {
                @Override
                public void onItemClick(FolderItem item) {

                    // The quick action may already be gone when a folder is picked, so it is
                    // checked before use.
                    if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {

                        Activity_Browser.getQuickAction(Activity_Browser.this).showFolderToQuickAction(item);
                    }
                }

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

    public class PopupButtonClickListener implements QuickAction.OnQuickActionClickListener {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.popup_right_button) {
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
                Activity_Browser.this.updateQuickAccessPage();

            }
        }
    }

    public class EditBookmarkClickListener implements SSBQuickAction.OnEditPersonalBookmarkClickListener {
        @Override
        public void onEditClick(View swipeView, Object tag) {
            SSBLog.d();
            Intent intent = new Intent(swipeView.getContext(), Activity_PersonalBookmark.class);
            intent.putExtra(Activity_PersonalBookmark.ARG_KEY_INIT_ID, tag.toString());
            // This is recorded before the other activity starts.
            Activity_Browser.setOtherActivityStartedValue(Activity_Browser.this, true);
            Activity_Browser.this.startActivityForResult(intent, 3);
            if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
            }
        }
    }

    public class ApplicationClickListener implements SSBQuickAction.OnApplicationClickListener {
        @Override
        public void onItemClick(View swipeView, @NonNull MenuApps.APP app) {
            switch (app) {
                case SSD:
                    Activity_Browser.this.launchSSDClient();
                    break;

                case SSF:
                case SSM:
                    Activity_Browser.launchApp(Activity_Browser.this, app);
                    break;
                default:
                    break;
            }
            // The quick action is closed after every app item, including values that launch
            // nothing.
            Activity_Browser.getQuickAction(Activity_Browser.this).close();
        }
    }

    public class QuickActionDismissListener implements QuickAction.OnQuickActionDismissListener {
        @Override
        public void onDismiss() {
            SSBLog.d();
            if (Activity_Browser.getProxyConnectObserver(Activity_Browser.this) != null) {
                // The observer is detached before the dialog is closed, so later proxy results no
                // longer reach this activity.
                Activity_Browser.getProxyConnectTask(Activity_Browser.this).deleteObserver(Activity_Browser.getProxyConnectObserver(Activity_Browser.this));
                Activity_Browser.setProxyConnectObserver(Activity_Browser.this, null);
                // Hide the progress dialog on the next UI Tick.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment fragment = Activity_Browser.this.getSupportFragmentManager()
                                .findFragmentByTag(EmptyDialogFragment.class.getSimpleName());
                        if (fragment != null && fragment instanceof EmptyDialogFragment) {
                            ((EmptyDialogFragment) fragment).closeDialog();
                        }
                    }
                });
            }
        }
    }

    public void closeFindScreenMode() {
        // This only leaves FIND. A full-screen or normal view is not touched.
        if (screenMode == ScreenMode.FIND) {
            Activity_Browser.this.setScreenMode(ScreenMode.NORMAL);
        }
    }

    public void closeTab(String url) {
        SSBLog.d();
        int tabPosition = pagerAdapter.getPosition(url);
        // A URL with no open tab is ignored, and the screen mode is left unchanged.
        if (tabPosition < 0) {
            SSBLog.d("not find tab position.");
            return;
        }

        // Thumbnails are kept only on phones. On tablets app stays null and no thumbnail is
        // cleared.
        Application_SSB app = isTablet ? null :
                (getApplication() instanceof Application_SSB) ? (Application_SSB) getApplication() : null;

        // The last tab is never simply removed. All pages are dropped and a fresh tab is added, so
        // at least one tab always remains.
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
        // Tablets cap tabs at 10. The new-tab button is re-enabled once the count drops below
        // that.
        if (isTablet && newTabButton != null) {
            newTabButton.setEnabled(tabLayout.getTabCount() < 10);
        }

        Activity_Browser.this.setScreenMode(ScreenMode.NORMAL);
    }

    public ProgressDialogFragment createProgressFragment() {
        // The dialog cannot be cancelled by back or an outside touch, so only its buttons close
        // it. The empty number format hides the numeric progress counter.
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

        // Any earlier toast is cancelled, so repeated updates replace the message instead of
        // queueing several.
        if (toast != null) {
            toast.cancel();
        }

        int resId = (isSuccess) ? R.string.msg_updated : R.string.msg_update_failed;

        toast = Toast.makeText(getBaseContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (addressBarView.isFocused()) {

            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Only ACTION_UP of Enter is consumed here. ACTION_DOWN and other keys go on to
                // super.
                switch (event.getAction()) {

                    case KeyEvent.ACTION_UP: {
                        String inputData = getAddressText();

                        // An empty entry does not navigate. It puts the current page's URL back
                        // into the bar.
                        if (inputData == null || inputData.isEmpty()) {

                            updateAddressBar(pagerAdapter.getCurrentPageUrl());

                        } else {

                            String urlStr = SSBUtils.getURL(Activity_Browser.this, inputData);

                            if (urlStr != null && !urlStr.isEmpty()
                                    ) {
                                // Only https loads get the X-SSB-agent header carrying the app's
                                // agent string. Plain http loads are sent without it.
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

                        // The keyboard is hidden and focus handed to the page even when no URL was
                        // loaded.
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
        // This is phone-only. The current tab's thumbnail is always refreshed first.
        if (!isTablet) {
            SSBLog.d();

            saveThumbnail(pagerAdapter.getCurrentPosition());

            // Missing thumbnails are filled in only when the stored list has one slot per tab.
            // Otherwise the indexes would not line up.
            if (getApplication() instanceof Application_SSB
                    && pagerAdapter.getCount() == ((Application_SSB) getApplication()).getThumbnails().size()) {
                for (int i = 0; i < ((Application_SSB) getApplication()).getThumbnails().size(); i++) {

                    if (((Application_SSB) getApplication()).getThumbnails().get(i) == null) {
                        saveThumbnail(i);
                    }
                }
            }

            Intent intent = new Intent(Activity_Browser.this, Activity_Thumbnail.class);
            intent.putExtra(SSBConst.EXTRA_THUMBNAIL_START_POS, pagerAdapter.getCurrentPosition());
            startActivityForResult(intent, RESULT_CODE_THUMBNAIL);

        }
    }

    /**
     * This acts only while the address bar is empty. With forAddressBar the current page goes
     * back. Otherwise the tab at closingTabIndex is closed, so that index must already be set.
     */
    public void emptyCurrentBrowserCloseOrBack(boolean forAddressBar) {
        if (getAddressText().isEmpty()) {
            if (forAddressBar) {
                WebView webView = pagerAdapter.getCurrentWebView();
                if (webView != null) {
                    webView.goBack();
                }
            } else {
                tabLayout.selectAt(closingTabIndex);
                // restoreTabItems can be shorter than the tab list, so the entry is removed only
                // when it exists.
                if (restoreTabItems.size() > closingTabIndex) {
                    restoreTabItems.remove(closingTabIndex);
                }
                pagerAdapter.removePage(closingTabIndex);

                // -1 marks that no tab is pending close.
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
        Fragment_AddBookmark.AddBookmarkData data = new Fragment_AddBookmark.AddBookmarkData(pagerAdapter.getCurrentWebViewTitle(), pagerAdapter.getCurrentWebViewAddress());
        data.setFavicon(pagerAdapter.getCurrentWwbViewFavicon());
        data.setTouchIconUrl(pagerAdapter.getCurrentWebViewTouchIconUrl());
        data.setUserAgent(pagerAdapter.getCurrentWebViewUserAgent());

        Intent intent = new Intent(Activity_Browser.this, Activity_AddBookmark.class);
        intent.putExtra(Activity_AddBookmark.ARG_KEY_BOOKMARK_DATA, data);
        // This flag is set before the bookmark screen starts.
        Activity_Browser.this.mOtherActivityStarted = true;
        Activity_Browser.this.startActivityForResult(intent, 3);
    }

    public boolean isTapHomeButton() {
        return tapHomeButton;
    }

    public void openConnectionInfoPreference() {

        // The connection screen opens only when the application is Application_SSB, because the
        // access point UID comes from it.
        if ( getApplication() != null && getApplication() instanceof Application_SSB) {
            String connectedApUid = ((Application_SSB) getApplication()).getConnectedAccessPointUID();

            Intent intent = new Intent(Activity_Browser.this, Activity_ConnectionInfoPreference.class);
            intent.putExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID, connectedApUid);
            intent.putExtra(Activity_ConnectionInfoPreference.ARG_KEY_HIDE_ACTION_BAR, true);
            startActivity(intent);
        }

    }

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
        if (tag != null && !tag.isEmpty()) {
            // A null or empty tag never matches, and neither does a current section without a tag.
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

    /**
     * Each known loader is cancelled and then destroyed even if cancelLoad reports nothing to
     * stop. The result is true when at least one running load was actually cancelled.
     */
    public final boolean cancelPersonalInfoLoaders() {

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
                .getLoader(260);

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
        SSBLog.d("shortcut %s is unavailable", id);
        String label = ShortcutHelper.getShortcutDescription(this, id);
        Toast.makeText(this, getResources().getString(R.string.msg_shortcutUnavailable, label), Toast.LENGTH_LONG).show();
    }

    public final void setScreenMode(ScreenMode newMode) {
        // A repeated request for the current mode returns early, so no focus, expansion or window
        // flag change happens twice.
        if (screenMode == newMode) {
            return;
        }
        SSBLog.d(newMode.toString());
        // Switching directly between FIND and FULL_SCREEN goes back to NORMAL
        ScreenMode targetMode =
                (screenMode == ScreenMode.FIND && newMode == ScreenMode.FULL_SCREEN)
                        || (screenMode == ScreenMode.FULL_SCREEN && newMode == ScreenMode.FIND) ? ScreenMode.NORMAL : newMode;
        // NORMAL has no break, so it runs on into the FULL_SCREEN block. That block shows the
        // toolbar, footer and tablet tab strip, and hides the close button, by testing targetMode.
        // Adding a break here would leave the bars hidden after leaving full screen.
        switch (targetMode) {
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
                    fullScreenCloseButton.setVisibility(targetMode == ScreenMode.NORMAL ? View.GONE : View.VISIBLE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (targetMode == ScreenMode.FULL_SCREEN) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }

                if (tabLayout != null && isTablet) {
                    tabLayout.setVisibility(targetMode == ScreenMode.NORMAL ? View.VISIBLE : View.GONE);
                }

                break;
            case FIND:
                setFindInPageVisible(true);
                bindFindInPage(pagerAdapter.getCurrentWebView());

                tabLayout.setClickable(false);
                break;
        }

        // This is driven by the requested mode, while screenMode stores targetMode. The two differ
        // only when FIND and FULL_SCREEN are swapped directly.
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
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // Scrolling follows the lock preference: a locked toolbar does not scroll. The behavior is
        // changed only when the app bar uses BrowserAppBarLayoutBehavior.
        if (params != null && params.getBehavior() instanceof BrowserAppBarLayoutBehavior) {
            ((BrowserAppBarLayoutBehavior) params.getBehavior()).setScrollBehavior(!prefs.isLockToolBar());

            if (enable) {
                appBarLayout.requestLayout();
            }
        }
    }

    public boolean isContainsSslError(SslError error)
    {
        return addressBarView.isContainsSslErrorUrl(error.getUrl());

    }

    public final boolean forceLogoutIfNeeded(final SSGPolicy prePolicy, final SSGPolicy newPolicy) {
        // After a forced logout the quick action is closed too. It is closed only when it exists.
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
        // A null or empty list changes nothing.
        if (positions == null || positions.isEmpty()) {
            return;
        }
        SSBLog.d();
        pagerAdapter.removePages(positions);
        updateTabCount(pagerAdapter.getCount());
        // Thumbnails are cleared for the same positions, which keeps them aligned with the
        // remaining tabs.
        if (getApplication() instanceof Application_SSB) {
            ((Application_SSB) getApplication()).clearThumbnails(positions);
        }
    }

    public final String addDefaultPort(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Only http and https URLs whose host has no ':' or '/' match. Anything else, including an
        // IPv6 literal, yields null.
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
        // Shortcuts are handled only from API 25 on.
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
}
