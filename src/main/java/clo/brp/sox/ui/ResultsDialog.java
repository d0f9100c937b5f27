/*
 * Builds a modal information dialog that summarizes a batch of conversion results. It counts
 * successes and failures for a localized header, then embeds a list loaded from FXML whose
 * controller receives the results.
 */
package clo.brp.sox.ui;

import clo.brp.sox.ConversionResult;
import clo.brp.sox.RavenCompassApplication;

import edu.nornedor.ornith.raven.product.Application;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ResultsDialog extends Alert {

    /**
     * Sets up the dialog with correct title and buttons and contents.
     * Non-blocking.
     * @param results List of conversion results to show.
     * @throws IOException if ResultsController layout cannot be loaded.
     */
    public ResultsDialog(List<ConversionResult> results) throws IOException {
        super(AlertType.INFORMATION);
        // Modality and owner must be set before the dialog is first shown.
        initModality(Modality.APPLICATION_MODAL);
        initOwner(RavenCompassApplication.getPrimaryStage());

        // The dialog's window is cast to Stage so an icon can be added.
        Stage dialogStage = (Stage) getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(Application.getIcon());

        ResourceBundle bundle = Application.getLanguageManager().getResourceBundle("compass");
        setTitle(bundle.getString("conversion.results"));
        setResizable(true);

        // A result counts as good when its message is empty, and any message marks it bad; for
        // example, 5 results with 2 messages give header arguments 3 and 2.
        long good = results.stream().filter(res -> res.messageProperty().isEmpty().get()).count();
        long bad = results.stream().filter(res -> !res.messageProperty().isEmpty().get()).count();
        setHeaderText(MessageFormat.format(bundle.getString("conversion.complete"), good, bad));

        ResourceBundle msgBundle = Application.getLanguageManager().getResourceBundle("compass");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/clo/brp/sox/ui/Results.fxml"), msgBundle);
        BorderPane dialogPane = loader.load();
        // The cast relies on Results.fxml naming ResultsController as its controller, and
        // getController returns it only after load has run.
        var listController = (ResultsController) loader.getController();
        listController.setItems(results);

        getDialogPane().setContent(dialogPane);
    }
}
