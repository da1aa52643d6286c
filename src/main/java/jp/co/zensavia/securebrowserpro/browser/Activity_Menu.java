/*
 * Hosts Fragment_Menu, passing it two booleans read from the launch Intent under the keys below.
 * They default to an editable address and no sync error. Back always sets RESULT_CANCELED through
 * the fragment's setResult_withQARefresh and then finishes.
 */
package jp.co.zensavia.securebrowserpro.browser;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Menu;

/**
 * メニュー画面Activity
 */
public class Activity_Menu extends SSBLockActivity {

    /**
     * Callers must put the extras under these class-name-prefixed keys; an absent key falls back
     * to the defaults in onCreate.
     */
    public static final String ARG_KEY_EDITABLE_ADDRESS = Activity_Menu.class.getName() + ".editableAddress";
    public static final String ARG_KEY_SYNC_ERROR = Activity_Menu.class.getName() + ".syncError";

    @Override
    public boolean backPressed() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(Fragment_Menu.class.getSimpleName());
        // When the fragment is not found, the activity still finishes but sets no result here.
        if(fragment != null && fragment instanceof Fragment_Menu) {
            ((Fragment_Menu)fragment).setResult_withQARefresh(Activity.RESULT_CANCELED);
        }
        finish();
        return true;
    }

    @Override
    public boolean logout() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is built only on first creation; after recreation the fragment manager
        // restores it along with its arguments.
        if(savedInstanceState == null) {
            boolean editableAddress = true;
            boolean syncError = false;
            if(getIntent() != null) {
                editableAddress = getIntent().getBooleanExtra(ARG_KEY_EDITABLE_ADDRESS, true);
                syncError = getIntent().getBooleanExtra(ARG_KEY_SYNC_ERROR, false);
            }

            Fragment fragment = Fragment_Menu.newInstance(editableAddress, syncError);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, fragment, Fragment_Menu.class.getSimpleName());
            transaction.commit();
        }
    }
}
