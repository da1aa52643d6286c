/*
 * Hosts a pattern lock view that either records a new pattern (INPUT) or checks the stored one
 * (UNLOCK), configuring the view from lock preferences once its view exists. The view reports back
 * through the listener callbacks. A recorded pattern is saved, a correct unlock clears the failure
 * count, and each failure may persist the count or wipe all pattern data once the maximum is
 * reached. Outcomes are passed to the host when it implements Lock.OnLockListener, captured by
 * either onAttach overload. The fragment removes itself after input and cancel, and after unlock
 * unless the listener claims the result.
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
import android.view.WindowManager;

import androidx.annotation.Nullable;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.lock.Lock;
import jp.co.zensavia.common.view.lock.PatternLockView;
import jp.co.zensavia.securebrowserpro.R;

/**
 * The type Fragment pattern lock.
 */
public class Fragment_PatternLock extends Fragment_Lock implements PatternLockView.OnPatternLockListener{

    public Lock.Action action;
    public LockSharedPreferences preferences;
    public Lock.OnLockListener listener;
    public PatternLockView patternLockView;

    /**
     * Lazily creates the preferences. Several callers call this and then read the field directly,
     * so the call must come first or the field may still be null.
     */
    public final LockSharedPreferences getPreferences() {
        if (preferences != null) {
            return preferences;
        }

        // Built from getActivity(), so this must only run while the fragment is attached.
        return preferences = new LockSharedPreferences(getActivity());
    }

    /**
     * Gets new instance.
     *
     * @param unlock the start action
     * @return the new instance
     */
    public static Fragment_PatternLock newInstance(Lock.Action unlock) {
        Fragment_PatternLock fragment = new Fragment_PatternLock();
        Bundle bundle = new Bundle();
        // A null action falls back to UNLOCK. The enum name is stored as a string under
        // ARG_KEY_MODE, so the key is always present for instances made here.
        if (unlock != null) {
            bundle.putString(ARG_KEY_MODE, unlock.toString());
        } else {
            bundle.putString(ARG_KEY_MODE, Lock.Action.UNLOCK.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SSBLog.d();
        // Cleared first so a host that does not implement the listener leaves no stale reference
        // from an earlier attach.
        listener = null;
        if (context instanceof Activity) {
            if (context instanceof Lock.OnLockListener) {
                try {
                    listener = (Lock.OnLockListener) context;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSBLog.d();

        // Retaining the instance keeps action and the other fields across activity recreation.
        setRetainInstance(true);

        if (getArguments() != null) {
            // valueOf throws IllegalArgumentException for a string that is not an enum name. INPUT
            // is used only when the key is absent, and action stays null when there are no
            // arguments.
            action = Lock.Action.valueOf(getArguments().getString(ARG_KEY_MODE, Lock.Action.INPUT.toString()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SSBLog.d();
        View layout = inflater.inflate(R.layout.fragment_pattern_lock, container, false);
        // Consuming every touch keeps taps from falling through to views beneath the fragment in
        // the same container.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SSBLog.d();
        super.onViewCreated(view, savedInstanceState);

        getPreferences();
        String pattern = preferences.getPattern();
        boolean isVisible = preferences.isPatternVisible();
        boolean useVibration = preferences.getUseVibration();
        int failedCount = preferences.getFailedCount();
        boolean canFailedClear = preferences.isFailedClear();

        SSBLog.d(action == null ? "null" : action.toString());

        // With no stored pattern there is nothing to match, so the unlock request becomes a
        // request to record one.
        if (pattern == null && action == Lock.Action.UNLOCK) {
            action = Lock.Action.INPUT;
        }

        patternLockView = (PatternLockView) view.findViewById(R.id.patternLock);
        patternLockView.setOnPatternLockListener(this);
        patternLockView.setAction(action);
        // The pattern is always drawn while recording. When unlocking, it is drawn only if the
        // user's preference allows it.
        patternLockView.setVisiblePattern(action == Lock.Action.INPUT  || isVisible);
        patternLockView.setUseVibration(useVibration);
        // Only under the failed-clear policy is the stored failure count fed back to the view, so
        // failures keep counting across visits.
        if (canFailedClear && action == Lock.Action.UNLOCK) {
            patternLockView.setCurrentFailedCount(failedCount);
        }
        if (action == Lock.Action.UNLOCK) {
            patternLockView.setUnLockPattern(pattern);
        }

        Activity activity = getActivity();
        // Assumes the fragment is attached here, since getActivity() is dereferenced.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        SSBLog.d("savedInstanceState (" + (savedInstanceState == null ? "NULL" : "NOT NULL") + ")");
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // After a state restore the listener is set again on the view.
            patternLockView.setOnPatternLockListener(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Older platform callback; it derives the same listener as the Context overload, so
        // whichever runs last the result agrees.
        super.onAttach(activity);
        SSBLog.d();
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View view = getView();
        // Acts only when the fragment's root view is itself a PatternLockView.
        if (view == null || !(view instanceof PatternLockView)) {
            return;
        }

        SparseArray<Parcelable> value = new SparseArray<>();
        // State is saved before the children are removed and the layout inflated again into the
        // same root, so resources for the new configuration apply while the pattern state
        // survives.
        view.saveHierarchyState(value);
        ((PatternLockView)view).removeAllViews();
        View.inflate(getActivity(), R.layout.fragment_pattern_lock, (ViewGroup)view);
        view.restoreHierarchyState(value);
        // Re-inflation creates a new screen cover child, so the base class reference must be
        // pointed at it.
        setScreenCover(view.findViewById(R.id.screenCover));
    }

    @Override
    public void onSuccessInput(String patternString) {
        getPreferences();
        // The pattern is saved before the listener is told, so the host can rely on it being
        // stored.
        preferences.setPattern(patternString);
        getFragmentManager().beginTransaction().remove(this).commit();
        if (listener != null) {
            listener.onCompletionSet();
        }
    }

    @Override
    public void onSuccessUnlock() {
        getPreferences();
        preferences.clearFailedCount();
        if (listener != null) {
            // A listener returning true has taken over; the fragment then stays in place.
            if (listener.onUnlocked()) {
                return;
            }
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onCancel() {
        getFragmentManager().beginTransaction().remove(this).commit();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public boolean onFailed(int failedCount) {
        getPreferences();
        if (preferences.isFailedClear()) {
            SSBLog.d("%d : %d", failedCount, preferences.getFailedMax());
            if (failedCount >= preferences.getFailedMax()) {
                preferences.clearPatternAllData();
                if (listener != null) {
                    listener.onLogout();
                }
                return true;
            }

            preferences.setFailedCount(failedCount);
        }

        return false;
    }
}
