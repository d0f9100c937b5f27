package edu.nornedor.ornith.raven.preset;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a {@link PresetType} in a preset file as its key, and reads it back as the type registered
 * with the {@link PresetManager} under that key.
 */
public class PresetTypeAdapter extends TypeAdapter<PresetType> {

    @Override
    public void write(JsonWriter out, PresetType type) throws IOException {
        if (type == null) {
            out.nullValue();
        } else {
            out.value(type.getKey());
        }
    }

    @Override
    public PresetType read(JsonReader in) throws IOException {
        // A JSON null is consumed with nextNull so the reader moves past it, and reads back as
        // null, matching what write produces for a null type.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // The key is looked up in the PresetManager, so the type must be registered there before a
        // preset file is read.
        return PresetManager.getInstance().getValueForName(in.nextString());
    }
}
