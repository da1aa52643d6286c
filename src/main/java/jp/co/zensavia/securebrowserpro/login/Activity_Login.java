/*
 * Entry activity that decides, on first creation, whether to show the login form or a lock screen.
 * It drops a duplicate launcher start, picks up an access point from a VIEW intent, and shows any
 * pending logout reason. For a connected application it force-logs-out on an expired session or
 * exhausted connectable time; otherwise it shows the login form in re-auth mode when unlocked, or
 * the lock fragment for the stored lock way when locked, optionally followed by a biometric
 * prompt. Unlocking leads to onUnlocked, which shows the login form and clears the lock. The
 * fragment field tracks the login fragment for focus forwarding and intent-driven auto-login.
 */
package jp.co.zensavia.securebrowserpro.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;

import jp.co.zensavia.common.CommonDialogFragment;
import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.view.IOnFocusListenable;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_Lock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PassCodeLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PasswordLock;
import jp.co.zensavia.securebrowserpro.lock.fragments.Fragment_PatternLock;
import jp.co.zensavia.securebrowserpro.login.fragments.Fragment_Login;

/**
 * Activity Login
 */
public class Activity_Login extends SSBLockActivity implements Lock.OnLockListener {

    public AccessPoint accessPoint;
    public Fragment fragment;
    /**
     * Created with the activity on the main thread, so it posts to the main looper.
     */
    public Handler handler = new Handler();
    /**
     * Runs biometric callbacks on the main thread, where the fragment transactions in them must
     * happen.
     */
    public  Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };

    @Override
    public boolean backPressed() {
        // forbidden
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSBLog.d();

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        // A launcher start when this is not the task root means the app is already running, so
        // this copy closes itself.
        if (!isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
            SSBLog.d("multiple start is finished.");
            finish();
            return;
        }

        accessPoint = null;
        Fragment_Lock fragment = null;
        boolean isAutoLogin = false;

        // Only a first creation from a VIEW intent is checked for an access point, which may still
        // be null.
        if (savedInstanceState == null && intentAction != null && intentAction.equals(Intent.ACTION_VIEW)
                && getApplication() instanceof Application_SSB) {
            accessPoint = transferShortcutUrlOrGetAccessPoint(intent);
            SSBLog.d("IntentAP : %b", (accessPoint != null));
        }

        if(!getResources().getBoolean(R.bool.isTablet)) {
            // スマホではPortraitに固定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Application_SSB application = (Application_SSB) getApplication();
        LockSharedPreferences preferences = new LockSharedPreferences(this);

        if (savedInstanceState == null) {
            // Shows any pending logout reason first; the elapsed-session and connectable-time
            // branches below call it again after setting their own reason.
            showLogoutReason();

            // Session and lock checks apply only when connected. Otherwise no fragment is chosen
            // and the login form is shown with re-auth off.
            if (application.isConnected()) {
                // Elapsed LoginSession
                int elapsedLoginDays = SSGPolicyUtil.getLoginElapsedDays(application.getSSGPolicy());
                // A value of zero or less disables the check. With a policy of 7 days, a stored 7
                // logs out while a stored 6 continues.
                if (0 < elapsedLoginDays) {
                    if (elapsedLoginDays <= new CommonSharedPreferences(this).getLoginElapsedDays()) {
                        // Elapsed LoginSession logOut
                        SSBLog.d("elapsed logout");
                        ssbForceLogout();
                        // Reason 2 is what showLogoutReason maps to the session-expired message.
                        // The early return leaves no login or lock fragment added here.
                        application.setLogoutReason(2);
                        showLogoutReason();
                        accessPoint = null;
                        return;
                    }
                }

                if(application.getConnectableTimeInfo() != null) {
                    long connectableMinute = checkConnectableMinute(application.getConnectableTimeInfo());
                    // A negative remaining time sets reason 5, which shows the connectable time as
                    // hours and minutes.
                    if (connectableMinute < 0) {
                        application.setLogoutReason(5);
                        ssbForceLogout();
                        showLogoutReason();
                        accessPoint = null;
                        return;
                    }
                }

                if (application.isLocked() == false) {
                    isAutoLogin = true;

                    SSBLog.d("reAuth");
                } else {
                    SSBLog.d("locked");

                    // set the lock fragment
                    // set the lock way.
                    LockSharedPreferences.LOCK_WAY lockWay = preferences.getLockWay();
                    // A lock way outside these cases leaves fragment null, so the login form
                    // appears without re-auth.
                    switch (lockWay) {
                        case PIN:
                            fragment = Fragment_PassCodeLock.newInstance(Lock.Action.UNLOCK);
                            break;
                        case PATTERN:
                            fragment = Fragment_PatternLock.newInstance(Lock.Action.UNLOCK);
                            break;
                        case PASSWORD:
                            fragment = Fragment_PasswordLock.newInstance(Lock.Action.UNLOCK);
                            break;
                    }

                    isAutoLogin = false;
                }
            }

            // The "LockFragment" tag is how the biometric callback and the recreation path find
            // this fragment.
            if (fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, fragment, "LockFragment")
                        .commit();
                BiometricManager biometricManager = BiometricManager.from(this);
                // The prompt needs all three: device biometrics ready, the user's opt-in, and
                // policy permission.
                if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS && preferences.isUseFingerPrint() && SSGPolicyUtil.allowUnlockUsingTouchID(getBaseContext())) {
                    // Runs the replace now so the lock fragment is in place and findable by tag
                    // before the prompt can succeed.
                    getSupportFragmentManager().executePendingTransactions();
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getString(R.string.unlock_biometricAuth))
                            .setDescription(getString(R.string.unlock_SSBP))
                            .setNegativeButtonText(getString(android.R.string.cancel))
                            .setConfirmationRequired(false)
                            .build();
                    BiometricPrompt biometricPrompt = createBiometricPrompt();
                    biometricPrompt.authenticate(promptInfo);
                }
            } else {
                showLoginFragment(isAutoLogin);
            }
        } else {
            // Picks up a login fragment that survived recreation. The androidx prompt is built
            // again with this activity so a prompt still on screen can deliver its result here.
            this.fragment = getSupportFragmentManager().findFragmentByTag("Login");
            accessPoint = null;
            if (getSupportFragmentManager().findFragmentByTag("LockFragment") != null) {
                createBiometricPrompt();
            }
        }
    }

    private BiometricPrompt createBiometricPrompt() {
        // Errors and failed attempts only call super; only success changes anything.
        return new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("LockFragment");
                if (fragment != null) {
                    // Allows state loss because the result can arrive after the activity's state
                    // has been saved.
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                Activity_Login.this.onUnlocked();
            }
        });
    }

    /**
     * An access point forces re-auth off and is handed to the form. It is cleared afterwards, so
     * each one is used once.
     */
    public final void showLoginFragment(boolean isAutoLogin) {
        Bundle bundle = new Bundle();
        if (accessPoint == null) {
            bundle.putBoolean("reAuth", isAutoLogin);
        } else {
            bundle.putBoolean("reAuth", false);
            bundle.putParcelable("argKey_accessPoint", accessPoint);
        }

        fragment = new Fragment_Login();
        fragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment, "Login")
                .commit();
        accessPoint = null;
    }

    /**
     * Has an effect only while the current fragment is the login form.
     */
    public final void loginWithAccessPoint(AccessPoint accessPoint) {
        if (accessPoint != null && fragment != null) {
            if (fragment instanceof Fragment_Login) {
                ((Fragment_Login)fragment).autoLogin(accessPoint);
            }
        }
    }

    /**
     * 生体認証後通過時
     */
    @Override
    public void onAuthenticationSucceeded() {
        SSBLog.d();
        // Success through the interface callback leads to the login form in re-auth mode.
        showLoginFragment(true);
    }

    @Override
    public void onBackPressed() {
        // Back is handled only while the login form is showing; over a lock fragment it does
        // nothing.
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (f != null && f instanceof Fragment_Login) {
            Fragment_Login fragInlogin = (Fragment_Login) f;
            if(!fragInlogin.onBackPressed()) {
                // 端末ホームにバックさせる
                super.onBackPressed();
            }
        }
    }

    /**
     * callback on set done
     */
    @Override
    public void onCompletionSet() {
        super.onCompletionSet();
        SSBLog.d();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSBLog.v();

        // Shortcut URLs are reset only when not connected, while the browser-init flag transfer
        // runs on every resume.
        if (getApplication() instanceof Application_SSB && !((Application_SSB) getApplication()).isConnected()) {
            initShortcutUrl();
        }
        transferShortcutInitBrowserFlag();
    }

    /**
     * On unlocked boolean.
     *
     * @return the boolean
     */
    @Override
    public boolean onUnlocked() {
        SSBLog.d();
        // The login form replaces the content first. Returning false lets a calling lock fragment
        // remove itself, as the pattern fragment does.
        showLoginFragment(true);
        if (getApplication() instanceof Application_SSB) {
            Application_SSB application = (Application_SSB) getApplication();
            application.unLock();
            if (application.getInitBrowserFlag()) {
                application.resetInitBrowserFlag();
            }
        }
        return false;
    }

    @Override
    public boolean logout() {
        // Shows a fresh login form without arguments, so it starts with no access point and no
        // re-auth flag.
        fragment = new Fragment_Login();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment, "Login")
                .commit();
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An incoming VIEW intent is used only when no access point is pending, and it reaches the
        // login form through autoLogin.
        if (accessPoint == null) {
            String intentAction = intent.getAction();
            if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)
                    && getApplication() instanceof Application_SSB) {
                Application_SSB application = (Application_SSB) getApplication();
                AccessPoint intentAccessPoint =  application.getAP_fromIntent(intent);
                SSBLog.d("IntentAP : %b", (intentAccessPoint != null));
                if (intentAccessPoint != null) {
                    SSBLog.d("auto login.");
                    loginWithAccessPoint(intentAccessPoint);
                }
            }
        }
    }

    @Override
    public void onDialogButtonClick(int requestCode, String dialogTag, Dialog dialog, int id) {
        super.onDialogButtonClick(requestCode, dialogTag, dialog, id);

        // Assumes a non-null tag. Confirming resets the reason to 0 so the dialog is not shown
        // again on the next start.
        if (dialogTag.equals("logoutReason")) {
            if (id == DialogInterface.BUTTON_POSITIVE) {
                if (getApplication() != null && getApplication() instanceof Application_SSB) {
                    ((Application_SSB) getApplication()).setLogoutReason(0);
                }
            }
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Passes window focus changes on to a fragment that wants them.
        if (fragment != null && fragment instanceof IOnFocusListenable ) {
            ((IOnFocusListenable)fragment).onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Maps logout reason codes to a message. Codes 1 to 3 use fixed text. Codes 4 and 5 need
     * connectable-time info, which is formatted as a full date or as hours and minutes and then
     * cleared. Other codes, or missing info, show nothing. The reason itself is reset only when
     * the user confirms.
     */
    public void showLogoutReason() {
        SSBLog.d();

        Application_SSB application_ssb = null;
        int messageId = 0;
        String[] param = null;
        String tagStr = "logoutReason";
        if(getApplication() != null && getApplication() instanceof Application_SSB) {
            application_ssb = (Application_SSB) getApplication();
            switch (application_ssb.getLogoutReason()) {
                case 1:
                    messageId = R.string.msg_logout_policy_changed;
                    break;

                case 2:
                    messageId = R.string.msg_logout_session_expired;
                    break;

                case 3:
                    messageId = R.string.err_msg_ssgConnectionFail;
                    break;
                case 4:
                    if (application_ssb.getConnectableTimeInfo() != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                        String str = simpleDateFormat.format(application_ssb.getConnectableTimeInfo());
                        param = new String[1];
                        param[0] = str;
                        messageId = R.string.msg_logout_connectable_time;
                        application_ssb.setConnecatableTimeZoneInfo(null);
                    }
                    break;
                case 5:
                    if (application_ssb.getConnectableTimeInfo() != null) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String str = simpleDateFormat.format(application_ssb.getConnectableTimeInfo());
                        param = new String[1];
                        param[0] = str;
                        messageId = R.string.msg_logout_force_connectable_time;
                        application_ssb.setConnecatableTimeZoneInfo(null);
                    }
                    break;

                default:
                    break;
            }
        }
        if (messageId != 0) {
            // application_ssb is non-null here because a message id is only set inside the branch
            // that assigns it.
            SSBLog.d("" + application_ssb.getLogoutReason());
            DialogFragment dialogFragment;
            if (param != null) {
                // The formatted time is inserted into the message with getString and its format
                // arguments.
                dialogFragment = CommonDialogFragment.newOkDialogInstance("", getString(messageId, param) );
            } else {
                dialogFragment = CommonDialogFragment.newOkDialogInstance(messageId);
            }
            // Not cancelable, so the only way out is the button that resets the reason.
            dialogFragment.setCancelable(false);
            dialogFragment.show(getSupportFragmentManager(), tagStr);
        }

    }
}
