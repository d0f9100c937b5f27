package edu.nornedor.raven.core.utils;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * <p>Utility class for generating typical {@link Alert Alerts} for Raven
 * applications.  This is only used for core alerts that can be triggered by
 * the core functionality of the application, though applications can
 * piggyback off Raven's dialogs, if needed.
 */
public class RavenAlert {

    /** The window that owns the alerts, or null for none. */
    private static Stage activeStage;

    /**
     * The owner is read as each alert is built, so a change affects only later alerts. Until it is
     * set, alerts have no owner.
     */
    public static void setActiveStage(final Stage stage) {
        activeStage = stage;
    }
    /**
     * Loaded once when the class is first used, so the language manager must be ready by then.
     * Later locale changes don't reach the "error" title.
     */
    private static final ResourceBundle RB =
            Application.getLanguageManager().getResourceBundle("raven-core");

    /**
     * Generates an {@code INFORMATION} {@code Alert} with Raven's icon.
     * The {@code Alert} is not shown.
     *
     * @param headingText The heading of the {@code Alert}. It will appear in
     *                    large, bold text in the {@code Alert}.
     * @param displayText The main text to display in the {@code Alert}. It will
     *                    appear beneath the heading text in smaller text.
     * @return An information {@code Alert}.
     */
    public static Alert info(final String headingText, final String displayText) {
        // Alerts build a window, so these factories must run on the JavaFX application thread.
        // Each factory repeats the same owner, icon and stylesheet steps, so keep them alike when
        // changing one.
        final Alert alert = new Alert(AlertType.INFORMATION, displayText);
        // The owner has to be set before the alert is shown; JavaFX refuses it afterwards.
        alert.initOwner(activeStage);
        // The icon belongs to the dialog's own window, which is reached through its scene.
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        // Stylesheets are listed as URL strings, so the URL is converted with toExternalForm.
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setHeaderText(headingText);
        alert.setTitle(Application.getProduct().getAppName());
        return alert;
    }

    /**
     * Generates an {@code Error} {@code Alert} from the given heading
     * text and display text. The {@code Alert} is not shown.
     *
     * @param headingText The heading of the {@code Alert}. It will appear in
     *                    large, bold text in the {@code Alert}.
     * @param displayText The main text to display in the {@code Alert}. It will
     *                    appear beneath the heading text in smaller text.
     * @return An error {@code Alert} with Raven's icon.
     */
    public static Alert error(final String headingText, final String displayText) {
        // This sets the default locale for the whole JVM, not just for this alert, and does so
        // before the alert is built. Only error() does this.
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());
        final Alert alert = new Alert(AlertType.ERROR, displayText);
        alert.initOwner(activeStage);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setHeaderText(headingText);
        alert.setTitle(RB.getString("error") + " - " + Application.getProduct().getAppName());
        return alert;
    }

    /**
     * Generates a modal {@code Confirmation} {@code Alert} from the given
     * message text. The {@code Alert} is not shown.
     *
     * @param headingText The header text, which appears at the top
     *                          of the dialog.
     * @param displayText       The main text to display in the
     *                          {@code Confirmation}. It will appear beneath
     *                          the heading text in smaller text.
     * @return A modal confirmation {@code Alert} with Raven's icon.
     */
    public static Alert confirmation(final String headingText, final String displayText) {
        final Alert alert = new Alert(AlertType.CONFIRMATION, displayText);
        alert.initOwner(activeStage);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setHeaderText(headingText);
        alert.setTitle(Application.getProduct().getAppName());
        return alert;
    }

    /**
     * Generates a {@code Warning} {@code Alert} from the given
     * heading text and display text. {@code Alert} is not shown.
     *
     * @param headingText The heading of the {@code Alert}. It will appear in
     *                    large, bold text in the {@code Alert}.
     * @param displayText The main text to display in the {@code Alert}. It will
     *                    appear beneath the heading text in smaller text.
     * @return A warning {@code Alert} with Raven's icon.
     */
    public static Alert warning(final String headingText, final String displayText) {
        final Alert alert = new Alert(AlertType.WARNING, displayText);
        alert.initOwner(activeStage);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        alert.setHeaderText(headingText);
        alert.setTitle(Application.getProduct().getAppName());
        return alert;
    }

    /**
     * Generates an {@code Alert} of the specified type with an arbitrary complement
     * of buttons. A more general method, intended to be used by applications
     * e.g. for choosing between many different possible {@code File} formats.
     * The {@code Alert} is not shown.
     *
     * @param alertType   The {@code AlertType} of the generated {@code Alert}.
     * @param displayText The body text, which appears smaller, below the
     *                          header text.
     * @param buttons           The {@code ButtonTypes} to be displayed on the
     *                          {@code Alert}.
     * @return An {@code Alert} with Raven's icon. The {@code Alert} is not shown.
     */
    public static Alert alert(final AlertType alertType,
                              final String displayText,
                              final ButtonType... buttons) {
        final Alert alert = new Alert(alertType, displayText, buttons);
        alert.initOwner(activeStage);
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(Application.getIcon());
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        // Keeps the pane from shrinking below its preferred height, so long body text is not cut
        // off. This factory sets no header text.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        alert.setTitle(Application.getProduct().getAppName());
        return alert;
    }
}
