/*
 * Builds the application's standard error alert, with the app icon and a localized title, blocking
 * the whole application until it is closed.
 */
package clo.brp.sox.ui;

import clo.brp.sox.RavenCompassApplication;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A modal JavaFX error alert owned by the primary stage.
 */
public class CompassErrorDialog extends Alert {
  
  /**
   * Field initializers run after the Alert constructor but before the constructor body, so this
   * bundle is already loaded when initResources reads it.
   */
  private final ResourceBundle resources = RavenCompassApplication.getResourceBundle();

  public CompassErrorDialog() {
    super(Alert.AlertType.ERROR);
    initResources();
  }

  public CompassErrorDialog(final String headerText, final String contentText) {
    super(Alert.AlertType.ERROR);
    initResources();
    setHeaderText(headerText);
    setContentText(contentText);

  }

  /**
   * Must run before the dialog is shown, because a stage's owner and modality cannot be changed
   * once it is visible.
   */
  private void initResources() {
    ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
    this.setTitle(resources.getString("s.error"));
    initModality(Modality.APPLICATION_MODAL);
    initOwner(RavenCompassApplication.getPrimaryStage());
  }
}
