/*
 * Abstract base for lock-screen fragments. It keeps a back-key flag, an optional screen-cover view
 * and a FragmentCommunicator that is told when the fragment attaches and detaches. On detach it
 * shows the host's action bar again, except when the host is Activity_ConnectionInfoPreference
 * started with its hide-action-bar extra. Subclasses put their Lock.Action name under
 * ARG_KEY_MODE.
 */
package jp.co.zensavia.securebrowserpro.lock.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.configuration.Activity_ConnectionInfoPreference;

public abstract class Fragment_Lock extends Fragment {
    public static final String ARG_KEY_MODE = Fragment_Lock.class.getName() + ".mode";
    /**
     * Starts as true and is only reported through isEnabledBack.
     */
    public boolean backKeyEnabled = true;
    /**
     * Looked up by id in onViewCreated and left null if the layout has no such view; subclasses
     * may replace it through setScreenCover.
     */
    public View screenCover;
    public FragmentCommunicator communicator;

    public interface FragmentCommunicator
    {
        void fragmentAttached(Activity activity);

        void fragmentDetached(Activity activity);
    }

    public boolean isEnabledBack() {
        return backKeyEnabled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The communicator must be set before the fragment is added, otherwise this attach
        // callback is missed.
        if (communicator != null) {
            communicator.fragmentAttached(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() != null) {
            boolean show = true;
            if (getActivity() instanceof Activity_ConnectionInfoPreference) {
                Intent intent = getActivity().getIntent();
                // When the extra is true, show becomes false and the action bar stays hidden.
                show = !intent.getBooleanExtra(Activity_ConnectionInfoPreference.ARG_KEY_HIDE_ACTION_BAR, false);
            }
            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null && show) {
                    actionBar.show();
                }
            }
        }
        if (communicator != null) {
            // Runs even when getActivity() returned null above, so the communicator may receive
            // null.
            communicator.fragmentDetached(getActivity());
        }
    }

    public void setFragmentCommunicator(FragmentCommunicator communicator) {
        this.communicator = communicator;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenCover = view.findViewById(R.id.screenCover);
    }

    public void setBackKeyEnabled(boolean enabled) {
        backKeyEnabled = enabled;
    }

    public void setScreenCover(View cover) {
        screenCover = cover;
    }

    public void setVisibleScreenCover(boolean visible) {
        if (screenCover != null) {
            // GONE removes the cover from layout entirely; without a cover the call does nothing.
            screenCover.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
