package jp.co.zensavia.securebrowserpro.browser;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import java.util.List;
import java.util.Observer;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.EmptyDialogFragment;
import jp.co.zensavia.common.ProgressDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.common.view.browser.AddressBarView;
import jp.co.zensavia.common.view.browser.ContentPagerAdapter;
import jp.co.zensavia.quickaction.lib.QuickAction;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.fragments.DialogFragment_PersonalInfoSync;
import jp.co.zensavia.securebrowserpro.configuration.Activity_MainPreference;

public class Activity_Browser extends SSBLockActivity implements View.OnClickListener, Observer,
        ContentPagerAdapter.OnTabBrowserChangeListener,
        ContentPagerAdapter.OnFragmentRemoveListener,
        CommonDialogFragment.CommonDialogInterface.onItemClickListener,
        AddressBarView.OnHttpsTouchListener,
        AddressBarView.OnReloadClickListener,
        ProgressDialogFragment.Callback,
        DialogFragment_PersonalInfoSync.OnPersonalInfoSyncClickListener,
        EmptyDialogFragment.OnCancelListener {

    public ImageButton imageButton;
    public Toast toast = null;
    public List<RestoreTabItem> restoreTabItems = null;

    //メニュー　クリックリスナー
    public class ActionClickListener implements View.OnClickListener {

        public ActionClickListener() {}

        /**
         * Handles menu item taps by view id.
         */
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            switch (viewId) {
                case R.id.menuAddBookmark: //ブックマーク登録
                    Activity_Browser.setOtherActivityStarted(Activity_Browser.this, true);
                    addBookmarkFromPage();
                    break;
                case R.id.menuHistory: //ブラウザ歴史
                    Activity_Browser.setOtherActivityStartedFlag(Activity_Browser.this, true);
                    Intent hisIntent = new Intent(view.getContext(), Activity_BrowserHistory.class);
                    // Request code 19 is how the history result is told apart when it comes back.
                    startActivityForResult(hisIntent, 19);
                    break;
                case R.id.menuConnectionInfo: //接続情報
                    openConnectionInfoPreference();
                    break;
                case R.id.menuFindInPage:
                    Activity_Browser.applyScreenMode(Activity_Browser.this, ScreenMode.FIND);
                    break;
                case R.id.menuFullScreen:
                    Activity_Browser.applyScreenMode(Activity_Browser.this, ScreenMode.FULL_SCREEN);
                    break;
                case R.id.menuSetting: //設定
                    Intent intent = new Intent(view.getContext(), Activity_MainPreference.class);
                    // Request code 2 identifies the settings result.
                    startActivityForResult(intent, 2);
                    break;
                case R.id.menuHome: //ホーム
                    // The home-tap flag is set before openUrl, so it is already in place when the
                    // portal navigation starts.
                    setTapHomeButton(true);
                    Activity_Browser.openUrl(Activity_Browser.this, SSGPolicyUtil.getPortalAddress(getBaseContext()));
                    break;
                case R.id.menuPersonalInfoSync:

                    // With the error icon showing, a retry or cancel dialog is offered. Otherwise
                    // the layout is reset and no dialog appears.
                    if (Activity_Browser.getQuickAction(Activity_Browser.this).isErrorItemIcon(R.id.menuPersonalInfoSync)) {

                        DialogFragment fragment = CommonDialogFragment.newDialogInstance(
                                0,
                                R.string.msg_personalInfoSync_failed,
                                R.string.tryAgain,
                                android.R.string.cancel);
                        // The dialog cannot be dismissed by back or an outside tap, so the user
                        // must press one of its two buttons.
                        fragment.setCancelable(false);
                        fragment.show(
                                getSupportFragmentManager(),
                                "syncConfirmDialog");
                    } else {

                        Activity_Browser.resetLayout(Activity_Browser.this);
                    }

                    // この項目ではクイックアクションを閉じない
                    return;

            }

            // Every case that ends in break reaches here, as do view ids with no matching case, so
            // the quick action closes for them. Only the personal-info-sync item returns early and
            // keeps it open.
            Activity_Browser.getQuickAction(Activity_Browser.this).close();
        }
    }

    // クイックアクションのイベントリスナー
    public class LogoutPopupClickListener implements QuickAction.OnQuickActionClickListener {

        public LogoutPopupClickListener() {}

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // The left button only opens a second logout confirmation and leaves the popup open.
            // The right button just closes it, and any other id does nothing.
            if (viewId == R.id.popup_left_button) {
                //ok が押された場合
                CommonDialogFragment.newOkCancelDialogInstance(R.string.msg_logoutConf, R.string.msg_logoutAndCloseTab)
                        .show(getSupportFragmentManager(), "logoutDialog");
            } else if (viewId == R.id.popup_right_button) {
                //cancel が押された場合
                Activity_Browser.getQuickAction(Activity_Browser.this).close();
            }
        }
    }

    public enum SheetState {
        EXPANDED,
        IDLE,
        CLOSED
    }

    public enum ScreenMode {
        NORMAL,
        FULL_SCREEN,
        FIND
    }
}
