package jp.co.zensavia.securebrowserpro.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import java.util.List;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.BlurBuilder;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.InterceptTouchEventFrameLayout;
import jp.co.zensavia.common.view.OnOneOffClickListener;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebViewFragment;
import jp.co.zensavia.common.view.browser.FindInPageView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Thumbnail;
import jp.co.zensavia.securebrowserpro.configuration.Activity_MainPreference;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;

/**
 * The browser activity for secure browser pro.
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
     * Caps tabs on tablets via the add-tab button.
     */
    private static final int MAX_TAB_COUNT = 10;
    private static final int REQUEST_BROWSER_SETTING = 2;
    private static final int REQUEST_DOWNLOAD = 12;
    private static final int REQUEST_HISTORY = 19;

    //view
    public AppBarLayout appBarLayout;
    public BrowserTabLayout tabLayout;
    public ViewGroup contentContainer;
    public ProgressBar progressBar;
    public ViewGroup bottomContainer;
    public ImageButton addBookmarkButton;
    public AddressBarView addressBarView;
    public ErrorStateAppCompatImageButton errorMenuButton;
    public Button actionButton;
    public ImageButton addTabButton;
    public FindInPageView findInPageView;

    //fragment
    public ContentPagerAdapter pagerAdapter;

    public LocalBroadcastManager localBroadcastManager;

    public boolean isTablet;


    public List<RestoreTabItem> restoreTabItems = null;


    /**
     * 初回読み込みかを判定します。true = 初回
     */
    public boolean firstLoad = true;

    public int tabIndex = 0;

    /**
     * ショートカット経由の起動に対応するhelperオブジェクト
     */
    public ShortcutHelper shortcutHelper = null;

    /**
     * 接続先のQuickAccess用HTMLファイルを削除します。
     */
    public final void deleteQuickAccessHtml() {
        if (getApplication() instanceof Application_SSB) {
            String uid = ((Application_SSB)getApplication()).getConnectedAccessPointUID();
            // Without a connected access point there is no file to delete.
            if (uid != null) {
                QuickAccess.deleteHtmlFile(this, uid);
            }
        }
    }

    /**
     * クイックアクセスの使用を報告します。
     */
    public final void reportQuickAccessShortcut() {
        // Without a shortcut helper nothing is reported.
        if (shortcutHelper != null) {
            shortcutHelper.reportShortcutUsed("ssbpsc://qa/");
        }
    }

    /**
     * SSDの使用を報告します。
     */
    public final void reportSsdShortcut() {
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
        if (getApplication() instanceof Application_SSB) {
            app = ((Application_SSB) getApplication());
        } else {
            app = null;
        }

        if (hasRestorableTabs()) {
            // Set as soon as restorable tabs exist, whether they are restored at once or a dialog
            // is asked.
            firstLoad = false;
            // With the dialog turned off, tabs are restored immediately and only then is true
            // returned.
            if (app != null && app.isShowRestoreTabDialog()==false) {
                restoreTabs();
                return true;
            }

            Fragment frag = getSupportFragmentManager().findFragmentByTag("DialogTag_confirmRestoreTabs");
            Fragment fragLocked = getSupportFragmentManager().findFragmentByTag("LockFragment");

            // Skipped when the dialog is already showing or the lock screen fragment is present,
            // so it never appears twice or over the lock.
            if (frag == null && fragLocked == null) {
                DialogFragment dialogFrag = CommonDialogFragment
                        .newDialogInstance(0,
                                           R.string.msg_tabRestoreConfirm,
                                           R.string.restore,
                                           android.R.string.cancel);
                // Not cancelable, so the user has to pick restore or cancel.
                dialogFrag.setCancelable(false);
                dialogFrag.show(getSupportFragmentManager(), "DialogTag_confirmRestoreTabs");
            }
        } else {
            if (app != null) {
                // With nothing to restore, the pending-dialog flag is cleared.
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
            // A sub code takes precedence over a URL; with no data nothing is loaded.
            if (isSubCode) {
                loadSubCode(newTab);
            } else if (url != null) {
                loadUrl(url, newTab);
            }
            break;
        case 300:
            startActivityForResult(new Intent(this, Activity_Download.class), REQUEST_DOWNLOAD);
            break;
        case 303:
            loadMenuApp(MenuApps.APP.SSF);
            break;
        case 302:
            loadMenuApp(MenuApps.APP.SSM);
            break;
        case 301:
            launchSSDClient();
            break;
        case 65533:
            if (data != null) {
                if (data.getBooleanExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, false)) {
                    updateQuickAccessPage();
                }
            }
            break;
        // Any unlisted code, RESULT_CANCELED included, refreshes the quick access page.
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
        switch (resultCode) {
        case 4864:
            // This code requires non-null data.
            loadUrl2(data.getStringExtra(SSBConst.EXTRA_URL));
            break;
        }
    }

    /**
     * 選択されたファイルを開きます。
     */
    public final void handleFileResult(int resultCode, Intent data) {
        switch (resultCode) {
        case 3072:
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
        case 202:
            resetBrowserState(true);
            break;
        }
        // Scrolling is re-enabled after any result, after the reset for 202.
        setToolbarScrollBehavior(true);
    }

    /**
     * ブラウザメニューから戻ってきた際の処理を行います。
     * @param resultCode リザルトコード
     */
    public final void handleBrowserMenuResult(int resultCode, Intent data) {
        // Extras are applied before the result code is looked at. A missing error flag clears the
        // error mark.
        if (data != null) {
            if (data.getBooleanExtra(SSBConst.EXTRA_REFRESH_QUICK_ACCESS, false)) {
                updateQuickAccessPage();
            }
            errorMenuButton.setError(data.getBooleanExtra(SSBConst.EXTRA_BROWSER_MENU_IS_ERROR, false));
        }

        switch (resultCode) {
        case 100:  /* 接続情報 */
            openConnectionInfoPreference();
            break;
        case 101:     /* カスタムポータルに戻る */
            // The flag is set before the portal load starts.
            setTapHomeButton(true);
            loadUrl2(SSGPolicyUtil.getPortalAddress(this));
            break;
        case 102: /* ブックマーク追加 */
            addBookmarkFromPage();
            break;
        case 103: /* ページ内検索 */
           setScreenMode(ScreenMode.FIND);
            break;
        case 104: /* 全画面表示 */
            setScreenMode(ScreenMode.FULL_SCREEN);
            break;
        case 105:    /* 移動履歴 */
            startActivityForResult(new Intent(this, Activity_BrowserHistory.class), REQUEST_HISTORY);
            break;
        case 106:     /* 設定 */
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
            case 4096:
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
        // Reloaded from preferences first so that later addressChanged calls work on the persisted
        // list.
        restoreTabItems = new CommonSharedPreferences(getBaseContext()).getRestoreTabItems();
        switch (resultCode) {
        case RESULT_CANCELED: // anything tab is not created.
            if (data != null) {
                List<Integer> removeIds = data.getIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS);
                removeTabs(removeIds);
            }
            break;
        case 801: {
            int selectedId;
            if (data != null) {
                List<Integer> removeIds = data.getIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS);
                // Tabs are removed before the chosen one is selected; the id defaults to 0.
                removeTabs(removeIds);
                selectedId = data.getIntExtra(SSBConst.EXTRA_SELECTED_THUMBNAIL_ID, 0);
                tabLayout.selectAt(selectedId);
            }
            break;
        }
        case 800:
            if (data != null) {
                List<Integer> removeIds = data.getIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS);
                removeTabs(removeIds);
            }
            // A new tab is added even when no data came back.
            addNewTab();
            break;
        case 802:
            // All pages are dropped, one fresh tab is added, then every stored thumbnail is
            // cleared.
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

        WebView web = pagerAdapter.getCurrentWebView();

        /* 戻る先あり */
        if (web != null) {
            if (web.canGoBack()) {
                web.goBack();
                return true;
            }
        }

        // With no history left, the task goes to the background instead of finishing. True is
        // always returned, so the key is consumed.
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

        // While the restore question is still pending, the stored list is left as it is. Without
        // Application_SSB it is always written.
        if (app == null || app.isShowRestoreTabDialog() == false) {
            CommonSharedPreferences shared = new CommonSharedPreferences(this);
            shared.setRestoreTabItems(restoreTabItems2);
        }
    }

    public void addSslError(SslError error, String sectionId) {
        // The current tab shows the error directly; other tabs record it together with its URL.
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
            // Pads the list with nulls until the index exists, so the set() calls below cannot go
            // out of range; with 2 items and position 4, three nulls are added and the size
            // becomes 5. The list must already be loaded, as handleThumbnailResult does.
            while (restoreTabItems.size() <= position) {
                restoreTabItems.add(null);
            }
            // An entry is rewritten only when the URL changed. A URL with a recorded SSL error
            // clears the slot to null, so that page is not restored later.
            if (restoreTabItems.get(position) != null && restoreTabItems.get(position).getUrl() != null && restoreTabItems.get(position).getUrl().equals(url2)
                || addressBarView.isContainsSslErrorUrl(url2)) {
                if (addressBarView.isContainsSslErrorUrl(url2)) {
                    restoreTabItems.set(position, null);
                }
            } else {
                restoreTabItems.set(position, new RestoreTabItem(url2));
            }
            // Saved on every change; saveRestoreTabs may still decline to write it.
            saveRestoreTabs(restoreTabItems);
        }
    }

    public final void updateAddressBar(CharSequence url2) {
        updateAddressText(url2, true);
    }

    public final void updateAddressText(CharSequence url2, boolean updateSslState) {

        // A null URL returns before the SSL state is touched.
        if (url2 == null) {
            return;
        }

        String url = url2.toString();

        /* http か https のみ対応 */
        if (url.startsWith("file://")) {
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

        if (isTablet) {
            // Bookmarking is disabled whenever no address is shown.
            addBookmarkButton.setEnabled(!url.isEmpty());
        }

        if (updateSslState) {
            updateSslState(null);
        }
    }

    public final void updateProgress(int percent) {
        // The bar works in hundredths of a percent: 45 becomes 4500.
        progressBar.setProgress(percent * 100);

        // At 100 the stop button turns back into reload and the bar fades out over 1000 ms. It is
        // hidden only when the fade ends.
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
            // Fades in only when not already visible, so repeated progress calls do not restart
            // the animation.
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
        SSBLog.d("" + flag);

        AppBarLayout.LayoutParams layoutParams;
        View toolbar = findViewById(R.id.toolbarLayout);
        if (toolbar != null) {
            layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            if (flag) {
                // The toolbar hides on scroll down and comes back on any scroll up.
                layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            } else {
                layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            }
            // The params are set again so the changed flags take effect.
            toolbar.setLayoutParams(layoutParams);
        }
    }

    public final void setFindInPageVisible(boolean visible) {
        SSBLog.d("" + visible);
        if (visible) {
            // Returns early when already in the requested state, so the search word and focus are
            // not reset.
            if (findInPageView.getVisibility() == View.VISIBLE) {
                return;
            }

            findInPageView.setVisibility(View.VISIBLE);
            // bottomContainer may be absent in some layouts.
            if (bottomContainer != null) {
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
        appBarLayout.requestLayout();
    }

    public final void bindFindInPage(@Nullable final WebView webView) {
        // A null WebView unbinds the find bar from any previous page.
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.findAllAsync(editable.toString());
                    webView.setFindListener(new WebView.FindListener() {

                        @Override
                        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                            // Only the final count is shown, not intermediate partial results.
                            if (isDoneCounting) {
                                if (numberOfMatches == 0) {
                                    getFindInPageView(Activity_Browser.this).setNotFind();
                                } else {
                                    // activeMatchOrdinal is zero-based; ordinal 0 of 5 matches is
                                    // shown as match 1 of 5.
                                    getFindInPageView(Activity_Browser.this)
                                                      .setFindResult(numberOfMatches, activeMatchOrdinal+1);
                                }
                            }
                        }
                    });
                } else {
                    // Before Jelly Bean the search is synchronous and no match count is reported.
                    webView.findAll(editable.toString());
                }
            }

            @Override
            public void onNextClick(View view) {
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
        if (isTablet) {
            return;
        }

        // Fewer than 1 is shown as 1, so an empty tab list displays "1". Tablets have no count
        // button.
        count = (count >= 1) ? count : 1;
        if (actionButton != null) {
            actionButton.setText(String.valueOf(count));
        }
    }

    @VisibleForTesting
    public void addNewTab() {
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
            position = pagerAdapter.addQuickAccessPage();
        } else {
            position = pagerAdapter.addPage(title);
        }

        // -1 means no page was added and nothing is selected.
        if (position != -1) {
            tabLayout.selectAt(position);
        }

        updateTabCount(tabLayout.getTabCount());
        if (isTablet) {
            if (addTabButton != null) {
                // On tablets the add-tab button is disabled once 10 tabs exist.
                addTabButton.setEnabled(tabLayout.getTabCount() < MAX_TAB_COUNT);
            }
        }
    }

    public final void saveThumbnail(int position) {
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
            // bmp is non-null only when the fragment is a CopyOnlyWebViewFragment, so this cast
            // holds.
            WebView webView = ((CopyOnlyWebViewFragment) fragment).getCopyOnlyWebView();
            // Below Lollipop the original URL is used; from Lollipop on, the current URL. A null
            // URL is labelled as blank.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                url = webView.getOriginalUrl();
            } else {
                url = webView.getUrl();
            }
            ThumbnailItem thumbnail = new ThumbnailItem(bmp, position);
            thumbnail.setTitle(pagerAdapter.getSection(position).getTitle());
            thumbnail.setAddress(url != null ? url
                                              : getString(R.string.addressBlank));
            ((Application_SSB) getApplication()).setThumbnail(position,
                                                              thumbnail);
        } else if (getApplication() instanceof Application_SSB) {
            // Without a screenshot, a placeholder with only the title is stored at the same
            // position.
            ThumbnailItem thumbnail = new ThumbnailItem(null, position);
            thumbnail.setTitle(pagerAdapter.getSection(position).getTitle());
            ((Application_SSB) getApplication()).setThumbnail(position,
                                                              thumbnail);
        }
    }

    public enum SheetState {
        EXPANDED, IDLE, CLOSED
    }

    public enum ScreenMode {
        NORMAL,
        FULL_SCREEN,
        FIND
    }

    public class SingleClickHandler extends OnOneOffClickListener {

        @Override
        public void onSingleClick(View view) {
            toggleScreenMode(Activity_Browser.this);
        }
    }
}
