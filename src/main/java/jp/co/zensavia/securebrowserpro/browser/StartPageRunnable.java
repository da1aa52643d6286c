package jp.co.zensavia.securebrowserpro.browser;

import android.view.View;

import java.util.ArrayList;

import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.RestoreTabItem;

/**
 * ブラウザ起動時の初期タブを設定するRunnable
 */
public class StartPageRunnable implements Runnable {
    public final TaskLoaderCallbacks callbacks;

    public StartPageRunnable(TaskLoaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }


    @Override
    public void run() {
        QuickAccess quickAccess = new QuickAccess(callbacks.observer.activity, callbacks.application.getConnectedAccessPointUID());
        // The login start page type is read before initialize() runs, so it reflects the state
        // before initialization.
        boolean quickAccessStart = (quickAccess.getStartPageType_atLogin() == QuickAccess.StartPageType.QUICK_ACCESS);

        quickAccess.initialize();

        // When the browser came back without tabs, the restore list is replaced by a new empty
        // one and refilled with only the first tab.
        if (Activity_Browser.getPagerAdapter(callbacks.observer.activity).getCount() == 0) {

            //ロック復帰ではない
            Activity_Browser.setRestoreTabItems(callbacks.observer.activity, new ArrayList<>());

            // url stays null for the quick access page, and when no start page label exists, so
            // updateAddressBar can receive null.
            String url = null;
            if (quickAccessStart) {
                //クイックアクセスページ表示

                callbacks.observer.activity.reportQuickAccessShortcut();
                Activity_Browser.getPagerAdapter(callbacks.observer.activity).addQuickAccessPage();
                Activity_Browser.getRestoreTabItems(callbacks.observer.activity).add(new RestoreTabItem("file:///android_asset/quickAccess/"));

            } else {
                //開始ページ表示

                url = callbacks.observer.activity.getStartPageUrl(quickAccess);

                // With no start page URL, no tab is added and the restore list stays empty.
                if (url != null) {
                    Activity_Browser.getPagerAdapter(callbacks.observer.activity).addPage(url);
                    Activity_Browser.getRestoreTabItems(callbacks.observer.activity).add(new RestoreTabItem(url));
                }
            }

            callbacks.observer.activity.updateAddressBar(url);

        } else {
            // When the saved tabs came back, they are kept and only the last selected one is
            // reselected. A negative stored position falls back to the first tab.
            Activity_Browser.setFirstLoad(callbacks.observer.activity, true);

            // 最後に選択していたタブを選択状態にする
            CommonSharedPreferences commonSharedPreferences = new CommonSharedPreferences(callbacks.observer.activity);
            int position = commonSharedPreferences.getSelectedTabPosition();

            if (position < 0) {
                position = 0;
            }
            Activity_Browser.getTabLayout(callbacks.observer.activity).selectAt(position);
        }

        //ローディング画面解除
        Activity_Browser.getLoadingProgressBar(callbacks.observer.activity).setVisibility(View.GONE);

        // アドレスバーへの入力ができる状態にする
        Activity_Browser.getAddressBarView(callbacks.observer.activity).setCursorVisible(true);
    }
}
