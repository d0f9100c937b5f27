/*
 * Creates dialogs that carry the application icon and the shared stylesheet. The owner constructor
 * runs the no-argument one first, so this setup happens before initOwner.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;

import javafx.scene.control.Dialog;
import javafx.stage.Stage;

/**
 * Realization of Dialog which uses our CSS.
 */
public class RavenDialog <R> extends Dialog<R>  {

    public RavenDialog() {
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
    }

    public RavenDialog(javafx.stage.Window owner) {
        this();
        initOwner(owner);
    }
}
