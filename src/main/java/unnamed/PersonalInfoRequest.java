package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Map;

import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.personalSetting.PersonalSettingInfo;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;

/**
 * GET / POST of the account's personal settings: /userinfo-service/personal-info/{account}.
 */
public class PersonalInfoRequest extends WebApiRequest {

    public PersonalInfoRequest(WebAPIConnect.RequestType requestType, String host, int port, String account) {
        super(WebAPIConnect.WebAPIConnect_Category.PERSONAL_INFO, requestType,
                host, port, "/userinfo-service/personal-info/", account);
    }

    public void setRequestType(WebAPIConnect.RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * Sets the settings sent by the POST.
     */
    public void setPersonalSettingInfo(PersonalSettingInfo info) {
        this.body = GsonUtils.getJsonFromObject(info, PersonalSettingInfo.class);
    }

    public void setUploadData(PersonalSettingInfo info) {
        setPersonalSettingInfo(info);
    }

    /**
     * Sets the POST body to the server's copy with the local settings' sections put over it, so
     * members the local settings do not carry stay as they are on the server.
     */
    public void updateOnServer(PersonalSettingInfo info, String serverJson) {
        setPersonalSettingInfo(info);
        if (serverJson == null || this.body == null) {
            return;
        }
        try {
            JsonElement server = JsonParser.parseString(serverJson);
            if (!server.isJsonObject()) {
                return;
            }
            JsonObject merged = server.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(this.body).getAsJsonObject().entrySet()) {
                merged.add(entry.getKey(), entry.getValue());
            }
            this.body = merged.toString();
        } catch (JsonSyntaxException | IllegalStateException e) {
            // the server copy is not an object: only the local settings are sent
        }
    }

    public void mergeUploadData(PersonalSettingInfo info, String serverJson) {
        updateOnServer(info, serverJson);
    }

    @Override
    public Type getResponseClass() {
        return PersonalInfoResponseData.class;
    }
}
