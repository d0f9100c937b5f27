/*
 * Lets Gson write a ZoneOffset as a JSON object that holds only its offset in seconds, and read it
 * back; +05:30 is written as {"totalSeconds":19800}.
 */
package clo.brp.sox.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.ZoneOffset;

public class ZoneOffsetAdapter implements JsonSerializer<ZoneOffset>,
    JsonDeserializer<ZoneOffset> {

  private static final String key = "totalSeconds";

  @Override
  public ZoneOffset deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException {
    JsonObject jsonObject = json.getAsJsonObject();
    // The key must be present in the object. ZoneOffset.ofTotalSeconds throws DateTimeException
    // for a value beyond plus or minus 18 hours.
    int totalSeconds = jsonObject.get(key).getAsInt();
    return ZoneOffset.ofTotalSeconds(totalSeconds);
  }

  @Override
  public JsonElement serialize(ZoneOffset src, Type typeOfSrc,
      JsonSerializationContext context) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add(key, new JsonPrimitive(src.getTotalSeconds()));
    return jsonObject;
  }
}
