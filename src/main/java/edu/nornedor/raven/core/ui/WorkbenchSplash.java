/*
 * Shows an undecorated window with the application icon at 128 by 128 pixels above an
 * indeterminate progress bar while the application initialises, and hides it when JavaFX reports
 * that the application is about to start.
 */
package edu.nornedor.raven.core.ui;

import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Splash screen of the workbench applications, shown while the application initialises.
 */
public abstract class WorkbenchSplash extends Preloader {

    private Stage splashStage;

    public abstract Image getRavenIcon();

    @Override
    public void start(Stage stage) {
        // Kept so that the state change handler can hide this stage later.
        splashStage = stage;
        final var icon = new ImageView(getRavenIcon());
        icon.setFitWidth(128);
        icon.setFitHeight(128);
        final var progress = new ProgressBar();
        progress.setPrefWidth(128);
        final var box = new VBox(10, icon, progress);
        box.setPadding(new Insets(20));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(new Scene(box));
        stage.show();
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {
        // BEFORE_START arrives after the application's init has returned, so the splash stays up
        // while the scene loads.
        if (info.getType() == StateChangeNotification.Type.BEFORE_START) {
            splashStage.hide();
        }
    }
}
