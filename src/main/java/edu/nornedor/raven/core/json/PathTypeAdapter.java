/*
 * Converts a Path to and from a JSON string holding its text, so a path written by Gson reads back
 * through Path.of on the default file system.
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
import java.nio.file.Path;

/**
 * Writes a file system {@link Path} as its text.
 */
public class PathTypeAdapter implements JsonSerializer<Path>, JsonDeserializer<Path> {

    @Override
    public JsonElement serialize(Path src, Type typeOfSrc, JsonSerializationContext context) {
        // toString gives the path as it was built, relative or absolute, with the platform's name
        // separator.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Path deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Path.of throws InvalidPathException for text that the default file system rejects.
        return Path.of(json.getAsString());
    }
}
