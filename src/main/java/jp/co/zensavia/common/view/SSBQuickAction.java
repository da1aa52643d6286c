/*
 * Builds and drives one popup, using the QuickAction library, that serves either as the browser
 * menu or as a bookmark browser with nested screens. A create method builds a fresh popup and its
 * first list. After that, item, back and header clicks swap the header and items in place. The
 * mode field records which screen is shown, and the popup tag holds the current folder id or a
 * marker string. Folder lookups search the cached common bookmark tree and the personal bookmark
 * store, so those fields must be filled before their screens' listeners fire. Outside handlers set
 * through the setters receive link, refresh, edit, title and application clicks, and close clears
 * most of this state.
 */
package jp.co.zensavia.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.MarsPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.CommonBookmark;
import jp.co.zensavia.common.utils.CommonBookmarkItem;
import jp.co.zensavia.common.utils.FolderItem;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.PassItem;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.quickaction.lib.ActionItem;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.quickaction.lib.QuickAction.OnQuickActionClickListener;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

/**
 * Wraps the given context so that strings, resources and the bookmark helpers resolve through it.
 * The anchor view passed at construction is reused for every popup built later.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class SSBQuickAction extends ContextWrapper {

    /**
     * Fixed anchor handed to every QuickAction created by prepareQuickAction, together with the
     * anchor given on each call.
     */
    private final View anchorView;
    /**
     * Current popup. It is null before a create method runs and after close, and most public
     * methods do nothing while it is null.
     */
    private QuickAction quickAction = null;
    private OnBookmarkTitleClickListener bookmarkTitleClickListener = null;
    private OnRefreshClickListener refreshCommonBookmarkListener = null;
    /**
     * Shared by the smartOnID screen and the browser authentication screen; both refresh buttons
     * forward to it.
     */
    private OnRefreshClickListener refreshSmartOnIdListener = null;
    private OnEditPersonalBookmarkClickListener editPersonalBookmarkListener = null;
    private OnApplicationClickListener applicationClickListener = null;

    // ===========================================================
    // ブックマークアイテムリスト（全アイテム）
    private List<CommonBookmarkItem> commonBookmarkItems = null;
    /**
     * Created only by updatePersonalBookmarkQuickActionList, using the connected access point UID.
     * The personal screens' click and back handlers read it, so it has to be set before those
     * screens are shown.
     */
    private PersonalBookmark personalBookmark = null;

    // ===========================================================
    // アイテムのクリックリスナ
    private View.OnClickListener bookmarkItemClickListener = null;
    private View.OnLongClickListener bookmarkItemLongClickListener = null;
    // ===========================================================
    // ブックマークカテゴリーを表示するかを指定するフラグ
    private boolean personalBookmarkAvailable = true;
    private boolean smartOnIdAvailable = true;
    // ===========================================================
    private enum QuickActionMode {
        BOOKMARK_ROOT,
        COMMON_BOOKMARK,
        PERSONAL_BOOKMARK,
        SMART_ON_ID,
        BROWSER_AUTH,
        MENU,
    }
    /**
     * Screen currently shown. Each show or update method sets it before changing the header, the
     * is...List queries read it, and it is null after close.
     */
    private QuickActionMode mode;

    /**
     * Only stores the anchor; no popup exists until a create method is called.
     */
    public SSBQuickAction(final Context base, final View anchor) {
        super(base);
        anchorView = anchor;
    }

    /**
     * Builds the bookmark popup at its root screen, filling the app screen height, and returns
     * this for chaining; show must still be called to display it.
     */
    public SSBQuickAction createBookmarkQuickAction(final View anchor, final View.OnClickListener itemClickListener,
                @Nullable final QuickAction.OnQuickActionClickListener btnClickListener,
                @Nullable final QuickAction.OnQuickActionDismissListener dismissListener) {

        mode = QuickActionMode.BOOKMARK_ROOT;
        SSBLog.d(mode.toString());

        prepareQuickAction(anchor);

        // Assigned before the root items are built because the download item copies this listener
        // at build time. Swapping the two steps would leave download without a handler.
        bookmarkItemClickListener = itemClickListener;

        // ブックマークルートのヘッダーを表示
        quickAction.setHeader(getString(R.string.bookmark), null, getString(R.string.done));
        // ブックマークのカテゴリ一覧を表示
        quickAction.addActionItems(buildRootActionItems());

        // アイテムレイアウトをリソースからセット
        quickAction.setItemLayoutId(R.layout.action_item_bookmark_list);
        // アイテムの区切り線を表示
        quickAction.setShowDividers(true);
        // QuickActionをアプリ画面いっぱい表示
        quickAction.setMatchParentHeight(true);

        // Optional hooks are attached only when supplied; the right header button here is the done
        // button.
        if (btnClickListener != null) {
            quickAction.setOnTitleRightClickListener(btnClickListener);
        }

        if (dismissListener != null) {
            quickAction.setOnDismissListener(dismissListener);
        }
        return this;
    }

    /**
     * Builds the menu popup, which sizes itself to its content. The item listener is not kept in a
     * field; it goes directly onto each menu item.
     */
    public SSBQuickAction createMenuQuickAction(final View anchor,
                                                final View.OnClickListener itemClickListener, final QuickAction.OnQuickActionClickListener btnClickListener) {

        mode = QuickActionMode.MENU;
        SSBLog.d(mode.toString());

        prepareQuickAction(anchor);

        // メニューのヘッダーを表示
        quickAction.setHeader(getString(R.string.menu), getString(R.string.logout), getString(android.R.string.cancel));
        // メニューのアイテムを表示
        quickAction.addActionItems(buildMenuActionItems(itemClickListener));
        // コンテントの高さに応じて自動的にPOPUPの高さを設定する
        quickAction.setWrapContentHeight(true);

        // One listener serves both header buttons, logout on the left and cancel on the right, so
        // it has to tell them apart by the clicked view.
        if (btnClickListener != null) {
            quickAction.setOnTitleLeftClickListener(btnClickListener);
            quickAction.setOnTitleRightClickListener(btnClickListener);
        }

        return this;
    }

    /**
     * Dismisses the popup and drops cached bookmark data and most listeners, so a later create
     * starts clean. The application listener and both availability flags are kept. With no popup
     * the call does nothing.
     */
    public void close() {
        if (quickAction != null) {
            quickAction.dismiss();

            quickAction = null;
            commonBookmarkItems = null;
            personalBookmark = null;
            bookmarkTitleClickListener = null;
            refreshCommonBookmarkListener = null;
            refreshSmartOnIdListener = null;
            editPersonalBookmarkListener = null;

            bookmarkItemClickListener = null;
            bookmarkItemLongClickListener = null;
            mode = null;
        }
    }

    /**
     * False when no popup has been created, as well as when one exists but is hidden.
     */
    public boolean isShowing() {
        return quickAction != null && quickAction.isShowing();
    }

    public boolean isBookmarkRoot() {
        return mode != null && mode == QuickActionMode.BOOKMARK_ROOT;
    }
    public boolean isCommonBookmarkList() {
        return mode != null && mode == QuickActionMode.COMMON_BOOKMARK;
    }
    public boolean isPersonalBookmrakList() {
        return mode != null && mode == QuickActionMode.PERSONAL_BOOKMARK;
    }
    public boolean isSmartOnIDList() {
        return mode != null && mode == QuickActionMode.SMART_ON_ID;
    }
    public boolean isBrowserAuthList() {
        return mode != null && mode == QuickActionMode.BROWSER_AUTH;
    }
    public boolean isMenuList() {
        return mode != null && mode == QuickActionMode.MENU;
    }
    /**
     * The index goes straight to the library's getItem. A missing item, or no popup at all, reads
     * as not in error.
     */
    public boolean isErrorItemIcon(final int index) {
        if (quickAction == null) {
            return false;
        }
        final ActionItem item = quickAction.getItem(index);
        return (item != null && item.isIconStateError());
    }
    /**
     * True only when the item view exists, contains the library's progress bar, and that bar is
     * currently visible.
     */
    public boolean isShownItemProgressBar(final int index) {
        if (quickAction == null) {
            return false;
        }
        final View itemView = quickAction.getItemView(index);
        if (itemView != null) {
            final View progress = itemView.findViewById(jp.co.zensavia.quickaction.lib.R.id.progressBar);
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns this in every case, so chained calls continue even when there is no popup or no item
     * at that index.
     */
    public SSBQuickAction setEnableItem(final int index, final boolean enable) {
        if (quickAction != null) {
            final ActionItem item = quickAction.getItem(index);
            if (item != null) {
                item.setEnabled(enable);
            }
        }
        return this;
    }

    /**
     * Updates the item's stored state and, when its view exists, the image view inside it. The
     * error flag is therefore kept on the item even when no view has been created yet.
     */
    public SSBQuickAction setErrorItemIcon(final int index, final boolean isError) {
        if (quickAction != null) {
            final ActionItem item = quickAction.getItem(index);
            if (item != null) {
                item.setIconStateError(isError);
            }
            final View itemView = quickAction.getItemView(index);
            if (itemView != null) {
                final View icon = itemView.findViewById(androidx.media.R.id.icon);
                if (icon != null && icon instanceof ErrorStateAppCompatImageView) {
                    ((ErrorStateAppCompatImageView) icon).setError(isError);
                }
            }
        }
        return this;
    }


    /**
     * Stores the flag for later root rebuilds. When the category is turned off, it also removes
     * the item already in the list by its id. It reads the popup directly, so it belongs after a
     * create method.
     */
    public SSBQuickAction setAvailablePersonalBookmark(boolean availablePersonalBookmark) {
        personalBookmarkAvailable = availablePersonalBookmark;
        if (!availablePersonalBookmark) {
            ActionItem item = quickAction.getItem(R.id.action_item_personalBookmark);
            if (item != null) {
                quickAction.removeActionItem(item);
            }
        }
        return this;
    }
    /**
     * Same pattern for the smartOnID category: the flag drives later rebuilds, and false removes
     * the current item.
     */
    public SSBQuickAction setAvailableSmartOnId(boolean availableSmartOnId) {
        smartOnIdAvailable = availableSmartOnId;
        if (!availableSmartOnId) {
            ActionItem item = quickAction.getItem(R.id.action_item_smartOnID);
            if (item != null) {
                quickAction.removeActionItem(item);
            }
        }
        return this;
    }
    // 共通ブックマークのメニュー項目をリフレッシュする
    // 取得した共通ブックマークデータに置き換え、共通ブックマークのルートを表示する
    public void updateCommonBookmarkQuickActionList() {
        if (quickAction != null) {
            SSBLog.d();

            // Re-fetches the whole tree before showing the root, so folder lookups on the new
            // screen match what is displayed.
            commonBookmarkItems = CommonBookmark.getCommonBookmark(this);

            showCommonBookmarkFolder(getString(R.string.commonBookmark), commonBookmarkItems, CommonBookmark.ROOT_ID);
        }
    }

    // 個人ブックマークのリフレッシュ
    // 個人ブックマーク表示時にリフレッシュは行わない。
    // 個人ブックマークにアクセスする
    public void updatePersonalBookmarkQuickActionList() {
        // Does nothing unless the base context is an Activity whose Application is Application_SSB
        // and an access point UID is available. In that case the store is recreated for that UID,
        // so a different connected access point yields its own bookmarks.
        if (getBaseContext() instanceof Activity &&
                ((Activity) getBaseContext()).getApplication() instanceof Application_SSB) {
            final String uid = ((Application_SSB) ((Activity) getBaseContext()).getApplication()).getConnectedAccessPointUID();
            if (uid != null) {
                personalBookmark = new PersonalBookmark(this, uid);

                showPersonalBookmarkFolder(personalBookmark.getBookmark());
            }
        }
    }

    /**
     * Switches the open popup to the smartOnID screen. Back returns to the bookmark root and
     * refresh goes to the smartOnID listener, which is read at click time, so a listener set later
     * still applies.
     */
    public void updateSmartOnIdRoot() {
        if (quickAction != null) {
            mode = QuickActionMode.SMART_ON_ID;
            SSBLog.d(mode.toString());

            quickAction.setHeaderTitle(getString(R.string.smartOnID));
            // On this screen the popup tag names the screen instead of holding a folder id.
            quickAction.setTag(ACTIONITEM_TAG_SMARTONID_ROOT);

            quickAction.setHeaderLeftTitle(getString(R.string.back));
            quickAction.setOnTitleLeftClickListener(new QuickAction.OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    showBookmarkRoot();
                }
            });

            quickAction.setRefreshButton(getString(R.string.ssb_update));
            quickAction.setOnRefreshClickListener(new QuickAction.OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    if (refreshSmartOnIdListener != null) {
                        refreshSmartOnIdListener.onRefreshClick(v);
                    }
                }
            });

            quickAction.updateActionItem(buildSmartOnIdActionItems());
        }
    }

    /**
     * Same pattern one level down. Back rebuilds the smartOnID screen rather than the root, and
     * the list is read fresh from the stored pass entries each time.
     */
    public void updateBrowserAuthQuickActionList() {
        if (quickAction != null) {
            mode = QuickActionMode.BROWSER_AUTH;
            SSBLog.d(mode.toString());

            quickAction.setHeaderTitle(getString(R.string.browserAuth));
            quickAction.setTag(ACTIONITEM_TAG_BROWSERAUTH);

            quickAction.setHeaderLeftTitle(getString(R.string.back));
            quickAction.setOnTitleLeftClickListener(new QuickAction.OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    updateSmartOnIdRoot();
                }
            });

            quickAction.setRefreshButton(getString(R.string.ssb_update));
            quickAction.setOnRefreshClickListener(new QuickAction.OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    if (refreshSmartOnIdListener != null) {
                        refreshSmartOnIdListener.onRefreshClick(v);
                    }
                }
            });

            quickAction.updateActionItem(buildBrowserAuthActionItems(MarsPreferences.getPassEntries()));
        }
    }

    /**
     * Showing is kept separate from creating so callers can attach listeners and set availability
     * flags first.
     */
    public void show() {
        if (quickAction != null) {
            quickAction.show();
        }
    }

    /**
     * Toggles the spinner on one item while the popup is visible. The icon is hidden with GONE
     * while the spinner runs and made visible again afterwards.
     */
    public void showItemProgressBar(final int index, final boolean isShow) {

        if (quickAction == null || !isShowing()) {
            return;
        }

        final View itemView = quickAction.getItemView(index);
        if (itemView != null) {
            final View progress = itemView.findViewById(jp.co.zensavia.quickaction.lib.R.id.progressBar);
            if (progress != null) {
                // Touch interception follows isShow before the early returns, so a repeated call
                // with the same state still reapplies it.
                quickAction.setInterceptTouchEnvent(isShow);
                if (isShow) {
                    // Skips the visibility change when the bar is already in the requested state.
                    // For example, two calls with true change visibility only once.
                    if (progress.getVisibility() == View.VISIBLE) {
                        return;
                    }
                } else {
                    if (progress.getVisibility() == View.INVISIBLE) {
                        return;
                    }
                }
                progress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);

                final View icon = itemView.findViewById(androidx.media.R.id.icon);
                if (icon != null) {
                    icon.setVisibility(isShow ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Jumps to a folder chosen elsewhere, such as from the parent list given to the title
     * listener. The common tree is searched first by id. An unmatched folder with a negative
     * level, whose title contains the common bookmark label, means the common root. Otherwise the
     * personal store is searched, and anything still unmatched falls back to the bookmark root.
     */
    public void showFolderToQuickAction(@NonNull final FolderItem folderItem) {
        if (quickAction != null) {
            boolean checkPersonalBookmark = true;
            if (commonBookmarkItems != null) {
                final CommonBookmarkItem item = CommonBookmark.findCommonBook(commonBookmarkItems, folderItem.getId());
                if (item != null) {
                    showCommonBookmarkFolder(item.getLabel(), item.getItem(), item.getId());
                    checkPersonalBookmark = false;
                } else if (folderItem.getLevel() < 0 && folderItem.getTitle().contains(getString(R.string.commonBookmark))) {
                    showCommonBookmarkFolder(folderItem.getTitle(), commonBookmarkItems, CommonBookmark.ROOT_ID);
                    checkPersonalBookmark = false;
                }
            }
            // The flag really means the folder is still unresolved; it becomes false after any
            // successful match.
            if (checkPersonalBookmark && personalBookmark != null) {
                final PersonalBookmarkItem item = personalBookmark.findBookmarkItem(folderItem.getId());
                if (item != null) {
                    showPersonalBookmarkFolder(item);
                    checkPersonalBookmark = false;
                }
            }
            if (checkPersonalBookmark) {
                showBookmarkRoot();
            }
        }
    }
    /**
     * Simulates a tap on the header refresh button, so whichever refresh listener the current
     * screen installed runs.
     */
    public void clickRefreshButton() {
        if (quickAction != null) {
            quickAction.clickRefreshButton();
        }
    }


    public void setOnBookmarkTitleClickListener(final OnBookmarkTitleClickListener listener) {
        bookmarkTitleClickListener = listener;
    }

    public void setOnRefreshCommonBookmarkClickListener(final OnRefreshClickListener listener) {
        refreshCommonBookmarkListener = listener;
    }
    public void setOnRefreshSmartOnIdClickListener(final OnRefreshClickListener listener) {
        refreshSmartOnIdListener = listener;
    }

    public void setOnEditPersonalBookmarkClickListener(final OnEditPersonalBookmarkClickListener listener) {
        editPersonalBookmarkListener = listener;
    }

    public void setVisibleProgressBar(final boolean visible) {
        if (quickAction != null) {
            quickAction.setRefreshProgressVisible(visible);
        }
    }

    /**
     * Applies only to item lists built after this call, because the builders copy it onto each
     * leaf item.
     */
    public void setOnBookmarkItemLongClickListener(final View.OnLongClickListener longClickListener) {
        bookmarkItemLongClickListener = longClickListener;
    }

    public void setOnApplicationItemClickListener(final OnApplicationClickListener applicationClickListener) {
        this.applicationClickListener = applicationClickListener;
    }

    /**
     * Dismisses any popup still open so two never stack, then builds a new one from the stored
     * anchor and the given one. The header, items and listeners all start over.
     */
    private void prepareQuickAction(final View anchor) {
        if (quickAction != null) {
            quickAction.dismiss();
        }
        quickAction = new QuickAction(anchorView, anchor);
    }

    /**
     * Resets the header to the plain bookmark title with no back button and no refresh button,
     * then rebuilds the categories. Availability flags changed since creation take effect here.
     */
    private void showBookmarkRoot() {
        mode = QuickActionMode.BOOKMARK_ROOT;
        SSBLog.d(mode.toString());

        quickAction.setHeaderTitle(getString(R.string.bookmark));
        quickAction.setHeaderLeftTitle(null);
        quickAction.setOnTitleLeftClickListener(null);

        quickAction.showRefreshButton(false);
        quickAction.updateActionItem(buildRootActionItems());
    }

    /**
     * Shows one level of the common tree. The tag is the folder id, or ROOT_ID for the top level,
     * and becomes the popup tag that the back and title handlers read at click time.
     */
    private void showCommonBookmarkFolder(final CharSequence title, final List<CommonBookmarkItem> items, final Object tag) {

        if (quickAction != null) {
            mode = QuickActionMode.COMMON_BOOKMARK;
            SSBLog.d("%s (%s)", mode.toString(), title);

            QuickAction.OnQuickActionClickListener headerTitleClickListener = null;
            // At the root there is no parent chain to offer, so the title gets no click handler.
            // The tag must be non-null here because equals is called on it.
            if (!tag.equals(CommonBookmark.ROOT_ID)) {
                headerTitleClickListener = new OnQuickActionClickListener() {
                    @Override
                    public void onClick(final View v) { // タイトルがクリックされたとき
                        // Reads the popup tag at click time, so the parents are those of the
                        // folder shown now.
                        final ArrayList<FolderItem> folderList = CommonBookmark.getParentFolders(v.getContext(), commonBookmarkItems, quickAction.getTag().toString());
                        if (folderList != null && !folderList.isEmpty()) {
                            if (bookmarkTitleClickListener != null) {
                                bookmarkTitleClickListener.OnClickTitle(folderList);
                            }
                        }
                    }
                };
            }

            quickAction.setHeaderTitle(title, headerTitleClickListener);
            quickAction.setTag(tag);

            quickAction.setHeaderLeftTitle(getString(R.string.back));
            quickAction.setOnTitleLeftClickListener(new OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    final int id = v.getId();
                    // The id check means only the header's left button acts.
                    if (id == R.id.popup_left_button) {
                        final String itemId = quickAction.getTag().toString();
                        // A current id that is not in the tree goes to the bookmark root. A level
                        // 0 folder goes back to the common root, and deeper folders go to their
                        // parent, or to the root if none is found. For example, from a level 2
                        // folder, findParent returns its level 1 parent and that folder's children
                        // are shown.
                        final CommonBookmarkItem parent = CommonBookmark.findCommonBook(commonBookmarkItems, itemId);
                        if (parent == null) {
                            showBookmarkRoot();
                        } else {
                            // またはコモンブックマークを表示する
                            if (parent.getLevel() == 0) {
                                showCommonBookmarkFolder(getString(R.string.commonBookmark), commonBookmarkItems, CommonBookmark.ROOT_ID);
                            } else {
                                final CommonBookmarkItem item = CommonBookmark.findParent(commonBookmarkItems, itemId);
                                if (item == null) {
                                    showBookmarkRoot();
                                } else {
                                    showCommonBookmarkFolder(item.getLabel(), item.getItem(), item.getId());
                                }
                            }
                        }
                    }
                }
            });

            quickAction.updateActionItem(buildCommonBookmarkActionItems(items));

            // Common screens are the only bookmark screens with a refresh button; showBookmarkRoot
            // and the personal screen hide it.
            quickAction.showRefreshButton(true);
            quickAction.setRefreshButton(getString(R.string.ssb_update));
            quickAction.setOnRefreshClickListener(new OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    if (refreshCommonBookmarkListener != null) {
                        refreshCommonBookmarkListener.onRefreshClick(v);
                    }
                }
            });
        }
    }

    /**
     * Shows one personal folder, with the folder id as the popup tag. Level -1 marks the top
     * folder, which gets no title click handler. Any negative level is titled with the personal
     * bookmark label instead of the item's own title.
     */
    private void showPersonalBookmarkFolder(final PersonalBookmarkItem item) {

        if (quickAction != null) {
            mode = QuickActionMode.PERSONAL_BOOKMARK;

            QuickAction.OnQuickActionClickListener headerTitleClickListener = null;
            boolean isRoot = item.getLevel() == -1;
            if (!isRoot) {
                headerTitleClickListener = new OnQuickActionClickListener() {
                    @Override
                    public void onClick(final View v) { // タイトルがクリックされたとき
                        // Uses this item's captured id, whereas the common screen reads the popup
                        // tag at click time.
                        final List<FolderItem> folderList = personalBookmark.getParentFolders(item.getId());
                        if (folderList != null && !folderList.isEmpty()) {
                            if (bookmarkTitleClickListener != null) {
                                bookmarkTitleClickListener.OnClickTitle(folderList);
                            }
                        }
                    }
                };
            }
            String title = item.getTitle();
            if (item.getLevel() < 0) {
                title = getString(R.string.personalBookmark);
            }
            SSBLog.d("%s (%s)", mode.toString(), title);

            quickAction.setHeaderTitle(title, headerTitleClickListener);
            quickAction.setTag(item.getId());

            quickAction.setHeaderLeftTitle(getString(R.string.back));
            quickAction.setOnTitleLeftClickListener(new OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    final int id = v.getId();
                    if (id == R.id.popup_left_button) {
                        final String itemId = quickAction.getTag().toString();
                        // Back goes to the parent folder from the store, or to the bookmark root
                        // when the store returns no parent.
                        final PersonalBookmarkItem parent = personalBookmark.getParentBookmarkItem(itemId);
                        if (parent == null) {
                            showBookmarkRoot();
                        } else {
                            // または親フォルダを表示する
                            showPersonalBookmarkFolder(parent);
                        }
                    }
                }
            });

            quickAction.updateActionItem(buildPersonalBookmarkActionItems(item));

            quickAction.showRefreshButton(false);
            // The edit footer passes the popup tag, the id of the folder shown, to the edit
            // listener.
            quickAction.setFooterRightButton(getString(R.string.edit));
            quickAction.setOnFooterRightClickListener(new OnQuickActionClickListener() {
                @Override
                public void onClick(final View v) {
                    if (editPersonalBookmarkListener != null) {
                        editPersonalBookmarkListener.onEditClick(v, quickAction.getTag());
                    }
                }
            });
        }
    }

    /**
     * Marker tags identify the root and smartOnID items. SMARTONID_ROOT is built from SMARTONID
     * plus a suffix, so changing the base value changes both.
     */
    private static final String ACTIONITEM_TAG_SMARTONID = "smartOnID";
    private static final String ACTIONITEM_TAG_SMARTONID_ROOT = ACTIONITEM_TAG_SMARTONID + "_Root";
    private static final String ACTIONITEM_TAG_BROWSERAUTH = "browserAuth";

    private static final String ACTIONITEM_TAG_PERSONALBOOKMARK = "personalBookmark";
    private static final String ACTIONITEM_TAG_DOWNLOAD = "download";

    /**
     * Builds the menu in a fixed order: connection info, home, add bookmark, find in page,
     * personal info sync, full screen, history and settings. Add bookmark and info sync appear
     * only when their checks pass; the rest always appear. A null listener leaves items without
     * click handlers.
     */
    private List<ActionItem> buildMenuActionItems(final View.OnClickListener listener) {

        final List<ActionItem> actionItems = new ArrayList<>();

        // 接続情報表示
        final ActionItem ssbConnectionInfo = new ActionItem(this, R.id.menuConnectionInfo);
        ssbConnectionInfo.setTitle(R.string.connectionInfo);
        ssbConnectionInfo.setIcon(R.mipmap.connect);
        if (listener != null) {
            ssbConnectionInfo.setOnClickListener(listener);
        }
        actionItems.add(ssbConnectionInfo);

        // ホーム
        final ActionItem ssbHome = new ActionItem(this, R.id.menuHome);
        ssbHome.setTitle(R.string.home);
        ssbHome.setIcon(R.mipmap.home);
        if (listener != null) {
            ssbHome.setOnClickListener(listener);
        }
        actionItems.add(ssbHome);

        //  [ブックマークに追加]
        if (getBaseContext() instanceof Activity &&
                ((Activity) getBaseContext()).getApplication() instanceof Application_SSB) {
            if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext())) {
                final ActionItem ssbAddBookmark = new ActionItem(this, R.id.menuAddBookmark);
                ssbAddBookmark.setTitle(R.string.addBookmark);
                ssbAddBookmark.setIcon(R.drawable.add_bookmark_menu);
                if (listener != null) {
                    ssbAddBookmark.setOnClickListener(listener);
                }
                actionItems.add(ssbAddBookmark);
            }
        }

        //  [ページ内検索]
        final ActionItem ssbFindInPage = new ActionItem(this, R.id.menuFindInPage);
        ssbFindInPage.setTitle(R.string.findInPage);
        ssbFindInPage.setIcon(R.drawable.find);
        if (listener != null) {
            ssbFindInPage.setOnClickListener(listener);
        }
        actionItems.add(ssbFindInPage);

        // [パーソナル情報同期]
        if (getBaseContext() instanceof Activity &&
                ((Activity) getBaseContext()).getApplication() instanceof Application_SSB) {
            final CommonSharedPreferences preferences = new CommonSharedPreferences(getBaseContext());
            final String account = preferences.getAccount();

            // ユーザ情報取得サービスがサーバ側で許可, SecureBrowserGateway設定で許可, アカウント有り
            if (SSGPolicyUtil.isEnableUserinfoService(getBaseContext()) && account != null && !account.isEmpty()) {
                if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext()) ||
                        SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext())) {
                    final ActionItem ssbInfoSync = new ActionItem(this, R.id.menuPersonalInfoSync);
                    ssbInfoSync.setTitle(R.string.personalInfoSync);
                    ssbInfoSync.setIcon(R.drawable.personal_info_sync);
                    if (listener != null) {
                        ssbInfoSync.setOnClickListener(listener);
                    }
                    actionItems.add(ssbInfoSync);
                }
            }
        }

        // フルスクリーン
        final ActionItem ssbFullscreen = new ActionItem(this, R.id.menuFullScreen);
        ssbFullscreen.setTitle(R.string.fullScreen);
        ssbFullscreen.setIcon(R.drawable.fullscreen);
        if (listener != null) {
            ssbFullscreen.setOnClickListener(listener);
        }
        actionItems.add(ssbFullscreen);

        // History
        final ActionItem ssbHistory = new ActionItem(this, R.id.menuHistory);
        ssbHistory.setTitle(R.string.history);
        ssbHistory.setIcon(R.mipmap.clock);
        if (listener != null) {
            ssbHistory.setOnClickListener(listener);
        }
        actionItems.add(ssbHistory);

        // 設定
        final ActionItem ssbSettings = new ActionItem(this, R.id.menuSetting);
        ssbSettings.setTitle(R.string.setting);
        ssbSettings.setIcon(R.mipmap.gear);
        if (listener != null) {
            ssbSettings.setOnClickListener(listener);
        }
        actionItems.add(ssbSettings);
        return actionItems;
    }

    /**
     * Builds the bookmark categories. Category items share the internal listener and are told
     * apart by resource id, while download keeps the outside item listener. Each configured
     * application adds one item; all of them share one id and carry their app value as tag.
     */
    @SuppressLint("ResourceType")
    private List<ActionItem> buildRootActionItems() {

        final ActionItemClickListener itemClickListener = new ActionItemClickListener();

        final List<ActionItem> actionItems = new ArrayList<>();

        {   // Common bookmark folder root
            final ActionItem commonBookmark = new ActionItem(this, R.id.action_item_commonBookmark);
            commonBookmark.setTitle(R.string.commonBookmark);
            commonBookmark.setIcon(R.mipmap.folder);
            commonBookmark.setRightDrawableResID(R.mipmap.filer_arrow);
            commonBookmark.setTag(CommonBookmark.ROOT_ID);
            commonBookmark.setOnClickListener(itemClickListener);
            actionItems.add(commonBookmark);
        }

        {   // Personal bookmark folder root
            if (personalBookmarkAvailable) {
                final ActionItem personalBookmark = new ActionItem(this, R.id.action_item_personalBookmark);
                personalBookmark.setTitle(R.string.personalBookmark);
                personalBookmark.setIcon(R.mipmap.bookmark_folder);
                personalBookmark.setRightDrawableResID(R.mipmap.filer_arrow);
                personalBookmark.setTag(ACTIONITEM_TAG_PERSONALBOOKMARK);
                personalBookmark.setOnClickListener(itemClickListener);
                actionItems.add(personalBookmark);
            }
        }

        {   // smartOnID login connection
            if (smartOnIdAvailable) {
                final ActionItem smartOnID = new ActionItem(this, R.id.action_item_smartOnID);
                smartOnID.setTitle(R.string.smartOnID);
                smartOnID.setIcon(R.mipmap.folder);
                smartOnID.setRightDrawableResID(R.mipmap.filer_arrow);
                smartOnID.setTag(ACTIONITEM_TAG_SMARTONID);
                smartOnID.setOnClickListener(itemClickListener);
                actionItems.add(smartOnID);
            }
        }

        {   // [Download]
            final ActionItem download = new ActionItem(this, R.id.action_item_download);
            download.setTitle(R.string.ssb_download);
            download.setIcon(R.mipmap.download);
            download.setTag(ACTIONITEM_TAG_DOWNLOAD);
            download.setOnClickListener(bookmarkItemClickListener);
            actionItems.add(download);
        }

        {   // Application link
            final MenuApps apps = new MenuApps(this);

            if (apps.hasEntries()) {
                for (MenuApps.APP app : apps.getApplications()) {
                    final ActionItem appmen = new ActionItem(this, R.id.action_item_apps);
                    appmen.setTitle(app.toApplicationName());
                    appmen.setTag(app);
                    appmen.setOnClickListener(itemClickListener);
                    // Apps not listed in the switch get no icon.
                    switch (app) {
                        case SSD:
                            appmen.setIcon(R.mipmap.ssd);
                            break;
                        case SSM:
                            appmen.setIcon(R.mipmap.ssm);
                            break;
                        case SSF:
                            appmen.setIcon(R.mipmap.ssf);
                            break;
                        default:
                            break;
                    }
                    actionItems.add(appmen);
                }
            }
        }

        return actionItems;
    }

    /**
     * Turns one level of common items into list entries. Folders, type 0, carry their id as tag
     * and open in place. Other entries carry their URL as tag and go to the outside listeners, so
     * a handler reading the tag gets the address directly.
     */
    private List<ActionItem> buildCommonBookmarkActionItems(final List<CommonBookmarkItem> items) {
        final List<ActionItem> actionItems = new ArrayList<>();

        final View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final int id = v.getId();
                if (id == R.id.action_item_commonBookmarkItem) {
                    // The tapped folder is looked up in the full tree by its id tag, and that tag
                    // becomes the new popup tag.
                    final CommonBookmarkItem item = CommonBookmark.findCommonBook(commonBookmarkItems, v.getTag().toString());
                    if (item != null && item.isFolder()) {
                        showCommonBookmarkFolder(item.getLabel(), item.getItem(), v.getTag());
                    }
                }
            }
        };

        for (CommonBookmarkItem item : items) {
            final ActionItem bookmarkItem = new ActionItem(this, R.id.action_item_commonBookmarkItem);
            bookmarkItem.setTitle(item.getLabel());
            if (item.getType() == 0) { // フォルダ
                bookmarkItem.setTag(item.getId());
                bookmarkItem.setIcon(R.mipmap.folder);
                bookmarkItem.setOnClickListener(itemClick);
                bookmarkItem.setRightDrawableResID(R.mipmap.filer_arrow);
            } else {
                bookmarkItem.setTag(item.getURL());
                bookmarkItem.setIcon(R.mipmap.bookmark_menu);
                if (bookmarkItemClickListener != null) {
                    bookmarkItem.setOnClickListener(bookmarkItemClickListener);
                }
                if (bookmarkItemLongClickListener != null) {
                    bookmarkItem.setOnLongClickListener(bookmarkItemLongClickListener);
                }
            }
            actionItems.add(bookmarkItem);
        }
        return actionItems;
    }

    /**
     * Same split for personal items, using isFolder. A folder whose children are null yields an
     * empty list.
     */
    private List<ActionItem> buildPersonalBookmarkActionItems(final PersonalBookmarkItem item) {
        final List<ActionItem> actionItems = new ArrayList<>();
        if (item.getItems() != null) {
            final View.OnClickListener itemClick = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final int id = v.getId();
                    if (id == R.id.action_item_personalBookmarkItem) {
                        // The inner variable shadows the parameter; it holds the tapped folder as
                        // looked up in the store.
                        final PersonalBookmarkItem item = personalBookmark.findBookmarkItem(v.getTag().toString());
                        if (item != null && item.isFolder()) {
                            showPersonalBookmarkFolder(item);
                        }
                    }
                }
            };
            for (PersonalBookmarkItem bookmark : item.getItems()) {
                final ActionItem bookmarkItem = new ActionItem(this, R.id.action_item_personalBookmarkItem);
                bookmarkItem.setTitle(bookmark.getTitle());
                if (bookmark.isFolder()) {
                    bookmarkItem.setTag(bookmark.getId());
                    bookmarkItem.setIcon(R.mipmap.folder);
                    bookmarkItem.setRightDrawableResID(R.mipmap.filer_arrow);
                    bookmarkItem.setOnClickListener(itemClick);
                } else {
                    bookmarkItem.setTag(bookmark.getURL());
                    bookmarkItem.setIcon(R.mipmap.bookmark_menu);
                    if (bookmarkItemClickListener != null) {
                        bookmarkItem.setOnClickListener(bookmarkItemClickListener);
                    }
                    if (bookmarkItemLongClickListener != null) {
                        bookmarkItem.setOnLongClickListener(bookmarkItemLongClickListener);
                    }
                }
                actionItems.add(bookmarkItem);
            }
        }
        return actionItems;
    }

    /**
     * The contents depend on the connection state in MarsPreferences. When connected, a browser
     * authentication folder is added only if pass entries exist, followed by the substitute code
     * item whose tag is the address from the policy. When not connected, a single error item with
     * no click handler is shown.
     */
    private List<ActionItem> buildSmartOnIdActionItems() {
        final List<ActionItem> actionItems = new ArrayList<>();

        final MarsPreferences preferences = new MarsPreferences(this);
        if (preferences.isConnected()) {
            final List<PassItem> browserAuths = MarsPreferences.getPassEntries();
            if (!browserAuths.isEmpty()) {
                final ActionItem browserAuth = new ActionItem(this, R.id.action_item_browserAuth);
                browserAuth.setTitle(R.string.browserAuth);
                browserAuth.setIcon(R.mipmap.folder);
                browserAuth.setRightDrawableResID(R.mipmap.filer_arrow);
                browserAuth.setTag(ACTIONITEM_TAG_BROWSERAUTH);
                browserAuth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        updateBrowserAuthQuickActionList();
                    }
                });

                actionItems.add(browserAuth);
            }

            final ActionItem subCode = new ActionItem(this, R.id.action_item_subCode);
            subCode.setTitle(R.string.substituteCode);
            subCode.setIcon(R.mipmap.smarton);
            subCode.setTag(SSGPolicyUtil.getSubCodeAddress(this));
            if (bookmarkItemClickListener != null) {
                subCode.setOnClickListener(bookmarkItemClickListener);
            }
            if (bookmarkItemLongClickListener != null) {
                subCode.setOnLongClickListener(bookmarkItemLongClickListener);
            }

            actionItems.add(subCode);

        } else {
            // Reuses the smartOnID category id but carries the root marker tag and no listener.
            final ActionItem error = new ActionItem(this, R.id.action_item_smartOnID);
            error.setTitle(R.string.msg_authError);
            error.setIcon(null);
            error.setTag(ACTIONITEM_TAG_SMARTONID_ROOT);
            actionItems.add(error);
        }

        return actionItems;
    }

    /**
     * Creates one entry per pass item. Each entry carries the whole PassItem as tag so the outside
     * listener can read it; a null list yields no entries.
     */
    private List<ActionItem> buildBrowserAuthActionItems(final List<PassItem> items) {
        final List<ActionItem> actionItems = new ArrayList<>();

        if (items != null) {
            for (PassItem item : items) {

                final ActionItem subCode = new ActionItem(this, R.id.action_item_browserAuthItem);
                subCode.setTag(item);
                subCode.setTitle(item.form_v1.getName());
                subCode.setIcon(R.mipmap.smarton);
                if (bookmarkItemClickListener != null) {
                    subCode.setOnClickListener(bookmarkItemClickListener);
                }
                if (bookmarkItemLongClickListener != null) {
                    subCode.setOnLongClickListener(bookmarkItemLongClickListener);
                }

                actionItems.add(subCode);
            }
        }

        return actionItems;
    }

    /**
     * Dispatches root category taps by view id. Common bookmark re-fetches the tree and opens its
     * root, personal rebuilds from the store, smartOnID opens its screen, and an application item
     * goes to the application listener.
     */
    private class ActionItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {

            final int id = v.getId();
            switch (id) {
                case R.id.action_item_commonBookmark: {
                    // rebuild
                    commonBookmarkItems = CommonBookmark.getCommonBookmark(v.getContext());
                    final View title = v.findViewById(androidx.media.R.id.title);
                    // The common root is titled with the tapped item's text. A view without a
                    // TextView title opens nothing, although the tree has already been re-fetched.
                    if (title != null && title instanceof TextView) {
                        showCommonBookmarkFolder(((TextView)title).getText(), commonBookmarkItems, v.getTag());
                    }
                    break;
                }
                case R.id.action_item_personalBookmark: {
                    // rebuild
                    updatePersonalBookmarkQuickActionList();
                    break;
                }
                case R.id.action_item_smartOnID: {
                    // SmartOnID login item 表示
                    updateSmartOnIdRoot();
                    break;
                }
                case R.id.action_item_apps:
                    if (applicationClickListener != null && v.getTag() != null && v.getTag() instanceof MenuApps.APP) {
                        applicationClickListener.onItemClick(v, (MenuApps.APP) v.getTag());
                    } else {
                        // Without a listener or a valid app tag, tapping an application item
                        // closes the whole popup.
                        close();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refresh callback; receives the tapped refresh button.
     */
    public interface OnRefreshClickListener {
        void onRefreshClick(View refreshBtn);
    }

    /**
     * Receives the parent folders of the current folder when the header title is tapped. A null or
     * empty list is not delivered.
     */
    public interface OnBookmarkTitleClickListener {
        void OnClickTitle(List<FolderItem> parents);
    }
    /**
     * headerTag is the popup tag, which is the id of the personal folder shown when edit was
     * tapped.
     */
    public interface OnEditPersonalBookmarkClickListener {
        void onEditClick(View editBtn, Object headerTag);
    }

    /**
     * Receives the tapped view and its application value.
     */
    public interface OnApplicationClickListener {
        void onItemClick(View item, MenuApps.APP app);
    }
}
