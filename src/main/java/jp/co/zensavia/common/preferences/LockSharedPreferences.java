/*
 * Stores the app's screen-lock settings in the default SharedPreferences: the lock way, an
 * encrypted PIN, pattern and password, the failure counter and its limit, and the
 * pattern-visibility, vibration and fingerprint flags. Five key names come from string resources
 * and are resolved once in the constructor, while the others are string literals used directly in
 * the methods. Secrets are passed through AESUtil together with the current "user_account" value,
 * so the same value must be in place when a secret is written and when it is read back. Every
 * write goes through apply(), which updates memory at once and writes to disk later.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.AESUtil;
import jp.co.zensavia.securebrowserpro.R;

/**
 * <p>
 * SecureBrowserのアプリ側から使用するプリファレンス管理クラスです
 * </p>
 */
public class LockSharedPreferences {

    /**
     * Public, so other code can read or change the same store directly, bypassing the checks in
     * these methods.
     */
    public final SharedPreferences prefs;

    /**
     * Each key field holds a name resolved from a string resource, and getPreferenceStringList
     * uses these names as its map keys.
     */
    public final String clearDataKey;

    public final String visiblePatternKey;

    public final String lockWayKey;

    public final String vibrationKey;

    public final String fingerprintKey;

    public LockSharedPreferences(final Context context) {
        this.prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        this.clearDataKey = context.getString(R.string.key_clear_data);
        this.visiblePatternKey = context.getString(R.string.key_visible_pattern);
        this.lockWayKey = context.getString(R.string.key_screen_lock_way);
        this.vibrationKey = context.getString(R.string.key_use_vibration);
        this.fingerprintKey = context.getString(R.string.key_use_fingerprint);
    }

    /**
     * すべてのデーターをクリアします
     */
    public void clearAll() {
        // The lock way is stored as NONE's id 0 in its own apply() rather than removed, and the
        // vibration setting is left in place.
        this.setLockWay(LockSharedPreferences.LOCK_WAY.NONE);

        // All removals are grouped in one editor, so they are applied together.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(this.clearDataKey);
        editor.remove("unLock_failedCount");
        editor.remove("unLock_failedMaxCount");
        editor.remove("pass_code");
        editor.remove("pattern");
        editor.remove("lockPassword");
        editor.remove(this.visiblePatternKey);
        editor.remove("passwordMinLength");
        editor.remove("passwordComplexity");
        editor.remove(this.fingerprintKey);
        editor.apply();
    }

    /**
     * 認証失敗回数をクリアします
     */
    public void clearFailedCount() {
        prefs.edit().remove("unLock_failedCount").apply();
    }

    /**
     * SecureBrowserのパスコードデーターをクリアします
     */
    public void clearPassCodeAllData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pass_code");
        editor.remove("unLock_failedCount");
        editor.apply();
    }

    /**
     * SecureBrowserのパスワードデーターをクリアします
     */
    public void clearPasswordAllData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("lockPassword");
        editor.remove("unLock_failedCount");
        editor.apply();
    }

    /**
     * SecureBrowserのパターンデーターをクリアします
     */
    public void clearPatternAllData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pattern");
        editor.remove(this.visiblePatternKey);
        editor.remove("unLock_failedCount");
        editor.apply();
    }

    /**
     * アプリの保持しているデーターのデフォルト値または保存値を返します
     */
    public Map<String, String> getPreferenceStringList() {
        Map<String, String> preferenceMap = new HashMap<>();
        // Missing keys report their defaults, so an empty store still gives five entries, with the
        // visible pattern and vibration flags both reported as "true".
        preferenceMap.put(this.clearDataKey, this.isFailedClear() ? "true" : "false");
        preferenceMap.put(this.visiblePatternKey, this.isPatternVisible() ? "true" : "false");
        // Reads the lock way through getLockWay, which also handles a value stored as a String.
        preferenceMap.put(this.lockWayKey, Integer.toString(this.getLockWay().getId()));
        preferenceMap.put(this.vibrationKey, this.getUseVibration() ? "true" : "false");
        preferenceMap.put(fingerprintKey, this.isUseFingerPrint() ? "true" : "false");
        return preferenceMap;
    }

    /**
     * 最小パスワード長があるかどうかを返します
     * 
     * @return 最小パスワード長がない場合は<code>false</code>を返します
     */
    public boolean hasPasswordMinLength() {
        return prefs.contains("passwordMinLength");
    }

    /**
     * パスワードの複雑性チェックが有効かどうかを返します
     * 
     * @return 有効な場合は<code>true</code>を返します
     */
    public boolean isPasswordComplexity() {
        return prefs.getBoolean("passwordComplexity", false);
    }

    /**
     * パターンが表示されるかを返します。<br>
     * 
     * @return パターンを表示する場合は<code>true</code>を返します
     */
    public boolean isPatternVisible() {
        return prefs.getBoolean(this.visiblePatternKey, true);
    }

    /**
     * 指紋認証を利用するかどうかを返します。<br>
     * 
     * @return 指紋認証を利用する場合は<code>true</code>を返します
     */
    public boolean isUseFingerPrint() {
        return prefs.getBoolean(this.fingerprintKey, false);
    }

    /**
     * パターン表示設定をクリアします
     */
    public void removePatternVisible() {
        prefs.edit().remove(this.visiblePatternKey).apply();
    }

    public void removeUseFingerPrint() {
        this.prefs.edit().remove(this.fingerprintKey).apply();
    }

    /**
     * 認証が{@link #getFailedMax()}を超えたらデータクリアするかどうかを有効にします
     * 
     * @param enabled 有効にする場合は<code>true</code>
     */
    public void setFailedClearEnabled(final boolean enabled) {
        // Returns early when nothing changes. As a result, disabling while the flag is already
        // false does not reset the failure count.
        if (enabled == this.isFailedClear()) {
            return;
        }

        if (enabled) {
            prefs.edit().putBoolean(this.clearDataKey, true).apply();
        } else {
            // Disabling removes the key instead of storing false, which isFailedClear reads as
            // false. The failure count is reset at the same time.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(this.clearDataKey);
            editor.remove("unLock_failedCount");
            editor.apply();
        }
    }

    /**
     * 最大失敗回数を設定します
     * 
     * @param max 最大失敗回数
     */
    public void setFailedMax(int max) {
        // The value is stored as given, even zero or a negative number. For example, 0 stores 0
        // and disables clearing, while 5 stores 5 and enables it. A value of 10 with no stored key
        // writes nothing, because the default already reads as 10.
        if (max != this.getFailedMax()) {
            prefs.edit().putInt("unLock_failedMaxCount", max).apply();
        }

        if (max <= 0) {// 値が0の場合は明示的にfalseに設定
            this.setFailedClearEnabled(false);
        } else {
            this.setFailedClearEnabled(true);
        }
    }

    /**
     * 最大失敗回数を返します
     */
    public int getFailedMax() {
        // Returns 10 while no limit has been stored.
        return prefs.getInt("unLock_failedMaxCount", 10);
    }

    /**
     * 認証失敗回数を返します
     */
    public int getFailedCount() {
        return prefs.getInt("unLock_failedCount", 0);
    }

    /**
     * 認証失敗回数を設定します
     * 
     * @param count 失敗回数
     */
    public void setFailedCount(int count) {
        // Since the default is 0, setting 0 when no count is stored writes nothing.
        if (count == this.getFailedCount()) {
            return;
        }
        prefs.edit().putInt("unLock_failedCount", count).apply();
    }

    /**
     * 認証が{@link #getFailedMax()}を超えたら、データクリアするかどうかを判断します
     * 
     * @return データクリアする場合は<code>true</code>を返します
     */
    public boolean isFailedClear() {
        return prefs.getBoolean(this.clearDataKey, false);
    }

    /**
     * ロック方式の取得
     * 
     * @return ロック方式
     */
    public LockSharedPreferences.LOCK_WAY getLockWay() {
        int id;
        try {
            // If the value was stored as a String, getInt throws ClassCastException and the catch
            // branch reads it as text instead.
            id = prefs.getInt(this.lockWayKey, LockSharedPreferences.LOCK_WAY.NONE.id);
        } catch (Exception e) {
            SSBLog.d(e);
            // 文字列で保存された場合
            String string = prefs.getString(this.lockWayKey, LockSharedPreferences.LOCK_WAY.NONE.toString());
            // The text is compared with each constant's name, such as "PIN". A match rewrites the
            // key as the int id through setLockWay, so later reads take the normal path. Text with
            // no match gives NONE and is left in place.
            id = LockSharedPreferences.LOCK_WAY.NONE.getId();
            for (LockSharedPreferences.LOCK_WAY way : LockSharedPreferences.LOCK_WAY.values()) {
                if (way.toString().equals(string)) {
                    id = way.getId();
                    this.setLockWay(way);
                    break;
                }
            }
        }
        // Maps the stored id back to a constant, and an unknown id such as 7 gives NONE.
        for (LockSharedPreferences.LOCK_WAY way : LockSharedPreferences.LOCK_WAY.values()) {
            if (way.getId() == id) {
                return way;
            }
        }
        return LockSharedPreferences.LOCK_WAY.NONE;
    }

    /**
     * ロック方式を設定します。<br>
     * 
     * @param passwdWay ロック方式
     */
    public void setLockWay(LockSharedPreferences.LOCK_WAY passwdWay) {
        // Persists the numeric id, not the constant's name.
        prefs.edit().putInt(this.lockWayKey, passwdWay.getId()).apply();
    }

    /**
     * パスコードを暗号化して保存します
     */
    public void setPassCode(String passcode) {
        // A null or empty value removes the key instead of encrypting an empty string.
        if (passcode == null || passcode.isEmpty()) {
            prefs.edit().remove("pass_code").apply();
        } else {
            // Uses the same "user_account" lookup as getPassCode, so the two must see the same
            // value for decryption to match.
            String uId = prefs.getString("user_account", null);
            prefs.edit().putString("pass_code", AESUtil.encrypt(uId, passcode)).apply();
        }
    }

    /**
     * バイブレーションを使うかを取得します
     */
    public boolean getUseVibration() {
        return prefs.getBoolean(this.vibrationKey, true);
    }

    /**
     * パスコードを取得します
     */
    public String getPassCode() {
        // Both values are read at call time, and pwd is null when no passcode has been stored.
        String pwd = prefs.getString("pass_code", null);
        String uId = prefs.getString("user_account", null);
        return AESUtil.decrypt(uId, pwd);
    }

    /**
     * パスワードを取得します
     */
    public String getPassword() {
        // Pairs with setPassword, using the same key and the same account value.
        String pwd = prefs.getString("lockPassword", null);
        String uId = prefs.getString("user_account", null);
        return AESUtil.decrypt(uId, pwd);
    }

    /**
     * パターンを設定します
     * @param pattern パターン文字列
     */
    public void setPattern(String pattern) {
        // Follows the same rule as setPassCode: null or empty removes the key, and anything else
        // is stored encrypted.
        if (pattern == null || pattern.isEmpty()) {
            prefs.edit().remove("pattern").apply();
        } else {
            String uId = prefs.getString("user_account", null);
            prefs.edit().putString("pattern", AESUtil.encrypt(uId, pattern)).apply();
        }
    }

    /**
     * パターンを取得します
     */
    public String getPattern() {
        // Pairs with setPattern, using the same key and the same account value.
        String pwd = prefs.getString("pattern", null);
        String uId = prefs.getString("user_account", null);
        return AESUtil.decrypt(uId, pwd);
    }

    /**
     * パターンを表示・非表示を設定します
     * @param visible 表示するなら<code>true</code>
     */
    public void setPatternVisible(boolean visible) {
        // Unlike the failure-clear and complexity flags, false is stored explicitly here instead
        // of removing the key.
        prefs.edit().putBoolean(this.visiblePatternKey, visible).apply();
    }
    
    /**
     * パスワードを設定します。
     * @param password パスワード文字列
     */
    public void setPassword(String password) {
        // Null or empty removes the stored password, and anything else is encrypted with the
        // account value.
        if (password == null || password.isEmpty()) {
            prefs.edit().remove("lockPassword").apply();
        } else {
            String uId = prefs.getString("user_account", null);
            prefs.edit().putString("lockPassword", AESUtil.encrypt(uId, password)).apply();
        }
    }

    /**
     * 指紋認証を有効・無効を設定します
     * 
     * @param use 利用する場合は<code>true</code>
     */
    public void setUseFingerPrint(boolean use) {
        this.prefs.edit().putBoolean(this.fingerprintKey, use).apply();
    }
    
    /**
     * パスワードの複雑性チェックの有効・無効を設定する
     *
     * @param complexity 複雑さ
     */
    public void setPasswordComplexity(boolean complexity) {
        // False removes the key, which isPasswordComplexity then reads as false.
        if (complexity) {
            prefs.edit().putBoolean("passwordComplexity", true).apply();
        } else {
            prefs.edit().remove("passwordComplexity").apply();
        }
    }

    /**
     * パスワードの最小文字数を設定します。6～10以外の値の場合は設定を削除します
     *
     * @param minLenth 最小文字数
     */
    public void setPasswordMinLength(int minLenth) {
        // Accepts 6 to 10 inclusive. For example, 5 or 11 removes the key, after which
        // hasPasswordMinLength returns false and getCodeMinimumLength returns 4.
        if (minLenth < 6 || minLenth > 10) {
            prefs.edit().remove("passwordMinLength").apply();
        } else {
            prefs.edit().putInt("passwordMinLength", minLenth).apply();
        }
    }

    /**
     * 最小パスワード文字数を取得する
     *
     * @return 未設定の場合は4
     */
    public int getCodeMinimumLength() {
        // The default of 4 is below the range that setPasswordMinLength will accept.
        return prefs.getInt("passwordMinLength", 4);
    }

    /**
     * ロック方式
     */
    public enum LOCK_WAY {
        /**
         * 無し
         */
        NONE(0, R.string.none),
        /**
         * パスコード(ピン)
         */
        PIN(1, R.string.passCode),
        /**
         * パターン
         */
        PATTERN(2, R.string.pattern),
        /**
         * パスワード(文字、数字を含む)
         */
        PASSWORD(3, R.string.password);

        /**
         * id is the value persisted by setLockWay and matched by getLockWay, so changing an id
         * breaks the reading of stored settings. titleResId is the string resource used for
         * display.
         */
        public int id;
        public int titleResId;

        private LOCK_WAY(final int id, final int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        /**
         * IDを返します
         *
         * @return ID
         */
        public int getId() {
            return this.id;
        }

        /**
         * タイトルリソースIDを返します
         *
         * @return リソースID
         */
        public int getTitleResId() {
            return this.titleResId;
        }
    }
}
