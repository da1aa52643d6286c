/*
 * Holds one stored entry that Gson reads from JSON through the @SerializedName keys and that can
 * be passed through an Android Parcel. The outer PassItem carries an id, a type and a version and
 * wraps one nested Form_v1 record, which holds the URL, the element and input strings, two int
 * flag fields and a button type. Each class writes its fields to a Parcel in a fixed order that
 * its Parcel constructor reads back in the same order, so the two sides must change together. The
 * password text is only produced by getInputPassword, which needs a Context.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import jp.co.zensavia.common.preferences.CommonSharedPreferences;

public class PassItem implements Parcelable {
    /**
     * Single-bit masks (1, 2, 4, 8, 16, 32) that can be OR'ed into one int and tested one by one
     * with a bitwise AND.
     */
    public static final int USE_SETTING = 0x0001;
    public static final int AFTER_INPUT_RUN = 0x0002;
    public static final int IS_EXECUTE_LEFT_MATCH = 0x0004;
    public static final int SEARCH_ATTR_NAME = 0x0008;
    public static final int IS_EXECUTE_RIGHT_CLICK = 0x0010;
    public static final int SAME_NAME_INPUT_ALL = 0x0020;
    /**
     * Plain numbered values 0 to 3 rather than bits, so a field holds exactly one of them;
     * combining them would be ambiguous, since 1 | 2 gives 3, which is BTNTYPE_ANCHOR.
     */
    public static final int BTNTYPE_INPUTBTN = 0x00000000;
    public static final int BTNTYPE_INPUTIMG = 0x00000001;
    public static final int BTNTYPE_IMG = 0x00000002;
    public static final int BTNTYPE_ANCHOR = 0x00000003;

    /**
     * Version 1 of the form record; the JSON key of its field in PassItem is FORM_V1.
     */
    public static class Form_v1 implements Parcelable {
        @SerializedName ("Name")
        public String name;
        @SerializedName ("URL")
        public String url;
        @SerializedName ("ELEMENT_ACCOUNT")
        public String elementAccount;
        @SerializedName ("ELEMENT_PASSWORD")
        public String elementPassword;
        @SerializedName ("INPUT_ACCOUNT")
        public String inputAccount;
        @SerializedName ("INPUT_PASSWORD")
        public String inputPassword;
        @SerializedName ("SETTING_FLAG")
        public int settingFlag;
        @SerializedName ("CONTROL_FLAG")
        public int controlFlag;
        @SerializedName ("ELEM_BTN_TYPE")
        public int elementButtonType;
        @SerializedName ("ELEMENT_BUTTON")
        public String elementButton;

        public String getName(){
            return name;
        }

        public String getURL(){
            return url;
        }

        public int getSettingFlag(){
            return settingFlag;
        }

        public String getElementAccount(){
            return elementAccount;
        }

        public String getElementPassword(){
            return elementPassword;
        }

        public String getInputAccount(){
            return inputAccount;
        }

        /**
         * Reads the account from CommonSharedPreferences and passes it with the stored
         * inputPassword to AESUtil.decrypt, so the result depends on the account currently saved
         * in the preferences on this device.
         */
        public String getInputPassword(Context context){
            String account;
            CommonSharedPreferences pref = new CommonSharedPreferences(context);
            account = pref.getAccount();
            return AESUtil.decrypt(account, inputPassword);
        }

        public int getControlFlag() {
            return controlFlag;
        }

        public int getElementButtonType() {
            return elementButtonType;
        }

        public String getElementButton() {
            return elementButton;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null string is written as "" and read back as null, so a field holding "" also
            // comes back null after a round trip.
            dest.writeString(name != null ? name : "");
            dest.writeString(url != null ? url : "");
            dest.writeString(elementAccount != null ? elementAccount : "");
            dest.writeString(elementPassword != null ? elementPassword : "");
            // elementButton is written before the input fields, not in declaration order; the
            // Parcel constructor follows this write order, and the two must stay in step or values
            // shift into the wrong fields.
            dest.writeString(elementButton != null ? elementButton : "");
            dest.writeString(inputAccount != null ? inputAccount : "");
            dest.writeString(inputPassword != null ? inputPassword : "");
            dest.writeInt(settingFlag);
            dest.writeInt(controlFlag);
            dest.writeInt(elementButtonType);
        }

        /**
         * Reads the seven strings, then the three ints, in exactly the order writeToParcel wrote
         * them.
         */
        public Form_v1(Parcel source) {
            String tmp;
            tmp = source.readString();
            name = tmp.isEmpty() ? null : tmp;
            tmp = source.readString();
            url = tmp.isEmpty() ? null : tmp;
            tmp = source.readString();
            elementAccount = tmp.isEmpty() ? null : tmp;
            tmp = source.readString();
            elementPassword = tmp.isEmpty() ? null : tmp;
            tmp = source.readString();
            elementButton = tmp.isEmpty() ? null : tmp;
            tmp = source.readString();
            inputAccount = tmp.isEmpty() ? null : tmp;
            tmp = source.readString();
            inputPassword = tmp.isEmpty() ? null : tmp;
            // The ints are written as is, so a flag value of 0 survives the round trip unchanged,
            // unlike the strings.
            settingFlag = source.readInt();
            controlFlag = source.readInt();
            elementButtonType = source.readInt();
        }

        public static final Parcelable.Creator<Form_v1> CREATOR = new Parcelable.Creator<Form_v1>() {
            @Override
            public Form_v1 createFromParcel(Parcel source) {
                return new Form_v1(source);
            }

            @Override
            public Form_v1[] newArray(int size) {
                return new Form_v1[size];
            }
        };
    }

    @SerializedName ("Id")
    public int id;
    @SerializedName ("Type")
    public String type;
    @SerializedName ("Version")
    public int version;
    @SerializedName ("FORM_V1")
    public Form_v1 form_v1;

    public int getId(){
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type != null ? type : "");
        dest.writeInt(id);
        dest.writeInt(version);
        // writeParcelable also writes the class name, so readParcelable can rebuild the nested
        // Form_v1 or a null.
        dest.writeParcelable(form_v1, flags);
    }

    public PassItem(Parcel source) {
        String tmp = source.readString();
        type = tmp.isEmpty() ? null : tmp;
        id = source.readInt();
        version = source.readInt();
        // Uses Form_v1's class loader so the nested class name written above can be resolved.
        form_v1 = source.readParcelable(Form_v1.class.getClassLoader());
    }

    public static final Parcelable.Creator<PassItem> CREATOR = new Parcelable.Creator<PassItem>() {
        @Override
        public PassItem createFromParcel(Parcel source) {
            return new PassItem(source);
        }

        @Override
        public PassItem[] newArray(int size) {
            return new PassItem[size];
        }
    };
}
