package clo.brp.sox.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import edu.nornedor.raven.core.comp.DataModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.hildan.fxgson.FxGson;

/**
 * A wrapper around component DataModels so that we can serialize all of the 
 * program's settings in a single file
 */
public abstract class CompositeDataModel {

    /**
     * FxGson writes JavaFX properties as their plain values. The DataModel adapter applies to
     * values declared as DataModel, such as the elements of models, so each keeps its concrete
     * class in the JSON.
     */
    private static final Gson gson = FxGson.coreBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(ZoneOffset.class, new ZoneOffsetAdapter())
            .registerTypeAdapter(DataModel.class, new DataModelTypeAdapter())
            .create();

    private final ArrayList<DataModel> models;

    private final StringProperty description = new SimpleStringProperty("");

    public final String getDescription() {
        return description.getValue();
    }

    public final void setDescription(String description) {
        this.description.set(description);
    }

    public final StringProperty DescriptionProperty() {
        return description;
    }

    /**
     * Create a data model that does not have any component models attached
     */
    public CompositeDataModel() {
        this.models = new ArrayList<>();
    }

    /**
     * Create a composite data model out of the given array of models
     *
     * @param models non-null array of DataModel
     */
    public CompositeDataModel(DataModel[] models) {
        this.models = new ArrayList<>();
        // The array's elements are copied into a new list, so later changes to the array do not
        // reach the model.
        Collections.addAll(this.models, models);
    }

    public final ArrayList<DataModel> getModels() {
        return models;
    }

    /**
     * Get the model as an explicitly type JSON String
     *
     * @return JSON model
     */
    public final String getModel() {
        // The trailing newline ends the file on a full line.
        return gson.toJson(this) + "\n";
    }

    /**
     * Write the model to a file. Overwrite if it exists
     *
     * @param path of model file
     */
    public final void saveModel(Path path) throws IOException {
        // The old file is removed first, because createFile fails when the file exists.
        Files.deleteIfExists(path);
        Files.writeString(Files.createFile(path), getModel(), StandardOpenOption.CREATE);
    }

    /**
     * Load data from a file into this model
     *
     * @param clazz         - the specific subclass of CompositeDataModel
     * @param path          of model
     * @throws IOException if reading of path fails
     */
    public void loadModel(Class<? extends CompositeDataModel> clazz, Path path)
            throws IOException, JsonSyntaxException {
        String modelFileContent = Files.readString(path);
        // Gson builds a separate instance of clazz; loadModelImpl copies it into this live model.
        // An empty file makes fromJson return null.
        loadModelImpl(gson.fromJson(modelFileContent, clazz));
    }

    /**
     * Subclasses copy m's settings into their own live components.
     */
    protected abstract void loadModelImpl(CompositeDataModel m);
}
