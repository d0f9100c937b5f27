/*
 * JavaFX dialog that lists the enabled languages as radio buttons and returns the chosen locale,
 * with one instance shared through getInstance. The list is rebuilt from the LanguageManager each
 * time the dialog is shown. Clicking a button sets the manager's active locale at once, and the
 * result converter returns that active locale when Apply is pressed.
 */
package edu.nornedor.ornith.raven.lang;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class LanguageDialog extends Dialog<Locale> {

  /**
   * Created by the first getInstance call and reused afterwards.
   */
  private static LanguageDialog instance = null;
  private final HashMap<RadioButton, Locale> buttonMap = new HashMap();

  public static LanguageDialog getInstance(){
    if (instance == null){
      instance = new LanguageDialog();
    }
    return instance;
  }

  public LanguageDialog() {
    // Sets the JVM default locale once, when the dialog is built; this constructor does not update
    // it on later language changes.
    Locale.setDefault(Application.getLanguageManager().getActiveLocale());

    getDialogPane().getButtonTypes().addAll(ButtonType.APPLY,ButtonType.CANCEL);

    VBox vbox = new VBox();
    vbox.setAlignment(Pos.CENTER_LEFT);
    vbox.setSpacing(10D);
    ToggleGroup toggleGroup = new ToggleGroup();
    vbox.setPadding(new Insets(10,10,10,40D));
    vbox.setMinWidth(400);

    getDialogPane().setContent(vbox);
    getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

    // Rebuild the language choices each time the dialog is shown
    setOnShowing((DialogEvent dialogEvent) -> {
      // Clearing both the map and the box first keeps buttons from a previous showing from piling
      // up.
      buttonMap.clear();
      vbox.getChildren().clear();
      for (Locale l:Application.getLanguageManager().getEnabledLocales()) {
        String languageName = Application.getLanguageManager().getLanguageNameNativeForLocale(l) +
            "   (" + Application.getLanguageManager().getLanguageNameISOForLocale(l) + ")";
        RadioButton languageRadioButton = new RadioButton(languageName);
        languageRadioButton.setToggleGroup(toggleGroup);
        // Compares language tags, so the button whose locale has the same tag as the active one
        // starts selected.
        if (l.toLanguageTag().equals(Application.getLanguageManager().getActiveLocale().toLanguageTag())) {
          languageRadioButton.setSelected(true);
        }
        vbox.getChildren().add(languageRadioButton);
        buttonMap.put(languageRadioButton, l);
        languageRadioButton.setOnAction(
            (ActionEvent actionEvent) -> {
              Application.getLanguageManager().setActiveLocale(buttonMap.get(languageRadioButton));
            }
        );
      }
      // Title and header come from the "raven-core" bundle, so a provider with that prefix must be
      // registered or getResourceBundle throws.
      ResourceBundle bundle = Application.getLanguageManager().getResourceBundle("raven-core");
      setTitle(bundle.getString("raven.lang.lang"));
      setHeaderText(bundle.getString("raven.lang.restart"));
    });

    // A null result for Cancel or close makes showAndWait return an empty Optional.
    setResultConverter(
        (ButtonType b) ->
            (b == ButtonType.APPLY) ? Application.getLanguageManager().getActiveLocale() : null
    );
  }
}
