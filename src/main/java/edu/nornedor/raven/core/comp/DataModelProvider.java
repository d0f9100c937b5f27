package edu.nornedor.raven.core.comp;

/**
 * A component controller whose settings are held in a {@link DataModel}.
 *
 * @param <T> the type of the data model
 */
public interface DataModelProvider<T extends DataModel> {

    /**
     * @return the model with the component's current settings
     */
    T getModel();

    /**
     * Shows the settings of the given model in the component.
     */
    void applyModel(T model);
}
