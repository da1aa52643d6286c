/*
 * Stores a string-to-string map of HTTP authentication info as Gson JSON under one key in the
 * default shared preferences.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class HttpAuthSharedPreferences {
    public static final String KEY_HTTP_AUTH_INFO  = "httpAuthInfo";
    public final ComplexPreference complexPreference;
    public HttpAuthSharedPreferences(Context context) {
        this.complexPreference = new ComplexPreference(context);
    }
    public void saveAuthInfo(Map<String, String> authInfo) {
        complexPreference.writeObject(KEY_HTTP_AUTH_INFO, authInfo);
    }
    public Map<String, String> getAuthInfo() {
        // Returns null, not an empty map, when nothing is saved or the JSON does not parse.
        return complexPreference.readObjectByType(
                KEY_HTTP_AUTH_INFO, new TypeToken<Map<String, String>>(){}.getType()
        );
    }
    public void removeAuthInfo(){
        complexPreference.remove(KEY_HTTP_AUTH_INFO);
    }
}
