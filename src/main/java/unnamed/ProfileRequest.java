package unnamed;

import java.lang.reflect.Type;

import jp.co.zensavia.common.utils.webAPI.ProfileResponseData;
import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;

/**
 * GET of the account's profile (user policy): /profile-service/profile/{account}.
 */
public class ProfileRequest extends WebApiRequest {

    public ProfileRequest(String host, int port, String account) {
        super(WebAPIConnect.WebAPIConnect_Category.PROFILE, WebAPIConnect.RequestType.GET,
                host, port, "/profile-service/profile/", account);
    }

    @Override
    public Type getResponseClass() {
        // GsonUtils applies ProfileResponseDeserializer only to this exact class.
        return ProfileResponseData.class;
    }
}
