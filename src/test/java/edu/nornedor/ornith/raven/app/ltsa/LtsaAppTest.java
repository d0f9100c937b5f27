/*
 * Drives the LTSA viewer end to end, starting LtsaApp the way the application starts and reaching
 * its controller's private fields and handlers by reflection. The ordered tests share static
 * state: the temp folder, the three recordings, the primary stage and its controller. So the
 * @Order numbers, not source order, decide what each test finds. Test 2 computes the 60-frame
 * chart that tests 3 to 10 read, save or change. Dialogs are found by their text and answered by
 * firing their buttons. File dialogs are answered through SystemFileDialog after the handler that
 * opens them has been queued.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.app.annotate.AnnotateAppTest;
import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceTest;
import edu.nornedor.raven.core.chart.LTSAChart;
import edu.nornedor.raven.core.colormap.ColorMap;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.ui.SystemFileDialog;
import edu.nornedor.raven.core.view.LTSAChartWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The LTSA viewer started as LtsaApp starts it, driven through its controller's handlers on three
 * recordings made here (60 s at 8 kHz). The file choosers are passed by calling the step each handler
 * takes with the chosen file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LtsaAppTest {

    /**
     * Static, so JUnit creates one folder before start runs, shares it with every test in the
     * class, and removes it after the last one.
     */
    @TempDir
    static Path dir;

    /**
     * The TestFX primary stage that the first LtsaApp is started in; tests 1 to 12 inspect its
     * scene.
     */
    private static Stage stage;
    /**
     * Set inside setupStage on the FX thread; each helper without a controller argument works on
     * this one.
     */
    private static LtsaController controller;
    /**
     * interact runs its code on the FX thread and waits for it; moveTo, drag and type produce real
     * mouse and key input.
     */
    private static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void start() throws Exception {
        // Points the home directory into the temp folder, so whatever the application reads or
        // writes under user.home after this line stays inside the test's folder.
        System.setProperty("user.home", dir.resolve("home").toString());
        Path rec = Files.createDirectories(dir.resolve("rec"));
        for (int i = 0; i < 3; i++) {
            // Three files named by start time, 23:59:40 on 31 Jan 2020, then 00:00:00 and 00:00:20
            // on 1 Feb. Each holds 160000 samples, which is 20 s at 8 kHz, so they follow each
            // other with no gap and together span the 60 s the later tests expect.
            SignalSourceTest.writeWav(rec.resolve(List.of("rec_20200131_235940", "rec_20200201_000000",
                    "rec_20200201_000020").get(i) + ".wav"), SignalSourceTest.ramp(160000, i));
        }
        stage = FxToolkit.registerPrimaryStage();
        // setupStage runs the lambda on the FX thread, where start must build its scene; the
        // checked exception is wrapped because the lambda cannot throw it.
        FxToolkit.setupStage(s -> {
            try {
                LtsaApp app = new LtsaApp();
                app.start(s);
                controller = get(app, "ltsaController");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Reads a field by name from the object's own runtime class. getDeclaredField does not search
     * superclasses. A missing field comes back as a RuntimeException, and a wrong T fails only
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the overload below, on the shared controller.
     */
    static Object call(String name, Class<?> type, Object arg) throws Exception {
        return call(controller, name, type, arg);
    }

    /**
     * Looks up a one-argument method declared on LtsaController by its exact parameter type and
     * invokes it on the calling thread, so callers wrap it in interact to run it on the FX thread.
     * An exception thrown by the handler arrives wrapped in InvocationTargetException.
     */
    static Object call(LtsaController c, String name, Class<?> type, Object arg) throws Exception {
        Method m = LtsaController.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(c, arg);
    }

    /**
     * The chart window that the controller holds; the save, load, export and zoom calls in the
     * tests go to it.
     */
    static LTSAChartWindow chartWindow() {
        return get(controller, "chartWindow");
    }

    static LTSAChart chart() {
        // Takes the window's first signal chart, which for this viewer is the LTSA chart.
        return (LTSAChart) chartWindow().getSignalCharts().get(0);
    }

    /** The dialog pane of a showing dialog whose header, content or labels hold the text, once it shows. */
    static DialogPane dialogWith(String text) throws Exception {
        // The label texts join as a list's string form, so a phrase must lie within the header,
        // the content or a single label to match. A null header or content reads as "null" and
        // does not prevent a match elsewhere.
        return AnnotateAppTest.dialog(dp -> (dp.getHeaderText() + " " + dp.getContentText() + " " + dp.lookupAll(".label").stream()
                .map(n -> ((Labeled) n).getText()).toList()).contains(text));
    }

    /** Types a value into the dialog's text field that holds the given one, as Enter commits it. */
    static void enter(DialogPane dp, String from, String to) {
        // The field is picked by the value it shows now, so with two fields showing the same value
        // only the first is reached. If no field matches, the test fails with
        // NoSuchElementException. Calling the field's own action handler is what commits the
        // value, so that field must have one.
        robot.interact(() -> {
            TextField field = (TextField) dp.lookupAll(".text-field").stream()
                    .filter(n -> from.equals(((TextField) n).getText())).findFirst().orElseThrow();
            field.setText(to);
            field.getOnAction().handle(new ActionEvent());
        });
    }

    /**
     * fire runs on the FX thread, like a click on the dialog's button of that type.
     */
    static void press(DialogPane dp, ButtonType type) {
        robot.interact(() -> ((Button) dp.lookupButton(type)).fire());
    }

    @Test
    @Order(1)
    void mainWindowOpensWithMenusAndPanels() throws Exception {
        assertTrue(stage.isShowing());
        assertTrue(stage.getTitle().startsWith("Raven Expedition"));
        MenuBar bar = robot.from(stage.getScene().getRoot()).lookup(".menu-bar").query();
        assertEquals(List.of("File", "View", "Help"), bar.getMenus().stream().map(Menu::getText).toList());
        // The predicate compares by identity, so it passes only if this very chart node is in a
        // scene the robot can see.
        assertTrue(robot.lookup(n -> n == chart().getChart()).tryQuery().isPresent());
        assertEquals("Table 1", robot.from(stage.getScene().getRoot()).lookup(".tab-pane").<TabPane>query().getTabs().get(0).getText());
        assertEquals("Jet Black", robot.from(stage.getScene().getRoot()).lookup("#cboxColor").<ComboBox<ColorMap>>query().getValue().getName());
    }

    @Test
    @Order(2)
    void newLtsaFromAFolderComputesTheChart() throws Exception {
        // createSignal shows the parameter dialog itself, so it runs inside interact and the
        // dialog is looked up afterwards.
        robot.interact(() -> {
            try {
                call("createSignal", Path.class, dir.resolve("rec"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        DialogPane dp = dialogWith("Time Resolution");
        // The field showing 60 is the time resolution, as test 3 reads back 1. With a 60 s signal
        // at 1 s per frame the chart gets 60 frames.
        enter(dp, "60", "1");
        press(dp, ButtonType.OK);
        // The LTSA is computed off the FX thread. The null test keeps the wait going until the
        // data exists, and waitForFxEvents lets the labels that depend on it update.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> chart().getData() != null && chart().getData().size() > 0);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(60, chartWindow().getTotalFrames());
        assertEquals(60 * 401, chart().getData().size()); // 8000 Hz / 10 Hz = 800-point DFT, 401 bins
        assertEquals("401", robot.from(stage.getScene().getRoot()).lookup("#labelBins").<javafx.scene.control.Label>query().getText());
        // The date picker shows the first recording's day, 31 Jan, although most of the signal
        // lies on 1 Feb.
        assertEquals(LocalDate.of(2020, 1, 31), robot.from(stage.getScene().getRoot()).lookup("#datePick").<DatePicker>query().getValue());
        // the time axis labels its first tick with the date and time the signal starts
        AnnotateAppTest.waitForTimeLabel(chart().getXAxis(), "23:59:40 UTC\n31-Jan-2020");
    }

    @Test
    @Order(4)
    void gramViewWithoutSelectionShowsTheInfoAlert() throws Exception {
        // The handler is queued rather than run inside interact, so interact returns before the
        // alert is answered. The test then finds the alert by its text and presses OK.
        robot.interact(() -> Platform.runLater(() -> controller.onGramAction(new ActionEvent())));
        press(dialogWith("Select a region"), ButtonType.OK);
        // Closes any spectrogram stage so that later tests start without one; this runs after test
        // 3 because of the @Order values.
        robot.interact(controller::closeSpectrogramStage);
    }

    @Test
    @Order(3)
    void ltsaSavesAndOpensBack() throws Exception {
        Path file = dir.resolve("ltsa.ravenltsa");
        // A copy of the chart data before the save, compared with what loading the file puts back
        // into the same window.
        float[] before = chart().getData().toArray(null);
        // Saving and loading go straight to the chart window; the handlers' file choosers are not
        // involved.
        chartWindow().saveLTSA(file);
        Loaded opened = loadBack(file);
        assertEquals(3, opened.signal.getFileList().size());
        assertEquals(60, chartWindow().getTotalFrames());
        assertEquals(1, chartWindow().getLtsaParams().getTimeResolution());
        assertArrayEquals(before, opened.chart);

        // File > Open LTSA in a newly started program draws what the program that computed and saved it drew. Three
        // minutes at 48 kHz in 1 s x 1 Hz (180 x 24001 values) take the open long enough for the chart to be laid out meanwhile.
        Path big = Files.createDirectories(dir.resolve("big"));
        // Needs sox on the PATH; a nonzero exit fails the test. It writes 180 s of a 1 to 8 kHz
        // sweep at 48 kHz, 16-bit mono, at half volume.
        Process sox = new ProcessBuilder("sox", "-n", "-r", "48000", "-b", "16", "-c", "1",
                big.resolve("big_20240101_120000.wav").toString(), "synth", "180", "sine", "1000-8000", "vol", "0.5")
                .inheritIO().start();
        assertEquals(0, sox.waitFor());
        // A second program in its own stage, so the computing and the reopening each happen in a
        // fresh window.
        LtsaController computing = startAnother();
        robot.interact(() -> {
            try {
                call(computing, "createSignal", Path.class, big);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        DialogPane params = dialogWith("Time Resolution");
        enter(params, "60", "1");
        // The field showing 10 is the frequency step, going by the bin count checked in test 2. At
        // 1 Hz and 48 kHz the DFT has 48000 points, giving 48000/2+1 = 24001 bins; 180 s at 1 s
        // gives 180 frames.
        enter(params, "10", "1");
        press(params, ButtonType.OK);
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> chartOf(computing).getData().size() == 180 * 24001);
        WaitForAsyncUtils.waitForFxEvents();
        // The drawing is taken only after the data is complete and the FX queue has drained, so it
        // shows the whole chart.
        int[] drawn = drawn(chartOf(computing));
        Path bigFile = dir.resolve("big.ravenltsa");
        ((LTSAChartWindow) get(computing, "chartWindow")).saveLTSA(bigFile);
        // Closing the computing window first means the comparison below is against a program that
        // has already gone.
        robot.interact(() -> ((Stage) get(computing, "myStage")).close());

        LtsaController reopening = startAnother();
        reopening.prefs.put("ltsa.last.ltsa.directory", dir.toString()); // the open dialog opens there
        // Queued, because the handler opens a file dialog that the next line answers. The test
        // relies on that dialog then yielding bigFile.
        Platform.runLater(() -> reopening.onOpenLTSA(null));
        SystemFileDialog.open(bigFile);
        // Waiting for the full value count shows the open has finished before the pixels are
        // compared.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> chartOf(reopening).getData().size() == 180 * 24001);
        WaitForAsyncUtils.waitForFxEvents();
        assertArrayEquals(drawn, drawn(chartOf(reopening)));
        // a file that is no LTSA: the error shows, and the LTSA and its signal shown before stay
        Object signal = get(reopening, "signal");
        Path bad = Files.writeString(dir.resolve("bad.ravenltsa"), "no LTSA");
        Platform.runLater(() -> reopening.onOpenLTSA(null));
        SystemFileDialog.open(bad);
        press(dialogWith("An error occurred when opening the LTSA file."), ButtonType.OK);
        // assertSame, not equals: the failed open must not have replaced the object, even with an
        // equal one.
        assertSame(signal, get(reopening, "signal"));
        assertArrayEquals(drawn, drawn(chartOf(reopening)));
        // nor a file that is no signal
        Path badSignal = Files.writeString(dir.resolve("bad.ravensignal"), "no signal");
        Platform.runLater(() -> reopening.onOpenSignal(null));
        SystemFileDialog.open(badSignal);
        press(dialogWith("An error occurred when opening the signal."), ButtonType.OK);
        // A bad signal file also keeps the signal shown before; the chart's drawing is checked
        // only for the bad LTSA file.
        assertSame(signal, get(reopening, "signal"));
        robot.interact(() -> ((Stage) get(reopening, "myStage")).close());
    }

    /** Another program, started as LtsaApp starts, in a window of its own; returns its controller. */
    static LtsaController startAnother() throws Exception {
        // asyncFx runs start on the FX thread. get blocks until it returns and rethrows a failure
        // wrapped in ExecutionException.
        LtsaApp app = new LtsaApp();
        WaitForAsyncUtils.asyncFx(() -> {
            app.start(new Stage());
            return null;
        }).get();
        return get(app, "ltsaController");
    }

    static LTSAChart chartOf(LtsaController c) {
        // Same as chart, for a controller other than the shared one.
        return (LTSAChart) ((LTSAChartWindow) get(c, "chartWindow")).getSignalCharts().get(0);
    }

    /** The pixels of the chart's canvas, as drawn. */
    static int[] drawn(LTSAChart chart) throws Exception {
        // A snapshot must be taken on the FX thread. Passing null parameters and a null image
        // makes it use defaults and allocate a new image.
        return WaitForAsyncUtils.asyncFx(() -> {
            javafx.scene.image.Image image = chart.getGraphicsContext().getCanvas().snapshot(null, null);
            int w = (int) image.getWidth();
            int h = (int) image.getHeight();
            int[] pixels = new int[w * h];
            // ARGB ints row by row with a stride of w. Two drawings compare equal only if both
            // canvases have the same size as well as the same pixels.
            image.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), pixels, 0, w);
            return pixels;
        }).get();
    }

    /**
     * What loadBack returns: the signal the load produced and a copy of the chart data afterwards.
     */
    record Loaded(SignalSource signal, float[] chart) {}

    /** Opens an LTSA file into the chart window as the open handler's background task does. */
    static Loaded loadBack(Path file) throws Exception {
        // The background thread hands its result over through this reference, read after join.
        AtomicReference<SignalSource> opened = new AtomicReference<>();
        Thread t = new Thread(() -> {  // the handler's background task
            try {
                // If loadLTSA throws, the exception ends the thread and is not rethrown to the
                // caller; opened stays null, and the caller's checks on the result fail instead.
                opened.set(chartWindow().loadLTSA(file));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        // Lets the updates that the load queued on the FX thread run before the chart data is
        // read.
        WaitForAsyncUtils.waitForFxEvents();
        return new Loaded(opened.get(), chart().getData().toArray(null));
    }

    @Test
    @Order(5)
    void ltsaExportsToCsvAndPng() throws Exception {
        Path csv = dir.resolve("ltsa.csv");
        Path png = dir.resolve("ltsa.png");
        chartWindow().exportLTSAToCSV(csv);
        chartWindow().exportLTSAToPNG(png);
        WaitForAsyncUtils.waitForFxEvents();
        // At least one line per frame of the 60-frame chart.
        assertTrue(Files.readAllLines(csv).size() >= 60);
        // The PNG may still be in progress when the export call returns, so the test waits until
        // the file exists and has bytes.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.exists(png) && Files.size(png) > 0);
        // ImageIO.read returns null for data it cannot decode, so this checks that the file holds
        // a readable image.
        assertNotNull(javax.imageio.ImageIO.read(png.toFile()));
    }

    @Test
    @Order(6)
    void zoomFitAndJumpToADay() throws Exception {
        // The sample span at full view, which zooming in must shrink and Fit All must restore
        // exactly.
        long full = chartWindow().getTotalSignalSpan();
        robot.interact(() -> controller.onZoomInH(null));
        assertTrue(chartWindow().getVisibleSampleExtent().getSpan() < full);
        robot.interact(() -> controller.onFitAllAction(null));
        assertEquals(full, chartWindow().getVisibleSampleExtent().getSpan());
        robot.interact(() -> robot.from(stage.getScene().getRoot()).lookup("#datePick").<DatePicker>query().setValue(LocalDate.of(2020, 2, 1)));
        // The signal starts at 23:59:40 on 31 Jan, so midnight comes 20 s in: 20 × 8000 = 160000
        // samples, the first sample of the second recording.
        assertEquals(20 * 8000L, chartWindow().getVisibleSampleExtent().getStart());  // the signal starts at 23:59:40
    }

    @Test
    @Order(7)
    void colourMapInvertBrightnessAndContrast() throws Exception {
        ComboBox<ColorMap> box = robot.from(stage.getScene().getRoot()).lookup("#cboxColor").query();
        // Any map other than the default will do; the chart must then use the map with that name.
        robot.interact(() -> box.getSelectionModel().select(box.getItems().stream()
                .filter(c -> !c.getName().equals("Jet Black")).findFirst().orElseThrow()));
        assertEquals(box.getValue().getName(), chart().getColorMap().getName());
        robot.interact(() -> {
            robot.from(stage.getScene().getRoot()).lookup("#sldBrightness").<Slider>query().setValue(80);
            robot.from(stage.getScene().getRoot()).lookup("#sldContrast").<Slider>query().setValue(20);
        });
        // Slider values are divided by 100 before they reach the colour map: 80 gives 0.8 and 20
        // gives 0.2.
        assertEquals(0.8, chart().getColorMap().getBrightness(), 1e-9);
        assertEquals(0.2, chart().getColorMap().getContrast(), 1e-9);
        assertEquals("80", robot.from(stage.getScene().getRoot()).lookup("#txfdBrightness").<TextField>query().getText());
    }

    @Test
    @Order(8)
    void selectionCommitSaveOpenAndGramView() throws Exception {
        // Fits the full signal first, so the drag covers a known part of it whatever earlier tests
        // zoomed to.
        robot.interact(() -> controller.onFitAllAction(null));
        Node area = chart().getChart().getSelectionArea();
        Bounds b = area.localToScreen(area.getBoundsInLocal());
        // Screen coordinates from the selection area's bounds. The drag runs from 20 % to 40 %
        // across and from 20 % to 60 % down.
        robot.moveTo(b.getMinX() + b.getWidth() * 0.2, b.getMinY() + b.getHeight() * 0.2)
                .drag(javafx.scene.input.MouseButton.PRIMARY)
                .dropTo(new javafx.geometry.Point2D(b.getMinX() + b.getWidth() * 0.4, b.getMinY() + b.getHeight() * 0.6));
        assertNotNull(chartWindow().getActiveSelection());
        robot.interact(() -> controller.onGramAction(null));
        // The gram view stage is a field of the controller; showing it proves the handler accepted
        // the active selection.
        Stage gram = get(controller, "stgSpectrogram");
        assertTrue(gram.isShowing());
        robot.interact(controller::closeSpectrogramStage);

        // The key must reach the main scene for its Enter accelerator to commit the selection.
        robot.interact(stage::requestFocus);
        robot.type(KeyCode.ENTER);  // the scene's accelerator commits the selection
        EventTabPaneController tables = get(controller, "eventTabPaneController");
        assertEquals(1, chartWindow().getCurrentSelectionList().size());
        int rows = tables.getCurrentTable().getSelectionList().size();
        File table = dir.resolve("t.raventable").toFile();
        robot.interact(() -> {
            try {
                tables.saveTable(table, tables.getCurrentTable());
                // Saving and opening the same table; the row count checked next is read from the
                // current table after the open.
                tables.openTable(table);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(rows, tables.getCurrentTable().getSelectionList().size());  // a new tab with the saved rows
        // After the commit and the table round trip, no selection is still active on the chart.
        assertNull(chartWindow().getActiveSelection());
    }

    @Test
    @Order(9)
    void signalSavesAndOpensBackIntoANewLtsa() throws Exception {
        Path file = dir.resolve("signal.ravensignal");
        SignalSource signal = get(controller, "signal");
        signal.save(file);
        SignalSource loaded = SignalSource.load(file);
        // The saved signal's files still exist, so validation must pass with a lookup that returns
        // null.
        assertTrue(SignalSource.validateRootPath(loaded, p -> null));
        robot.interact(() -> {
            try {
                // Puts the loaded signal in place of the current one before the private step that
                // shows its information and asks for parameters.
                Field f = LtsaController.class.getDeclaredField("signal");
                f.setAccessible(true);
                f.set(controller, loaded);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Queued, because the two dialogs wait for answers that the lines after this block
            // give.
            Platform.runLater(() -> {
                try {
                    Method m = LtsaController.class.getDeclaredMethod("showSignalInfoAndInputParamsDialogs");
                    m.setAccessible(true);
                    m.invoke(controller);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        });
        // Answered in turn: first the signal information listing all three files, then the
        // parameter dialog with its defaults.
        press(dialogWith("3 file(s) found, 0 file(s) missing"), ButtonType.OK);
        press(dialogWith("Time Resolution"), ButtonType.OK);
        // With the default 60 s step, the 60 s signal fits in a single frame.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> chartWindow().getTotalFrames() == 1);  // default 60 s
        assertEquals(60, chartWindow().getLtsaParams().getTimeResolution());
    }

    /** Quit's question: Cancel keeps the window; Yes writes the whole LTSA before the quit goes on. */
    @Test
    @Order(10)
    void quitAsksToSaveCancelKeepsTheWindowAndYesSavesFirst() throws Exception {
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        // Queued on the FX thread so the test thread can answer the question; the handler's answer
        // arrives through allowed.
        robot.interact(() -> Platform.runLater(() -> allowed.set(controller.showCLoseConfirmationDialog())));
        DialogPane dp = dialogWith("Would you like to save the LTSA");
        robot.interact(() -> button(dp, "Cancel").fire());
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> allowed.get() != null);
        assertFalse(allowed.get());
        assertTrue(stage.isShowing());

        // Clearing this flag leaves only the LTSA unsaved, so the question below is the LTSA one.
        Field signalModified = LtsaController.class.getDeclaredField("signalModified");
        signalModified.setAccessible(true);
        signalModified.set(controller, false); // only the LTSA is unsaved
        // Yes, then the save dialog cancelled: the program stays, as nothing was saved; the dialog opens although
        // the folder that it last saved in is gone
        controller.prefs.put("ltsa.last.ltsa.directory", dir.resolve("gone").toString());
        // Reset, so the wait below sees only this second answer.
        allowed.set(null);
        robot.interact(() -> Platform.runLater(() -> allowed.set(controller.showCLoseConfirmationDialog())));
        Platform.runLater(button(dialogWith("Would you like to save the LTSA?"), "Yes")::fire);
        // The save dialog is cancelled after Yes; the expected false shows that nothing saved
        // means no quit.
        SystemFileDialog.cancel();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> allowed.get() != null);
        assertFalse(allowed.get());
        assertTrue(stage.isShowing());

        controller.prefs.put("ltsa.last.ltsa.directory", dir.toString()); // the save dialog opens there
        Path file = dir.resolve("quit.ravenltsa");
        float[] before = chart().getData().toArray(null);
        AtomicLong sizeOnReturn = new AtomicLong();
        allowed.set(null);
        robot.interact(() -> Platform.runLater(() -> {
            boolean ok = controller.showCLoseConfirmationDialog();
            // Measured as soon as the handler returns. If it equals the final size, the LTSA was
            // fully written before the quit was allowed; a missing file would read as 0.
            sizeOnReturn.set(file.toFile().length());
            allowed.set(ok);
        }));
        Button yes = button(dialogWith("Would you like to save the LTSA?"), "Yes");
        Platform.runLater(yes::fire);
        SystemFileDialog.saveAs(file);
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> allowed.get() != null);
        assertTrue(allowed.get());
        assertEquals(Files.size(file), sizeOnReturn.get(), "the quit went on while the LTSA was being written");
        // The file written on quit must load back to the chart data held before the question.
        assertArrayEquals(before, loadBack(file).chart);
    }

    static Button button(DialogPane dp, String text) {
        // Finds the button by its type's text; no type with that text fails with
        // NoSuchElementException.
        return dp.getButtonTypes().stream().filter(t -> t.getText().equals(text)).findFirst()
                .map(dp::lookupButton).map(Button.class::cast).orElseThrow();
    }

    /**
     * Wave / Spectrogram View of a selection on one of three 2-minute recordings a day apart, gaps padded: the
     * view reads that recording, not the day of padding after it (at 48 kHz more samples than an array holds; 1 kHz here).
     */
    @Test
    @Order(12)
    void waveViewOfASelectionOnDayApartRecordingsShowsItsRecording() throws Exception {
        // Three 120 s, 250 Hz tones at 1 kHz, at noon on 1, 2 and 3 Jan 2024, so the gaps between
        // them span most of a day.
        Path days = Files.createDirectories(dir.resolve("days"));
        for (int d = 1; d <= 3; d++) {
            Process sox = new ProcessBuilder("sox", "-n", "-r", "1000", "-b", "16", "-c", "1",
                    days.resolve("day_2024010" + d + "_120000.wav").toString(), "synth", "120", "sine", "250", "vol", "0.5")
                    .inheritIO().start();
            assertEquals(0, sox.waitFor());
        }
        robot.interact(() -> {
            try {
                call("createSignal", Path.class, days);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        DialogPane dp = dialogWith("Time Resolution");
        // The timestamp option is set before OK; with it on, the gaps count as padding, which
        // gives the frame count expected below.
        robot.interact(() -> robot.from(dp).lookup("#chkTimestamp").<javafx.scene.control.CheckBox>query().setSelected(true));
        press(dp, ButtonType.OK);
        // With a 60 s step, 12:00 on the 1st to 12:02 on the 3rd is 2·24·60+2 frames. A 10 Hz step
        // at 1 kHz is a 100-point DFT with 100/2+1 = 51 bins.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> chart().getData().size() == (2 * 24 * 60 + 2) * 51);
        WaitForAsyncUtils.waitForFxEvents();
        SignalSource signal = get(controller, "signal");
        robot.interact(() -> {
            robot.from(stage.getScene().getRoot()).lookup("#datePick").<DatePicker>query().setValue(LocalDate.of(2024, 1, 2));
            chartWindow().zoomToSignalFile(signal.getFileList().get(1));  // 30 minutes from 12:00
        });
        Node area = chart().getChart().getSelectionArea();
        Bounds b = area.localToScreen(area.getBoundsInLocal());
        robot.moveTo(b.getMinX() + b.getWidth() * 0.01, b.getMinY() + b.getHeight() * 0.3)  // around the tone
                .drag(javafx.scene.input.MouseButton.PRIMARY)
                .dropTo(new javafx.geometry.Point2D(b.getMinX() + b.getWidth() * 0.05, b.getMinY() + b.getHeight() * 0.7));
        assertNotNull(chartWindow().getActiveSelection());
        robot.interact(() -> controller.onGramAction(null));
        // The wave view's signal window is held inside the wave view controller, so it is reached
        // through two reflective reads.
        edu.nornedor.raven.core.view.SignalChartWindow wave = get(get(controller, "waveViewController"), "swin");
        float[] samples = wave.getSampleData().toArray(null);
        // 120 s at 1000 Hz: the second recording alone, with none of the padding after it.
        assertEquals(120 * 1000, samples.length);  // the second recording, not the day after it
        float peak = 0;
        for (float f : samples) {
            peak = Math.max(peak, Math.abs(f));
        }
        // The tone was written at half volume, so its peak is 0.5 within the 0.01 tolerance.
        assertEquals(0.5, peak, 0.01);  // the tone
        robot.interact(controller::closeSpectrogramStage);
    }

    @Test
    @Order(11)
    void ltsaParameterPresetSavesAndApplies() throws Exception {
        AtomicReference<LtsaParamsController> first = new AtomicReference<>();
        robot.interact(() -> first.set(new LtsaParamsController()));
        first.get().getLtsaParams().setTimeResolution(5);
        PresetClient<LtsaParamsPreset> client = get(first.get(), "inputParamsClient");
        // The future is not waited on, so the test thread goes on to look for the naming dialog
        // while the selection's handler may still be running.
        WaitForAsyncUtils.asyncFx(() -> client.getPresetBox().getSelectionModel().select(PresetClient.SAVE_PRESET));
        AtomicReference<DialogPane> named = new AtomicReference<>();
        // Each poll runs the window search on the FX thread and waits for it. peek records the
        // first showing dialog that has a text field, which is the one that asks for the preset's
        // name.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane dp && dp.lookup(".text-field") != null)
                .peek(w -> named.set((DialogPane) w.getScene().getRoot())).findFirst().isPresent()).get());
        robot.interact(() -> ((TextField) named.get().lookup(".text-field")).setText("Fives"));
        press(named.get(), ButtonType.OK);

        AtomicReference<LtsaParamsController> second = new AtomicReference<>();
        robot.interact(() -> second.set(new LtsaParamsController()));
        PresetClient<LtsaParamsPreset> other = get(second.get(), "inputParamsClient");
        // Choosing the name in a second, fresh controller is what applies the preset; 5 is read
        // back from that controller's parameters.
        robot.interact(() -> other.getPresetBox().getSelectionModel().select("Fives"));
        assertEquals(5, second.get().getLtsaParams().getTimeResolution());
    }
}
