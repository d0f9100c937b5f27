/*
 * Drives the main window of a batch sox processing tool. The user picks an input folder, which is
 * scanned in the background into a file tree, then an output folder, and sets format, option and
 * rename settings in three side panels loaded from FXML. Running hands each tree file whose
 * extension matches the input format to a sox task on a one-thread pool; a progress dialog stays
 * open until the task's handlers close it, and then counts and results are shown. The input and
 * output folders are JavaFX properties whose setters also save the last directories as
 * preferences, and button enablement is bound to them. Settings files are read and written through
 * the shared data model, with a last-used file loaded in initialize and written by
 * saveCurrentSettings.
 */
package clo.brp.sox.ui;

import clo.brp.sox.Errors;
import clo.brp.sox.Extension;
import clo.brp.sox.RavenCompassApplication;
import clo.brp.sox.SoxTask;
import clo.brp.sox.SoxTaskConfiguration;
import clo.brp.sox.data.RavenCompassDataModel;
import clo.brp.sox.utils.SoxUtils;

import com.google.gson.JsonSyntaxException;

import edu.nornedor.ornith.raven.cal.CalendarController;
import edu.nornedor.ornith.raven.cal.CalendarDialog;
import edu.nornedor.ornith.raven.cal.CalendarMode;
import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.prefs.PreferenceDialog;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.sox.SoxDeployment;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.file.FinderTask;
import edu.nornedor.raven.core.ui.AboutDialog;
import edu.nornedor.raven.core.ui.TextAreaAppender;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.utils.TreeItemStreamSupport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 *
 */
public class RavenCompassController {
	
	/**
	 * Settings live in a hidden folder under the user's home directory; postStartup creates it and
	 * points the settings file chooser there.
	 */
	static final Path SETTINGS_PATH = Paths.get(FileUtils.getUserDirectoryPath(), ".sox-o-matic", "settings");
	/**
	 * Written by saveCurrentSettings and read back in initialize if it exists, so one session's
	 * settings return at the next start.
	 */
	static final Path LAST_USED_PATH = SETTINGS_PATH.resolve(".lastUsed.soms");
    private static final Logger sLog = LoggerFactory.getLogger(RavenCompassController.class);
    /**
     * Kept without the dot; both the chooser filter and ensureExtension add the dot themselves.
     */
    private static final String SOMS_EXT = "soms";
    
    /**
     * A single worker thread, so a folder scan and a sox run queued together execute one after the
     * other, never at once.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("raven-compass"));
    private final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Raven Compass settings", "*." + SOMS_EXT);
    /**
     * Separate choosers so each can start in its own folder; onOpen and onOutput set the initial
     * directory before showing them.
     */
    private final DirectoryChooser inputChooser = new DirectoryChooser();
    private final DirectoryChooser outputChooser = new DirectoryChooser();
    
    private final ObjectProperty<Path> inputPath = new SimpleObjectProperty<>();
    /**
     * The default is the literal text "null", which postStartup treats as no saved directory.
     */
    private final StringPreference lastInDir = Application.getPreferenceManager()
			.createPrivateStringPreference(LAST_INPUT_DIR, "null");
	private final StringPreference lastOutDir = Application.getPreferenceManager().
			createPrivateStringPreference(LAST_OUTPUT_DIR, "null");
	/**
	 * These static keys are set before any instance exists, so the instance field initializers
	 * above can use them.
	 */
	private static final String LAST_INPUT_DIR = "lastInputDir";
	private static final String LAST_OUTPUT_DIR = "lastOutputDir";

    public final Path getInputPath() {
		return inputPath.getValue();
	}

	/**
	 * A null path clears the property but leaves the stored preference as it was; a non-null path
	 * is saved as an absolute string and persisted at once, so postStartup can restore it.
	 */
	public final void setInputPath(Path inputPath) {
		this.inputPath.set(inputPath);
		if (inputPath != null) {
			this.lastInDir.setValue(inputPath.toAbsolutePath().toString());
			Application.getPreferenceManager().storePreference(lastInDir);
		}
	}

	/**
	 * The labels, the same-path warning and the button disable bindings set up in initialize all
	 * observe this property.
	 */
	public final ObjectProperty<Path> inputPathProperty() {
		return this.inputPath;
	}

    private final ObjectProperty<Path> outputPath = new SimpleObjectProperty<>();

    public final Path getOutputPath() {
		return outputPath.getValue();
	}

	/**
	 * Works like setInputPath, saving the output folder under its own preference key.
	 */
	public final void setOutputPath(Path outputPath) {
		this.outputPath.set(outputPath);
		if (outputPath != null) {
			this.lastOutDir.setValue(outputPath.toAbsolutePath().toString());
			Application.getPreferenceManager().storePreference(lastOutDir);
		}
	}

	public final ObjectProperty<Path> outputPathProperty() {
		return this.outputPath;
	}
    
    /**
     * Shared by onSave and onLoad; postStartup gives it the settings folder, a default name and
     * the settings extension filter.
     */
    private final FileChooser fileChooser = new FileChooser();
    
    @FXML
    private ResourceBundle resources;
    @FXML
    private TreeView<Path> treeView;
    @FXML
    private TextFlow txtArea;
    @FXML
    private Button btnOpen;
    @FXML
    private Button btnRun;
    @FXML
    private Button btnCoverage;
    @FXML
    private ScrollPane scrollTxtArea;
    @FXML
    private CheckBox chkDebug;
    @FXML
    private Label lblInput;
    @FXML
    private Label lblOutput;
    @FXML
    private Label lblSamePath;
    @FXML
    private BorderPane mainPane;
    @FXML
    private MenuItem menuListFile;
    @FXML
    private VBox boxTitledPane;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnLoad;
	@FXML
	private Button btnOutput;
    /**
     * Set in initialize from the three panel FXML files; onRun disables the three roots while a
     * run is in progress.
     */
    private RenameController renameController;
    private FormatsController formatsController;
	private Node renamePane;
	private Node optionsPane;
	private Node formatsPane;
	/**
	 * Taken from the root logger; it writes log lines into txtArea and counts warnings and errors,
	 * which onRun resets and the success handler reads.
	 */
	private TextAreaAppender textAreaAppender;
	/**
	 * Built from the three panel controllers; loadSettings and saveSettings move its text form to
	 * and from settings files.
	 */
	private RavenCompassDataModel dataModel;

    /**
     * Initializes the controller class.
     */
    @FXML
    void initialize() {
        // These checks only fire when assertions are enabled; they report FXML nodes that were not
        // injected.
        assert mainPane != null : "fx:id=\"mainPane\" was not injected: check your FXML file 'RavenCompass.fxml'.";
        assert treeView != null : "fx:id=\"treeView\" was not injected: check your FXML file 'RavenCompass.fxml'.";
        assert scrollTxtArea != null : "fx:id=\"scrollTxtArea\" was not injected: check your FXML file 'RavenCompass.fxml'.";
        assert txtArea != null : "fx:id=\"txtArea\" was not injected: check your FXML file 'RavenCompass.fxml'.";
        assert lblInput != null : "fx:id=\"lblInput\" was not injected: check your FXML file 'RavenCompass.fxml'.";
        assert lblOutput != null : "fx:id=\"lblOutput\" was not injected: check your FXML file 'RavenCompass.fxml'.";

        sLog.info("configuring text area appender");
        try {
            // The appender is looked up by the name "textarea" on the logback root logger; if it
            // is absent or of another type, the exception is printed and the rest of initialize
            // still runs.
            final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            textAreaAppender = (TextAreaAppender) root.getAppender("textarea");
            textAreaAppender.setTextArea(txtArea);
            // The debug checkbox drives the appender's debug flag directly through the binding.
            textAreaAppender.debugProperty().bind(chkDebug.selectedProperty());
        } catch (Exception e) {
            System.err.println("Could not initialize TextAreaAppender logging. " + e.getMessage());
            e.printStackTrace();
        }
        sLog.info("Java " + System.getProperty("java.vm.version") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.vendor"));
        sLog.info(System.getProperty("os.name") + " " + System.getProperty("os.version"));

        // Any change to the text flow's children scrolls to the bottom so the newest log line
        // stays visible.
        txtArea.getChildren().addListener((InvalidationListener) observable -> scrollTxtArea.setVvalue(1.0));
        // The warning shows while the output folder equals the input folder, the same test that
        // disables btnRun.
        lblSamePath.visibleProperty()
        	.bind(outputPathProperty().isEqualTo(inputPathProperty()));
        // Labels take any path set before this point; the listeners below keep them current and
        // show the text "null" when a path is cleared.
        if (getInputPath() != null)
            lblInput.setText(inputPathProperty().get().toString());
        if (getOutputPath() != null)
            lblOutput.setText(outputPathProperty().get().toString());
        inputPathProperty().addListener((ChangeListener<Path>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                lblInput.setText(newValue.toString());
            } else {
                lblInput.setText("null");
            }
        });
        outputPathProperty().addListener((ChangeListener<Path>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                lblOutput.setText(newValue.toString());
            } else {
                lblOutput.setText("null");
            }
        });

        treeView.setCellFactory(new PathTreeCellFactory());

        // Load side panels from FXML.
        try {
	        // Each panel is loaded with the same resource bundle and appended to the VBox with a 3
	        // pixel margin, so the load order formats, options, rename is also the top-to-bottom
	        // order.
	        final URL formatsResource = getClass().getResource("/clo/brp/sox/ui/FormatsPanel.fxml");
			final ComponentProvider<FormatsController> formatsProvider = 
	        		new ComponentProvider<FormatsController>(formatsResource, resources);
	      
	        formatsPane = formatsProvider.getRoot();
	        formatsController = formatsProvider.getController();
	        boxTitledPane.getChildren().add(formatsPane);
	        VBox.setMargin(formatsPane, new Insets(3));
	        final URL optionsResource = getClass().getResource("/clo/brp/sox/ui/OptionsPanel.fxml");
			final ComponentProvider<OptionsController> optionsProvider = 
	        		new ComponentProvider<OptionsController>(optionsResource, resources);
	        optionsPane = optionsProvider.getRoot();	        
	        OptionsController controller = optionsProvider.getController();
	        boxTitledPane.getChildren().add(optionsPane);
	        VBox.setMargin(optionsPane, new Insets(3));
			// The options panel's output extension follows whatever output format the formats
			// panel holds.
			controller.outputExtensionProperty().bind(formatsController.getModel().outputFormatProperty());
	        final URL renameResource = getClass().getResource("/clo/brp/sox/ui/RenamePanel.fxml");
			final ComponentProvider<RenameController> renameProvider = 
	        		new ComponentProvider<RenameController>(renameResource, resources);
	        renamePane = renameProvider.getRoot();
	        renameController = renameProvider.getController();
	        boxTitledPane.getChildren().add(renamePane);
	        VBox.setMargin(renamePane, new Insets(3));
		
			// The model keeps references to all three panel controllers, so loading settings into
			// it changes what the panels show.
			dataModel = new RavenCompassDataModel(formatsController, controller, renameController);
			
			// Every time the input format is changed,
			// update the example file in the renameController instance.
			formatsController.getModel().inputFormatProperty().addListener(
					(ChangeListener<Extension>) (observable, oldValue, newValue) -> updateRenameExample());
			
			// bind output extension:
			controller.outputExtensionProperty().bind(formatsController.getModel().outputFormatProperty());
			
		} catch(IOException ioe) {
			sLog.error("Error while loading application UI components.", ioe);
		}
        
        // Coverage needs an input format and both folders; run also needs an output format and
        // distinct folders; the list file item needs only an input format and an input folder.
        btnCoverage.disableProperty().bind(formatsController.getModel().inputFormatProperty().isNull()
        		.or(inputPathProperty().isNull())
        		.or(outputPathProperty().isNull()));
        btnRun.disableProperty().bind(formatsController.getModel().inputFormatProperty().isNull()
        		.or(formatsController.getModel().outputFormatProperty().isNull())
        		.or(inputPathProperty().isNull())
        		.or(outputPathProperty().isNull())
        		.or(outputPathProperty().isEqualTo(inputPathProperty())));
        menuListFile.disableProperty().bind(formatsController.getModel().inputFormatProperty().isNull()
        		.or(inputPathProperty().isNull()));
        
        // Load the last used settings.
        if (LAST_USED_PATH.toFile().exists()) {
        	// Runs after the bindings above, so restored formats update button states at once;
        	// loading errors are only logged.
        	loadSettings(LAST_USED_PATH);
        }
        
        // Set tool tips.
		btnOpen.setTooltip(new Tooltip(resources.getString("tt.open")));
		btnOutput.setTooltip(new Tooltip(resources.getString("tt.output")));
		btnRun.setTooltip(new Tooltip(resources.getString("tt.run")));
		btnSave.setTooltip(new Tooltip(resources.getString("tt.save")));
		btnLoad.setTooltip(new Tooltip(resources.getString("tt.load")));
    }
    
    /**
     * Initializes the application with keyboard shortcuts specific to this
     * application. Adds listeners to the given JavaFX Stage's accelerator map.
     * @param stage the stage to attach keyboard shortcuts to.
     */
    public void initializeAccelerators(Stage stage) {
        // The stage must already have its scene; SHORTCUT maps to the platform's command key, Ctrl
        // or Cmd.
        Scene scene = stage.getScene();
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN), this::onOpen);
        // The run shortcut checks the button's disabled state, so it obeys the same bindings as
        // the button.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN), () -> {
            if (!btnRun.isDisabled()) onRun();
        });
    }

    /**
     * Called on application start up.
     */
    public void postStartup() {
        // The dialog appears only when the sox deployment is not valid and the platform is neither
        // macOS nor Windows.
        if (!SoxDeployment.getInstance().isValid() && !SoxUtils.isMacOs() && !SoxUtils.isWindows()) {
			LinuxSoxDialog.getDialog().showAndWait();
        }
        
        // Load the input and output directories if the option is set.
		if (((BooleanPreference)Application.getPreferenceManager().getPreference("config.restoreDirs")).getValue()) {
			String inputString = lastInDir.getValue();
			if (inputString != null && !"null".equals(inputString))
				this.openInputFolder(new File(inputString).toPath());
			String outputString = lastOutDir.getValue();
			if (outputString != null && !"null".equals(outputString))
				setOutputPath(new File(outputString).toPath());
		}

        // Configure the file chooser used to save/load settings files.
		fileChooser.setInitialDirectory(SETTINGS_PATH.toFile());
		fileChooser.setInitialFileName("settings");
		fileChooser.setTitle(resources.getString("s.select.file"));
		fileChooser.getExtensionFilters().add(extFilter);

		// Create a home directory for storing settings files and other data.
		try {
			// createDirectories does nothing when the folder already exists; a failure is only
			// logged.
			Files.createDirectories(SETTINGS_PATH);
		} catch (IOException e) {
			sLog.error("Could not create settings directory: " + SETTINGS_PATH.toAbsolutePath());
		}
    }

    /**
     * Called when the user clicks the About item.
     */
    @FXML
    private void onInfo() {
    	// The About dialog is owned by the primary stage and receives the application's host
    	// services.
    	AboutDialog.getInstance(
    			RavenCompassApplication.getPrimaryStage(),
    			RavenCompassApplication.getInstance().getHostServices())
				.showAndWait();
    }
    
    
    /**
     * Called when the user clicks the preferences item.
     */
    @FXML
    private void onPreferences() {
    	PreferenceDialog.getInstance().showAndWait();
    }
    
    /**
     * Called when the user clicks the calendar dialog button.
     */
    @FXML
    private void onCalendar() {
		// The shared calendar controller is cleared each time and then given the scanned root
		// folder, when a tree is loaded.
		CalendarController controller = CalendarController.getInstance();
		controller.clearData();
		controller.setMode(CalendarMode.SAVE_AND_CLOSE);
		if (treeView.getRoot() != null)
			controller.setData(treeView.getRoot().getValue());
		CalendarDialog.getInstance().showAndWait();
    }
    
    /**
     * Called when the user clicks the language menu item.
     */
    @FXML
    private void onLanguage() {
    	Application.getLanguageManager().doSelectionDialog();
    }

    @FXML
    private void onRun() {
        sLog.info("Run");
        // Without a tree root no folder has been scanned, so there is nothing to run.
        if (treeView.getRoot() == null) return;
        // Extensions are compared ignoring case, and items with no file name, such as a file
        // system root, are skipped: for input format "wav", "A.WAV" and "b.wav" match while
        // "c.flac" does not.
        final String fileExt = formatsController.getModel().getInputFormat().getExtension();
        sLog.info("Building file list with " + fileExt + "s...");
        ArrayList<Path> fileList = new ArrayList<Path>();
        TreeItemStreamSupport.stream(treeView.getRoot())
        	.filter(item -> {
        		return (item.getValue().getFileName() != null
        				&& FilenameUtils.getExtension(item.getValue().getFileName().toString()).equalsIgnoreCase(fileExt) );
        	})
        	.forEach(item -> {
        		fileList.add(item.getValue());
        	});
        
		// Modality NONE keeps the main window and its log usable, while showAndWait below still
		// holds this handler until the dialog closes.
		final ProgressDialog dlg = new ProgressDialog(resources.getString("s.processing"), resources.getString("s.conversion"), Modality.NONE);

		// Create the sox processing task.
		final SoxTask soxTask = this.getSoxTask(fileList, dlg);

		// Disable the side panels so the user doesn't
		// start mucking with settings after they've started processing.
		formatsPane.setDisable(true);
		optionsPane.setDisable(true);
		renamePane.setDisable(true);

		// Show progress dialog and run job in the background.
		dlg.getMessage().textProperty().bind(soxTask.messageProperty());
		dlg.getProgressBar().progressProperty().bind(soxTask.progressProperty());
		// Counts are reset before submitting, so the totals read in the success handler cover this
		// run alone.
		textAreaAppender.resetCounts();
		// Runs on the single pool thread, behind any scan still in the queue.
		threadPool.submit(soxTask);

		// The task's handlers close the dialog with OK or CANCEL, or the user closes it; only a
		// CANCEL result, including the one set on failure, interrupts the task's executor.
		dlg.showAndWait().ifPresent(result -> {
			if (result.equals(ButtonType.CANCEL)) {
				soxTask.interruptExecutor();
			}
		});

		// Enable the side panels.
		formatsPane.setDisable(false);
		optionsPane.setDisable(false);
		renamePane.setDisable(false);
	}
    
    /**
     * Creates a task for invoking sox on a collection of files.
     * @param fileList a list with input files
     * @param dlg the progress dialog
     * @return the new sox task
     */
    private SoxTask getSoxTask(ArrayList<Path> fileList, final ProgressDialog dlg) {
		// The configuration captures both folders and a reference to the data model at the moment
		// the task is created.
		final SoxTaskConfiguration taskConfig = new SoxTaskConfiguration(
				this.getInputPath(), this.getOutputPath(), dataModel);
		final SoxTask soxTask = new SoxTask(fileList, taskConfig);

		// JavaFX runs these handlers on the application thread; a failure closes the progress
		// dialog with CANCEL, so onRun then interrupts the executor.
		soxTask.setOnFailed(event -> {
			sLog.error("Processing job failed.");
			dlg.setResult(ButtonType.CANCEL);
			dlg.close();
		});
		// A cancelled run resets the counters without reporting them, yet still shows whatever
		// results the task gathered.
		soxTask.setOnCancelled(event -> {
			sLog.warn("Task cancelled.");
			
			// Reset warning and error counts.
			textAreaAppender.resetCounts();
			
			// Show task results
			try {
				ResultsDialog dialog = new ResultsDialog(soxTask.getResults());
				// runLater defers the dialog until after this handler has returned.
				Platform.runLater(dialog::showAndWait);
			} catch (IOException e) {
				sLog.error("Error showing results dialog: {}", e.getMessage());
			}
		});
		soxTask.setOnSucceeded(event -> {
			sLog.info("Processing job finished.");
			dlg.setResult(ButtonType.OK);
			dlg.close();
			
			// Handle any exit code from the task.
			int soxError = soxTask.getValue();
			if (soxError != 0) {
				handleSoxTaskError(soxError);
			}

			// Get warning and error counts from the text area appender.
			int errCount = textAreaAppender.getErrorCount();
			int warningCount = textAreaAppender.getWarningCount();
			sLog.info(errCount + " error(s), " + warningCount + " warning(s)");
			if (errCount > 0 || warningCount > 0) {
				Platform.runLater(() ->
						new CompassErrorDialog(resources.getString("s.task.errors"),
								errCount + " error(s)\n" + warningCount + " warning(s)\n\n" +
										resources.getString("s.task.checklog")).showAndWait());
			}
			
			// Reset warning and error counts.
			textAreaAppender.resetCounts();
			
			// Show task results
			try {
				ResultsDialog dialog = new ResultsDialog(soxTask.getResults());
				Platform.runLater(dialog::showAndWait);
			} catch (IOException e) {
				sLog.error("Error showing results dialog: {}", e.getMessage());
			}
		});
		
		return soxTask;
    }
    
    /**
     * Handler called when an exit code was returned from the sox processing task.
     * @param errorCode the error code
     */
    private void handleSoxTaskError(int errorCode) {
    	// Errors.getMessage turns the code into the dialog body, and the title is built from
    	// "s.task.error.files" with the code as its first argument.
    	String mnemonic = Errors.getMessage(errorCode);

		// Show an error message.
		Platform.runLater(() ->
				new CompassErrorDialog(
						MessageFormat.format(resources.getString("s.task.error.files"), errorCode),
						mnemonic).showAndWait());
    }
    
    @FXML
    private void onOpen() {
        sLog.info("Open");
        // The chooser starts in the current input folder only when it still exists; otherwise it
        // keeps its previous initial directory.
        if (getInputPath() != null && getInputPath().toFile().exists()) {
            inputChooser.setInitialDirectory(getInputPath().toFile());
        }
        inputChooser.setTitle(resources.getString("s.open.folders"));
        File dir = inputChooser.showDialog(mainPane.getScene().getWindow());
        if (dir != null && dir.isDirectory()) {
            // Choosing the output folder as input is refused with a dialog; Path.equals compares
            // the paths as given, without resolving links or relative parts.
            if (dir.toPath().equals(getOutputPath())) {
				SameFolderDialog.getDialog().showAndWait();
            } else {
                sLog.info("reading files from " + dir.getAbsolutePath());
                openInputFolder(dir.toPath());
            }
        }
    }
    
    private void openInputFolder(Path inputFolder) {
        try {
        	// The modal dialog blocks the main window during the scan, and its message follows the
        	// task's message.
        	final ProgressDialog dlg = new ProgressDialog(resources.getString("s.searching"), resources.getString("s.scanning"), Modality.APPLICATION_MODAL);
        	final FinderTask profileTask = this.getFinderTask(inputFolder, dlg);

			dlg.getMessage().textProperty().bind(profileTask.messageProperty());
			threadPool.submit(profileTask);
			
        	// Only the success handler sets OK; the tree is then sorted, shown, and the rename
        	// example refreshed, while a null tree clears the input path and shows an empty root.
        	dlg.showAndWait().ifPresent(result -> {
	        	if (result.equals(ButtonType.OK)) {
	        		TreeItem<Path> item = profileTask.getTree();
		            if (item != null) {
		                SoxUtils.sortAll(item);
		                treeView.setRoot(item);
		                updateRenameExample();
		            } else {
		                setInputPath(null);
		                treeView.setRoot(new TreeItem<>());
		            }
	        	}
        	});
        } catch (Exception ex) {
            // Any exception while scanning or showing the dialog is logged and reported with the
            // folder's name.
            sLog.error("Error in " + this.getClass(), ex);
            Alert alert = new CompassErrorDialog(MessageFormat.format(
                    resources.getString("s.error.loading.file"), inputFolder.getFileName()), ex.getMessage());
            alert.showAndWait();
        }
    }
    
    /**
     * The handlers set the input path before closing the dialog, so openInputFolder sees the final
     * path once showAndWait returns.
     */
    private FinderTask getFinderTask(Path inputFolder, ProgressDialog dlg) {
    	final FinderTask task = new FinderTask(inputFolder);
        task.setOnSucceeded(event -> {
            try {
                // The task has already succeeded, so get returns at once with the number that is
                // logged as searched files.
                sLog.info("searched " + task.get() + " files.");
            } catch (InterruptedException | ExecutionException ex) {
                sLog.error("Error while scanning input folder " + inputFolder.toAbsolutePath() + ": " + ex.getMessage(), ex);
            }
            setInputPath(inputFolder);
            dlg.setResult(ButtonType.OK);
            dlg.close();
        });
        // a scan cancelled or failed: no input folder, and the progress dialog closes
        final EventHandler<WorkerStateEvent> noInput = event -> {
            setInputPath(null);
            dlg.setResult(ButtonType.CANCEL);
            dlg.close();
        };
        task.setOnCancelled(noInput);
        task.setOnFailed(noInput);
        return task;
    }

    /**
     * Updates the example file in the renameController panel.
     */
    private void updateRenameExample() {
    	// Finds the first tree file matching the input format, reads its sample rate and passes
    	// both to the rename panel, which shows an example name from them.
    	try {
			Optional<TreeItem<Path>> firstFile = TreeItemStreamSupport.stream(treeView.getRoot())
				.filter(item -> {
		    		return (item.getValue().getFileName() != null
		    				&& FilenameUtils.getExtension(item.getValue().getFileName().toString())
		    					.equalsIgnoreCase(formatsController.getModel().getInputFormat().getExtension()));
		    	})
		    	.findFirst();
			// Errors reading the file or its sample rate are ignored, leaving the previous example
			// in place.
			if(firstFile.isPresent()) {				
				try {
					Path path = firstFile.get().getValue();
					double sr = SoxUtils.getSampleRate(path);
					renameController.getModel().sampleRateProperty().set(sr);
					renameController.updateExampleFile(path, sr);
				} catch(Exception e) {
					// Ignore any errors here.
				}
			} else {
				// With no matching file, the example is cleared using a sample rate of 0.0.
				renameController.updateExampleFile(null, 0.0);
			}
    	} catch(NullPointerException e) {
    		// Reached when no tree root exists yet or no input format is chosen; the example is
    		// cleared the same way.
    		renameController.updateExampleFile(null, 0.0);
    	}
    }
    

    @FXML
    private void onOutput() {
        sLog.info("Output");
        // Mirrors onOpen: start in the current output folder if it exists, and refuse the input
        // folder.
        if (getOutputPath() != null && getOutputPath().toFile().exists()) {
            outputChooser.setInitialDirectory(getOutputPath().toFile());
        }
        outputChooser.setTitle(resources.getString("s.open.folders"));
        File dir = outputChooser.showDialog(mainPane.getScene().getWindow());
        if (dir != null && dir.isDirectory()) {
            if (dir.toPath().equals(getInputPath())) {
				SameFolderDialog.getDialog().showAndWait();
            } else {
                sLog.info("reading files from " + dir.getAbsolutePath());
                // The output folder is only stored; unlike the input folder it is not scanned.
                setOutputPath(dir.toPath());
            }
        }
    }

    /**
     * Called when the user clicks the Save button.
     */
    @FXML
    private void onSave() {
    	// A non-empty name gets the settings extension through ensureExtension before saving; an
    	// empty name is only logged.
    	File selectedFile = fileChooser.showSaveDialog(RavenCompassApplication.getPrimaryStage());
        if (selectedFile != null) {
            if (!selectedFile.getName().isEmpty()) {
                saveSettings(dataModel, ensureExtension(selectedFile));
            } else {
                sLog.error("File name may not be empty.");
            }
        }
    }
    
    /**
     * Called when the user chooses to generate a list file.
     */
    @FXML
    private void onListFile() {
    	// The menu item is enabled only with an input format and an input folder, so both values
    	// exist when it fires.
    	GenerateListFileDialog dlg = new GenerateListFileDialog(inputPath.get(), 
    			formatsController.getModel().getInputFormat().getExtension());
    	dlg.showAndWait();
    }
    
    /**
     * Called when the user clicks the Load button.
     */
    @FXML
    private void onLoad() {
        // A cancelled dialog returns null and nothing is loaded.
        File selectedFile = fileChooser.showOpenDialog(RavenCompassApplication.getPrimaryStage());
        if (selectedFile != null) {
        	loadSettings(selectedFile.toPath());
        }
    }
    
	/**
	 * Checks for application software updates.
	 */
	@FXML
	public void onUpdates() {
		Application.checkForUpdates(false);
	}
    
    /**
     * Loads a settings file into the application.
     * @param path the settings file.
     */
    public void loadSettings(Path path) {
    	try {
			// Syntax errors in the file and read errors are logged rather than thrown to the
			// caller.
			dataModel.loadModel(RavenCompassDataModel.class, path);
        } catch (JsonSyntaxException | IOException e) {
            sLog.error("Error loading settings file: " + e.getMessage(), e);
        }
    }
    
    /**
     * Saves the current settings from the application to the path specified.
     * @param model the settings model reference
     * @param path the new path
     */
    public void saveSettings(RavenCompassDataModel model, Path path) {
        try {
			// CREATE with TRUNCATE_EXISTING overwrites the whole file, so no tail of a longer old
			// file remains; a failure is only logged.
			Files.writeString(path, model.getModel(),
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			sLog.info("Saved settings.");
        } catch (IOException e) {
			sLog.error("Error saving settings: " + e.getMessage());
        }
    }
    
    /**
     * Makes sure that the given file has the correct extension for a settings file.
     * @param selectedFile a file
     * @return the new path, with the extension for settings files.
     */
	private Path ensureExtension(File selectedFile) {
		// "mine.soms" is kept as is, "mine.txt" becomes "mine.soms", and "mine" becomes
		// "mine.soms", all in the chosen folder.
		final Path dataFolder = selectedFile.toPath().getParent();
		final String name = selectedFile.getName();
		final Path newPath;
		if (name.endsWith("." + SOMS_EXT)) {
			newPath = dataFolder.resolve(name);
		} else if (name.lastIndexOf(".") > -1) {
			newPath = dataFolder.resolve(name.substring(0, name.lastIndexOf(".")) + "." + SOMS_EXT);
		} else {
			newPath = dataFolder.resolve(name + "." + SOMS_EXT);
		}
		return newPath;
	}
	
	public void saveCurrentSettings() {
		// The description records the local time of the save, and the last-used file is
		// overwritten on each call.
		final String msg = LocalDateTime.now().toString();
		dataModel.setDescription("Settings last used at " + msg);
		saveSettings(dataModel, LAST_USED_PATH);
	}
    
}
