/*
 * Dialog for entering LTSA input parameters. It is an INFORMATION alert with the graphic and
 * header removed, and its content is the pane of a new LtsaParamsController. Callers read the
 * chosen values through getParamsController().
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.view.LtsaParams;

import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LtsaInputDialog extends Alert {

  private static final Logger sLog = LoggerFactory.getLogger( LtsaInputDialog.class );

  private final ResourceBundle resourceBundle;

  private LtsaParams ltsaParams = new LtsaParams();
  private LtsaParamsController
      paramsController;

  private Node btnOK;

  public LtsaInputDialog( ) {
    super( AlertType.INFORMATION );
    resourceBundle = Application.getLanguageManager().getResourceBundle("LTSA");
    setGraphic( null );
    setHeaderText( null );
    setTitle( resourceBundle.getString( "configure.ltsa.input.parameters" ) );
    initUI( );
    this.setResizable( true );
  }

  private void initUI( ) {
    // An INFORMATION alert starts with a single OK button type, so this lookup finds that button's
    // node.
    btnOK = this.getDialogPane( ).lookupButton( ButtonType.OK );
    getDialogPane().getStylesheets().add( StyleUtils.getRavenCss().toExternalForm());
    paramsController = new LtsaParamsController();
    getDialogPane().setContent( paramsController.getBorderPane() );

    // CANCEL_CLOSE marks this as the dialog's cancel button, so the dialog offers OK and Cancel.
    ButtonType btnTypeCancel = new ButtonType( resourceBundle.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE );
    getDialogPane( ).getButtonTypes( ).add( btnTypeCancel );

  }

  public LtsaParamsController getParamsController( ) {
    return paramsController;
  }

}
