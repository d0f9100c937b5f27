/*
 * Builds a two-tab dialog: the first tab hosts the signal setup view loaded from FXML, and the
 * second holds the LTSA parameter form. The OK button is disabled whenever the signal setup
 * validator reports any error or warning. Each time the dialog is shown, the signal controller
 * refreshes its real-time state. The chosen parameters and the signal controller are exposed to
 * callers through getters.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.ui.SignalSetupController;
import edu.nornedor.raven.core.view.LtsaParams;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

import net.synedra.validatorfx.Severity;
import net.synedra.validatorfx.ValidationMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LtsaSignalAndInputDialog extends Alert {
    private static final Logger sLog = LoggerFactory.getLogger(LtsaSignalAndInputDialog.class);
    /**
     * Field initializers run before the constructor body, so this bundle is ready when the title
     * and the tab labels in initUI read from it.
     */
    private final ResourceBundle resourceBundle =
            Application.getLanguageManager().getResourceBundle("LTSA");
    private SignalSetupController signalController;
    private Node btnOK;
    private LtsaParamsController paramsController;

    public LtsaSignalAndInputDialog() {
        // An INFORMATION alert supplies the single OK button; the graphic and header are cleared
        // so that only the tab content shows.
        super(AlertType.INFORMATION);
        setGraphic(null);
        setHeaderText(null);
        setTitle(resourceBundle.getString("set.up.signal.and.configure.ltsa.input.parameters"));
        // signalController is assigned inside initUI, so the showing handler, which reads it each
        // time the dialog appears, sees the loaded controller.
        initUI();
        setOnShowing(e -> signalController.updateRealTime());
        setResizable(true);
    }

    private void initUI() {
        // Find the OK button so it can be disabled while the signal setup is invalid
        btnOK = getDialogPane().lookupButton(ButtonType.OK);

        // The dialog pane gets the application stylesheet here; the loaded signal pane gets it
        // again separately in createTabPane.
        getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());


        getDialogPane().setContent(createTabPane());
        // CANCEL_CLOSE marks this as the cancel button placed next to the OK button of the alert.
        ButtonType btnCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().add(btnCancel);
    }

    private TabPane createTabPane() {
        Tab signalSetupTab = new Tab(resourceBundle.getString("configure.signal"));
        signalSetupTab.setClosable(false);
        Tab ltsaParamTab = new Tab(resourceBundle.getString("configure.ltsa.input.parameters1"));
        ltsaParamTab.setClosable(false);

        TabPane tabPane = new TabPane();
        // load() builds the view and creates its controller, and getController() is read only
        // after load succeeds.
        final FXMLLoader fxmlLoader = SignalSetupController.getFxmlLoader();
        try {
            fxmlLoader.load();
            signalController = fxmlLoader.getController();

            sLog.warn("signal controller is {}", signalController);

            // add style
            BorderPane brdPane = signalController.getBrdPane();
            brdPane.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

            signalSetupTab.setContent(brdPane);

        } catch (IOException ioEx) {
            // On a load failure the error is logged and the signal tab is left without content.
            sLog.error("Error loading fxml. {}", ioEx.getMessage());
            ioEx.printStackTrace();
        }

        // Runs on every new validation result and stops scanning at the first ERROR or WARNING.
        // For example, messages [INFO, WARNING] set the flag to false at the second message and
        // disable OK; only INFO messages, or none, enable it.
        signalController
                .getValidator()
                .validationResultProperty()
                .addListener(
                        (observableValue, oldResult, newResult) -> {
                            boolean hasNoErrorAndWarning = true;
                            for (ValidationMessage validationMessage : newResult.getMessages()) {
                                if (validationMessage.getSeverity().equals(Severity.ERROR)
                                        || validationMessage.getSeverity().equals(Severity.WARNING)) {
                                    hasNoErrorAndWarning = false;
                                    break;
                                }
                            }
                            // The disabled state is set from the negated flag, so OK becomes
                            // usable again as soon as a result is clean.
                            btnOK.disableProperty().set(!hasNoErrorAndWarning);
                        });

        // The parameter controller is constructed directly, without FXML, and its border pane
        // becomes the content of the second tab.
        paramsController = new LtsaParamsController();
        ltsaParamTab.setContent(paramsController.getBorderPane());

        tabPane.getTabs().add(signalSetupTab);
        tabPane.getTabs().add(ltsaParamTab);
        return tabPane;
    }

    /**
     * Delegates to the parameter controller, returning whatever its form holds at call time.
     */
    public LtsaParams getLtsaParams() {
        return paramsController.getLtsaParams();
    }

    public SignalSetupController getSignalController() {
        return signalController;
    }
}
