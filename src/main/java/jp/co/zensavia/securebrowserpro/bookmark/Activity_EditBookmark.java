/*
 * Shows Fragment_EditBookmark full screen for one personal bookmark item and its parent folder ID,
 * both read from the launching Intent. Quick-access switch visibility and the access-point UID are
 * handled the same way as in Activity_AddBookmark. Logout reports RESULT_LOGOUT, while back
 * reports RESULT_CANCELED and closes the screen.
 */
package jp.co.zensavia.securebrowserpro.bookmark;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.PersonalBookmarkItem;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_EditBookmark;

public class Activity_EditBookmark extends SSBLockActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            PersonalBookmarkItem bookmarkItem
                    = getIntent().getParcelableExtra(Fragment_EditBookmark.ARG_KEY_BOOKMARK);
            // getStringExtra gives null when the extra is absent, and that null reaches
            // newInstance unchanged.
            String parentFolderID = getIntent().getStringExtra(Fragment_EditBookmark.ARG_KEY_PARENT_FOLDER_ID);

            Boolean visibleQaSwitch = null;
            if (getIntent().hasExtra(SSBConst.ARG_KEY_VISIBLE_QA_SWITCH))
                visibleQaSwitch = getIntent().getBooleanExtra(SSBConst.ARG_KEY_VISIBLE_QA_SWITCH, false);
            // Same rule as the add screen: an explicit extra wins, and otherwise the switch
            // follows allowEditOfQuickAccess only when getPage_onNewTab returns 1.
            if (visibleQaSwitch == null) {
                // 新ポリシーの他はデフォルト設定依存にする
                visibleQaSwitch = false;
                if (SSGPolicyUtil.getPage_onNewTab(this) == 1)
                    visibleQaSwitch = SSGPolicyUtil.allowEditOfQuickAccess(this);
            }
            Fragment fragment = Fragment_EditBookmark.newInstance(bookmarkItem, parentFolderID, visibleQaSwitch);
            if (getIntent().hasExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID)) {
                Bundle args = fragment.getArguments();
                if (args == null) args = new Bundle();
                args.putString(SSBConst.ARG_KEY_ACCESS_POINT_UID, getIntent().getStringExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID));
                fragment.setArguments(args);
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
        // Setting RESULT_CANCELED just before finish replaces any result set earlier, so the
        // caller sees a cancel.
        setResult(RESULT_CANCELED);
        finish();
        return false;
    }
}
