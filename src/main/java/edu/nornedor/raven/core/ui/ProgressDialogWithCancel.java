package edu.nornedor.raven.core.ui;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends RavenProgressDialog by adding a cancel button and cancelling the worker thread if it is
 * present.
 */
public class ProgressDialogWithCancel extends RavenProgressDialog {
    private static final Logger LOG = LoggerFactory.getLogger(ProgressDialogWithCancel.class);

    public ProgressDialogWithCancel(final Worker<?> workerTask)
    {
        super(workerTask);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Any close while the worker has not SUCCEEDED cancels it, including a close through the
        // Cancel button. A successfully finished task is left untouched.
        setOnCloseRequest(event -> {
            if (workerTask.getState() != Worker.State.SUCCEEDED) {
                LOG.info("cancelling task {}", workerTask.getTitle());
                workerTask.cancel();
            }
        });
    }
}
