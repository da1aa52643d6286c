/*
 * Builds the main settings screen. The activity hosts one tagged preference fragment that shows
 * whether a lock is set and which search engine is chosen. The fragment runs a full data wipe when
 * the clear-cache confirmation is accepted. The wipe sets cacheCleared, which survives recreation
 * through the saved state. On back or Up, the activity finds the fragment by its tag and, if the
 * flag is set, reports RESULT_CODE_REMOVE_ALL_DATA. Screens opened here go through startActivity
 * with request code 2, and on return the summaries are refreshed.
 */
package jp.co.zensavia.securebrowserpro.configuration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.File;
import java.util.Locale;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.HttpAuthSharedPreferences;
import jp.co.zensavia.common.preferences.LockSharedPreferences;
import jp.co.zensavia.common.preferences.SSB_Preference;
import jp.co.zensavia.common.preferences.SearchEngineEntry;
import jp.co.zensavia.common.utils.BrowserHistoryDBAdapter;
import jp.co.zensavia.common.utils.DownloadUtils;
import jp.co.zensavia.common.utils.FileUtil;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.common.view.preference.ConfirmPreference;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.SSBConst;

public class Activity_MainPreference extends SSBLockActivity {
    public static class Fragment_MainPreference extends SSBPreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
        /**
         * Set by clearAllData and never reset. It is saved in onSaveInstanceState and read back in
         * onCreatePreferences, so recreation after a wipe still reports it.
         */
        public boolean cacheCleared = false;

        /**
         * The flag is set before any deletion, so the result code is reported even if a later step
         * throws.
         */
        public final void clearAllData() {
            cacheCleared = true;
            // Cookies削除
            Application_SSB.clearCookies(getContext());

            // キャッシュ削除
            FileUtil.deleteFileAll(getContext().getCacheDir());

            // ダウンロードしたファイルをTMPフォルダから削除。
            FileUtil.deleteFileAll(new File(getContext().getFilesDir(), "tmp"));

            // ダウンロードしたファイルの名前をデータベースから削除。
            DownloadUtils dlUtils = new DownloadUtils(getContext());
            dlUtils.removeAllDownloadFiles();

            // 履歴の削除。
            BrowserHistoryDBAdapter dbAdapter = new BrowserHistoryDBAdapter(getActivity());
            // The adapter is closed right after deleting so it does not keep the database open.
            dbAdapter.deleteDB();
            dbAdapter.closeDB();

            // クリップボードの削除
            ((Application_SSB) getActivity().getApplication()).clearClipboard();

            // Basic認証情報の削除。
            HttpAuthSharedPreferences httpPreferences = new HttpAuthSharedPreferences(getActivity());
            httpPreferences.removeAuthInfo();

            // 位置情報許可の削除。
            GeolocationPermissions.getInstance().clearAll();

            // WebStorageの削除。
            SSBUtils.fullEraseWebStorage(getContext());
        }

        /**
         * Static accessors let the activity read the flag and refresh the summaries on a fragment
         * it found by tag.
         */
        public static boolean isCacheCleared(Fragment_MainPreference fragment) {
            return fragment.cacheCleared;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("cacheCleared", cacheCleared);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(SSB_Preference.getPreferenceName(getContext()));
            setPreferencesFromResource(R.xml.preference_main, rootKey);
            // Restores cacheCleared after recreation; on a first start savedInstanceState is null
            // and false stays.
            if (savedInstanceState != null) {
                cacheCleared = savedInstanceState.getBoolean("cacheCleared", cacheCleared);
            }

            // The clear-cache entry is a ConfirmPreference. Its change value is read as a Boolean
            // in onPreferenceChange, where true starts the wipe.
            Preference clearCachePreference = (ConfirmPreference) findPreference(R.string.key_clear_cache);
            if (clearCachePreference != null) {
                clearCachePreference.setOnPreferenceChangeListener(this);
            }

            // The engine list is filled in code from SearchEngineEntry, and it must be in place
            // before updateSummaries reads the current entry.
            ListPreference searchEnginePreference = (ListPreference) findPreference(R.string.key_search_engine);
            searchEnginePreference.setEntries(SearchEngineEntry.getEntries());
            searchEnginePreference.setEntryValues(SearchEngineEntry.getEntryValues());
            searchEnginePreference.setOnPreferenceChangeListener(this);
            updateSummaries();
        }

        public final void updateSummaries() {
            // ロック
            Preference lockPreference = findPreference(R.string.key_screen_lock);
            // Lock summary: valid for any way other than NONE, and invalid for NONE.
            if (lockPreference != null) {
                LockSharedPreferences pref = new LockSharedPreferences(getContext());
                if (pref.getLockWay() != LockSharedPreferences.LOCK_WAY.NONE) {
                    lockPreference.setSummary(R.string.valid);
                } else {
                    lockPreference.setSummary(R.string.invalid);
                }
            }

            // 検索エンジン
            ListPreference searchEnginePreference = (ListPreference) findPreference(R.string.key_search_engine);

            searchEnginePreference.getValue();
            CharSequence title = searchEnginePreference.getEntry();
            // getEntry is null or empty when the stored value matches no entry value.
            // setValueIndex(0) then stores the first value, so the summary shows the first entry
            // instead of a blank one.
            if (title == null || title.length() == 0) {
                searchEnginePreference.setValueIndex(0);
            }
            // The summary shows the entry, then the value in brackets.
            searchEnginePreference.setSummary(String.format("%s (%s)", searchEnginePreference.getEntry(), searchEnginePreference.getValue()));
        }

        public static void refreshSummaries(Fragment_MainPreference fragment) {
            fragment.updateSummaries();
        }

        /**
         * For the clear-cache entry the method falls through to false, so nothing is persisted for
         * the confirmation. For the search engine it returns true, so ListPreference stores the
         * new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if ((preference instanceof ConfirmPreference) && preference.getKey().equals(getString(R.string.key_clear_cache))) {
                if (value instanceof Boolean) {
                    boolean bool = (Boolean) value;
                    if (bool) {
                        // データを全て削除。
                        clearAllData();
                    }
                }
            } else if ((preference instanceof ListPreference) && preference.getKey().equals(getString(R.string.key_search_engine))) {
                // 検索エンジンが変更された場合。
                // キーを表示に置き換え。
                String newKey = (String) value;

                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for an unknown value; the summary is then left
                // unchanged, but the value is still accepted.
                int index = listPreference.findIndexOfValue(newKey);
                if (index >= 0) {
                    CharSequence entry = listPreference.getEntries()[index];
                    preference.setSummary(String.format(Locale.getDefault(), "%s (%s)", entry, newKey));
                }

                return true;
            }
            return false;
        }
    }

    /**
     * The fragment is added only on a fresh start, with its class name as tag. After recreation
     * the restored fragment is found under the same tag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SSBLog.d();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                    new Fragment_MainPreference(), Fragment_MainPreference.class.getSimpleName()).commit();
        }
    }

    /**
     * Calls to startActivity(Intent) here become requests with code 2, which onActivityResult uses
     * to refresh the summaries.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivityForResult(intent, 2);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up sets RESULT_CODE_REMOVE_ALL_DATA only when the fragment reports a wipe; otherwise it
        // finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            // resultCodeを設定してセッティング画面を閉じる
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(Fragment_MainPreference.class.getSimpleName());
            if ((fragment instanceof Fragment_MainPreference) && Fragment_MainPreference.isCacheCleared((Fragment_MainPreference)fragment)) {
                // キャッシュのクリアを実行したなら、リザルトを設定する。
                setResult(SSBConst.RESULT_CODE_REMOVE_ALL_DATA);
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from a screen opened through startActivity, the summaries are re-read so a
        // changed lock way shows as valid or invalid.
        if (requestCode == 2) {
            new LockSharedPreferences(Activity_MainPreference.this).getLockWay();

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(Fragment_MainPreference.class.getSimpleName());
            if ((fragment instanceof Fragment_MainPreference)) {
                Fragment_MainPreference.refreshSummaries((Fragment_MainPreference)fragment);
            }
        }
    }

    /**
     * Back only sets the result and returns false; unlike Up, it does not call finish here.
     */
    @Override
    public boolean backPressed() {
        // キャッシュのクリアを実行したなら、resultCodeを設定する。
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(Fragment_MainPreference.class.getSimpleName());
        if ((fragment instanceof Fragment_MainPreference) && Fragment_MainPreference.isCacheCleared((Fragment_MainPreference)fragment)) {
            setResult(SSBConst.RESULT_CODE_REMOVE_ALL_DATA);
        }

        return false;
    }

    @Override
    public boolean logout() {
        // do nothing
        return false;
    }
}
