/*
 * Writes two short WAV files once into a class-wide temporary folder, then before each test builds
 * a SignalSource from that folder and opens a SignalSetupDialog on it. Tests set the dialog's
 * controls by fx:id on the FX thread and read the outcome straight from the signal without
 * pressing Apply, so edits reach the signal as they are made. Because @Start runs per test, each
 * test gets a fresh signal and dialog while the files stay shared.
 */
package edu.nornedor.raven.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.audio.SignalSourceTest;
import edu.nornedor.raven.core.utils.TestInjector;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;

import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** The signal set-up dialog on a signal of two recordings named by their start times. */
@ExtendWith(ApplicationExtension.class)
class SignalSetupDialogTest {

    @TempDir
    static Path dir;

    private SignalSource signal;
    private SignalSetupDialog dialog;

    @BeforeAll
    static void setUp() throws Exception {
        TestInjector.inject();
        // The two names lie one second apart, which the template test reads back as start times
        // 12:00:00 and 12:00:01.
        SignalSourceTest.writeWav(dir.resolve("rec_20200131_120000.wav"), SignalSourceTest.ramp(800, 0));
        SignalSourceTest.writeWav(dir.resolve("rec_20200131_120001.wav"), SignalSourceTest.ramp(800, 1));
    }

    @Start
    void start(Stage stage) throws Exception {
        // run executes the task on the calling FX thread, so get returns at once with the result
        // or throws what the build threw.
        Task<SignalSourceResult> task = SignalSourceBuilder.taskForPath(dir, null, false);
        task.run();
        signal = task.get().signal();
        dialog = new SignalSetupDialog(null, null);
        // The controller is given the signal before the dialog is shown.
        dialog.getController().setSignalSource(signal);
        dialog.show();
    }

    /**
     * The caller's explicit type witness picks T; a node of another type fails with a
     * ClassCastException where it is used.
     */
    private <T extends Node> T field(FxRobot robot, String id) {
        return robot.lookup("#" + id).query();
    }

    @Test
    void manualReferenceTimeInTheChosenZone(FxRobot robot) {
        // interact runs the edits on the FX thread and waits for the events they cause before the
        // assertions run.
        robot.interact(() -> {
            this.<DatePicker>field(robot, "dateRef").setValue(LocalDate.of(2021, 6, 1));
            this.<TextField>field(robot, "txtRefH").setText("13");
            this.<TextField>field(robot, "txtRefM").setText("5");
            this.<TextField>field(robot, "txtRefS").setText("30");
            this.<ComboBox<String>>field(robot, "boxTZ").getSelectionModel().select("+02:00");
        });
        // 13:05:30 at +02:00 is 11:05:30 UTC on the chosen day.
        assertEquals(Instant.parse("2021-06-01T11:05:30Z"), signal.getReferenceTime());
        // A manual reference time leaves gap padding off.
        assertFalse(signal.isPadGaps());
    }

    @Test
    void applyIsDisabledWhileAFieldIsInvalid(FxRobot robot) {
        Node apply = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
        // 24 is out of range for the hour field and disables Apply; 23 is accepted and enables it
        // again.
        robot.interact(() -> this.<TextField>field(robot, "txtRefH").setText("24"));
        assertTrue(apply.isDisabled());
        robot.interact(() -> this.<TextField>field(robot, "txtRefH").setText("23"));
        assertFalse(apply.isDisabled());
        robot.interact(() -> {
            // With the timestamp box checked, this template also counts as invalid.
            this.<TextField>field(robot, "txtTimestamp").setText("<YYYY><Q>");
            this.<CheckBox>field(robot, "chkTimestamp").setSelected(true);
        });
        assertTrue(apply.isDisabled());
    }

    @Test
    void templateReadsStartTimesFromFileNames(FxRobot robot) {
        robot.interact(() -> {
            // Against rec_20200131_120000.wav the fields take year 2020, month 01, day 31 and
            // 12:00:00 in turn; the expected instants show the time is read as UTC.
            this.<TextField>field(robot, "txtTimestamp").setText("rec_<YYYY><MM><DD>_<HH><mm><SS>");
            this.<CheckBox>field(robot, "chkTimestamp").setSelected(true);
        });
        // Reading times from file names turns gap padding on.
        assertTrue(signal.isPadGaps());
        // The reference time becomes the first file's start.
        assertEquals(Instant.parse("2020-01-31T12:00:00Z"), signal.getReferenceTime());
        assertEquals(Instant.parse("2020-01-31T12:00:01Z"), signal.getFileList().get(1).getStartTime());
        // the first file is padded up to the start of the second: 1 s + 0.1 s
        assertEquals(Duration.ofMillis(1100), signal.getDurationComposite());
    }
}
