/*
 * Shows Fragment_Thumbnail under the tag "Thumbnail", starting at the position given in the launch
 * Intent. Back always returns RESULT_CANCELED, carrying the ids the fragment lists for removal. A
 * recreated instance closes itself instead of restoring the fragment.
 */
package jp.co.zensavia.securebrowserpro.browser;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_Thumbnail;

public class Activity_Thumbnail extends SSBLockActivity {

    @Override
    public boolean backPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // Relies on the same "Thumbnail" tag used in onCreate; without a match, false is returned
        // and nothing is set.
        Fragment fragment = manager.findFragmentByTag("Thumbnail");
        if(fragment instanceof Fragment_Thumbnail) {
            Intent intent = new Intent();
            // putIntegerArrayListExtra takes an ArrayList, hence the cast of the fragment's list.
            intent.putIntegerArrayListExtra(SSBConst.EXTRA_THUMBNAIL_REMOVE_IDS, (ArrayList<Integer>) ((Fragment_Thumbnail) fragment).getRemovePointList());
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean logout() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing start position defaults to 0.
            int pos = intent.getIntExtra(SSBConst.EXTRA_THUMBNAIL_START_POS, 0);

            Fragment fragment = new Fragment_Thumbnail();
            Bundle args = new Bundle();
            args.putInt(SSBConst.EXTRA_THUMBNAIL_START_POS, pos);
            fragment.setArguments(args);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, fragment, "Thumbnail");
            transaction.commit();

        } else {
            // After recreation the activity finishes with RESULT_CANCELED and no removal ids,
            // rather than rebuilding the fragment.
            setResult(RESULT_CANCELED);
            finish();
        }


    }
}
