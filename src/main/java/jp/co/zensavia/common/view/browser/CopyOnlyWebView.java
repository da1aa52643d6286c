/*
 * Extends a nested-scrolling WebView for the secure browser: URLs passed to loadUrl are reported
 * to the hosting browser activity, resolved through SSBUtils, and then loaded with an agent header
 * for https or with each path segment percent-encoded for file URLs. A blankPage flag is set by
 * blank-address and quick-access loads, cleared along with history, kept across saved instance
 * state, and combined with canGoBack in isClearHistory. Long presses on links build a context menu
 * whose open-in-new-tab and copy-URL items go to an OnMenuItemClickListener; image links first
 * fetch their href through LongClickHandler, which reopens the menu. Text-selection action modes
 * are wrapped so their menus keep only items titled copy, paste or cut, and copy is dropped from
 * both menus when the application asks for it.
 */
package jp.co.zensavia.common.view.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;

public class CopyOnlyWebView extends NestedScrollWebView {

	/**
	 * Used as both the base URL and the history URL of the generated quick-access page, so getUrl
	 * returns this exact string while that page is shown; canAddBookmark, equalQABaseURL and
	 * reload test for it.
	 */
	public static final String qaBaseUrl = "file:///android_asset/quickAccess/";

	/**
	 * Set by a blank-address load, by loadUrl(url, true) and by quick-access loads; cleared only
	 * by clearHistory and clearHistoryFlag.
	 */
	private boolean blankPage = false;
	private String touchIconUrl = null;
	private String orgUserAgent = null;
	private Bitmap favicon = null;
	/**
	 * Read once from the application at construction; when true, the copy-URL context item and the
	 * text-selection copy item are both left out.
	 */
	private boolean hideCopyMenu = false;

	public CopyOnlyWebView(Context context) {
		super(context);
		// The context must be an Activity whose application is Application_SSB, or these casts
		// throw ClassCastException.
		Activity activity = (Activity)getContext();
		hideCopyMenu = ((Application_SSB)activity.getApplication()).isHideGalaxyCopyMenu();
		// Only this constructor records orgUserAgent; views built with the other two return null
		// from getOrgUserAgent.
		orgUserAgent = SSBUtils.getUAString(context, getSettings().getUserAgentString());
	}

	public CopyOnlyWebView(Context context, AttributeSet set) {
		super(context, set);
		Activity activity = (Activity)getContext();
		hideCopyMenu = ((Application_SSB)activity.getApplication()).isHideGalaxyCopyMenu();
	}

	public CopyOnlyWebView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		Activity activity = (Activity)getContext();
		hideCopyMenu = ((Application_SSB)activity.getApplication()).isHideGalaxyCopyMenu();
	}

	public boolean canAddBookmark() {
		return ((getUrl() != null)
				&& (!getUrl().equals(qaBaseUrl))
				&& (!getUrl().startsWith("file://"))
				&& (!getUrl().equals(getContext().getString(R.string.addressBlank))));
	}

	public void clearData(boolean clearHistory) {
		// Passing true to clearCache also deletes the disk cache files.
		clearCache(true);
		clearFormData();
		clearMatches();
		clearAnimation();
		clearDisappearingChildren();

		// History and SSL decisions are kept unless asked; clearing history goes through the
		// override below, so blankPage is reset as well.
		if (clearHistory) {
			clearHistory();
			clearSslPreferences();
		}
	}

	public void clearFavicon() {
		favicon = null;
	}

	@Override
	public void clearHistory() {
		super.clearHistory();
		// Resetting here keeps isClearHistory false until another blank or quick-access load sets
		// the flag again.
		this.blankPage = false;
	}

	public void clearHistoryFlag() {
		this.blankPage = false;
	}

	public void clearTouchIconUrl() {
		touchIconUrl = null;
	}

	public boolean equalQABaseURL() {
		// && binds before ||, so this is true when either the current URL or the original URL
		// equals qaBaseUrl, each side checking its own null.
		return getUrl() != null
			&& getUrl().equals(qaBaseUrl)
			|| (getOriginalUrl() != null
			&& getOriginalUrl().equals(qaBaseUrl));
	}

	public boolean getClearHistoryFlag() {
		return blankPage;
	}

	@Override
	public Bitmap getFavicon() {
		// Returns only the bitmap stored by setFavicon, not the one WebView tracks itself; null
		// until set or after clearFavicon.
		return favicon;
	}

	public String getOrgUserAgent() {
		return orgUserAgent;
	}

	@Override
	public String getTitle() {
		String title = super.getTitle();
		// A missing title, or one equal to the blank address string, is shown as the new-tab label
		// instead.
		if ((title == null)
				|| (title.equals(getContext().getString(R.string.addressBlank)))) {
			return getContext().getString(R.string.newTab);
		}
		else {
			return title;
		}
	}

	@Override
	public String getTouchIconUrl() {
		return touchIconUrl;
	}

	public boolean isClearHistory() {
		// True only when a blank or quick-access load has set the flag and there is back history
		// left to clear.
		return (blankPage && canGoBack());
	}

	@Override
	public void loadUrl(String url) {
		SSBLog.d();
		// Only a browser activity host is told, and it sees the URL as passed in, before
		// resolution.
		if (getContext() instanceof Activity_Browser) {
			Activity_Browser activity = (Activity_Browser)getContext();
			activity.reportURL(url);
		}

		// url must be non-null here; the comparison uses the raw input, not the resolved URL.
		if (url.equals(getContext().getString(R.string.addressBlank))) {
			this.blankPage = true;
		}
		String targetUrl = SSBUtils.getURL(getContext(), url);
		// A null or empty resolved URL loads nothing, but the report and the blankPage flag above
		// have already taken effect.
		if ((targetUrl != null) && !targetUrl.isEmpty()) {
			if (targetUrl.startsWith("https://")) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-SSB-agent", SSBUtils.getSSBAgentString(getContext()));
				// Calls super directly so the two-argument override below does not report the URL
				// a second time.
				super.loadUrl(targetUrl, headers);
			}
			else {
				if (targetUrl.startsWith("file://")) {
					// Percent-encode each path segment, keeping the separators
					StringBuilder encoded = new StringBuilder("file://");
					StringTokenizer tokenizer = new StringTokenizer(targetUrl.substring(7), File.separator, true);
					while (tokenizer.hasMoreTokens()) {
						String token = tokenizer.nextToken();
						if (!File.separator.equals(token)) {
							token = Uri.encode(token);
						}
						encoded.append(token);
					}
					targetUrl = encoded.toString();
					// For text files the charset comes from SSBUtils.whatsCharset; new File(uri)
					// decodes the encoded path back to the real file name. The encoding is a
					// WebSettings value, so it stays in effect for later pages in this view until
					// changed.
					if (targetUrl.endsWith(".txt")) {
						try {
							URI uri = new URI(targetUrl);
							String charset = SSBUtils.whatsCharset(new File(uri));
							if (charset != null) {
								getSettings().setDefaultTextEncodingName(charset);
							}
						} catch (URISyntaxException e) {
							// A malformed URI only skips charset detection; the page still loads
							// below.
							SSBLog.d(e);
						}
					}
				}
				// Non-https URLs, http included, load without the agent header.
				super.loadUrl(targetUrl);
			}
		}
	}

	public void loadUrl(String url, boolean clearHistory) {
		loadUrl(url);
		// The flag is set after the load, and a false argument leaves an existing flag untouched.
		if (clearHistory) {
			this.blankPage = true;
		}
	}

	public void loadUrlDirect(String url) {
		// Skips the activity report, URL resolution, agent header and path encoding that
		// loadUrl(String) applies.
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		SSBLog.d("additionalHttpHeaders");
		// Reports the URL but passes it and the headers through unresolved and unencoded.
		if (getContext() instanceof Activity_Browser) {
			Activity_Browser activity = (Activity_Browser)getContext();
			activity.reportURL(url);
		}
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		final HitTestResult hitTestResult = getHitTestResult();
		switch (hitTestResult.getType()) {
			// For an image inside a link the hit-test extra is the image source, so the href is
			// fetched in two passes: the first pass asks requestFocusNodeHref to send a message,
			// the handler stores the URL and reopens this menu, and the second pass finds getUrl2
			// set and builds the items.
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
				if (longClickHandler.getUrl2() != null) {
					if (!QuickAccess.isValidLongClick(longClickHandler.getUrl2())) {
						// Clearing the stored URL keeps it from leaking into the next long press;
						// the menu keeps only what super added.
						longClickHandler.setUrl(null);
						return;
					}
					String showUrl;
					if (longClickHandler.getUrl2().equals(
							QuickAccess.DefaultItem.SMART_ON_CODE.toScheme())) {
						showUrl = SSGPolicyUtil
								.getSubCodeAddress(getContext());
					} else if (longClickHandler.getUrl2().startsWith("intent://url_string/")) {
						showUrl = longClickHandler.getUrl2().substring("intent://url_string/".length());
					} else {
						showUrl = longClickHandler.getUrl2();
					}
					menu.setHeaderTitle(showUrl);
					// Both items pass this displayed address to the listener, not the raw href.
					final String address = showUrl;
					final MenuItem.OnMenuItemClickListener mListener = new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							// With no listener set, the click is reported as not handled.
							return menuItemClickListener != null
									&& menuItemClickListener
											.onMenuItemClick(item, address);
						}
					};
					final MenuItem sOpenNewTab = menu.add(0,
							R.id.menu_OpenNewTab, 0,
							R.string.openNewTab);
					sOpenNewTab.setOnMenuItemClickListener(mListener);
					if (!hideCopyMenu) {
						final MenuItem copyUrl = menu.add(0,
								R.id.menu_CopyUrl, 0, R.string.copyUrl);
						copyUrl.setOnMenuItemClickListener(mListener);
					}

					// Clearing makes the next image-link long press start again from the first
					// pass.
					longClickHandler.setUrl(null);
				} else {
					final Message msg = longClickHandler.obtainMessage();
					requestFocusNodeHref(msg);
				}
				break;
			}
			case WebView.HitTestResult.SRC_ANCHOR_TYPE: {
				// Here the extra is the link href itself, so one pass is enough.
				if (!QuickAccess.isValidLongClick(hitTestResult.getExtra())) {
					return;
				}
				String showUrl = hitTestResult.getExtra();
				MenuItem.OnMenuItemClickListener mListener = new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						// Unlike the image case, the listener gets the raw extra even when the
						// header shows the sub-code address.
						return menuItemClickListener != null
								&& menuItemClickListener
										.onMenuItemClick(item,
												hitTestResult.getExtra());
					}
				};

				if (showUrl.equals(QuickAccess.DefaultItem.SMART_ON_CODE
						.toScheme())) {
					menu.setHeaderTitle(SSGPolicyUtil
							.getSubCodeAddress(getContext()));
				} else {
					menu.setHeaderTitle(showUrl);
				}
				final MenuItem sOpenNewTab = menu.add(0, R.id.menu_OpenNewTab,
						0, R.string.openNewTab);
				sOpenNewTab.setOnMenuItemClickListener(mListener);
				if (!hideCopyMenu) {
					final MenuItem copyUrl = menu.add(0, R.id.menu_CopyUrl, 0,
							R.string.copyUrl);
					copyUrl.setOnMenuItemClickListener(mListener);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state produced by onSaveInstanceState below; any other Parcelable
		// throws ClassCastException.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());
		this.blankPage = ss.blankPage;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.blankPage = this.blankPage;
		return ss;
	}

	@Override
	public void reload() {
		// The quick-access page was loaded from data, so it is rebuilt from the HTML info the
		// application keeps rather than reloaded; with no such info nothing happens.
		if (getUrl() != null && getUrl().startsWith(qaBaseUrl)) {
			if (getContext().getApplicationContext() instanceof Application_SSB) {
				Application_SSB app = (Application_SSB)getContext().getApplicationContext();
				QuickAccessHtmlInfo info = app.getQuickAccessHtmlInfo();
				if (info != null)
					loadQuickAccessHtml(info);
			}
		} else {
			super.reload();
		}
	}

	public void setFavicon(Bitmap icon) {
		favicon = icon;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		menuItemClickListener = l;
	}

	public void setTouchIconUrl(String url) {
		touchIconUrl = url;
	}
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		// On M and later the callback is wrapped as a Callback2 so the floating toolbar keeps
		// working. If the cast or the call throws, it falls back to the plain callback wrapper,
		// which still filters the menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				return super.startActionMode(
						new ActionModeCallback2Wrapper((ActionMode.Callback2)callback),
						type);
			} catch (Exception ignore) {}
			return super.startActionMode(new ActionModeCallbackWrapper(callback), type);
		}
		// Below M the type is not passed on, and the one-argument path wraps the callback.
		return startActionMode(callback);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return super.startActionMode(new ActionModeCallbackWrapper(callback));
	}
	/**
	 * Built with the view, so the handler runs on the looper of the thread that constructs the
	 * view.
	 */
	private final LongClickHandler longClickHandler = new LongClickHandler(this);
	private OnMenuItemClickListener menuItemClickListener = null;

	// Receives the focused link URL and reopens the context menu for it
	private static class LongClickHandler extends Handler {

		private final View view;
		/**
		 * Set from each reply and by setUrl; null means the next image-link long press must
		 * request the href first.
		 */
		private String url = null;

		public LongClickHandler(final View view) {
			this.view = view;
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// requestFocusNodeHref puts the link under the key "url"; when it is null no link was
			// found and the menu is not reopened.
			url = msg.getData().getString("url");
			if (url != null) {
				SSBLog.t(url);
				((Activity)view.getContext()).openContextMenu(view);
			}
		}

		public String getUrl2() {
			return url;
		}

		public String setUrl(String url) {
			this.url = url;
			return url;
		}
	}

	private static class SavedState extends BaseSavedState {
		boolean blankPage = false;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Reads back the Boolean boxed by writeValue; it must follow super(in) to match the
			// order used in writeToParcel.
			this.blankPage = (Boolean)in.readValue(getClass().getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeValue(blankPage);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	private void loadQuickAccessHtml(QuickAccessHtmlInfo qaInfo) {
		// Relative links and images in the generated HTML resolve under the assets quickAccess
		// folder, and using qaBaseUrl as the history URL makes getUrl report it. The load also
		// sets blankPage, which isClearHistory reads.
		super.loadDataWithBaseURL(qaBaseUrl, qaInfo.getHtmlCode(),
				"text/html", "UTF-8",
				qaBaseUrl);
		blankPage = true;
	}

	/**
	 * Returns null without loading when departmentId is null; otherwise returns the info that was
	 * loaded, or null when none could be built, so the caller can keep it as the next cache.
	 */
	public QuickAccessHtmlInfo loadQuickAccessPage(QuickAccessHtmlInfo qaInfo_Cached, String departmentId) {
		if (departmentId == null) {
			return null;
		}
		SSBLog.d();
		QuickAccessHtmlInfo qaInfo = null;
		if (qaInfo_Cached != null) {
			// The cache is dropped when either date is unknown or the cached copy is strictly
			// older than the stored HTML: cached at time t against a file from t plus five minutes
			// forces a rebuild, while equal times keep the cache.
			Date quickAccessHtmlDate = QuickAccess.getHtmlLastModified(getContext(), departmentId);
			if ((quickAccessHtmlDate == null) || (qaInfo_Cached.getLastModified() == null)
					|| (qaInfo_Cached.getLastModified().before(quickAccessHtmlDate))) {
				qaInfo_Cached = null;
			}
		}
		if (qaInfo_Cached == null) {
			final QuickAccess qa = new QuickAccess(getContext(), departmentId);
			// initialize must run before getHtmlCode builds the page.
			qa.initialize();
			qaInfo = qa.getHtmlCode();
		}
		else {
			qaInfo = qaInfo_Cached;
		}
		if (qaInfo != null) {

			loadQuickAccessHtml(qaInfo);

		}
		return qaInfo;
	}

	@TargetApi(23)
	private class ActionModeCallback2Wrapper extends ActionMode.Callback2 {

		private final ActionMode.Callback2 delegate;

		public ActionModeCallback2Wrapper(final ActionMode.Callback2 delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			return delegate.onActionItemClicked(mode, item);
		}

		// Only floating action modes are passed on to the delegate
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			// Only floating modes reach the delegate; for any other type this returns false, which
			// tells the framework not to start the mode.
			boolean result = false;
			int type = mode.getType();
			if (type == ActionMode.TYPE_FLOATING) {
				result = delegate.onCreateActionMode(mode, menu);
			}

			// On N and later the menu is filtered at creation as well; onPrepareActionMode filters
			// it again on every version whenever the delegate returns true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					&& result) {
				filterActionMenu(CopyOnlyWebView.this, menu);
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			delegate.onDestroyActionMode(mode);
		}

		@Override
		public void onGetContentRect(final ActionMode mode, final View view, final Rect outRect) {
			// Forwarded so the floating toolbar is placed against the delegate's content
			// rectangle.
			delegate.onGetContentRect(mode, view, outRect);
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			boolean r = delegate.onPrepareActionMode(mode, menu);
			if (r) {
				filterActionMenu(CopyOnlyWebView.this, menu);
			}
			return r;
		}
	}

	private class ActionModeCallbackWrapper implements ActionMode.Callback {

		private final ActionMode.Callback delegate;

		public ActionModeCallbackWrapper(final ActionMode.Callback delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			return delegate.onActionItemClicked(mode, item);
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			// The menu is filtered only after the delegate has filled it and agreed to start the
			// mode.
			boolean r = delegate.onCreateActionMode(mode, menu);
			if (r) {
				filterActionMenu(CopyOnlyWebView.this, menu);
			}
			return r;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			delegate.onDestroyActionMode(mode);
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			boolean r = delegate.onPrepareActionMode(mode, menu);
			if (r) {
				filterActionMenu(CopyOnlyWebView.this, menu);
			}
			return r;
		}
	}

	/**
	 * Static bridge shared by both wrappers; it returns the same menu it was given, after removal.
	 */
	private static Menu filterActionMenu(final CopyOnlyWebView webView, final Menu menu) {
		webView.removeClipboardItems(menu);
		return menu;
	}

	public interface OnMenuItemClickListener {
		/**
		 * Called when an item is clicked.
		 * 
		 * @param item
		 *            The clicked item.
		 * @param selectedUrl
		 *            The underlying currently selected URL.
		 * @return <code>true</code> if the callback consumed the click,
		 *         <code>false</code> otherwise.
		 */
		boolean onMenuItemClick(MenuItem item, String selectedUrl);
	}

	// Removes every item except copy (unless hidden), paste and cut
	private Menu removeClipboardItems(final Menu menu) {

		String copy = "";
		String paste = "";
		String cut = "";
		Resources res = getResources();
		if (res != null) {
			// When hideCopyMenu is true the copy label is never loaded, so no item matches it and
			// the copy item is removed with the rest.
			if (!hideCopyMenu)
				copy = getResources().getString(android.R.string.copy);
			paste = getResources().getString(android.R.string.paste);
			cut = getResources().getString(android.R.string.cut);
		}
		final List<MenuItem> redundantItems = new ArrayList<MenuItem>();

		// Items are collected first and removed afterwards, because removing inside this index
		// loop would shift later items down and skip some.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!(item.getTitle().equals(copy))
					&& !(item.getTitle().equals(paste))
					&& !(item.getTitle().equals(cut))) {
				redundantItems.add(item);
			}
		}
		for (final MenuItem item : redundantItems) {
			menu.removeItem(item.getItemId());
		}

		return menu;
	}
}
