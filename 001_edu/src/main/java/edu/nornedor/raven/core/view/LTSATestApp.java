/*
 * Starts a JavaFX window that shows an LTSAChartWindow below a bar of zoom buttons. After the
 * stage is shown, it builds a SignalSource for a fixed directory in a background task with a
 * progress dialog. When that task succeeds, it hands the signal to the chart window, which then
 * computes and displays the LTSA. Closing the window ends the whole JVM.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.ui.FontIconButton;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.dialog.ProgressDialog;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

public class LTSATestApp extends Application {
    public static void main(String[] args) {
        launch();
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        final LTSAChartWindow cw = new LTSAChartWindow();
        // System.exit ends the process even if the signal-building thread or the LTSA calculation
        // thread is still running.
        primaryStage.setOnCloseRequest(event -> {
            try {
                Platform.exit();
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        BorderPane pane = new BorderPane();
        // The chart window's pane fills the center, and the button bar sits above it.
        pane.setCenter(cw.getSignalPane());
        Scene scene = new Scene(pane);
        HBox buttonBar = new HBox();
        pane.setTop(buttonBar);
        buttonBar.setSpacing(10);
        buttonBar.setAlignment(Pos.CENTER);
        Button allBtn = new FontIconButton(MaterialDesign.MDI_ARROW_EXPAND_ALL);
        // Resets both axes to the full extent of the signal.
        allBtn.setOnAction(evt-> {
            cw.zoomAllX();
            cw.zoomAllY();
        });
        Button zIn = new FontIconButton(MaterialDesign.MDI_PLUS_CIRCLE_OUTLINE);
        // Each click passes a fixed factor to zoomX: 1.2 for the plus button and 0.8 for the minus
        // button.
        zIn.setOnAction(evt -> cw.zoomX(1.2));
        Button zOut = new FontIconButton(MaterialDesign.MDI_MINUS_CIRCLE_OUTLINE);
        zOut.setOnAction(evt -> cw.zoomX(0.8));
        buttonBar.getChildren().addAll(allBtn, zIn, zOut);
        primaryStage.setMinWidth(1100);
        primaryStage.setMinHeight(800);
        primaryStage.setScene(scene);
        primaryStage.show();
        primaryStage.setTitle("LTSA test app");
        Path file = Path.of("T:\\projects\\2015_BRP_IthacaNY_S1047\\CLO_Mic\\2021\\202106");
        Task<SignalSource> t = SignalSourceBuilder.taskForPath(file,
                Duration.ofMinutes(15), true);
        ProgressDialog pd = new ProgressDialog(t);
        pd.setTitle("Building Signal");
        pd.setHeaderText("Reading file information\n" + file.toAbsolutePath());
        pd.show();
        // JavaFX runs this handler on the application thread after the task has succeeded, so
        // get() returns the result without blocking.
        t.setOnSucceeded(workerStateEvent -> {
            try {
                cw.setSignalSourceAndGenerateLTSA(t.get());
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
        // The task runs on a plain thread, and the dialog and the success handler follow its
        // state.
        new Thread(t).start();

        // Needs a scene already set on the stage, which setScene above provides.
        cw.initializeAccelerators(primaryStage);

    }
}
