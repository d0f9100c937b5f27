/*
 * Gson adapter that writes a JavaFX Color as an object with red, green, blue and opacity doubles,
 * and builds a Color from them on reading. Because the doubles are written exactly, a color reads
 * back unchanged; for example, Color.RED becomes 1.0, 0.0, 0.0, 1.0.
 */
package edu.nornedor.raven.core.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javafx.scene.paint.Color;

/**
 * Writes a JavaFX {@link Color} as its red, green, blue and opacity components (0.0 to 1.0).
 */
public class ColorTypeAdapter implements JsonSerializer<Color>, JsonDeserializer<Color> {

    @Override
    public JsonElement serialize(Color src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("red", src.getRed());
        obj.addProperty("green", src.getGreen());
        obj.addProperty("blue", src.getBlue());
        obj.addProperty("opacity", src.getOpacity());
        return obj;
    }

    @Override
    public Color deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        // The Color constructor throws IllegalArgumentException when a component is outside 0.0 to
        // 1.0. A missing key fails with a NullPointerException when getAsDouble is called on null.
        return new Color(obj.get("red").getAsDouble(), obj.get("green").getAsDouble(),
                obj.get("blue").getAsDouble(), obj.get("opacity").getAsDouble());
    }
}
