/*
 * Builds a vertical column of clickable rows, one per BROWSER_MENU_ITEM constant in declaration
 * order, inside this scroll view, and turns a row click back into one listener call chosen from
 * the row's tag. Each row is kept in items at its constant's ordinal, so every other method finds
 * a row by item.ordinal(); this needs initItems to have run, which each constructor does. Clicks
 * that arrive before a listener is set are dropped.
 */
package jp.co.zensavia.common.view.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.co.zensavia.securebrowserpro.R;

/**
 * The phone browser menu: one SsbMenuItemView row per item, in the order of the tablet menu, then
 * logout and cancel. Clicks go to the OnSSBMenuClickListener.
 */
public class MenuView extends ScrollView implements View.OnClickListener {

    /**
     * Declaration order is both the on-screen row order and the index into items, so adding or
     * reordering constants changes both together.
     */
    public enum BROWSER_MENU_ITEM {
        CONNECTION_INFO(R.id.menuConnectionInfo, R.string.connectionInfo, R.mipmap.connect),
        HOME(R.id.menuHome, R.string.home, R.mipmap.home),
        ADD_BOOKMARK(R.id.menuAddBookmark, R.string.addBookmark, R.drawable.add_bookmark_menu),
        FIND_IN_PAGE(R.id.menuFindInPage, R.string.findInPage, R.drawable.find),
        PERSONAL_INFO_SYNC(R.id.menuPersonalInfoSync, R.string.personalInfoSync, R.drawable.personal_info_sync),
        FULL_SCREEN(R.id.menuFullScreen, R.string.fullScreen, R.drawable.fullscreen),
        HISTORY(R.id.menuHistory, R.string.history, R.mipmap.clock),
        SETTING(R.id.menuSetting, R.string.setting, R.mipmap.gear),
        /**
         * LOGOUT and CANCEL have no view id and icon 0, so they are found only through their tag
         * and show no icon image.
         */
        LOGOUT(View.NO_ID, R.string.logout, 0),
        CANCEL(View.NO_ID, android.R.string.cancel, 0);

        public final int viewId;
        public final int titleId;
        public final int iconId;

        BROWSER_MENU_ITEM(int viewId, int titleId, int iconId) {
            this.viewId = viewId;
            this.titleId = titleId;
            this.iconId = iconId;
        }
    }

    /**
     * Sized from values().length so each constant has exactly one slot; initItems fills every
     * slot.
     */
    public final SsbMenuItemView[] items = new SsbMenuItemView[BROWSER_MENU_ITEM.values().length];
    public OnSSBMenuClickListener listener = null;

    public MenuView(Context context) {
        super(context);
        initItems(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems(context);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initItems(context);
    }

    /**
     * ScrollView takes one direct child, so this may run only once per view, which the
     * constructors already do.
     */
    public final void initItems(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are dp turned into pixels: at a density of 2.0 a row is 96 px high with 32 px of
        // padding on each side.
        int rowHeight = (int) (48 * density);
        int padding = (int) (16 * density);
        for (BROWSER_MENU_ITEM item : BROWSER_MENU_ITEM.values()) {
            SsbMenuItemView row = new SsbMenuItemView(context);
            row.setId(item.viewId);
            // The tag carries the constant so onClick can map a row back to its item without view
            // ids, which LOGOUT and CANCEL lack.
            row.setTag(item);
            row.titleView.setText(item.titleId);
            // An icon id of 0 means no icon, and setImageResource is skipped.
            if (item.iconId != 0) {
                row.iconView.setImageResource(item.iconId);
            }
            row.setPadding(padding, 0, padding, 0);
            row.setClickable(true);
            row.setOnClickListener(this);
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            items[item.ordinal()] = row;
        }
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnSSBMenuClickListener(OnSSBMenuClickListener listener) {
        this.listener = listener;
    }

    public void hideMenu_personalInfoSync() {
        // GONE takes the row out of the layout, so the rows below it move up with no gap.
        items[BROWSER_MENU_ITEM.PERSONAL_INFO_SYNC.ordinal()].setVisibility(View.GONE);
    }

    /**
     * The rows are a single column, so hiding add bookmark moves no other item and the sync
     * item's visibility needs no handling here.
     */
    public void hideMenu_addBookmark(boolean personalInfoSyncVisible) {
        items[BROWSER_MENU_ITEM.ADD_BOOKMARK.ordinal()].setVisibility(View.GONE);
    }

    public void setItemEnabled(BROWSER_MENU_ITEM item, boolean enabled) {
        // This and the three methods below only forward to the row at the item's ordinal.
        items[item.ordinal()].setEnabled(enabled);
    }

    public boolean isError(BROWSER_MENU_ITEM item) {
        return items[item.ordinal()].isError();
    }

    public void setError(BROWSER_MENU_ITEM item, boolean error) {
        items[item.ordinal()].setError(error);
    }

    public void showProgressBar(BROWSER_MENU_ITEM item, boolean show) {
        items[item.ordinal()].showProgress(show);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens without a listener or when the clicked view carries no BROWSER_MENU_ITEM
        // tag.
        if (listener == null || !(v.getTag() instanceof BROWSER_MENU_ITEM)) {
            return;
        }
        switch ((BROWSER_MENU_ITEM) v.getTag()) {
            case CONNECTION_INFO:
                listener.onConnectionInfoClick(v);
                break;
            case HOME:
                listener.onHomeClick(v);
                break;
            case ADD_BOOKMARK:
                listener.onAddBookmarkClick(v);
                break;
            case FIND_IN_PAGE:
                listener.onFindInPageClick(v);
                break;
            case PERSONAL_INFO_SYNC:
                listener.onPersonalInfoSyncClick(v);
                break;
            case FULL_SCREEN:
                listener.onFullScreenClick(v);
                break;
            case HISTORY:
                listener.onHistoryClick(v);
                break;
            case SETTING:
                listener.onSettingClick(v);
                break;
            case LOGOUT:
                listener.onLogoutClick(v);
                break;
            case CANCEL:
                listener.onCancelClick(v);
                break;
            default:
                break;
        }
    }
}
