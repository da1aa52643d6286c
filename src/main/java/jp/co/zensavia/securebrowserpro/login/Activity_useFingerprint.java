/*
 * Asks, after lock setup, whether to unlock with a fingerprint. The nested fragment inflates a
 * layout whose LoginBaseView buttons drive the flow. The login button saves the switch state as
 * the fingerprint preference, then opens the browser and finishes. The cancel button goes through
 * the activity's backPressed, which logs out without saving.
 */
package jp.co.zensavia.securebrowserpro.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.view.login.LoginBaseView;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.browser.Activity_Browser;

/**
 * Activity asking whether to use fingerprint unlock
 */
public class Activity_useFingerprint extends SSBLockActivity {
    /**
     * Static and public, so the framework can recreate it from its class alone.
     */
    public static class Fragment_useFingerPrint extends Fragment {
        public SwitchCompat fingerprintSwitch;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_use_fingerprint, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The buttons are wired only when the inflated root is a LoginBaseView.
            if (view instanceof LoginBaseView) {
                ((LoginBaseView) view).setOnClickLoginBaseListener(
                        new LoginBaseView.OnClickLoginBaseListener() {


                            @Override
                            public void onClickSetting(View view) {
                            }

                            @Override
                            public void onCLickCancel(View view) {
                                SSBLog.d();
                                if (getActivity() instanceof Activity_useFingerprint) {
                                    ((Activity_useFingerprint) getActivity()).backPressed();
                                }
                            }

                            @Override
                            public void onClickLogin(View view) {
                                LockSharedPreferences preferences = new LockSharedPreferences(getContext());
                                // fingerprintSwitch is assigned at the end of onViewCreated,
                                // before any click can arrive, so it is set by the time this runs.
                                preferences.setUseFingerPrint(fingerprintSwitch.isChecked());
                                Intent intent = new Intent(getActivity(), Activity_Browser.class);
                                // Opens the browser in a new task, clearing activities above any
                                // existing instance, then closes this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        });
            }
            // Looked up after the listener is registered; the click handlers read it only later.
            fingerprintSwitch = view.findViewById(R.id.useFingerprintSwitch);
        }
    }

    @Override
    public boolean backPressed() {
        SSBLog.d();
        // Declining here logs out without saving the lock setup, and true reports the back press
        // as handled.
        notSaveSsbLogout();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so one is added only
        // on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new Fragment_useFingerPrint())
                    .commit();
        }
    }

    @Override
    public boolean logout() {
        SSBLog.d();
        // Returns to login in a new task without an animation, clearing activities above it.
        Intent intent = new Intent(this, Activity_Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        return false;
    }
}
