/*
 * Base activity for the secure browser screens: it redirects incoming ssbpro links, handles
 * lock-screen callbacks and runs the logout sequence shared by every subclass. Logout goes through
 * performLogout, which may first start a personal-info upload through syncPersonalInfoBeforeLogout
 * and LogoutSyncCallback. Dialogs from that upload return into onDialogButtonClick and lead back
 * to performLogout or logoutAfterSync until the teardown runs. Subclasses supply logout() and
 * backPressed(); when logout() returns false the activity finishes itself. Shortcut URLs and
 * init-browser flags pass from the login screen to the browser screen through the Application_SSB
 * instance, and sync results arrive via Observer.update between onStart and onStop.
 */
package jp.co.zensavia.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.PersonalBookmarkData;
import jp.co.zensavia.common.utils.ShortcutHelper;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnection;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.login.Activity_LockSet;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;
import jp.co.zensavia.securebrowserpro.login.Activity_useFingerprint;

/**
 * SSB系アクティビティのベースクラス<br>
 * 継承クラスは以下を実装する<br>
 * ・logout()<br>
 * ・backPressed()<br>
 * <p>
 * 認証の解除については
 * {@link Lock.OnLockListener#onUnlocked()}
 * をオーバーライドして行う
 */
public abstract class SSBLockActivity extends
        AppCompatActivity implements Lock.OnLockListener,
        Lock.FingerprintCallback,
        CommonDialogFragment.CommonDialogInterface.onClickListener, Observer {

    /*ログアウト時のダイアログタグ名*/
    public static final String SAVE_CONFIRM_LOGOUT_TAG = SSBLockActivity.class.getName()
            + ".saveConfirm_logout";
    /**
     * The four save tags tell onDialogButtonClick which dialog a press came from: CONFIRM tags
     * come from SyncFailedRunnable, OVERWRITE tags from OverwriteRunnable, and the FORCE variants
     * carry the forced-logout flag through the dialog.
     */
    public static final String SAVE_CONFIRM_FORCE_LOGOUT_TAG = SSBLockActivity.class.getName()
            + ".saveConfirm_forceLogout";
    public static final String SAVE_OVERWRITE_LOGOUT_TAG = SSBLockActivity.class.getName()
            + ".saveOverwrite_logout";
    public static final String SAVE_OVERWRITE_FORCE_LOGOUT_TAG = SSBLockActivity.class.getName()
            + ".saveOverwrite_forceLogout";

    public static String getSaveConfirmForceLogoutTag() {
        return SAVE_CONFIRM_FORCE_LOGOUT_TAG;
    }

    public static String getSaveConfirmLogoutTag() {
        return SAVE_CONFIRM_LOGOUT_TAG;
    }

    public static String getSaveOverwriteForceLogoutTag() {
        return SAVE_OVERWRITE_FORCE_LOGOUT_TAG;
    }

    public static String getSaveOverwriteLogoutTag() {
        return SAVE_OVERWRITE_LOGOUT_TAG;
    }

    /**
     * Forwards to performLogout; LogoutSyncCallback calls it with personalSync false after an
     * upload that succeeded with nothing newer on the server.
     */
    public static void logoutWithFlags(SSBLockActivity activity, boolean personalSync, boolean forceLogout) {
        activity.performLogout(personalSync, forceLogout);
    }

    public static final String DIALOG_TAG_WARNING_CIRT_EXPIRED =
            SSBLockActivity.class.getName() + ".warning_certificateExpired";

    /**
     * showWarningDialog_connectableTime looks up this tag in dialogFragments so it can reuse an
     * existing warning instead of creating another.
     */
    public static final String DIALOG_TAG_WARNING_CONNECTABLE_TIME =
            SSBLockActivity.class.getName() + "warning_connectable_time";

    /**
     * Static, so one value is shared by every instance; update() logs it and sets it back to false
     * on a failed or server-newer sync, and the toast decision there does not read it.
     */
    public static boolean mShowToastOfSyncFailure = false;

    /**
     * 表示中のダイアログを管理するリスト
     */
    public List<DialogFragment> dialogFragments = new ArrayList<>();

    /**
     * Kept across recreation under the key otherActivityStarted by onSaveInstanceState and
     * onRestoreInstanceState.
     */
    public boolean mOtherActivityStarted = false;

    /* 画面回転によるアクティビティ再生成で連続処理を行わないためのフラグ */
    public boolean isSavedInstanceState = false;

    /**
     * Computed once in the constructor from the runtime class, so log lines name the concrete
     * subclass rather than this base class.
     */
    public final String simpleClassName;

    public SSBLockActivity() {
        super();
        simpleClassName = getClass().getSimpleName();
    }

    /**
     * ダイアログの管理配列にダイアログを追加します。<br>
     * 追加済みのダイアログは追加しない
     *
     * @param dialogFragment ダイアログ
     */
    public void addDialogFragment(DialogFragment dialogFragment) {
        // contains uses equals, so adding the same fragment twice keeps a single entry.
        if (!dialogFragments.contains(dialogFragment)) {
            SSBLog.d(dialogFragment.getTag());
            dialogFragments.add(dialogFragment);
        }
    }

    /**
     * 接続ユーザー情報の接続期限チェック
     *
     * @param connectableTime 接続期限
     * @return -1：期限切れ, 0以上：期限時間までの残り時間（分）
     */
    public long checkConnectableMinute(Date connectableTime) {
        Date currentDate = new Date();
        // after is strict, so a deadline exactly equal to now gives 0 rather than -1.
        if (currentDate.after(connectableTime)) {
            return -1;
        }
        // Integer division rounds down to whole minutes: 10 minutes 59 seconds left returns 10,
        // and anything under one minute returns 0.
        return (connectableTime.getTime() - currentDate.getTime()) / 60000L;
    }

    /**
     * 起動intentの状態を判定します。
     *
     * @param intent 起動intent
     * @return DO_NOTHING=0 処理不要、COLD_BOOT=1 接続中でアクセスポイント指定なし、
     * SAME_BOOT=2 接続中と同じアクセスポイント、DIFFERENT_BOOT=3 接続中と違うアクセスポイント、
     * NEED_CONNECT=4 未接続
     */
    public final int resolveIntentState(Intent intent) {
        // onCreate and onNewIntent test these values as bare numbers 1 to 4, so changing a value
        // here needs the same change there.
        final int DO_NOTHING = 0;    // 処理不要
        final int COLD_BOOT = 1;    // 接続中でアクセスポイント指定なし
        final int SAME_BOOT = 2;    // 接続SSGと同じSSGにアクセス
        final int DIFFERENT_BOOT = 3;    // 接続中SSGと違うSSGにアクセス
        final int NEED_CONNECT = 4;    // 未接続

        // The login activity always gets DO_NOTHING; for the others, only a VIEW intent whose URI
        // scheme is ssbpro can give any other code.
        if (intent != null && !(this instanceof Activity_Login)) {
            String action = intent.getAction();
            if (action != null && action.equals("android.intent.action.VIEW")) {
                Uri uri = intent.getData();
                if (uri != null && uri.getScheme() != null) {
                    if (uri.getScheme().equals("ssbpro")) {
                        Application_SSB application_SSB = null;
                        if (getApplication() != null &&
                                getApplication() instanceof Application_SSB) {
                            application_SSB = (Application_SSB) getApplication();
                        } else {
                            SSBLog.d("no ssbp application");
                            return DO_NOTHING;
                        }
                        if (application_SSB.isConnected()) {
                            SSBLog.v("connected");
                            AccessPoint ap = application_SSB.getConnectedAccessPoint();
                            AccessPoint apFromIntent =
                                    ((Application_SSB) getApplication()).getAP_fromIntent(intent);
                            // When getAP_fromIntent finds no access point in the link, a connected
                            // launch counts as COLD_BOOT; otherwise the link's access point is
                            // compared with the connected one by equals.
                            if (apFromIntent == null) {
                                SSBLog.v("boot only");
                                return COLD_BOOT;
                            } else if (apFromIntent.equals(ap)) {
                                SSBLog.v("same accessPoint");
                                return SAME_BOOT;
                            } else {
                                SSBLog.v("force logout");
                                // 接続SSGと違うSSGへ接続しようとした場合の処理
                                return DIFFERENT_BOOT;
                            }
                        } else {
                            SSBLog.v("disconnected");
                            return NEED_CONNECT;
                        }
                    } else {
                        SSBLog.d("illegal protocol.");
                        return DO_NOTHING;
                    }
                }
            }
        }
        return DO_NOTHING;
    }

    /**
     * Acts only in the login activity. A non-null url replaces the stored shortcut URL only when
     * one is already stored; in every other case the stored URL is cleared, and all shortcuts are
     * removed either way. Example: initShortcutUrl passes the init URL, which is kept only if a
     * shortcut URL was already pending.
     */
    public final void updateShortcutUrl(String url) {
        if (this instanceof Activity_Login) {
            if (getApplication() instanceof Application_SSB) {
                Application_SSB application_SSB = (Application_SSB) getApplication();
                if (url != null && application_SSB.getOpenUrl_fromIntent() != null) {
                    SSBLog.d("%s : %s", url, simpleClassName);
                    application_SSB.setOpenUrl_fromIntent(url);
                } else {
                    SSBLog.d("null : %s", simpleClassName);
                    application_SSB.setOpenUrl_fromIntent(null);
                }
                ShortcutHelper.removeAll(this);
            }
        }
    }

    /**
     * ダイアログリストの参照を取得
     * @return List<DialogFragment>
     */
    public List<DialogFragment> getDialogFragments() {
        return dialogFragments;
    }

    /**
     * ログアウトの処理
     */
    public final void performLogout(boolean personalSync, boolean forceLogout) {
        SSBLog.d();
        // The result is set first, so it is already in place when an upload starts below and this
        // call returns early without finishing.
        setResult(SSBConst.RESULT_LOGOUT);

        if (personalSync) {
            // An unsynced access point starts the upload and returns here; LogoutSyncCallback
            // later calls back with personalSync false, so the second pass goes straight to the
            // teardown below.
            if (syncPersonalInfoBeforeLogout(false, forceLogout)) return;
        }

        if (getApplication() != null && getApplication() instanceof Application_SSB) {
            SSBLog.v("logout execution");
            Application_SSB application_SSB = (Application_SSB) getApplication();
            application_SSB.getSsgProxy().stop_proxy();
            CommonSharedPreferences sharedPreferences =
                    new CommonSharedPreferences(getBaseContext());
            String account = sharedPreferences.getAccount();
            boolean hasAccountInfo = (account != null) && !account.isEmpty();
            // The uploaded bookmark file is deleted only when the userinfo service is enabled, an
            // account is stored, personal bookmarks or quick access are allowed and the access
            // point reports its info as uploaded. This reads the connected access point, so it has
            // to run before resetConnectedAccessPoint below.
            if (SSGPolicyUtil.isEnableUserinfoService(getBaseContext()) && hasAccountInfo) {
                if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext())
                        || SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext())) {
                    AccessPoint connectedAccessPoint = application_SSB.getConnectedAccessPoint();
                    if (connectedAccessPoint.isPersonalInfoUploaded()) {
                        FileUtil.deletePersonalBookmarkFile(
                                getBaseContext(), application_SSB.getConnectedAccessPointUID());
                    }
                }
            }

            // This fixed-name folder is removed on every logout that reaches this branch, whatever
            // the policy checks above decided.
            FileUtil.deletePersonalBookmarkFolder(getBaseContext(),
                    "aa426315-203c-4670-bc0d-ed2836825c3a");
            application_SSB.resetConnectedAccessPoint();
            application_SSB.unLock();
            application_SSB.setShowClientCertExpMsg(false);
            // ログアウト理由により接続期限情報のクリアを分岐させる
            if (application_SSB.getLogoutReason() != 5) {
                // Skipped when the logout reason is 5, the value showWarningDialog_connectableTime
                // sets when the connectable time has passed, so that case keeps the time-zone
                // info.
                application_SSB.setConnecatableTimeZoneInfo(null);
            }
            application_SSB.setShowConnectableTimeInfo(false);
            application_SSB.clearThumbnails();
        }

        // Closes the progress dialog that syncPersonalInfoBeforeLogout shows, in case it is still
        // open when the teardown runs.
        Fragment logoutProgressDialog =
                getSupportFragmentManager().findFragmentByTag("logoutProgress");
        if (logoutProgressDialog != null && logoutProgressDialog instanceof SSBDialogFragment) {
            ((SSBDialogFragment) logoutProgressDialog).closeDialog();
        }

        // 継承クラスでログアウト処理されなければ終了する
        if (!logout()) {
            finish();
        }
    }

    /**
     * Used when the user picks overwrite: the upload restarts in overwrite mode, and a logout
     * without syncing happens only when no upload is started.
     */
    public final void logoutAfterSync(boolean forceLogout) {
        SSBLog.d();
        if (syncPersonalInfoBeforeLogout(true, forceLogout)) return;
        performLogout(false, forceLogout);
    }

    /**
     * 共有ショートカットURLを初期化する
     */
    public void initShortcutUrl() {
        updateShortcutUrl("ssbpsc://init/");
    }

    public boolean isOtherActivityStarted() {
        return mOtherActivityStarted;
    }

    /**
     *  パーソナルインフォ未同期の場合は同期中を表示し、同期を行ってからログアウトする
     *  @return 同期を開始した場合true
     */
    public final boolean syncPersonalInfoBeforeLogout(boolean overwrite, boolean forceLogout) {
        SSBLog.d(simpleClassName);
        // Defaults to synced, so with no connected access point, or an application that is not
        // Application_SSB, no upload is started.
        Boolean isSyncedPersonalInfo = true;
        if (getApplication() instanceof Application_SSB) {
            AccessPoint connectedAccessPoint =
                    ((Application_SSB)getApplication()).getConnectedAccessPoint();
            if (connectedAccessPoint != null) {
                isSyncedPersonalInfo = connectedAccessPoint.isSyncedPersonalInfo();
            }
        }
        CommonSharedPreferences sharedPreferences = new CommonSharedPreferences(getBaseContext());
        String account = sharedPreferences.getAccount();
        boolean hasAccount = account != null && !account.isEmpty();
        if (SSGPolicyUtil.isEnableUserinfoService(getBaseContext()) && hasAccount) {
            if (SSGPolicyUtil.allowUseOfPersonalBookmark(getBaseContext()) ||
                    SSGPolicyUtil.allowEditOfQuickAccess(getBaseContext())) {
                // Only an explicit false starts the upload; true or null falls through to return
                // false, and the caller then logs out directly.
                if (isSyncedPersonalInfo != null && !isSyncedPersonalInfo) {
                    String id = null;
                    if (getApplication() instanceof Application_SSB) {
                        id = ((Application_SSB) getApplication()).getConnectedAccessPointUID();
                    }
                    // Without an access point UID there is no bookmark store to read, so the
                    // caller logs out without syncing.
                    if (id == null) return false;

                    // The progress dialog uses the logoutProgress tag, which performLogout,
                    // OverwriteRunnable and SyncFailedRunnable look up to close it.
                    SSBLog.d("show dialog");
                    (new ProgressDialogFragment.Builder(this, false))
                            .message(R.string.msg_logout)
                            .progressStyle(ProgressDialog.STYLE_SPINNER)
                            .cancelable(false)
                            .canceledTouchOutside(false)
                            .tag("logoutProgress")
                            .show();
                    // The stored bookmark data goes into the bundle as settingInfo;
                    // LogoutSyncCallback uses overWrite to choose between the POST and sync
                    // loaders.
                    PersonalBookmark personalBookmark = new PersonalBookmark(this, id);
                    PersonalBookmarkData info = personalBookmark.getBookmarkData();
                    Bundle args = new Bundle();
                    args.putParcelable("settingInfo", info);
                    args.putBoolean("forceLogout", forceLogout);
                    args.putBoolean("overWrite", overwrite);
                    LoaderManager loaderManager = getSupportLoaderManager();
                    // initLoader with this fixed id reuses a live loader of the same id, which is
                    // why LogoutSyncCallback destroys it when done; returning true tells
                    // performLogout to stop and wait for the callback.
                    loaderManager.initLoader(90,
                            args, new LogoutSyncCallback(SSBLockActivity.this));
                    return true;
                }
            }
        }
        return false;
    }

    public void notSaveSsbLogout() {
        SSBLog.d();
        performLogout(false, false);
    }

    /**
     * 呼び出したActivityの結果に応じてログアウトや終了を行う
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        SSBLog.d("%s : requestCode = %d, resultCode = %d",
                simpleClassName, requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // This request code clears the share folder whatever result code comes back.
        if (requestCode == SSBConst.REQUEST_CODE_VIEW_DOCUWORKS) {
            FileUtil.removeShareFolder(this);
        }
        // A logout result from a child is passed on to this activity's own caller, so each level
        // repeats the check until a subclass's logout() handles it.
        if (resultCode == SSBConst.RESULT_LOGOUT) {
            // ログアウト
            setResult(resultCode);
            if (!logout()) {
                finish();
            }
        } else if (resultCode == SSBConst.RESULT_INIT_BROWSER) {

            // InitBrowser processing was requested
            if (getApplication() instanceof Application_SSB) {
                Application_SSB application_ssb = (Application_SSB) getApplication();
                // Browser activities stay; every other activity passes RESULT_INIT_BROWSER up and
                // finishes, so the result moves up until it reaches an Activity_Browser.
                if (application_ssb.getInitBrowserFlag() &&
                        !(this instanceof Activity_Browser)) {
                    setResult(SSBConst.RESULT_INIT_BROWSER);
                    // kill flow of Activity by InitBrowser
                    finish();
                }
            }

        }  else if (resultCode == SSBConst.RESULT_FORCE_LOGOUT) {
            // A forced logout requested by a child still tries the upload first, through
            // performLogout(true, true).
            ssbForceLogout();
        }
    }

    /**
     * 指紋認証キャンセル時の処理
     */
    @Override
    public void onAuthenticationCancel() {
        SSBLog.d(simpleClassName);
        /*
         * ロック画面のカバーを非表示にする
         */
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LockFragment");
        // The lock fragment stays attached; only its screen cover is hidden.
        if (fragment != null && fragment instanceof Fragment_Lock) {
            ((Fragment_Lock) fragment).setVisibleScreenCover(false);
        }
    }

    /**
     * 指紋認証成功時にロック画面を外す
     */
    @Override
    public void onAuthenticationSucceeded() {
        SSBLog.d(simpleClassName);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LockFragment");
        if (fragment != null && fragment instanceof Fragment_Lock) {
            // Removes the lock fragment, then runs the same onUnlocked path as any other unlock,
            // which shows the warnings.
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment).commit();
        }
        onUnlocked();
    }

    /**
     * ロック画面表示中で戻れない場合は何もしない<br>
     * 継承クラスのbackPressed()で処理されなければ標準の動作を行う
     */
    @Override
    public void onBackPressed() {
        // The lock fragment is found by container id here rather than by the LockFragment tag;
        // when it disallows back, the press is dropped before backPressed is asked.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null && fragment instanceof Fragment_Lock) {
            boolean canBack = ((Fragment_Lock) fragment).isEnabledBack();
            if (!canBack) {
                return;
            }
        }
        if (!backPressed()) super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 画面回転によるアクティビティ再生成で連続処理を行わないためのフラグ */
        isSavedInstanceState = (savedInstanceState != null);

        Intent intent = getIntent();
        // The launch intent is classified first: codes 1 and 2 restart the login activity as the
        // task root, 3 forces a logout and forwards the link to login, 4 sends an unconnected
        // launch to login, and 0 continues normally.
        int resolution = resolveIntentState(intent);

        if ((resolution == 1) || (resolution == 2)) {
            // 接続中の場合はログイン画面を起動し直す
            finish();
            // Calling overridePendingTransition(0, 0) after both finish and startActivity turns
            // off the transition animations for this redirect.
            overridePendingTransition(0, 0);
            // A fresh MAIN and LAUNCHER intent is built, so the link data from the original intent
            // is not passed on in this branch.
            intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClass(this, Activity_Login.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (resolution == 3) {
            // 接続中以外のSSGにアクセスの場合は強制切断後にログイン画面へ遷移
            ssbForceLogout();
            // Unlike the other branches, the original intent keeps its data and this activity is
            // not finished here; whether it ends depends on the forced logout and the subclass's
            // logout().
            intent.setClass(this, Activity_Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            // Returning skips the FLAG_SECURE step below for codes 3 and 4, while the 1 and 2
            // branch falls through and still sets it.
            return;
        } else if (resolution == 4) {
            // 未接続時はログイン画面へ遷移
            finish();
            overridePendingTransition(0, 0);
            intent.setClass(this, Activity_Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return;
        }

        if (Application_SSB.DISABLE_FLAG_SECURE == false) {
            // FLAG_SECURE blocks screenshots and display on non-secure screens; it is added unless
            // the application's DISABLE_FLAG_SECURE switch is on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 保存確認ダイアログのボタン選択時のハンドリング
     */
    @Override
    public void onDialogButtonClick(int requestCode, String tag,
                                    Dialog dialog, int which) {
        // Only the four save tags are handled; presses on any other dialog tag pass through with
        // no effect here.
        boolean forceLogout = false;

        if (tag.equals(SAVE_CONFIRM_FORCE_LOGOUT_TAG) ||
            tag.equals(SAVE_CONFIRM_LOGOUT_TAG) ||
            tag.equals(SAVE_OVERWRITE_FORCE_LOGOUT_TAG) ||
            tag.equals(SAVE_OVERWRITE_LOGOUT_TAG)) {
            if (tag.equals(SAVE_CONFIRM_FORCE_LOGOUT_TAG) ||
                tag.equals(SAVE_OVERWRITE_FORCE_LOGOUT_TAG)) {
                // The runnables encode the forced flag only in the tag, so it is recovered from
                // the tag here.
                forceLogout = true;
            }
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Positive on an overwrite dialog re-uploads in overwrite mode through
                    // logoutAfterSync; positive on a confirm dialog retries through
                    // performLogout(true, ...), which checks the sync state again.
                    if (tag.equals(SAVE_OVERWRITE_FORCE_LOGOUT_TAG) ||
                        tag.equals(SAVE_OVERWRITE_LOGOUT_TAG)) {
                        logoutAfterSync(forceLogout);
                    } else
                        performLogout(true, forceLogout);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                /*保存しないでログアウト*/
                    performLogout(false, forceLogout);
                    break;
                // Neutral does nothing, so no logout runs from this press.
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
        }
    }

    /**
     * ロック解除の失敗回数を超過した場合の処理<br>
     * 設定を削除してログアウトする
     */
    @Override
    public void onLogout() {
        SSBLog.d(simpleClassName);
        /*ログアウト*/
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new  Fragment_Empty(), "LockFragment").commit();
        // The empty fragment is added under the LockFragment tag and the transaction is executed
        // at once, so the screen is covered before preferences and files are wiped.
        getSupportFragmentManager().executePendingTransactions();
        Toast.makeText(this, R.string.err_msg_failCountOver,
                Toast.LENGTH_LONG).show();

        // Remove Preferences Data
        PreferenceManager
                .getDefaultSharedPreferences(getBaseContext())
                .edit()
                .clear()
                .apply();

        // After the default preferences are cleared, the whole personal bookmark folder is
        // deleted, then logout runs with no upload and no forced flag.
        FileUtil.deletePersonalBookmarkFolder(getBaseContext());

        performLogout(false, false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        SSBLog.v(simpleClassName);
        super.onNewIntent(intent);

        /* 画面回転によるアクティビティ再生成で連続処理を行わないためのフラグ */
        if (isSavedInstanceState) {
            SSBLog.d("savedInstanceState != null : %s", simpleClassName);
            // Clearing the flag means only the first new intent after a recreation is skipped;
            // later intents are classified normally.
            isSavedInstanceState = false;
            return;
        }

        // Here codes 0, 1 and 2 need no action because the activity is already running; only 3 and
        // 4 redirect to login.
        int resolution = resolveIntentState(intent);

        if (resolution == 3) {
            // 接続中以外のSSGにアクセスの場合は強制切断後にログイン画面へ遷移
            ssbForceLogout();
            intent.setClass(this, Activity_Login.class);
            // setFlags replaces every flag on the forwarded intent, while onCreate's matching
            // branch uses addFlags and keeps the existing ones.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else if (resolution == 4) {
            // 未接続時はログイン画面へ遷移
            finish();
            overridePendingTransition(0, 0);
            intent.setClass(this, Activity_Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key yields false, matching the field's initial value.
            mOtherActivityStarted = savedInstanceState.getBoolean("otherActivityStarted", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("otherActivityStarted", mOtherActivityStarted);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so sync results that arrive while this
        // activity is stopped are not delivered to it and show no toast here.
        WebAPIConnection.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        WebAPIConnection.getInstance().deleteObserver(this);
    }

    /**
     * ロック解除時に証明書期限切れ警告と接続期限警告を表示する
     */
    @Override
    public boolean onUnlocked() {
        SSBLog.d(simpleClassName);
        if (getApplication() instanceof Application_SSB) {
            ((Application_SSB) getApplication()).unLock();
            AccessPoint mAccessPoint =
                    ((Application_SSB)getApplication()).getConnectedAccessPoint();
            // With no connected access point, no warning is shown and the init-browser check below
            // is skipped too.
            if (mAccessPoint == null) return false;

            // 表示済みの証明書期限切れ警告があれば再表示する
            CommonDialogFragment certExpiredDialogFragment = null;
            if (dialogFragments != null && dialogFragments.size() > 0) {
                CommonDialogFragment foundDialogFragment = null;
                // A certificate-expired warning already kept in dialogFragments is shown again
                // through its existing Dialog and remembered, so no second one is created below.
                for (DialogFragment dialogFragment : dialogFragments) {
                    if (dialogFragment != null && dialogFragment.getTag() != null
                            && dialogFragment.getTag().equals(DIALOG_TAG_WARNING_CIRT_EXPIRED)
                            && dialogFragment instanceof CommonDialogFragment) {
                        foundDialogFragment = (CommonDialogFragment) dialogFragment;
                        break;
                    }
                }
                if (foundDialogFragment != null &&
                        foundDialogFragment.getDialog() != null) {
                    foundDialogFragment.getDialog().show();
                    certExpiredDialogFragment = foundDialogFragment;
                }
            }

            // 接続期限警告（期限切れの場合は強制ログアウト）
            showWarningDialog_connectableTime();

            // 証明書の期限切れ警告が表示されていなければ表示する
            if (certExpiredDialogFragment == null &&
                    mAccessPoint.getData().isShowCertExpiredWarning()) {
                // A new certificate warning is created only when none was re-shown and the access
                // point data asks for one.
                CommonDialogFragment dialogFragment =
                        CommonDialogFragment.newOkDialogInstance(
                                R.string.warning,
                                R.string.msg_warning_certificateExpired);
                dialogFragment.setCancelable(false);
                dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG_WARNING_CIRT_EXPIRED);
            }
        }

        // Returns true only when this is not a browser activity and an init-browser request is
        // pending; the activity then finishes with RESULT_INIT_BROWSER, the same step
        // onActivityResult takes.
        if ( (this instanceof Activity_Browser) == false) {
            // InitBrowser processing was requested
            if (getApplication() instanceof Application_SSB) {
                Application_SSB application_ssb = (Application_SSB) getApplication();
                if (application_ssb.getInitBrowserFlag()) {
                    setResult(SSBConst.RESULT_INIT_BROWSER);
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ダイアログ管理配列から削除
     * @param dialogFragment ダイアログ
     */
    public void removeFragment(DialogFragment dialogFragment) {
        // Removing a fragment that is not in the list leaves it unchanged.
        dialogFragments.remove(dialogFragment);
    }

    public void showWarningDialog_connectableTime() {
        if (!(getApplication() instanceof Application_SSB)) {
            return;
        }
        Application_SSB application_SSB = (Application_SSB) getApplication();
        Date connectableDate = application_SSB.getConnectableTimeInfo();
        // With no connectable time set, the method returns without a dialog.
        if (connectableDate == null) {
            return;
        }
        String message;
        // Three cases: negative forces logout with reason 5, which performLogout checks to keep
        // the time-zone info; above 10 shows only the end time; 0 to 10 also shows the minutes
        // left. Example: a 10:30 deadline checked at 10:22 gives 8, so the second message shows
        // 10:30 and 8.
        long connectableMinute = checkConnectableMinute(connectableDate);
        if (connectableMinute < 0) {
            // 期限切れの場合は強制ログアウト
            application_SSB.setLogoutReason(5);
            ssbForceLogout();
            return;
        } else if (connectableMinute > 10) {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("HH:mm", Locale.getDefault());
            message = getString(R.string.msg_warning_connectale_time,
                    dateFormat.format(connectableDate));
        } else {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("HH:mm", Locale.getDefault());
            message = getString(R.string.msg_warning_connectale_time_limit,
                    dateFormat.format(connectableDate), connectableMinute);
        }

        // An existing warning found by tag is reused with the message it already holds; a new one
        // with the current message is built only when none is listed.
        CommonDialogFragment dialogFragment = null;
        if (dialogFragments != null && !dialogFragments.isEmpty()) {
            for (DialogFragment tempDialogFragment : dialogFragments) {
                if (tempDialogFragment != null && tempDialogFragment.getTag() != null) {
                    if (tempDialogFragment.getTag().equals(DIALOG_TAG_WARNING_CONNECTABLE_TIME) &&
                            tempDialogFragment instanceof CommonDialogFragment) {
                        dialogFragment = (CommonDialogFragment) tempDialogFragment;
                        break;
                    }
                }
            }
        }
        if (dialogFragment == null) {
            dialogFragment = CommonDialogFragment.newOkDialogInstance("", message);
            dialogFragment.setCancelable(false);
        }
        // show is skipped while the dialog is already visible, so repeated unlocks do not add a
        // second warning on top.
        if (dialogFragment.getDialog() == null ||
                !dialogFragment.getDialog().isShowing()) {
            dialogFragment.show(getSupportFragmentManager(),
                    DIALOG_TAG_WARNING_CONNECTABLE_TIME);
        }
    }

    /**
     * 強制ログアウト（パーソナルインフォ同期後にログアウト）
     */
    public void ssbForceLogout() {
        // Used for an expired connectable time and for links to another access point; it still
        // tries the upload first, and the forced flag makes any follow-up dialog use the FORCE
        // tags without a cancel button.
        SSBLog.d(simpleClassName);
        performLogout(true, true);
    }

    /**
     * ログアウト（パーソナルインフォ同期後にログアウト）
     */
    public void ssbLogout() {
        // Same path as ssbForceLogout, but follow-up dialogs get the non-forced tags and the extra
        // cancel button.
        SSBLog.d(simpleClassName);
        performLogout(true, false);
    }

    /**
     * ブラウザ画面で共有ショートカットによる初期化フラグを取得し、リセットする
     *
     * @return 共有ショートカットUrlによる初回起動フラグ
     */
    public boolean takeShortcutInitBrowserFlag() {
        // Only a browser activity reads the flag, and each read is followed by a reset;
        // transferShortcutInitBrowserFlag on the login screen is where it is set.
        boolean isInit = false;
        if (this instanceof Activity_Browser) {
            if (getApplication() instanceof Application_SSB) {
                Application_SSB application_SSB = (Application_SSB) getApplication();
                isInit = application_SSB.isDuplicateInitBrowserFlag();
                application_SSB.resetDuplicateInitBrowserFlag();
            }
        }
        return isInit;
    }

    /**
     * ブラウザ画面で共有ショートカットUrlを取得し、クリアする
     * @return 共有ショートカットUrl<br>
     */
    public String takeShortcutUrl() {
        // Only a browser activity takes the URL, and the stored value is set to null right after
        // reading, so it is handed over once.
        String urlfromIntent = null;
        if (this instanceof Activity_Browser) {
            if (getApplication() instanceof Application_SSB) {
                Application_SSB application_SSB = (Application_SSB) getApplication();
                urlfromIntent = application_SSB.getOpenUrl_fromIntent();
                // 取得後に初期化する
                application_SSB.setOpenUrl_fromIntent(null);
            }
        }
        return urlfromIntent;
    }

    /**
     * ログイン画面で共有ショートカットUrlの有無に応じて初期化フラグを設定する
     */
    public void transferShortcutInitBrowserFlag() {
        if (this instanceof Activity_Login) {
            if (getApplication() instanceof Application_SSB) {
                Application_SSB application_SSB = (Application_SSB) getApplication();
                String shortcutUrl = application_SSB.getOpenUrl_fromIntent();
                // A null or empty shortcut URL both count as none, so the init-browser flag is
                // reset.
                if (shortcutUrl != null && !shortcutUrl.isEmpty()) {
                    application_SSB.duplicateInitBrowserFlag();
                } else {
                    application_SSB.resetDuplicateInitBrowserFlag();
                }
            }
        }
    }

    /**
     * ログイン画面でintentからアクセスポイントを取得する<br>
     * アクセスポイントが無い場合はintentのURLを共有ショートカットUrlとして保持する
     * @return intentのアクセスポイント
     */
    public AccessPoint transferShortcutUrlOrGetAccessPoint(Intent intent) {
        AccessPoint mAccessPoint = null;
        if (intent != null) {
            if (this instanceof Activity_Login) {
                if (getApplication() instanceof Application_SSB) {
                    Application_SSB application_SSB = (Application_SSB) getApplication();
                    // The link either names an access point, which is returned, or its URL is
                    // stored for takeShortcutUrl to take later; a null URL leaves the stored one
                    // as it was.
                    mAccessPoint = application_SSB.getAP_fromIntent(intent);
                    if (mAccessPoint == null) {
                        String urlFromIntent = application_SSB.getURLfromIntent(intent);
                        if (urlFromIntent != null) {
                            application_SSB.setOpenUrl_fromIntent(urlFromIntent);
                        }
                    }
                }
            }
        }
        return mAccessPoint;
    }

    @Override
    public void update(Observable observable, Object object) {
        // The toast is posted with runOnUiThread, so it appears on the main thread whichever
        // thread delivers the notification.
        if (object instanceof WebAPIConnection.PersonalInfoSyncResultData) {
            AccessPoint ap = null;
            if (getApplication() instanceof Application_SSB) {
                ap = ((Application_SSB) getApplication()).getConnectedAccessPoint();
            }
            WebAPIConnection.PersonalInfoSyncResultData data =
                    (WebAPIConnection.PersonalInfoSyncResultData) object;
            WebAPIConnect.PersonalInfoResult syncState = data.getResultState();
            String lastModified = data.getLastModified();
            SSBLog.d("%s - %s (%s)", syncState.toString(),
                (lastModified == null) ? "null" : lastModified, simpleClassName);
            switch (syncState) {
                case SUCCESS:
                    // On success the connected access point is marked synced and written back
                    // through AccessPointSharedPreferences, so the flag is stored as well as held
                    // in memory.
                    if (ap != null) {
                        ap.setSyncPersonalInfo(true);
                        AccessPointSharedPreferences preferences =
                                new AccessPointSharedPreferences(this);
                        preferences.updateAccessPoint(ap);
                    }
                    break;
                // Newer data on the server is treated like a failure here: only a toast, no
                // overwrite prompt, and the login, lock-set and fingerprint screens skip even
                // that.
                case LATEST_IN_SERVER:
                case FAILED:
                    SSBLog.d("showToast - %b (%s)",
                            mShowToastOfSyncFailure, simpleClassName);
                    mShowToastOfSyncFailure = false;
                    if (!(this instanceof Activity_Login) &&
                            !(this instanceof Activity_LockSet) &&
                            !(this instanceof Activity_useFingerprint)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(),
                                        R.string.msg_personalInfoSync_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                    break;
            }
        }
    }

    @Override
    public void onCancel() {}

    @Override
    public void onCompletionSet() {};

    /**
     * バックボタン押下時の処理
     * @return 処理した場合true
     */
    public abstract boolean backPressed();

    /**
     * ログアウト時の破棄処理
     * @return 処理した場合true
     */
    public abstract boolean logout();


    /***********************************
     *********    inner class    *******
     ***********************************/
    /**
     * ロック失敗回数超過時に表示する空のフラグメント
     */
    public static class Fragment_Empty extends Fragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The view is inflated without attaching to the container; onLogout's transaction
            // places it over the content.
            return inflater.inflate(R.layout.fragment_empty, container, false);
        }

        @Override
        public void onViewCreated(View view,
                                  @Nullable Bundle savedInstanceState) {
            // The action bar is hidden so the empty cover fills the screen; getActivity is cast to
            // AppCompatActivity, which SSBLockActivity extends.
            super.onViewCreated(view, savedInstanceState);
            // アクションバーを非表示にする
            ActionBar actionBar =
                    ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();
        }
    }
}
