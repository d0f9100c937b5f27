/*
 * Pairs a built signal source with the paths that failed to load, and can list those file names in
 * a modal error dialog.
 */
package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.utils.RavenAlert;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;

public record SignalSourceResult(SignalSource signal, ArrayList<Path> badFiles) {
    static final ResourceBundle rb = ResourceBundle.getBundle("raven-core");

    public void showBadFilesIfPresent() {
        // A null or empty list shows nothing.
        if (badFiles != null && !badFiles.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(rb.getString("file.error.removed")).append(": \n");
            for (Path path : badFiles) {
                sb.append(path.getFileName()).append("\n");
            }
            ScrollPane sp = new ScrollPane();
            TextArea ta = new TextArea();
            ta.setEditable(false);
            sp.setContent(ta);
            ta.setText(sb.toString());
            //Show error
            Alert alert = RavenAlert.error(rb.getString("file.error.read"), null);
            alert.getDialogPane().setContent(sp);
            // showAndWait blocks until the dialog is closed, so this must run on the JavaFX
            // application thread.
            alert.showAndWait();
        }
    }
}
