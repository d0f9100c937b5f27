/*
 * Builds an error alert, without showing it, that tells a Linux user the SoX executable was not
 * found and how to install it.
 */
package clo.brp.sox.ui;

import clo.brp.sox.RavenCompassApplication;

import edu.nornedor.raven.core.utils.RavenAlert;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

public class LinuxSoxDialog {

  public static Alert getDialog() {
    final String emptyText = "";
    // A new alert is created on every call; the caller decides when to show it.
    final Alert alert = RavenAlert.error(emptyText, "Install SoX");
    alert.initOwner(RavenCompassApplication.getPrimaryStage());
    alert.setHeaderText("SoX executable not found.");

    final Label label = new Label(
        "On Linux, the SoX program must be installed separately. Binaries (or symbolic links) must "
            + "be located at /usr/local/bin/sox or /usr/bin/sox. On most systems this can be done "
            + "in the terminal by running:");
    label.setWrapText(true);
    label.setMaxWidth(400);
    label.setPadding(new Insets(5, 5, 15, 5));

    // The install command sits in a read-only text area, so it can be selected and copied but not
    // edited.
    TextArea textArea = new TextArea("sudo apt-get install sox");
    textArea.setEditable(false);
    textArea.setWrapText(false);
    textArea.setPrefWidth(100);
    textArea.setPrefHeight(30);

    BorderPane content = new BorderPane();
    content.setCenter(label);
    content.setBottom(textArea);

    // Set the dialog’s content.
    alert.getDialogPane().setContent(content);

    return alert;
  }

}
