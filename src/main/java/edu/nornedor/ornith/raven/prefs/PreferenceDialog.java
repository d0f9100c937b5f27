/*
 * Shows one shared preferences dialog that edits clones of the application's preferences in a
 * property sheet. Edits reach the preference manager only when they are stored through Apply or
 * Export. Each showing rebuilds the clone list and key map from the manager's current preferences.
 * The close-request handler then reads the pressed button and does one of four things: validate
 * and store the clones, put back clones that were changed, reset everything after confirmation, or
 * store and write the preferences as pretty-printed JSON.
 */
package edu.nornedor.ornith.raven.prefs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.json.ColorTypeAdapter;
import edu.nornedor.raven.core.ui.RavenDialog;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.Editors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceDialog extends RavenDialog<ButtonType> {

    private static final Logger LOG = LoggerFactory.getLogger(PreferenceDialog.class);

    private static final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    private final PropertySheet sheet;
    /**
     * Maps each clone's key to that clone. It is replaced with a new map on every showing and
     * stays null until the dialog has first been shown.
     */
    private HashMap<String, Preference<?>> clonedPrefMap;
    /**
     * The PropertySheet is built on this exact list, so the list is cleared and refilled but never
     * reassigned; a new list would not be seen by the sheet.
     */
    private final ObservableList<PropertySheet.Item> clonedPrefs = FXCollections.observableArrayList();

    private static PreferenceDialog instance;

    /**
     * The default locale is set to the active language only before the first construction, so the
     * dialog is built under that locale. Later calls return the same instance without touching the
     * locale.
     */
    public static PreferenceDialog getInstance() {
        if (instance == null) {
            Locale.setDefault(Application.getLanguageManager().getActiveLocale());
            instance = new PreferenceDialog();
        }
        return instance;
    }

    private PreferenceDialog() {
        this.sheet = new PropertySheet(clonedPrefs);
        getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        setTitle(resourceBundle.getString("raven.preferences"));
        setWidth(700.00);
        setHeight(600.00);
        setResizable(true);

        // Apply maps to the save branch of the close handler; reset and export use
        // ButtonData.OTHER so they are told apart by identity, not by data.
        ButtonType save = ButtonType.APPLY;
        ButtonType cancel = ButtonType.CANCEL;
        ButtonType defaults = new ButtonType(resourceBundle.getString("reset"), ButtonBar.ButtonData.OTHER);
        ButtonType export = new ButtonType(resourceBundle.getString("export"), ButtonBar.ButtonData.OTHER);

        getDialogPane().getButtonTypes().addAll(
                save,
                cancel,
                defaults,
                export
        );
        ((Stage)getDialogPane().getScene().getWindow()).setMinHeight(500.00);
        ((Stage)getDialogPane().getScene().getWindow()).setMinWidth(600.00);


        // Clones come from a sorted view of the live preferences on each showing, so edits from an
        // earlier, cancelled session never carry over.
        setOnShowing(e -> {
            clonedPrefs.clear();
            clonedPrefMap = new HashMap<>();
            for (Preference<?> pref : Application.getPreferenceManager().getPreferences().sorted()) {
                Preference<?> clone = pref.getClone();
                clonedPrefs.add(clone);
                clonedPrefMap.put(clone.getKey(), clone);
            }
        });

        // getResult holds the button just pressed, because the result converter returns it
        // unchanged. Consuming the event keeps the dialog open; leaving it unconsumed lets the
        // dialog close.
        setOnCloseRequest(e -> {
            LOG.debug("close request: {}", e);

            ButtonType bt = getResult();
            if (bt.equals(save)) {
                applyChanges(e);
                // Applying invalid values consumes the event and leaves the dialog open. The
                // result is then CANCEL until the next button press sets it.
                setResult(ButtonType.CANCEL);
            } else if (bt.equals(cancel)) {
                // Every live preference needs a matching clone here, which holds once the dialog
                // has been shown. A changed clone is swapped for a fresh one at the same index, so
                // sheet order is kept. For example, a clone at index 3 with an edited value is
                // removed, and a new clone is inserted at 3.
                for (Preference<?> pref : Application.getPreferenceManager().getPreferences()) {
                    Preference<?> clone = clonedPrefMap.get(pref.getKey());
                    if (!clone.equals(pref)) {
                        int index = clonedPrefs.indexOf(clone);
                        clonedPrefs.remove(clone);
                        clonedPrefMap.remove(pref.getKey());
                        clone = pref.getClone();
                        clonedPrefs.add(index, clone);
                        clonedPrefMap.put(clone.getKey(), clone);
                    }
                }
            } else if (bt.equals(defaults)) {
                // Pressing OK resets all preferences and closes. Any other button leaves the event
                // unconsumed, so the dialog closes without a reset. Dismissing the alert with no
                // button gives an empty result, which consumes the event and keeps the dialog
                // open.
                Optional<ButtonType> result = RavenAlert.confirmation(resourceBundle.getString("raven.prefs.reset"), resourceBundle.getString("raven.prefs.resetPrefs")).showAndWait();
                result.ifPresent(buttonType -> {
                    if (buttonType == ButtonType.OK) {
                        Application.getPreferenceManager().resetPreferences();
                        close();
                    }
                });
                if (!result.isPresent()) {
                    e.consume();
                }
                setResult(ButtonType.CANCEL);
            } else if (bt.equals(export)) {
                // The event is consumed first, so Export never closes the dialog. If validation
                // fails, applyChanges shows its error and nothing is written.
                e.consume();
                if (applyChanges(e)) {
                    // This list is read after applyChanges has stored the clones, so the export
                    // contains the edited values.
                    ObservableList<Preference<?>> list = Application.getPreferenceManager().getPreferences();
                    PrintWriter writer = null;
                    Path p = Paths.get(Application.getResourceManager().getRavenDataDir().toString(), "exported_preferences.txt");
                    try {
                        Files.deleteIfExists(p);
                        writer = new PrintWriter(new FileOutputStream(p.toFile()));
                        // Color values need the custom adapter to be written to JSON.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Color.class, new ColorTypeAdapter())
                                .setPrettyPrinting()
                                .create();
                        gson.toJson(list, writer);
                        writer.close();
                        Alert exportMsg = RavenAlert.info(resourceBundle.getString("raven.prefs.exported"),
                                MessageFormat.format(resourceBundle.getString("raven.prefs.exportTo"), p.toString()));
                        exportMsg.showAndWait();
                    } catch (IOException ex) {
                        Alert error = RavenAlert.error(resourceBundle.getString("error"),
                                MessageFormat.format(resourceBundle.getString("raven.prefs.saveError"), p.toString()) + "\n" + ex.getMessage());
                        error.showAndWait();
                    } finally {
                        // This releases the file if an exception came after the writer was opened.
                        // After a successful write the second close has no effect.
                        if (writer != null) {
                            writer.close();
                        }
                    }
                    setResult(ButtonType.CANCEL);
                }
            }
        });

        getDialogPane().setContent(buildPane());

        // The button is passed through as the result, which the close handler compares against its
        // four button types.
        setResultConverter(button -> {
            LOG.info("button type: {}", button.toString());
            return button;
        });
    }

    /**
     * Validate changes to preferences via the {@link PreferenceManager},
     * and if they're valid, save them.
     *
     * @param dialogEvent The Event that closed the dialog, which will be
     *                    consumed if the values are invalid.
     * @return true if changes were saved, or false if they were invalid
     */
    private boolean applyChanges(DialogEvent dialogEvent) {
        boolean validated;
        // A present result names an out-of-range preference; its category, name, value and bounds
        // make up the error message.
        Optional<BoundedPreference<?>> result = Application.getPreferenceManager().validatePreferences(clonedPrefs);
        if (result.isPresent()) {
            // if values are invalid, then
            // consume the event to
            // keep the dialog open for retry
            validated = false;
            // Consuming the closing event keeps the dialog open so the user can correct the value
            // and retry.
            dialogEvent.consume();
            BoundedPreference<?> bp = result.get();
            StringBuilder message = new StringBuilder();
            message.append(MessageFormat.format(resourceBundle.getString("raven.prefs.category"), bp.getCategory())).append("\n");
            message.append(MessageFormat.format(resourceBundle.getString("raven.prefs.name"), bp.getName())).append("\n");
            message.append(MessageFormat.format(resourceBundle.getString("raven.prefs.value"), bp.getValue())).append("\n\n");
            message.append(MessageFormat.format(resourceBundle.getString("raven.prefs.boundsError"), bp.getLowerBound(), bp.getUpperBound()));

            Alert invalid = RavenAlert.error(resourceBundle.getString("raven.prefs.invalidValue"), message.toString());
            invalid.showAndWait();
        } else {
            validated = true;
            // otherwise save changes
            Application.getPreferenceManager().storePreferences(clonedPrefs);
        }

        return validated;
    }

    private Pane buildPane() {
        BorderPane pane = new BorderPane();

        String text = resourceBundle.getString("raven.prefs.prefTip");
        Label tip = new Label(text);
        tip.setPadding(new Insets(17.00));
        tip.setStyle("-fx-font-style: italic;-fx-font-size: 14;");

        pane.setTop(tip);
        sheet.setMode(PropertySheet.Mode.CATEGORY);
        // Editors are chosen by checking the value's runtime type for Boolean, Number and Color
        // before checking for ChoicePreference. A ChoicePreference whose value is a Boolean
        // therefore gets a check box. A null value fails every value check and falls through to
        // the choice or text editor.
        sheet.setPropertyEditorFactory(item -> {
            if (item.getValue() instanceof Boolean) {
                return Editors.createCheckEditor(item);
            } else if (item.getValue() instanceof Number) {
                return Editors.createNumericEditor(item);
            } else if (item.getValue() instanceof Color) {
                return Editors.createColorEditor(item);
            } else if (item instanceof ChoicePreference) {
                return Editors.createChoiceEditor(item, ((ChoicePreference) item).getList());
            } else {
                return Editors.createTextEditor(item);
            }
        });

        pane.setCenter(sheet);

        return pane;
    }

}
