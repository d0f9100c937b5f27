/*
 * Extends the ControlsFX progress dialog with a Cancel button, and cancels the watched worker
 * whenever the dialog is asked to close, unless the worker has already succeeded.
 */
package edu.nornedor.raven.core.ui;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogWithCancel extends ProgressDialog {

    private static final Logger LOG = LoggerFactory.getLogger(ProgressDialogWithCancel.class);

    public ProgressDialogWithCancel(Worker<?> worker) {
        super(worker);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        setOnCloseRequest(event -> {
            // A succeeded worker is left alone, so closing after completion does not cancel it.
            if (worker.getState() != Worker.State.SUCCEEDED) {
                LOG.info("cancelling task {}", worker.getTitle());
                worker.cancel();
            }
        });
    }

}
