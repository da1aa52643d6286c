/*
 * Observable model that starts the WebAPI task loader through LoaderManager under id 1 and reports
 * progress to observers. The doTask methods store the context, category and request type in
 * fields, put the port and optional payload in a Bundle, and restart the loader. onCreateLoader
 * reads those fields back, so they must be set before restartLoader. Observers receive
 * STARTED_STATE_CHANGED on each change of the started flag, then FINISH_GET, FINISH_POST or
 * FINISH_DELETE, CANCEL, or the PersonalInfoResult passed to setPersonalInfoConnectResult.
 */
package jp.co.zensavia.common.utils.webAPI;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Observable;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;

public class WebAPIConnectLoaderModel
        extends Observable
        implements LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData>
{
    
    /**
     * The Bundle keys carry the class name as a prefix, so they do not collide with other extras.
     */
    public static final String PORT_KEY = WebAPIConnectLoaderModel.class.getName() + ".port";
    public static final String OBJECT_KEY = WebAPIConnectLoaderModel.class.getName() + ".object";

    /**
     * Last result delivered by the loader or passed in by setPersonalInfoConnectResult.
     */
    public WebAPIConnect_ResultData result = null;

    /**
     * True from loader creation until the load finishes or is cancelled; onLoadFinished uses it to
     * send each finish event at most once.
     */
    public boolean started;

    /** 実行中のタスクで処理する項目 */
    public WebAPIConnect.WebAPIConnect_Category apiType;

    /** リクエストタイプ */
    public WebAPIConnect.RequestType requestType;

    /** コンテキスト */
    public Context context;

    /** ローダー */
    public Loader loader;

    /**
     * インスタンス生成
     */
    public static WebAPIConnectLoaderModel create() {
        return new WebAPIConnectLoaderModel();
    }


    /** 状態変更
     * startedメンバを変更し、"STARTED_STATE_CHANGED"を発行する
     * ただし、現在の状態と同じ値を渡された場合には何もしない。
     * @return 状態変化したらtrue
     */
    public final boolean setStarted(boolean started) {
        // Setting the same value twice sends no notification.
        if (this.started == started) { return false; }
        SSBLog.d("status change to " + started);
        this.started = started;
        // java.util.Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers(WebAPIConnect.WebApiConnect_Event.STARTED_STATE_CHANGED);
        return true;
    }

    /**
     * プロフィールサーバーから個人設定情報を取得する為に必要な情報を設定後、ローダーを走らせる
     */
    public void doTask_PersonalInfo(Context context,
                                    LoaderManager loaderManager,
                                    @NonNull WebAPIConnect.RequestType requestType,
                                    int port,
                                    PersonalSettingInfo personalSettingInfo) {
        this.context = context;
        this.apiType = WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO;
        this.requestType = requestType;
        Bundle bundle = new Bundle();
        bundle.putInt(PORT_KEY, port);
        bundle.putParcelable(OBJECT_KEY, personalSettingInfo);
        // Both doTask methods use id 1, so restartLoader discards any pending load of either kind
        // and replaces it.
        this.loader = loaderManager.restartLoader(1, bundle, this);
    }

    /**
     * プロフィールサーバーから利用者のプロフィールを取得する
     */
    public void doTask_Profile(Context context,
                         LoaderManager loaderManager,
                         int port) {
        this.context = context;
        this.apiType = WebAPIConnect.WebAPIConnect_Category.PROFILE;
        this.requestType = WebAPIConnect.RequestType.GET;
        Bundle bundle = new Bundle();
        bundle.putInt(PORT_KEY, port);
        // No payload is added, so onCreateLoader reads a null object for profile requests.
        this.loader = loaderManager.restartLoader(1, bundle, this);
    }

    public WebAPIConnect.WebAPIConnect_Category getApiType() {
        return apiType;
    }

    public WebAPIConnect_ResultData getResult() {
        return result;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Does nothing when no load is running. Otherwise it cancels the load, sends
     * STARTED_STATE_CHANGED by clearing started, and then sends CANCEL.
     */
    public void onCancel() {
        SSBLog.d();
        if (!this.started) {
            return;
        }
        loader.cancelLoad();
        setStarted(false);
        setChanged();
        notifyObservers(WebAPIConnect.WebApiConnect_Event.CANCEL);
    }


    // ============================================
    // LoaderCallbacks Interface Methods
    // ============================================
    /**
     * @brief ローダーの生成タイミングで呼び出される。
     * @param args   ローダーを呼び出すときに設定した情報を持つ
     */
    @Override
    public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
        // Null args or a missing port, which is read as -1, give no loader and leave started
        // unchanged.
        if (args == null) { return null; }
        int port = args.getInt(PORT_KEY, -1);
        Parcelable obj = args.getParcelable(OBJECT_KEY);
        Loader result = null;
        // Port 0 passes this check, but the task loader then builds no request, so the load
        // returns a failed result.
        if (requestType != null && port >= 0) {
            switch (apiType) {
                case PERSONAL_INFO:
                    result = WebAPIConnectTaskLoader.newInstance_personalInfo(this.context, requestType, port, obj);
                    break;
                case PROFILE:
                    result = WebAPIConnectTaskLoader.newInstance_profile(this.context, port);
                    break;
                default:
                    break;
            }
            setStarted(true);
        }

        return result;
    }

    /**
     * @brief ローダーのリセット時に呼び出される
     */
    @Override
    public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
        loader.reset();
    }

    /**
     * 通信結果を設定して監視者に通知する
     */
    public void setPersonalInfoConnectResult(WebAPIConnect.PersonalInfoResult errorCode,
                                                WebAPIConnect_ResultData result) {
        // Clears started first, so observers see STARTED_STATE_CHANGED (if it was set) and then
        // the given result code.
        this.result = result;
        setStarted(false);
        setChanged();
        notifyObservers(errorCode);
    }

    /**
     * @brief ローダーの処理完了時に呼び出される
     */
    @Override
    public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader, WebAPIConnect_ResultData taskResult) {
        SSBLog.d("" + loader.getId());
        // Only the shared id 1 is handled; results from other ids are ignored.
        if (loader.getId() == 1) {
            result = taskResult;
            // If started was already false, for example after onCancel, the result is stored but
            // no finish event is sent.
            if (!setStarted(false)) { return; }

            // The event follows the requestType stored by the latest doTask call, not the method
            // the loader's request finally used.
            switch (requestType) {
                case GET:
                    setChanged();
                    notifyObservers(WebAPIConnect.WebApiConnect_Event.FINISH_GET);
                    break;
                case POST:
                    setChanged();
                    notifyObservers(WebAPIConnect.WebApiConnect_Event.FINISH_POST);
                    break;
                case DELETE:
                    setChanged();
                    notifyObservers(WebAPIConnect.WebApiConnect_Event.FINISH_DELETE);
                    break;
                default:
                    break;
            }
        }
    }
}
