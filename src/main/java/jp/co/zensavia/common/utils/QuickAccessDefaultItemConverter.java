/*
 * Converts QuickAccess.DefaultItem to and from JSON through Gson: serialize writes the item's
 * getId() as a JSON string primitive, and deserialize reads that string back and maps it to an
 * item with DefaultItem.fromId.
 */
package jp.co.zensavia.common.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class QuickAccessDefaultItemConverter
            implements JsonDeserializer<QuickAccess.DefaultItem>, JsonSerializer<QuickAccess.DefaultItem> {

    @Override
    public QuickAccess.DefaultItem deserialize(final JsonElement json,
                                   final Type type,
                                   final JsonDeserializationContext context)
            throws JsonParseException {
        // getAsString throws for a JSON object, instead of returning null.
        return QuickAccess.DefaultItem.fromId(json.getAsString());
    }

    @Override
    public JsonElement serialize(final QuickAccess.DefaultItem src,
                                 final Type type,
                                 final JsonSerializationContext context) {
        // Only the ID is stored, so reading it back depends on fromId recognising the same string.
        return new JsonPrimitive(src.getId());
    }

}
