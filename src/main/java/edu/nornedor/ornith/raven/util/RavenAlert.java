package edu.nornedor.ornith.raven.util;

import edu.nornedor.ornith.raven.product.Application;

import java.util.Locale;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * This class is a simple replacement for the standard javafx Alert class
 * to style alerts consistent with Raven and abstract the need to 
 * repeatedly call so many boilerplate operations that are currently
 * required on every use of Alert. Add more Raven alert factories as needed.
 */
public class RavenAlert {

    /**
     * simple raven info alert
     * @param messageContent the alert message
     * @param titleText the alert title
     * @return the alert
     */
    public static Alert info(String messageContent, String titleText) {
        // An empty button array leaves the default buttons for the alert type in place.
        Alert alert = new Alert(AlertType.INFORMATION, messageContent, new ButtonType[0]);
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        // The stylesheet is added to this dialog pane only, so other windows keep their styling.
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setTitle(titleText);
        return alert;
    }
    
    /**
     * simple raven error alert
     * @param messageContent the alert message
     * @param titleText the alert title
     * @return the alert
     */
    public static Alert error(String messageContent, String titleText) {
    	// Changes the JVM-wide default locale before the alert is built. The change outlasts this
    	// call and affects all later locale-dependent code.
    	Locale locale = Application.getLanguageManager().getActiveLocale();
    	Locale.setDefault(locale);
        Alert alert = new Alert(AlertType.ERROR, messageContent, new ButtonType[0]);
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setTitle(titleText);
        return alert;
    }
    
    /**
     * simple raven confirmation alert
     * @param messageContent the alert message
     * @param titleText the alert title
     * @return the alert
     */
    public static Alert confirmation(String messageContent, String titleText) {
        // With no buttons passed, the confirmation keeps its default OK and Cancel buttons.
        Alert alert = new Alert(AlertType.CONFIRMATION, messageContent, new ButtonType[0]);
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setTitle(titleText);
        return alert;
    }
    
    /**
     * simple raven warning alert
     * @param messageContent the alert message
     * @param titleText the alert title
     * @return the alert
     */
    public static Alert warning(String messageContent, String titleText) {
        Alert alert = new Alert(AlertType.WARNING, messageContent, new ButtonType[0]);
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setTitle(titleText);
        return alert;
    }
    
    /**
     * common setup for every raven alert
     * @param messageContent the alert message
     * @return the alert
     */
    public static Alert alert(AlertType alertType, String messageContent, ButtonType... buttons) {
        // Unlike the other factories, this sets no title, and the given buttons replace the type's
        // defaults.
        Alert alert = new Alert(alertType, messageContent, buttons);
        ((Stage)alert.getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        // Keeps the pane from shrinking below its preferred height, so long messages are not cut
        // off.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        return alert;
    }
}
