/*
 * Lets Gson write and read values declared only as DataModel under a concrete class picked at
 * runtime, so the component models in a saved settings file come back as their own subclasses.
 */
package clo.brp.sox.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import edu.nornedor.raven.core.comp.DataModel;

import java.lang.reflect.Type;

/**
 * Serializes DataModels under their concrete class named in "modelClass"
 */
public class DataModelTypeAdapter implements JsonSerializer<DataModel>, JsonDeserializer<DataModel> {
    @Override
    public DataModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        String type = jsonObject.get("modelClass").getAsString();
        try {
            // Uses the class named by the object's modelClass string; an unknown name prints the
            // stack trace and yields null, which the instanceof checks in loadModelImpl then skip.
            return context.deserialize(json, Class.forName(type));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JsonElement serialize(DataModel src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            // Serializes with the class named by getModelClass() rather than the declared type, so
            // the subclass's own fields are written.
            return context.serialize(src, Class.forName(src.getModelClass()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
