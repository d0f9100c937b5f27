/*
 * Shows a dialog for choosing how numbers are displayed and returns the choice as a NumberFormat.
 * The constructor restores the last confirmed settings from user preferences, where they are
 * stored as JSON, loads the FXML form through ComponentProvider and passes those settings to its
 * controller. Pressing OK reads the controller's model, saves it back to preferences and converts
 * it with getFormat. Cancel gives an empty result.
 */
package edu.nornedor.raven.core.ui;

import com.google.gson.Gson;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for configuring the format in which numbers are displayed. The last
 * used settings are kept in the user preferences.
 */
public class NumberFormatDialog {

    private static final Logger LOG = LoggerFactory.getLogger(NumberFormatDialog.class);

    private final Dialog<NumberFormat> dialog;
    private final NumberFormatController controller;
    private NumberFormatDataModel format = new NumberFormatDataModel();

    /**
     * The node is chosen by this class's package, so the key string is what keeps this entry apart
     * from others in the node.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    private final String key = "raven.numberformatdialog.datamodel";
    private final Gson gson;

    public NumberFormatDialog(ResourceBundle resourceBundle) throws IOException {
        dialog = new Dialog<>();
        // The dialog pane's window is the dialog's stage; it is used here only to add the
        // application icon.
        var iconStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        iconStage.getIcons().add(Application.getIcon());
        this.gson = RavenGson.getGson();

        String datamodelJson = prefs.get(key, "");
        // An empty string means nothing has been saved yet, so the default model with precision 2
        // and commas is kept.
        if (!datamodelJson.isEmpty())
            format = gson.fromJson(datamodelJson, NumberFormatDataModel.class);

        ComponentProvider<NumberFormatController> nfdc = new ComponentProvider<>(
                getClass().getResource("NumberFormatDialog.fxml"), resourceBundle);
        controller = nfdc.getController();
        // The form starts from the restored settings, or from the defaults.
        controller.applyModel(format);

        dialog.setTitle(resourceBundle.getString("number.format"));
        dialog.setHeaderText(resourceBundle.getString("configure.number.format"));
        dialog.getDialogPane().setContent(controller.getPane());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        dialog.setResultConverter(dialogButton -> {
            // Any button other than OK maps to null, which showAndWait turns into an empty
            // Optional.
            if (dialogButton.equals(ButtonType.OK)) {
                NumberFormatDataModel model = controller.getModel();
                String currentJson = gson.toJson(model);
                prefs.put(key, currentJson);
                try {
                    // Flush forces the write to the backing store; if it fails the error is only
                    // logged and the format is still returned.
                    prefs.flush();
                } catch (BackingStoreException e) {
                    LOG.error("Could not save last used NumberFormatDataModel. {}", e.getMessage());
                }
                return model.getFormat();
            } else {
                return null;
            }
        });
    }

    public Optional<NumberFormat> showAndWait() {
        return dialog.showAndWait();
    }
}
