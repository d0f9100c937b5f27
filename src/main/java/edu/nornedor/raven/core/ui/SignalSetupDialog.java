package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.synedra.validatorfx.Severity;
import net.synedra.validatorfx.ValidationMessage;
import net.synedra.validatorfx.ValidationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalSetupDialog extends Dialog<ButtonType> {

    private SignalSetupController controller;
    private static final Logger LOG = LoggerFactory.getLogger(SignalSetupDialog.class);

    /**
     * Constructs an instance of this dialog.
     * @param parent the parent WindowProvider for this {@code Dialog}.
     * @param rb a ResourceBundle to use with this {@code Dialog}.
     */
    public SignalSetupDialog(WindowProvider parent, ResourceBundle rb) {
        //Load the window icon and stylesheet
        Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

        // With no parent the dialog has no owner and does not block any window.
        if (parent == null) {
            initModality(Modality.NONE);
        } else {
            initOwner(parent.getWindow());
            initModality(Modality.WINDOW_MODAL);
        }

        if (rb != null) {
            setTitle(rb.getString("configure.new.signal"));
        }
        // Resolved relative to this class's package.
        URL url = SignalSetupDialog.class.getResource("SignalSetup.fxml");
        System.out.println("URL: " + url.toExternalForm());
        FXMLLoader loader;
        if(rb != null) {
            loader = new FXMLLoader(url, rb);
        } else {
            loader = new FXMLLoader(url);
        }
        DialogPane pane;
        try {
            pane = loader.load();
            pane.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
            controller = loader.getController();
            LOG.warn("controller is {}", controller);
            // Replacing the dialog pane drops the stylesheet added to the default pane above,
            // which is why the loaded pane gets it again. The stage and its icon carry over.
            setDialogPane(pane);
        } catch (IOException e) {
            LOG.error("Error loading fxml. {}", e.getMessage());
            e.printStackTrace();
        }

        //Disable the Apply button while any validation
        //check reports an error or a warning.
        final Node node = getDialogPane().lookupButton(ButtonType.APPLY);
        // The controller is set only when the FXML loads, so this line depends on that load
        // succeeding.
        controller.getValidator().validationResultProperty().addListener(
                (ObservableValue<? extends ValidationResult> ov,
                 ValidationResult oldValue,
                 ValidationResult newValue) -> {
                     boolean ready = true;
                     for (ValidationMessage message : newValue.getMessages()) {
                         // Warnings block Apply as well as errors. An empty message list leaves
                         // the button enabled.
                         if (message.getSeverity().equals(Severity.ERROR) ||
                                 message.getSeverity().equals(Severity.WARNING)) {
                             ready = false;
                             break;
                         }
                     }
                     // The listener fires only when the validation result changes, so the button
                     // keeps its FXML state until then.
                     node.disableProperty().set(!ready);
        });

        //Prints the text of each button.
        Iterator<ButtonType> e = getDialogPane().getButtonTypes().iterator();
        while (e.hasNext()) {
            ButtonType type = e.next();
            final String text = type.getText();
            System.out.println(text);
        }

        //Ensures the real timestamps get updated
        //before the modal pops up.
        setOnShowing(event -> controller.updateRealTime());
    } //End constructor

    /**
     * Returns the {@link SignalSetupController} associated
     * with this {@code Dialog}.
     * @return the {@code Controller}.
     */
    public SignalSetupController getController() {
        return controller;
    }

}
