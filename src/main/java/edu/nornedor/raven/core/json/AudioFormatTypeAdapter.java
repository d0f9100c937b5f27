/*
 * Gson adapter that writes an AudioFormat as a JSON object of seven fields: the encoding name plus
 * the six numbers of its full constructor. It reads the object back through that same constructor.
 * For example, 16-bit stereo at 44100 Hz has frameSize 4 and frameRate 44100.0.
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

import javax.sound.sampled.AudioFormat;

/**
 * Writes a {@link AudioFormat} as its encoding name and the numbers of its constructor.
 */
public class AudioFormatTypeAdapter implements JsonSerializer<AudioFormat>, JsonDeserializer<AudioFormat> {

    @Override
    public JsonElement serialize(AudioFormat src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // Only the encoding's name is written, and no other format properties are kept.
        obj.addProperty("encoding", src.getEncoding().toString());
        obj.addProperty("sampleRate", src.getSampleRate());
        obj.addProperty("sampleSizeInBits", src.getSampleSizeInBits());
        obj.addProperty("channels", src.getChannels());
        obj.addProperty("frameSize", src.getFrameSize());
        obj.addProperty("frameRate", src.getFrameRate());
        obj.addProperty("bigEndian", src.isBigEndian());
        return obj;
    }

    @Override
    public AudioFormat deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        // The encoding read back is a new Encoding object built from the saved name. A missing key
        // makes get return null, so the chained getAs call throws a NullPointerException.
        return new AudioFormat(new AudioFormat.Encoding(obj.get("encoding").getAsString()),
                obj.get("sampleRate").getAsFloat(), obj.get("sampleSizeInBits").getAsInt(),
                obj.get("channels").getAsInt(), obj.get("frameSize").getAsInt(),
                obj.get("frameRate").getAsFloat(), obj.get("bigEndian").getAsBoolean());
    }
}
