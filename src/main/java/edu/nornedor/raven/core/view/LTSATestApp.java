/*
 * Runs the LTSA chart window as a standalone JavaFX app with a small zoom toolbar. It loads the
 * recordings folder named by the first argument in a background task behind a progress dialog, and
 * on success hands the resulting signal to the window to generate the LTSA.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.ui.FontIconButton;
import edu.nornedor.raven.core.ui.RavenProgressDialog;
import edu.nornedor.raven.core.utils.TestInjector;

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
    Application.launch(args);
  }

  @Override
  public void start(Stage primary) throws Exception {
    TestInjector.inject();
    final LTSAChartWindow w = new LTSAChartWindow();

    // Closing the window exits JavaFX and then the JVM, so the process ends even if the loading
    // thread is still running.
    primary.setOnCloseRequest(e -> {
      try {
        Platform.exit();
        System.exit(0);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    });

    final BorderPane content = new BorderPane();
    content.setCenter(w.getSignalPane());

    final Scene scene = new Scene(content);

    final HBox toolbar = new HBox();
    content.setTop(toolbar);
    final Button zoomOutBtn = new FontIconButton(MaterialDesign.MDI_ARROW_EXPAND_ALL);
    // Resets the view on both axes, while the other two buttons zoom the x axis by factors of 1.2
    // and 0.8.
    zoomOutBtn.setOnAction(e -> {
      w.zoomAllX();
      w.zoomAllY();
    });

    final Button zoomInBtn = new FontIconButton(MaterialDesign.MDI_PLUS_CIRCLE_OUTLINE);
    zoomInBtn.setOnAction(e -> w.zoomX(1.2));
    final Button zoomOutBtn2 = new FontIconButton(MaterialDesign.MDI_MINUS_CIRCLE_OUTLINE);
    zoomOutBtn2.setOnAction(e -> w.zoomX(0.8));
    toolbar.setSpacing(10);
    toolbar.setAlignment(Pos.CENTER);
    toolbar.getChildren().addAll(zoomOutBtn, zoomInBtn, zoomOutBtn2);

    primary.setMinWidth(1100);
    primary.setMinHeight(800);
    primary.setScene(scene);
    primary.show();
    primary.setTitle("LTSA test app");

    // Without a first argument, get(0) throws IndexOutOfBoundsException and start ends here, after
    // the window is already shown.
    final Path path = Path.of(getParameters().getRaw().get(0)); // the folder of recordings, first argument
    final Task<SignalSourceResult> task = SignalSourceBuilder
        .taskForPath(path, Duration.ofMinutes(15), true);
    final ProgressDialog dialog = new RavenProgressDialog(task);
    dialog.setTitle("Building Signal");
    dialog.setHeaderText("Reading file information\n" + path.toAbsolutePath());
    dialog.show();
    // Runs on the JavaFX thread once the task has succeeded, so get returns without waiting; its
    // checked exceptions are rethrown unchecked.
    task.setOnSucceeded(e -> {
      try {
        w.setSignalSourceAndGenerateLTSA(task.get().signal());
      } catch (InterruptedException | ExecutionException ex) {
        throw new RuntimeException(ex);
      }
    });
    new Thread(task).start();

    // Called after the scene has been set on the stage.
    w.initializeAccelerators(primary);
  }
}
