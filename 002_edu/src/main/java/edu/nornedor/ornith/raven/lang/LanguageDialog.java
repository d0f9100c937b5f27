/*
 * Shows a language chooser listing each enabled locale as a radio button, rebuilt from the
 * language manager every time the dialog opens. Clicking a button sets the manager's active locale
 * at once. The result converter then returns that active locale on Apply and null otherwise. The
 * buttons share one toggle group, so only one can be selected.
 */
package edu.nornedor.ornith.raven.lang;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.ui.RavenDialog;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class LanguageDialog extends RavenDialog<Locale> {
    /**
     * Created lazily by getInstance and reused afterwards; the public constructor can still create
     * separate instances.
     */
    private static LanguageDialog instance = null;
    /**
     * Links each radio button to its locale; cleared and refilled on every showing and read by the
     * button handlers.
     */
    private final HashMap<RadioButton, Locale> buttonMap = new HashMap<>();

    public static LanguageDialog getInstance() {
        if (instance == null) {
            instance = new LanguageDialog();
        }
        return instance;
    }

    public LanguageDialog() {

        // Runs only once, at construction, so later locale changes do not update the JVM default
        // here.
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());

        // Offer apply and cancel buttons
        DialogPane dialogPane = getDialogPane();
        dialogPane.getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);

        VBox mainBox = new VBox();
        mainBox.setAlignment(Pos.CENTER_LEFT);
        mainBox.setSpacing(10);
        ToggleGroup toggleGroup = new ToggleGroup();

        mainBox.setPadding(new Insets(10,10,10,40));
        mainBox.setMinWidth(400);
        dialogPane.setContent(mainBox);
        dialogPane.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

        // Clearing first keeps repeated showings from stacking duplicate buttons.
        setOnShowing(ev -> {
            buttonMap.clear();
            mainBox.getChildren().clear();

            // Create a button for every enabled language
            for (Locale locale : Application.getLanguageManager().getEnabledLocales()) {
                // For a native name "Deutsch" and ISO name "German" the label is "Deutsch
                // (German)".
                String buttonTitle = Application.getLanguageManager().getLanguageNameNativeForLocale(locale) +
                        "   (" + Application.getLanguageManager().getLanguageNameISOForLocale(locale) + ")";
                RadioButton button = new RadioButton(buttonTitle);

                button.setToggleGroup(toggleGroup);
                // Matches by language tag rather than Locale equality.
                if (locale.toLanguageTag().equals(Application.getLanguageManager().getActiveLocale().toLanguageTag())) {
                    button.setSelected(true);
                }
                mainBox.getChildren().add(button);
                buttonMap.put(button, locale);
                button.setOnAction((event) -> {
                    Application.getLanguageManager().setActiveLocale(buttonMap.get(button));
                });
            }
            // "raven-core" must equal the prefix the core provider registered under.
            ResourceBundle rb = Application.getLanguageManager().getResourceBundle("raven-core");
            setTitle(rb.getString("raven.lang.lang"));
            LanguageDialog.this.setHeaderText(rb.getString("raven.lang.restart"));
        });

        // Any button other than APPLY, or closing the dialog, yields null, so showAndWait returns
        // an empty Optional.
        setResultConverter((ButtonType buttonType) -> {
            if (buttonType == ButtonType.APPLY) {
                return Application.getLanguageManager().getActiveLocale();
            }
            else {
                return null;
            }
        });
    }
}
