package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.co.zensavia.common.utils.webAPI.ResponseErrorItem;

/**
 * Reply of the web API: the "errors" list plus the data each reply type carries.
 */
public abstract class BaseResponseData {
    @SerializedName("errors")
    public List<ResponseErrorItem> errors;

    public List<ResponseErrorItem> getErrors() {
        return errors;
    }

    /**
     * The reply's data as JSON text, or null when the reply has none.
     */
    public abstract String getData();
}
