/*
 * Gson adapter that stores a Duration as a single JSON string and parses it back.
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
import java.time.Duration;

/**
 * Writes a {@link Duration} as its ISO-8601 text, e.g. PT1M30.5S.
 */
public class DurationTypeAdapter implements JsonSerializer<Duration>, JsonDeserializer<Duration> {

    @Override
    public JsonElement serialize(Duration src, Type typeOfSrc, JsonSerializationContext context) {
        // For example, zero is written as PT0S, and minus 1.5 seconds as PT-1.5S.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Duration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Text that is not in the ISO-8601 duration form throws DateTimeParseException, not
        // JsonParseException.
        return Duration.parse(json.getAsString());
    }
}
