/*
 * Wraps the column configuration view in a dialog with Cancel, Apply and OK buttons. The
 * constructor loads the view and its controller from FXML. There is no result converter, so
 * callers read the controller's lists after showAndWait.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.comp.ComponentProvider;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnConfigDialog {
    private static final Logger LOG = LoggerFactory.getLogger(ColumnConfigDialog.class);

    private final Dialog<?> dialog = new Dialog<>();
    private final ColumnConfigController controller;

    public ColumnConfigDialog(ResourceBundle resources) {
        try {
            var compLoader = new ComponentProvider<ColumnConfigController>(getClass().getResource("ColumnConfigDialog.fxml"), resources);
            controller = compLoader.getController();

            this.dialog.setTitle(resources.getString("table.col.config"));
            this.dialog.getDialogPane().setContent(this.controller.getPane());
            this.dialog.getDialogPane().getButtonTypes().addAll(
                    ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);

        } catch (IOException e) {
            // A load failure becomes an unchecked exception, so construction never yields a dialog
            // without a controller.
            throw new RuntimeException("Error when loading ColumnConfigDialog.fxml:" + e.getCause());
        }
    }

    public void showAndWait() {
        this.dialog.showAndWait();
    }

    public ColumnConfigController getController() {
        return controller;
    }
}
