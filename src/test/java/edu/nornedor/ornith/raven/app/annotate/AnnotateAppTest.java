/*
 * Runs the annotation application end to end: it is started once into TestFX's primary stage, and
 * then driven through its controller, its menus, its dialogs and robot key and mouse input. The
 * tests share static state and build on one another in @Order sequence, not in source order. The
 * recording opened at order 2, the selections committed at orders 4, 12 and 13, and the key
 * mapping added at order 13 are all needed later, so running a single test alone or reordering
 * them breaks the later assertions. The helpers read private fields by reflection, run work on the
 * FX thread and then drain its event queue, and poll the open windows for a matching dialog. A
 * native file chooser is never answered directly: the menu item is fired with runLater, and
 * SystemFileDialog.saveAs supplies the path.
 */
package edu.nornedor.ornith.raven.app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import edu.nornedor.raven.core.annotation.AnnotationKeymapData;
import edu.nornedor.raven.core.annotation.AnnotationKeymapDialog;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceTest;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.review.ReviewGalleryToolboxPanel;
import edu.nornedor.raven.core.review.ReviewWindow;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.ui.SystemFileDialog;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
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
 * Raven Annotate started as AnnotateApp starts it (init, then start), driven through its controller's actions
 * on a recording made here. File choosers are passed by calling the step each handler takes with the file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AnnotateAppTest {

    @TempDir
    static Path dir;

    /**
     * The primary stage registered with TestFX, into which the application is started; it is
     * checked for its title and is given focus back before robot typing.
     */
    private static Stage stage;
    /**
     * The application's controller, read by reflection once at startup; every helper and test
     * reaches the UI through it.
     */
    private static AnnotateController controller;
    private static final FxRobot robot = new FxRobot();
    /**
     * The recording written at startup, which openWav opens.
     */
    private static Path wav;

    @BeforeAll
    static void start() throws Exception {
        // The name's timestamp 20200131_235940 becomes the signal's start time, once openWav ticks
        // the timestamp box. b15 relies on it: 23:59:40 UTC on 31 January is 18:59:40 at UTC-5, on
        // the same date.
        wav = SignalSourceTest.writeWav(dir.resolve("rec_20200131_235940.wav"), SignalSourceTest.ramp(80000, 0));
        // The primary stage must be registered before setupApplication, which runs the
        // application's init and then start on that stage.
        stage = FxToolkit.registerPrimaryStage();
        AnnotateApp app = (AnnotateApp) FxToolkit.setupApplication(AnnotateApp.class);
        // The field is declared on AnnotateApp's superclass, and getDeclaredField does not see
        // inherited fields, so the superclass is passed as the owner.
        controller = get(app, "controller", AnnotateApp.class.getSuperclass());
        // Lets the layout and any work posted during start finish before the first test looks at
        // the window.
        WaitForAsyncUtils.waitForFxEvents();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name, Class<?> owner) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static AnnotateViewController view() {
        return get(controller, "annotateViewController", AnnotateController.class);
    }

    static SignalChartWindow chartWindow() {
        return view().getChartWindow();
    }

    /**
     * Runs r on the FX thread and blocks for up to 30 seconds; an exception thrown by r comes back
     * out of get wrapped in an ExecutionException.
     */
    static void fx(Runnable r) throws Exception {
        WaitForAsyncUtils.asyncFx(r).get(30, TimeUnit.SECONDS);
        // Drains the events that r itself posted, so assertions that follow see the finished
        // update and not a half-applied one.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The dialog that shows and matches, once it shows. */
    public static DialogPane dialog(Predicate<DialogPane> match) throws Exception {
        // Carries the match out of the lambda that runs on the FX thread, because the polling
        // condition can only return a boolean.
        AtomicReference<DialogPane> found = new AtomicReference<>();
        // the windows are looked at on the FX thread, which opens and closes them meanwhile
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> {
            // Only showing windows whose scene root is a DialogPane are considered. The first one
            // that passes the predicate wins, and waitFor throws if none appears within 30
            // seconds.
            Optional<DialogPane> pane = Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).filter(match).findFirst();
            pane.ifPresent(found::set);
            return pane.isPresent();
        }).get());
        return found.get();
    }

    /** Presses the button with the text of a dialog that shows, once it shows. */
    static void press(String text) throws Exception {
        // Finds a dialog that offers a button type with exactly this text; the same text then
        // picks the ButtonType, whose node is fired on the FX thread.
        DialogPane pane = dialog(p -> p.getButtonTypes().stream().anyMatch(t -> t.getText().equals(text)));
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(text)).findFirst().orElseThrow();
        fx(((Button) pane.lookupButton(type))::fire);
    }

    static MenuItem menuItem(String menu, String item) {
        // The menu bar is taken as the first child of topVBox. A missing menu or item throws
        // NoSuchElementException from orElseThrow.
        MenuBar bar = (MenuBar) controller.topVBox.getChildren().get(0);
        Menu m = bar.getMenus().stream().filter(x -> x.getText().equals(menu)).findFirst().orElseThrow();
        // item.equals is called on the argument, so items with null text, such as separators, are
        // skipped without error.
        return m.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow();
    }

    static void openWav() throws Exception {
        // The call is posted with runLater and not awaited through fx, because the setup dialog it
        // brings up has to be answered by this thread in the lines after it.
        Platform.runLater(() -> controller.annotateFileHandler.openFile(wav.toFile()));
        // the signal starts at the time in the file's name
        DialogPane setup = dialog(p -> p.lookup("#chkTimestamp") != null);
        // The box is found by its id in the setup dialog, and ticking it makes the signal's start
        // time come from the file name.
        fx(() -> ((javafx.scene.control.CheckBox) setup.lookup("#chkTimestamp")).setSelected(true));
        press("OK");
        // Opening finishes after OK is pressed, so the test polls until the chart window holds a
        // signal source.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> chartWindow().getSignalSource() != null);
    }

    @Test
    @Order(1)
    void b1StartsWithMenusAndTitle() {
        // Only the prefix is checked, so text after "Raven Annotate" in the title may vary.
        assertTrue(stage.getTitle().startsWith("Raven Annotate"));
        MenuBar bar = (MenuBar) controller.topVBox.getChildren().get(0);
        // The exact order matters elsewhere, because b15 reads the Navigate menu by its index 3.
        assertEquals(List.of("File", "Edit", "View", "Navigate"), bar.getMenus().stream().map(Menu::getText).toList());
    }

    @Test
    @Order(2)
    void b2OpensSoundFile() throws Exception {
        openWav();
        // The signal is built from the one wav file.
        assertEquals(1, chartWindow().getSignalSource().getFileList().size());
        // The controller and the chart window must hold the same signal source object, since
        // assertEquals falls back to equality.
        assertEquals(controller.getSignalSource(), chartWindow().getSignalSource());
    }

    @Test
    @Order(3)
    void b4b6SavesAndReopensSignalWithRecentList() throws Exception {
        Path saved = dir.resolve("one.ravensignal");
        // The menu item is fired with runLater because its handler waits on a file chooser;
        // SystemFileDialog.saveAs on the next line supplies the path.
        Platform.runLater(menuItem("File", "Save Signal...")::fire);
        SystemFileDialog.saveAs(saved);
        WaitForAsyncUtils.waitForFxEvents(); // the signal is written on the FX thread
        assertTrue(Files.size(saved) > 0);
        // Runs what opening the File menu runs before the recent signals list is read.
        fx(() -> controller.onMenuFileShown());
        // The file just saved must head the recent list.
        assertEquals(saved.toAbsolutePath(), controller.annotateFileHandler.getRecentSignals().getObjects().getFirst());
        fx(() -> controller.annotateFileHandler.openSignalFile(saved.toFile()));
        // Reopening through the file handler must give the chart the same number of files that
        // SignalSource.load reads from the saved file.
        assertEquals(SignalSource.load(saved).getFileList().size(), chartWindow().getSignalSource().getFileList().size());
    }

    @Test
    @Order(4)
    void b5b7SavesAndReopensTableWithRecentList() throws Exception {
        Path table = dir.resolve("t.raventable");
        fx(() -> {
            try {
                // This commits the first event of the table, the one that later tests index as
                // event 0.
                chartWindow().createSelection(0, 1_000_000_000L, 100, 1000);
                chartWindow().commitSelection();
                // The table is saved straight through the tab pane controller, so no file chooser
                // is involved.
                view().getEventTabPaneController().saveCurrentTable(table.toFile());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Files.size(table) > 0);
        // the signal opened from one sound file keeps its folder as root path: no alert asks for the folder
        fx(() -> controller.annotateFileHandler.openTableFile(table.toFile()));
        // The reopened table must head the recent tables list.
        assertEquals(table.toAbsolutePath(), controller.annotateFileHandler.getRecentTables().getObjects().getFirst());
        // The table read back holds the single committed event.
        assertEquals(1, view().getEventTabPaneController().getCurrentTable().getEvents().size());
    }

    @Test
    @Order(5)
    void b9ExportsChartImages() throws Exception {
        Path png = dir.resolve("all.png");
        // Runs what opening the File menu runs before the Export Image submenu is searched.
        fx(() -> controller.onMenuFileShown());
        // The item is cast to Menu because Export Image is a submenu and its entries are its
        // items.
        Menu export = (Menu) menuItem("File", "Export Image");
        // The entry is fired with runLater because it waits on a save dialog, which the next line
        // answers.
        Platform.runLater(export.getItems().stream().filter(i -> "All Charts".equals(i.getText())).findFirst().orElseThrow()::fire);
        SystemFileDialog.saveAs(png);
        WaitForAsyncUtils.waitForFxEvents(); // the image is written on the FX thread
        assertTrue(Files.size(png) > 0);
    }

    @Test
    @Order(6)
    void b14ViewOptions() throws Exception {
        // The pane's item count before the toggle; a shown or hidden waveform chart changes it.
        int items = chartWindow().getSignalPane().getItems().size();
        CheckMenuItem wave = (CheckMenuItem) menuItem("View", controller.waveChartAction.getTitle());
        fx(() -> {
            // The check state is flipped by hand and then the item is fired, so the action runs
            // with the new state as it would after a click.
            wave.setSelected(!wave.isSelected());
            wave.fire();
        });
        // The pane must have gained or lost an item; which one depends on the waveform's state
        // before the toggle.
        assertNotEquals(items, chartWindow().getSignalPane().getItems().size());
        var before = chartWindow().getColorMap();
        fx(() -> menuItem("View", "Invert Colormap").fire());
        // Inverting must replace the color map with one that is not equal to it.
        assertNotEquals(before, chartWindow().getColorMap());

        // the colour bar's high value, raised, colours the spectrogram again
        int[] image = pixels(chartWindow().getGramChart().getChart());
        // Fired with runLater because the Color Bar dialog stays open until the OK press below.
        Platform.runLater(() -> menuItem("View", "Color Bar...").fire());
        DialogPane colorBar = dialog(p -> !p.lookupAll(".spinner").isEmpty());
        // The second spinner in the set returned by lookupAll is taken as the high value.
        Spinner<?> high = (Spinner<?>) List.copyOf(colorBar.lookupAll(".spinner")).get(1);
        @SuppressWarnings("unchecked")
        var factory = ((Spinner<Double>) high).getValueFactory();
        fx(() -> factory.setValue(-20.0));
        press("OK");
        assertEquals(-20f, chartWindow().getColorMap().getUpperLimit());
        // Redrawing can take several pulses, so the test polls until the snapshot differs from the
        // one taken before the change.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !Arrays.equals(image, pixels(chartWindow().getGramChart().getChart())));
    }

    /** The pixels of a snapshot of the node. */
    static int[] pixels(javafx.scene.Node node) throws Exception {
        // The snapshot is taken on the FX thread, where JavaFX requires it to run, and the result
        // is awaited for up to 30 seconds.
        javafx.scene.image.Image image = WaitForAsyncUtils.asyncFx(() -> node.snapshot(null, null)).get(30, TimeUnit.SECONDS);
        // The width and height are cast to int, which truncates them; the array is row-major with
        // a stride of w.
        int w = (int) image.getWidth(), h = (int) image.getHeight();
        int[] pixels = new int[w * h];
        // Reads the snapshot as ARGB ints, so arrays can be compared with Arrays.equals or counted
        // for distinct colours.
        image.getPixelReader().getPixels(0, 0, w, h, javafx.scene.image.PixelFormat.getIntArgbInstance(), pixels, 0, w);
        return pixels;
    }

    @Test
    @Order(7)
    void b15Navigate() throws Exception {
        // the time axis shows the signal's start in the display time zone chosen in the toolbar
        ComboBox<String> zones = get(controller, "boxTZ", AnnotateController.class);
        fx(() -> zones.getSelectionModel().select("-05:00"));
        // The wait gives the axis time to lay out its labels again after the zone change.
        waitForTimeLabel(chartWindow().getSignalCharts().get(0).getXAxis(), "18:59:40 UTC-5\n31-Jan-2020");
        fx(() -> zones.getSelectionModel().select("UTC"));
        waitForTimeLabel(chartWindow().getSignalCharts().get(0).getXAxis(), "23:59:40 UTC\n31-Jan-2020");
        // The visible span in samples before zooming.
        long span = chartWindow().getVisibleEndSample() - chartWindow().getVisibleStartSample();
        fx(() -> menuItem("Navigate", "Zoom in time").fire());
        // Zooming in time must narrow the visible sample span.
        assertTrue(chartWindow().getVisibleEndSample() - chartWindow().getVisibleStartSample() < span);
        // the toolbar buttons of the navigate actions, which have no icon, show the actions' text
        MenuBar bar = (MenuBar) controller.topVBox.getChildren().get(0);
        // Index 3 is the Navigate menu, following the order checked in b1.
        List<String> navigate = bar.getMenus().get(3).getItems().stream().map(MenuItem::getText).toList();
        // The Navigate menu holds five items.
        assertEquals(5, navigate.size());
        // Each Navigate item's text must appear on some button in the scene.
        assertTrue(robot.lookup(".button").queryAllAs(Button.class).stream().map(Button::getText).toList().containsAll(navigate));
    }

    /** Waits for the axis to show the label (looked at on the FX thread, which lays the axis out meanwhile). */
    public static void waitForTimeLabel(javafx.scene.chart.Axis<?> axis, String label) throws Exception {
        // Polls for up to 10 seconds and checks the axis children on the FX thread, because the
        // axis lays them out meanwhile. Only visible Text nodes count, and the text must match
        // exactly, with the line break between the time and the date.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> axis.getChildrenUnmodifiable().stream()
            .anyMatch(n -> n instanceof Text t && t.isVisible() && t.getText().equals(label))).get());
    }

    @Test
    @Order(8)
    void b16PlaysBack() throws Exception {
        SoundPlayer player = chartWindow().getSoundPlayer();
        // The playback toolbar is private, so it is read by reflection; play is called on it as
        // its button would call it.
        edu.nornedor.raven.core.toolbars.PlaybackToolbar toolbar = get(controller, "playbackToolbar", AnnotateController.class);
        fx(toolbar::play);
        // Either status passes, because playback can end before a poll sees it playing.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> player.getStatus() == SoundPlayer.PlayStatus.PLAYING || player.getStatus() == SoundPlayer.PlayStatus.COMPLETE);
        // Stops playback so that later tests do not run while sound is playing.
        fx(player::stop);
    }

    @Test
    @Order(9)
    void b17ColourToolbar() throws Exception {
        @SuppressWarnings("unchecked")
        List<ComboBox<String>> boxes = robot.lookup(".combo-box").queryAll().stream().map(n -> (ComboBox<String>) n).toList();
        ComboBox<String> box = boxes.stream().filter(c -> c.getItems().contains("JET"))
            .findFirst().orElseThrow(() -> new AssertionError(boxes.stream().map(c -> c.getItems().toString()).toList()));
        // Any entry other than the current one, so that the selection surely changes.
        String other = box.getItems().stream().filter(i -> !i.equals(box.getValue())).findFirst().orElseThrow();
        fx(() -> box.getSelectionModel().select(other));
        // The chart window's color map must take the chosen entry's id.
        assertEquals(other, chartWindow().getColorMap().getId().toString());
    }

    @Test
    @Order(10)
    void b18SpectrogramParameters() throws Exception {
        // The button is found by id and fired on the FX thread, not clicked by the robot.
        fx(() -> robot.lookup("#btnSettings").queryButton().fire());
        AtomicReference<Window> settings = new AtomicReference<>();
        // Polls for a showing stage, other than the primary one, whose title contains
        // "pectrogram", which matches either case of the first letter. compareAndSet keeps only
        // the first such window.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream()
            .anyMatch(w -> w.isShowing() && w != stage && w instanceof Stage s && s.getTitle() != null
                && s.getTitle().contains("pectrogram") && settings.compareAndSet(null, w))).get());
        // The settings window is hidden, so it cannot take the focus or the keys in later tests.
        fx(settings.get()::hide);
    }

    @Test
    @Order(16)
    void b13UndoRedoOfATableEdit() throws Exception {
        // the begin timestamp column, shown through the column configuration, records its edits for undo
        ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        var table = view().getEventTabPaneController().getCurrentTable();
        var tv = table.getSelectionModel().getTableView();
        String timestamp = rb.getString("table.col.startTimestamp");
        // The robot types into the focused window, so the primary stage is given focus first.
        fx(stage::requestFocus);
        // The right click on the table opens its context menu, whose column configuration entry
        // opens a dialog.
        robot.rightClickOn(tv).clickOn(rb.getString("table.col.config"));
        // The timestamp column is picked and moved across with the ">" button, then the dialog's
        // default button confirms it.
        robot.clickOn(timestamp).clickOn(">");
        robot.clickOn(robot.lookup(".dialog-pane .button").match(n -> ((Button) n).isDefaultButton()).queryButton());
        WaitForAsyncUtils.waitForFxEvents();
        // The column just added is taken to be the last one.
        var column = tv.getColumns().get(tv.getColumns().size() - 1);
        // Event 0 is the one committed in b5; its begin time is edited, undone and redone below.
        var entry = table.getEvents().get(0);
        double begin = entry.getBeginTime();
        javafx.scene.control.TableCell<?, ?> cell = robot.lookup((javafx.scene.control.TableCell<?, ?> c)
            -> c.getTableColumn() == column && c.getIndex() == 0).query();
        // the same instant one second later, written in the column's format
        var template = ((edu.nornedor.raven.core.controls.RavenInstantColumn) column).getParseTemplate();
        String text = template.format(template.parse(cell.getText()).plusSeconds(1));
        // A double click opens the cell editor, the new text is typed, and ENTER commits it.
        robot.doubleClickOn(cell).write(text).type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        double edited = entry.getBeginTime();
        assertNotEquals(begin, edited);
        fx(() -> menuItem("Edit", "Undo").fire());
        assertEquals(begin, entry.getBeginTime());
        fx(() -> menuItem("Edit", "Redo").fire());
        // Redo must bring back exactly the edited value.
        assertEquals(edited, entry.getBeginTime());

        // an edit of the Begin Time column
        var beginColumn = tv.getColumns().stream().filter(c -> rb.getString("table.col.beginTime")
            .equals(((edu.nornedor.raven.core.controls.RavenTableColumn<?>) c).getColumnName())).findFirst().orElseThrow();
        javafx.scene.control.TableCell<?, ?> beginCell = robot.lookup((javafx.scene.control.TableCell<?, ?> c)
            -> c.getTableColumn() == beginColumn && c.getIndex() == 0).query();
        // The begin time is set to half the end time, which stays below the end time when the end
        // time is positive.
        robot.doubleClickOn(beginCell).write(String.valueOf(entry.getEndTime() / 2)).type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(entry.getEndTime() / 2, entry.getBeginTime());
        fx(() -> menuItem("Edit", "Undo").fire());
        assertEquals(edited, entry.getBeginTime());
        // getMinTime is in nanoseconds while getBeginTime is in seconds, so the undone begin time
        // times 1e9 must match the definition to within one nanosecond.
        assertEquals(edited * 1e9, entry.getDefinition().getMinTime(), 1);
        fx(() -> menuItem("Edit", "Redo").fire());
        assertEquals(entry.getEndTime() / 2, entry.getBeginTime());

        // a mapped key's annotation of the active selection
        String species = entry.getAnnotations().get("Species");
        // The key acts on the active selection, so event 0's selection is activated first.
        fx(() -> chartWindow().activateSelection(entry.getDefinition()));
        // Q was mapped to Species = robin at order 13, which runs before this test at order 16.
        robot.type(KeyCode.Q);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("robin", entry.getAnnotations().get("Species"));
        fx(() -> menuItem("Edit", "Undo").fire());
        assertEquals(species, entry.getAnnotations().get("Species"));
        fx(() -> menuItem("Edit", "Redo").fire());
        assertEquals("robin", entry.getAnnotations().get("Species"));
    }

    @Test
    @Order(12)
    void b10CloseOffersToSaveAndCancelKeepsWindow() throws Exception {
        fx(() -> {
            // A second event is committed, so the table holds unsaved data and Close must ask
            // about saving.
            chartWindow().updateActiveSelection(0, 500_000_000L, 100, 1000, false);
            chartWindow().commitSelection();
        });
        // Fired with runLater because the save prompt stays open until Cancel is pressed.
        Platform.runLater(() -> menuItem("File", "Close").fire());
        press("Cancel");
        assertTrue(stage.isShowing());
        // After the cancel, the recording stays open.
        assertNotNull(controller.getSignalSource());
    }

    @Test
    @Order(13)
    void b22AnnotatesADrawnSelectionWithAMappedKey() throws Exception {
        // Adds the mapping that this test and the tests at orders 15 and 16 type Q for.
        fx(() -> AnnotationKeymapDialog.getInstance().getCurrentData()
            .add(new AnnotationKeymapData("Q", "Species", "robin")));
        var table = view().getEventTabPaneController().getCurrentTable();
        int events = table.getEvents().size();
        // draw a selection on the spectrogram, then press the key
        Bounds b = chartWindow().getGramChart().getSelectionArea().localToScreen(
            chartWindow().getGramChart().getSelectionArea().getBoundsInLocal());
        // Drags from 30% to 60% of the area's width and height, so the drawn box lies fully inside
        // the spectrogram.
        robot.moveTo(new javafx.geometry.Point2D(b.getMinX() + b.getWidth() * 0.3, b.getMinY() + b.getHeight() * 0.3))
            .press(MouseButton.PRIMARY)
            .moveTo(new javafx.geometry.Point2D(b.getMinX() + b.getWidth() * 0.6, b.getMinY() + b.getHeight() * 0.6))
            .release(MouseButton.PRIMARY);
        robot.type(KeyCode.Q);
        WaitForAsyncUtils.waitForFxEvents();
        // the drawn selection was committed to the table, and its annotation column filled
        assertEquals(events + 1, table.getEvents().size());
        var drawn = chartWindow().getSelectionManager().getActiveSelection();
        // The event is found by identity with the active selection, and exactly one event must
        // match.
        assertEquals(List.of("robin"), table.getEvents().stream().filter(e -> e.getDefinition() == drawn)
            .map(e -> e.getAnnotations().get("Species")).toList());
    }

    @Test
    @Order(14)
    void b12KeymapDialogFromTheEditMenuOffersTheTableColumns() throws Exception {
        Platform.runLater(() -> menuItem("Edit", "Annotation Keymap").fire());
        // Matches the keymap dialog by a combo box that offers the table's "Species" column.
        DialogPane keymap = dialog(p -> p.lookupAll(".combo-box").stream()
            .anyMatch(c -> ((ComboBox<?>) c).getItems().contains("Species")));
        // The OK button is found among the dialog's buttons by its text and fired directly.
        fx(((Button) keymap.lookupAll(".button").stream().filter(b -> "OK".equals(((Button) b).getText()))
            .findFirst().orElseThrow())::fire);
        // Waits until the keymap window has closed.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !keymap.getScene().getWindow().isShowing());
        fx(stage::requestFocus); // no window manager hands the focus back under Xvfb
    }

    @Test
    @Order(11)
    void b11PreferencesFromItsAccelerator() throws Exception {
        // Ctrl+E, pressed and released in mirrored order, is the accelerator that opens the
        // preferences.
        robot.press(KeyCode.CONTROL, KeyCode.E).release(KeyCode.E, KeyCode.CONTROL);
        // The preferences window is recognised by a .property-sheet node inside its root.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream()
            .anyMatch(w -> w.isShowing() && w.getScene().getRoot().lookup(".property-sheet") != null)).get());
        press("Cancel");
    }

    @Test
    @Order(17)
    void b23NewTableTabTakesTheNewSelections() throws Exception {
        var tabs = view().getEventTabPaneController();
        var before = tabs.getCurrentTable();
        int events = before.getEvents().size();
        // The new tab becomes the current table, which the lines after it read.
        fx(() -> robot.lookup("#btnNewTab").queryButton().fire());
        var added = tabs.getCurrentTable();
        assertNotEquals(before, added);
        // the Review Gallery follows the new, empty table: the tiles of the table before go
        ReviewWindow review = get(controller, "reviewWindow", AnnotateController.class);
        // None of the old table's events may still have a tile attached in the gallery.
        assertTrue(before.getEvents().stream().noneMatch(e -> shown(review, e.getDefinition())));
        fx(() -> {
            chartWindow().updateActiveSelection(0, 200_000_000L, 100, 1000, false);
            chartWindow().commitSelection();
        });
        // The selection committed after the switch goes only to the new table.
        assertEquals(1, added.getEvents().size());
        // The old table keeps its count.
        assertEquals(events, before.getEvents().size());
    }

    @Test
    @Order(18)
    void b24OpensAnAudioFileDroppedOnTheWindow() throws Exception {
        // A second recording, with a different start time in its name, to be dropped on the
        // window.
        Path dropped = SignalSourceTest.writeWav(dir.resolve("drop_20220101_000000.wav"), SignalSourceTest.ramp(8000, 0));
        // what a drag from a file manager holds: the dropped files (TestFX can't start an OS drag)
        Map<DataFormat, Object> content = Map.of(DataFormat.FILES, List.of(dropped.toFile()));
        // The clipboard peer is a proxy that answers only content types, content and presence from
        // the map; every other method returns null.
        TKClipboard peer = (TKClipboard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TKClipboard.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getContentTypes" -> content.keySet();
                case "getContent" -> content.get(args[0]);
                case "hasContent" -> content.containsKey(args[0]);
                default -> null;
            });
        javafx.scene.layout.BorderPane mainPane = get(controller, "mainPane", AnnotateController.class);
        fx(() -> {
            Dragboard dragboard = DragboardHelper.createDragboard(peer);
            // Creates a dragboard over the proxy and lifts the access restriction that otherwise
            // bars reading its content outside a real drag.
            DragboardHelper.setDataAccessRestriction(dragboard, false);
            // The drop is fired at the main pane, with COPY as its transfer mode.
            Event.fireEvent(mainPane, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 10, 10, 10, 10,
                TransferMode.COPY, null, null, null));
        });
        // the annotated tables of the recording open before are offered for saving first
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            // On each poll, a click on "No" is posted to any showing dialog that offers it,
            // declining to save the earlier tables, until the dropped file is the signal's first
            // file.
            Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).flatMap(p -> p.getButtonTypes().stream()
                    .filter(t -> t.getText().equals("No")).map(p::lookupButton))
                .findFirst().ifPresent(b -> ((Button) b).fire()));
            return chartWindow().getSignalSource().getFileList().get(0).getFilePath().equals(dropped);
        });
    }

    @Test
    @Order(19)
    void b3OpensASoundFileFromAUrl() throws Exception {
        // A folder of its own for the files the local server serves.
        Path served = Files.createDirectories(dir.resolve("served"));
        SignalSourceTest.writeWav(served.resolve("web_20210101_000000.wav"), SignalSourceTest.ramp(8000, 0));
        // The server's port is read back from its address when the URL is built below.
        var server = stubs.update.UpdateServer.start(served, 0);
        try {
            RavenAction openUrl = get(controller, "openURLAction", AnnotateController.class);
            // The action's handler is called directly with a null event, so it must not read the
            // event.
            Platform.runLater(() -> openUrl.getOnAction().handle(null));
            // The URL dialog is matched by its content text.
            DialogPane ask = dialog(p -> "Enter URL".equals(p.getContentText()));
            fx(() -> ((javafx.scene.control.TextField) ask.lookup(".text-field"))
                .setText("http://127.0.0.1:" + server.getAddress().getPort() + "/web_20210101_000000.wav"));
            // The first OK confirms the URL; the second answers the next dialog offering OK that
            // shows while the file opens.
            press("OK");
            press("OK");
            // The download is done once the signal's first file carries the served file's name.
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> chartWindow().getSignalSource().getFileList()
                .get(0).getFilePath().getFileName().toString().equals("web_20210101_000000.wav"));
        } finally {
            // The server is stopped in finally, so that it is stopped even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    @Order(15)
    void b19b20b21ReviewGalleryTilesKeysAndColourMap() throws Exception {
        // The mode button is found by its Review Gallery entry, and the same entry is fired to
        // switch modes.
        javafx.scene.control.MenuButton mode = robot.lookup((javafx.scene.control.MenuButton b) -> b.getItems().stream()
            .anyMatch(i -> "Review Gallery".equals(i.getText()))).query();
        fx(() -> mode.getItems().stream().filter(i -> "Review Gallery".equals(i.getText())).findFirst().orElseThrow().fire());
        ReviewWindow review = get(controller, "reviewWindow", AnnotateController.class);
        var table = view().getEventTabPaneController().getCurrentTable();
        // The selection map is live, so the later assertions read its current state.
        var selected = review.getReviewGalleryMultiSelectListener().getSelectedEvents();
        // The table's three events by this point come from the orders 4, 12 and 13 tests, in that
        // order.
        var events = table.getEvents().stream().map(e -> e.getDefinition()).toList();

        // a grid of one row of two tiles: the three events of the table take two pages
        robot.clickOn("#gridSizeSelector");
        robot.clickOn(robot.lookup((javafx.scene.shape.Rectangle r) -> r.getParent() instanceof javafx.scene.layout.GridPane
            && Integer.valueOf(0).equals(javafx.scene.layout.GridPane.getRowIndex(r))
            && Integer.valueOf(1).equals(javafx.scene.layout.GridPane.getColumnIndex(r))).queryAs(javafx.scene.shape.Rectangle.class));
        WaitForAsyncUtils.waitForFxEvents();
        // Events 0 and 1 have attached tiles and event 2 does not, since it is on page two.
        assertEquals(List.of(true, true, false), events.stream().map(d -> shown(review, d)).toList());

        // a click on a tile makes its event the active selection: the table row follows
        robot.clickOn(review.getGramTileMap().get(events.get(0)));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(List.of(events.get(0)), List.copyOf(selected.values()));
        assertEquals(events.get(0), table.getSelectionModel().getSelectedItem().getDefinition());

        // the right arrow moves to the next tile; a mapped key annotates it and moves on, to the next page
        robot.type(KeyCode.RIGHT);
        // The right arrow moves the selection to event 1's tile.
        assertEquals(List.of(events.get(1)), List.copyOf(selected.values()));
        robot.type(KeyCode.Q);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("robin", table.getEvents().get(1).getAnnotations().get("Species"));
        assertEquals(List.of(events.get(2)), List.copyOf(selected.values()));
        assertEquals(List.of(false, false, true), events.stream().map(d -> shown(review, d)).toList());

        // Shortcut+A selects every tile, Shortcut+I inverts that
        robot.press(KeyCode.CONTROL, KeyCode.A).release(KeyCode.A, KeyCode.CONTROL);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(events.size(), selected.size());
        robot.press(KeyCode.CONTROL, KeyCode.I).release(KeyCode.I, KeyCode.CONTROL);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(0, selected.size());

        // the tile colour map of the review tool panel
        ReviewGalleryToolboxPanel toolbox = get(controller, "reviewToolbox", AnnotateController.class);
        @SuppressWarnings("unchecked")
        var tabs = (javafx.scene.control.TabPane) toolbox.getToolboxPane().lookup(".tab-pane");
        // Selects the tab that is a ReviewConfigToolPanel, where the tile colour map combo box
        // lives.
        fx(() -> tabs.getSelectionModel().select(tabs.getTabs().stream()
            .filter(t -> t instanceof edu.nornedor.raven.core.review.ReviewConfigToolPanel).findFirst().orElseThrow()));
        ComboBox<String> tileMap = (ComboBox<String>) robot.from(toolbox.getToolboxPane()).lookup(".combo-box").queryAll()
            .stream().filter(n -> ((ComboBox<?>) n).getItems().contains("JET")).findFirst().orElseThrow();
        String other = tileMap.getItems().stream().filter(i -> !i.equals(tileMap.getValue())).findFirst().orElseThrow();
        fx(() -> tileMap.getSelectionModel().select(other));
        // The gallery's tile colour map must take the chosen id.
        assertEquals(other, review.getTileColorMapProperty().get().getId().toString());

        // the tiles can be labelled by an annotation column: the annotated event's tile shows its value
        // (choosing the source table reads its annotation columns again)
        @SuppressWarnings("unchecked")
        ComboBox<String> source = (ComboBox<String>) robot.from(review.getPane()).lookup(".combo-box").queryAll()
            .stream().filter(n -> ((ComboBox<?>) n).getItems().contains(table.getName())).findFirst().orElseThrow();
        // Choosing the source table again makes the gallery read its annotation columns, so
        // "Species" is offered.
        fx(() -> source.getSelectionModel().select(table.getName()));
        javafx.scene.control.CheckBox useColumn = robot.from(toolbox.getToolboxPane())
            .lookup((javafx.scene.control.CheckBox c) -> "Use Column as Overlay ID".equals(c.getText())).query();
        fx(() -> useColumn.setSelected(true));
        @SuppressWarnings("unchecked")
        ComboBox<String> labelColumn = (ComboBox<String>) robot.from(toolbox.getToolboxPane()).lookup(".combo-box").queryAll()
            .stream().filter(n -> ((ComboBox<?>) n).getItems().contains("Species")).findFirst().orElseThrow();
        fx(() -> labelColumn.getSelectionModel().select("Species"));
        // Event 1's tile, annotated above, shows exactly one label, "robin".
        assertEquals(List.of("robin"), review.getGramTileMap().get(events.get(1)).getChildren().stream()
            .filter(n -> n instanceof javafx.scene.control.Label).map(n -> ((javafx.scene.control.Label) n).getText()).toList());

        fx(() -> mode.getItems().stream().filter(i -> "Selection Editor".equals(i.getText())).findFirst().orElseThrow().fire());
        // In the Selection Editor mode the review toolbox is hidden.
        assertFalse(toolbox.getToolboxPane().isVisible());
    }

    @Test
    @Order(20)
    void b20ReviewGalleryOfTheTableOfAnOpenedFile() throws Exception {
        // the dropped file's opening closed the tables and made a new, empty "Table 1": two selections drawn in it
        var table = view().getEventTabPaneController().getCurrentTable();
        fx(() -> {
            chartWindow().updateActiveSelection(0, 200_000_000L, 100, 1000, false);
            chartWindow().commitSelection();
            chartWindow().updateActiveSelection(300_000_000L, 600_000_000L, 100, 1000, false);
            chartWindow().commitSelection();
        });
        var events = table.getEvents().stream().map(e -> e.getDefinition()).toList();
        // The table must hold exactly the two events just drawn, which assumes it was empty
        // before.
        assertEquals(2, events.size());
        javafx.scene.control.MenuButton mode = robot.lookup((javafx.scene.control.MenuButton b) -> b.getItems().stream()
            .anyMatch(i -> "Review Gallery".equals(i.getText()))).query();
        fx(() -> mode.getItems().stream().filter(i -> "Review Gallery".equals(i.getText())).findFirst().orElseThrow().fire());
        ReviewWindow review = get(controller, "reviewWindow", AnnotateController.class);
        // The refresh button rebuilds the gallery from the current table.
        fx(() -> robot.lookup("#refreshButton").queryButton().fire());
        // the gallery's first page starts with the first selection drawn
        assertTrue(shown(review, events.get(0)));
        // the tile is drawn again with the colour map chosen in the review tool panel, in the window's brightness and
        // contrast: at least half the shades of before (with none, every value takes the map's lowest colour)
        ReviewGalleryToolboxPanel toolbox = get(controller, "reviewToolbox", AnnotateController.class);
        @SuppressWarnings("unchecked")
        ComboBox<String> tileMap = (ComboBox<String>) robot.from(toolbox.getToolboxPane()).lookup(".combo-box").queryAll()
            .stream().filter(n -> ((ComboBox<?>) n).getItems().contains("JET")).findFirst().orElseThrow();
        var tile = review.getGramTileMap().get(events.get(0)).getChart();
        // The tile's pixels before the colour map changes.
        int[] image = pixels(tile);
        String other = tileMap.getItems().stream().filter(i -> !i.equals(tileMap.getValue())).findFirst().orElseThrow();
        fx(() -> tileMap.getSelectionModel().select(other));
        // The number of distinct colours before the change. If the tile had 40 shades, the redrawn
        // one must have more than 20.
        long shades = Arrays.stream(image).distinct().count();
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            int[] now = pixels(tile);
            // Passes only once the tile has changed and still keeps more than half its shades,
            // which a tile drawn without brightness and contrast would not.
            return !Arrays.equals(image, now) && Arrays.stream(now).distinct().count() > shades / 2;
        });
        // The mode is switched back to the Selection Editor.
        fx(() -> mode.getItems().stream().filter(i -> "Selection Editor".equals(i.getText())).findFirst().orElseThrow().fire());
    }

    /**
     * A tile counts as shown when the gallery has one for the definition and it is attached to a
     * parent; events on other pages fail one of these tests.
     */
    static boolean shown(ReviewWindow review, EventDefinition def) {
        var tile = review.getGramTileMap().get(def);
        return tile != null && tile.getParent() != null;
    }
}
