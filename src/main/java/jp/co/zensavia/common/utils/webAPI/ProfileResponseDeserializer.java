/*
 * Builds ProfileResponseData by hand. The errors array is parsed into a ResponseErrorItem list
 * with a new Gson instance. The profile object is kept as its JSON string instead of being mapped
 * to fields.
 */
package jp.co.zensavia.common.utils.webAPI;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ProfileResponseDeserializer implements JsonDeserializer<ProfileResponseData> {
    @Override
    public ProfileResponseData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final ProfileResponseData responseData = new ProfileResponseData();
        // getAsJsonArray throws ClassCastException when errors is not an array; a missing errors
        // key gives null, and Gson then returns a null list.
        final JsonArray asJsonArray = json.getAsJsonObject().getAsJsonArray("errors");
        responseData.errors = new Gson().fromJson(asJsonArray, new TypeToken<List<ResponseErrorItem>>() {
        }.getType());
        // A missing profile gives null, but a profile value that is not an object throws
        // ClassCastException.
        final JsonElement asJsonObject = json.getAsJsonObject().getAsJsonObject("profile");
        if (asJsonObject != null) {
            responseData.profile = asJsonObject.toString();
        }
        else {
            responseData.profile = null;
        }
        return responseData;
    }
}
