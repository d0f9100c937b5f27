/*
 * Combines the format, options and rename panel models into one saveable settings object and links
 * those panels' controllers. The constructor wires bindings and listeners between the options and
 * rename panels, then syncs their starting state; loading applies each deserialized component
 * model to its controller by runtime type.
 */
package clo.brp.sox.data;

import clo.brp.sox.ui.FormatsController;
import clo.brp.sox.ui.OptionsController;
import clo.brp.sox.ui.RenameController;

import edu.nornedor.raven.core.comp.DataModel;

/**
 * Data model for the whole Raven Compass UI
 */
public class RavenCompassDataModel extends CompositeDataModel {

    /**
     * Transient, so Gson leaves the controllers out of the saved JSON and only the models list and
     * description are written.
     */
    private final transient FormatsController formats;
    private final transient OptionsController options;
    private final transient RenameController rename;

    public RavenCompassDataModel(FormatsController formats, OptionsController options, RenameController rename) {
        super(new DataModel[] {
                formats.getModel(),
                options.getModel(),
                rename.getModel()
        });
        this.formats = formats;
        this.options = options;
        this.rename = rename;

        // Hook up data model listeners to link some of the panels together
        rename.convertSampleRateProperty().bind(options.getModel().changeSampleRateProperty());
        options.getModel().changeSampleRateProperty().addListener((obs, oldVal, newVal) -> updateSampleRate());
        options.getModel().sampleRateProperty().addListener((obs, oldVal, newVal) -> updateSampleRate());
        rename.getModel().createFoldersProperty().addListener((obs, oldVal, newVal) -> updateDisablePreserveFolders());
        rename.getModel().renameProperty().addListener((obs, oldVal, newVal) -> {
            updateDisablePreserveFolders();
            updateDisableSplitChannels();
        });
        rename.getModel().brpFormatProperty().addListener((obs, oldVal, newVal) -> updateDisablePreserveFolders());
        // Listeners fire only on later changes, so these derived states are computed once here for
        // the starting values.
        updateDisablePreserveFolders();
        updateSampleRate();
    }

    private void updateDisableSplitChannels() {
        options.disableSplitChannels(getRenameModel().isRename());
    }

    private void updateDisablePreserveFolders() {
        // Preserve folders is disabled exactly when rename, createFolders and brpFormat are all
        // on, the same combination under which getSoxForFile builds date-based output folders.
        options.disablePreserveFolder(rename.getModel().isRename() &&
                                      rename.getModel().isCreateFolders() &&
                                      rename.getModel().isBrpFormat());
    }

    private void updateSampleRate() {
        // Example: with the change flag on, the text "44100" gives 44100.0, while "44.1k", null or
        // the flag off all give 0.
        double sr = 0;
        if (options.getModel().isChangeSampleRate()) {
            try {
                sr = Integer.parseInt(options.getModel().getSampleRate());
            } catch (NumberFormatException ignore) {}
        }
        rename.updateExampleLabel(sr);
    }

    public FormatPanelDataModel getFormatModel() {
        return formats.getModel();
    }

    public OptionsPanelDataModel getOptionsModel() {
        return options.getModel();
    }

    public RenamePanelDataModel getRenameModel() {
        return rename.getModel();
    }

    @Override
    protected void loadModelImpl(CompositeDataModel m) {
        // m is the freshly deserialized instance; its models are applied to the live controllers
        // by runtime type, and null or unknown entries are skipped.
        setDescription(m.getDescription());
        for(DataModel dataModel: m.getModels()) {
            if(dataModel instanceof FormatPanelDataModel) {
                formats.applyModel((FormatPanelDataModel) dataModel);
            } else if(dataModel instanceof OptionsPanelDataModel) {
                options.applyModel((OptionsPanelDataModel) dataModel);
            } else if(dataModel instanceof RenamePanelDataModel) {
                rename.applyModel((RenamePanelDataModel) dataModel);
            }
        }
        updateSampleRate();
    }
}
