/*
 * Shows Fragment_AddBookmark full screen for the bookmark data parcelable in the launching Intent.
 * It decides whether the quick-access switch is visible and passes an optional access-point UID on
 * to the fragment's arguments. The fragment is installed only on a fresh start. Logout and back
 * report result codes to the caller.
 */
package jp.co.zensavia.securebrowserpro.bookmark;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_AddBookmark;

public class Activity_AddBookmark extends SSBLockActivity {
    public final static String ARG_KEY_BOOKMARK_DATA = Activity_AddBookmark.class.getName() + ".bookmarkData";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }
        // The fragment is built only on a fresh start, because after recreation the
        // FragmentManager restores the existing one and a second replace would throw that state
        // away.
        if (savedInstanceState == null) {
            Fragment_AddBookmark.AddBookmarkData bookmarkData = getIntent().getParcelableExtra(ARG_KEY_BOOKMARK_DATA);
            Boolean visibleQaSwitch = null;
            if (getIntent().hasExtra(SSBConst.ARG_KEY_VISIBLE_QA_SWITCH))
                visibleQaSwitch = getIntent().getBooleanExtra(SSBConst.ARG_KEY_VISIBLE_QA_SWITCH, false);
            // An explicit extra always wins. Without it, the switch follows allowEditOfQuickAccess
            // only when getPage_onNewTab returns 1, and otherwise it stays false.
            if (visibleQaSwitch == null) {
                // 新ポリシーの他はデフォルト設定依存にする
                visibleQaSwitch = false;
                if (SSGPolicyUtil.getPage_onNewTab(this) == 1)
                    visibleQaSwitch = SSGPolicyUtil.allowEditOfQuickAccess(this);
            }
            Fragment fragment = Fragment_AddBookmark.newInstance(bookmarkData, visibleQaSwitch);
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
        // This only sets RESULT_LOGOUT and does not call finish.
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }

    @Override
    public boolean backPressed() {
        setResult(RESULT_CANCELED);
        finish();
        return false;
    }
}
