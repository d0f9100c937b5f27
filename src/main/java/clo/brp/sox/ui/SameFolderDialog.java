package clo.brp.sox.ui;

import clo.brp.sox.RavenCompassApplication;

import edu.nornedor.raven.core.utils.RavenAlert;

import javafx.scene.control.Alert;

/**
 * This just produces an error dialog when the input folder and output folder are the same.
 */
public class SameFolderDialog {
    /**
     * Returns the alert without showing it, so the caller picks show or showAndWait.
     */
    public static Alert getDialog() {
        String message = "Input and output folders must be different paths.";
        Alert alert = RavenAlert.error(message, "Invalid folder");
        // Must run before the alert is shown.
        alert.initOwner(RavenCompassApplication.getPrimaryStage());
        alert.setTitle("Invalid folder");
        return alert;
    }
}
