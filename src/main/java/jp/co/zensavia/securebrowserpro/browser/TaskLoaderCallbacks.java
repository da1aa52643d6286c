/*
 * Drives the browser's first display around a MarsConnectTaskLoader. Creating the loader shows the
 * loading bar. When it finishes, the loader is destroyed, a StartPageRunnable is posted to open
 * the first tab or reselect the saved one, and the activity's tab change observer is detached from
 * the proxy task and web API model. A reset only hides the bar and makes the address bar cursor
 * visible. StartPageRunnable reads the activity and the connected access point through this
 * object's observer and application fields.
 */
package jp.co.zensavia.securebrowserpro.browser;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.MarsConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.securebrowserpro.Application_SSB;

/**
 * MARS接続完了後にブラウザの初期表示を行うローダコールバック
 */
public class TaskLoaderCallbacks implements LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData> {

    public final Activity_Browser.PersonalInfoObserver observer;
    public final Application_SSB application;

    public TaskLoaderCallbacks(Activity_Browser.PersonalInfoObserver observer, Application_SSB application) {
        this.observer = observer;
        this.application = application;
    }

    @Override
    public Loader<MarsConnectTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
        Activity_Browser.getLoadingProgressBar(observer.activity).setVisibility(View.VISIBLE);
        return new MarsConnectTaskLoader(observer.activity, 4);
    }

    @Override
    public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {

        SSBLog.d();

        // Destroying first lets a later initLoader with the same id start a fresh connection
        // rather than have this result delivered again.
        observer.activity.getSupportLoaderManager().destroyLoader(loader.getId());

        // Posting defers the start page work to a later message on the current thread's looper,
        // after this callback returns.
        new Handler().post(new StartPageRunnable(this));

        // The observer is read from the activity for both deleteObserver calls, so it must be
        // cleared only after them.
        Activity_Browser.getProxyConnectTask(observer.activity).deleteObserver(Activity_Browser.getTabChangeObserver(observer.activity));
        WebAPIModelLocator.getInstance().getWebApiConnectModel().deleteObserver(Activity_Browser.getTabChangeObserver(observer.activity));
        Activity_Browser.setTabChangeObserver(observer.activity, null);

    }

    @Override
    public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {
        // Same end state as StartPageRunnable's last two steps, but without opening or selecting
        // any tab.
        Activity_Browser.getLoadingProgressBar(observer.activity).setVisibility(View.GONE);

        // アドレスバーへの入力ができる状態にする
        Activity_Browser.getAddressBarView(observer.activity).setCursorVisible(true);
    }
}
