/*
 * Drives the calendar dialog through TestFX against four one-minute WAV recordings whose names
 * carry dates, and checks which recordings each way of selecting yields. Each test calls
 * openCalendar, which shows the dialog on the FX thread and hands its showAndWait result back
 * through a CompletableFuture. openCalendar then clicks Apply and waits until all four recordings
 * appear as calendar entries. The tests select by clicking day cells or through the date/time
 * controls, read the count from the summary label, and end through Continue, Save or a close
 * request. The controller and dialog that getInstance returns are shared, so the tests run in a
 * fixed order and openCalendar clears the previous data first.
 */
package edu.nornedor.ornith.raven.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calendarfx.view.CalendarView;
import com.calendarfx.view.TimeField;
import com.calendarfx.view.YearMonthView;

import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.ui.SystemFileDialog;
import edu.nornedor.raven.core.utils.TestInjector;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The calendar dialog as the LTSA (New LTSA from a calendar selection) and Raven Compass
 * (coverage calendar, save mode) open it, on WAV recordings with dates in their names.
 */
@ExtendWith(ApplicationExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalendarSelectionTest {

    @TempDir
    static Path recordings;
    /**
     * Folder the save-mode test writes its selection file into.
     */
    @TempDir
    static Path saved;
    private static boolean started;

    @BeforeAll
    static void makeRecordings() throws Exception {
        // The names give date and time as yyyyMMdd_HHmmss: two recordings on March 1 (10:00 and
        // 14:00) and one each on March 2 and 3, which the expected counts below rely on.
        for (String name : List.of("rec_20240301_100000", "rec_20240301_140000",
                "rec_20240302_100000", "rec_20240303_100000")) {
            // 8000 Hz, 16-bit, mono, signed, little-endian PCM.
            AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
            // 8000 samples per second times 2 bytes times 60 seconds gives 960000 bytes.
            byte[] samples = new byte[8000 * 2 * 60]; // one minute of silence
            // The stream length is counted in frames, not bytes: 8000 * 60 = 480000 frames of 2
            // bytes each match the buffer exactly.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 8000 * 60),
                    AudioFileFormat.Type.WAVE, recordings.resolve(name + ".wav").toFile());
        }
    }

    @Start
    void start(Stage stage) {
        if (!started) { // the program's Application, as its tests start it
            TestInjector.inject();
            started = true;
        }
    }

    /** LtsaController.onNewLTSATemporal with the chosen folder; full days clicked on the year page. */
    @Test
    @Order(1)
    void newLtsaFromClickedDays(FxRobot robot) throws Exception {
        // With a null mode openCalendar skips setMode, so whatever mode the controller holds
        // applies.
        CompletableFuture<Optional<SignalSource>> result = openCalendar(robot, null);
        // Switches to click selection, so clicking a day cell selects that day.
        robot.clickOn("#clickRadioButton");
        // The year page holds the month grids whose day cells dayCell looks up.
        robot.interact(() -> calendarView().showYearPage());
        robot.clickOn(dayCell(robot, LocalDate.of(2024, 3, 1)));
        // Clicking March 1 selects both recordings of that day, hence 2.
        assertEquals(2, selectedCount(robot));
        robot.clickOn("#continueButton");

        // Blocks until the dialog closes; orElseThrow fails the test if Continue gave no signal.
        SignalSource signal = result.get(10, TimeUnit.SECONDS).orElseThrow();
        // fileNames sorts the names, so the order of the file list does not matter.
        assertEquals(List.of("rec_20240301_100000.wav", "rec_20240301_140000.wav"), fileNames(signal));
    }

    /** RavenCompassController.onCalendar in save mode; a start/end range saved as a *.ravensignal. */
    @Test
    @Order(2)
    void coverageCalendarSavesSelection(FxRobot robot) throws Exception {
        // Save mode hides Continue, so the dialog can only end through saving.
        CompletableFuture<Optional<SignalSource>> result = openCalendar(robot, CalendarMode.SAVE_AND_CLOSE);
        assertTrue(!robot.lookup("#continueButton").query().isVisible());
        // Start/end mode from March 1 09:00 to March 2 12:00 takes March 1 at 10:00 and 14:00 and
        // March 2 at 10:00; the March 3 recording lies past the end.
        selectByDateTime(robot, SelectionEvent.SelectionMode.CONTROL_START_END,
                LocalDate.of(2024, 3, 1), LocalTime.of(9, 0), LocalDate.of(2024, 3, 2), LocalTime.of(12, 0));
        assertEquals(3, selectedCount(robot)); // all but the 3rd

        Path file = saved.resolve("coverage.ravensignal");
        // The button fires through runLater rather than interact, so this thread goes on to the
        // next line while the FX thread handles the save.
        Platform.runLater(robot.lookup("#saveSignalSourceButton").queryButton()::fire);
        SystemFileDialog.saveAs(file);
        // Waits for the dialog to close once the save is done.
        result.get(20, TimeUnit.SECONDS);
        // Loads the written file back to check that it holds the three selected recordings.
        assertEquals(List.of("rec_20240301_100000.wav", "rec_20240301_140000.wav", "rec_20240302_100000.wav"),
                fileNames(SignalSource.load(file)));
    }

    /** The selection rules of the date/time controls: recurring range, and an end before the start. */
    @Test
    @Order(3)
    void recurringRangeAndEndBeforeStart(FxRobot robot) throws Exception {
        CompletableFuture<Optional<SignalSource>> result = openCalendar(robot, CalendarMode.CONTINUE);
        LocalDate first = LocalDate.of(2024, 3, 1);
        LocalDate third = LocalDate.of(2024, 3, 3);
        // Time-range mode from March 1 to March 3, 09:00 to 11:00 each day: only the 10:00
        // recording of each day falls inside, so March 1 at 14:00 is left out.
        selectByDateTime(robot, SelectionEvent.SelectionMode.CONTROL_TIME_RANGE,
                first, LocalTime.of(9, 0), third, LocalTime.of(11, 0));
        assertEquals(3, selectedCount(robot)); // the three 10:00 recordings

        // an end time before the start time is refused: the selection stays
        robot.interact(() -> robot.lookup("#endTimeField").<TimeField>query().setValue(LocalTime.of(8, 0)));
        assertEquals(3, selectedCount(robot));
        // an end date before the start date is moved up to the start date
        DatePicker end = robot.lookup("#endDatePicker").query();
        robot.interact(() -> end.setValue(LocalDate.of(2024, 2, 28)));
        assertEquals(first, end.getValue());

        // Restores the 11:00 end time and then the March 3 end date, which brings back the first
        // range and its three recordings.
        robot.interact(() -> robot.lookup("#endTimeField").<TimeField>query().setValue(LocalTime.of(11, 0)));
        robot.interact(() -> end.setValue(third));
        assertEquals(3, selectedCount(robot));
        robot.clickOn("#continueButton");
        // The returned signal holds the same three files that the summary counted.
        assertEquals(3, result.get(10, TimeUnit.SECONDS).orElseThrow().getFileList().size());
    }

    /** The window's close button backs out: no signal, neither the one selected nor one that an earlier Continue returned. */
    @Test
    @Order(4)
    void closingTheWindowReturnsNoSignal(FxRobot robot) throws Exception {
        CompletableFuture<Optional<SignalSource>> result = openCalendar(robot, CalendarMode.CONTINUE);
        robot.clickOn("#clickRadioButton");
        robot.interact(() -> calendarView().showYearPage());
        // March 2 has one recording, so exactly one is selected before the window closes.
        robot.clickOn(dayCell(robot, LocalDate.of(2024, 3, 2)));
        assertEquals(1, selectedCount(robot));
        Window window = CalendarDialog.getInstance().getWindow();
        // A WINDOW_CLOSE_REQUEST event stands for the close button of the window frame.
        robot.interact(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Closing must give an empty Optional even though a selection exists.
        assertEquals(Optional.empty(), result.get(10, TimeUnit.SECONDS));
    }

    /** Opens the calendar on the recordings as the callers do, and applies the signal set-up. */
    private CompletableFuture<Optional<SignalSource>> openCalendar(FxRobot robot, CalendarMode mode) {
        // Completed with the value showAndWait returns, that is, once the dialog closes.
        CompletableFuture<Optional<SignalSource>> result = new CompletableFuture<>();
        // showAndWait blocks, so it runs in a later FX pulse and this method returns while the
        // dialog is still open.
        Platform.runLater(() -> {
            CalendarController controller = CalendarController.getInstance();
            // Clears what the previous test loaded into the shared controller.
            controller.clearData();
            if (mode != null) controller.setMode(mode);
            controller.setData(recordings);
            result.complete(CalendarDialog.getInstance().showAndWait());
        });
        // The Apply button of the signal set-up is found by its ButtonBar data, and only once it
        // is visible.
        Node apply = waitFor(() -> robot.lookup(n -> n instanceof Button
                && ButtonBar.getButtonData(n) == ButtonBar.ButtonData.APPLY && n.isVisible()).tryQuery());
        robot.clickOn(apply);
        // Waits until the calendar at index 1 holds four entries from March 1 to 3, one per
        // recording; the null branch makes Optional.ofNullable empty, which keeps waitFor polling.
        waitFor(() -> Optional.ofNullable(calendarView().getCalendars().get(1).findEntries(LocalDate.of(2024, 3, 1),
                LocalDate.of(2024, 3, 3), ZoneOffset.UTC).values().stream().mapToInt(day -> ((List<?>) day).size()).sum() == 4 ? true : null));
        return result;
    }

    private void selectByDateTime(FxRobot robot, SelectionEvent.SelectionMode mode,
                                  LocalDate startDate, LocalTime startTime, LocalDate endDate, LocalTime endTime) {
        robot.clickOn("#dateTimeRadioButton");
        // One interact runs all five setters on the FX thread and returns after they finish,
        // before the count is read.
        robot.interact(() -> {
            robot.lookup("#selectionModeComboBox").<ComboBox<SelectionEvent.SelectionMode>>query().setValue(mode);
            robot.lookup("#startTimeField").<TimeField>query().setValue(startTime);
            robot.lookup("#endTimeField").<TimeField>query().setValue(endTime);
            robot.lookup("#startDatePicker").<DatePicker>query().setValue(startDate);
            robot.lookup("#endDatePicker").<DatePicker>query().setValue(endDate);
        });
    }

    private static CalendarView calendarView() {
        return CalendarDialog.getInstance().getCalendarView();
    }

    /** The number of selected recordings that the summary line shows. */
    private static int selectedCount(FxRobot robot) {
        // Takes the first run of digits in the label text, so a label whose first number is 3
        // gives 3; assertTrue fails the test if the text holds no digits.
        Matcher number = Pattern.compile("\\d+").matcher(robot.lookup("#selectionSummaryLabel").<Label>query().getText());
        assertTrue(number.find());
        return Integer.parseInt(number.group());
    }

    private static Node dayCell(FxRobot robot, LocalDate date) {
        // A date cell matches only inside a month view with the RavenYearMonthViewSkin whose month
        // is the date's own, so the same date shown in the grid of a neighbouring month is
        // skipped.
        return waitFor(() -> robot.lookup(n -> n instanceof YearMonthView.DateCell cell && date.equals(cell.getDate())
                && cell.getParent().getParent() instanceof YearMonthView month
                && month.getSkin() instanceof RavenYearMonthViewSkin
                && month.getYearMonth().getMonth() == Month.from(date)).tryQuery());
    }

    /**
     * Sorted file names, so comparisons do not depend on the order of the file list.
     */
    private static List<String> fileNames(SignalSource signal) {
        return signal.getFileList().stream().map(SignalFile::getFilePath)
                .map(p -> p.getFileName().toString()).sorted().toList();
    }

    /**
     * Polls the query for up to 20 seconds and returns the first present value; a timeout or a
     * failed query becomes an AssertionError that fails the test.
     */
    private static <T> T waitFor(java.util.concurrent.Callable<Optional<T>> query) {
        // A one-element array lets the lambda hand the value out, since captured locals must be
        // effectively final.
        Object[] found = new Object[1];
        try {
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> {
                // on the FX thread: the calendar builds its views meanwhile
                Optional<T> value = WaitForAsyncUtils.asyncFx(query).get();
                value.ifPresent(v -> found[0] = v);
                return value.isPresent();
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked") T value = (T) found[0];
        return value;
    }
}
