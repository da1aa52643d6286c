/*
 * Converts objects to JSON and back with Gson, picking a builder configuration from the requested
 * type. QuickAccess.DefaultItem, PersonalSettingInfo and ProfileResponseData get their custom
 * adapters registered; every other type uses a plain Gson. Both methods return null for null input
 * or when Gson throws JsonSyntaxException.
 */
package jp.co.zensavia.common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.common.utils.personalSetting.ServerQuickAccessConverter;
import jp.co.zensavia.common.utils.personalSetting.ServerQuickAccessItem;
import jp.co.zensavia.common.utils.webAPI.ProfileResponseData;
import jp.co.zensavia.common.utils.webAPI.ProfileResponseDeserializer;

public class GsonUtils {
    /**
     * オブジェクトをjsonに変換する。変換に失敗した場合はnullを戻す
     * 
     * @param object json文字列に変換するオブジェクト
     * @param type json文字列に変換するオブジェクトのクラス
     * @return json文字列
     */
    public static String getJsonFromObject(Object object, Type type)
    {
        if (object == null) {
            return null;
        }
        try {
            Gson gson;
            // Types are compared by identity, so only this exact class gets the adapter; a
            // subclass or a generic type falls through to plain Gson.
            if (type == QuickAccess.DefaultItem.class) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(QuickAccess.DefaultItem.class, new QuickAccessDefaultItemConverter())
                        .create();
            } else if (type == PersonalSettingInfo.class) {
                // The adapter is registered for ServerQuickAccessItem, so it applies to those
                // items nested inside the PersonalSettingInfo being serialized.
                gson = new GsonBuilder()
                        .registerTypeAdapter(ServerQuickAccessItem.class, new ServerQuickAccessConverter())
                        .create();
            } else {
                // A new Gson is built on every call; nothing is cached between calls.
                gson = new Gson();
            }
            String json = gson.toJson(object);
            return json;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * jsonをオブジェクトに変換する。変換に失敗した場合はnullを戻す
     *
     * @param json 変換するjson文字列
     * @param type 変換したオブジェクトのクラス
     * @return 変換後のオブジェクト
     */
    public static <T> T getObjectFromJson(String json, Type type) {
        // Null input short-circuits before any Gson instance is built.
        if (json == null) {
            return null;
        }

        try {
            Gson gson;
            // ProfileResponseData is read by its own deserializer rather than by field reflection.
            if (type == ProfileResponseData.class) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(ProfileResponseData.class, new ProfileResponseDeserializer())
                        .create();
                // The conversion is unchecked. A mismatch between type and T surfaces at the caller
                // as a ClassCastException.
                return gson.fromJson(json, type);
            } else if (type == PersonalSettingInfo.class) {
                // Mirrors the serializing side, so PersonalSettingInfo converts with the same item
                // converter in both directions.
                gson = new GsonBuilder()
                        .registerTypeAdapter(ServerQuickAccessItem.class, new ServerQuickAccessConverter())
                        .create();
                return gson.fromJson(json, type);
            } else {
                gson = new Gson();
                return gson.fromJson(json, type);
            }
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
