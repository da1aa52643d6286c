/*
 * Converts ServerQuickAccessItem objects to and from Gson JSON objects with the keys type, label,
 * visible and order. Reading needs type and label and throws JsonParseException when either is
 * missing; visible defaults to true, but an entry with no order is always built hidden. Writing
 * emits type 0 with its visible flag for primary items, and type 1 without visible for every other
 * item.
 */
package jp.co.zensavia.common.utils.personalSetting;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ServerQuickAccessConverter implements JsonDeserializer<ServerQuickAccessItem>, JsonSerializer<ServerQuickAccessItem> {
    public ServerQuickAccessConverter() {
        super();
    }

    @Override
    public ServerQuickAccessItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The cast throws ClassCastException when the element is not a JSON object, for example an
        // array.
        final JsonObject jsonobject = (JsonObject)json;
        int type;
        if (jsonobject.get("type") != null) {
            type = jsonobject.get("type").getAsInt();
            if (jsonobject.get("label") != null) {
                final String label = jsonobject.get("label").getAsString();
                boolean visible = true;
                if (jsonobject.get("visible") != null) {
                    visible = jsonobject.get("visible").getAsBoolean();
                }
                // Without order, the visible value read above is dropped, so
                // {"type":0,"label":"a","visible":true} becomes a hidden item whose order is null.
                if (jsonobject.get("order") == null) {
                    return new ServerQuickAccessItem(type, label, false);
                }
                final int order = jsonobject.get("order").getAsInt();
                return new ServerQuickAccessItem(type, order, label, visible);
            }
            else {
                throw new JsonParseException("label not found");
            }
        }
        else {
            throw new JsonParseException("type not found");
        }
    }

    @Override
    public JsonElement serialize(ServerQuickAccessItem src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonobject = new JsonObject();
        // Any non-primary type, for example 2, is written as 1 with no visible key, so reading it
        // back gives type 1 and visible true.
        if (src.isPrimaryType()) {
            jsonobject.addProperty("type", 0);
            jsonobject.addProperty("visible", src.isVisible());
        }
        else {
            jsonobject.addProperty("type", 1);
        }
        jsonobject.addProperty("label", src.getLabel());
        jsonobject.addProperty("order", src.getOrder());
        return jsonobject;
    }
}
