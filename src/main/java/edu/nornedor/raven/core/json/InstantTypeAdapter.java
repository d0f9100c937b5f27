/*
 * Gson adapter that stores an Instant as a single UTC JSON string and parses it back.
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
import java.time.Instant;

/**
 * Writes an {@link Instant} as its ISO-8601 text, e.g. 2020-01-31T12:00:00.5Z.
 */
public class InstantTypeAdapter implements JsonSerializer<Instant>, JsonDeserializer<Instant> {

    @Override
    public JsonElement serialize(Instant src, Type typeOfSrc, JsonSerializationContext context) {
        // The text always ends in Z, and fractional seconds appear only when they are nonzero, in
        // groups of three digits.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Instant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Text that is not an ISO-8601 instant throws DateTimeParseException, not
        // JsonParseException.
        return Instant.parse(json.getAsString());
    }
}
