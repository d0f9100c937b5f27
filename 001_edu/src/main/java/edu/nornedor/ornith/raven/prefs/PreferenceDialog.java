package edu.nornedor.ornith.raven.prefs;

import com.google.gson.GsonBuilder;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.json.ColorTypeAdapter;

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
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.Editors;
import org.controlsfx.property.editor.PropertyEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a user-facing JavaFX dialog for the controlled editing of internal application preferences held by a
 * PreferenceManager. A single PreferenceDialog instance is shared by the application.
 */
public class PreferenceDialog extends Dialog<ButtonType> {

    private static final Logger sLog = LoggerFactory.getLogger(PreferenceDialog.class);
    
    /**
     * This is resolved once when the class loads, so a later change of language does not reach
     * this dialog's strings.
     */
    private static ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
    
    /**
     * Maps preference keys to clones of the Preference objects that are visible in the UI (i.e. that the user may edit
     * through the sheet). These clones are contained directly by the preference dialog's backing ObservableList. If the
     * changes are not applied, then no preferences are changed.
     */
    private HashMap<String, Preference<?>> clonedPrefMap;
    
    /**
     * The backing list of the preference sheet. Copies of PreferenceManager's {@link Preference}s are contained here.
     */
    private final ObservableList<PropertySheet.Item> clonedPrefs = FXCollections.observableArrayList();
    
    private static PreferenceDialog instance;
    
    /**
     * Returns the only instance of this class, creating it on first use. It must be instantiated on the JavaFX UI
     * thread.
     * 
     * @return The shared dialog instance.
     */
    public static PreferenceDialog getInstance() {
        if (instance == null) {
            // The JVM default locale is set before the dialog builds its controls, so they use the
            // application's active locale.
            Locale.setDefault(Application.getLanguageManager().getActiveLocale());
            instance = new PreferenceDialog();
        }
        
        return instance;
    }
    
    /**
     * The sheet constructed in this class that holds all the preferences maintained by the PreferenceManager.
     */
    private final PropertySheet sheet;
    
    private PreferenceDialog() {
        super();
        
        // The sheet views clonedPrefs directly, so clearing or replacing entries in that list
        // updates the sheet.
        sheet = new PropertySheet(clonedPrefs);
        
        this.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        this.setTitle(resourceBundle.getString("raven.preferences"));
        this.setWidth(700);
        this.setHeight(600);
        this.setResizable(true);
        
        // Some button types beyond defaults
        final ButtonType buttonApply = ButtonType.APPLY;
        final ButtonType buttonCancel = ButtonType.CANCEL;
        // ButtonData.OTHER keeps these buttons from being treated as the dialog's default or
        // cancel action.
        final ButtonType buttonReset = new ButtonType(resourceBundle.getString("reset"), ButtonBar.ButtonData.OTHER);
        final ButtonType buttonExport = new ButtonType(resourceBundle.getString("export"), ButtonBar.ButtonData.OTHER);
        
        final ButtonType[] buttonTypes =
                {buttonApply, buttonCancel, buttonReset, buttonExport};
        this.getDialogPane().getButtonTypes().addAll(buttonTypes);
        ((Stage) this.getDialogPane().getScene().getWindow()).setMinHeight(500);
        ((Stage) this.getDialogPane().getScene().getWindow()).setMinWidth(600);
        
        this.setOnShowing(dialogEvent -> {
            // The clones are rebuilt on every showing, so edits left over from an earlier
            // cancelled session never reappear.
            clonedPrefs.clear();
            clonedPrefMap = new HashMap<>();
            
            // Add copies of preferences to the list used to back the sheet
            for (final Preference<?> pref : Application.getPreferenceManager().getPreferences().sorted()) {
                final Preference<?> clone = pref.getClone();
                clonedPrefs.add(clone);
                clonedPrefMap.put(clone.getKey(), clone);
            }
        });
        
        this.setOnCloseRequest(event -> {
            sLog.debug("close request: {}", event);
            final ButtonType result = this.getResult();
            
            // Apply changes, then reset result to cancel
            if (result.equals(buttonApply)) {
                applyChanges(event);
                // If validation failed, applyChanges has already consumed the event, so the dialog
                // stays open with the user's edits still in the sheet.
                setResult(ButtonType.CANCEL);
            } else if (result.equals(buttonCancel)) {
                // Revert unapplied changes
                for (final Preference<?> originalPreference : Application.getPreferenceManager().getPreferences()) {
                    final Preference<?> clonedPreference = clonedPrefMap.get(originalPreference.getKey());
                    
                    if (!clonedPreference.equals(originalPreference)) {
                        // The index is taken before removal so the fresh clone goes back into the
                        // same slot, keeping the sheet's sorted order.
                        int index = clonedPrefs.indexOf(clonedPreference);
                        clonedPrefs.remove(clonedPreference);
                        // The map and the list must always hold the same clone objects, so both
                        // are swapped together.
                        clonedPrefMap.remove(originalPreference.getKey());
                        
                        final Preference<?> replacement = originalPreference.getClone();
                        clonedPrefs.add(index, replacement);
                        clonedPrefMap.put(replacement.getKey(), replacement);
                    }
                }
            } else if (result.equals(buttonReset)) {
                // Invoke confirmation alert for user approval
                final Optional<ButtonType> buttonPress =
                        RavenAlert.confirmation(resourceBundle.getString("raven.prefs.resetPrefs"),
                                                resourceBundle.getString("raven.prefs.reset")).showAndWait();
                
                buttonPress.ifPresent(dialogButton -> {
                    // Any other button leaves the event unconsumed, so the dialog closes without
                    // resetting anything.
                    if (dialogButton == ButtonType.OK) {
                        Application.getPreferenceManager().resetPreferences();
                        close();
                    }
                });
                
                // An empty Optional means the confirmation was dismissed without pressing a
                // button.
                if (!buttonPress.isPresent()) {
                    // No choice made; consume the event and keep dialog open
                    event.consume();
                }
                
                // Set result to cancel in any case
                setResult(ButtonType.CANCEL);
            } else if (result.equals(buttonExport)) {
                // The event is consumed first, so the dialog stays open after an export whether or
                // not it succeeds.
                event.consume();
                // Apply changes, and if successful, export
                if (applyChanges(event)) {
                    // This reads the manager's own preferences, which applyChanges has just
                    // updated from the clones.
                    final ObservableList<Preference<?>> preferences = Application.getPreferenceManager().getPreferences();
                    PrintWriter writer = null;
                    final Path path = Paths.get(Application.getResourceManager().getRavenDataDir().toString(),
                                                "exported_preferences.txt");
                    
                    try {
                        // Any earlier export at this path is removed first.
                        Files.deleteIfExists(path);
                        writer = new PrintWriter(new FileOutputStream(path.toFile()));
                        (new GsonBuilder()).registerTypeAdapter(Color.class, new ColorTypeAdapter()).setPrettyPrinting()
                               .create().toJson(preferences, writer);
                        writer.close();
                        
                        RavenAlert.info(MessageFormat.format(resourceBundle.getString("raven.prefs.exportTo"),
                                                             path.toString()),
                                        resourceBundle.getString("raven.prefs.exported")).showAndWait();
                    } catch (IOException e) {
                        RavenAlert.error(MessageFormat.format(resourceBundle.getString("raven.prefs.saveError"),
                                                              path.toString()) + "\n" + e.getMessage(),
                                         resourceBundle.getString("error")).showAndWait();
                    } finally {
                        if (writer != null) {
                            // This covers the exception path; closing a PrintWriter that is
                            // already closed has no effect.
                            writer.close();
                        }
                    }
                    
                    // Only reached after a successful apply; after a failed validation the result
                    // is left as the export button.
                    setResult(ButtonType.CANCEL);
                }
            }
            
        });
        
        this.getDialogPane().setContent(buildPane());
        
        // The pressed button type is passed through unchanged as the dialog result.
        this.setResultConverter(o -> {
            sLog.info("button type: " + o.toString());
            return o;
        });
    }
    
    /**
     * Validate bounded preferences, then store the new values for the original preferences if successful; otherwise,
     * show an error dialog and consume the event, which cancels saving and keeps the user on the dialog.
     *
     * @param event The close request being handled.
     *
     * @return True if changes validated and committed, false otherwise.
     */
    private boolean applyChanges(final DialogEvent event) {
        // Validation runs on the clones, not the live preferences, and reports only one offending
        // preference.
        final Optional<BoundedPreference<?>> optionalPref =
                Application.getPreferenceManager().validatePreferences(clonedPrefs);
        boolean applied;
        
        if (optionalPref.isPresent()) {
            applied = false;
            // Out-of-bounds preference found
            event.consume();
            BoundedPreference<?> offender = optionalPref.get();
            StringBuilder errorString = new StringBuilder();
            // Show alert prompting user to fix the error
            errorString.append(MessageFormat.format(resourceBundle.getString("raven.prefs.category"),
                    offender.getCategory()));
            errorString.append("\n");
            errorString.append(MessageFormat.format(resourceBundle.getString("raven.prefs.name"), offender.getName()));
            errorString.append("\n");
            errorString.append(MessageFormat.format(resourceBundle.getString("raven.prefs.value"), offender.getValue()));
            errorString.append("\n\n");
            errorString.append(MessageFormat.format(resourceBundle.getString("raven.prefs.boundsError"),
                    ((BoundedPreference<?>) offender).getLowerBound(), ((BoundedPreference<?>) offender).getUpperBound()));
            RavenAlert.error(errorString.toString(), resourceBundle.getString("raven.prefs.invalidValue")).showAndWait();
        } else {
            applied = true;
            // All preferences are valid
            Application.getPreferenceManager().storePreferences(clonedPrefs);
        }
        
        return applied;
    }
    
    /**
     * Builds the pane displayed in the dialog containing the property sheet for the PreferenceDialog. The editor factory
     * picks an editor type according to the preference's value.
     *
     * @return A pane containing a property sheet with the preferences stored centrally in the PreferenceManager.
     */
    private Pane buildPane() {
        final BorderPane rootPane = new BorderPane();
        final Label tipLabel = new Label(resourceBundle.getString("raven.prefs.prefTip"));
        tipLabel.setPadding(new Insets(17, 17, 17, 17));
        tipLabel.setStyle("-fx-font-style: italic;-fx-font-size: 14;");
        rootPane.setTop(tipLabel);
        
        // PropertySheet setup
        sheet.setMode(PropertySheet.Mode.CATEGORY);
        sheet.setPropertyEditorFactory(item -> {
            // Value types are checked before ChoicePreference, so a choice preference holding a
            // Boolean, Number or Color gets that type's editor instead of a choice list.
            if (item.getValue() instanceof Boolean) {
                return Editors.createCheckEditor(item);
            } else if (item.getValue() instanceof Number) {
                return Editors.createNumericEditor(item);
            } else if (item.getValue() instanceof Color) {
                return Editors.createColorEditor(item);
            } else if (item instanceof ChoicePreference) {
                return Editors.createChoiceEditor(item, ((ChoicePreference) item).getList());
            } else {
                // Any other value, including a null value that is not a ChoicePreference, gets a
                // text editor.
                return Editors.createTextEditor(item);
            }
        });
        
        rootPane.setCenter(sheet);
        
        return rootPane;
    }
}
