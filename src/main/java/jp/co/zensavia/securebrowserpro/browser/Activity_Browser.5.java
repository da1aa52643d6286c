package jp.co.zensavia.securebrowserpro.browser;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.OnOneOffClickListener;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebView;
import jp.co.zensavia.common.view.browser.FindInPageView;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

public class Activity_Browser extends SSBLockActivity implements View.OnClickListener, Observer,
        ContentPagerAdapter.OnTabBrowserChangeListener, ContentPagerAdapter.OnFragmentRemoveListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        AddressBarView.OnHttpsTouchListener, AddressBarView.OnReloadClickListener,
        ProgressDialogFragment.Callback, DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
        EmptyDialogFragment.OnCancelListener {

    public ViewGroup contentContainer;
    public FindInPageView findInPageView;
    public ProgressBar progressBar;
    public ViewGroup bottomContainer;
    public AddressBarView addressBarView;
    public ImageButton backButton;
    public ImageButton forwardButton;
    public ImageButton addBookmarkButton;
    public ImageButton bookmarkButton;
    public ImageButton addTabButton;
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
    public HashMap<String, String> mCertHostMap = new HashMap<>();
    public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();
    public Toast toast = null;
    public List<RestoreTabItem> restoreTabItems = null;
    public int tabIndex = 0;
    public SSGPolicy ssgPolicy = null;

    private static final String DEFAULT_CONFIRM_DIALOG_TAG = "urlSubDialog";
    private static final String SYNC_CONFIRM_DIALOG_TAG = "syncConfirmDialog";

    public enum ScreenMode {NORMAL, FULL_SCREEN, FIND}

    /**
     * SSD起動を処理する。
     */
    public void launchSSDClient() {
        SSBLog.d();
        PackageManager packageManager = this.getPackageManager();

        if(packageManager != null) {
            // SSD startupIntent取得
            Intent launchIntentSDC = packageManager.getLaunchIntentForPackage("jp.co.zensavia.securedesktop.client");
            // The package must have a launch intent and the app must be Application_SSB. Otherwise
            // a toast is shown and nothing starts.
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

        AddressBarView.SSLState sslState = AddressBarView.SSLState.NONE;
        // Only the visible tab updates the back and forward buttons and the address bar. For a
        // background tab, a null or https oldUrl gives INVALID if it is listed as an SSL error and
        // VALID otherwise. Any other scheme leaves NONE.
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
        String subCodeAddress = SSGPolicyUtil.getSubCodeAddress(this);
        // Auto-login is used only under Application_SSB and when the policy enables it; otherwise
        // the plain address is loaded.
        if (getApplication() instanceof Application_SSB && SSGPolicyUtil.autoLoginToSubCode(this)) {
            loadUrlWithAutoLogin(subCodeAddress, SSGPolicyUtil.getSSGHostName(this), inNewTab);
            return;
        }
        loadUrl(subCodeAddress, inNewTab);
    }

    /**
     * inNewTab is unboxed, so it must not be null.
     */
    public void loadUrl(String url, Boolean inNewTab) {
        if (inNewTab) {
            openUrlInNewTab(url);
        } else {
            openUrlInCurrentTab(url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 他画面起動中フラグを解除する
        mOtherActivityStarted = false;

        switch(requestCode) {
        case 19:
            handleBrowserMenuResult(resultCode, intent);
            break;
        case 12:
            handleSettingsResult(resultCode, intent);
            break;
        case 8:
            handleThumbnailResult(resultCode, intent);
            break;
        case 16:
            handleFileResult(resultCode);
            break;
        case 1:
            handleMenuResult(resultCode, intent);
            break;
        case 2:
            handleUrlResult(resultCode);
            break;
        case 3:
            handleQuickAccessResult(resultCode, intent);
            break;
        default:
            break;
        }

        // ブラウザの初期化要求
        if (resultCode == 65534) {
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
            // Tablets add a tab in place; phones open the thumbnail screen instead.
            if (isTablet) {
                focusBrowser();
                addNewTab();
            } else {
                openThumbnails();
            }
            break;
        case R.id.browser_bookmark:        // Bookmarks
            if (isTablet) {
                // focusBrowser runs before the popup is shown, as it does for the other tablet
                // branches.
                focusBrowser();
                showBookmarkQuickAction(view);
            } else {
                Intent intent = new Intent(this, Activity_Bookmark.class);
                // Request code 3 is handled by handleQuickAccessResult in onActivityResult.
                startActivityForResult(intent, 3);
            }
            break;
        case R.id.browser_menu:
            WebView webView = getWebView(pagerAdapter.getCurrentPosition());
            // This defaults to true when the page is not a CopyOnlyWebView. The same flag gates
            // find-in-page and full screen on tablets, and editable address on phones.
            boolean canAddBookmark = true;
            if (webView != null && webView instanceof CopyOnlyWebView) {
                canAddBookmark = ((CopyOnlyWebView) webView).canAddBookmark();
            }

            if (!isTablet) {
                Intent intent = new Intent(this, Activity_Menu.class);
                intent.putExtra(Activity_Menu.ARG_KEY_EDITABLE_ADDRESS, canAddBookmark);
                intent.putExtra(Activity_Menu.ARG_KEY_SYNC_ERROR, errorMenuButton.isError());
                // Request code 1 is handled by handleMenuResult in onActivityResult.
                startActivityForResult(intent, 1);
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
            // Only the current tab's WebView has its data cleared here.
            WebView webView = pagerAdapter.getCurrentWebView();

            // WebViewの情報削除
            if (webView != null && webView instanceof CopyOnlyWebView) {
                ((CopyOnlyWebView) webView).clearData(true);
            }
        }

        // 位置情報APIの範囲をクリア
        GeolocationPermissions.getInstance().clearAll();

        // WebView.clearClientCertPreferences exists only from API 21. The host map is cleared
        // together with it, so both stay in step.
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
        // savedIndex starts at -1 so the first item is 0. It counts every stored item, including
        // dropped ones, while restoredCount counts only pages actually added. For example, with
        // items [empty, A, B] and a saved selection of 2, B ends up restored at position 1, and 1
        // is written back as the selection.
        int savedIndex = -1;
        Iterator<RestoreTabItem> iterator = restoreTabItems.iterator();
        boolean itemsRemoved = false;
        int restoredCount = 0;
        // Items are removed through the iterator so the list can shrink while it is walked. A
        // for-each removal would throw ConcurrentModificationException. The trimmed list is saved
        // back only when something was removed.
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
                // Thumbnails are keyed by restoredCount, not savedIndex, so they line up with page
                // positions after dropped items are skipped.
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
        // All pages were added with the _notNotify variants, so the adapter is notified once here,
        // with the final selected position.
        pagerAdapter.restoreNotifyDataSetChanged(selectedTabPosition, offscreenPageLimit);
        if (itemsRemoved) {
            preferences.setRestoreTabItems(restoreTabItems);
        }
        updateTabCount(tabLayout.getTabCount());
        if (isTablet) {
            if (addTabButton != null) {
                // Tablets stop adding tabs at 10; the button is disabled once the restored count
                // reaches that.
                addTabButton.setEnabled(tabLayout.getTabCount() < 10);
            }
            int position = 0;
            // restoreTabItems has already lost its dropped entries, so its positions match the
            // restored pages and tabs.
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
        contentContainer = findViewById(R.id.browser_urlHeader);
        findInPageView = findViewById(R.id.browser_findHeader);
        findInPageView.setOnViewClickListener(new FindInPageView.OnViewClickListener() {
            @Override
            public void onClickClose(View view) {
                Activity_Browser.applyScreenMode(Activity_Browser.this, ScreenMode.NORMAL);
            }
        });
        progressBar = findViewById(R.id.progress);
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.lightBlue_navigationBar),
                PorterDuff.Mode.SRC_IN);
        // Views that exist in only one layout stay null on the other, so later code must
        // null-check bottomContainer, addBookmarkButton, addTabButton and actionButton.
        bottomContainer = isTablet ? null : (ViewGroup) findViewById(R.id.browser_toolbar_footer);
        // アドレスバー設定
        addressBarView = findViewById(R.id.addressBarView);
        addressBarView.setOnHttpTouchListener(this);
        addressBarView.setOnReloadClickListener(this);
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
            boolean isAddBookmark = (getApplication() instanceof Application_SSB)
                    && SSGPolicyUtil.allowUseOfPersonalBookmark(this);
            addBookmarkButton.setVisibility(isAddBookmark ? View.VISIBLE : View.GONE);
            // The click listener is attached only when the policy shows the button.
            if (isAddBookmark) {
                addBookmarkButton.setOnClickListener(this);
            }
        }
        View addTabLayout = findViewById(R.id.browser_addTab);
        // The same browser_addTab view is cast to ImageButton on tablets and to Button on phones.
        // Each layout must supply the matching type, or the cast throws ClassCastException.
        addTabButton = isTablet ? (ImageButton) addTabLayout : null;
        if (addTabButton != null) {
            addTabButton.setOnClickListener(this);
        }
        actionButton = isTablet ? null : (Button) addTabLayout;
        if (actionButton != null) {
            // On phones this button toggles the screen mode through a one-off click listener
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
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.darker_gray),
                PorterDuff.Mode.SRC_IN);
    }

    public class LogoutPopupClickListener implements QuickAction.OnQuickActionClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            // The left button asks for logout confirmation via the "logoutDialog" dialog; the
            // right one only closes the popup.
            case R.id.popup_left_button:
                CommonDialogFragment.newOkCancelDialogInstance(
                        R.string.msg_logoutConf, R.string.msg_logoutAndCloseTab)
                        .show(getSupportFragmentManager(), "logoutDialog");
                break;
            case R.id.popup_right_button:
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
                break;
            default:
                break;
            }
        }
    }

    public class SingleClickHandler extends OnOneOffClickListener {
        @Override
        public void onSingleClick(View v) {
            Activity_Browser.toggleScreenMode(Activity_Browser.this);
        }
    }

    @Override
    public void onCancelDialog(DialogInterface dialog) {
        if (quickAction == null) {
            return;
        }

        // Only the menu list and the common bookmark list react to a cancel; any other popup state
        // does nothing.
        if (quickAction.isMenuList()) {
            // メニューの場合はバッジ表示して待機復帰する
            SSBLog.d("show badge at menu");

            errorMenuButton.setError(true);
            quickAction.setErrorItemIcon(R.id.menuPersonalInfoSync, true);
            quickAction.showItemProgressBar(R.id.menuPersonalInfoSync, false);
            cancelPersonalInfoLoaders();
        } else if (quickAction.isCommonBookmarkList()) {
            if (proxyConnectTask.isStarted()) {
                proxyConnectTask.cancel();
            }
            // Loader 260 is destroyed even when cancelLoad returns false, so a later refresh
            // starts a new loader.
            Loader loader = getSupportLoaderManager().getLoader(260);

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
        // Everything here runs only while a quick action exists. Open confirmation and sync
        // dialogs are dismissed before the popup is closed.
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

            // isMenuList is read before close, and the error badge is set only if personal-info
            // loaders were actually cancelled.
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

        // super is called after the dialogs and popup are torn down.
        super.onConfigurationChanged(newConfig);
    }
}
