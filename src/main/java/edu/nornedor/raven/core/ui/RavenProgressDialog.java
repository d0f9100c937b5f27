/*
 * Wraps the ControlsFX progress dialog for a given worker. After the superclass has built the
 * pane, the constructor adds the application icon to the window and attaches the shared
 * stylesheet.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;

import javafx.concurrent.Worker;
import javafx.stage.Stage;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Realization of ProgressDialog which uses our icon and CSS.
 */
public class RavenProgressDialog extends ProgressDialog  {

    public RavenProgressDialog(final Worker<?> workerTask) {
        super(workerTask);
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
    }
}
