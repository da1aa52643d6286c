/*
 * Text-password lock built on PasswordLockView, following the same flow as the pass-code variant.
 * It reads stored settings, configures the view and persists results, then forwards them to a host
 * that implements Lock.OnLockListener. It also hides the soft keyboard at each outcome and focuses
 * the password field on resume. In INPUT mode it applies minimum-length and complexity rules. A
 * separate factory marks an unlock launched from the configuration screen.
 */
package jp.co.zensavia.securebrowserpro.lock.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.common.view.lock.LockPasswordAppCompatEditText;
import jp.co.zensavia.common.view.lock.PasswordLockView;
import jp.co.zensavia.securebrowserpro.R;

public class Fragment_PasswordLock extends Fragment_Lock implements PasswordLockView.OnPasswordLockListener {
    /**
     * Set only by newInstanceUnlockConfig and read in onViewCreated.
     */
    public static final String ARG_KEY_UNLOCK_FROM_CONFIG = Fragment_PasswordLock.class.getName() + ".unlockFromConfig";
    public Lock.Action action;
    public Lock.OnLockListener listener;
    public PasswordLockView passwordLockView;
    public LockSharedPreferences preferences;
    public LockPasswordAppCompatEditText passwordEditText;

    public static Fragment_PasswordLock newInstance(Lock.Action action) {
        Fragment_PasswordLock newInstance = new Fragment_PasswordLock();
        Bundle args = new Bundle();
        if (action != null) {
            args.putString(ARG_KEY_MODE, action.toString());
        } else {
            args.putString(ARG_KEY_MODE, Lock.Action.UNLOCK.toString());
        }
        newInstance.setArguments(args);
        return newInstance;
    }

    public static Fragment_PasswordLock newInstanceUnlockConfig() {
        Fragment_PasswordLock newInstance = newInstance(Lock.Action.UNLOCK);
        // The bundle that newInstance just built is extended with the flag, so the mode remains
        // UNLOCK.
        Bundle args = newInstance.getArguments();
        args.putBoolean(ARG_KEY_UNLOCK_FROM_CONFIG, true);
        newInstance.setArguments(args);
        return newInstance;
    }

    public final LockSharedPreferences getLockPreferences() {
        if (preferences == null) {
            preferences = new LockSharedPreferences(getActivity());
        }
        return preferences;
    }

    /**
     * A null view is ignored; the fragment must still be attached, because getActivity() supplies
     * the service.
     */
    public final void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * passwordEditText is assigned at the end of onViewCreated, so this only works after the view
     * exists.
     */
    public void clearPassword() {
        passwordEditText.setText("");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = null;
        if (context instanceof Activity && context instanceof Lock.OnLockListener) {
            try {
                listener = (Lock.OnLockListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cleared first so a host that does not implement the interface leaves no earlier listener
        // behind.
        listener = null;
        try {
            if (activity instanceof Lock.OnLockListener) {
                listener = (Lock.OnLockListener) activity;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        hideKeyboard(passwordEditText);
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (getArguments() != null) {
            String mode = getArguments().getString(ARG_KEY_MODE, Lock.Action.INPUT.toString());
            action = Lock.Action.valueOf(mode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_lock, container, false);
    }

    @Override
    public boolean onFailed(int count) {
        LockSharedPreferences prefs = getLockPreferences();

        boolean hasCleared = false;

        if (prefs.isFailedClear()) {
            SSBLog.d("%d : %d", count, prefs.getFailedMax());
            if (count >= prefs.getFailedMax()) {
                // パスコードを消す、解除できなかった回数を消す
                preferences.clearPasswordAllData();
                if (listener != null) {
                    listener.onLogout();
                }
                hasCleared = true;
                hideKeyboard(passwordEditText);
            } else {
                preferences.setFailedCount(count);
            }
        }
        return hasCleared;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until onViewCreated has run; afterwards each resume puts typing focus back on the
        // field.
        if (passwordEditText != null) {
            passwordEditText.requestFocus();
        }
    }

    @Override
    public void onSuccessInput(String password) {
        // The keyboard is hidden before the fragment removes itself, while the field is still
        // attached.
        hideKeyboard(passwordEditText);
        LockSharedPreferences prefs = getLockPreferences();
        prefs.setPassword(password);
        getFragmentManager().beginTransaction().remove(this).commit();
        if (listener != null) {
            listener.onCompletionSet();
        }
    }

    @Override
    public void onSuccessUnlock() {
        hideKeyboard(passwordEditText);
        LockSharedPreferences prefs = getLockPreferences();
        prefs.clearFailedCount();
        boolean va = false;
        if (listener != null) {
            va = listener.onUnlocked();
        }
        if (va) {

        } else {
            getFragmentManager().beginTransaction().remove(this).commit();

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LockSharedPreferences prefs = getLockPreferences();
        String password = prefs.getPassword();
        boolean failedClear = prefs.isFailedClear();

        SSBLog.d(action == null ? "null" : action.toString());

        // UNLOCK with no stored password switches to INPUT so that a password gets set first.
        if ((password == null || password.isEmpty()) && action == Lock.Action.UNLOCK) {
            action = Lock.Action.INPUT;
        }
        passwordLockView = view.findViewById(R.id.passwordLock);
        passwordLockView.setOnPasswordLockListener(this);
        // The config-unlock variant is applied before setAction is called with the mode.
        if (getArguments() != null && getArguments().getBoolean(ARG_KEY_UNLOCK_FROM_CONFIG, false)) {
            passwordLockView.setUnlockActionFromConfirm();
        }
        passwordLockView.setAction(action);

        // UNLOCK gives the view the expected password and, if enabled, the stored failure count;
        // every other mode gets the length and complexity rules instead.
        if (action == Lock.Action.UNLOCK) {
            passwordLockView.setPassword(password);
            if (failedClear) {
                passwordLockView.setFailedCount(prefs.getFailedCount());
            }
        } else {
            // パスワード複雑さ設定

            passwordLockView.setMinimumLength(prefs.getCodeMinimumLength());

            // With complexity on, the account from CommonSharedPreferences is passed to the view
            // as well.
            if (prefs.isPasswordComplexity()) {
                passwordLockView.setComplexity(true);
                //アカウント設定
                CommonSharedPreferences ssbPrefs = new CommonSharedPreferences(getContext());
                passwordLockView.setAccount(ssbPrefs.getAccount());
            }
        }
        // The cast throws ClassCastException if the layout uses another view type for this id.
        passwordEditText = (LockPasswordAppCompatEditText) passwordLockView.findViewById(R.id.lockPasswordEditText);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        SSBLog.d("savedInstanceState (" + (savedInstanceState == null ? "NULL" : "NOT NULL") + ")");
        super.onViewStateRestored(savedInstanceState);
        //回転した場合リスナーの割り当て下し直し
        if (savedInstanceState != null) {
            passwordLockView.setOnPasswordLockListener(this);
        }
    }
}
