/*
 * Drives the whole application through TestFX, starting it as its main does, with a temporary
 * user.home, two one-second silent WAV files and preferences that point the input and output
 * folders at them. The tests run in @Order order and share static state: the second test converts
 * with the NEW_ prefix, the third checks that this file did not appear in the input folder, and
 * the sixth restarts the application and expects the WAV and rename choices of the second back.
 * The seventh starts the application in a separate JVM, because closing its window ends the JVM.
 * The teardown stops whichever application instance is current, then deletes the preferences node
 * and restores user.home.
 */
package clo.brp.sox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clo.brp.sox.ui.RavenCompassController;

import com.calendarfx.view.CalendarView;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Raven Compass started as its main starts it, with the folders of the last run restored, on WAV recordings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RavenCompassApplicationTest extends FxRobot {

    /**
     * The ordered tests share these statics; app is replaced by the restart in the sixth test, so
     * the teardown stops the latest instance.
     */
    private static String oldHome;
    private static Path in;
    private static Path out;
    private static Preferences node;
    private static RavenCompassApplication app;

    @BeforeAll
    static void start() throws Exception {
        // the settings folder, the data folder and the preferences go to a home of their own
        oldHome = System.getProperty("user.home");
        Path home = Files.createTempDirectory("compass-home");
        // user.home is set before the application starts, so the settings folder it writes (read
        // in the sixth test) lands in the temporary home; it is restored in stop().
        System.setProperty("user.home", home.toString());
        in = home.resolve("recordings");
        out = home.resolve("converted");
        // The two names differ only in their stamp, and the first of them sorts first; the second
        // test expects its base name in the input label.
        wav(in.resolve("site1").resolve("rec_20240131_235959.wav"));
        wav(in.resolve("site1").resolve("rec_20240201_000000.wav"));
        Files.createDirectories(out);
        // The package node of PreferenceManager, which the application reads. The seventh test
        // passes java.util.prefs.userRoot to the child JVM, so the child reads this same store.
        node = Preferences.userNodeForPackage(PreferenceManager.class).node("raven_compass");
        // restoreDirs makes the application open on the input and output folders stored below it;
        // the update check is switched off so that none runs at startup.
        node.put("config.restoreDirs", "true");
        node.put("updates.checkAtStartup", "false");
        node.put("lastInputDir", in.toString());
        node.put("lastOutputDir", out.toString());
        FxToolkit.registerPrimaryStage();
        // Launches the application on the primary stage registered just above and returns its
        // instance, which the tests reach by reflection.
        app = (RavenCompassApplication) FxToolkit.setupApplication(RavenCompassApplication.class);
    }

    @AfterAll
    static void stop() throws Exception {
        FxToolkit.cleanupApplication(app);
        // The node is removed only after the application has stopped.
        node.removeNode();
        System.setProperty("user.home", oldHome);
    }

    private static void wav(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        // 8000 frames of 16-bit mono take 8000 × 2 = 16000 bytes, one second at 8000 Hz; the array
        // is left zeroed, which is silence.
        byte[] silence = new byte[8000 * 2];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence),
                new AudioFormat(8000f, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, file.toFile());
    }

    private Window waitForWindow(String title) throws Exception {
        // Polls for up to 30 s until a Stage with exactly this title is listed, then looks it up
        // again and fails with orElseThrow if it has gone in between.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS,
                () -> listWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
        return listWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .findFirst().orElseThrow();
    }

    private MenuItem menuItem(String text) {
        // Searches only the direct items of each menu in the bar, so an item inside a submenu is
        // not found and the test fails.
        return lookup(".menu-bar").queryAs(MenuBar.class).getMenus().stream()
                .flatMap(menu -> menu.getItems().stream())
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void startsWithThePanelsTheRestoredFoldersAndTheLogConsole() {
        assertTrue(RavenCompassApplication.getPrimaryStage().getTitle().startsWith("Raven Compass"));
        // The box holds the three side panels.
        assertEquals(3, lookup("#boxTitledPane").queryAs(VBox.class).getChildren().size());
        TreeView<Path> tree = lookup("#treeView").queryAs(TreeView.class);
        // The restored input folder is the tree's root, and its first child is the site1 folder
        // holding both recordings.
        assertEquals(in, tree.getRoot().getValue());
        assertEquals(in.resolve("site1"), tree.getRoot().getChildren().get(0).getValue());
        assertEquals(out.toString(), lookup("#lblOutput").queryAs(Label.class).getText());

        // the log console, with and without debug lines
        TextFlow console = lookup("#txtArea").queryAs(TextFlow.class);
        assertFalse(console.getChildren().isEmpty());
        // Between the two debug lines the checkbox is turned off, so the console has to show the
        // first and drop the second.
        interact(() -> lookup("#chkDebug").queryAs(CheckBox.class).setSelected(true));
        LoggerFactory.getLogger(getClass()).debug("debug line shown");
        interact(() -> lookup("#chkDebug").queryAs(CheckBox.class).setSelected(false));
        LoggerFactory.getLogger(getClass()).debug("debug line hidden");
        // Lets queued FX events run before the console text is read.
        WaitForAsyncUtils.waitForFxEvents();
        // Each child is cast to Text, so any other node in the console would throw here.
        String log = console.getChildren().stream().map(n -> ((javafx.scene.text.Text) n).getText())
                .collect(Collectors.joining());
        assertTrue(log.contains("debug line shown"));
        assertFalse(log.contains("debug line hidden"));
    }

    @Test
    @Order(2)
    void convertsTheFolderWithRenamingAndShowsTheResults() throws Exception {
        // Choosing WAV lists the recordings, and the label shows the base name of the first one,
        // without its extension.
        interact(() -> lookup("#comboInput").queryAs(ComboBox.class).getSelectionModel().select(Extension.WAV));
        assertEquals("rec_20240131_235959", lookup("#lblInputFile").queryAs(Label.class).getText());
        interact(() -> {
            lookup("#chkRename").queryAs(CheckBox.class).setSelected(true);
            lookup("#txtPrefix").queryAs(TextField.class).setText("NEW_");
        });
        // The example keeps the stamp from the file name and puts the prefix in front, so rec_
        // gives way to NEW_.
        assertEquals("NEW_20240131_235959", lookup("#lblExample").queryAs(Label.class).getText());

        // Fired through runLater so the test thread does not wait on the handler; the test then
        // polls for the results window.
        Platform.runLater(lookup("#btnRun").queryAs(Button.class)::fire);
        Window results = waitForWindow("Conversion results");
        TableView<?> table = from(results.getScene().getRoot()).lookup("#tableView").queryAs(TableView.class);
        // One row per recording. Both FLAC files land directly in the output folder under their
        // new names, because the second test does not preserve folders.
        assertEquals(2, table.getItems().size());
        assertTrue(Files.isRegularFile(out.resolve("NEW_20240131_235959.flac")));
        assertTrue(Files.isRegularFile(out.resolve("NEW_20240201_000000.flac")));
        // Closed so that it does not count among the open windows in the fifth test.
        interact(((Stage) results)::close);
    }

    @Test
    @Order(3)
    void refusesTheSameFolderForInputAndOutput() throws Exception {
        // The controller field is private and read by reflection, so that the output path can be
        // set without a dialog.
        java.lang.reflect.Field field = RavenCompassApplication.class.getDeclaredField("controller");
        field.setAccessible(true);
        RavenCompassController controller = (RavenCompassController) field.get(app);
        // Setting the output to the input folder has to disable Run and show the same-path
        // warning.
        interact(() -> controller.setOutputPath(in));
        assertTrue(lookup("#btnRun").queryAs(Button.class).isDisabled());
        assertTrue(lookup("#lblSamePath").queryAs(Label.class).isVisible());
        // nor does the Run shortcut: nothing is converted into the input folder
        interact(lookup("#btnRun").query().getScene().getAccelerators()
                .get(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)));
        // No NEW_ file in the input folder shows that the Shortcut+R accelerator converted nothing
        // either.
        assertFalse(Files.exists(in.resolve("NEW_20240131_235959.flac")));
        interact(() -> controller.setOutputPath(out));
        // Setting the output back to its own folder enables Run again.
        assertFalse(lookup("#btnRun").queryAs(Button.class).isDisabled());
    }

    @Test
    @Order(4)
    void generatesTheListFile() throws Exception {
        // The dialog has to list the absolute path of each WAV, one per line, in this order,
        // including files found in the site1 subfolder.
        Platform.runLater(menuItem("Generate list file...")::fire);
        Window dialog = waitForWindow("List file");
        String text = from(dialog.getScene().getRoot()).lookup(".text-area").queryAs(TextArea.class).getText();
        assertEquals(List.of(in.resolve("site1/rec_20240131_235959.wav").toString(),
                in.resolve("site1/rec_20240201_000000.wav").toString()), text.lines().collect(Collectors.toList()));
        interact(((Stage) dialog)::close);
    }

    @Test
    @Order(5)
    void opensAboutPreferencesAndLanguage() throws Exception {
        for (String item : List.of("About Raven Compass", "Preferences...", "Language...")) {
            // Each item has to open one new window within 10 s. The last listed window is taken to
            // be it and closed before the next item, so each count starts from the same set.
            int before = listWindows().size();
            Platform.runLater(menuItem(item)::fire);
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> listWindows().size() > before);
            Window dialog = listWindows().get(listWindows().size() - 1);
            interact(((Stage) dialog)::close);
        }
    }

    @Test
    @Order(6)
    void restoresTheLastUsedSettingsAtTheNextStart() throws Exception {
        // Stopping the application writes the last-used settings file below the temporary home,
        // under the .sox-o-matic settings folder.
        FxToolkit.cleanupApplication(app);
        Path lastUsed = Path.of(System.getProperty("user.home"), ".sox-o-matic", "settings", ".lastUsed.soms");
        assertTrue(Files.readString(lastUsed).contains("Settings last used at"));

        // After a restart, the WAV input and renaming chosen in the second test have to be
        // restored.
        app = (RavenCompassApplication) FxToolkit.setupApplication(RavenCompassApplication.class);
        assertEquals(Extension.WAV, lookup("#comboInput").queryAs(ComboBox.class).getValue());
        assertTrue(lookup("#chkRename").queryAs(CheckBox.class).isSelected());
    }

    /** Closing the window ends the JVM (Application.exit), so this Compass runs in a JVM of its own. */
    @Test
    @Order(7)
    void endsWhenItsWindowIsClosedAlsoAfterTheCoverageCalendar() throws Exception {
        // Flushed so that the child JVM, which reads the same preferences store, sees this node.
        node.flush();
        Path home = Path.of(System.getProperty("user.home"));
        Path lastUsed = home.resolve(".sox-o-matic/settings/.lastUsed.soms");
        // The modification time taken before the run is compared afterwards, to show the child
        // saved the settings again on closing.
        FileTime saved = Files.getLastModifiedTime(lastUsed);
        Path log = home.resolve("compass-closed.log");
        // The child JVM uses the same java, class path, temporary home and preferences root, and
        // runs CloseAfterCalendar; its output and errors both go to a log file in the home.
        Process compass = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                CloseAfterCalendar.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // waitFor returns false if the child still runs after 180 s. Exit code 0 rules out a
            // halt(2) from the driver thread.
            assertTrue(compass.waitFor(180, TimeUnit.SECONDS), "Compass still runs after its window closed, see " + log);
            assertEquals(0, compass.exitValue(), "see " + log);
            assertTrue(Files.getLastModifiedTime(lastUsed).compareTo(saved) > 0, "the settings were not saved");
        } finally {
            // Ends the child even when an assertion fails; it does nothing harmful if the child
            // has already exited.
            compass.destroyForcibly();
        }
    }

    /** Compass from its main, in a JVM of its own: opens the coverage calendar, closes it, then closes the main window. */
    public static class CloseAfterCalendar {
        /**
         * A daemon thread drives the UI while this thread runs the application's main, which does
         * not return while the application runs; being a daemon, the driver does not keep the JVM
         * alive.
         */
        public static void main(String[] args) {
            FxRobot robot = new FxRobot();
            Thread user = new Thread(() -> {
                try {
                    // A missing button counts as disabled through orElse(true), so this waits
                    // until the Coverage button both exists and is enabled.
                    WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
                            () -> !robot.lookup("#btnCoverage").tryQuery().map(Node::isDisabled).orElse(true));
                    Platform.runLater(robot.lookup("#btnCoverage").queryButton()::fire);
                    // the calendar first asks how to read the recordings: apply the set-up
                    Predicate<Node> apply = n -> n instanceof Button && ButtonBar.getButtonData(n) == ButtonBar.ButtonData.APPLY
                            && n.isVisible() && n.getScene().getWindow().isShowing();
                    // Waits for a visible button marked APPLY in a showing window, which is the
                    // set-up step the calendar asks for first.
                    WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> robot.lookup(apply).tryQuery().isPresent());
                    Platform.runLater(robot.lookup(apply).queryButton()::fire);
                    // then only the calendar is open besides the main window: close it, then the main window
                    Stage main = RavenCompassApplication.getPrimaryStage();
                    // Lists the showing stages other than the primary stage.
                    Callable<List<Window>> others = () -> robot.listWindows().stream()
                            .filter(w -> w instanceof Stage && w != main && w.isShowing()).collect(Collectors.toList());
                    // Waits until exactly one other stage is open and it holds a CalendarView,
                    // meaning the set-up window has closed.
                    WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> others.call().size() == 1 && robot
                            .from(others.call().get(0).getScene().getRoot()).lookup((Node n) -> n instanceof CalendarView).tryQuery().isPresent());
                    Window calendar = others.call().get(0);
                    close(calendar);
                    // The main window is closed only after the calendar has stopped showing.
                    WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !calendar.isShowing());
                    close(main);
                } catch (Exception e) {
                    // Any failure prints its trace and halts with code 2, so the parent sees a
                    // nonzero exit instead of waiting out its timeout; halt runs no shutdown
                    // hooks.
                    e.printStackTrace();
                    Runtime.getRuntime().halt(2);
                }
            });
            user.setDaemon(true);
            user.start();
            RavenCompassApplication.main(args);
        }

        /** The close request that the window's close button sends. */
        private static void close(Window window) {
            // Fired on the FX thread, like the close button's own request, so the window's
            // close-request handlers run just as they would for a user.
            Platform.runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        }
    }
}
