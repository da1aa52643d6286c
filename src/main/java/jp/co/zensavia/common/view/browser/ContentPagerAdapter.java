/*
 * Keeps the tabs of a paged browser view: each TabSection names a fragment class and its
 * arguments, and the ViewPager creates those fragments on demand, tagged with the section ID. Adds
 * and removes are gathered in one FragmentTransaction that finishUpdate commits. Each fragment's
 * state is saved per position when it is destroyed and given back when it is rebuilt. sections,
 * savedStates and fragments are kept aligned by index. setPrimaryItem records the visible
 * fragment, and most public helpers forward to that fragment's CopyOnlyWebView, returning null or
 * doing nothing when it has none.
 */
package jp.co.zensavia.common.view.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.QuickAccessHtmlInfo;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Browser;

public class ContentPagerAdapter extends PagerAdapter {

    /**
     * Upper limit on sections; addSection returns -1 instead of adding an eleventh.
     */
    public static final int MAX_SIZE = 10;

    public final Context context;

    public OnFragmentRemoveListener fragmentRemoveListener;

    public OnWebViewScrollListener scrollListener;

    public View.OnFocusChangeListener focusChangeListener;

    public final ArrayList<TabSection> sections;

    public final FragmentManager fragmentManager;

    /**
     * Started lazily by destroyItem or instantiateItem, then committed and reset to null by
     * finishUpdate, so one ViewPager update uses a single transaction.
     */
    public FragmentTransaction transaction = null;

    /**
     * Indexed by tab position and padded with null where no state was saved.
     */
    public ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();

    /**
     * Live fragments by position; null marks a slot that was destroyed or not yet created.
     * getItemPosition uses the indexes here to report moved or removed pages.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>();

    public Fragment currentFragment = null;

    /**
     * Stays -1 until the first setPrimaryItem; getCurrentSection throws while it is -1.
     */
    public int currentPosition = -1;

    public OnTabBrowserChangeListener tabBrowserChangeListener;

    /**
     * Only addSection reads this. The addPage variants overwrite it, and the value stays set for
     * later direct addSection calls.
     */
    public boolean notifyOnChange = true;

    /**
     * Count of getItemPosition calls that must still answer POSITION_UNCHANGED while fragments is
     * empty; set by restoreNotifyDataSetChanged.
     */
    public int unchangedCount = 0;

    public ContentPagerAdapter(@NonNull final Context context, @NonNull final FragmentManager fragmentManager) {
        this.context = context;
        this.sections = new ArrayList<>();
        this.fragmentManager = fragmentManager;
    }

    /**
     * The list is cast, not copied, so it must be an ArrayList and the adapter then changes the
     * caller's list.
     */
    public ContentPagerAdapter(@NonNull final Context context, @NonNull final FragmentManager fragmentManager,
                               final List<TabSection> tabSections) {
        this.context = context;
        this.sections = (ArrayList<TabSection>) tabSections;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Fired from destroyItem only when the fragment's section still exists, so closed tabs do not
     * trigger it; the WebView may be null.
     */
    public interface OnFragmentRemoveListener {
        void onFragmentRemoved(final int position, final WebView webView);
    }

    public void setOnFragmentRemoveListener(final OnFragmentRemoveListener listener) {
        this.fragmentRemoveListener = listener;
    }

    public void setOnTabBrowserChangeListener(final OnTabBrowserChangeListener listener) {
        this.tabBrowserChangeListener = listener;
    }

    public void setOnWebViewScrollListener(final OnWebViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setOnFocusChangeListener(final View.OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    /**
     * The fragment's tag is its section ID. If that ID is still in sections, the page is only
     * leaving the ViewPager's window, so its state is saved for instantiateItem and its slot is
     * cleared. If the section was removed by removePage, nothing is saved. Either way the fragment
     * is queued for removal.
     */
    @SuppressLint("CommitTransaction")
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        SSBLog.d("#%d", position);
        Fragment instance = (Fragment) object;
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // 対象のセクションが存在すれば
        boolean isExistSection = false;
        String tag = instance.getTag();
        for (TabSection s : sections) {
            if (s.getID().equals(tag)) {
                isExistSection = true;
                break;
            }
        }

        if (isExistSection) {
            SSBLog.d("saveState");
            // Pads with null so set(position) is valid; for example, a size of 2 and position 4
            // adds three nulls first.
            while (savedStates.size() <= position) {
                savedStates.add(null);
            }
            savedStates.set(position, fragmentManager.saveFragmentInstanceState(instance));

            // fragmentのremoveをぶち抜き、remove対象を監視している場所へ直接伝える
                    if (instance instanceof CopyOnlyWebViewFragment &&
                    fragmentRemoveListener != null) {
                fragmentRemoveListener.onFragmentRemoved(
                        position, ((CopyOnlyWebViewFragment) instance).getCopyOnlyWebView());
            }
            // Clearing the slot makes the next instantiateItem build a fresh fragment that takes
            // the state saved above.
            fragments.set(position, null);
        }

        transaction.remove(instance);
    }

    /**
     * Runs the transaction at once, so newly added fragments have views when isViewFromObject
     * compares getView() with the ViewPager's child views.
     */
    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            SSBLog.d("commit");
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    /**
     * After notifyDataSetChanged the ViewPager asks about each page it holds. For example,
     * fragments [A,B,C] become [A,C] after removePage(1), so C reports 1, B reports POSITION_NONE
     * and is destroyed, and A stays 0.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        SSBLog.v();
        // The unchanged replies are used only while no fragments exist, and each reply uses up one
        // count.
        if (fragments.size() == 0
                && unchangedCount > 0) {
            // nullをaddしている間(リストア時)は変更無しで返す
            SSBLog.d("POSITION_UNCHANGED (%d)", unchangedCount);
            unchangedCount--;
            return PagerAdapter.POSITION_UNCHANGED;
        }
        final int index = fragments.indexOf((Fragment) object);
        return index == -1 ? POSITION_NONE : index;
    }

    /**
     * Reuses the fragment already in this slot. Otherwise it builds one from the section, restores
     * any saved state, hides it, and queues its add with the section ID as tag.
     */
    @SuppressLint("CommitTransaction")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SSBLog.d("#%d", position);
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        Fragment fragment = createFragment(position);
        if (fragment == null) {
            throw new NullPointerException(
                    "tabSection.size() " + sections.size() + ", position is " + position);
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // setInitialSavedState is only allowed before the fragment is added, so it runs before
        // transaction.add.
        if (savedStates.size() > position) {
            Fragment.SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                SSBLog.d("restoreSavedState");
                fragment.setInitialSavedState(savedState);
            }
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // Every new page starts hidden; setPrimaryItem turns visibility on only for the selected
        // one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment, sections.get(position).getID());

        return fragment;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment)object).getView() == view;
    }

    /**
     * Three cases. A different fragment swaps the visibility flags, updates the tab title and
     * reports the tab state. The same fragment at a new index, as after a removal shifts it, only
     * updates currentPosition. The same fragment at the same index attaches listeners, which
     * covers a WebView that was not yet created on the first call.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment instance = (Fragment)object;
        if (instance != currentFragment) {
            SSBLog.d("#%d", position);
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (instance != null) {
                instance.setMenuVisibility(true);
                instance.setUserVisibleHint(true);
            }
            currentFragment = instance;
            currentPosition = position;

            // A Fragment_Browser is a CopyOnlyWebViewFragment, so the non-null check below always
            // holds. A missing WebView sends blank values to the listener.
            if (currentFragment instanceof Fragment_Browser) {
                final CopyOnlyWebViewFragment nextFragment = (Fragment_Browser)currentFragment;
                if (nextFragment != null && nextFragment.getCopyOnlyWebView() != null) {
                    final CopyOnlyWebView copyOnlyWebView = nextFragment.getCopyOnlyWebView();
                    if (copyOnlyWebView != null) {
                        TabSection tabSection = sections.get(position);
                        // The tab title is replaced only by a non-empty page title, so "New tab"
                        // stays until the page gives a title.
                        if (copyOnlyWebView.getTitle() != null && !copyOnlyWebView.getTitle().isEmpty()) {
                            tabSection.setTitle(copyOnlyWebView.getTitle());
                        }
                        if (tabBrowserChangeListener != null) {
                            tabBrowserChangeListener.onTabBrowserChanged(
                                    position, copyOnlyWebView.getTitle(),
                                    copyOnlyWebView.getOriginalUrl() == null ? ""
                                            : copyOnlyWebView.getOriginalUrl(),
                                    copyOnlyWebView.getProgress(), copyOnlyWebView.canGoBack(),
                                    copyOnlyWebView.canGoForward());
                        }
                        // The forwarding listener reads scrollListener when it fires, so a
                        // listener set later still receives the event.
                        copyOnlyWebView.setOnNestedScrollListener(new NestedScrollWebView.NestedScrollListener() {
                            @Override
                            public void onNestedScrollStop() {
                                if (scrollListener != null) {
                                    scrollListener.onStopWebViewScroll();
                                }
                            }
                        });
                    }
                } else if (tabBrowserChangeListener != null) {
                    tabBrowserChangeListener.onTabBrowserChanged(position, "", "", 0, false, false);
                }
            }
        } else if (currentPosition != position) {
            SSBLog.d("currentPos change #%d -> #%d", currentPosition, position);
            currentPosition = position;
        } else if (currentFragment instanceof Fragment_Browser) {
            Fragment_Browser nextFragment = (Fragment_Browser)currentFragment;
            if (nextFragment != null && nextFragment.getCopyOnlyWebView() != null) {
                SSBLog.d("set listeners (#%d)", position);
                final CopyOnlyWebView copyOnlyWebView = nextFragment.getCopyOnlyWebView();
                if (!copyOnlyWebView.hasNestedScrollListener()){
                    copyOnlyWebView.setOnNestedScrollListener(new NestedScrollWebView.NestedScrollListener() {
                        @Override
                        public void onNestedScrollStop() {
                            if (scrollListener != null) {
                                scrollListener.onStopWebViewScroll();
                            }
                        }
                    });
                }
                // The focus listener is attached only in this branch, and it is set again on each
                // such call.
                copyOnlyWebView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (focusChangeListener != null) {
                            focusChangeListener.onFocusChange(view, hasFocus);
                        }
                    }
                });
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sections.get(position).getTitle();
    }

    public interface OnTabBrowserChangeListener {
        void onTabBrowserChanged(int position, String title, String url, int progress,
                                 boolean canGoBack, boolean canGoForward);
    }

    public interface OnWebViewScrollListener {
        void onStopWebViewScroll();
    }

    /**
     * Linear search by section ID; -1 when no section matches.
     */
    public int getPosition(final String id) {
        for (int i = 0; i < sections.size(); ++i) {
            if (sections.get(i).getID().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public String getSectionId(final int position) {
        return sections.get(position).getID();
    }

    /**
     * Uses TabSection equality through indexOf, unlike getPosition, which compares IDs.
     */
    public int getSectionPosition(final TabSection tabSection) {
        return sections.indexOf(tabSection);
    }

    /**
     * Out-of-range positions are ignored instead of throwing.
     */
    public void setSectionTitleAt(final int position, final String title) {
        SSBLog.d("%s (%d)", title, position);
        if (position >= 0 && position < sections.size()) {
            sections.get(position).setTitle(title);
        }
    }

    /**
     * Returns the new section's index, or -1 when MAX_SIZE sections already exist. The ViewPager
     * hears of the change only if notifyOnChange is set.
     */
    public final int addSection(final String title, final Class fragmentClass,
                           @Nullable final Bundle bundle) {
        if (sections.size() >= MAX_SIZE) {
            return -1;
        }
        sections.add(new TabSection(title, fragmentClass, bundle));
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
        return sections.size() - 1;
    }

    /**
     * Does nothing when only one tab is left or the section is not in the list.
     */
    public void removePage(final TabSection tabSection) {
        if (getCount() == 1) {
            return;
        }
        final int index = sections.indexOf(tabSection);
        if (index < 0) {
            return;
        }
        removePage(index);
    }

    /**
     * The last tab is never removed. The other lists are padded so the same index can be removed
     * from all three, which keeps them aligned with sections. The removed fragment then gets
     * POSITION_NONE in getItemPosition.
     */
    public void removePage(final int position) {
        if (getCount() == 1) {
            return;
        }
        sections.remove(position);
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.remove(position);
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Positions are removed one after another, and each removal shifts later indexes. For example,
     * [1,3] on five tabs removes the original tabs 1 and 4, while [3,1] removes 3 and 1. This
     * method does not keep at least one tab.
     */
    public void removePages(final List<Integer> positionList) {
        for (int position : positionList) {
            if (sections.size() > position) {
                sections.remove(position);
            }
            if (savedStates.size() > position) {
                savedStates.remove(position);
            }
            if (fragments.size() > position) {
                fragments.remove(position);
            }
        }

        notifyDataSetChanged();
    }

    public void removeAllPage() {
        sections.clear();
        savedStates.clear();
        fragments.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears the same lists as removeAllPage without telling the ViewPager. The ViewPager expects
     * notifyDataSetChanged before it lays out again with the changed count.
     */
    public void removeAllPage_notNotify() {
        sections.clear();
        savedStates.clear();
        fragments.clear();
    }

    /**
     * Adds a blank browser tab with no arguments and returns its index, or -1 at the limit.
     */
    public int addPage() {
        notifyOnChange = true;
        return addSection(context.getString(R.string.newTab), Fragment_Browser.class, null);
    }

    /**
     * ブラウザページを追加する。データ変更の通知は行わない。
     *
     * @param url url
     */
    public void addPage_notNotify(final String url) {
        // The flag stays false after this call, and the new index is discarded.
        notifyOnChange = false;
        addSectionForUrl(url, false);
    }

    public int addPage(final String url) {
        notifyOnChange = true;
        return addSectionForUrl(url, false);
    }

    /**
     * A quick-access tab uses an empty URL with the quick-access flag and title.
     */
    public int addQuickAccessPage() {
        notifyOnChange = true;
        return addSectionForUrl("", true);
    }

    public void addQuickAccessPage_notNotify() {
        notifyOnChange = false;
        addSectionForUrl("", true);
    }

    /**
     * Arguments are set only for a non-null URL, so a null URL gives the fragment an empty bundle
     * without the "URL" and "isQuickAccess" keys.
     */
    public final int addSectionForUrl(final String url, final boolean isQuickAccess) {
        SSBLog.d("start url is %s",
                isQuickAccess ? "QuickAccess" : (url == null || url.isEmpty()) ? "empty" : "setting");
        Bundle args = new Bundle();
        if (url != null) {
            args.putString("URL", url);
            args.putBoolean("isQuickAccess", isQuickAccess);
        }
        final String title = context.getString(R.string.newTab);
        return addSection(isQuickAccess ?
                        context.getString(R.string.quickAccess) : title,
                Fragment_Browser.class, args);
    }

    /**
     * Like the other current-page getters, this returns null when no page is selected, the page
     * has no CopyOnlyWebView, or the view is not yet created.
     */
    public String getCurrentWebViewAddress() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getUrl();
            }
        }
        return null;
    }

    /**
     * Throws while currentPosition is still -1.
     */
    public TabSection getCurrentSection() {
        return getSection(currentPosition);
    }

    public TabSection getSection(int position) {
        return sections.get(position);
    }

    /**
     * New list holding the same TabSection objects, so changing the list does not change the
     * adapter, but changing a section does.
     */
    public ArrayList<TabSection> getSections() {
        int size = sections.size();
        ArrayList<TabSection> sectionList = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            sectionList.add(sections.get(i));
        }
        return sectionList;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public String getCurrentWebViewTitle() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getTitle();
            }
        }
        return null;
    }

    public String getCurrentWebViewTouchIconUrl() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getTouchIconUrl();
            }
        }
        return null;
    }

    /**
     * Returns the current page's favicon, or null under the same conditions as the other getters.
     */
    public Bitmap getCurrentWwbViewFavicon() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getFavicon();
            }
        }
        return null;
    }

    public String getCurrentWebViewUserAgent() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getOrgUserAgent();
            }
        }
        return null;
    }

    /**
     * Loads into the current page as an ordinary URL, not as quick access.
     */
    public void loadBrowser(@NonNull final String url) {
        loadUrlInCurrent(url, false);
    }

    /**
     * Passes the extra request headers to the WebView's loadUrl; does nothing when no WebView is
     * available.
     */
    public void loadBrowser(@NonNull final String url, @NonNull final Map<String, String> headers) {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                copyOnlyWebView.loadUrl(url, headers);
            }
        }
    }

    /**
     * Loads the quick-access page into the current WebView and returns the WebView's result, or
     * null when there is no WebView.
     */
    public QuickAccessHtmlInfo loadQuickAccessPage(final QuickAccessHtmlInfo info, @NonNull final String packageName) {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.loadQuickAccessPage(info, packageName);
            }
        }
        return null;
    }

    /**
     * Marks the fragment even when no reload happens. The page reloads only when the WebView
     * reports equalQABaseURL, and null is returned otherwise.
     */
    public QuickAccessHtmlInfo reloadQuickAccessPage_forTabChanged(final QuickAccessHtmlInfo info,
                                                                   @NonNull final String packageName) {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            ((CopyOnlyWebViewFragment) currentFragment).mReloadForTabChanged = true;
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null && copyOnlyWebView.equalQABaseURL()) {
                return copyOnlyWebView.loadQuickAccessPage(info, packageName);
            }
        }
        return null;
    }

    public final void loadUrlInCurrent(final String url, final boolean isQuickAccess) {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                copyOnlyWebView.loadUrl(url, isQuickAccess);
            }
        }
    }

    /**
     * Same condition as the tab-change reload but leaves the fragment's flag alone; returns null
     * when the current page is not at the quick-access base.
     */
    public QuickAccessHtmlInfo updateQuickAccessPage(final QuickAccessHtmlInfo info, @NonNull final String packageName){
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null && copyOnlyWebView.equalQABaseURL()) {
                return copyOnlyWebView.loadQuickAccessPage(info, packageName);
            }
        }
        return null;
    }

    /**
     * Returns null only when position is above sections.size(). The fragment class name and
     * arguments come from the section.
     */
    public final Fragment createFragment(final int position) {
        if (sections.size() < position) {
            return null;
        }
        return Fragment.instantiate(context,
                sections.get(position).getFragmentClassName(),
                sections.get(position).getArgs());
    }

    /**
     * Does nothing when the history has no earlier entry or no WebView is available.
     */
    public void goBackBrowser() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null && copyOnlyWebView.canGoBack()) {
                copyOnlyWebView.goBack();
            }
        }
    }

    /**
     * Does nothing when there is no later history entry or no WebView is available.
     */
    public void goForwardBrowser() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null && copyOnlyWebView.canGoForward()) {
                copyOnlyWebView.goForward();
            }
        }
    }

    /**
     * Gives input focus to the current WebView when one exists.
     */
    public void requestFocusToBrowser() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                copyOnlyWebView.requestFocus();
            }
        }
    }

    /**
     * Returns the current page's SSL certificate from the WebView, or null when no WebView is
     * available.
     */
    public SslCertificate getCertificate() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getCertificate();
            }
        }
        return null;
    }

    /**
     * True only when the selected fragment is a CopyOnlyWebViewFragment whose tag, the section ID
     * set in instantiateItem, equals id.
     */
    public boolean isVisible(final String id) {
        return currentFragment != null
                && currentFragment instanceof CopyOnlyWebViewFragment
                && currentFragment.getTag().equals(id);
    }

    /**
     * Returns the current page's view, typed as a plain WebView.
     */
    public WebView getCurrentWebView() {
        if (currentFragment != null && currentFragment instanceof CopyOnlyWebViewFragment) {
            final CopyOnlyWebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView;
            }
        }
        return null;
    }

    /**
     * Returns the same value as getCurrentWebViewAddress.
     */
    public String getCurrentPageUrl() {
        if (currentFragment == null) {
            return null;
        }
        if (currentFragment instanceof CopyOnlyWebViewFragment) {
            final WebView copyOnlyWebView = ((CopyOnlyWebViewFragment) currentFragment).getCopyOnlyWebView();
            if (copyOnlyWebView != null) {
                return copyOnlyWebView.getUrl();
            }
        }
        return null;

    }

    /**
     * Prepares getItemPosition to answer POSITION_UNCHANGED before notifying. For example,
     * selectedPos 5 and oldSize 2 give 3, within the limit of 3. selectedPos 8 and oldSize 2 give
     * 6, capped to 3. A value of zero or less disables the branch.
     */
    public void restoreNotifyDataSetChanged(final int selectedPos, final int oldSize) {
        SSBLog.d("selectedPos(%d)", selectedPos);
        unchangedCount = selectedPos - oldSize;
        final int lim = oldSize + 1;
        if (unchangedCount > lim) unchangedCount = lim;
        SSBLog.d("return unChanged count (%d)", unchangedCount);
        notifyDataSetChanged();
    }

    /**
     * Finds the fragment by its section ID tag, so only fragments still in the FragmentManager are
     * found. The tag must belong to a Fragment_Browser, or the cast throws.
     */
    public void setSslStateToBrowser(final String tag, final AddressBarView.SSLState state) {
        Fragment_Browser fragment = (Fragment_Browser)fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.setSSLErrorState(state);
        }
    }
}
