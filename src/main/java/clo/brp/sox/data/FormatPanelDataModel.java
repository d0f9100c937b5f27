/*
 * Holds the input and output audio formats chosen in the formats panel as observable properties,
 * which SoxTaskConfiguration reads for each file.
 */
package clo.brp.sox.data;

import clo.brp.sox.Extension;

import edu.nornedor.raven.core.comp.DataModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A model for shared files format data in the FormatsPanel.
 */
public class FormatPanelDataModel extends DataModel {
    private final ObjectProperty<Extension> inputFormat;
    private final ObjectProperty<Extension> outputFormat;

    /**
     * Create a model with no formats selected
     */
    public FormatPanelDataModel() {
        // Passes its own class to the DataModel base; DataModelTypeAdapter writes each model as
        // the class named by getModelClass().
        super(FormatPanelDataModel.class);
        // Both properties start empty, so both getters return null until a format is picked.
        this.inputFormat = new SimpleObjectProperty<>();
        this.outputFormat = new SimpleObjectProperty<>();
    }

    public final Extension getInputFormat() {
        return inputFormat.getValue();
    }

    public final ObjectProperty<Extension> inputFormatProperty() {
        return inputFormat;
    }

    public final Extension getOutputFormat() {
        return outputFormat.getValue();
    }

    public final ObjectProperty<Extension> outputFormatProperty() {
        return outputFormat;
    }


}
