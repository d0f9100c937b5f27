/*
 * A standalone JavaFX application for trying out how signal sources are built, configured, saved
 * and loaded. The File menu drives two working paths. New Signal picks a folder, builds a
 * SignalSource on a background Task, lets the user configure it in a SignalSetupDialog, then
 * optionally saves it. Open Signal reads a saved signal file. Both paths end in showSignalInfo,
 * which writes a summary into the read-only text area. Both paths depend on start having run
 * first, since it creates that text area and sets up the file choosers and the remembered starting
 * folder.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.utils.TestInjector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalSetupTest extends Application implements WindowProvider {

    Stage stage;
    private TextArea textArea;
    private final FileChooser saveChooser = new FileChooser();
    private final FileChooser openChooser = new FileChooser();
    private final DirectoryChooser folderChooser = new DirectoryChooser();
    /**
     * Per-user preference node for this package; it holds the last chosen folder under LAST_DIR so
     * later runs can reopen near it.
     */
    Preferences prefs = Preferences.userNodeForPackage(SignalSetupTest.class);
    private static final String LAST_DIR = "new.signal.last.directory";
    private static final Logger LOG = LoggerFactory.getLogger(SignalSetupTest.class);

    @Override
    public void start(Stage stage) throws Exception {
        // Runs before any other setup so that whatever it injects is in place before the window
        // and dialogs are built.
        TestInjector.inject();
        this.stage = stage;
        this.stage.setTitle("Signal Source Save/Load Test");
        this.stage.setMinHeight(300);
        this.stage.setMinWidth(500);
        this.stage.getIcons().add(RavenIcons.getBlue());

        //MAIN SCENE LAYOUT//
        BorderPane brdPane = new BorderPane();
        VBox centerBox = new VBox();
        centerBox.setSpacing(10);
        centerBox.setPadding(new Insets(15));

        //Add appropriate item to the center pane.//
        Label lblMain = new Label("Create/Save/Load");
        textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setPrefHeight(400);
        centerBox.getChildren().add(lblMain);
        centerBox.getChildren().add(textArea);

        Menu mnuFile = new Menu("_File");
        mnuFile.setMnemonicParsing(true);

        MenuItem mnuNewFile = new MenuItem("_New Signal...");
        mnuNewFile.setMnemonicParsing(true);
        mnuNewFile.setOnAction(event -> {
            newSignal();
        });
        // SHORTCUT_DOWN maps to Ctrl or Command depending on the platform; the Open File item
        // below adds Shift to this same O key, so both can share the letter.
        final KeyCombination signalCombo =
                new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN);
        mnuNewFile.setAccelerator(signalCombo);

        MenuItem mnuOpenFile = new MenuItem("_Open Signal");
        mnuOpenFile.setMnemonicParsing(true);
        mnuOpenFile.setOnAction(event -> {
            openSignal();
        });
        final KeyCombination openCombo =
                new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN);
        mnuOpenFile.setAccelerator(openCombo);

        MenuItem mnuOpenAudio = new MenuItem("Open _File");
        mnuOpenAudio.setMnemonicParsing(true);
        mnuOpenAudio.setOnAction(event -> {
            openFile();
        });
        final KeyCombination audioCombo =
                new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN);
        mnuOpenAudio.setAccelerator(audioCombo);

        mnuFile.getItems().addAll(mnuNewFile, mnuOpenFile, mnuOpenAudio);


        brdPane.setCenter(centerBox);
        brdPane.setTop(new MenuBar(mnuFile));

        Scene mainScene = new Scene(brdPane);
        mainScene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        this.stage.setScene(mainScene);
        this.stage.show();
        //END MAIN SCENE LAYOUT//

        //FileChooser Initializations
        //This will get the user's home directory on any OS.
        saveChooser.setInitialDirectory(FileUtils.getUserDirectory());
        saveChooser.setInitialFileName("signal.ravensignal");
        FileChooser.ExtensionFilter ravenSignalFiles =
                new FileChooser.ExtensionFilter("Raven Signal", "*.ravensignal");
        saveChooser.getExtensionFilters().add(ravenSignalFiles);

        openChooser.setInitialDirectory(FileUtils.getUserDirectory());
        openChooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("Raven Signal", "*.ravensignal"));

        // The saved folder is used if one is stored; otherwise the chooser opens in the user's
        // home directory.
        final String defaultFolder = FileUtils.getUserDirectory().getAbsolutePath();
        final String startingFolder =
                prefs.get(LAST_DIR, defaultFolder);
        folderChooser.setInitialDirectory(new File(startingFolder));
        folderChooser.setTitle("Select folder containing Audio Files");
        //End FileChooser Initializations
    }

    private void openFile() {
        LOG.warn("Not implemented yet.");
    }

    private void newSignal() {
        // Shown with no owner window, so it is not tied to the main stage.
        final File folder = folderChooser.showDialog(null);
        if (folder != null) {
            final boolean exists = Files.exists(folder.toPath());
            final boolean isDir = Files.isDirectory(folder.toPath());
            // The chosen path must both exist and be a directory before a signal is built from it.
            if (exists && isDir) {

                //Store the parent of the selected directory in the
                //preferences as the starting folder for the next choice.
                Path lastPath = folder.toPath();
                // Stores the parent rather than the folder itself. For example, choosing
                // /data/site1 stores /data, so the next chooser opens one level up, where sibling
                // folders can be picked.
                prefs.put(LAST_DIR, lastPath.getParent().toFile().getAbsolutePath());

                Task task = SignalSourceBuilder.taskForPath(lastPath, null, false);
                ProgressDialog progressDialog = new ProgressDialogWithCancel(task);

                progressDialog.setTitle("Building Signal");
                progressDialog.setHeaderText("Reading file information");
                progressDialog.show();

                // The handler is registered before the thread starts at the end of this block, so
                // a quick success is not missed. JavaFX Task runs it on the FX thread, which is
                // where the dialog has to be built and shown.
                task.setOnSucceeded(event -> {
                    SignalSetupDialog dialog =
                            new SignalSetupDialog(this, null);

                    try {
                        // task.get() does not block here because the task has already succeeded.
                        // The raw result is cast to SignalSourceResult to reach the built signal.
                        SignalSource signal = ((SignalSourceResult) task.get()).signal();
                        signal.getCommonRootPath();
                        final SignalSetupController controller = dialog.getController();
                        // The signal has to be handed to the controller before the dialog is
                        // shown, because showing the dialog runs updateRealTime against it.
                        controller.setSignalSource(signal);

                        // Blocks until the dialog closes. Only an APPLY response goes on to
                        // saving; any other button, or closing the window, skips it.
                        dialog.showAndWait()
                                .filter(response -> response == ButtonType.APPLY)
                                .ifPresent(name -> {
                                    LOG.info("Set file save location...");
                                    SignalSource signalSource = dialog.getController().getSignalSource();
                                    // If the save chooser is cancelled it returns null. The file
                                    // is then not written, but the summary is still shown.
                                    File saveFile = saveChooser.showSaveDialog(null);
                                    if (saveFile != null) {
                                        try {
                                            signalSource.save(saveFile.toPath());
                                        } catch (IOException e) {
                                            // A save failure is rethrown unchecked. It escapes the
                                            // success handler and is not shown in the window.
                                            throw new RuntimeException(e);
                                        }
                                    }
                                    showSignalInfo(signalSource);
                                }); //end if response == apply

                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }

                }); //end OnSucceeded();
                // The build runs on its own thread, which keeps the FX thread free to draw the
                // progress dialog.
                new Thread(task).start();
            } //end if exists && isDir
        } //end if folder != null
    } //end newSignal()

    private void openSignal() {
        File f = openChooser.showOpenDialog(null);
        if (f != null) {
            try {
                // Load errors are only logged, and the text area keeps its previous content.
                SignalSource signal = SignalSource.load(f.toPath());
                showSignalInfo(signal);
            } catch (IOException e) {
                LOG.error("Error loading signal {}", e.getMessage());
                e.printStackTrace();
            }
        } //end if f != null

    }
    /**
     * Replaces the text area contents with a summary of the signal's file count, root path, raw
     * and expected sample counts and durations, followed by a blank line and one line per file.
     */
    private void showSignalInfo(SignalSource signalSource) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("num files: ");
        buffer.append(signalSource.getFileList().size());
        buffer.append("\n");
        buffer.append("root path: ");
        buffer.append(signalSource.getCommonRootPath().toAbsolutePath());
        buffer.append("\n");
        buffer.append("raw samples: ");
        buffer.append(signalSource.getExtentRaw());
        buffer.append("\n");
        buffer.append("expected samples: ");
        buffer.append(signalSource.getExtentComposite());
        buffer.append("\n");
        buffer.append("raw duration: ");
        buffer.append(signalSource.getDurationRaw());
        buffer.append("\n");
        buffer.append("expected duration: ");
        buffer.append(signalSource.getDurationComposite());
        buffer.append("\n");
        buffer.append("\n");

        List<SignalFile> signalFiles =
                signalSource.getFileList();
        final Iterator<SignalFile> i = signalFiles.iterator();
        while (i.hasNext()) {
            SignalFile f = i.next();
            // Each file line starts with true or false, depending on whether that file exists on
            // disk right now. For example, "true  /data/site1/a.wav".
            buffer.append(Files.exists(f.getFilePath()));
            buffer.append("  ");
            buffer.append(f.getFilePath());
            buffer.append("\n");
        }

        textArea.setText(buffer.toString());
    }

    public static void main(String[] args) {
        // Hands control to the JavaFX launcher, which creates this application and calls start on
        // the FX thread.
        SignalSetupTest.launch();
    }

    @Override
    public Window getWindow() {
        // Returns no window, so any dialog given this object as its parent gets a null owner.
        return null;
    }
}
