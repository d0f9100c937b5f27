package edu.nornedor.ornith.raven.app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceTest;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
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
class AnnotateAppTest {

    @TempDir
    static Path dir;

    private static Stage stage;
    private static AnnotateController controller;
    private static final FxRobot robot = new FxRobot();
    private static Path wav;

    @BeforeAll
    static void start() throws Exception {
        wav = SignalSourceTest.writeWav(dir.resolve("rec_20200131_235940.wav"), SignalSourceTest.ramp(80000, 0));
        stage = FxToolkit.registerPrimaryStage();
        AnnotateApp app = (AnnotateApp) FxToolkit.setupApplication(AnnotateApp.class);
        controller = get(app, "controller", AnnotateApp.class.getSuperclass());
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

    static void fx(Runnable r) throws Exception {
        WaitForAsyncUtils.asyncFx(r).get(30, TimeUnit.SECONDS);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Presses the button with the text of a dialog that shows, once it shows. */
    static void press(String text) throws Exception {
        AtomicReference<Button> found = new AtomicReference<>();
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane) {
                    for (ButtonType type : pane.getButtonTypes()) {
                        if (type.getText().equals(text)) {
                            found.set((Button) pane.lookupButton(type));
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        fx(() -> found.get().fire());
    }

    static MenuItem menuItem(String menu, String item) {
        MenuBar bar = (MenuBar) controller.topVBox.getChildren().get(0);
        Menu m = bar.getMenus().stream().filter(x -> x.getText().equals(menu)).findFirst().orElseThrow();
        return m.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow();
    }

    static void openWav() throws Exception {
        Platform.runLater(() -> controller.annotateFileHandler.openFile(wav.toFile()));
        press("OK");
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> chartWindow().getSignalSource() != null);
    }

    @Test
    @Order(1)
    void b1StartsWithMenusAndTitle() {
        assertTrue(stage.getTitle().startsWith("Raven Annotate"));
        MenuBar bar = (MenuBar) controller.topVBox.getChildren().get(0);
        assertEquals(List.of("File", "Edit", "View", "Navigate"), bar.getMenus().stream().map(Menu::getText).toList());
    }

    @Test
    @Order(2)
    void b2OpensSoundFile() throws Exception {
        openWav();
        assertEquals(1, chartWindow().getSignalSource().getFileList().size());
        assertEquals(controller.getSignalSource(), chartWindow().getSignalSource());
    }

    @Test
    @Order(3)
    void b4b6SavesAndReopensSignalWithRecentList() throws Exception {
        Path saved = dir.resolve("one.ravensignal");
        fx(() -> controller.annotateFileHandler.saveSignal(controller.getSignalSource(), saved.toFile()));
        assertTrue(Files.size(saved) > 0);
        fx(() -> controller.onMenuFileShown());
        assertEquals(saved.toAbsolutePath(), controller.annotateFileHandler.getRecentSignals().getObjects().getFirst());
        fx(() -> controller.annotateFileHandler.openSignalFile(saved.toFile()));
        assertEquals(SignalSource.load(saved).getFileList().size(), chartWindow().getSignalSource().getFileList().size());
    }

    @Test
    @Order(4)
    void b5b7SavesAndReopensTableWithRecentList() throws Exception {
        Path table = dir.resolve("t.raventable");
        fx(() -> {
            try {
                chartWindow().createSelection(0, 1_000_000_000L, 100, 1000);
                chartWindow().commitSelection();
                view().getEventTabPaneController().saveCurrentTable(table.toFile());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Files.size(table) > 0);
        Platform.runLater(() -> controller.annotateFileHandler.openTableFile(table.toFile()));
        // a signal opened from one sound file carries no root path: the handler asks for one, and goes on without
        press("No");
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(table.toAbsolutePath(), controller.annotateFileHandler.getRecentTables().getObjects().getFirst());
        assertEquals(1, view().getEventTabPaneController().getCurrentTable().getEvents().size());
    }

    @Test
    @Order(5)
    void b9ExportsChartImages() throws Exception {
        Path png = dir.resolve("all.png");
        fx(() -> controller.annotateFileHandler.exportAllChartsToPng(chartWindow(), png.toFile()));
        assertTrue(Files.size(png) > 0);
    }

    @Test
    @Order(6)
    void b14ViewOptions() throws Exception {
        int items = chartWindow().getSignalPane().getItems().size();
        CheckMenuItem wave = (CheckMenuItem) menuItem("View", controller.waveChartAction.getTitle());
        fx(() -> {
            wave.setSelected(!wave.isSelected());
            wave.fire();
        });
        assertNotEquals(items, chartWindow().getSignalPane().getItems().size());
        var before = chartWindow().getColorMap();
        fx(() -> menuItem("View", "Invert Colormap").fire());
        assertNotEquals(before, chartWindow().getColorMap());
    }

    @Test
    @Order(7)
    void b15NavigateAndTimeZone() throws Exception {
        long span = chartWindow().getVisibleEndSample() - chartWindow().getVisibleStartSample();
        fx(() -> menuItem("Navigate", "Zoom in time").fire());
        assertTrue(chartWindow().getVisibleEndSample() - chartWindow().getVisibleStartSample() < span);
        ComboBox<String> tz = get(controller, "boxTZ", AnnotateController.class);
        fx(() -> tz.getSelectionModel().select("+02:00"));
        assertEquals(ZoneId.of("+02:00"), controller.getDisplayZone());
    }

    @Test
    @Order(8)
    void b16PlaysBack() throws Exception {
        SoundPlayer player = chartWindow().getSoundPlayer();
        edu.nornedor.raven.core.toolbars.PlaybackToolbar toolbar = get(controller, "playbackToolbar", AnnotateController.class);
        fx(toolbar::play);
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> player.getStatus() == SoundPlayer.PlayStatus.PLAYING || player.getStatus() == SoundPlayer.PlayStatus.COMPLETE);
        fx(player::stop);
    }

    @Test
    @Order(9)
    void b17ColourToolbar() throws Exception {
        @SuppressWarnings("unchecked")
        List<ComboBox<String>> boxes = robot.lookup(".combo-box").queryAll().stream().map(n -> (ComboBox<String>) n).toList();
        ComboBox<String> box = boxes.stream().filter(c -> c.getItems().contains("JET"))
            .findFirst().orElseThrow(() -> new AssertionError(boxes.stream().map(c -> c.getItems().toString()).toList()));
        String other = box.getItems().stream().filter(i -> !i.equals(box.getValue())).findFirst().orElseThrow();
        fx(() -> box.getSelectionModel().select(other));
        assertEquals(other, chartWindow().getColorMap().getId().toString());
    }

    @Test
    @Order(10)
    void b18SpectrogramParameters() throws Exception {
        fx(() -> robot.lookup("#btnSettings").queryButton().fire());
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> Window.getWindows().stream()
            .anyMatch(w -> w.isShowing() && w != stage && w instanceof Stage s && s.getTitle() != null
                && s.getTitle().contains("pectrogram")));
    }

    @Test
    @Order(11)
    void b13UndoRedoThroughEditMenu() throws Exception {
        // the edit a table column records when a cell is edited
        javafx.beans.property.SimpleDoubleProperty cell = new javafx.beans.property.SimpleDoubleProperty(1.0);
        fx(() -> edu.nornedor.ornith.raven.product.Application.getUndoManager().executeEditGroup(
            new edu.nornedor.raven.core.undo.UndoableEditGroup(() -> { },
                new edu.nornedor.raven.core.undo.UndoableEdit(cell, 1.0, 2.0))));
        assertEquals(2.0, cell.get());
        fx(() -> menuItem("Edit", "Undo").fire());
        assertEquals(1.0, cell.get());
        fx(() -> menuItem("Edit", "Redo").fire());
        assertEquals(2.0, cell.get());
    }

    @Test
    @Order(12)
    void b10CloseOffersToSaveAndCancelKeepsWindow() throws Exception {
        fx(() -> {
            chartWindow().createSelection(0, 500_000_000L, 100, 1000);
            chartWindow().commitSelection();
        });
        Platform.runLater(() -> menuItem("File", "Close").fire());
        press("Cancel");
        assertTrue(stage.isShowing());
        assertNotNull(controller.getSignalSource());
    }
}
