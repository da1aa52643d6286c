package jp.co.zensavia.securebrowserpro.browser;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.FileDownloadTaskLoader;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.SSGProxyConnectionInfo;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebView;
import jp.co.zensavia.common.view.browser.FindInPageView;
import jp.co.zensavia.common.view.browser.TabSection;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.Activity_PersonalBookmark;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.viewer.DocViewer;

public class Activity_Browser extends SSBLockActivity  implements View.OnClickListener,
		Observer,
		ContentPagerAdapter.OnTabBrowserChangeListener,
		ContentPagerAdapter.OnFragmentRemoveListener,
		CommonDialogFragment.CommonDialogInterface.onItemClickListener,
		AddressBarView.OnHttpsTouchListener,
		AddressBarView.OnReloadClickListener,
		ProgressDialogFragment.Callback,
		DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
		EmptyDialogFragment.OnCancelListener {

	public static final String uidKey = ActionClickListener.class.getName() + ".uid";

	public FindInPageView findInPageView;

	public AppBarLayout appBarLayout;

	public ImageButton imageButton;

	public Button actionButton;

	public ErrorStateAppCompatImageButton errorMenuButton;

	public boolean isTablet;

	public BrowserTabLayout tabLayout;
	public ContentPagerAdapter pagerAdapter;

	public SSBQuickAction quickAction;

	public LocalBroadcastManager localBroadcastManager;
	public BroadcastReceiver broadcastReceiver;

	public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();

	public WebApiObserver reconnectObserver = null;

	public ProxyStateObserver proxyObserver = null;

	public Toast toast = null;

	public List<RestoreTabItem> restoreTabItems = null;

	public boolean firstLoad = true;

	public SSGPolicy ssgPolicy = null;

	public boolean isLoggingOut = false;

	public class EditPersonalBookmarkClickListener implements SSBQuickAction.OnEditPersonalBookmarkClickListener {
		public EditPersonalBookmarkClickListener() {}

		@Override
		public void onEditClick(View view, Object item) {
			SSBLog.d();
			Intent intent = new Intent(view.getContext(), Activity_PersonalBookmark.class);
			intent.putExtra(Activity_PersonalBookmark.ARG_KEY_INIT_ID, item.toString());
			Activity_Browser.setOtherActivityStartedValue(Activity_Browser.this, true);
			Activity_Browser.this.startActivityForResult(intent, 3);
			if(Activity_Browser.getQuickAction(Activity_Browser.this) != null) {
				Activity_Browser.getQuickAction(Activity_Browser.this).close();
			}
		}
	}

	public class ApplicationClickListener implements SSBQuickAction.OnApplicationClickListener {
		public ApplicationClickListener() {}

		@Override
		public void onItemClick(View view, @NonNull MenuApps.APP app) {
			switch(app) {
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
			Activity_Browser.getQuickAction(Activity_Browser.this).close();
		}
	}

	public class LogoutPopupClickListener implements QuickAction.OnQuickActionClickListener {
		public LogoutPopupClickListener() {}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.popup_left_button) {
				CommonDialogFragment.newOkCancelDialogInstance(R.string.msg_logoutConf, R.string.msg_logoutAndCloseTab)
						.show(Activity_Browser.this.getSupportFragmentManager(), "logoutDialog");
			} else if(id == R.id.popup_right_button) {
				Activity_Browser.getQuickAction(Activity_Browser.this).close();
			}
		}
	}

	public enum SheetState {
		EXPANDED,
		IDLE,
		CLOSED
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		DocViewer.setupApplicationSpecifics();

		// If the base class already finished this activity in its own onCreate, return before the
		// layout is inflated.
		if(isFinishing()) {
			SSBLog.d("Finishing");
			return;
		}

		setContentView(R.layout.activity_browser);

		initShortcuts();

		Toolbar toolbar = (Toolbar)findViewById(R.id.browser_toolbar);
		setSupportActionBar(toolbar);

		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			WebIconDatabase.getInstance().open(getDir("icons", Context.MODE_PRIVATE).getPath());
		}

		initViews(isTablet);

		// ショートカットURLを取得
		String shortcutUrl = takeShortcutUrl();

		Application application = getApplication();

		// 再生成時は接続中のアクセスポイントでSSGサーバーへ再接続
		int count = 0;
		// Reconnect only when the activity is being recreated, was not opened from a shortcut, and
		// the application still holds a connected access point.
		if(savedInstanceState != null && shortcutUrl == null && application instanceof Application_SSB
				&& ((Application_SSB) application).getConnectedAccessPoint() != null) {
			Application_SSB app = (Application_SSB) application;
			// The same observer listens to both the proxy task and the web API model, and it is
			// registered only once.
			if(reconnectObserver == null) {
				reconnectObserver = new WebApiObserver();
				proxyConnectTask.addObserver(reconnectObserver);
				WebAPIModelLocator.getInstance().getWebApiConnectModel().addObserver(reconnectObserver);
			}
			AccessPoint.SettingData data = app.getConnectedAccessPoint().getData();
			CommonSharedPreferences preferences = new CommonSharedPreferences(this);
			SSBLog.d("reconnect ssg server");
			SSGProxyConnectionInfo.ExecuteTask.reconnect(proxyConnectTask, preferences.isIgnoreVerify(), this, data,
					app.getSsgProxy(), preferences.getAccount(), preferences.getPassword(), data.getCertificate());
			// A nonzero count marks the reconnect path: the start page lookup and the tab restore
			// or creation below are then skipped.
			count = 1;
		}

		if(savedInstanceState != null) {
			// Fragments of the saved tabs are removed so the new pager adapter rebuilds them.
			// Executing the pending transactions at once makes the removal finish before the
			// adapter is attached.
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

			// Restored authentication and SSL error dialogs are dismissed on recreation.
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

			if(application instanceof Application_SSB) {
				((Application_SSB) application).clearThumbnails();
			}

			// A restored download progress dialog is dismissed.
			Fragment progressFragment = getSupportFragmentManager().findFragmentByTag(FileDownloadTaskLoader.DL_PROGRESS_DIALOG_TAG);
			if(progressFragment != null && progressFragment instanceof ProgressDialogFragment) {
				SSBLog.d("ProgressDialogFragment dismiss.");
				((ProgressDialogFragment) progressFragment).dismiss();
			}

			// ダウンロード一覧に無いファイル(ダウンロード失敗分)を削除
			new Thread(new Runnable() {
				@Override
				public void run() {
					// listFiles returns null when the directory does not exist, and then nothing
					// is deleted. The scan is skipped when the directory holds exactly as many
					// entries as the download list.
					String downloadDirPath = DownloadUtils.getDownloadDirPath(Activity_Browser.this.getBaseContext());
					File[] files = new File(downloadDirPath).listFiles();
					List<DownloadItem> downloadItemList = new DownloadUtils(Activity_Browser.this.getBaseContext()).getDownloadItemList();
					if(files != null && files.length != downloadItemList.size()) {
						for(int i = files.length - 1; i >= 0; i--) {
							boolean found = false;
							for(DownloadItem item : downloadItemList) {
								// A file counts as listed only if its path string equals an item
								// path exactly.
								if(item.getPath().equals(files[i].getPath())) {
									found = true;
									break;
								}
							}
							if(!found) {
								// The name is read before deletion so it can still be logged
								// afterwards.
								String name = files[i].getName();
								if(FileUtil.deleteFileAll(files[i])) {
									SSBLog.d("deleted files that failed to download.(%s)", name);
								}
							}
						}
					}
				}
			}).start();

			// When a shortcut opens a recreated activity, a restored lock fragment is removed.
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
		// The start page is resolved only when no reconnect was started above. When the start page
		// type is Quick Access, defaultUrl stays null.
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
		// ViewPager keeps up to 9 pages on each side of the current one, so their WebViews are not
		// destroyed while swiping between tabs.
		viewPager.setOffscreenPageLimit(9);

		pagerAdapter = new ContentPagerAdapter(this, getSupportFragmentManager());
		pagerAdapter.setOnTabBrowserChangeListener(this);
		pagerAdapter.setOnFragmentRemoveListener(this);
		// WebViewスクロール停止時
		pagerAdapter.setOnWebViewScrollListener(new ContentPagerAdapter.OnWebViewScrollListener() {
			@Override
			public void onStopWebViewScroll() {
				// This acts only when the bar is partly shown. The stored value is the app bar's
				// vertical offset. With a scroll range of 200, an offset of -120 collapses the bar
				// and -80 expands it.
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
				if(hasFocus && v instanceof CopyOnlyWebView) {
					String url = Activity_Browser.getCurrentUrlString(Activity_Browser.this);
					// The title follows the focused WebView when the current URL is empty or
					// differs from that view's URL.
					if(url == null || url.isEmpty() || !url.equals(((CopyOnlyWebView)v).getUrl())) {
						Activity_Browser.setTitleText(Activity_Browser.this, ((CopyOnlyWebView)v).getUrl());
					}
				}
			}
		});

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The previously selected position is reset to -1 when it no longer points at an
				// existing tab, for example after a tab was closed.
				if(Activity_Browser.getCurrentTabPosition(Activity_Browser.this)
						>= Activity_Browser.getTabLayout(Activity_Browser.this).getTabCount()) {
					Activity_Browser.setCurrentTabPosition(Activity_Browser.this, -1);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Records the tab that is losing selection.
				Activity_Browser.setCurrentTabPosition(Activity_Browser.this, tab.getPosition());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// ショートカット用
		if(shortcutUrl != null) {
			// Every branch that cannot use the shortcut falls back to defaultUrl.
			switch(ShortcutHelper.isEnableShortcutUrl(this, shortcutUrl)) {
				case ENABLE_SHORTCUT:
					switch (shortcutUrl) {
						// SSDの起動
						case "ssbpsc://SSD/":
							launchSSDClient();
							shortcutUrl = defaultUrl;
							break;
						// Quick Access の起動
						case "ssbpsc://qa/":
							// If the start page is not Quick Access, this shortcut forces Quick
							// Access with no URL. Otherwise defaultUrl is null, so Quick Access is
							// shown anyway.
							if(!isQuickAccessSetting) {
								shortcutUrl = null;
								isQuickAccessSetting = true;
							} else {
								shortcutUrl = defaultUrl;
							}
							break;
						// その他
						default:
							// A known shortcut replaces the URL and overrides a Quick Access start
							// page.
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
							// A URL that is not a shortcut is opened as given, instead of Quick
							// Access.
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
		// When confirmRestoreTabs returns true, the tabs come from saved state. Otherwise exactly
		// one tab is created here, and restoreTabItems is started fresh to match the pager order.
		if(count == 0) {
			reset = confirmRestoreTabs();
			// 復元不要の場合
			if(!reset) {
				restoreTabItems = new ArrayList<>();
				// Quick Access で表示
				if(isQuickAccessSetting) {
					reportQuickAccessShortcut();
					pagerAdapter.addQuickAccessPage();
					// The Quick Access tab is recorded by its asset URL so it can be restored like
					// any other tab.
					restoreTabItems.add(new RestoreTabItem("file:///android_asset/quickAccess/"));
				// URLで表示
				} else {
					pagerAdapter.addPage(shortcutUrl);
					restoreTabItems.add(new RestoreTabItem(shortcutUrl));
				}
				updateAddressBar(shortcutUrl);
			}
		}

		// The adapter is attached only after the initial pages are added, so the tab layout picks
		// them up.
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setOnTabCloseClickListener(new BrowserTabLayout.OnTabCloseClickListener() {
			@Override
			public void onTabCloseClick(TabLayout.Tab tab) {
				// Closing the last tab clears everything and opens a new tab, so at least one tab
				// always remains.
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

				if(Activity_Browser.isTabLimitReached(Activity_Browser.this)) {
					if(Activity_Browser.getNewTabButton(Activity_Browser.this) != null) {
						Activity_Browser.getNewTabButton(Activity_Browser.this).setEnabled(true);
					}
				}
			}
		});

		updateTabCount(tabLayout.getTabCount());

		if(reset) {
			firstLoad = true;
			int position = new CommonSharedPreferences(Activity_Browser.this).getSelectedTabPosition();
			// A negative stored position falls back to the first tab.
			if(position < 0) {
				position = 0;
			}
			tabLayout.selectAt(position);
		}

		SSBUtils.restoreWebStorage(this);

		if(isTablet) {
			View tabletTmp = findViewById(R.id.browser_root_tablet);
			if (tabletTmp != null && tabletTmp instanceof FrameLayout) {
				FrameLayout frameLayout = (FrameLayout) tabletTmp;
				if (frameLayout.getForeground() != null) {
					// On tablets the root's foreground is made fully transparent.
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
					// An offset of 0 means fully expanded, and a magnitude at or beyond the total
					// scroll range means collapsed. Anything in between is IDLE, which the
					// scroll-stop listener above uses to snap the bar.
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
				// Only reason 1 is handled. A missing extra reads as 0 and is ignored.
				int reason = intent.getIntExtra(SSBConst.CHECK_LOGOUT_EXTRA_REASON, 0);
				if (reason == 1) {
					// The screen policy is replaced by the one in the broadcast, even when that
					// one is null.
					Activity_Browser.setScreenPolicy(Activity_Browser.this, (SSGPolicy) intent.getParcelableExtra(SSBConst.CHECK_LOGOUT_EXTRA_NEW_POLICY));
					if (Activity_Browser.getScreenPolicy(Activity_Browser.this) != null) {
						if (SSGPolicyUtil.isEnableProfileService(Activity_Browser.this)) {
							// A profile task that is already running is not started a second time.
							if (WebAPIModelLocator.getInstance().getWebApiConnectModel().isStarted()) {
								return;
							}
							WebAPIModelLocator.getInstance().getWebApiConnectModel().doTask_Profile(Activity_Browser.this, Activity_Browser.this.getSupportLoaderManager(), SSGPolicyUtil.getProfileServicePort(Activity_Browser.this));
						} else {
							// Without the profile service, a forced logout switches the layout to
							// mode 1.
							if (SSGPolicyUtil.isExecForceLogout(Activity_Browser.this, Activity_Browser.getScreenPolicy(Activity_Browser.this), null)) {
								Activity_Browser.applyLayoutMode(Activity_Browser.this, 1);
							}
						}
					}
				}
			}
		};

		// 新規ではなく回転した場合は無視
		if(savedInstanceState == null) {
			// The warnings run only on a fresh start, not after recreation, and only while no lock
			// fragment is shown.
			if (application instanceof Application_SSB && getFragmentManager().findFragmentByTag("LockFragment") == null) {
				Application_SSB app = (Application_SSB) application;
				// 接続可能時間警告
				if (!app.isShowConnectableTimeInfo() && app.getConnectableTimeInfo() != null) {
					Date date = app.getConnectableTimeInfo();
					long elapsedTime = checkConnectableMinute(date);
					// Ten minutes or less left selects the message that also shows the minutes.
					// For example, 7 gives the end time as HH:mm plus 7.
					String message = elapsedTime <= 10L
							? getString(R.string.msg_warning_connectale_time_limit, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date), elapsedTime)
							: getString(R.string.msg_warning_connectale_time, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
					CommonDialogFragment dialogFragment = CommonDialogFragment.newOkDialogInstance("", message);
					// The warning dialogs cannot be cancelled and must be dismissed with OK.
					dialogFragment.setCancelable(false);
					dialogFragment.show(getSupportFragmentManager(), SSBLockActivity.DIALOG_TAG_WARNING_CONNECTABLE_TIME);
				}

				// 証明書有効期限警告
				if (!app.isShowClientCertExpMsg()) {
					AccessPoint accessPoint = app.getConnectedAccessPoint();
					if (accessPoint != null && accessPoint.getData().isShowCertExpiredWarning()) {
						CommonDialogFragment dialogFragment = CommonDialogFragment.newOkDialogInstance(R.string.warning, R.string.msg_warning_certificateExpired);
						dialogFragment.setCancelable(false);
						dialogFragment.show(getSupportFragmentManager(), SSBLockActivity.DIALOG_TAG_WARNING_CIRT_EXPIRED);
					}
				}

				AccessPoint connectedAccessPoint = app.getConnectedAccessPoint();
				// isSynced is null when no access point is connected, and then the error indicator
				// is left unchanged.
				Boolean isSynced = connectedAccessPoint != null ? connectedAccessPoint.isSyncedPersonalInfo() : null;
				if (isSynced != null) {
					WebAPIConnection conn = WebAPIConnection.getInstance();
					// The sync result is shown only while no web API connection is running.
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

		// The receiver is registered last, after the views and listeners it uses have been set up.
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(SSBConst.CHECK_LOGOUT_INTENT_ACTION));
		setToolbarScrollBehavior(false);
    }

}
