/*
 * Receives the result of the personal-info upload that SSBLockActivity starts before logout, and
 * chooses the next step from it. onCreateLoader reads the bundle built by
 * syncPersonalInfoBeforeLogout and makes either an overwrite POST loader or a sync loader.
 * onLoadFinished then posts SyncFailedRunnable on failure, posts OverwriteRunnable when the server
 * holds newer data, or else marks the access point synced and finishes the logout. The forceLogout
 * flag captured at loader creation is read later by both runnables to pick their buttons and
 * dialog tags.
 */
package jp.co.zensavia.common;

import android.os.Bundle;
import android.os.Handler;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectTaskLoader;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.securebrowserpro.Application_SSB;

public class LogoutSyncCallback implements LoaderManager.LoaderCallbacks<WebAPIConnect_ResultData> {

    public final SSBLockActivity activity;
    /**
     * Holds its real value only after onCreateLoader has copied it from the bundle; until then it
     * is false from the constructor.
     */
    public boolean forceLogout;

    public LogoutSyncCallback(SSBLockActivity activity) {
        this.activity = activity;
        this.forceLogout = false;
    }

    public static boolean isForceLogout(LogoutSyncCallback callback) {
        return callback.forceLogout;
    }

    @Override
    public Loader<WebAPIConnect_ResultData> onCreateLoader(int id, Bundle args) {
        forceLogout = args.getBoolean("forceLogout", false);

        // overWrite is true only when logoutAfterSync restarted the upload after the user chose to
        // overwrite, so the local data is pushed with POST instead of the plain sync request.
        if (args.getBoolean("overWrite", false)) {
            int port =
                    SSGPolicyUtil.getUserinfoServicePort(activity.getBaseContext());
            return WebAPIConnectTaskLoader.newInstance_personalInfo(activity.getBaseContext(),
                    WebAPIConnect.RequestType.POST, port,
                    args.getParcelable("settingInfo"));
        } else {
            int port =
                    SSGPolicyUtil.getUserinfoServicePort(activity.getBaseContext());
            return WebAPIConnectTaskLoader.newInstance_personalInfoSync(activity.getBaseContext(),
                    port, args.getParcelable("settingInfo"));
        }
    }

    @Override
    public void onLoadFinished(Loader<WebAPIConnect_ResultData> loader,
                               WebAPIConnect_ResultData data) {
        SSBLog.d("personal info sync in logout : " +
                (data.isSuccess() ? "success" : "failed"));
        // Both dialogs are posted to a Handler, so they are shown after this callback has returned
        // rather than from inside it.
        if (!data.isSuccess()) {
            (new Handler()).post(new SyncFailedRunnable(this));
        } else if (data.hasLatestDataInServer()) {
            (new Handler()).post(new OverwriteRunnable(this));
        } else {
            if (activity.getApplication() != null &&
                    activity.getApplication() instanceof Application_SSB) {
                AccessPoint ap = ((Application_SSB) activity.getApplication())
                        .getConnectedAccessPoint();
                if (ap != null) ap.setSyncPersonalInfo(true);
            }
            // personalSync is false, so performLogout goes straight to teardown instead of
            // starting another upload; the forced flag is passed through unchanged.
            SSBLockActivity.logoutWithFlags(activity,false, forceLogout);
        }
        // initLoader reuses any loader that already has this id, so destroying it here lets a
        // retry or overwrite create a fresh loader with new arguments.
        activity.getSupportLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<WebAPIConnect_ResultData> loader) {
    }
}
