/*
 * Keeps information for logging in to Mars and a list of pass entries. The login object is written
 * to and read from ComplexPreference under the "mars_general" key. The pass entries are parsed
 * from JSON into a static in-memory list that is shared by all instances and is not persisted
 * here. removeMarsLoginInfo clears both the stored object and the list. The nested PassData, User
 * and Pass classes give Gson the JSON shape: a "user" object holding "Pass", which holds the
 * "PassEntry" array.
 */
package jp.co.zensavia.common.preferences;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.MarsLoginInfo;
import jp.co.zensavia.common.utils.PassItem;

/**
 * <p>
 * MARSリレーションで使用するプリファレンス管理クラスです。<br>
 * </p>
 */
public class MarsPreferences {

    /**
     * getPassEntries hands out this same list, so callers see later changes and can change it
     * themselves.
     */
    public static final List<PassItem> passItems = new ArrayList<>();
    public final ComplexPreference complexPreference;

    public MarsPreferences(final Context context) {
        this.complexPreference = new ComplexPreference(context);
    }

    /**
     * json文字列からパスエントリ情報を保持します。<br>
     *
     * @param jsonString json文字列
     * @return 成功した場合は<code>true</code>を返します
     */
    public static boolean setPassItems(final String jsonString) {
        PassData data = (PassData) GsonUtils.getObjectFromJson(jsonString, PassData.class);
        // The list is cleared before the parsed data is checked, so a failed parse leaves it empty
        // rather than keeping older entries.
        MarsPreferences.passItems.clear();
        if(data == null || data.user == null || data.user.pass == null
                || data.user.pass.passEntries == null) {
            return false;
        } else {
            // The parsed JSON contains user, Pass and the entries; entries are appended in JSON order.
            MarsPreferences.passItems.addAll(data.user.pass.passEntries);
            return true;
        }
    }

    /**
     * 保持しているパスリスト情報をクリアします。<br>
     */
    public static void clearPassEntries() {
        MarsPreferences.passItems.clear();
    }

    /**
     * 保持しているパスリスト情報を返します。<br>
     *
     * @return 登録されたパスリスト情報を返します。
     */
    public static List<PassItem> getPassEntries() {
        return MarsPreferences.passItems;
    }

    /**
     * Marsでログインする際に渡される情報を保持します。<br>
     *
     * @param info Marsでログインする際に渡される情報
     */
    public void setMarsLoginInfo(MarsLoginInfo info) {
        // Overwrites any info already stored under the same key.
        this.complexPreference.writeObject("mars_general", info);
    }

    /**
     * Marsでログインする際に渡される情報を削除します。<br>
     */
    public void removeMarsLoginInfo() {
        this.complexPreference.remove("mars_general");
        MarsPreferences.clearPassEntries();
    }

    /**
     * Marsでログインする際に渡されるチケットコードを返します。<br>
     *
     * @return Marsでログインする際に渡されるチケットコード
     */
    public String getTicketCode() {
        // Returns null when no object is stored under the key.
        MarsLoginInfo info = this.complexPreference.readObject("mars_general", MarsLoginInfo.class);
        if(info == null) {
            return null;
        } else {
            return info.getTicket().getCode();
        }
    }

    /**
     * Marsでログインする際に渡される情報を返します。<br>
     *
     * @return Marsでログインする際に渡される情報
     */
    public MarsLoginInfo getMarsLoginInfo() {
        return this.complexPreference.readObject("mars_general", MarsLoginInfo.class);
    }

    /**
     * Marsのログイン情報を保持しているかを判断します。<br>
     *
     * @return ログイン情報が存在する場合は<code>true</code>を返します
     */
    public boolean isConnected() {
        // Only checks that a stored object exists, not what it contains.
        MarsLoginInfo info = this.getMarsLoginInfo();
        return info != null;
    }

    /**
     * Its "user" field is matched to the JSON by field name, because it has no SerializedName
     * annotation.
     */
    public class PassData {
        private User user;

        private PassData() {}
    }

    public class User {
        /**
         * The JSON key here is capitalised as "Pass", while the field is lower-case.
         */
        @SerializedName("Pass")
        private Pass pass;

        private User() {}
    }

    public class Pass {
        @SerializedName("PassEntry")
        private List<PassItem> passEntries = new ArrayList<>();

        private Pass() {}
    }
}
