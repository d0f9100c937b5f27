/*
 * Drives the annotation key-map dialog through the AnnotationKeymapTestApp window. The test adds
 * an entry, checks that a key the first entry already uses is refused, and fills in a free key, a
 * column and a value. It then saves the key-map as the preset "Birds", checks that PresetManager
 * holds it, and presses OK so the key-map becomes the current one. The key-map is reset to the
 * default before the app starts, so the entry count and the taken key are known in advance.
 */
package edu.nornedor.raven.core.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetManager;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** The annotation key-map dialog, from the test app AnnotationKeymapTestApp: edit, a key used twice, save as a preset. */
@ExtendWith(ApplicationExtension.class)
class AnnotationKeymapTest {

    @Start
    void start(Stage stage) throws Exception {
        AnnotationKeymapTestApp app = new AnnotationKeymapTestApp();
        app.init();
        // Without this, JavaFX would end the platform once TestFX hides the last stage, and later
        // tests could not reuse it.
        javafx.application.Platform.setImplicitExit(false); // TestFX hides the stages after the test
        AnnotationKeymapPreset.getCurrentKeymap().setValue(""); // start from the default key-map
        app.start(stage);
    }

    /**
     * The key fields are the text fields whose prompt is "A", in lookup order. The test treats
     * index 1 as the new entry's field.
     */
    private List<TextField> keyFields(FxRobot robot) {
        return robot.lookup((TextField t) -> "A".equals(t.getPromptText())).queryAllAs(TextField.class)
                .stream().toList();
    }

    @Test
    void editKeymapRefuseDuplicateKeyAndSavePreset(FxRobot robot) {
        ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        AnnotationKeymapDialog dialog = AnnotationKeymapDialog.getInstance();
        // Offers "Call Type" as a column name, so the column box can list it.
        dialog.refreshColumnNameList(java.util.Set.of("Call Type"));
        robot.clickOn("Show Annotation Keymap Dialog");
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn(rb.getString("add.new"));
        WaitForAsyncUtils.waitForFxEvents();
        // The default key-map's one entry plus the entry just added.
        assertEquals(2, dialog.getCurrentData().size());

        // the first entry maps "A": typing "a" in the new entry is refused, "b" is taken
        TextField newKey = keyFields(robot).get(1);
        robot.clickOn(newKey).write("a");
        // "a" is refused because the first entry's key is "A", which shows the check ignores case.
        // The field stays empty.
        assertEquals("", newKey.getText());
        robot.write("b");
        assertEquals("b", dialog.getCurrentData().get(1).getKey());
        @SuppressWarnings("unchecked")
        ComboBox<String> column = robot.lookup(".combo-box").nth(1).queryAs(ComboBox.class);
        assertTrue(column.getItems().contains("Call Type"));
        robot.clickOn(column.getEditor()).write("Call Type");
        // TAB moves from the column editor to the value field.
        robot.press(KeyCode.TAB).release(KeyCode.TAB).write("song");
        // An entry prints as [key,column,value].
        assertEquals("[b,Call Type,song]", dialog.getCurrentData().get(1).toString());

        // save the key-map as a preset through the preset box
        @SuppressWarnings("unchecked")
        ChoiceBox<String> presetBox = robot.lookup(".choice-box").queryAs(ChoiceBox.class);
        // Selecting SAVE_PRESET on the FX thread opens the name entry. eraseText(40) then clears
        // any text already in it before typing the name.
        javafx.application.Platform.runLater(() -> presetBox.getSelectionModel().select(PresetClient.SAVE_PRESET));
        WaitForAsyncUtils.waitForFxEvents();
        robot.eraseText(40).write("Birds").press(KeyCode.ENTER).release(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        AnnotationKeymapPreset saved = (AnnotationKeymapPreset) PresetManager.getInstance()
                .getPresets(new AnnotationKeymapPresetType()).stream()
                .filter(p -> p.getName().equals("Birds")).findFirst().orElseThrow();
        assertEquals("[b,Call Type,song]", saved.getValues().get(1).toString());

        // OK keeps the key-map as the current one
        robot.clickOn(rb.getString("ok"));
        assertTrue(AnnotationKeymapPreset.getCurrentKeymap().getValue().contains("song"));
    }
}
