package unnamed;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import jp.co.zensavia.common.utils.webAPI.WebAPIConnect;

/**
 * One request to the gateway's web API, run by WebAPIConnect.execute through the local proxy.
 *
 * URL paths (plain HTTP; host = the policy's general.hostname, port = the api-info port of the
 * service, account = the logged-in account, URL-encoded as one path segment):
 * <pre>
 *   profile:       GET  http://host:port/profile-service/profile/{account}
 *                  reply {"errors":[{"message":str,"reason":int}], "profile":{...policy...}}
 *   personal info: GET  http://host:port/userinfo-service/personal-info/{account}
 *                  reply {"errors":[{"message":str,"reason":int}], "personal-info":{...}}
 *                  (nothing stored for the account yet: status 404 with reason 13)
 *                  POST http://host:port/userinfo-service/personal-info/{account}
 *                  body  {"general":...,"personal-bookmark":...,"quick-access":...}
 *                  reply {"errors":[{"message":str,"reason":int}]}
 * </pre>
 */
public abstract class WebApiRequest {
    public String url;
    public WebAPIConnect.RequestType requestType;
    /** JSON text sent by POST. */
    public String body;
    public WebAPIConnect.WebAPIConnect_Category category;

    protected WebApiRequest(WebAPIConnect.WebAPIConnect_Category category,
                            WebAPIConnect.RequestType requestType,
                            String host, int port, String path, String account) {
        this.category = category;
        this.requestType = requestType;
        this.url = "http://" + host + ":" + port + path + encodeSegment(account);
    }

    /**
     * The class the reply body is parsed into (a BaseResponseData subclass).
     */
    public abstract Type getResponseClass();

    private static String encodeSegment(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
