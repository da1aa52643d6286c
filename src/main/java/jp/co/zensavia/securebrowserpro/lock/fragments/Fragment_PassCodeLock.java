/*
 * Numeric pass-code lock built on PassCodeLockView. Stored settings come from
 * LockSharedPreferences, and the view reports back through onFailed, onSuccessInput,
 * onSuccessUnlock and onCancel. The fragment persists the results and forwards them to a host
 * activity that implements Lock.OnLockListener, usually removing itself as well. The instance is
 * retained across configuration changes; the view is rebuilt in place so its input state survives.
 */
package jp.co.zensavia.securebrowserpro.lock.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.common.view.lock.PassCodeLockView;
import jp.co.zensavia.securebrowserpro.R;

public class Fragment_PassCodeLock extends Fragment_Lock implements PassCodeLockView.OnPassCodeLockListener {
    public Lock.Action action;
    public Lock.OnLockListener listener;
    public PassCodeLockView lockView;
    public LockSharedPreferences preferences;

    /**
     * A null action falls back to UNLOCK; the enum is stored by name and parsed again in onCreate.
     */
    public static Fragment_PassCodeLock newInstance(Lock.Action action) {
        Fragment_PassCodeLock newInstance = new Fragment_PassCodeLock();
        Bundle args = new Bundle();
        if (action != null) {
            args.putString(ARG_KEY_MODE, action.toString());
        } else {
            args.putString(ARG_KEY_MODE, Lock.Action.UNLOCK.toString());
        }
        newInstance.setArguments(args);
        return newInstance;
    }

    /**
     * Lazily created and cached; onFailed calls this first so it can then use the preferences
     * field directly.
     */
    public final LockSharedPreferences getLockPreferences() {
        if (preferences != null) {
            return preferences;
        }
        preferences = new LockSharedPreferences(getActivity());
        return preferences;
    }

    /**
     * lockView is assigned in onViewCreated, so this works only after the view exists.
     */
    public void clearPassCode() {
        lockView.clearInputPassCode();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Context context) {
        super.onAttach(context);
        // super.onAttach(context) may already have run the Activity overload below; the listener
        // is reset and resolved again here so a host that does not implement the interface leaves
        // it null.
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

        try {
            if (activity instanceof Lock.OnLockListener) {
                listener = (Lock.OnLockListener) activity;
            } else {
                listener = null;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        // The fragment removes itself before notifying the listener.
        getFragmentManager().beginTransaction().remove(this).commit();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View view = getView();
        // Only a root view that is itself a PassCodeLockView is rebuilt: its state is saved, its
        // children are replaced by a new inflation of the layout for the new configuration, and
        // the state is restored.
        if (view != null && view instanceof PassCodeLockView) {
            SparseArray<Parcelable> array = new SparseArray<>();
            view.saveHierarchyState(array);
            ((ViewGroup) view).removeAllViews();
            View.inflate(getActivity(), R.layout.fragment_pass_code_lock, (ViewGroup) view);
            view.restoreHierarchyState(array);

            // The old cover view was removed with the children, so the reference is moved to the
            // new one.
            setScreenCover(view.findViewById(R.id.screenCover));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps action and listener across rotation; the view is still
        // recreated, which is why the listener is set again in onViewStateRestored.
        setRetainInstance(true);
        if (getArguments() != null) {
            // A missing mode defaults to INPUT; an unknown name makes valueOf throw
            // IllegalArgumentException.
            String mode = getArguments().getString(ARG_KEY_MODE, Lock.Action.INPUT.toString());
            action = Lock.Action.valueOf(mode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pass_code_lock, container, false);
        // Every touch is consumed so taps cannot reach views beneath the lock screen.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public boolean onFailed(int count) {
        LockSharedPreferences prefs = getLockPreferences();

        boolean hasCleared = false;

        if (prefs.isFailedClear()) {
            SSBLog.d("%d : %d", count, prefs.getFailedMax());
            if (count >= prefs.getFailedMax()) {
                // パスコードを消す、解除できなかった回数を消す
                preferences.clearPassCodeAllData();
                if (listener != null) {
                    listener.onLogout();
                }
                hasCleared = true;
            } else {
                preferences.setFailedCount(count);
            }
        }
        return hasCleared;
    }

    @Override
    public void onSuccessInput(String passCode) {
        LockSharedPreferences prefs = getLockPreferences();
        prefs.setPassCode(passCode);
        getFragmentManager().beginTransaction().remove(this).commit();
        if (listener != null) {
            listener.onCompletionSet();
        }
    }

    @Override
    public void onSuccessUnlock() {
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LockSharedPreferences prefs = getLockPreferences();
        String passCode = prefs.getPassCode();
        boolean failedClear = prefs.isFailedClear();
        boolean vibration = prefs.getUseVibration();

        SSBLog.d(action == null ? "null" : action.toString());

        // UNLOCK with no stored code switches to INPUT so that a code gets set first.
        if ((passCode == null || passCode.isEmpty()) && action == Lock.Action.UNLOCK) {
            action = Lock.Action.INPUT;
        }
        lockView = view.findViewById(R.id.passCodeLock);
        lockView.setOnPassCodeLockListener(this);
        lockView.setAction(action);
        lockView.setUseVibration(vibration);

        // The stored failure count is restored, so attempts add up across separate showings of the
        // lock.
        if (failedClear && action == Lock.Action.UNLOCK) {
            lockView.setFailedCount(prefs.getFailedCount());
        }

        if (action == Lock.Action.UNLOCK) {
            // The view is given the expected code to compare against.
            lockView.setCode(passCode);
        }
        Window window = getActivity().getWindow();
        // Keeps the soft keyboard hidden while this lock is shown.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        SSBLog.d("savedInstanceState (" + (savedInstanceState == null ? "NULL" : "NOT NULL") + ")");
        super.onViewStateRestored(savedInstanceState);
        //回転した場合リスナーの割り当て下し直し
        if (savedInstanceState != null) {
            lockView.setOnPassCodeLockListener(this);
        }
    }
}
