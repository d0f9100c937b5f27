/*
 * Converts a Runtime.Version to and from a JSON string by writing its text form and parsing that
 * text back on read.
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

/**
 * Writes a {@link Runtime.Version} as its text, e.g. 1.2.3.
 */
public class RuntimeVersionTypeAdapter implements JsonSerializer<Runtime.Version>, JsonDeserializer<Runtime.Version> {

    @Override
    public JsonElement serialize(Runtime.Version src, Type typeOfSrc, JsonSerializationContext context) {
        // toString includes the pre-release, build and optional parts, so parse on read gives an
        // equal version.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Runtime.Version deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Runtime.Version.parse throws IllegalArgumentException for text that is not a valid
        // version string.
        return Runtime.Version.parse(json.getAsString());
    }
}
