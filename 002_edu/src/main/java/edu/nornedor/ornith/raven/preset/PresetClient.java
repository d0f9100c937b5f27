package edu.nornedor.ornith.raven.preset;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic class for managing lists of presets. PresetClients manage UI
 * components as well as input validation of user names for
 * presets when saving. PresetClients also provide lookups of preset
 * instances by name.
 *
 * To reuse PresetClient for another T class, you need:
 *  1) A {@link Preset} subclass for T, holding the data parameters
 *     which identify each instance.
 *  2) A {@link PresetValueProvider}, an interface which allows PresetClient
 *     to get the current parameter values and return them as a Preset instance.
 *  3) A {@link PresetType} instance for that T class.
 *
 * @param <T> The {@link Preset}-implementing class which holds parameter data.
 */
public class PresetClient<T extends Preset> {

    /**
     * Logger instance, bound to this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PresetClient.class);

    /**
     * Static initialisers run in textual order, so this bundle must stay declared above the label
     * constants that read from it.
     */
    private static final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");


    static final String RAVEN = "raven";


    /**
     * A set of string constants used as menu item labels added by the Preset
     * subsystem.
     */
    public static final String SAVE_PRESET   =   resourceBundle.getString("raven.preset.save") + "...";
    public static final String DELETE_PRESET =   resourceBundle.getString("raven.preset.delete") + "...";
    public static final String EXPORT_PRESET =   resourceBundle.getString("raven.preset.export") + "...";
    public static final String IMPORT_PRESET =   resourceBundle.getString("raven.preset.import") + "...";


    /**
     * An array of Strings which will be listed at the bottom of
     * each PresetClient's list of presets.  These items are not
     * associated with a particular instance of T, but instead perform common
     * tasks like creating or removing a Preset instance.
     */
    private String[] extraItems = {
        SAVE_PRESET,
        DELETE_PRESET,
        EXPORT_PRESET,
        IMPORT_PRESET
    };


    /**
     * The UI element that displays all current Preset names to the user,
     * with additional menu-management items included at the bottom of
     * the list of preset names.
     */
    private final ChoiceBox<String> presetBox;


    /**
     * A containing panel for the presetBox, holding a
     * Label that identifies it.
     */
    private final GridPane presetPanel;

    /**
     * This is replaced on every dropdown opening. Lookups and the delete dialog see the presets as
     * of the last refresh.
     */
    private ArrayList<T> presetList;

    /**
     * A PresetValueProvider instance, which supplies the
     * currently selected (in the UI) parameters to
     * PresetClient in the form of a Preset instance.
     */
    private final PresetValueProvider<T> presetProvider;


    /**
     * Constructor, which must be passed a PresetValueProvider
     * and a PresetType. Note that PresetClient is not a singleton;
     * multiple PresetClients can be instantiated.
     *
     * @param presetType The kind of Presets that will belong to this
     *                   list. This value must match the type of Preset
     *                   associated with the PresetValueProvider.
     * @param presetProvider The PresetValueProvider used by this PresetClient.
     */
    public PresetClient (PresetType presetType,
                         PresetValueProvider<T> presetProvider) {
        this.presetProvider = presetProvider;

        this.presetBox = new ChoiceBox<>();
        presetBox.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        // Unchecked cast: this assumes the manager returns an ArrayList whose elements are all T
        // for this type. A wrong element type only fails later, when it is used as T.
        this.presetList = (ArrayList<T>) (ArrayList) PresetManager.getInstance().getPresets(presetType);
        // This local shadows the static bundle, and both load "raven-core".
        ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");

        // The box is filled before the selection listener is attached below, so the first fill
        // triggers no action.
        initPresetBox(presetList);
        // The list is reloaded each time the dropdown opens, so presets imported, stored or
        // deleted since the last opening are shown.
        presetBox.setOnShowing(e -> {
            presetList = (ArrayList<T>) (ArrayList) PresetManager.getInstance().getPresets(presetType);
            initPresetBox(presetList);
        });
        presetBox.getSelectionModel().selectedItemProperty().
            addListener(new PresetBoxChangeListener(presetType));

        // Now do UI initialization--we're building a GridPane which holds a label and
        // the presetBox component.
        presetPanel = new GridPane();

        // Add stylesheet
        presetPanel.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

        presetPanel.setPadding(new Insets(4));
        setPresetPanelBackground(Color.rgb(153 ,153, 204), presetPanel);

        Label l;
        l      = new Label(resourceBundle.getString("raven.preset.presets") + ":  ");

        presetPanel.add(l, 0, 0);
        presetPanel.add(presetBox, 1, 0);
    }


    /**
     * Adds item names to the presetBox instance (and erases any existing
     * items beforehand).
     *
     * @param aList All user-defined Presets to add to the list.
     */
    private void initPresetBox(ArrayList<T> aList) {
        presetBox.getItems().clear();
        for (Preset uPreset : aList) {
            presetBox.getItems().add(uPreset.getName());
        }

        // ChoiceBox renders Separator items as dividers
        ((ObservableList) presetBox.getItems()).add(new Separator());

        for (int index = 0; index < extraItems.length; index++) {
            presetBox.getItems().add(extraItems[index]);
        }
    }


    /**
     * Selects the item at the given index of the presetBox.
     *
     * @param presetIndex The index to be selected.
     */
    private void selectPreset(int presetIndex) {
        String item = presetBox.getItems().get(presetIndex);
        presetBox.getSelectionModel().select(item);
    }


    /**
     * Sets a diagonal gradient background using the given color on the given pane.
     *
     * @param aColor the color in the middle of the gradient
     * @param aPane the pane to style
     */
    private void setPresetPanelBackground (Color aColor, GridPane aPane) {

        // The fill fades in from transparent to full colour at 30%, then out to transparent at
        // 90%. With NO_CYCLE it stays transparent up to 100%.
        Stop[] gradStops = new Stop[]{
            new Stop(0, Color.TRANSPARENT),
            new Stop(0.3, aColor),
            new Stop(0.9, Color.TRANSPARENT)};

        // With proportional coordinates, (0,0) to (1,1) runs from the pane's top-left to its
        // bottom-right corner whatever its size.
        LinearGradient gradient = new LinearGradient(0,0,1,1, true, CycleMethod.NO_CYCLE, gradStops);
        Background paneBG = new Background(new BackgroundFill[]{new BackgroundFill(gradient, CornerRadii.EMPTY,
                Insets.EMPTY)});
        aPane.setBackground(paneBG);
    }


    /**
     * Called when the save preset item in the preset menu is selected.
     * Queries the user for a name for the Preset, and then saves the parameter
     * values from {@link #presetProvider} to a Preset, which will be stored
     * via the {@link PresetManager}.
     */
    private void savePreset() {
        String newPresetName = resourceBundle.getString("raven.preset.save");

        TextInputDialog getNameDiag = new TextInputDialog(newPresetName);
        getNameDiag.setHeaderText(resourceBundle.getString("raven.preset.saveAs"));
        getNameDiag.setContentText(resourceBundle.getString("raven.preset.newName") + ":");

        // "Limit values to 80 characters."
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String newText = change.getControlNewText();

            // Only edits that change the text are checked. Returning null rejects the whole edit,
            // so a paste that would pass 80 characters is dropped rather than truncated.
            if (change.isContentChange() && newText.length() > 80) {
                return null;
            }
            return change;
        };

        getNameDiag.getEditor().setTextFormatter(new TextFormatter<>(filter));
        getNameDiag.showAndWait()
                .ifPresent(name -> {
                    // The check runs against every box item, including the action labels, so
                    // typing a label's text goes down the overwrite path.
                    if (presetBox.getItems().contains(name)) {
						Alert alert = RavenAlert.confirmation(resourceBundle.getString("raven.preset.exists"),
								MessageFormat.format(resourceBundle.getString("raven.preset.existsOverwrite"), name));
						alert.setHeaderText(MessageFormat.format(resourceBundle.getString("raven.preset.already.exists"), name));
						Optional<ButtonType> result = alert.showAndWait();
						System.out.println(result);
						// Only OK overwrites. Cancelling or closing the alert keeps the stored
						// preset. The box is left as is, since the name is already listed.
						if (result.isPresent() && result.get().equals(ButtonType.OK)) {
                            try {
                                T v = presetProvider.getValuesAsPreset();
                                v.setName(name);
                                PresetManager.getInstance().storePreset(v);
                            } catch (IOException e) {
                                LOG.error("Error overwriting preset {}: {}", name, e.getMessage());
                            }
                        }
                    } else {
                        try {
                            T v = presetProvider.getValuesAsPreset();
                            v.setName(name);
                            PresetManager.getInstance().storePreset(v);
                            // Inserts the new name just before the separator. For example, with 3
                            // presets the box holds 3 names, a separator and 4 extras, 8 in all,
                            // and 8 - 4 - 1 = 3 is the separator's index.
                            presetBox.getItems().add(presetBox.getItems().size() - extraItems.length - 1, name);
                            // Selecting the new name fires the listener with a preset name, which
                            // triggers no action.
                            presetBox.getSelectionModel().select(name);
                        } catch (IOException e) {
                            LOG.error("Error storing preset {}: {}", name, e.getMessage());

                        }
                    }
                });
    }


    /**
     * Returns a {@link Preset} instance based on the name of that Preset,
     * or returns null if no Preset in the list has the given name.
     *
     * @param pName The name of the Preset, which can be found in
     *                 the UI's list of options.
     * @return The first {@link Preset} of type T with the exact name given.
     */
    public T getPresetForName (String pName) {
        T presetObject = null;

        // When names repeat, the first match wins. If nothing matches, null is returned, and that
        // is passed on unchecked by the delete handler.
        for (T preset : presetList) {
            if (preset.getName().equals(pName)) {
                presetObject = preset;
                break;
            }
        }

        return presetObject;
    }


    /**
     * Exposes the PresetClient's internal choiceBox for use in a user program.
     *
     * @return {@link #presetBox}
     */
    public ChoiceBox<String> getPresetBox() {
        return presetBox;
    }


    public GridPane getPresetPanel() {
        return presetPanel;
    }


    /**
     * Handles selection of the save, export, import and delete items in the presetBox.
     */
    private class PresetBoxChangeListener implements ChangeListener<String> {

        private final PresetType type;
        protected PresetBoxChangeListener (PresetType presetType) {
            this.type = presetType;
        }

        @Override
        public void changed(ObservableValue<? extends String> observableValue, String old, String newItem) {

            // Null arrives when the selection is cleared, and there is nothing to act on.
            if (newItem == null) {
                // User selected nothing.
                return;
            }

            // Menu actions are matched by label text, so a preset whose name equals one of these
            // labels runs that action instead of being selected.
            if (newItem.equals(SAVE_PRESET)) {
                // Reverting to the previous item keeps the action label from staying selected.
                // This fires the listener again with a preset name or null, which matches no
                // action.
                presetBox.getSelectionModel().select(old);
                savePreset();
            } else if (newItem.equals(EXPORT_PRESET)) {
                presetBox.getSelectionModel().select(old);
                FileChooser chooseExportFile = new FileChooser();
                chooseExportFile.setTitle(
						MessageFormat.format(resourceBundle.getString("raven.preset.exportDestination"), type.toString()));
                chooseExportFile.getExtensionFilters().add(PresetManager.presetExtensionFilter);
                chooseExportFile.setInitialFileName("NewPreset.ravenpreset");
                File exportFile = chooseExportFile.showSaveDialog(null);
                // A null result means the chooser was cancelled, so nothing is exported.
                if (exportFile != null) {
                    try {
                        T thisP = presetProvider.getValuesAsPreset();
                        // The exported preset takes the file's name, extension included, for
                        // example "NewPreset.ravenpreset".
                        thisP.setName(exportFile.getName());
                        PresetManager.getInstance().exportPreset(thisP, exportFile);
                    } catch (IOException e) {
                        LOG.error("Error exporting preset {}: {}", exportFile.getName(), e.getMessage());
                    }
                }
            } else if (newItem.equals(IMPORT_PRESET)) {
                presetBox.getSelectionModel().select(old);
                FileChooser importChooser = new FileChooser();
                importChooser.setTitle(
						MessageFormat.format(resourceBundle.getString("raven.preset.importFile"), type.toString()));
                importChooser.getExtensionFilters().add(PresetManager.presetExtensionFilter);
                File importFile = importChooser.showOpenDialog(null);

                if (importFile != null) {
                    try {
                        // The box isn't updated here. The imported preset appears the next time
                        // the dropdown opens and the list is reloaded.
                        PresetManager.getInstance().importPreset(importFile, type);
                    }
                    catch (IOException e) {
                        LOG.error("Error importing preset {}: {}", importFile.getName(), e.getMessage());
                    }
                }
            } else if (newItem.equals(DELETE_PRESET)) {
                presetBox.getSelectionModel().select(old);
                ChoiceDialog<String> choiceDialog = new ChoiceDialog<>();
                // The choices come from the list as of the last dropdown refresh.
                for (T v : presetList) {
                    choiceDialog.getItems().add(v.getName());
                }
                choiceDialog.setHeaderText(resourceBundle.getString("raven.preset.delete"));
                choiceDialog.setContentText(resourceBundle.getString("raven.preset.deleteSelect") + ":");
                choiceDialog.showAndWait()
                    .ifPresent(n -> {
                        // If the name selected for deletion is the same
                        // as the name currently selected, select a different
                        // preset in order to avoid inconsistencies.
                        if (presetBox.getItems().indexOf(n)
                                == presetBox.getSelectionModel().getSelectedIndex())
                        {
                            // Pick the item prior to the target.
                            presetBox.getSelectionModel().selectPrevious();
                            selectPreset(presetBox.getSelectionModel().getSelectedIndex());
                        }
                        try {
                            // The name is removed from the box only if deletePreset returns
                            // normally. Any exception, not only IOException, is logged and leaves
                            // the box unchanged.
                            PresetManager.getInstance().deletePreset(getPresetForName(n));
                            presetBox.getItems().remove(n);
                        } catch (Exception e) {
                            LOG.error("Error deleting preset {}: {}", n, e.getMessage());
                        }
                    });
            }
        }
    }

}
