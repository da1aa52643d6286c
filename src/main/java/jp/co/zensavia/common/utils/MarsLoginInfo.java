/*
 * A Gson model of the login response, made of a ticket object holding a code and expiry text, and
 * user details nested under user.general. toString turns the object back into JSON with Gson, and
 * Ticket.getExpired converts the expiry text into a Date.
 */
package jp.co.zensavia.common.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Class MarsLoginInfo
 * MARS ログイン時に返却されるログイン情報
 */
public class MarsLoginInfo {

    /** ticket */
    @SerializedName("ticket")
    public Ticket ticket;

    /** The m user. */
    @SerializedName("user")
    public User mUser;

    /**
     * エンドポイントから{@link Gson}経由で取得したチケットを返す。
     * @return チケット
     */
    public Ticket getTicket() {
        return ticket;
    }

    @Override
    public String toString() {
        // Gson writes the SerializedName keys, so the output uses ticket and user as in the
        // response, and by its default settings null fields are left out.
        return new Gson().toJson(this);
    }

    /**
     * チケット情報を格納するクラス。
     */
    public static class Ticket {

        /** code */
        @SerializedName("code")
        public String code;

        /** expired */
        @SerializedName("expired")
        public String expired;

        /**
         * コンストラクタ。
         *
         * @param code    コード
         * @param expired 有効期限
         */
        public Ticket(String code, String expired) {
            this.code = code;
            this.expired = expired;
        }

        /**
         * コードを取得。
         *
         * @return コード
         */
        public String getCode() {
            return code;
        }

        /**
         * 有効期限を取得。
         *
         * @return 有効期限
         */
        public Date getExpired() {
            try {
                // Parses with minute precision in the device's default locale and time zone: a
                // four-digit year, two-digit month and day, then a 24-hour hour and minute. Text
                // in any other form makes parse throw ParseException, which is printed, and null
                // is returned.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                return format.parse(expired);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class User {

        @SerializedName("general")
        public General mGeneral;

        @SuppressWarnings("unused")
        public class General {

            @SerializedName("account")
            public String account;

            @SerializedName("cn")
            public String cn;

            @SerializedName("desc")
            public String desc;

            @SerializedName("email")
            public String email;

            @SerializedName("givenName")
            public String givenName;

            /**
             * An absent role key leaves the field at 0.
             */
            @SerializedName("role")
            public int role;

            @SerializedName("sn")
            public String sn;

            @SerializedName("upn")
            public String upn;


            public String getmAccount() {
                return account;
            }

            public String getmCN() {
                return cn;
            }

            public String getmDesc() {
                return desc;
            }

            public String getmEmail() {
                return email;
            }

            public String getmGivenName() {
                return givenName;
            }

            public int getmRole() {
                return role;
            }

            public String getmSN() {
                return sn;
            }

            public String getmUPN() {
                return upn;
            }
        }
    }
}
