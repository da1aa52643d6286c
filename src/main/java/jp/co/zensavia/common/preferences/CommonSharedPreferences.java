/*
 * Typed getters and setters over the default shared preferences for display and search settings,
 * tab restore, SSG state, server port and TLS, stored credentials and login timing. Most values go
 * straight through preferences. Tab-restore items go through complexPreference as Gson JSON, which
 * writes to the same default file, so both share one key space. Keys for user-facing settings are
 * resolved from string resources in the constructor, while the others are literal strings. Each
 * getter supplies its own default for a missing key, and setters use apply, so disk writes are
 * asynchronous.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGInfoItem;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.common.ssg.SSGSocket;
import jp.co.zensavia.common.utils.AESUtil;
import jp.co.zensavia.common.utils.RestoreTabItem;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * アプリで共通に使用するSharedPreferences
 */
public class CommonSharedPreferences {
    /**
     * Highest valid TCP port; setMarsPort rejects anything above it or below 1.
     */
    public static final int MAX_PORT_NUM = 65535;

    public final SharedPreferences preferences;
    public final ComplexPreference complexPreference;
    public final String displayContentKey;
    public final String searchEngineKey;
    public final String skipPromoKey;
    public final String restoreTabsKey;
    public final String lockToolBarKey;
    public final String uaStringKey;
    public final String openSameTabKey;
    public final String specifyDomainKey;
    public final String domainListKey;

    public CommonSharedPreferences(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        complexPreference = new ComplexPreference(context);
        displayContentKey = context.getString(R.string.key_display_content);
        searchEngineKey = context.getString(R.string.key_search_engine);
        skipPromoKey = context.getString(R.string.key_skip_promo);
        restoreTabsKey = context.getString(R.string.key_restore_tabs);
        lockToolBarKey = context.getString(R.string.key_lock_toolBar);
        uaStringKey = context.getString(R.string.key_ua_string);
        openSameTabKey = context.getString(R.string.key_open_same_tab);
        specifyDomainKey = context.getString(R.string.key_specify_domain);
        domainListKey = context.getString(R.string.key_domain_list);
    }

    public enum DISPLAY_CONTENT_TYPE {
        BROWSER_AND_VIEWER,
        VIEWER_ONLY
    }
    public DISPLAY_CONTENT_TYPE getDisplayContentType() {
        // Stored as a string. "1" selects VIEWER_ONLY, and any other number, including the default
        // "0", selects BROWSER_AND_VIEWER.
        int value = Integer.valueOf(preferences.getString(displayContentKey, "0"));
        if (value == 1) {
            return DISPLAY_CONTENT_TYPE.VIEWER_ONLY;
        } else {
            return DISPLAY_CONTENT_TYPE.BROWSER_AND_VIEWER;
        }
    }

    public boolean getSkipPromo(){
        return preferences.getBoolean(skipPromoKey, true);
    }

    public String getSearchEngine() {
        final String suffixURL = "/search?q=";

        CharSequence[] engineList = SearchEngineEntry.getEntryValues();
        String engineName;
        String selectedEngine = preferences.getString(searchEngineKey, engineList[0].toString());
        if (selectedEngine.equals(engineList[1]))
            engineName = "https://search." + selectedEngine + "/search?ei=UTF-8&p=";
        else
            engineName = "https://www." + selectedEngine + suffixURL;

        return engineName;
    }
    public void setSearchEngine(String url) {
        if (url == null) return;

        CharSequence[] engineList = SearchEngineEntry.getEntryValues();
        for (CharSequence engine : engineList) {
            // Matches by the part before the first dot, e.g. "example.com" gives "example". The
            // first entry whose part occurs in the lowercased url is stored, and no match leaves
            // the setting as it was.
            String engineName = engine.toString()
                    .substring(0, engine.toString()
                    .indexOf('.'));
            if (url.toLowerCase().contains(engineName)) {
                preferences.edit()
                        .putString(searchEngineKey, engine.toString())
                        .apply();
                break;
            }
        }
    }

    /**
     * List and position are serialized together into one Gson JSON string under a single key, so
     * they are saved and cleared as a pair.
     */
    public class PrevSSGInfoState {
        public List<SSGInfoItem> infoItems;
        public int position;
    }
    public void setPrevSSGInfoList(List<SSGInfoItem> list, int pos) {
        // A null list writes nothing and leaves any previous state in place; removePrevSSGInfoList
        // is what clears it.
        if (list != null) {
            PrevSSGInfoState state = new PrevSSGInfoState();
            state.infoItems = list;
            state.position = pos;

            preferences.edit()
                    .putString("prev_ssgInfoLists", new Gson().toJson(state))
                    .apply();
        }
    }
    public void removePrevSSGInfoList() {
        preferences.edit()
                .remove("prev_ssgInfoLists")
                .apply();
    }

    @Nullable
    public List<SSGInfoItem> getPrevSSGInfoList() {
        String str = preferences.getString("prev_ssgInfoLists", null);
        if (str == null) return null;

        PrevSSGInfoState state = new Gson().fromJson(str, PrevSSGInfoState.class);
        return (state != null) ? state.infoItems : null;
    }

    public int getPrevSSGInfoListPos() {
        String str = preferences.getString("prev_ssgInfoLists", null);
        if (str == null) return 0;

        // Parses the whole saved state again just for the position, returning 0 when none is
        // saved.
        PrevSSGInfoState state = new Gson().fromJson(str, PrevSSGInfoState.class);
        return (state != null) ? state.position : 0;
    }

    public void setSelectedTabPosition(int pos) {
        preferences.edit().putInt("selsectedTabPosition", pos)
                .apply();
    }
    public int getSelectedTabPosition() {
        // -1 means no tab position has been saved.
        return preferences.getInt("selsectedTabPosition", -1);
    }
    public void setRestoreTabItems(List<RestoreTabItem> items) {
        SSBLog.d("items(%d)", (items == null ? 0 : items.size()));
        // A null or empty list clears both the items and the selected tab position.
        // getRestoreTabItems then returns an empty list and getSelectedTabPosition returns -1.
        if (items == null || items.isEmpty()) {
            preferences
                    .edit()
                    .remove("loadingUrls_atTab")
                    .remove("selsectedTabPosition")
                    .apply();
        } else {
            complexPreference.writeObject("loadingUrls_atTab", items);
        }
    }
    public void removeRestoreTabItemsAt(int index){
        List<RestoreTabItem> items = getRestoreTabItems();
        // Removing the only item passes null, which clears the tab position too; with three items
        // and index 1, two are saved. An index at or past the end removes nothing, but the list is
        // still written back.
        if(items.size() == 1 && index == 0 ) items = null;
        else if(items.size() > index){
            items.remove(index);
        }
        setRestoreTabItems(items);
    }
    public List<RestoreTabItem> getRestoreTabItems(){
        List<RestoreTabItem> restoreTabItems = complexPreference.readObjectByType(
                "loadingUrls_atTab", new TypeToken<List<RestoreTabItem>>(){}.getType()
        );
        return restoreTabItems == null
                ? new ArrayList<RestoreTabItem>()
                : restoreTabItems;
    }
    public boolean isRestoreTabs(){
        return preferences.getBoolean(restoreTabsKey, false);
    }
    public boolean isLockToolBar() {
        return preferences.getBoolean(lockToolBarKey, false);
    }

    private static final String KEY_APPLICATION_STATUS = "applicationStatus";
    public void setApplicationStatus(Application_SSB.AppStatus status) {
        // Stored by its string form and read back with valueOf, so an unset status reads as null.
        preferences.edit().putString(KEY_APPLICATION_STATUS, status.toString()).apply();
    }
    public Application_SSB.AppStatus getApplicationStatus() {
        final String status = preferences.getString(KEY_APPLICATION_STATUS, null);
        return status != null
                ? Application_SSB.AppStatus.valueOf(status)
                : null;
    }
    public Map<String, String> getPreferenceStringList() {
        // Snapshot of the user-facing settings as strings keyed by their resource keys, using the
        // same defaults as the individual getters.
        final Map<String, String> prefList = new HashMap<>();
        prefList.put( displayContentKey, preferences.getString(displayContentKey, "0") );
        prefList.put( skipPromoKey, getSkipPromo() ? "true" : "false" );
        prefList.put( searchEngineKey, preferences.getString(searchEngineKey, SearchEngineEntry.getEntryValues()[0].toString()) );
        prefList.put( uaStringKey, Integer.toString(getUAStringType()) );
        prefList.put( openSameTabKey, getOpenSameTab() ? "true" : "false" );
        prefList.put( specifyDomainKey, getSpecifyDomain() ? "true" : "false" );
        prefList.put( restoreTabsKey,  isRestoreTabs() ? "true" : "false");
        prefList.put( lockToolBarKey, isLockToolBar() ? "true" : "false");

        return prefList;
    }

    public int getUAStringType() {
        return Integer.parseInt(preferences.getString(uaStringKey, "0"));
    }

    public boolean setMarsPort(int port) {
        // Out-of-range values such as 0 or 70000 return false and leave the stored port unchanged.
        if (port < 1 || port > MAX_PORT_NUM) return false;

        preferences.edit().putInt("mars_port", port).apply();
        return true;
    }

    public void clearMarsPort() {
        preferences.edit().remove("mars_port").apply();
    }

    public int getMarsPort() {
        // -1 when no port has been saved.
        return preferences.getInt("mars_port", -1);
    }

    public boolean getOpenSameTab() {
        return preferences.getBoolean(openSameTabKey, false);
    }
    public boolean getSpecifyDomain() {
        return preferences.getBoolean(specifyDomainKey, false);
    }
    public List<String> getDomains() {
        List<String> list = new ArrayList<>();
        String strList = preferences.getString(domainListKey, null);
        // Stored as a JSON array string. On a JSONException the entries read so far are returned,
        // which is an empty list if the text itself fails to parse.
        if (strList != null) {
                try {
                    JSONArray ary = new JSONArray(strList);
                    for (int i = 0; i < ary.length(); ++i) {
                        list.add(ary.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return list;
    }

    public void setDomains(List<String> list) {
        // Null or empty removes the key, which getDomains reads back as an empty list.
        if (list == null || list.isEmpty()) {
            preferences.edit().remove(domainListKey).apply();
        } else {
            JSONArray ary = new JSONArray();
            for (String item: list) {
                ary.put(item);
            }
            preferences.edit().putString(domainListKey, ary.toString()).apply();
        }
    }
    public String getLastSSGError() {
        return preferences.getString("lastSSGError", null);
    }

    public boolean setLastSSGError(SSGSocket.SSG_SOCKET_ERROR error) {
        // Stores the enum's string form, which getLastSSGError returns as is; the result is always
        // true.
        String errString = error.toString();
        preferences.edit().putString("lastSSGError", errString).apply();
        return true;
    }

    public void clearLastSSGError() {
        preferences.edit().remove("lastSSGError").apply();
    }

    public final boolean saveSsgTimeoutValue(Integer timeout) {
        // A null timeout writes nothing, so setSsgTimeout keeps the previously saved value when
        // the policy yields no timeout.
        if (timeout == null) return false;
        preferences.edit().putInt("ssg_timeout", timeout).apply();
        return true;
    }
    public void setSsgTimeout(SSGPolicy policy) {
        final Integer timeout = SSGPolicyUtil.getTimeout(policy);
        saveSsgTimeoutValue(timeout);
    }
    public int getSsgTimeout() {
        // Defaults to 10 when no timeout has been saved or after clearSsgTimeout.
        return  preferences.getInt("ssg_timeout", 10);
    }
    public void clearSsgTimeout() {
        preferences.edit().remove("ssg_timeout").apply();
    }
    public void setUnActiveTime(Long date) {
    SharedPreferences.Editor editor = preferences.edit();
        // Null removes the key instead of storing a sentinel.
        if(date == null){
            editor.remove("un_active_time");
        }else {
            editor.putLong("un_active_time", date);
        }
        editor.apply();
    }
    public Long getUnActiveTime(){
        Long timeout = preferences.getLong("un_active_time", -1);
        // Unset reads as -1, and any stored value of 0 or below is reported as null.
        return timeout > 0 ? timeout : null;
    }

    public void setIgnoreVerify(boolean bIgnore) {
    preferences.edit().putBoolean("ignore_verify", bIgnore).apply();
    }
    public boolean isIgnoreVerify() {
        return preferences.getBoolean("ignore_verify", false);
    }

    public void setRequestedPermission(String permission) {
        // Copies the set first because the instance returned by getStringSet must not be modified.
        // It writes only when the permission is new.
        Set<String> requestedPermissions = new HashSet<>(preferences.getStringSet("requestedPermissions", new HashSet<>()));
        if (!requestedPermissions.contains(permission)) {
            requestedPermissions.add(permission);
            preferences.edit().putStringSet("requestedPermissions", requestedPermissions).apply();
        }
    }
    public boolean isRequestedPermission(String permission) {
        Set<String> requestedPermissions = preferences.getStringSet("requestedPermissions", new HashSet<>());
        return requestedPermissions.contains(permission);
    }
    public void setMarsTls(boolean bTls) {
        preferences.edit().putBoolean("mars_tls", bTls).apply();
    }
    public void clearMarsTls() {
        preferences.edit().remove("mars_tls").apply();
    }
    public boolean useTLS() {
        return preferences.getBoolean("mars_tls", false);
    }

    public void setAccountPassword(String account, String passowrd) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_account", account);
        // Stored as AESUtil.encrypt output with the account as first argument. getPassword passes
        // the stored account back, so account and password are saved and cleared together.
        editor.putString("user_password", AESUtil.encrypt(account,passowrd));
        editor.apply();
    }
    public String getAccount() {
        return preferences.getString("user_account", null);
    }
    public String getPassword() {
        return AESUtil.decrypt(getAccount(),preferences.getString("user_password", null));
    }
    public void clearAccountPassword() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_account");
        editor.remove("user_password");
        editor.apply();
    }
    public void saveLoginDate() {
        preferences.edit()
                .putLong("last_loginDate", new Date().getTime())
                .apply();
    }
    public int getLoginElapsedDays() {
        long lastLoginDate =  preferences.getLong("last_loginDate", 0);
        if (lastLoginDate == 0) return 0;

        // Whole days since saveLoginDate: 36 hours is 129600000 ms, which divides down to 1.5 and
        // truncates to 1. A date never saved gives 0, and so does a clock set back, which makes
        // the difference negative.
        final int d = (int)( (new Date().getTime() - lastLoginDate) / 1000 / 60 / 60 / 24);
        return  ( d >= 0 ) ? d : 0;
    }
}
