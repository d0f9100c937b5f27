/*
 * Shows a dialog for choosing an instant format from the controller's combo box and remembers the
 * choice in user Preferences under a fixed key. The constructor restores the last saved choice,
 * which is stored as a JSON string through the shared Gson. Pressing OK saves, flushes and returns
 * the new choice; any other button yields an empty string.
 */
package edu.nornedor.raven.core.ui;

import com.google.gson.Gson;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantFormatDialog {

    private static final Logger LOG = LoggerFactory.getLogger(InstantFormatDialog.class);

    private final Dialog<String> dialog;
    private final InstantFormatController controller;
    /**
     * The node is keyed by this class's package, so every instance reads and writes the same saved
     * format.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    private final String key = "raven.instantformatdialog.selectedformat";
    private final Gson gson;


    public InstantFormatDialog(ResourceBundle resources) {
        dialog = new Dialog<>();

        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());

        ComponentProvider<InstantFormatController> compLoader = null;
        try {
            compLoader = new ComponentProvider<>(getClass().getResource("InstantFormatDialog.fxml"), resources);
        } catch (IOException e) {
            LOG.debug("Error initializing fxml for InstantFormatDialog");
        }
        controller = compLoader.getController();

        gson = RavenGson.getGson();

        String tempSelectedFormat = this.prefs.get(this.key, "");

        String lastUsedFormat = "";

        // With nothing saved, the combo box keeps its FXML default; a saved value is decoded from
        // JSON before it is set.
        if (!tempSelectedFormat.isEmpty()) {
            lastUsedFormat = gson.fromJson(tempSelectedFormat, String.class);
            controller.formatComboBox.setValue(lastUsedFormat);
        }

        dialog.setTitle(resources.getString("instant.format"));
        dialog.setHeaderText(resources.getString("configure.instant.format"));

        dialog.getDialogPane().setContent(controller.getPane());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        dialog.setResultConverter(buttonType -> {
            if (buttonType.equals(ButtonType.OK)) {
                // Store in configs the selected format;
                String selectedFormat = controller.formatComboBox.getSelectionModel().getSelectedItem();
                String serializedObject = gson.toJson(selectedFormat);
                this.prefs.put(this.key, serializedObject);
                // flush writes the change to the backing store right away. A failure is only
                // logged, and the format is still returned.
                try {
                    this.prefs.flush();
                } catch (BackingStoreException e) {
                    LOG.error("Could not save last used InstantFormat. {}", e.getMessage());
                }
                return controller.formatComboBox.getSelectionModel().getSelectedItem();
            }
            // Cancel, or closing the window, returns an empty string rather than an empty Optional
            // and leaves the stored format unchanged.
            return "";
        });
    }

    public Optional<String> showAndWait() {
        return dialog.showAndWait();
    }

    public InstantFormatController getController() {
        return controller;
    }
}
