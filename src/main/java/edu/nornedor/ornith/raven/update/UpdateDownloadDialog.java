/*
 * JavaFX dialog that follows an UpdateDownloadTask: it shows the task's message above a progress
 * bar and its title (the time remaining) below, with a Cancel button and an install button. The
 * constructor builds the content first, then hooks the task. Bindings are made when the task is
 * scheduled, success enables the install button, and failure or cancellation with an exception
 * replaces the progress view with an error text. isInstallOK reports whether the user chose to
 * install rather than close the dialog.
 */
package edu.nornedor.ornith.raven.update;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ResourceBundle;

import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

/**
 *
 * Pane showing progress and status of downloading the new
 * Raven Workbench version from the server.
 *
 */
public class UpdateDownloadDialog extends Alert {

    /**
     * The task being watched; its exception is read in checkException after it fails or is
     * cancelled.
     */
    private final UpdateDownloadTask worker;
    private ProgressBar prog;
    private Label lblTime;
    private Label lblMessage;
    private Button btnInstall;
    /**
     * Set only by the install button's action; stays false when the dialog is closed with Cancel.
     */
    private boolean installOK = false;
    private BorderPane pane;
    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    public UpdateDownloadDialog(UpdateDownloadTask worker) {
        super(AlertType.NONE);
        // The Alert's window is a Stage, so it is cast to add the application icon.
        Stage stage = (Stage)getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        this.setTitle(resourceBundle.getString("raven.update.downloading"));
        this.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        // buildPane assigns prog, the labels, btnInstall and pane, which the handlers below and
        // checkException use, so it must run before the task is scheduled.
        getDialogPane().setContent(buildPane());
        this.setHeight(250);
        this.setWidth(400);

        this.worker = worker;

        // Bound on scheduling; the title, which the task fills with the time remaining, feeds
        // lblTime below the bar.
        worker.setOnScheduled(t -> {
            prog.progressProperty().bind(worker.progressProperty());
            lblTime.textProperty().bind(worker.titleProperty());
            lblMessage.textProperty().bind(worker.messageProperty());
        });

        worker.setOnSucceeded(t -> {
            btnInstall.setDisable(false);
        });

        // A cancel with no exception leaves the progress view as it is.
        worker.setOnCancelled(t -> {
            checkException();
        });

        worker.setOnFailed(t -> {
            checkException();
        });
    }

    private void checkException() {
        // Check for exceptions during download and display error.
        Throwable ex = worker.getException();
        if (ex != null) {
            Font defaultFont = new Label().getFont();
            TextFlow flow = new TextFlow();
            Text errorText = new Text(resourceBundle.getString("raven.update.downloadError"));
            errorText.setFill(Color.RED);
            errorText.setFont(defaultFont);
            // For example, a hash mismatch shows "UpdateException: " followed by the localized
            // corrupted text.
            Text errMessage = new Text(ex.getClass().getSimpleName() + ": " + ex.getMessage());
            Text manualDownload = new Text("\n\n"+resourceBundle.getString("raven.update.tryManual")+"\n");
            manualDownload.setFont(defaultFont);
            flow.setPadding(new Insets(15));
            flow.getChildren().addAll(errorText, errMessage, manualDownload);
            // Replaces the progress layout; the install button in the bottom area stays disabled.
            pane.setCenter(flow);
        }
    }

    public Pane buildPane() {
        pane = new BorderPane();

        prog = new ProgressBar(0);
        prog.setPrefWidth(300);
        prog.setPrefHeight(40);

        lblTime = new Label("");

        lblMessage = new Label("");

        VBox layout = new VBox();
        layout.setAlignment(Pos.CENTER);
        layout.setSpacing(8);
        layout.getChildren().addAll(lblMessage, prog, lblTime);

        pane.setCenter(layout);

        HBox box = new HBox();
        box.setPadding(new Insets(20));
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setSpacing(20);

        btnInstall = new Button(resourceBundle.getString("raven.update.exitInstall"));
        btnInstall.setOnAction(e -> {
            // Set before close so a caller that reads isInstallOK after the dialog closes sees
            // true.
            installOK = true;
            close();
        });
        // Disabled until the worker finishes successfully.
        btnInstall.setDisable(true);
        box.getChildren().addAll(btnInstall);
        pane.setBottom(box);
        return pane;
    }

    public boolean isInstallOK() {
        return installOK;
    }


}
