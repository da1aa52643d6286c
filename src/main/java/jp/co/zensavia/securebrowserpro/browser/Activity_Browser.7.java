package jp.co.zensavia.securebrowserpro.browser;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.IdRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.BlurBuilder;
import jp.co.zensavia.common.utils.DownloadItem;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.PassItem;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.SSLInfo;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.ThumbnailItem;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.view.ErrorStateAppCompatImageButton;
import jp.co.zensavia.common.view.SSBQuickAction;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.BrowserTabLayout;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.common.view.browser.CopyOnlyWebView;
import jp.co.zensavia.common.view.browser.CopyOnlyWebViewFragment;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_SSLInfo;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Thumbnail;
import jp.co.zensavia.securebrowserpro.download.Activity_Download;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;

public class Activity_Browser extends SSBLockActivity implements View.OnClickListener, Observer,
		ContentPagerAdapter.OnTabBrowserChangeListener, ContentPagerAdapter.OnFragmentRemoveListener,
		CommonDialogFragment.CommonDialogInterface.onItemClickListener, AddressBarView.OnHttpsTouchListener,
		AddressBarView.OnReloadClickListener, ProgressDialogFragment.Callback,
		DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
		EmptyDialogFragment.OnCancelListener
{
	/**
	 * Namespaced with the ActionClickListener class name so the extra key does not collide.
	 */
	public static final String uidKey = ActionClickListener.class.getName() + ".uid";


	public ImageButton backButton;
	public ImageButton forwardButton;
	public AddressBarView addressBarView;
	public ErrorStateAppCompatImageButton errorMenuButton;
	public BrowserTabLayout tabLayout;

	public SSBQuickAction quickAction;

	public LocalBroadcastManager localBroadcastManager;
	public BroadcastReceiver broadcastReceiver;

	public boolean firstLoad = true;
	public ContentPagerAdapter pagerAdapter;



	public SheetState browserState;
	public boolean isTablet;

	public PersonalInfoObserver reconnectObserver = null;
	public SSGProxyConnectTask proxyConnectTask = new SSGProxyConnectTask();

	public List<RestoreTabItem> restoreTabItems = null;

	public final Map<String, String> extraHeaders = new HashMap<>();

	public boolean isLoggingOut = false;


	@Override
	public void onDestroy() {
		// The receiver is unregistered before the browser is released. The icon database is closed
		// only on API 18 and below.
		if (localBroadcastManager != null)
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
		releaseBrowser();
		if (Build.VERSION.SDK_INT <= 18)
			WebIconDatabase.getInstance().close();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Intents are dropped while this flag is set; onStart sets it and onPause clears it.
		if (isLoggingOut)
			return;

		String url = takeShortcutUrl();
		if (url == null)
			return;

		Application_SSB app = null;
		if (getApplication() instanceof Application_SSB)
			app = (Application_SSB) getApplication();

		Fragment lockFragment = getSupportFragmentManager().findFragmentByTag("LockFragment");
		if (lockFragment != null && lockFragment instanceof Fragment_Lock) {
			SSBLog.d("LockFragment removed");
			getSupportFragmentManager().beginTransaction().remove(lockFragment).commit();
			// The removal is applied at once rather than queued, so the lock fragment is gone
			// before tabs are reset or loaded below.
			getSupportFragmentManager().executePendingTransactions();
		}

		// Closes every tab and resets. The flag is still taken here, but its value is not needed
		// after a full reset.
		if (url.equals("ssbpsc://init/")) {
			closeAllTabs();
			resetBrowser();
			takeShortcutInitBrowserFlag();
			return;
		}

		// The reset runs before the tab count is read, so the decision below sees the reset state.
		if (takeShortcutInitBrowserFlag())
			resetBrowser();

		// a single blank tab is reused; otherwise the shortcut opens in a new tab
		boolean isBlank;
		boolean openInNewTab;
		if (pagerAdapter.getCount() == 1) {
			String currentAddress = pagerAdapter.getCurrentWebViewAddress();
			SSBLog.d("current url : %s", currentAddress != null ? currentAddress : "null");
			isBlank = currentAddress == null || currentAddress.isEmpty()
					|| currentAddress.equals(getString(R.string.addressBlank));
			// With one tab, a blank address gives isBlank=true and openInNewTab=false, the quick
			// access address gives false for both, and any other address opens a new tab. A null
			// address never reaches equals because isBlank is already true.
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
					if (openInNewTab) {
						// On phones, the current tab is stored under its position before addNewTab
						// changes the selection. A web view tab gets a blurred screenshot
						// thumbnail; any other fragment gets a title-only item with no bitmap.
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
						// A single blank tab is replaced by a fresh one, and the old thumbnails
						// are dropped with it.
						if (app != null)
							app.clearThumbnails();
						pagerAdapter.removeAllPage();
						addNewTab();
					} else {
						// Reached only when the single tab is already on the quick access page.
						showQuickAccessPage();
					}
					break;
				}
				// Any other shortcut scheme URL must be registered; unknown ones are only logged.
				if (hasShortcut(url)) {
					loadUrl(getShortcutUrl(url), openInNewTab);
					break;
				}
				SSBLog.d("%s not found", url);
				break;

			case DISABLE_SHORTCUT:
				showShortcutDisabledDialog(url);
				break;

			case NOT_SHORTCUT:
				loadUrl(url, openInNewTab);
				break;

			default:
				break;
		}
	}

	@Override
	public void onProgressDialogShow(DialogInterface dialogInterface) {
		SSBLog.d();
		ProgressDialog pd = (ProgressDialog) dialogInterface;
		Button nButton = pd.getButton(DialogInterface.BUTTON_POSITIVE);
		// The positive button stays disabled until progress reaches its maximum.
		if (nButton != null && pd.getProgress() < pd.getMax())
			nButton.setEnabled(false);
	}

	// ProgressDialog result
	@Override
	public void onProgressDialogSucceeded(int requestCode, int result, Bundle args, Object data) {
		if (result == DialogInterface.BUTTON_POSITIVE) {
			if (data != null && data instanceof DownloadItem) {
				DownloadItem item = (DownloadItem) data;
				SSBLog.d("Open download file.(%s)", item.getName());
				DownloadItem.Type type = item.getType();
				// Only an item typed ZIP that is also a zip file opens the download screen.
				// Folders take this branch with no action.
				if (type == DownloadItem.Type.FOLDER || type == DownloadItem.Type.ZIP || item.isZipFile()) {
					if (type == DownloadItem.Type.ZIP && item.isZipFile()) {
						// ZIP
						if (getResources().getBoolean(R.bool.isTablet))
								setOtherActivityStartFlag();
						Intent i = new Intent(this, Activity_Download.class);
						i.putExtra(Activity_Download.ARG_KEY_START_ITEM, item);
						startActivityForResult(i, 12);
					}

				} else {
					final DownloadUtils utils = new DownloadUtils(this);
					// Files the browser can render load in the current tab as a file URL;
					// everything else goes to an external viewer.
					if (utils.checkShowingInBrowser(item.getName())) {
						loadUrl("file://" + item.getPath(), false);
						return;
					}

					DownloadUtils.showAtViewer(this, item);
				}
			}
		} else if (result == DialogInterface.BUTTON_NEGATIVE) {
			SSBLog.d("download progress dialog click cancel");
			// cancelLoad returns false when nothing could be cancelled, so the log marks only a
			// real cancel.
			if (getSupportLoaderManager().getLoader(256) != null
					&& getSupportLoaderManager().getLoader(256).cancelLoad())
				SSBLog.d("download cancel");
		}

		// Runs after either button. A tab left with no URL, the blank address, or no original URL
		// is closed or sent back, depending on canGoBack.
		if (pagerAdapter.getCurrentWebView() != null) {
			WebView wv = pagerAdapter.getCurrentWebView();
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
			if (app.getInitBrowserFlag()) {
				app.resetInitBrowserFlag();
				resetBrowser();
			}
		}

		// An existing restore dialog is shown again instead of being added twice. Otherwise it is
		// created only when the application asks for it.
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
				// Not cancelable, so the restore question is always answered by one of the two
				// buttons in onDialogButtonClick.
				dialog.setCancelable(false);
				dialog.show(getSupportFragmentManager(), "DialogTag_confirmRestoreTabs");
			}
		}

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loaded from preferences once per instance; null means not loaded yet.
		if (restoreTabItems == null) {
			SSBLog.d("get displayed urls form sharedPreference");
			CommonSharedPreferences pref = new CommonSharedPreferences(this);
			restoreTabItems = pref.getRestoreTabItems();
		}
		// Registered here and removed in onStop, so updates arrive only while started.
		WebAPIModelLocator.getInstance().getWebApiConnectModel().addObserver(this);


		isLoggingOut = true;
		// A reconnect that finished while this activity was stopped had no observer attached, so
		// its events are replayed here: first the socket error change, then the result if the task
		// holds one.
		if (reconnectObserver != null && reconnectObserver.reconnecting
				&& !proxyConnectTask.isStarted()) {
			SSBLog.d("Reconnect Task has already finished.");
			reconnectObserver.reconnecting = false;
			reconnectObserver.update(null, SSGProxyConnectTask.Event.SSG_SOCKET_ERROR_CHANGED);
			if (proxyConnectTask.hasResult())
				reconnectObserver.update(null, SSGProxyConnectTask.Event.SSG_SET_RESULT);
		}


		return;
	}

	@Override
	public void onStop() {
		// Drops every observer of the task. That is why onStart must replay missed events.
		proxyConnectTask.deleteObservers();
		WebAPIModelLocator.getInstance().getWebApiConnectModel().deleteObserver(this);
		if (reconnectObserver != null) {
			WebAPIModelLocator.getInstance().getWebApiConnectModel().deleteObserver(reconnectObserver);
			reconnectObserver = null;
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
				// The error state is set only when the sync state is known and no web API call is
				// running; it equals "not synced".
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
		isLoggingOut = false;

		super.onPause();

		// On tablets, dialogs tied to the quick action are closed on pause. If personal info
		// loaders were cancelled while the menu list was open, the menu is marked as in error.
		if (isTablet && quickAction != null) {
			// dialog with a text view
			Fragment f = getSupportFragmentManager().findFragmentByTag("urlSubDialog");
			if (f != null && f instanceof DialogFragment) {
				Dialog dialog = ((DialogFragment) f).getDialog();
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
		// Focus moves from the address bar to the current web view before the state is saved.
		if (addressBarView.isFocused()) {
			WebView wv = (CopyOnlyWebView) pagerAdapter.getCurrentWebView();
			if (wv != null)
				wv.requestFocus();
		}

		// Saved before super so the tab sections go into the same bundle; the key must match the
		// restore side.
		outState.putParcelableArrayList("tabSections", pagerAdapter.getSections());

		super.onSaveInstanceState(outState);

		return;
	}


	@Override // from OnTabBrowserChangeListener
	public void onTabBrowserChanged(int position, String section, String address, int progress, boolean hasPrevious, boolean hasNext) {
		SSBLog.d(section + "(" + position + ")");

		// The selected position is saved only while firstLoad is set.
		if (firstLoad) {
			CommonSharedPreferences pref = new CommonSharedPreferences(this);
			pref.setSelectedTabPosition(position);
		}

		CopyOnlyWebView cwv = (CopyOnlyWebView) pagerAdapter.getCurrentWebView();
		// A quick access tab refreshes its page for the connected access point and returns early.
		// Progress, back/forward and the address bar are then left unchanged for this tab.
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
		// Without a certificate, no SSL dialog is shown.
		if (cert == null) {
			SSBLog.v("SslCertificate is null");
			return;
		}

		String url = addressBarView.getHostOnly();
		boolean isSSLNoError = !addressBarView.isContainsSslError();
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
		// The button works as a toggle: active reloads the page, inactive stops loading.
		WebView active_view = getWebView(pagerAdapter.getCurrentPosition());
		if (active_view != null) {
			if (active)
				active_view.reload();
			else
				active_view.stopLoading();
		}
	}


	@Override // from CommonDialogInterface.onItemClickListener
	public void onDialogItemClick(int fragmentId, String tag, Dialog dialog, String itemText, int position) {
		// Item clicks are handled only for the "urlSubDialog" fragment. Its value may be a URL
		// string, a PassItem, or a Bundle carrying a URL and a sub-code flag.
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

		// 0 opens in a new tab and closes the quick action, 1 copies the URL, and anything else
		// does nothing.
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

		// Cancel writes the loaded items back to preferences. Restore rebuilds the tabs and
		// selects the saved position, with a negative value clamped, e.g. -1 selects tab 0. Both
		// answers set firstLoad so the next tab change stores its position.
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

			// Cleared after either answer so onUnlocked does not ask again.
			if (getApplication() instanceof Application_SSB)
				((Application_SSB) getApplication()).clearShowRestoreTabDialog();

		} else if (tag.equals("logoutDialog")) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ssbLogout();
			}
		} else if (tag.equals("syncConfirmDialog")) {
			// Declining sync marks both the menu item and the menu button as in error.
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
		// Shown before the sync starts; onPause closes it on tablets.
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
		errorMenuButton.setError(true);
		if (quickAction != null)
			quickAction.setErrorItemIcon(R.id.menuPersonalInfoSync, true);
	}
}
