package jp.co.zensavia.securebrowserpro.browser;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.MarsConnectTaskLoader;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectLoaderModel;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.OnOneOffClickListener;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_Bookmark;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;

public class Activity_Browser extends SSBLockActivity
        implements View.OnClickListener, Observer,
        ContentPagerAdapter.OnTabBrowserChangeListener,
        ContentPagerAdapter.OnFragmentRemoveListener,
		CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        AddressBarView.OnHttpsTouchListener,
		AddressBarView.OnReloadClickListener,
		ProgressDialogFragment.Callback,
        DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
        EmptyDialogFragment.OnCancelListener
		{
	/**
	 * Both keys are prefixed with ActionClickListener's class name, so renaming or moving that
	 * class changes the keys.
	 */
	public static final String personalSettingInfoKey = ActionClickListener.class.getName() + ".personalSettingInfo";
	public static final String uidKey = ActionClickListener.class.getName() + ".uid";
    public enum ScreenMode {
		NORMAL,
		FULL_SCREEN,
		FIND
	}

	public class SingleClickHandler extends OnOneOffClickListener {
		public SingleClickHandler() {}

		@Override
		public void onSingleClick(View v) {
			Activity_Browser.toggleScreenMode(Activity_Browser.this);
		}
	}

	public ContentPagerAdapter pagerAdapter;
	public BrowserTabLayout tabLayout;
	public AppBarLayout appBarLayout;
	public AddressBarView addressBarView;
	public BroadcastReceiver broadcastReceiver;
	public ProgressBar loadingProgressBar;
    public ErrorStateAppCompatImageButton errorMenuButton;
    public boolean isTablet;
	public ImageButton newTabButton;
    public SSBQuickAction quickAction;
    public ImageButton bookmarkButton;

	public boolean isTapHomeButton = false;

    public ArrayList<String> mExecPassURLList = new ArrayList<>();

    public HashMap<String, String> mCertHostMap = new HashMap<>();

    public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();
    public PersonalInfoObserver reconnectObserver = null;
    // 共通書庫を示すプロキシ再接続監視用
    public ProxyConnectObserver proxyObserver = null;

    public List<RestoreTabItem> restoreTabItems = null;
	public boolean firstLoad = true;
	public int tabIndex = 0;

	// shortcut id -> shortcut url
	public final Map<String, String> extraHeaders = new HashMap<>();
	public SSGPolicy ssgPolicy = null;
	public boolean mIsLoggingOut = false;

	public void openNewTab(Message resultMsg) {
		SSBLog.d();

		// The current tab's thumbnail is saved before a page is added, because selecting the new
		// tab moves the current position.
		saveThumbnail(pagerAdapter.getCurrentPosition());

		int tabCount = tabLayout.getTabCount();
		WebView newWebView;

		// Tabs are capped at 10; the same number disables the new-tab button below, so both must
		// change together.
		if (tabCount < 10) {
			// add a page
			int newIndex = pagerAdapter.addPage();

			// switch to added page
			tabLayout.selectAt(newIndex);
			updateTabCount(tabLayout.getTabCount());

			newWebView = pagerAdapter.getCurrentWebView();

            if (isTablet) {
                if (newTabButton != null) {
                    // On tablets the new-tab button is disabled once this addition reaches the
                    // cap; resetBrowserState enables it again.
                    if (tabLayout.getTabCount() == 10) {
                        newTabButton.setEnabled(false);
                    }
                }
            }

		} else {
			// use temp webView
			newWebView = new WebView(this);
			// At the ten-tab cap the popup still needs a WebView to bind, so a detached one is
			// created that never shows anything. It is stopped and destroyed as soon as any page
			// starts or finishes, and qualifying URLs it requests are opened through loadUrl
			// instead.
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
					// Only URLs starting with one of these prefixes are forwarded; the test is a
					// case-sensitive prefix match, and other requests go no further than the
					// throwaway view.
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

					if (listed) {
						// shouldInterceptRequest is not called on the UI thread, so loadUrl is
						// posted to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadUrl(url, Boolean.TRUE);
							}
						});
					}
					// Returning the default result leaves loading to the WebView, which
					// onPageStarted then stops and destroys.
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
		// The opener's WebViewTransport receives the new view and the message is sent back so the
		// popup content reaches it; with no transport nothing is bound.
		if (transport != null) {
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
		}

	}

	public ShortcutHelper shortcutHelper = null;

	public final void initShortcuts() {
		// Shortcuts are set up only on API 25 (N_MR1) and later; the helper is created once and
		// reused.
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
        // Progress from tabs other than the current one is ignored.
        if (pagerAdapter.getCurrentSection().getID().equals(sectionID)) {
            updateProgress(newProgress);
        }
    }

	public final String getAddressText() {
		return addressBarView.getText();
	}

    /**
     * Returns null both for an unknown id and for an id mapped to null.
     */
    public final String getShortcutUrl(String orig) {
		if (extraHeaders.containsKey(orig)) {
			return extraHeaders.get(orig);
		}

		return null;
	}

	public void reportURL(String url) {
        if (shortcutHelper != null) {
			if (url != null && !url.isEmpty()) {
				// Both the URL as given and its form with the default port are compared; only the
				// first matching shortcut is reported.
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

		// A secure state is shown only when the address bar holds an https address that differs
		// from the given URL; otherwise the state is NONE.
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
        // Only the visible tab updates the address bar.
        if (pagerAdapter.isVisible(tabId)) {
            updateAddressText(URL, false);
            addressBarView.setSslState(AddressBarView.SSLState.INVALID);
        }
	}

	public void setTapHomeButton(boolean isTapHomeButton) {
        this.isTapHomeButton = isTapHomeButton;
    }

    public void showBrowserAuth() {
        // On tablets the bookmark button opens the quick action popup, which is then switched to
        // the wanted list; phones open a separate screen instead.
        if (isTablet) {
            if (bookmarkButton != null) {
                bookmarkButton.performClick();
                if (quickAction != null) {
                    quickAction.updateBrowserAuthQuickActionList();
                }
            }
        } else {
            Intent intent = new Intent(Activity_Browser.this, Activity_Bookmark.class);
            // The category is passed as an ordinal, so the CATEGORY order must match how
            // Activity_Bookmark reads it; request code 3 is shared by every bookmark screen.
            intent.putExtra(Activity_Bookmark.ARG_KEY_START_CATEGORY, Activity_Bookmark.CATEGORY.BROWSER_AUTH.ordinal());
            startActivityForResult(intent, 3);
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
            startActivityForResult(intent, 3);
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
            startActivityForResult(intent, 3);
        }
    }

    @Override
    public void ssbForceLogout() {
        // Observers are detached before super.ssbForceLogout so proxy reconnect events no longer
        // reach this activity once logged out.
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
		String startPageUrl = null;

        // A shortcut URL takes precedence, then the start page type chosen at login; null is
        // returned when neither yields anything.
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
                                // For QUICK_ACCESS the result is HTML code, not a URL.
                                startPageUrl = info.getHtmlCode();
                            }
                            break;
                        case PORTAL_SITE:
                            startPageUrl = SSGPolicyUtil.getPortalAddress(this);
                            // Falls back to the portal address in the application's current
                            // policy.
                            if (startPageUrl == null) {
                                startPageUrl = ((Application_SSB)getApplication()).getSSGPolicy().getPortalAddress();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Outside Application_SSB the portal comes from the connected access point's policy;
            // no access point or no data gives null.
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
		int index = pagerAdapter.getPosition(tabId);
		SSBLog.d("#" + index);
		// An unknown tab id gives a negative index and is ignored.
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
        super.update(observable, argument);
        if (argument instanceof WebAPIConnect.WebApiConnect_Event) {
            SSBLog.d("Web Api connect event (" + argument.toString() + ")");
            // While the common bookmark proxy observer is registered, Web API events are only
            // logged and not checked for policy changes.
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
                                // A failed profile fetch leaves newPolicy null; the force-logout
                                // check still runs if an old policy exists, and is skipped only
                                // when both are null.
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
            switch (((WebAPIConnection.PersonalInfoSyncResultData) argument).getResultState()) {
                case SUCCESS:
                    // The sync result may arrive off the UI thread, so the menu error state is set
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMenuError(false);
                        }
                    });
                    break;
                // A failed sync and a newer copy on the server both mark the menu as errored.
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
			// The page is rebuilt only while connected and when the quick access data for this
			// access point needs an update.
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
		resetBrowserState(false);
	}

	public final void resetBrowserState(boolean emptyCache) {
	    SSBLog.d();

		WebView webView = pagerAdapter.getCurrentWebView();
		if (webView != null && webView instanceof CopyOnlyWebView) {
			((CopyOnlyWebView) webView).clearData(true);
		}

		if (getApplication() instanceof Application_SSB) {
			((Application_SSB) getApplication()).clearThumbnails();
		}

		mExecPassURLList.clear();
		FileUtil.removeShareFolder(this);

		// clearClientCertPreferences needs API 21; mCertHostMap is cleared alongside so both stay
		// in step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.clearClientCertPreferences(null);
			mCertHostMap.clear();
		}

		// With emptyCache the session data, thumbnails, shared folder and client certificate
		// choices are cleared but the open tabs are kept.
		if (emptyCache) {
			return;
		}
		pagerAdapter.removeAllPage();

        // QuickAccess
        boolean isQuickAccess = false;
        // The blank page is the default and is kept while a proxy connection is in progress, in
        // which case the progress bar is shown instead.
        String startPageUrl = getString(jp.co.zensavia.securebrowserpro.R.string.addressBlank);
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

		updateTabCount(pagerAdapter.getCount());
        if (isTablet) {
            if (newTabButton != null) {
                // Only one tab remains after the reset, so the new-tab button is usable again.
                newTabButton.setEnabled(true);
            }
        }
		if (proxyConnectTask.isStarted()) {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		setScreenMode(ScreenMode.NORMAL);
	}

	public class RefreshClickListener implements SSBQuickAction.OnRefreshClickListener {
        public RefreshClickListener() {}

        @Override
        public void onRefreshClick(View v) {
            SSBLog.d();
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
					// Destroying the loader on finish makes the next initLoader with id 3 build a
					// new loader; otherwise LoaderManager would reuse the old one and hand back
					// its earlier result.
					getSupportLoaderManager().destroyLoader(loader.getId());
					SSBLog.d(loader.getId() + "");
					// With no quick action present, nothing after destroying the loader runs,
					// including the quick access refresh.
					if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
						Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
						Activity_Browser.resetTabs(Activity_Browser.this);
						if (data.isSuccess()) {
						    SSBLog.d("success");
							if (Activity_Browser.getQuickAction(Activity_Browser.this).isBrowserAuthList()) {
								Activity_Browser.getQuickAction(Activity_Browser.this).updateBrowserAuthQuickActionList();
							} else {
								Activity_Browser.getQuickAction(Activity_Browser.this).updateSmartOnIdRoot();
							}
						} else {
                            // On failure the SmartOn ID root is shown whichever list was open.
                            SSBLog.d("failed");
							Activity_Browser.getQuickAction(Activity_Browser.this).updateSmartOnIdRoot();
						}
						updateQuickAccessPage();
					}
				}

				@Override
				public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {
					if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
						Activity_Browser.getQuickAction(Activity_Browser.this).setVisibleProgressBar(false);
					}
				}
			});
        }
	}

    public class EditBookmarkClickListener implements SSBQuickAction.OnEditPersonalBookmarkClickListener {
        public EditBookmarkClickListener() {}

        @Override
        public void onEditClick(View v, Object id) {
            SSBLog.d();
            Intent intent = new Intent(v.getContext(), Activity_PersonalBookmark.class);
            intent.putExtra(Activity_PersonalBookmark.ARG_KEY_INIT_ID, id.toString());
            // The flag is set before the editor starts, and the popup is closed afterwards.
            Activity_Browser.setOtherActivityStartedValue(Activity_Browser.this, true);
            startActivityForResult(intent, 3);
            if (Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
            }
        }
    }

	public final boolean hasShortcut(String o) {
		if (extraHeaders.containsKey(o)) {
			return true;
		}

		return false;
	}

	public final void loadMenuApp(MenuApps.APP app) {
		String URL = MenuApps.getApplicationUrl(this, app);
		// Apps with no URL are ignored.
		if (URL != null && !URL.isEmpty()) {
			loadUrl(URL, Boolean.TRUE);
		}
	}

	/**
	 * MARSにログインしてからセッションをCookieに設定し、URLを読み込みます。
	 * Cookieの設定先がない場合はそのまま読み込みます。
	 */
	public final void loadUrlWithMarsSession(final String url, final String cookieUrl, final boolean forceLoad) {
		if (cookieUrl != null && !cookieUrl.isEmpty()) {
			getSupportLoaderManager().initLoader(2, null, new LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData>() {
				@Override
				public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {
					// Same as the refresh loader: without destroyLoader a second call with id 2
					// would reuse the finished loader and not log in again.
					getSupportLoaderManager().destroyLoader(loader.getId());
					SSBLog.d("" + loader.getId());
					if (data.isSuccess()) {
						// The cookie value is the stored MARS login info, Base64 encoded with
						// NO_WRAP so no line break ends up inside the cookie.
						String cookie = "_mars_session="
								+ Base64.encodeToString(new MarsPreferences(getBaseContext())
								.getMarsLoginInfo().toString().getBytes(), Base64.NO_WRAP);
						// The cookie is set only after a successful login; the URL is loaded in
						// either case.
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

}
