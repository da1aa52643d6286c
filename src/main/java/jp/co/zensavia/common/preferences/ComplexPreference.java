/*
 * Stores arbitrary objects as Gson JSON strings, in either the default shared preferences or a
 * named private preferences file chosen at construction. Reads return null both for a missing key
 * and for JSON that does not parse as the requested type. Writes ignore null objects, so remove is
 * the way to delete a key.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class ComplexPreference {
    public final SharedPreferences preferences;
    public Gson gson = new Gson();

    public ComplexPreference(final Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public ComplexPreference(final Context context,final String prefName){
        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    @Nullable
    public <T> T readObject(String key, Class<T> type){
        String serializedObject = preferences.getString(key, null);
        if(serializedObject == null) {
            return null;
        }else{
            try {
                // Generic types such as List<T> need readObjectByType, because a Class cannot
                // carry their element type.
                return gson.fromJson(serializedObject, type);
            } catch (JsonSyntaxException exception) {
                return null;
            }
        }
    }
    @Nullable
    public <T> T readObjectByType(String key, Type type){
        String serializedObject = preferences.getString(key, null);
        if(serializedObject == null) {
            return null;
        }else{
            try {
                return gson.fromJson(serializedObject, type);
            } catch (JsonSyntaxException exception) {
                return null;
            }
        }
    }

    public void writeObject(String key, Object object) {
        if (object == null || key == null || key.isEmpty()) return;
        // apply updates memory at once and writes to disk asynchronously.
        preferences.edit().putString(key, gson.toJson(object)).apply();
    }

    public boolean contains(String key){
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
