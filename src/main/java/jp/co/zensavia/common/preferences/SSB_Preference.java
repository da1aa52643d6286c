/*
 * Holds shared preference constants: type codes 0 to 3 for typed values, the name "dl" for the
 * download preference file, and a helper that builds the default preference file name from the
 * package name.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;

public class SSB_Preference {

    /**
     * 型付きのプリファレンスにおける：<link> Integer型の指定 </link>
     */
    public static final int TYPE_INT = 0;

    /**
     * 型付きのプリファレンスにおける：<link>String型の指定</link>
     */
    public static final int TYPE_STRING = 1;

    /**
     * 型付きのプリファレンスにおける：<link> Boolean型の指定 </link>
     */
    public static final int TYPE_BOOLEAN = 2;

    /**
     * 型付きのプリファレンスにおける：<link>Long型の指定</link>
     */
    public static final int TYPE_LONG = 3;

    /**
     * ダウンロードプリファレンスファイル名
     */
    public static final String PREFERENCE_DL_NAME = "dl";

    /**
     * プリファレンスファイルの名前を返します。
     *
     * @param context {@link android.content.Context#getPackageName()}を利用します
     * @return プリファレンスファイル名
     */
    public static String getPreferenceName(Context context) {
        // For example, a package "com.example.app" gives "com.example.app_preferences".
        return context.getPackageName() + "_preferences";
    }
}
