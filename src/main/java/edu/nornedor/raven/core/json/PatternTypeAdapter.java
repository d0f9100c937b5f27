/*
 * Converts a compiled regular expression to and from a JSON string of its source text, and
 * compiles it again on read.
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
import java.util.regex.Pattern;

/**
 * Writes a regular expression {@link Pattern} as its source text.
 */
public class PatternTypeAdapter implements JsonSerializer<Pattern>, JsonDeserializer<Pattern> {

    @Override
    public JsonElement serialize(Pattern src, Type typeOfSrc, JsonSerializationContext context) {
        // pattern() holds only the expression and not the flags given to Pattern.compile, so a
        // pattern read back has default flags.
        return new JsonPrimitive(src.pattern());
    }

    @Override
    public Pattern deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Invalid expression text makes Pattern.compile throw PatternSyntaxException, which
        // reaches the Gson caller.
        return Pattern.compile(json.getAsString());
    }
}
