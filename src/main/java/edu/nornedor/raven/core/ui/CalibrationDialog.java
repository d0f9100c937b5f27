package edu.nornedor.raven.core.ui;

import com.google.gson.Gson;

import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.data.SpectrumCalibration;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;

/**
 * A dialog for acquiring values for spectrum calibration criteria.
 */
public class CalibrationDialog {

    /**
     * The dialog that actually display the calibration panel.
     */
    private final RavenDialog<ButtonType> dialog;
    /**
     * The Gson object for serializing/deserializing the calibration data to and from persistence.
     */
    private final Gson gson;
    /**
     * The calibration object.
     */
    private final SpectrumCalibration calibration;
    /**
     * The controller for the JavaFx component, obtained from the {@link ComponentProvider}.
     */
    private final CalibrationPanelController controller;
    /**
     * The Java Preferences API manager.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    /**
     * The key used to store and retrieve the calibration data in the preferences manager.
     */
    private final String key = "raven.calibrationpanel.datamodel";

    /**
     * Initializes the dialog with the provided application resources.
     */
    public CalibrationDialog(ResourceBundle rb) throws IOException {
        // The panel comes from CalibrationPanel.fxml in this class's package. rb must hold the
        // "calibration" key used for the title, or getString throws MissingResourceException.
        ComponentProvider<CalibrationPanelController> componentProvider = new ComponentProvider<>(
                getClass().getResource("CalibrationPanel.fxml"), rb);
        dialog = new RavenDialog<>();
        dialog.setTitle(rb.getString("calibration"));
        Float f = Float.parseFloat("1");
        System.out.println(f);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.APPLY);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        gson = RavenGson.getGson();
        // Stored calibration JSON sits under key in the user preference node of this package. When
        // nothing is stored, the default SpectrumCalibration is used.
        String json = prefs.get(key, "");
        if (!json.isEmpty()) {
            calibration = gson.fromJson(json, SpectrumCalibration.class);
        } else {
            calibration = new SpectrumCalibration();
        }
        dialog.getDialogPane();
        dialog.getDialogPane().setContent(componentProvider.getRoot());

        controller = componentProvider.getController();
        // The stored value only seeds the panel. getCalibration reads whatever the panel holds,
        // not this field.
        controller.applyModel(calibration);
    }

    /**
     * Gets the currently entered calibration criteria.
     */
    public SpectrumCalibration getCalibration() {
        return controller.getModel();
    }

    /**
     * Initializes the dialog with a predefined calibration.
     */
    public void setCalibration(SpectrumCalibration calibration) {
        controller.applyModel(calibration);
    }

    /**
     * Requests and response from the user to either apply or dismiss the calibration criteria.
     * @return - A button type
     */
    public Optional<ButtonType> showAndWait() {
        // Blocks until the dialog closes. The answer is one of the two buttons added in the
        // constructor.
        return dialog.showAndWait();
    }
}
