/*
 * Shows the bookmark menu as Fragment_Bookmark and opens the category that the user or the caller
 * picks. Common bookmarks and SmartOnID screens open as fragments on the back stack. Personal
 * bookmarks open in a child activity whose successful result is passed straight back, and
 * downloads become a result code for the caller. onCreate decides which menu entries are visible
 * from MenuApps, the stored port and the personal-bookmark policy. The common bookmark list loaded
 * by selectCategory is kept across recreation under the key commonBMK.
 */
package jp.co.zensavia.securebrowserpro.bookmark;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.CommonBookmark;
import jp.co.zensavia.common.utils.CommonBookmarkItem;
import jp.co.zensavia.common.utils.MenuApps;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_Bookmark;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_BrowserAuth;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_CommonBookmark;
import jp.co.zensavia.securebrowserpro.bookmark.fragments.Fragment_SmartOnID;

public class Activity_Bookmark extends SSBLockActivity {
    public final static String ARG_KEY_START_CATEGORY = Activity_Bookmark.class.getName() + ".startCategory";

    public List<CommonBookmarkItem> commonBookmarkItems;

    public enum CATEGORY {
        COMMON_BOOKMARK, PERSONAL_BOOKMARK, SMART_ON_ID, DOWNLOAD, APPS, BROWSER_AUTH
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            CommonSharedPreferences pref = new CommonSharedPreferences(this);

            // ブックマークのフラグメントを追加
            MenuApps menuApps = new MenuApps(this);
            Fragment fragment = new Fragment_Bookmark();
            // Apps is visible only when MenuApps has entries. SmartOnID is hidden only when the
            // stored port is 0 or less; with a positive port its key stays unset, so
            // Fragment_Bookmark's own default decides.
            Bundle args = new Bundle();
            args.putBoolean(Fragment_Bookmark.ARG_KEY_VISIBLE_APPS, menuApps.hasEntries());

            // smartOnID の表示（現在通信ポートが有効化がSmartOnIDの表示値）
            if (pref.getMarsPort() <= 0)
                args.putBoolean(Fragment_Bookmark.ARG_KEY_VISIBLE_SMART_ON_ID, false);

            Bundle bundle = getIntent().getExtras();
            // Personal bookmarks stay hidden unless the policy allows them. While connected, the
            // current policy decides; otherwise the SSG policy inside an AccessPoint from the
            // extras decides. If the application is not Application_SSB, or the access point, its
            // data or its policy is null, the flag stays false.
            boolean allowUsePersonalBookmark = false;
            if (getApplication() instanceof Application_SSB) {
                // 通信確立
                if (((Application_SSB) getApplication()).isConnected()) {
                    allowUsePersonalBookmark = SSGPolicyUtil.allowUseOfPersonalBookmark(this);

                } else if (bundle != null && bundle.containsKey(SSBConst.ARG_KEY_ACCESS_POINT)) {
                    AccessPoint ap = bundle.getParcelable(SSBConst.ARG_KEY_ACCESS_POINT);
                    if (ap != null && ap.getData() != null && ap.getData().getSSGPolicy() != null) {
                        allowUsePersonalBookmark = SSGPolicyUtil.allowUseOfPersonalBookmark(ap.getData().getSSGPolicy());
                    }
                }
            }
            args.putBoolean(Fragment_Bookmark.ARG_KEY_VISIBLE_PERSONAL_BM, allowUsePersonalBookmark);

            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
            // Running the commit at once puts Fragment_Bookmark in place before selectCategory
            // below replaces it, so it is the screen that back returns to.
            getSupportFragmentManager().executePendingTransactions();

            // カテゴリ指定があれば選択
            if (bundle != null && bundle.containsKey(ARG_KEY_START_CATEGORY)) {
                // The extra must be a CATEGORY ordinal from 0 to 5, for example 0 for
                // COMMON_BOOKMARK or 5 for BROWSER_AUTH.
                CATEGORY category = CATEGORY.values()[ bundle.getInt(ARG_KEY_START_CATEGORY) ];
                SSBLog.d("category = %s", category.toString());
                selectCategory(category);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the list saved under commonBMK, so getCommonBookmarkItems returns it again
        // after recreation without calling CommonBookmark again.
        commonBookmarkItems = savedInstanceState.getParcelableArrayList("commonBMK");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("commonBMK", (ArrayList<? extends Parcelable>) commonBookmarkItems);
    }

    @Override
    public boolean logout() {
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }

    @Override
    public boolean backPressed() {
        return false;
    }

    @Override
    public boolean onUnlocked() {
        boolean isRestore = super.onUnlocked();

        // After unlock, the top back-stack entry's name is used as a fragment tag. The lookup
        // works because COMMON_BOOKMARK uses CommonBookmark.ROOT_ID as both tag and entry name.
        // SmartOnID entries are pushed with a null name, so they are skipped, and every path
        // returns the parent's restore flag.
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) return isRestore;

        // 共有ブックマークを開いていればルートに戻す
        Fragment currentFragment = null;
        String tag = fm.getBackStackEntryAt(count - 1).getName();
        if (tag != null && tag.isEmpty() == false) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
        }

        if (currentFragment != null && currentFragment instanceof Fragment_CommonBookmark) {
            ((Fragment_CommonBookmark) currentFragment).backToRoot_ofCommonBookmark();
        }

        return isRestore;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the personal-bookmark activity returns RESULT_OK or RESULT_DONE, this activity also
        // closes and forwards the same code and Intent to its own caller. Any other result leaves
        // the menu open.
        if (requestCode == SSBConst.REQUEST_CODE_PERSONAL_BOOKMARK
                && (resultCode == RESULT_OK || resultCode == SSBConst.RESULT_DONE)) {
            setResult(resultCode, data);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public List<CommonBookmarkItem> getCommonBookmarkItems() {
        return commonBookmarkItems;
    }

    public void setCommonBookmarkItems(List<CommonBookmarkItem> commonBookmarkItems) {
        this.commonBookmarkItems = commonBookmarkItems;
    }

    /**
     * APPS has no case and falls into default, so it does nothing here.
     */
    public void selectCategory(CATEGORY category) {
        switch (category) {
            case COMMON_BOOKMARK:
                // 共有ブックマーク
                List<CommonBookmarkItem> commonBookmarkItems = CommonBookmark.getCommonBookmark(this);
                setCommonBookmarkItems(commonBookmarkItems);

                Fragment f1 = Fragment_CommonBookmark.newInstance(
                        getString(R.string.commonBookmark),
                        commonBookmarkItems, null);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, f1, CommonBookmark.ROOT_ID)
                        .addToBackStack(CommonBookmark.ROOT_ID)
                        .commit();
                break;
            case PERSONAL_BOOKMARK:
                // 個人ブックマーク
                Intent intent = new Intent(this, Activity_PersonalBookmark.class);
                startActivityForResult(intent, SSBConst.REQUEST_CODE_PERSONAL_BOOKMARK);
                break;
            case SMART_ON_ID:
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new Fragment_SmartOnID(), "SmartOnIdRoot")
                        .addToBackStack(null)
                        .commit();
                break;
            case DOWNLOAD:
                setResult(SSBConst.RESULT_SHOW_DOWNLOAD);
                finish();
                break;
            case BROWSER_AUTH:
                // SmartOnID is first ensured under the tag SmartOnIdRoot, then
                // Fragment_BrowserAuth is pushed on top as a separate back-stack entry, so back
                // from the auth screen lands on SmartOnID.
                if (getSupportFragmentManager().findFragmentByTag("SmartOnIdRoot") == null) {
                    SSBLog.d("add SmartOnID Fragment");
                    getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new Fragment_SmartOnID(), "SmartOnIdRoot")
                            .addToBackStack(null)
                            .commit();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new Fragment_BrowserAuth())
                        .addToBackStack(null)
                        .commit();

                break;
            default:
                break;
        }
    }
}
