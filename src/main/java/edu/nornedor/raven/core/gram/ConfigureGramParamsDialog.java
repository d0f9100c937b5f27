/*
 * Builds a single modal spectrogram-parameters window on the first showGramParams call and reuses
 * it on every later call. Before each show, it passes the chart window's sample rate, spectrogram
 * chart and current parameters to the same controller.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.view.SignalChartInterface;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The window of the spectrogram parameters of a signal chart window (gramParams.fxml), as WaveViewController
 * shows it.
 */
public class ConfigureGramParamsDialog {

    /**
     * Null until the first call; after that the same stage and controller serve every chart
     * window.
     */
    private Stage stgGramParams;
    private GramParamsController gramParamsController;

    public void showGramParams(SignalChartInterface chartInterface) throws IOException {
        final SignalChartWindow chartWindow = chartInterface.getChartWindow();
        // Only the first call loads the FXML and sets up the stage; later calls skip straight to
        // refreshing the controller.
        if (stgGramParams == null) {
            stgGramParams = new Stage();
            final ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());
            stgGramParams.setTitle(rb.getString("configure.spectrogram.parameters"));
            final FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/edu/nornedor/raven/core/view/gramParams.fxml"), rb);
            final Scene scene = new Scene(loader.load());
            stgGramParams.setScene(scene);
            stgGramParams.getIcons().add(Application.getIcon());
            // JavaFX requires the modality to be set before the stage is first shown, so it is set
            // here during setup.
            stgGramParams.initModality(Modality.APPLICATION_MODAL);
            gramParamsController = loader.getController();
            gramParamsController.setResourceBoundle(rb);
            scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
            // Closing the window goes through the controller's cancel path rather than simply
            // hiding it.
            stgGramParams.setOnCloseRequest(event -> gramParamsController.cancelAndClose());
        }
        // Without a signal source, the sample rate and chart are not updated, so the controller
        // keeps the ones from an earlier call.
        if (chartWindow.getSignalSource() != null) {
            gramParamsController.setSampleRate(chartWindow.getSignalSource().getSignalFormat().getSampleRate());
            gramParamsController.setGramChart(chartWindow.getGramChart());
        }
        gramParamsController.initUI(chartWindow.getGramParameters(), chartWindow);
        // show returns at once rather than waiting, so this method does not block until the user
        // closes the window.
        stgGramParams.show();
    }
}
