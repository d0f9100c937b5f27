/*
 * Handles the file side of a workbench application. Opening a signal runs the chooser, then
 * SignalSource.load, the recent list and openSignal. Saving and PNG export use save choosers and
 * record the folder only after the write succeeds. Last folders for signals and images live in
 * static private preferences that every handler shares, while tables use the preference the caller
 * passes. Recent signals and tables are kept per handler in RecentItems, each backed by its own
 * preference, and failures are reported in a modal error alert.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.SignalPossessor;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.RavenFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the file handlers of the workbench applications: recent signals and tables, opening and saving
 * signals, opening and saving tables, and exporting charts to PNG.
 */
public abstract class WorkbenchFileHandler extends SignalPossessor implements WorkbenchFileInterface {

    private static final Logger LOG = LoggerFactory.getLogger(WorkbenchFileHandler.class);

    protected static final ResourceBundle resourceBundle = Application.getLanguageManager()
        .getResourceBundle("raven-core");
    protected static final FileChooser.ExtensionFilter SND_FILE_EXT_FILTER = new FileChooser.ExtensionFilter(
        "Sound files", "*.wav", "*.WAV", "*.aif", "*.aiff", "*.flac", "*.mp3");
    private static final FileChooser.ExtensionFilter SIGNAL_FILTER =
        new FileChooser.ExtensionFilter("Raven Signal", "*" + SignalSource.EXT);
    private static final FileChooser.ExtensionFilter PNG_FILTER = new FileChooser.ExtensionFilter("PNG", "*.png");

    /**
     * Created once when the class loads and shared by every handler; both start at the user's home
     * folder until a file is chosen or written.
     */
    private static final StringPreference lastDirSignal = Application.getPreferenceManager()
        .createPrivateStringPreference("last.dir.workbench.signal", FileUtils.getUserDirectoryPath());
    private static final StringPreference lastDirImage = Application.getPreferenceManager()
        .createPrivateStringPreference("last.dir.workbench.image", FileUtils.getUserDirectoryPath());

    protected final Window window;
    protected Stage stage;
    /**
     * Null until set, and saveTable does nothing while it is null.
     */
    @Setter
    protected EventTabPaneController eventTabPaneController;
    @Getter
    private final RecentItems recentSignals = new RecentItems("recent.workbench.signals");
    @Getter
    private final RecentItems recentTables = new RecentItems("recent.workbench.tables");

    protected WorkbenchFileHandler(Window window) {
        this.window = window;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public abstract boolean offerToSaveAndRemoveAllEventTables(boolean warn);

    /**
     * The chooser is owned by stage; showFileChooserWithPreference stores the chosen file's
     * folder.
     */
    public void onOpenSignal() {
        final File file = showFileChooserWithPreference(
            resourceBundle.getString("open.signal"), lastDirSignal, stage, SIGNAL_FILTER);
        if (file != null) {
            openSignalFile(file);
        }
    }

    @Override
    public void openSignalFile(File file) {
        try {
            // The file goes into the recent list only after it loads; an exception from load or
            // from openSignal is caught below.
            final SignalSource signal = SignalSource.load(file.toPath());
            recentSignals.addItem(file.toPath());
            openSignal(signal);
        } catch (Exception e) {
            LOG.error("Error opening signal {}", file, e);
            // Any exception ends here, not only I/O errors: it is logged with its stack trace, and
            // the user sees the read error with the file name.
            RavenAlert.error(resourceBundle.getString("file.read.error"), file.getName()).showAndWait();
        }
    }

    public void saveSignal(SignalSource signalSource) {
        final FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(SIGNAL_FILTER);
        RavenFileUtils.setLastDirFromPref(lastDirSignal, chooser);
        final File file = chooser.showSaveDialog(stage);
        if (file != null) {
            try {
                // The recent list and last folder are updated only after the save succeeds; an
                // IOException shows its message in a write error alert.
                signalSource.save(file.toPath());
                recentSignals.addItem(file.toPath());
                lastDirSignal.setValue(file.getParent());
            } catch (IOException e) {
                RavenAlert.error(resourceBundle.getString("file.write.error"), e.getLocalizedMessage()).showAndWait();
            }
        }
    }

    /**
     * Lets the user choose a table file, starting in the folder that {@code lastDir} holds, and opens it.
     */
    protected void openTable(StringPreference lastDir) {
        // Only .raventable files are offered, and the chosen file is passed to openTableFile.
        final File file = showFileChooserWithPreference(resourceBundle.getString("open.table"),
            lastDir, stage, new FileChooser.ExtensionFilter("Raven Table", "*.raventable"));
        if (file != null) {
            openTableFile(file);
        }
    }

    @Override
    public void saveTable() {
        if (eventTabPaneController != null) {
            // Saves the table currently selected in the event tab pane, through that controller's
            // own chooser.
            eventTabPaneController.showSaveTableFileChooserAndSave(eventTabPaneController.getCurrentTable());
        }
    }

    @Override
    public void runSignalTask(Task<SignalSourceResult> task) {
        // Task runs its succeeded handler on the JavaFX application thread, so openSignal runs
        // there; a null result, or a result without a signal, opens nothing.
        task.setOnSucceeded(e -> {
            final SignalSourceResult result = task.getValue();
            if (result != null && result.signal() != null) {
                result.signal().getCommonRootPath();
                openSignal(result.signal());
            }
        });
        // Each call starts a new thread named signal-task for the task.
        new Thread(task, "signal-task").start();
    }

    public void exportChartToPng(SignalChart<?, ?> chart) {
        final File file = choosePngFile(chart.getViewName());
        if (file != null) {
            // snapshot with null parameters and a null image uses default parameters and allocates
            // a new image, and it must run on the JavaFX application thread. Nothing is written if
            // the chooser is cancelled.
            writePng(chart.getChart().snapshot(null, null), file);
        }
    }

    public void exportAllChartsToPng(SignalChartWindow chartWindow) {
        final File file = choosePngFile("charts");
        if (file != null) {
            // Snapshots the whole signal pane, so all charts land in one image; the file name
            // defaults to charts.png.
            writePng(chartWindow.getSignalPane().snapshot(null, null), file);
        }
    }

    /**
     * Shows an open-file chooser starting in the folder that {@code lastDir} holds; stores the chosen file's folder.
     */
    protected static File showFileChooserWithPreference(String title, StringPreference lastDir, Window owner,
                                                        FileChooser.ExtensionFilter filter) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(filter);
        RavenFileUtils.setLastDirFromPref(lastDir, chooser);
        final File file = chooser.showOpenDialog(owner);
        // The folder is stored only when a file is chosen; cancelling returns null and leaves the
        // preference unchanged.
        if (file != null) {
            lastDir.setValue(file.getParent());
        }
        return file;
    }

    private File choosePngFile(String name) {
        final FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(PNG_FILTER);
        chooser.setInitialFileName(name + ".png");
        RavenFileUtils.setLastDirFromPref(lastDirImage, chooser);
        // Unlike showFileChooserWithPreference, this does not store the folder; writePng does that
        // once the image is written.
        return chooser.showSaveDialog(stage);
    }

    protected void writePng(WritableImage image, File file) {
        try {
            // fromFXImage with a null target allocates a new BufferedImage.
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            lastDirImage.setValue(file.getParent());
        } catch (IOException e) {
            LOG.error("Error writing image {}", file, e);
            RavenAlert.error(resourceBundle.getString("file.write.error"), e.getLocalizedMessage()).showAndWait();
        }
    }

    /**
     * The most recently used files of one kind, newest first, kept in a private preference.
     */
    public static class RecentItems {
        /**
         * Each list keeps at most 10 paths, and older ones drop off the end.
         */
        private static final int MAX_ITEMS = 10;
        private final StringPreference preference;

        RecentItems(String name) {
            // Starts empty; the paths are joined into one string with File.pathSeparator, which is
            // ';' on Windows and ':' elsewhere.
            preference = Application.getPreferenceManager().createPrivateStringPreference(name, "");
        }

        public LinkedList<Path> getObjects() {
            // Parsed afresh on every call, and empty segments are skipped, so the empty default
            // gives an empty list.
            return Arrays.stream(preference.getValue().split(File.pathSeparator))
                .filter(s -> !s.isEmpty())
                .map(Path::of)
                .collect(Collectors.toCollection(LinkedList::new));
        }

        public void addItem(Path path) {
            final LinkedList<Path> items = getObjects();
            // Paths are made absolute first, so a file already in the list moves to the front
            // rather than appearing twice; for example, [a, b] with b added becomes [b, a].
            items.remove(path.toAbsolutePath());
            items.addFirst(path.toAbsolutePath());
            while (items.size() > MAX_ITEMS) {
                items.removeLast();
            }
            preference.setValue(items.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)));
            // storePreference is called on every add, not only once at the end.
            Application.getPreferenceManager().storePreference(preference);
        }
    }
}
