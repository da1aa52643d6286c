/*
 * Opens the add-folder screen: on first creation it builds Fragment_AddFolder from the intent's
 * initial folder ID, adds the access point UID to the fragment's arguments when the intent carries
 * one, and shows it in the content view. Logout sets the logout result code, and back finishes
 * with a cancel.
 */
package jp.co.zensavia.securebrowserpro.bookmark;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_AddFolder;

/**
 * Hosts Fragment_AddFolder with the initial parent folder ID taken from the extras.
 */
public class Activity_AddFolder extends SSBLockActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // with its arguments.
        if (savedInstanceState == null) {
            String folderId = getIntent().getStringExtra(Fragment_AddFolder.ARG_KEY_INIT_FOLDER_ID);
            Fragment fragment = Fragment_AddFolder.newInstance(folderId);
            if (getIntent().hasExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID)) {
                fragment.getArguments().putString(SSBConst.ARG_KEY_ACCESS_POINT_UID,
                        getIntent().getStringExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID));
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean logout() {
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }

    @Override
    public boolean backPressed() {
        // Back reports a cancel to the caller, not a new folder.
        setResult(RESULT_CANCELED);
        finish();
        return false;
    }
}
