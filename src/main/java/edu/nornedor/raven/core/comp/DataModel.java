package edu.nornedor.raven.core.comp;

/**
 * Base of the data models that a component's settings are saved in. The name of the concrete
 * class is saved with the model ("modelClass"), so that a list of models loads back to their own classes.
 */
public abstract class DataModel {

    private final String modelClass;

    protected DataModel(Class<? extends DataModel> modelClass) {
        // Stores the fully qualified name, so a nested class is saved as Outer$Inner.
        this.modelClass = modelClass.getName();
    }

    public String getModelClass() {
        return modelClass;
    }
}
