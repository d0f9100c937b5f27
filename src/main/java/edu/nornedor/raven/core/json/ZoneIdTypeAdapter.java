/*
 * Converts a time-zone region or fixed offset to and from a JSON string of its id, and reads it
 * back through ZoneId.of.
 */
package edu.nornedor.raven.core.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.ZoneId;

/**
 * Writes a {@link ZoneId} (or ZoneOffset) as its id, e.g. America/New_York or +05:00.
 */
public class ZoneIdTypeAdapter implements JsonSerializer<ZoneId>, JsonDeserializer<ZoneId> {

    @Override
    public JsonElement serialize(ZoneId src, Type typeOfSrc, JsonSerializationContext context) {
        // getId gives either a region id or an offset id, and ZoneId.of accepts both forms.
        return new JsonPrimitive(src.getId());
    }

    @Override
    public ZoneId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // An unknown region or a malformed offset makes ZoneId.of throw DateTimeException; an
        // offset id comes back as a ZoneOffset.
        return ZoneId.of(json.getAsString());
    }
}
