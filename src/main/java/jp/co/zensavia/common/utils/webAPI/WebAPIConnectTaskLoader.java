/*
 * AsyncTaskLoader that builds a WebApiRequest in its constructor and runs it on a background
 * thread through WebAPIConnect.execute. The constructor looks up the connected access point, the
 * account and the SSG host; if any is missing, or the port is 0, request stays null and the load
 * yields a failed result. For a SYNC load, a successful GET is compared with the local bookmark
 * data's last-update date. Unless the server's date differs, the merged local data is sent back by
 * POST, and error reason 13 also triggers a POST of the local data. Each delivered result is
 * cached for redelivery and summarised to WebAPIModelLocator.
 */
package jp.co.zensavia.common.utils.webAPI;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.securebrowserpro.Application_SSB;

import unnamed.PersonalInfoRequest;
import unnamed.ProfileRequest;
import unnamed.WebApiRequest;

public class WebAPIConnectTaskLoader extends AsyncTaskLoader<WebAPIConnect_ResultData> {
    /**
     * Stays null when prerequisites are missing; execute then returns a failed result instead of
     * sending anything.
     */
    public WebApiRequest request = null;
    /**
     * Cached delivered result, which onStartLoading delivers again without a new network call.
     */
    public WebAPIConnect_ResultData result = null;

    /** 保存・同期処理の種類 */
    public WebAPIConnect.SyncAction syncAction = null;
    /** 保存・同期処理の元になるもの  */
    public Object syncSource = null;
    
    public WebAPIConnectTaskLoader(Context context,
                                    WebAPIConnect.WebAPIConnect_Category category,
                                    WebAPIConnect.RequestType requestType,
                                    int port,
                                    Object obj)
    {
        super(context);

        AccessPoint accessPoint = null;

        // Prefers the access point held by the running application and falls back to the one saved
        // in preferences.
        if (context.getApplicationContext() instanceof Application_SSB) {
            accessPoint = ((Application_SSB) context.getApplicationContext()).getConnectedAccessPoint();
        }
        else {
            accessPoint = new AccessPointSharedPreferences(context).getConnectedAccessPoint();
        }

        // Returning here leaves request null.
        if (accessPoint == null || accessPoint.getData() == null) { return; }

        CommonSharedPreferences csp = new CommonSharedPreferences(context);
        String account = csp.getAccount();

        String host = SSGPolicyUtil.getSSGHostName(context);
        // Port 0 is rejected here, while negative ports never reach this point because the model
        // checks port >= 0.
        if (account == null || account.isEmpty()
                || host == null || host.isEmpty()
                || port == 0) {
            return;
        }

        switch (category) {
            case PROFILE:
                this.request = new ProfileRequest(host, port, account);
                break;
            case PERSONAL_INFO:
                // Only GET and POST are handled, so a PERSONAL_INFO DELETE leaves request null and
                // fails.
                switch (requestType) {
                    case GET:
                        this.request = new PersonalInfoRequest(WebAPIConnect.RequestType.GET, host, port, account);
                        break;
                    case POST:
                        this.request = new PersonalInfoRequest(WebAPIConnect.RequestType.POST, host, port, account);
                        // A PersonalSettingInfo payload is used directly. Otherwise a given
                        // PersonalBookmark, or a new one for the access point's UId, is converted
                        // through its bookmark data.
                        if (obj != null && obj instanceof  PersonalSettingInfo) {
                            ((PersonalInfoRequest)request).setPersonalSettingInfo((PersonalSettingInfo) obj);
                        }
                        else {
                            PersonalBookmark pb = (obj != null && obj instanceof PersonalBookmark) ? (PersonalBookmark) obj : new PersonalBookmark(context, accessPoint.getUId());
                            ((PersonalInfoRequest)request).setPersonalSettingInfo(new PersonalSettingInfo(context, pb.getBookmarkData()));
                        }
                        break;
                }
                break;
        }
    }

    @NonNull
    public static WebAPIConnectTaskLoader newInstance_profile(Context context, int port) {
        return new WebAPIConnectTaskLoader(context,
                WebAPIConnect.WebAPIConnect_Category.PROFILE,
                WebAPIConnect.RequestType.GET,
                port,
                null);
    }

    @NonNull
    public static WebAPIConnectTaskLoader newInstance_personalInfo(Context context,
                                                                   WebAPIConnect.RequestType requestType,
                                                                   int port,
                                                                   Object obj) {
        return new WebAPIConnectTaskLoader(context,
                WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO,
                requestType,
                port,
                obj);
    }
    /**
     * Runs as a plain personal info GET, because loadInBackground branches only on SYNC.
     */
    public static WebAPIConnectTaskLoader newInstance_personalInfoSave(Context context,
                                                                   int port,
                                                                   Object obj) {
        WebAPIConnectTaskLoader loader = new WebAPIConnectTaskLoader(context,
                WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO,
                WebAPIConnect.RequestType.GET,
                port,
                obj);
        loader.syncAction = WebAPIConnect.SyncAction.SAVE;
        loader.syncSource = obj;
        return loader;
    }
    /**
     * Starts as a GET; loadInBackground may turn the same request into a POST.
     */
    public static WebAPIConnectTaskLoader newInstance_personalInfoSync(Context context,
                                                                   int port,
                                                                   Object obj) {
        WebAPIConnectTaskLoader loader = new WebAPIConnectTaskLoader(context,
                WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO,
                WebAPIConnect.RequestType.GET,
                port,
                obj);
        loader.syncAction = WebAPIConnect.SyncAction.SYNC;
        loader.syncSource = obj;
        return loader;
    }

    /**
     * @brief ローダーリセット時に呼び出される
     */
    @Override
    public void onReset() {
        // Stops any running load and drops the cached result, so the next start loads again.
        SSBLog.d();
        super.onReset();
        onStopLoading();
        result = null;
    }

    /**
     * @brief ローダー開始時に呼び出される
     */
    @Override
    public void onStartLoading() {
        // A cached result is delivered again without touching the network.
        if (result != null) {
            deliverResult(result);
            return;
        }
        SSBLog.d("" + getId());
        // result is always null at this point, so every start without a cached result forces a
        // load.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    /**
     * @brief ローダー停止時に呼び出される
     */
    @Override
    public void onStopLoading() {
        super.onStopLoading();
        // Stopping also cancels a background load that is still running.
        cancelLoad();
    }

    /**
     * ローダーの結果配信時処理
     */
    @Override
    public void deliverResult(WebAPIConnect_ResultData data) {
        // A reset loader discards late results and does not cache them.
        if (isReset()) {
            return;
        }
        result = data;
        WebAPIModelLocator outer = WebAPIModelLocator.getInstance();

        // The summary goes to the locator only when a request was built; data is never null
        // because loadInBackground always returns a result.
        if (outer != null && request != null) {
            WebApiConnectedResult info = new WebApiConnectedResult(
                    request.category,
                    request.requestType,
                    data.getStatusCode(),
                    data.hasLatestDataInServer()
            );
            info.setErrors(data.getErrors());
            outer.setWebApiConnectedResult(info);
        }
        super.deliverResult(data);
    }

    /**
     * @brief WebApi処理を別スレッド上で実行する
     */
    @Override
    public WebAPIConnect_ResultData loadInBackground() {
        // A null request makes execute return a failed result at once.
        WebAPIConnect_ResultData taskResult = WebAPIConnect.execute(request);
        if (taskResult != null && taskResult.isSuccess()) {
            // 同期が指定されている場合
            if (syncAction != null && syncAction == WebAPIConnect.SyncAction.SYNC && syncSource != null) {
                // サーバ内のデータとローカルのデータの比較を行う
                SSBLog.d("Personal info sync.");
                // The server's response body is parsed as a PersonalSettingInfo.
                PersonalSettingInfo psiOnServer = GsonUtils.getObjectFromJson(taskResult.getResponseData(), PersonalSettingInfo.class);
                boolean latestInServer = false;
                // Any date mismatch, older or newer, marks the server data as latest and skips the
                // upload.
                if (psiOnServer != null && !psiOnServer.sameDate(((PersonalBookmarkData) syncSource).getLastUpdate())) {
                    SSBLog.d("has latest data inServer");
                    latestInServer = true;
                    taskResult.setLatestDataInServer(true);
                }
                else if (psiOnServer == null) {
                    SSBLog.d("illegal data");
                }
                else {
                    SSBLog.d("same Date");
                }

                // When the dates match, or the server body cannot be parsed, the local data is
                // merged with the server response, sent by POST, and the POST result replaces the
                // GET result.
                if (!latestInServer && request.category == WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO) {
                    ((PersonalInfoRequest) request).setRequestType(WebAPIConnect.RequestType.POST);
                    ((PersonalInfoRequest) request).updateOnServer(new PersonalSettingInfo(getContext(), (PersonalBookmarkData) syncSource), taskResult.getResponseData());
                    taskResult = WebAPIConnect.execute(request);
                }
            }
        }
        else if (syncAction != null && syncAction == WebAPIConnect.SyncAction.SYNC && syncSource != null && taskResult != null && !taskResult.isSuccess() && taskResult.getErrors() != null && taskResult.getErrors().size() > 0) {
            // Only the first error entry is examined.
            ResponseErrorItem error = taskResult.getErrors().get(0);
            SSBLog.d("response error --- %s(%d)", error.getMessage(), error.getReason());
            // Reason 13 makes the loader upload the local data without merging; any other reason
            // returns the failed GET unchanged.
            if (error.getReason() == 13) {
                ((PersonalInfoRequest) request).setRequestType(WebAPIConnect.RequestType.POST);
                ((PersonalInfoRequest) request).setPersonalSettingInfo(new PersonalSettingInfo(getContext(), (PersonalBookmarkData) syncSource));
                taskResult = WebAPIConnect.execute(request);
            }
        }

        // Never returns null, so deliverResult can read the status code safely.
        return (taskResult == null) ? new WebAPIConnect_ResultData(false) : taskResult;
    }

}
