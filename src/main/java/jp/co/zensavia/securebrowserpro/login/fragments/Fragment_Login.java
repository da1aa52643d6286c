/*
 * Runs the login screen: the user picks or types an access point, an SSG proxy connect task is
 * started, and its socket-error and result events move the LoginBaseView between connect
 * selection, connect input, certificate selection, account input and lock selection. After a
 * usable connection the result is saved and the proxy started. An optional profile fetch and
 * personal-info fetch run through the shared WebAPI loader model. Then the OS and time policy is
 * checked, quick-access items are merged into the personal bookmark file, and either lock setup or
 * the browser is launched. The fragment observes the connect task and the WebAPI model only
 * between onStart and onStop. It keeps mConnectAccessPoint, startScreen, quickAccessItems and two
 * flags across rotation through the retained instance and the saved-state bundle.
 */
package jp.co.zensavia.securebrowserpro.login.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.AccessPointSharedPreferences;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.preferences.SSB_Preference;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGProxy;
import jp.co.zensavia.common.ssg.SSGSocket;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.MarsConnectTaskLoader;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.common.utils.PersonalBookmark;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessInitialItem;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.utils.SSGProxyConnectResult;
import jp.co.zensavia.common.utils.SSGProxyConnectTask;
import jp.co.zensavia.common.utils.SSGProxyConnectionInfo;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.common.utils.webAPI.ResponseErrorItem;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnectLoaderModel;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect_ResultData;
import jp.co.zensavia.common.utils.webAPI.WebAPIModelLocator;
import jp.co.zensavia.common.utils.webAPI.WebApiConnectedResult;
import jp.co.zensavia.common.view.Alert_DialogFragment;
import jp.co.zensavia.common.view.IOnFocusListenable;
import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.common.view.login.SelectLockView;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;
import jp.co.zensavia.securebrowserpro.configuration.Activity_MainPreference;
import jp.co.zensavia.securebrowserpro.login.Activity_LockSet;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

/**
 * ログイン画面のフラグメント
 */

public class Fragment_Login extends Fragment implements LoginBaseView.OnClickLoginBaseListener, IOnFocusListenable, Observer {
    /**
     * Argument keys read in onViewCreated. The access point under ARG_KEY_ACCESS_POINT is taken
     * only when there is no saved state, so a rotation does not log in again. ARG_KEY_REAUTH marks
     * a re-login over the connection the application already holds; onCLickCancel reads the same
     * key through its literal value.
     */
    public static final String ARG_KEY_ACCESS_POINT = "argKey_accessPoint";
    public static final String ARG_KEY_REAUTH = "reAuth";
    /**
     * Bundle keys shared by onSaveInstanceState and onViewStateRestored; a key renamed on one side
     * silently loses that value after rotation.
     */
    private static final String KEY_CONNECTED_ACCESS_POINT = "accessPoint";
    private static final String KEY_NEXT_START_SCREEN = "startActivity";
    private static final String KEY_QUICK_ACCESS_ITEMS = "qa_fromSSG";
    private static final String KEY_SSGCONNECT_RUNNING = "ssgProxyConnecting";
    private static final String KEY_CLEARED_TABRESTORE = "cleared_tabRestoreItems";

    /**
     * Assigned in onCreateView, so it is null before the view exists; onWindowFocusChanged is the
     * only member that checks for that.
     */
    public LoginBaseView loginView;

    /** AccessPointリストを管理するためのインスタンス */
    @VisibleForTesting
    public AccessPointSharedPreferences mAccessPointSharedPreferences;
    /** AccessPointリスト */
    public List<AccessPoint> accessPoints;

    /** 共通設定を管理するためのインスタンス */
    @VisibleForTesting
    public SSB_Preference mSsbPreference;

    /** SSG接続を行うインスタンス */
    @VisibleForTesting
    public SSGProxyConnectTask mSsgConnectTask = new SSGProxyConnectTask();
    /** 接続に使うアクセスポイントの設定 */
    @VisibleForTesting
    public AccessPoint mConnectAccessPoint = null;

    /** ログイン画面表示後に自動ログイン実行する場合のアクセスポイント */
    public AccessPoint autoLoginAccessPoint = null;
    /** SSG接続中のフラグ (画面回転に対するもの) */
    public boolean isSsgConnecting = false;

    /** 再認証(再ログイン)かどうか */
    public boolean isReAuth = false;
    /** 証明書警告を無視するかのフラグ */
    public boolean ignoreCertWarning = false;

    /** SSGから取得したクイックアクセス情報 */
    public List<QuickAccessItem> quickAccessItems = null;
    /** タブ復元情報をクリアしたかどうか (画面回転対策フラグ) */
    public boolean isTabRestoreCleared = false;

    // 開始画面種別
    public enum StartScreen {
        BROWSER,
        PASS_CODE,
        PATTERN,
        PASSWORD,;
    }
    /** ブラウザ画面に遷移する時の次の画面を示す */
    public StartScreen startScreen = StartScreen.BROWSER;


    /**
     * Empty public no-argument constructor, which the fragment framework needs to recreate the
     * fragment.
     */
    public Fragment_Login() {
    }

    /**
     * Ends the current SSG session and returns to connect selection. It stops the proxy, clears
     * the application's connected access point, reloads the stored list and clears the view with
     * settings shown. It also resets isReAuth. The reason code is stored and displayed from a
     * posted runnable, so the display runs after this call has returned on the main looper.
     * Callers pass 1 for forced logout or policy update, 3 for the OS check and 4 for the time
     * check.
     */
    public final void logoutWithReason(final int logoutReason) {
        Application_SSB app = (Application_SSB)this.getActivity().getApplication();

        // SSGに未接続の状態にしてログインできなくする
        app.getSsgProxy().stop_proxy();
        app.resetConnectedAccessPoint();

        // The list is reread from storage rather than reusing the cached field, so changes saved
        // during the failed login show up.
        accessPoints = mAccessPointSharedPreferences.getAccessPoints();
        loginView.updateAccessPointList(accessPoints);
        loginView.clearAll(true);
        loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
        loginView.showSettingViews();

        if(getActivity() instanceof Activity_Login){
            Activity_Login act = (Activity_Login)getActivity();
            act.initShortcutUrl();
        }
        isReAuth = false;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ((Application_SSB)Fragment_Login.this.getActivity().getApplication()).setLogoutReason(logoutReason);
                ((Activity_Login)getActivity()).showLogoutReason();
            }
        });
    }
    // SSGポリシーのチェックを行い、接続可能か確認する。
    public final void checkLoginPolicy() {
        // Final policy gate before navigation, run after the connect result or the profile result.
        // Order: OS check, time check, timeout saved, quick-access initials built, then either a
        // personal-info request or a direct call to saveBookmarkAndProceed. Expects
        // mConnectAccessPoint and its data to be set. Each refusal returns at once through
        // logoutWithReason.
        SSBLog.d();
        SSGPolicy ssgPtl = mConnectAccessPoint.getData().getSSGPolicy();

        // OS check
        if (!SSGPolicyUtil.canLoginOS(ssgPtl)) {
            SSBLog.d("Cant login.(by OS type)");
            logoutWithReason(3);
            return;
        }
        @SuppressWarnings("ConstantConditions")
        Application_SSB app = (Application_SSB)getActivity().getApplication();

        // 時間チェック
        SSGPolicyUtil.ConnectableTimeZoneInfo connectableTimeInfo = SSGPolicyUtil.getConnectableTimeZoneInfo(ssgPtl);
        // The time-zone info goes on the application before the refusal test, so it is stored even
        // when login is refused. A null result means no time restriction and lets the check pass.
        app.setConnecatableTimeZoneInfo(connectableTimeInfo);
        if (connectableTimeInfo != null && !connectableTimeInfo.isLogin) {
            // The formatted connectable date is used only for the debug log.
            SSBLog.d("Cant login.(by time) : %s",new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(connectableTimeInfo.connectableDate));
            logoutWithReason(4);
            return;
        }

        // ポリシーのチェックが終わったのでSharedPreferencesに保存する
        CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());
        // 無通信タイムアウト
        int timeout = SSGPolicyUtil.getTimeout(ssgPtl);
        // The timeout value is only logged; setSsgTimeout reads the policy itself.
        SSBLog.d("set browser timeout : %d", timeout);
        prefs.setSsgTimeout(ssgPtl);

        // クイックアクセス項目の適用
        applyQuickAccessInitials();

        // 基本情報取得
        if (!requestPersonalInfo()) {
            // A false return means no WebAPI request was sent and no FINISH_GET will arrive, so
            // the flow continues here with null results. On true, the PERSONAL_INFO branch of
            // handleWebApiResult calls saveBookmarkAndProceed later.
            saveBookmarkAndProceed(null, null);
        }
    }

    /**
     * SocketERRORの表示
     * @param errorType エラーのタイプ
     */
    public final void handleSocketError(SSGSocket.SSG_SOCKET_ERROR errorType) {
        // Handles the SSG_SOCKET_ERROR_CHANGED event in two stages. First, when the application is
        // already connected (a re-login), any error other than no-error, SSG-connection or other
        // ends the session: a message is shown and the view returns to connect selection.
        // Otherwise the error type picks one of the onX handlers below, each of which decides from
        // the current view type.
        SSBLog.d(errorType.toString());

        /*
        再接続中に、接続成功・SSG接続失敗・その他以外のエラーが発生した場合はログイン画面に戻る
        */
        Application_SSB application = (Application_SSB)getActivity().getApplication();
        boolean reconnect = application.isConnected();
        SSBLog.d("reconnect : " + reconnect);
        // Example: during re-login, SSGSOCKET_ERR_AUTHFAILED shows the reconnect-failed toast and
        // resets the view. SSGSOCKET_ERR_OTHER skips this block and reaches onConnectionFailed
        // through the switch.
        if (reconnect &&
                errorType != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR &&
                errorType != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION &&
                errorType != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER)
        {
            // The default toast text is reconnectFail. Cancel swaps in the cancelled text. Policy
            // update sets 0 because showLogoutReason already reports it, and the check below then
            // skips the toast.
            int errMsgId = R.string.err_msg_reconnectFail;
            if (errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_CANCEL) {
                SSBLog.d("reconnect canceled");
                errMsgId = R.string.err_msg_reconnectCanceled;
            }
            else if (errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_DIFFAUTHSETTINGS) {
                SSBLog.d("difference authentication");
                // A changed authentication setting clears the stored connection info of the
                // connected access point and saves it. The next login then renegotiates, and the
                // list adapter gets the updated entries.
                Application_SSB ssb = null;
                if (getActivity().getApplication() instanceof Application_SSB) {
                    ssb = (Application_SSB)getActivity().getApplication();
                }
                if (ssb != null) {
                    AccessPoint ap = ssb.getConnectedAccessPoint();
                    if (ap != null) {
                        ap.clearConnectedInfo();
                        List<AccessPoint> aps = mAccessPointSharedPreferences.updateAccessPoint(ap);
                        if (aps != null) {
                            loginView.updateAccessPointList(aps);
                        }
                    }
                }
                loginView.showError(R.string.msg_loginError, R.string.err_msg_changedAuthSetting);
            }
            else if (errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_POLICYUPDATED) {
                SSBLog.d("policy updated");
                application.setLogoutReason(1);
                if (getActivity() instanceof Activity_Login) {
                    ((Activity_Login)getActivity()).showLogoutReason();
                }
                errMsgId = 0;
            }
            else {
                SSBLog.d("reconnect failed");
            }

            if (errMsgId != 0) {
                Toast.makeText(getActivity(), errMsgId, Toast.LENGTH_SHORT).show();
            }

            // SSGに未接続の状態にしてログインできなくする
            application.resetConnectedAccessPoint();

            // Same view reset as logoutWithReason, but the proxy is not stopped here and the
            // cached accessPoints field is not reread.
            loginView.clearAll(true);
            loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
            loginView.showSettingViews();

            if(getActivity() instanceof Activity_Login){
                Activity_Login act = (Activity_Login)getActivity();
                act.initShortcutUrl();
            }

            // 切断されたらフラグを落とす
            isReAuth = false;

            return;
        }

        // エラー種別ごとの処理
        switch (errorType) {
            case SSGSOCKET_ERR_NOERROR:
                // Outside re-login a clean handshake only stores a typed-in access point. The
                // connection result itself arrives through the separate SSG_SET_RESULT event.
                updateConnectedAccessPoint();
                break;

            case SSGSOCKET_ERR_INVALIDCERT:
                onInvalidCertificate();
                break;

            case SSGSOCKET_ERR_NEEDAUTH:
                onNeedUserAuth();
                break;

            case SSGSOCKET_ERR_ATTRCHECK:
                // An attribute-check failure is shown as a handshake error on connect input or
                // certificate selection. On other views it is treated like a missing client
                // certificate.
                if (loginView.getLoginViewType() == LoginBaseView.LoginViewType.INPUT_CONNECT) {
                    loginView.showError(R.string.msg_handshakeError, R.string.err_msg_ssgSocket_attrCheck);
                } else if (loginView.getLoginViewType() == LoginBaseView.LoginViewType.SELECT_CERTIFICATE) {
                    loginView.showError(R.string.msg_handshakeError, R.string.err_msg_ssgSocket_attrCheck);
                } else {
                    // それ以外の画面ではクライアント証明書が必要な場合と同じ処理
                    onNeedClientCertificate();
                }
                break;

            case SSGSOCKET_ERR_NEEDCLIENTCERT:
                onNeedClientCertificate();
                break;

            case SSGSOCKET_ERR_AUTHFAILED:
                onAuthFailed();
                break;

            case SSGSOCKET_ERR_DIFFAUTHSETTINGS:
                onAuthSettingChanged();
                break;

            case SSGSOCKET_ERR_CANCEL:
                // On cancel the password is cleared and focused for another try. During
                // certificate selection, a certificate warning the user already accepted is
                // dropped, so the dialog asks again on the next attempt.
                loginView.clearPassword();
                loginView.requestFocus_password();
                if (loginView.getLoginViewType() == LoginBaseView.LoginViewType.SELECT_CERTIFICATE) {
                    // 証明書選択中なら証明書警告の無視を解除する
                    if (ignoreCertWarning) {
                        ignoreCertWarning = false;
                    }
                }

                break;

            // The switch has no default, so an error type not listed here causes no view change.
            case SSGSOCKET_ERR_SSGCONNECTION:
            case SSGSOCKET_ERR_OTHER:
                onConnectionFailed();
                break;
        }
    }

    /**
     * 登録されたアクセスポイントを自動ログインする場合に呼び出す
     * @param accessPoint 対象のアクセスポイント
     */
    public void autoLogin(AccessPoint accessPoint) {
        // Called from onStart with the access point passed in the arguments; the view performs the
        // selection and login.
        loginView.autoLogin(accessPoint);
    }

    /**
     * 次の画面(ロック設定またはブラウザ)を開始する
     */
    public final void startNextActivity() {
        // Moves to the next screen. It syncs the clipboard when a connection target exists and
        // pasting from other apps is not banned, builds the target intent, and runs
        // MarsConnectTaskLoader under loader id 2. When the loader finishes it is destroyed, and
        // the activity start and finish are posted. The next screen starts whatever the loader's
        // result data holds.
        SSBLog.d();
        Application app = (getActivity() == null) ? null : getActivity().getApplication();
        if(mConnectAccessPoint != null && app != null && (app instanceof  Application_SSB) && !SSGPolicyUtil.banPasteFromOtherApplication(getContext())){
            // 他アプリからの貼り付けが禁止されていなければクリップボードを同期する
            Application_SSB  ssb = (Application_SSB)app;
            ssb.syncClipboard();
        }
        // Built before the loader runs, so startScreen as it is at this call decides the target,
        // not its value when the loader finishes.
        final Intent intent = createLockSetIntent();

        // Because initLoader reuses a loader that is already active under id 2, a second call
        // while one is running does not start another task.
        getLoaderManager().initLoader(2, null, new LoaderManager.LoaderCallbacks<MarsConnectTaskLoader.ResultData>() {
            @Override
            public Loader<MarsConnectTaskLoader.ResultData> onCreateLoader(int id, Bundle args) {
                // Progress is turned on only when it is not already visible, as it usually is
                // during the login chain.
                if(!getLoginView(Fragment_Login.this).isVisibleProgress()){
                    getLoginView(Fragment_Login.this).setVisibleProgress(true);
                }
                return new MarsConnectTaskLoader(getActivity(), 4);
            }

            @Override
            public void onLoadFinished(Loader<MarsConnectTaskLoader.ResultData> loader, MarsConnectTaskLoader.ResultData data) {
                // The loader is destroyed before navigating, so a later initLoader with the same
                // id starts a new task instead of reusing the finished one.
                getLoaderManager().destroyLoader(loader.getId());
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Fragment_Login.this.getActivity().startActivity(intent);
                        Fragment_Login.this.getActivity().finish();
                    }
                });
            }

            @Override
            public void onLoaderReset(Loader<MarsConnectTaskLoader.ResultData> loader) {
                Fragment_Login.getLoginView(Fragment_Login.this).setVisibleProgress(false);
            }
        });
    }

    /**
     * Static accessor used from the anonymous loader callbacks to reach this fragment's view.
     */
    public static LoginBaseView getLoginView(Fragment_Login fragment){
        return fragment.loginView;
    }

    /**
     * SSG接続の結果をアップデートする
     * @param result GetToken()の実行結果
     */
    public final void saveConnectResult(SSGProxyConnectResult result) {
        // Called for a usable SSG result. When the result needs saving it stores the account and
        // password, the MARS port and TLS flag, and the returned setting data on
        // mConnectAccessPoint. It also stores the timeout and login date, and sets ignore-verify
        // when the policy hides certificate warnings. Otherwise, as on a re-login, it adopts the
        // application's connected access point as the connection target.
        SSBLog.d();

        if (result.needToSave()) {
            CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());
            prefs.setAccountPassword(result.getUserAccount(), result.getPassword());	// ユーザー名/パスワードを保存しておく
            if (!prefs.setMarsPort(result.getMarsPort())) {
                prefs.clearMarsPort();  // this SSG has no MARS: drop the port of an earlier one
            }
            prefs.setMarsTls(result.getMarsTls());

            applySettingData(result.getAccessPointSettingData());       // 接続結果の設定を反映

            // Read after applySettingData, so the policy comes from the setting data the server
            // just returned.
            final SSGPolicy ssgPtl = mConnectAccessPoint.getData().getSSGPolicy();

            // 無通信タイムアウト
            prefs.setSsgTimeout(ssgPtl);

            // 最終ログイン日時を保存
            prefs.saveLoginDate();

            // 証明書警告設定
            if (!SSGPolicyUtil.showServerCertificateWarning(ssgPtl)){
                prefs.setIgnoreVerify(true);
            }
        } else {
            mConnectAccessPoint = ((Application_SSB)(getActivity().getApplication())).getConnectedAccessPoint();
        }
    }

    /**
     * 次の画面をここで決める、PIN画面かブラウザか
     */
    public final Intent createLockSetIntent(){
        // Maps startScreen to an Activity_LockSet action. For example, PATTERN gives
        // Activity_LockSet with ACTION_PATTERN. BROWSER, the only remaining value, falls to
        // default and returns the browser intent instead.
        Intent nextIntent = new Intent(getActivity(), Activity_LockSet.class);
        switch (startScreen){
            case PASS_CODE:
                nextIntent.setAction(Activity_LockSet.ACTION_PASS_CODE);
                return nextIntent;
            case PATTERN:
                nextIntent.setAction(Activity_LockSet.ACTION_PATTERN);
                return nextIntent;
            case PASSWORD:
                nextIntent.setAction(Activity_LockSet.Action_PASSWORD);
                return nextIntent;
            default:
                return createBrowserIntent();
        }
    }

    public final Intent createBrowserIntent(){
        Intent browserIntent = new Intent(getActivity(), Activity_Browser.class);
        // The browser is started in a new task, and activities above an existing instance of it
        // are cleared.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return browserIntent;
    }


    /**
     * 基本設定の取得を開始します
     * @return 成功の場合は、true, 同期対象の項目なし、又は送信ＮＧの場合は false
     */
    public final boolean requestPersonalInfo(){
        // Sends the personal-info GET only when every condition holds. There must be a connection
        // target, the user-info service must be enabled, the stored account must be non-empty,
        // this must not be a re-auth, and personal bookmarks or quick-access editing must be
        // allowed. A running WebAPI task is cancelled first because the locator's model is shared
        // with requestProfile. For example, a re-auth with everything else allowed still returns
        // false, and the caller proceeds at once.
        SSBLog.d();
        boolean isRequest = true;
        if (mConnectAccessPoint != null) {
            CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());

            String account = prefs.getAccount();
            boolean hasAccount = (account != null && !account.isEmpty()); // ユーザー名/パスワードを持っている

            if (!(SSGPolicyUtil.isEnableUserinfoService(getContext())
                    && hasAccount && !isReAuth
                    && (SSGPolicyUtil.allowUseOfPersonalBookmark(getContext()) || SSGPolicyUtil.allowEditOfQuickAccess(getContext())))) {
                isRequest = false;
            }else {
                WebAPIConnectLoaderModel loaderModel = WebAPIModelLocator.getInstance().getWebApiConnectModel();
                if (loaderModel.isStarted()) {
                    loaderModel.onCancel();
                }
                loaderModel = WebAPIModelLocator.getInstance().getWebApiConnectModel();
                loaderModel.doTask_PersonalInfo(getContext(), getLoaderManager(),
                        WebAPIConnect.RequestType.GET, SSGPolicyUtil.getUserinfoServicePort(getContext()), null);
            }
        } else {
            isRequest = false;
        }
        SSBLog.d("" + isRequest);
        return  isRequest;
    }

    /**
     * Profile取得処理の開始
     * */
    public final void requestProfile() {
        // Picks the default policy for the profile request. It comes from mConnectAccessPoint
        // normally, or from the application's connected access point on re-auth. Without one it
        // returns before cancelling or starting anything, and nothing else is called from here.
        // The port comes from that default policy.
        SSBLog.d();
        SSGPolicy default_ssgPtl;
        if (!isReAuth) {
            if (mConnectAccessPoint != null && mConnectAccessPoint.getData() != null) {
                default_ssgPtl = mConnectAccessPoint.getData().getDefaultSSGPolicy();
            } else {
                default_ssgPtl = null;
            }
        } else {
            AccessPoint accessPoint = ((Application_SSB)getActivity().getApplication()).getConnectedAccessPoint();
            if (accessPoint != null && accessPoint.getData() != null) {
                default_ssgPtl = accessPoint.getData().getDefaultSSGPolicy();
            } else {
                default_ssgPtl = null;
            }
        }
        if (default_ssgPtl == null) return;

        WebAPIConnectLoaderModel loaderModel = WebAPIModelLocator.getInstance().getWebApiConnectModel();
        if (loaderModel.isStarted()) {
            loaderModel.onCancel();
        }
        loaderModel = WebAPIModelLocator.getInstance().getWebApiConnectModel();

        int port = SSGPolicyUtil.getProfileServicePort(default_ssgPtl);
        loaderModel.doTask_Profile(getContext(), getLoaderManager(), port);
    }

    @Override
    public Context getContext(){
        if(Build.VERSION.SDK_INT < 23){
            return getActivity();
        }else {
            return super.getContext();
        }
    }

    /**
     * 任意でアカウントを入力しておく
     */
    public final void prefillAccount(@Nullable SSGPolicy ssgPolicy) {
        // Prefills the account field when a policy exists. An access point supplied by an intent
        // fills in its user id. When the policy uses the certificate CN as account name, the CN
        // replaces it. The field is locked only when the CN is used, is non-empty and the policy
        // forbids changing it. Focus moves to the password once an account was filled. Example: CN
        // policy on but CN null makes userId null, so even an intent-supplied id no longer moves
        // the focus.
        if (ssgPolicy != null) {
            // ログインアカウントの自動設定
            String userId = "";
            if (mConnectAccessPoint.isFromIntent()) {
                if (mConnectAccessPoint.getData().getUserId() != null) {
                    userId = mConnectAccessPoint.getData().getUserId();
                    loginView.setUserAccountAtInputAccount(userId);
                }
            }
           boolean certAccount = SSGPolicyUtil.useCertCN_forAccountName(ssgPolicy);
            if (certAccount) {
                // 証明書のCNをアカウント名として使う
                userId = mConnectAccessPoint.getData().getCertCN();
                if (userId != null && !userId.isEmpty()) {
                    loginView.setUserAccountAtInputAccount(userId);
                }
            }

            boolean fix = (certAccount && userId != null && !userId.isEmpty() && SSGPolicyUtil.isNotChange_accountName(ssgPolicy));
            loginView.setUserAccountEnabled(!fix);
            if(fix || (userId != null && !userId.isEmpty())){
                loginView.requestFocus_password();
            }
        }
    }

    /**
     * プロファイル処理を行うか否かの判定
     * @return trueの場合はプロファイル処理を行う
     */
    public final boolean shouldFetchProfile(){
        // Outside re-auth the profile is fetched only when a default policy exists with the
        // profile service enabled and a non-empty stored account. On re-auth the answer is true
        // exactly when the connected access point already carries a user SSG policy.
        if(!isReAuth){
            if (mConnectAccessPoint != null && mConnectAccessPoint.getData() != null && mConnectAccessPoint.getData().getDefaultSSGPolicy() != null) {
                SSGPolicy default_ssgPtl = mConnectAccessPoint.getData().getDefaultSSGPolicy();

                if (!SSGPolicyUtil.isEnableProfileService(default_ssgPtl)) {
                    return false;
                }
            } else {
                return false;
            }

            CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());
            String account = prefs.getAccount();
            return account != null && !account.isEmpty();
        }else {
            AccessPoint accessPoint = ((Application_SSB)getActivity().getApplication()).getConnectedAccessPoint();
            return accessPoint != null && accessPoint.getData() != null && accessPoint.getData().getUserSSGPolicy() != null;
        }
    }


    /*----------------------------------------------------------------------------------------------------
     * 状態変化時に呼ばれる
     ---------------------------------------------------------------------------------------------------*/
    /**
     * 認証失敗時
     */
    public final void onAuthFailed() {
        // During certificate selection, a failed authentication clears the access point's
        // connection info and returns to the list. clearConnectedAndUpdate also shows its
        // changed-setting error there. On any other view only the auth-failure error is shown and
        // the password cleared.
        SSBLog.d(loginView.getLoginViewType().toString());
        if (loginView.getLoginViewType() == LoginBaseView.LoginViewType.SELECT_CERTIFICATE) {
            // 証明書選択中の場合のみ接続先一覧へ戻る：それ以外は間違ってます表示
            loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
            List<AccessPoint> aps = clearConnectedAndUpdate();
            if (aps != null) {
                loginView.updateAccessPointList(aps);
            }
            loginView.clearAll(false);
            loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
        } else {
            loginView.showError(R.string.msg_loginError, R.string.err_msg_authFail);
            loginView.clearPassword();
        }
    }

    /**
     * 認証タイプが違う場合
     */
    public final void onAuthSettingChanged() {
        // Views other than connect input clear the stored connection info and return to connect
        // selection. Connect input shows the error and resets only an access point that came from
        // an intent.
        SSBLog.d(loginView.getLoginViewType().toString());
        switch(loginView.getLoginViewType()) {
            case SELECT_CONNECT:
            case SELECT_CERTIFICATE:
            case INPUT_ACCOUNT: {
                // ユーザー名/パスワード、証明書、入力画面：接続先選択に戻る
                List<AccessPoint> aps = clearConnectedAndUpdate();
                if (aps != null) {
                    loginView.updateAccessPointList(aps);
                }
                loginView.clearAll(false);
                // setVisible is skipped when the view is already on connect selection.
                if (loginView.getLoginViewType() != LoginBaseView.LoginViewType.SELECT_CONNECT) {
                    loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
                }
            }
            break;

            case INPUT_CONNECT: {
                loginView.showError(R.string.msg_loginError, R.string.err_msg_changedAuthSetting);
                // Only an intent-supplied access point loses its connection info and auto-login.
                // It returns to the list only if stored access points exist; otherwise the input
                // view stays. A typed-in access point keeps its entered values under the error.
                if (mConnectAccessPoint != null && mConnectAccessPoint.isFromIntent()) {
                    // IntentからAccessPointの設定が送信されている場合
                    // IntentからAccessPointの設定が送信された接続に失敗したので、設定をクリア
                    mConnectAccessPoint.clearConnectedInfo();
                    mConnectAccessPoint.setFromIntent(false);
                    loginView.clearAutoLoginAccessPoint();  // 自動ログインを解除
                    if (accessPoints != null && !accessPoints.isEmpty()) {
                        // 以前に接続したことがあればAccessPoint選択画面に戻る
                        loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
                    }
                }
            }
            break;
        }
    }

    /**
     * 通信失敗時
     */
    public final void onConnectionFailed() {
        SSBLog.d(loginView.getLoginViewType().toString());
        // reconnect is true while the application holds a connection, meaning this failure
        // happened during a re-login.
        boolean reconnect = ((Application_SSB) getActivity().getApplication()).isConnected();
        switch(loginView.getLoginViewType()) {
            case SELECT_CERTIFICATE:
            case INPUT_ACCOUNT: {
                // ユーザー名/パスワード、証明書選択中/入力中はエラー表示だけ
                loginView.showError(R.string.msg_connectionError, R.string.err_msg_ssgConnectionFail);
                loginView.clearPassword();
            }
            break;

            case SELECT_CONNECT: {
                // 再ログイン時以外：エラー表示するだけ
                if (!reconnect) {
                    // During a re-login on the list view no error is shown; SSG_SET_RESULT then
                    // continues with the existing session.
                    loginView.showError(R.string.msg_loginError, R.string.err_msg_ssgConnectionFail);
                }
            }
            break;

            case INPUT_CONNECT: {
                loginView.showError(R.string.msg_loginError, R.string.err_msg_ssgConnectionFail);
                if (mConnectAccessPoint != null && mConnectAccessPoint.isFromIntent()) {
                    // IntentからAccessPointの設定が送信されている場合
                    // IntentからAccessPointの設定が送信された接続に失敗したので、設定をクリア
                    mConnectAccessPoint.clearConnectedInfo();
                    mConnectAccessPoint.setFromIntent(false);
                    loginView.clearAutoLoginAccessPoint();  // 自動ログインを解除
                    if (accessPoints != null && !accessPoints.isEmpty()) {
                        // 以前に接続したことがあればAccessPoint選択画面に戻る
                        loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
                    }
                }
            }
            break;
        }
    }

    /**
     * 証明書エラー時
     */
    public final void onInvalidCertificate() {
        // Certificate problems on the connect or certificate views ask the user through a
        // non-cancellable dialog. Its target request code 1 routes the answer to onActivityResult.
        // On the account view the failure is shown as a plain connection error.
        SSBLog.d(loginView.getLoginViewType().toString());
        switch(loginView.getLoginViewType()) {
            case SELECT_CONNECT:
            case SELECT_CERTIFICATE:
            case INPUT_CONNECT: {
                // 確認ダイアログで警告する
                Alert_DialogFragment alertDialog = Alert_DialogFragment.newInstance(getActivity(), R.string.authFail, R.string.err_msg_invalidSsgCert, true);
                alertDialog.setCancelable(false);
                alertDialog.setTargetFragment(this, 1);     // サーバ証明書のエラーを、無視してもらうように聞くダイアログ
                alertDialog.show(getFragmentManager(), "ignoreDialog");
            }
            break;

            case INPUT_ACCOUNT: {
                // 証明書エラー以外と同じ
                loginView.showError(R.string.msg_connectionError, R.string.err_msg_ssgConnectionFail);
                loginView.clearPassword();
            }
            break;
        }
    }

    /**
     * ユーザ認証の必要あり
     */
    public final void onNeedUserAuth() {
        // Moves to account entry when user authentication is required. The exceptions are a
        // stored, already-used access point on the list and the account view itself: both clear
        // the connection info and go back to selection.
        SSBLog.d(loginView.getLoginViewType().toString());
        switch(loginView.getLoginViewType()) {
            case SELECT_CERTIFICATE: {
                // 証明書選択中はパスワード/ユーザー名入力画面に
                mConnectAccessPoint.getData().setNeedUserAuth(true);
                loginView.setVisible(LoginBaseView.LoginViewType.INPUT_ACCOUNT);
                SSGPolicy ssgPtl = mConnectAccessPoint.getData().getDefaultSSGPolicy();
                if (ssgPtl != null) {
                    // The save-account option's visibility depends on the policy and on whether a
                    // certificate is also needed.
                    loginView.setVisibleSaveUserAtInputAccount(SSGPolicyUtil.displayNextTimeUseAccount_atLogin(ssgPtl, mConnectAccessPoint.getData().needCertificate()));
                    prefillAccount(ssgPtl);
                }
            }
            break;

            case SELECT_CONNECT: {
                // isFirstConnect separates a new access point, which goes to account entry, from a
                // stored one whose settings have apparently changed.
                if (mConnectAccessPoint.isFirstConnect()) {
                    // 初回接続なのでユーザ名/パスワード入力画面に
                    mConnectAccessPoint.getData().setNeedUserAuth(true);
                    loginView.setVisible(LoginBaseView.LoginViewType.INPUT_ACCOUNT);
                    SSGPolicy ssgPtl = mConnectAccessPoint.getData().getDefaultSSGPolicy();
                    loginView.setVisibleSaveUserAtInputAccount(SSGPolicyUtil.displayNextTimeUseAccount_atLogin(ssgPtl, mConnectAccessPoint.getData().needCertificate()));
                } else {
                    // 再ログイン時：接続先選択へ戻ってもらう
                    List<AccessPoint> aps = clearConnectedAndUpdate();
                    if (aps != null) {
                        loginView.updateAccessPointList(aps);
                    }
                }
            }
            break;

            case INPUT_CONNECT: {
                // 接続先入力中なら、ユーザ名/パスワード入力画面に遷移して入力してもらう
                mConnectAccessPoint.getData().setNeedUserAuth(true);
                loginView.setVisible(LoginBaseView.LoginViewType.INPUT_ACCOUNT);
                SSGPolicy ssgPtl = mConnectAccessPoint.getData().getDefaultSSGPolicy();
                loginView.setVisibleSaveUserAtInputAccount(SSGPolicyUtil.displayNextTimeUseAccount_atLogin(ssgPtl, mConnectAccessPoint.getData().needCertificate()));
                // On connect input only an intent-supplied access point gets its account
                // prefilled.
                if (mConnectAccessPoint.isFromIntent()) {
                    prefillAccount(ssgPtl);
                }
            }
            break;

            case INPUT_ACCOUNT: {
                // ユーザー名/パスワード入力時 -> 接続先選択に戻って、もう一回選択し直してもらう
                List<AccessPoint> aps = clearConnectedAndUpdate();
                if (aps != null) {
                    loginView.updateAccessPointList(aps);
                }
                loginView.clearAll(false);
                loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
            }
            break;
        }
    }

    /**
     * クライアント証明書が必要な場合
     */
    public final void onNeedClientCertificate() {
        SSBLog.d(loginView.getLoginViewType().toString());
        // Marks the access point as needing a certificate. The boolean returned is used only on
        // the list view for a stored access point, where true clears it and returns to selection.
        boolean needUserAuth = mConnectAccessPoint.getData().setNeedCertificate(true);
        switch(loginView.getLoginViewType()){
            // 現在の画面毎にエラーを表示
            case INPUT_CONNECT: {
                // 接続先入力中なら、証明書入力画面へ
                // 事前に選択済みの証明書があれば、設定しておく
                loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CERTIFICATE);
                if (mConnectAccessPoint.isFromIntent() && mConnectAccessPoint.getData() != null) {
                    if (mConnectAccessPoint.getData().getCertificate() != null) {
                        loginView.defaultClientCertificate(mConnectAccessPoint.getData().getCertificate());
                    }
                }
            }
            break;

            case SELECT_CONNECT: {
                // For a stored access point on the list: the flag above true resets it, a live
                // re-login shows a connection error, and otherwise certificate selection opens.
                if (mConnectAccessPoint.isFirstConnect()) {
                    // 初めての場合 &&   証明書が必要
                    loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CERTIFICATE);
                } else {
                    if (needUserAuth) {
                        // 再ログイン時に証明書が必要になった場合：接続先選択に戻ってもらう
                        List<AccessPoint> aps = clearConnectedAndUpdate();
                        if (aps != null) {
                            loginView.updateAccessPointList(aps);

                        }
                    } else if (((Application_SSB) getActivity().getApplication()).isConnected()) {
                        // 再接続中：エラー表示
                        loginView.showError(R.string.msg_loginError, R.string.err_msg_ssgConnectionFail);
                        loginView.clearPassword();
                    } else {
                        loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CERTIFICATE);
                    }
                }
            }
            break;

            case INPUT_ACCOUNT: {
                // ユーザー名/パスワード入力時 -> 接続先選択に戻って、もう一回選択し直してもらう
                List<AccessPoint> aps = clearConnectedAndUpdate();
                if (aps != null) {
                    loginView.updateAccessPointList(aps);
                }
                loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
            }
            break;

            case SELECT_CERTIFICATE: {
                // 証明書選択中：エラー表示
                loginView.showError(R.string.msg_handshakeError, R.string.err_msg_ssgConnectionFail);
            }
            break;
        }
    }


    /*----------------------------------------------------------------------------------------------------
     * 画面状態の変化に対して呼ばれる
     ---------------------------------------------------------------------------------------------------*/
    // Activityからのコールバック
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the settings screen started by onClickSetting. The cached list size is
        // compared with the stored count to switch views, then the list is reloaded. Examples:
        // cached 0, stored 2 shows connect selection. Cached 3, stored 0 clears and shows connect
        // input. Cached 2, stored 3 changes no view and only refreshes the list.
        SSBLog.d();
        switch(requestCode) {
            case 0: {
                int indexCount = mAccessPointSharedPreferences.getCount();
                if (accessPoints.size() != indexCount) {
                    if (accessPoints.size() == 0) {
                        // アクセスポイントが追加された
                        loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
                    } else if (indexCount == 0) {
                        // アクセスポイントが全て削除された
                        loginView.clearAll(true);
                        loginView.setVisible(LoginBaseView.LoginViewType.INPUT_CONNECT);
                    }
                } else if (accessPoints.size() == 0 && indexCount == 0) {
                    if (loginView.getLoginViewType() != LoginBaseView.LoginViewType.INPUT_CONNECT) {
                        loginView.clearAll(true);
                        loginView.setVisible(LoginBaseView.LoginViewType.INPUT_CONNECT);
                    }
                }
                accessPoints = mAccessPointSharedPreferences.getAccessPoints();
                loginView.updateAccessPointList(accessPoints);
            }
            break;

            case 1: {
                // Request code 1 is the certificate-warning dialog. Accepting stores ignore-verify
                // and retries the login with a null view, so ignoreCertWarning is not reset in
                // onClickLogin. Declining behaves like the cancel button.
                if(resultCode == Activity.RESULT_OK) {
                    ignoreCertWarning = true;
                    CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());
                    prefs.setIgnoreVerify(true);

                    // 再度SSG接続を試みる
                    this.onClickLogin(null);
                } else {
                    if (mConnectAccessPoint != null && mConnectAccessPoint.isFromIntent()) {
                        onCLickCancel(null);
                    } else {
                        onCLickCancel(null);
                    }
                }
            }
            break;

            // Request code 2 is the kill-process dialog from onCreate. It sets the application
            // flag, finishes the activity and ends the process.
            case 2:
                Application app = getActivity().getApplication();
                ((Application_SSB) app).setFlag_killprocess(true);
                getActivity().finish();
                SSBLog.d("terminate process");
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
        }
    }

    /**
     * Returns false on the two connect views so the host handles back as usual. On any other view
     * back acts as cancel and is consumed.
     */
    public boolean onBackPressed() {
        final LoginBaseView.LoginViewType viewType = loginView.getLoginViewType();
        if(viewType == LoginBaseView.LoginViewType.INPUT_CONNECT){
            return false;
        }else if(viewType == LoginBaseView.LoginViewType.SELECT_CONNECT){
            return false;
        }else {
            onCLickCancel(null);
            return true;
        }
    }


    /*----------------------------------------------------------------------------------------------------
     * 以下、View(のリスナ)からのコールバック
     ---------------------------------------------------------------------------------------------------*/
    /**
     * キャンセルボタンクリック時
     * @param view キャンセルボタン
     */
    @Override
    public void onCLickCancel(View view) {
        // Cancels in priority order: a running SSG connect task, then a running WebAPI task, else
        // resets the view to the stored list or to connect input. Lock activities are told not to
        // save a logout when a task is cancelled or lock selection is left. On re-login the hidden
        // settings views come back only when a task was cancelled.
        SSBLog.d();
        SSBLog.d("View is %s null", view == null ? "": "not");
        if (mSsgConnectTask.isStarted()) {
            // SSG接続中
            mSsgConnectTask.cancel();

            if (getActivity() instanceof SSBLockActivity) {
                ((SSBLockActivity) getActivity()).notSaveSsbLogout();
            }

            if (getArguments() != null) {
                if (getArguments().getBoolean("reAuth", false)) {
                    loginView.showSettingViews();
                }
            }
        } else if (WebAPIModelLocator.getInstance().getWebApiConnectModel().isStarted()) {
            // Web API接続中
            WebAPIModelLocator.getInstance().getWebApiConnectModel().onCancel();

            if (getActivity() instanceof SSBLockActivity) {
                ((SSBLockActivity) getActivity()).notSaveSsbLogout();
            }

            if (getArguments() != null) {
                if (getArguments().getBoolean("reAuth", false)) {
                    loginView.showSettingViews();
                }
            }
        } else {
            if (loginView.getLoginViewType() == LoginBaseView.LoginViewType.SELECT_LOCK) {
                if (getActivity() instanceof SSBLockActivity) {
                    ((SSBLockActivity)getActivity()).notSaveSsbLogout();
                }
            }
            // The stored list decides the view: any entries give connect selection, none give
            // connect input.
            accessPoints = mAccessPointSharedPreferences.getAccessPoints();
            loginView.updateAccessPointList(accessPoints);
            loginView.clearAll(true);
            if (accessPoints.size() > 0) {
                // 中身が入っている場合：接続先選択
                loginView.setVisible(LoginBaseView.LoginViewType.SELECT_CONNECT);
            } else {
                // 中身が空の場合：接続先入力
                loginView.setVisible(LoginBaseView.LoginViewType.INPUT_CONNECT);
            }
            loginView.showSettingViews();   // キャンセル処理時、非表示部は可視に戻す
        }
    }

    /**
     * 接続ボタンクリック時
     *
     * @param view 接続ボタン
     */
    @Override
    public void onClickLogin(View view) {
        // The view builds the access point from its current inputs, given the previous target.
        // Tab-restore items are cleared on the first press even when no access point results. On
        // lock selection no connection is made: the chosen lock type sets startScreen, the proxy
        // is started and navigation begins.
        mConnectAccessPoint = loginView.getAccessPoint(mConnectAccessPoint);

        // 初回のみタブ復元情報をクリアする
        if (!isTabRestoreCleared) {
            SSBLog.d("clear Tab restore items");
            CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());
            prefs.setRestoreTabItems(null);
            isTabRestoreCleared = true;
        }

        if (mConnectAccessPoint == null) {
            return;
        }

        if (loginView.getLoginViewType() != LoginBaseView.LoginViewType.SELECT_LOCK) {
            AccessPoint.SettingData settingData = mConnectAccessPoint.getData();
            // Only a real button press on the connect views resets the certificate-warning choice.
            // The programmatic retry with a null view after the dialog keeps it true.
            if(view != null && (loginView.getLoginViewType() == LoginBaseView.LoginViewType.INPUT_CONNECT || loginView.getLoginViewType() == LoginBaseView.LoginViewType.SELECT_CONNECT) ){
                // ログインボタン押下時、ログイン画面が入力か選択状態の時　initializeする
                ignoreCertWarning = false;
            }

            // 入力されたユーザー名/パスワードで接続を行う
            SSGProxyConnectionInfo.ExecuteTask.login(
                    mSsgConnectTask,
                    ignoreCertWarning,
                    getContext(),
                    settingData,
                    ((Application_SSB)getActivity().getApplication()).getSsgProxy(),
                    loginView.getUserAccount(),
                    loginView.getPassword(),
                    settingData.getCertificate());
        } else {
            // 選択されたロック種別で次の画面を決める
            SelectLockView.LockType type = loginView.getLockTYpe();
            // A null lock type does nothing, and the user stays on lock selection.
            if(type != null) {
                switch (type) {
                    case PATTERN:
                        startScreen = StartScreen.PATTERN;
                        break;

                    case PASSWORD:
                        startScreen = StartScreen.PASSWORD;
                        break;
                    // Any lock type other than pattern or password maps to PASS_CODE.
                    default:
                        startScreen = StartScreen.PASS_CODE;
                        break;
                }

                startProxyForConnection();
                startNextActivity();
            }
        }
    }

    /**
     * 設定ボタンクリック時
     * @param view 設定ボタン
     */
    @Override
    public void onClickSetting(View view) {
        // Request code 0 routes the return from settings to onActivityResult, which refreshes the
        // access point list.
        startActivityForResult(new Intent(getActivity(), Activity_MainPreference.class), 0);
    }


    /*----------------------------------------------------------------------------------------------------
     * フラグメントのステートが変更された際に呼ばれる
     ---------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this instance, the connect task and its fields across
        // configuration changes. When the kill flag is set or the device is detected as rooted, a
        // non-cancellable dialog with request code 2 is shown; confirming it ends the process.
        SSBLog.d();
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Application_SSB app = (Application_SSB) getActivity().getApplication();
        if (app.getFlag_killprocess() || SSBUtils.isRooted(getContext()))
        {
            int messageId;
            // The kill flag takes precedence over the root check and is cleared, so its message is
            // shown once.
            if (app.getFlag_killprocess()) {
                app.setFlag_killprocess(false);
                messageId = R.string.msg_dialog_terminate;
            } else {
                messageId = R.string.errMsg_rooted;
            }
            Alert_DialogFragment alertDialog = Alert_DialogFragment.newInstance(getContext(), R.string.confirm, messageId, false);
            alertDialog.setTargetFragment(this, 2);
            alertDialog.setCancelable(false);
            alertDialog.show(getFragmentManager(), "kill_process");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SSBLog.d();
        // Inflates the layout and registers this fragment as the view's click listener; loginView
        // exists only from here on.
        View view = inflater.inflate(R.layout.fragment_login,container,false);
        loginView = view.findViewById(R.id.loginBaseView);
        loginView.setOnClickLoginBaseListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the connection target, startScreen as its ordinal and the two flags. The
        // quick-access list is saved only when it is non-null, passed as an ArrayList as the
        // Bundle API requires.
        outState.putParcelable(KEY_CONNECTED_ACCESS_POINT, mConnectAccessPoint);
        outState.putInt(KEY_NEXT_START_SCREEN, startScreen.ordinal());
        if (quickAccessItems != null) {
             outState.putParcelableArrayList(KEY_QUICK_ACCESS_ITEMS, (ArrayList) quickAccessItems);
        }
        outState.putBoolean(KEY_SSGCONNECT_RUNNING, isSsgConnecting);
        outState.putBoolean(KEY_CLEARED_TABRESTORE, isTabRestoreCleared);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers are attached only while started and removed in onStop. Events fired while
        // stopped are missed, so the rotation check below replays them. Example: a task that
        // finished during rotation leaves isSsgConnecting true while isStarted is false. The
        // socket-error handling is then replayed, and the result handling too when a result
        // exists.
        mSsgConnectTask.addObserver(this);
        if (autoLoginAccessPoint != null) {
            SSBLog.d("auto login.");
            autoLogin(autoLoginAccessPoint);
            autoLoginAccessPoint = null;
        }
        WebAPIModelLocator.getInstance().getWebApiConnectModel().addObserver(this);

        // 画面回転があった場合
        if (isSsgConnecting && !mSsgConnectTask.isStarted()) {
            // SSG接続タスクは既に終わっている
            SSBLog.d("SSGConnectTask has already finished.");
            isSsgConnecting = false;
            update(null, SSGProxyConnectTask.Event.SSG_SOCKET_ERROR_CHANGED);
            if (mSsgConnectTask.hasResult()) {
                // 接続結果があれば再度実行
                update(null, SSGProxyConnectTask.Event.SSG_SET_RESULT);
            }
        }
    }

    @Override
    public void onStop() {
        // Both observers are removed before the fragment stops.
        mSsgConnectTask.deleteObserver(this);
        WebAPIModelLocator.getInstance().getWebApiConnectModel().deleteObserver(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SSBLog.d();
        // Loads the stored access points and selects the last connected one in the adapter. It
        // then reads the arguments. On re-auth without an argument access point and with a live
        // connection, it hides the settings views with the stored account and password. A
        // reconnect then starts on a clone of the connected access point, using the stored
        // ignore-verify choice.
        CommonSharedPreferences prefs = new CommonSharedPreferences(getContext());
        mAccessPointSharedPreferences = new AccessPointSharedPreferences(getContext());
        accessPoints = mAccessPointSharedPreferences.getAccessPoints();
        loginView.setupAdapter(accessPoints, mAccessPointSharedPreferences.getLastConnectedID());

        /*
            引数で渡されたアクセスポイントは onStart() で自動ログインする
         */
        autoLoginAccessPoint = null;
        if (getArguments() != null) {
            isReAuth = getArguments().getBoolean(ARG_KEY_REAUTH, false);

            // 引数から受け取ったAccessPointを使い、接続を行う
            if (savedInstanceState == null) {
                autoLoginAccessPoint = getArguments().getParcelable(ARG_KEY_ACCESS_POINT);
            }

            // 引数からのアクセスポイントがない場合
            if (autoLoginAccessPoint == null) {
                /*
                    再ログイン時は、接続中のアクセスポイントで再接続する
                */
                Application_SSB app = (Application_SSB)getActivity().getApplication();
                if (isReAuth) {
                    if (app.isConnected()) {
                        loginView.hideSettingViews(prefs.getAccount(), prefs.getPassword());
                        AccessPoint ap = app.getConnectedAccessPoint().clone();
                        SSGProxy ssgProxy = app.getSsgProxy();

                        SSGProxyConnectionInfo.ExecuteTask.reconnect(
                                mSsgConnectTask,
                                prefs.isIgnoreVerify(),
                                getContext(),
                                ap.getData(),
                                ssgProxy,
                                prefs.getAccount(),
                                prefs.getPassword(),
                                ap.getData().getCertificate());
                    }
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null){
            mConnectAccessPoint = savedInstanceState.getParcelable(KEY_CONNECTED_ACCESS_POINT);
            // The stored ordinal indexes StartScreen.values(), so reordering the enum changes what
            // a saved value restores; a missing key gives 0, which is BROWSER.
            startScreen = StartScreen.values()[savedInstanceState.getInt(KEY_NEXT_START_SCREEN, 0)];
            if(savedInstanceState.containsKey(KEY_QUICK_ACCESS_ITEMS)){
                quickAccessItems = savedInstanceState.getParcelableArrayList(KEY_QUICK_ACCESS_ITEMS);
            }
            isSsgConnecting = savedInstanceState.getBoolean(KEY_SSGCONNECT_RUNNING, false);
            isTabRestoreCleared = savedInstanceState.getBoolean(KEY_CLEARED_TABRESTORE, false);
        }else {
            mConnectAccessPoint = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Guards against focus changes that arrive before onCreateView has set the view.
        if(loginView != null){
            loginView.setFocus(hasFocus);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Single Observable callback for both sources. SSG task events drive the progress flag,
        // the result and socket errors. WebAPI events drive progress and the profile and
        // personal-info results. A PersonalInfoResult is only logged.
        if (arg instanceof SSGProxyConnectTask.Event) {    // SSG接続処理
            SSBLog.d("SSG Proxy connect task event");
            SSGProxyConnectTask.Event event = (SSGProxyConnectTask.Event)arg;
            switch (event) {
                case STARTED_STATE_CHANGED: // 状態変更時
                    loginView.setVisibleProgress(mSsgConnectTask.isStarted());
                    // Mirrors the task state so onStart can detect a task that finished while no
                    // observer was attached.
                    isSsgConnecting = mSsgConnectTask.isStarted(); // 画面遷移時のフラグ保持用
                    break;

                case SSG_SET_RESULT:    // SSG接続処理完了
                    Application_SSB application = (Application_SSB) getActivity().getApplication();
                    SSGSocket.SSG_SOCKET_ERROR errorType = mSsgConnectTask.getSsgSocketError();
                    boolean reconnect = application.isConnected();

                    // A result is used on no error, and also during re-login on an SSG-connection
                    // or other error, in which case the existing session continues. Every other
                    // error is left to the SSG_SOCKET_ERROR_CHANGED handling.
                    if (errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR ||
                            (reconnect &&
                                    (errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION ||
                                            errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER)
                            )
                            ) {
                        SSGProxyConnectResult result = mSsgConnectTask.getConnectResult();
                        saveConnectResult(result);

                        if (errorType == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
                            // 再認証時、強制ログアウト対象であればログアウトする
                            if (isReAuth) {
                                // The force-logout check runs here only when the application has
                                // no stored user policy text; the policy is then built from the
                                // result's extra data. When a policy is stored, the check happens
                                // after the profile fetch in handleWebApiResult.
                                SSGPolicy ssgPtl = application.getUserPolicy().getPolicy() == null ? null : application.getUserPolicy();
                                if (ssgPtl == null) {
                                    ssgPtl = new SSGPolicy(result.getExtraData());
                                    if (SSGPolicyUtil.isExecForceLogout(getContext(), ssgPtl, null)) {
                                        logoutWithReason(1);
                                        return;
                                    }
                                }
                            }
                        }
                        //   ブラウザ画面へ遷移するために必要な処理を一通り(接続の開始、プロファイルの取得、ポリシー受取、クイックアクセスの取得、インテントでの起動設定)を行う
                        startProxyForConnection();
                        // Without a profile fetch the policy check runs now. Otherwise
                        // requestProfile runs, and checkLoginPolicy follows from the PROFILE
                        // result.
                        if (!shouldFetchProfile()) {      // プロファイルの取得 (WebAPIで実装)
                            checkLoginPolicy();
                        } else {
                            requestProfile();
                        }
                    }
                    break;

                case SSG_SOCKET_ERROR_CHANGED:
                    handleSocketError(mSsgConnectTask.getSsgSocketError());
                    break;
            }
        } else if (arg instanceof WebAPIConnect.WebApiConnect_Event) {  // Web API connect
            SSBLog.d("Web Api connect event (" + arg.toString() + ")");
            WebAPIConnectLoaderModel model = WebAPIModelLocator.getInstance().getWebApiConnectModel();
            WebAPIConnect.WebApiConnect_Event event = (WebAPIConnect.WebApiConnect_Event)arg;
            switch (event) {
                case STARTED_STATE_CHANGED: // 状態変化
                    // Progress is only switched on here; saveBookmarkAndProceed switches it off.
                    if (model.isStarted()) {
                        if (!loginView.isVisibleProgress()) {
                            loginView.setVisibleProgress(true);
                        }
                    }
                    break;

                case FINISH_GET: // GET終了時
                    handleWebApiResult(model.getApiType(), model.getResult()); // 結果の処理
                    break;
            }
        } else if (arg instanceof WebAPIConnect.PersonalInfoResult) {
            SSBLog.d("Web API Personal info result (" + arg.toString() + ")");
        }
    }


    /**
     * 接続中のアクセスポイントを設定し、プロキシを開始する
     */
    public final void startProxyForConnection() {
        // Registers mConnectAccessPoint on the application and starts the proxy. When the target
        // is null, the last connected stored access point becomes both the target and the
        // application's connected access point, set after the proxy was started.
        SSBLog.d();
        Application_SSB application = (Application_SSB)getActivity().getApplication();
        application.setConnectedAccessPoint(mConnectAccessPoint);
        application.getSsgProxy().start_proxy();
        if(mConnectAccessPoint == null){
            AccessPointSharedPreferences aps = new AccessPointSharedPreferences(getContext());
            mConnectAccessPoint = aps.findAccessPoint(aps.getLastConnectedID());
            application.setConnectedAccessPoint(mConnectAccessPoint);
        }
    }

    /**
     * WebApiの各結果を処理する
     * @param category	サービス種別
     * @param data		結果データ
     */
    public final void handleWebApiResult(WebAPIConnect.WebAPIConnect_Category category, WebAPIConnect_ResultData data){
        // Only the first response error is logged. PROFILE builds a policy from the response even
        // when the request failed, used only for logging in that case. On success with re-auth and
        // a stored policy, a force-logout check runs. On success without re-auth, the user policy
        // is saved onto the access point. checkLoginPolicy then follows in every path except a
        // forced logout.
        SSBLog.d(data.isSuccess() + " (" + category.toString() + ")");
        if (data.getErrors() != null) {
            if (data.getErrors().size() > 0) {	// エラーがあった場合
                ResponseErrorItem item = data.getErrors().get(0);
                SSBLog.d(item.getMessage() + " (" + item.getReason() + ")");
            }
        }

        switch (category) {
            case PROFILE:
                SSBLog.d("get userProfile " + (data.isSuccess() ? "success" : "failed"));
                SSGPolicy ssgPtl = new SSGPolicy(data.getResponseData());
                if (ssgPtl.getProfileName() != null) {
                    SSBLog.d("Profile name: %s", ssgPtl.getProfileName());
                }
                if (data.isSuccess()) {
                    if (isReAuth) {
                        String currentPtl = ((Application_SSB) getActivity().getApplication()).getUserPolicy().getPolicy();
                        if (currentPtl != null) {
                            if (SSGPolicyUtil.isExecForceLogout(getContext(), null, ssgPtl)) {
                                logoutWithReason(1);
                                // This break leaves the switch, so checkLoginPolicy is skipped
                                // after a forced logout.
                                break;
                            }
                        }
                    } else {
                        mConnectAccessPoint.getData().setUserSSGPolicy(ssgPtl);
                        mAccessPointSharedPreferences.updateAccessPoint(mConnectAccessPoint);
                    }
                }

                // 次の処理へ
                checkLoginPolicy();
                break;

            case PERSONAL_INFO:
                // Sync is reset to false first, then set from the bookmark sync only when the
                // response parses into PersonalSettingInfo.
                mConnectAccessPoint.setSyncPersonalInfo(false);
                if (data.isSuccess()) {
                    if (data.getResponseData() != null) {
                        PersonalSettingInfo info = (PersonalSettingInfo) GsonUtils.getObjectFromJson(data.getResponseData(), PersonalSettingInfo.class);
                        if (info != null) {
                            mConnectAccessPoint.setSyncPersonalInfo(info.syncPersonalBookmark(getContext(), mConnectAccessPoint.getUId()));
                        }
                    }
                }

                WebApiConnectedResult result = null;
                WebAPIModelLocator model = WebAPIModelLocator.getInstance();
                if (model != null) {
                    if (model.getWebApiConnectedResult() != null) {
                        result = model.getWebApiConnectedResult();

                        if (
                               result.getWebApiType() == WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO
                                && result.getRequestType() == WebAPIConnect.RequestType.GET
                                ) {
                            // Null errors, or a reason other than 0 or 13, count as a failed
                            // connection to the user-info service. The stored result is cleared
                            // and the access point falls back to default quick access with no
                            // sync. The local result still holds the object, so
                            // saveBookmarkAndProceed receives it. Example: reason 13 with an error
                            // list keeps everything; reason 5 takes the fallback.
                            if (result.getErrors() == null || (result.getReason() != 0 && result.getReason() != 13)) {
                                // ユーザ情報サービスへの接続に失敗した場合
                                SSBLog.d("SSG UserInfo service connection failed. (HTTP status code : " + result.getHttpStatusCode() + ")");
                                model.setWebApiConnectedResult(null);

                                // デフォルトのクイックアクセスのみ使用する
                                mConnectAccessPoint.setUseOnlyDefaultQuickAccess();
                                // 個人設定を同期しない
                                mConnectAccessPoint.setSyncPersonalInfo(null);
                            }
                        }
                    }
                }
                // The access point is saved with whichever sync settings the steps above left on
                // it.
                mAccessPointSharedPreferences.updateAccessPoint(mConnectAccessPoint);

                // Also reached with a failed response; the upload decision inside uses result and
                // data.
                saveBookmarkAndProceed(result, data);
                break;
        }
    }


    /**
     * 接続先アクセスポイント設定情報を更新する
     */
    public final void updateConnectedAccessPoint(){
        // After a clean handshake only an access point typed on connect input is added to or
        // updated in storage, and the list view is refreshed.
        SSBLog.d();
        if (loginView.getLoginViewType() == LoginBaseView.LoginViewType.INPUT_CONNECT) {
            List<AccessPoint> aps = mAccessPointSharedPreferences.updateAccessPoint(mConnectAccessPoint);
            loginView.updateAccessPointList(aps);
        }
    }


    /**
     * GetTokenで接続した内容を反映する
     * @param settingData 接続結果
     */
    public final void applySettingData(AccessPoint.SettingData settingData) {
        // Replaces the access point's settings with those from the token exchange and marks it
        // connected. The user id is dropped when no user authentication is needed, and the
        // certificate when none is needed. A null setting data still marks the access point
        // connected and saves it.
        if (mConnectAccessPoint != null) {
            mConnectAccessPoint.setSettingData(settingData);		// 設定を更新
            mConnectAccessPoint.setConnectedFlag(true);				// 接続済みフラグを立てる
            if (settingData != null) {
                if (!mConnectAccessPoint.getData().needUserAuth()) {
                    // ユーザ認証が不要ならユーザIDは保持しない
                    mConnectAccessPoint.getData().setUserId(null);
                }
                if (!mConnectAccessPoint.getData().needCertificate()) {
                    // 証明書が不要なら証明書は保持しない
                    mConnectAccessPoint.getData().setCertificate(null);
                }
            }
            mAccessPointSharedPreferences.updateAccessPoint(mConnectAccessPoint);
        }
    }

    /**
     * 個人ブックマーク情報の保存と、ブラウザ画面への遷移処理を行う
     * @param info	WebAPIから受け取った結果
     * @param data	WebAPIの結果
     */
    public final void saveBookmarkAndProceed(WebApiConnectedResult info, WebAPIConnect_ResultData data) {
        // Last step before navigation. The user id comes from the target or else from the
        // application. Without one it returns before any saving or navigation. Otherwise it builds
        // common quick access when none came from the SSG, merges it into the personal bookmark,
        // saves or uploads it, hides progress, and starts either lock setup or the browser.
        SSBLog.d();
        String uId = null;
        if (mConnectAccessPoint != null) {
            uId = mConnectAccessPoint.getUId();
        }
        else if (getContext().getApplicationContext() instanceof Application_SSB) {
            uId = ((Application_SSB)getContext().getApplicationContext()).getConnectedAccessPointUID();
        }

        if (uId == null) {
            SSBLog.w("not found connected accessPoint UID.");
            return;
        }

        // 共通クイックアクセスの作成
        if (quickAccessItems == null) {
            quickAccessItems = QuickAccess.createCommonQuickAccess(getContext());
        }

        // 個人設定ファイルを管理
        PersonalBookmark bookmark = new PersonalBookmark(getContext(), uId);
        // isExistLocalData can return null, and null skips this step; only an explicit false marks
        // the personal info as uploaded.
        if (bookmark.isExistLocalData() != null && !bookmark.isExistLocalData()) {
            // 個人設定のファイルが生成されていない場合
            SSBLog.d("create local personal bookmark data.");
            mConnectAccessPoint.setPersonalInfoUploaded();
        }
        // When quick access may not be edited, the bookmark's own quick-access items are removed
        // before the merge, so only the SSG items remain.
        if (!SSGPolicyUtil.allowEditOfQuickAccess(getContext())) {
            //クイックアクセスの編集不可の場合、PersonalBoomarkの「クイックアクセス」を削除
            bookmark.setCommonQuickAccessItems(null);
        }
        // 個人設定ファイルと、SSGから取得したクイックアクセスのマージ処理
        bookmark.mergeCommonQuickAccessItems(quickAccessItems);

        // 次の処理
        boolean enableServiceWorking = false; // 個人設定をアップロードするかどうか
        if (SSGPolicyUtil.isEnableUserinfoService(getContext())) {
            if (info != null) {
                if (info.getWebApiType() == WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO
                        && info.getRequestType() == WebAPIConnect.RequestType.GET) {
                    // 基本情報："GET"の場合に評価
                    // 理由が13、または理由が0でサーバーにデータがない場合はアップロードする
                    int reason = info.getReason();
                    // Upload rule for a personal-info GET: reason 0 uploads only when the server
                    // returned no data, reason 13 always uploads, and any other reason saves
                    // locally only. Example: reason 0 with a response body saves locally.
                    if (reason == 0 ? data.getResponseData() == null : reason == 13) {
                        enableServiceWorking = true;
                    }
                }
            }
        }

        // 個人設定ファイル保存
        if(enableServiceWorking) {
            bookmark.saveDataAndUpload();   //  個人設定ファイルの保存とアップロード
        }
        else {
            bookmark.saveDataToFile(); // 個人設定/クイックアクセスの保存
        }

        loginView.setVisibleProgress(false);
        // When the policy requires a lock, startLockSetup chooses the lock screen; otherwise the
        // browser is forced as the next screen.
        if (SSGPolicyUtil.needForLock(getContext(), mConnectAccessPoint.getData().getSSGPolicy())) {
            startLockSetup();
        } else {
            startScreen = StartScreen.BROWSER;
            startNextActivity();
        }
    }

    /**
     * SSGから取得したクイックアクセスの初期項目を反映
     * 各ポリシー：QuickAccess/Label文字列 に対応項目
     */
    public final void applyQuickAccessInitials() {
        // Turns the policy's initial quick-access entries into items, keeping each entry's order.
        // A default item is used when present, else a menu app matched by label, else the entry
        // itself. A null list leaves quickAccessItems null so saveBookmarkAndProceed falls back to
        // the common items; an empty list gives an empty item list instead.
        SSBLog.d();
        if (mConnectAccessPoint == null) {
            return;
        }

        List<QuickAccessInitialItem> items = null;
        if (mConnectAccessPoint.getData() != null) {
            items = SSGPolicyUtil.getQuickAccessInitials(getContext());
        }

        if (items == null) {
            // nullであれば、クイックアクセスの初期項目は取得しない
            quickAccessItems = null;
            return;
        }

        quickAccessItems = new ArrayList<>();
        for (QuickAccessInitialItem item : items) {
            QuickAccessItem addItem;
            QuickAccess.DefaultItem defItem = item.getDefaultItem();
            if (defItem != null) {
                addItem = new QuickAccessItem(defItem, item.getOrder());
            } else {
                String label = item.getLabel();

                MenuApps.APP app = MenuApps.getAppFromLabel(label);
                if (app != null) {
                    addItem = new QuickAccessItem(app, item.getOrder());
                } else {
                    addItem = new QuickAccessItem(item);
                }
            }
            quickAccessItems.add(addItem);
        }
    }


    /**
     * 接続中を示す情報を全て破棄して、設定を更新する
     * @return 更新後の一覧リスト
     */
    public final List<AccessPoint> clearConnectedAndUpdate() {
        // The changed-setting error is shown even when there is no target and null is returned.
        // Callers refresh the list only for a non-null result.
        loginView.showError(R.string.msg_loginError, R.string.err_msg_changedAuthSetting);
        if (mConnectAccessPoint == null) {
            return null;
        }
        mConnectAccessPoint.clearConnectedInfo();
        List<AccessPoint> aps = mAccessPointSharedPreferences.updateAccessPoint(mConnectAccessPoint);   // AccessPointリストの更新
        return aps;
    }


    /**
     * ロック設定時のセットアップ処理を開始する
     */
    public final void startLockSetup() {
        // Writes the policy's lock settings before choosing the screen: forced-logout failure
        // count, minimum length, and complexity only when a minimum length exists and complexity
        // is required. Lock way 3 shows the lock-type selection and waits for onClickLogin. Lock
        // way 4 picks password, 2 picks pattern with its trajectory setting, and any other value
        // picks passcode, then navigation starts.
        SSBLog.d();
        final SSGPolicy ssgPtl = mConnectAccessPoint.getData().getSSGPolicy();
        LockSharedPreferences prefs = new LockSharedPreferences(getActivity());
        prefs.setFailedMax(SSGPolicyUtil.getFailureCountForcedLogout(ssgPtl));

        int minPwLen = SSGPolicyUtil.getPassCodeMinimumLength(ssgPtl);
        prefs.setPasswordMinLength(minPwLen);
        // Complexity is only ever switched on here; a policy without it leaves any earlier stored
        // value unchanged.
        if (prefs.hasPasswordMinLength() && SSGPolicyUtil.requireComplexity(ssgPtl)) {
            prefs.setPasswordComplexity(true);
        }

        // ロック種別を設定させるための選択画面の表示
        int lockWay = SSGPolicyUtil.getLockWay(ssgPtl);
        if(lockWay == 3){
            prefs.setPatternVisible(SSGPolicyUtil.displayInputTrajectory(ssgPtl));
            loginView.setVisible(LoginBaseView.LoginViewType.SELECT_LOCK);
        }
        else {
            if(lockWay == 4) {
                startScreen = StartScreen.PASSWORD;
            } else if(lockWay == 2){
                startScreen = StartScreen.PATTERN;
                prefs.setPatternVisible(SSGPolicyUtil.displayInputTrajectory(ssgPtl));
            } else {
                startScreen = StartScreen.PASS_CODE;
            }
            startNextActivity();
        }
    }
}
