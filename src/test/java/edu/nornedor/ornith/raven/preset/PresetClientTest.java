/*
 * Exercises the preset controls of PresetClient on a note preset type that is registered once with
 * the shared PresetManager. The save test covers a name over 80 characters, overwriting only after
 * confirmation, a name leading out of the type's folder, and deleting; the other test exports and
 * then imports a file. The client builds each new preset from currentNote, so a test sets that
 * field before saving to tell saved versions apart. read goes through PresetManager, and the file
 * checks look in the type's folder under the data folder's Presets.
 */
package edu.nornedor.ornith.raven.preset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.RavenTestApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class PresetClientTest {

    /**
     * A type named "Test Notes", which is also the folder name the file checks use.
     */
    static class NoteType extends PresetType {
        NoteType() {
            super("Test Notes", NotePreset.class);
        }
    }

    static class NotePreset extends Preset {
        private final String note;

        NotePreset(String note) {
            super(TYPE, "new");
            this.note = note;
        }
    }

    /**
     * Registered in startApp before any test runs.
     */
    static final PresetType TYPE = new NoteType();

    private PresetClient<NotePreset> client;
    private String currentNote;
    private Path folder;

    @BeforeAll
    static void startApp() throws Exception {
        RavenTestApp.start();
        PresetManager.getInstance().registerPresetType(TYPE);
    }

    @Start
    void start(Stage stage) {
        // @Start runs before each test, so each test gets a new client and panel on a new scene.
        folder = Application.getResourceManager().getRavenDataDir().resolve("Presets").resolve("Test Notes");
        // The supplier reads currentNote when a preset is saved, not when the client is built.
        client = new PresetClient<>(TYPE, () -> new NotePreset(currentNote));
        stage.setScene(new Scene(client.getPresetPanel()));
        stage.show();
    }

    /** Opens the preset box (which reloads the presets), then chooses the item. */
    private void choose(FxRobot robot, String item) {
        robot.interact(() -> client.getPresetBox().show());
        robot.interact(() -> client.getPresetBox().hide());
        // The selection goes through asyncFx without waiting on it, as choosing an item can open a
        // modal dialog that blocks until closed.
        WaitForAsyncUtils.asyncFx(() -> client.getPresetBox().getSelectionModel().select(item));
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Chooses "Save Preset..." and enters the name in the dialog that opens. */
    private TextField saveAs(FxRobot robot, String name) throws Exception {
        choose(robot, PresetClient.SAVE_PRESET);
        // The name dialog opens after the selection, so the test waits for its text field.
        waitFor(robot, ".dialog-pane .text-field");
        final TextField field = robot.lookup(".dialog-pane .text-field").queryAs(TextField.class);
        // Replaces the whole text, whatever the field held.
        robot.interact(() -> field.replaceText(0, field.getLength(), name));
        return field;
    }

    private void waitFor(FxRobot robot, String text) throws Exception {
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.lookup(text).tryQuery().isPresent());
    }

    /**
     * Looks a preset up by name in the manager's list; orElseThrow fails the test when none has
     * that name.
     */
    private NotePreset read(String name) {
        return (NotePreset) PresetManager.getInstance().getPresets(TYPE).stream()
                .filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void savesOverwritesAfterConfirmingAndDeletes(FxRobot robot) throws Exception {
        // Presets saved now carry "one", so a later read shows which save won.
        currentNote = "one";
        // a name longer than 80 characters is not taken
        final TextField field = saveAs(robot, "a".repeat(81));
        // 81 is one over the limit, and the field shows "Save Preset" again.
        assertEquals("Save Preset", field.getText());
        robot.interact(() -> field.replaceText(0, field.getLength(), "Birds"));
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        // The file is named after the preset with the .ravenpreset extension.
        assertTrue(Files.exists(folder.resolve("Birds.ravenpreset")));
        assertTrue(client.getPresetBox().getItems().contains("Birds"));

        // the same name again: overwritten only once confirmed
        currentNote = "two";
        saveAs(robot, "Birds");
        robot.clickOn("OK");
        // Saving under an existing name asks first.
        waitFor(robot, "Overwrite the preset Birds?");
        robot.clickOn("Cancel");
        WaitForAsyncUtils.waitForFxEvents();
        // Cancel keeps the first save's note.
        assertEquals("one", read("Birds").note);
        saveAs(robot, "Birds");
        robot.clickOn("OK");
        waitFor(robot, "Overwrite the preset Birds?");
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("two", read("Birds").note);

        // a name that leads out of the preset folder is refused
        saveAs(robot, "../Escape");
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        // resolveSibling looks one level up in the Presets folder, where "../Escape" would have
        // landed.
        assertFalse(Files.exists(folder.resolveSibling("Escape.ravenpreset")));
        assertFalse(client.getPresetBox().getItems().contains("../Escape"));

        // delete
        choose(robot, PresetClient.DELETE_PRESET);
        // Delete opens a dialog with a box of preset names.
        waitFor(robot, ".dialog-pane .combo-box");
        @SuppressWarnings("unchecked")
        final ComboBox<String> names = robot.lookup(".dialog-pane .combo-box").queryAs(ComboBox.class);
        robot.interact(() -> names.getSelectionModel().select("Birds"));
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(Files.exists(folder.resolve("Birds.ravenpreset")));
        assertFalse(client.getPresetBox().getItems().contains("Birds"));
    }

    @Test
    void exportsAndImportsUnderTheFileName(@TempDir Path tmp) throws Exception {
        final PresetManager manager = PresetManager.getInstance();
        final NotePreset preset = new NotePreset("three");
        // Given a path without an extension, the export adds .ravenpreset, as the next check
        // shows.
        manager.exportPreset(preset, tmp.resolve("Owls").toFile());
        final File exported = tmp.resolve("Owls.ravenpreset").toFile();
        assertTrue(exported.exists());

        // Import puts the file into the type's folder under its file name, Owls, so read finds it
        // by that name.
        manager.importPreset(exported, TYPE);
        assertTrue(Files.exists(folder.resolve("Owls.ravenpreset")));
        assertEquals("three", read("Owls").note);
    }
}
