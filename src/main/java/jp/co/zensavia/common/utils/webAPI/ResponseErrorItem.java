/*
 * One server error entry, holding its message and numeric reason code, filled by Gson.
 */
package jp.co.zensavia.common.utils.webAPI;

import com.google.gson.annotations.SerializedName;

public class ResponseErrorItem {

    @SerializedName("message")
    public String message;
    @SerializedName("reason")
    public int reason;

    public String getMessage() {
        return this.message;
    }
    public int getReason() {return this.reason;}

}
