package jp.co.zensavia.common.view.browser;

import android.view.View;

/**
 * Receives the item clicks of a MenuView, one method per menu item.
 */
public interface OnSSBMenuClickListener {
    void onConnectionInfoClick(View v);

    void onHomeClick(View v);

    void onAddBookmarkClick(View v);

    void onFindInPageClick(View v);

    void onPersonalInfoSyncClick(View v);

    void onFullScreenClick(View v);

    void onHistoryClick(View v);

    void onSettingClick(View v);

    void onLogoutClick(View v);

    void onCancelClick(View v);
}
