package edu.nornedor.ornith.raven.update;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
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

/**
 * This dialog allows the user to download an update. It binds the progress bar to a
 * {@link UpdateDownloadTask}. The {@link UpdateDownloadTask} is responsible for downloading
 * the update and verifying its contents. The install button is not enabled until after the download
 * completes.
 */
public class UpdateDownloadDialog extends Alert
{
    private final UpdateDownloadTask worker;

    /** The progress bar object. */
    private ProgressBar prog;

    /** Label displaying download time remaining. */
    private Label lblTime;

    /** Label displaying download progress. */
    private Label lblMessage;

    /** The install button becomes enabled after the download is ready. */
    private Button btnInstall;

    /**
     * Only the install button sets this. Closing any other way, including the dialog's own OK and
     * CANCEL buttons, leaves it false.
     */
    private boolean installOK = false;

    /** The GUI component. */
    private BorderPane pane;

    private ResourceBundle resourceBundle = Application.getLanguageManager()
            .getResourceBundle("raven-core");

    /**
     * Creates a new update download dialog.
     * 
     * @param worker the task that downloads the update.
     */
    public UpdateDownloadDialog(UpdateDownloadTask worker)
    {
        super(AlertType.NONE);
        setTitle(resourceBundle.getString("raven.update.downloading"));

        // These pane buttons sit alongside the custom buttons built in buildPane. A cancel-type
        // button also lets the window's close control dismiss the dialog.
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        getDialogPane().getButtonTypes().add(ButtonType.OK);

        // buildPane must run before any worker handler fires, because the handlers use prog, the
        // labels, btnInstall and pane. The cancel action reads worker only when clicked, after the
        // assignment below.
        final Pane downloadPage = buildPane();
        getDialogPane().setContent(downloadPage);
        setHeight(250);
        setWidth(400);

        this.worker = worker;
        // The bindings are made when the task is scheduled. From then on the bound label texts
        // cannot be set directly.
        worker.setOnScheduled(event -> {
            prog.progressProperty().bind(worker.progressProperty());
            lblTime.textProperty().bind(worker.titleProperty());
            lblMessage.textProperty().bind(worker.messageProperty());
        });
        // Install becomes available only after the task succeeds, which includes the hash check.
        worker.setOnSucceeded(event -> btnInstall.setDisable(false));
        worker.setOnCancelled(event -> checkException());
        worker.setOnFailed(event -> checkException());
    }

    /**
     * Replaces the progress view with the error text. A cancellation with no exception leaves the
     * view unchanged.
     */
    private void checkException()
    {
        Throwable e = worker.getException();
        if (e != null) {
            final Font f = new Label().getFont();
            TextFlow tf = new TextFlow();
            Text t = new Text(resourceBundle.getString("raven.update.downloadError"));
            t.setFill(Color.RED);
            t.setFont(f);

            Text t2 = new Text(e.getClass().getSimpleName() + ": " + e.getMessage());
            Text t3 = new Text(
                    "\n\n" + resourceBundle.getString("raven.update.tryManual") + "\n");
            t3.setFont(f);
            tf.setPadding(new Insets(15));
            tf.getChildren().addAll(t, t2, t3);

            pane.setCenter(tf);
        }
    }

    /**
     * Returns the dialog's pane. It is a {@link BorderPane} with a {@link ProgressBar} and buttons
     * to cancel the update or install it.
     * 
     * @return a pane.
     */
    public Pane buildPane()
    {
        pane = new BorderPane();
        prog = new ProgressBar(0);
        prog.setPrefWidth(300);
        prog.setPrefHeight(40);
        lblTime = new Label("");
        lblMessage = new Label("");

        VBox v = new VBox();
        v.setAlignment(Pos.CENTER);
        v.setSpacing(8);
        v.getChildren().addAll(lblMessage, prog, lblTime);
        pane.setCenter(v);

        HBox buttonBox = new HBox();
        buttonBox.setPadding(new Insets(20));
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setSpacing(20);
        Button cancel = new Button(resourceBundle.getString("cancel"));
        cancel.setOnAction(event -> {
            // The true argument interrupts the running download thread. The read loop also stops
            // once isCancelled() is true.
            worker.cancel(true);
            close();
        });

        btnInstall = new Button(resourceBundle.getString("raven.update.exitInstall"));
        btnInstall.setOnAction(event -> {
            installOK = true;
            close();
        });
        btnInstall.setDisable(true);

        buttonBox.getChildren().addAll(cancel, btnInstall);

        pane.setBottom(buttonBox);
        return pane;
    }

    /**
     * Returns whether or not the install is OK.
     * 
     * @return {@code true} if the install is OK.
     */
    public boolean isInstallOK()
    {
        return installOK;
    }
}
