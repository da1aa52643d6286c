package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the personal-info service: getData returns the "personal-info" object
 * (PersonalSettingInfo JSON) as text.
 */
public class PersonalInfoResponseData extends BaseResponseData {
    @SerializedName("personal-info")
    public JsonObject personalInfo;

    @Override
    public String getData() {
        return personalInfo == null ? null : personalInfo.toString();
    }
}
