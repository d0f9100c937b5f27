/*
 * Builds a dialog whose content comes from an FXML resource, seeds its controller from the string
 * stored in the given preference, and on OK writes the edited model back to that preference and
 * persists it through the application's preference manager. showAndWait yields the chosen
 * NumberFormat, while Cancel gives an empty Optional because the result converter then returns
 * null. The preference is only changed and stored on OK, so cancelling leaves it as it was.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.comp.ComponentProvider;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog to configure the {@code StringPreference} that stores the default number format.
 */
public class NumberFormatDialog
{
    private static final Logger LOG = LoggerFactory.getLogger(NumberFormatDialog.class);

    private final Dialog<NumberFormat>  dialog;
    private final NumberFormatController controller;
    private       NumberFormatDataModel  format     = new NumberFormatDataModel();
    private final Preferences            prefs      = Preferences.userNodeForPackage(getClass());
    private final String                 key        = "number.format.dialog";

    public NumberFormatDialog(final ResourceBundle bundle, final StringPreference param) {
        // The dialog's window is reached through the pane's scene so the application icon can be
        // added before the dialog is shown.
        dialog = new Dialog<>();
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());

        ComponentProvider controlProvider = null;
        try {
            final URL url = getClass().getResource("NumberFormatDialog.fxml");
            controlProvider = new ComponentProvider(url, bundle);
        } catch (IOException e) {
            LOG.debug("Unable to initialize fxml for NumberFormatDialog");
        }
        // The cast relies on the FXML file declaring a NumberFormatController as its controller.
        controller = (NumberFormatController) controlProvider.getController();
        // Establish the initial state of the controller.
        controller.applyModel(NumberFormatDataModel.fromString(param.getValue()));

        dialog.setTitle(bundle.getString("number.format"));
        dialog.setHeaderText(bundle.getString("configure.number.format"));
        dialog.getDialogPane().setContent(controller.getPane());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // The converter runs when a button closes the dialog, and its return value becomes the
        // result of showAndWait.
        dialog.setResultConverter(type -> {
            NumberFormat returned = null;
            if (type.equals(ButtonType.OK)) {
                final NumberFormatDataModel newModel = controller.getModel();
                // The preference value is updated before storePreference is called, so what gets
                // stored is the new model's string form.
                param.setValue(newModel.toString());
                Application
                        .getPreferenceManager()
                        .storePreference(param);
                returned = newModel.getFormat();
            }
            return returned;
        });
    }

    public Optional<NumberFormat> showAndWait() {
        return dialog.showAndWait();
    }

    public NumberFormatController getController() {
        return controller;
    }
}
