/*
 * Walks the preferences dialog through Apply with an out-of-range value, Apply with a valid one,
 * Export, and Reset both cancelled and confirmed, checking the live preference and the Java
 * preferences node after each step. Edits go to the item the dialog's property sheet shows, so the
 * preference itself changes only once Apply is accepted. The dialog is reused and reopened between
 * steps, and each step relies on the state the one before left.
 */
package edu.nornedor.ornith.raven.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.RavenTestApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.controlsfx.control.PropertySheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class PreferenceDialogTest {

    private static final String KEY = "recent.items.size"; // bounded 3..15, default 5 (CorePreferences)

    @BeforeAll
    static void startApp() throws Exception {
        RavenTestApp.start();
    }

    @Start
    void start(Stage stage) {
        // nothing to show: the dialog under test opens its own window
    }

    @SuppressWarnings("unchecked")
    private Preference<Object> shownClone(FxRobot robot) {
        // Finds the sheet item by key among the items shown.
        final PropertySheet sheet = robot.lookup(".property-sheet").queryAs(PropertySheet.class);
        return (Preference<Object>) sheet.getItems().stream()
                .filter(item -> ((Preference<?>) item).getKey().equals(KEY)).findFirst().orElseThrow();
    }

    private void open(FxRobot robot, PreferenceDialog dialog) {
        // showAndWait blocks, so it runs asynchronously; waitForFxEvents lets the window show
        // before the robot clicks.
        WaitForAsyncUtils.asyncFx(dialog::showAndWait);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void waitFor(FxRobot robot, String text) throws Exception {
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup(text).tryQuery().isPresent());
    }

    @Test
    void appliesRefusesOutOfRangeExportsAndResets(FxRobot robot) throws Exception {
        final Preference<?> pref = Application.getPreferenceManager().getPreference(KEY);
        final java.util.prefs.Preferences store = java.util.prefs.Preferences
                .userNodeForPackage(PreferenceManager.class).node("raven_annotate");
        final PreferenceDialog dialog = WaitForAsyncUtils.asyncFx(PreferenceDialog::getInstance).get();

        // a value out of range is refused and the dialog stays open
        open(robot, dialog);
        // 16 is one above the upper bound 15.
        robot.interact(() -> shownClone(robot).setValue(16));
        robot.clickOn("Apply");
        waitFor(robot, "Invalid Value");
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(dialog.isShowing());
        // The refused value never reaches the preference, which keeps its default 5.
        assertEquals(5, pref.getValue());

        // Apply stores a value in range
        robot.interact(() -> shownClone(robot).setValue(10));
        robot.clickOn("Apply");
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(dialog.isShowing());
        assertEquals(10, pref.getValue());
        // The store holds the value as the string "10".
        assertEquals("10", store.get(KEY, null));

        // Export writes the preferences into the data folder
        open(robot, dialog);
        robot.clickOn("Export");
        waitFor(robot, "Preferences Exported");
        robot.clickOn("OK");
        final Path exported = Application.getResourceManager().getRavenDataDir().resolve("exported_preferences.txt");
        assertTrue(Files.readString(exported).contains(KEY));

        // Reset asks first; cancelled, nothing changes
        robot.clickOn("Reset");
        waitFor(robot, "Reset all preferences to their defaults?");
        // The preferences dialog and the confirmation are both dialog panes, so the confirmation
        // is picked by its header to click its own Cancel.
        final DialogPane confirmation = robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
                .filter(pane -> "Reset Preferences".equals(pane.getHeaderText())).findFirst().orElseThrow();
        robot.clickOn(confirmation.lookupButton(ButtonType.CANCEL));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(10, pref.getValue());
        // Handles both outcomes of cancelling the confirmation: the preferences dialog is reopened
        // only if it closed.
        if (!dialog.isShowing()) {
            open(robot, dialog);
        }
        // confirmed, the defaults come back and the store is cleared
        robot.clickOn("Reset");
        waitFor(robot, "Reset all preferences to their defaults?");
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(dialog.isShowing());
        assertEquals(5, pref.getValue());
        assertEquals(null, store.get(KEY, null));
        // A confirmed reset closes the dialog with CANCEL as its result.
        assertEquals(ButtonType.CANCEL, dialog.getResult());
    }
}
