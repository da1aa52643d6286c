/*
 * Profile response whose getData returns the profile JSON kept as raw text.
 */
package jp.co.zensavia.common.utils.webAPI;

import com.google.gson.annotations.SerializedName;

import unnamed.BaseResponseData;

public class ProfileResponseData extends BaseResponseData {
    @SerializedName("profile")
    public String profile;

    @Override
    public String getData(){
        return this.profile;
    }
}
