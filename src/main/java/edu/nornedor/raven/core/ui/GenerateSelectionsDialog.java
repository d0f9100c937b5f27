/*
 * Builds the Generate Selections dialog from its FXML panel and wires the controller to the
 * dialog, the selection model and the event table. Only a Cancel button is added; the panel's own
 * generate button closes the dialog through the controller once selections are made.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.chart.SelectionManager;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.table.EventTabPaneController;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;

public class GenerateSelectionsDialog {

    private final RavenDialog<ButtonType> dialog;

    private final GenerateSelectionsController controller;

    public GenerateSelectionsDialog(ResourceBundle resources, SelectionManager model, EventTabPaneController eventTable) throws IOException {
        ComponentProvider<GenerateSelectionsController> compLoader = new ComponentProvider<>
                (getClass().getResource("GenerateSelectionsPanel.fxml"), resources);

        dialog = new RavenDialog<>();
        dialog.setTitle("Generate Selections");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(compLoader.getRoot());

        controller = compLoader.getController();
        // setDialog comes first so the controller can close the dialog, and applyModel fills the
        // fields from the model.
        controller.setDialog(dialog);
        controller.applyModel(model);
        controller.applyTab(eventTable);
    }

    public Optional<ButtonType> showAndWait() {
        return dialog.showAndWait();
    }
}
