/*
 * Controller for a window that builds, loads, shows, saves and exports an LTSA chart of a signal
 * source, with an event table pane and a separate wave/spectrogram stage. Each way of getting
 * content follows the same path. First `showCLoseConfirmationDialog` and
 * `offerToSaveAndRemoveAllEventTables` must let the current content go. Then a `SignalSource` is
 * built or read, parameter dialogs run, and `chartWindow` generates the LTSA. Finally the side
 * labels, signal info panel and date picker are refreshed. File reads and writes run as `Task`s on
 * new threads behind a `ProgressDialog`, and their results are applied in `onSucceeded` on the FX
 * thread. The fields `signal`, `chartWindow`, `ltsaModified` and `signalModified` are shared by
 * all these paths, and `setStage` must be called before dialogs or accelerators are used.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.cal.CalendarController;
import edu.nornedor.ornith.raven.cal.CalendarDialog;
import edu.nornedor.ornith.raven.prefs.PreferenceDialog;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.SelectionRegion;
import edu.nornedor.raven.core.colormap.ColorMap;
import edu.nornedor.raven.core.colormap.ColorMapListCell;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.ui.RavenToggleAction;
import edu.nornedor.raven.core.ui.SignalInfoPanel;
import edu.nornedor.raven.core.utils.FXUtils;
import edu.nornedor.raven.core.utils.ParseUtils;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.utils.TextFieldFilterUtils;
import edu.nornedor.raven.core.view.ActiveSelectionListener;
import edu.nornedor.raven.core.view.LTSAChartWindow;
import edu.nornedor.raven.core.view.LtsaParams;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;
import edu.nornedor.raven.core.view.WaveViewController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.ProgressDialog;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML controller for the LTSA window. FXMLLoader fills the annotated and public fields and then
 * calls `initialize`. `stgSpectrogram` and `resourceBundle` are static, so every instance of this
 * controller shares them.
 */
public class LtsaController {

    private static final Logger sLog = LoggerFactory.getLogger(LtsaController.class);


    /**
     * Wave/spectrogram window shared by all instances. `showWave_SpectrogramView` creates it on
     * first use, and it is set back to null by `closeSpectrogramStage` or by a failed FXML load.
     */
    private static Stage stgSpectrogram;

    /**
     * Loaded again on each `initialize` for the active locale; every dialog title, header and
     * message key in this class is looked up here.
     */
    private static ResourceBundle resourceBundle;


    /**
     * Its centre receives the chart window's signal pane in `initChart`.
     */
    @FXML
    public BorderPane chartPane;

    @FXML
    public VBox vBoxRoot;
    /**
     * `addSignalInfoPane` appends the `SignalInfoPanel` to this box.
     */
    @FXML
    public VBox boxSignalInfo;

    /**
     * Fired by the shortcut+G accelerator that `initialize` installs on the scene.
     */
    @FXML
    public Button btnGram;

    /**
     * Toggles the side panel. A rotation of 180 marks the panel as hidden and 0 marks it as shown.
     */
    @FXML
    private Button btnSidePanel;

    /**
     * Fired by the shortcut+N accelerator.
     */
    @FXML
    public MenuItem newLTSA;

    /**
     * Its position in `toolBar` decides where the invert toggle is inserted.
     */
    @FXML
    public ComboBox<ColorMap> cboxColor;

    @FXML
    public ToolBar toolBar;

    /**
     * Limited to the days the loaded signal covers; picking a day zooms the chart to it.
     */
    @FXML
    private DatePicker datePick;

    /**
     * Divider 0 separates the side panel from the chart. Its position is a fraction of the width,
     * from 0 to 1.
     */
    @FXML
    private SplitPane splitPaneH;

    /**
     * The event table pane is added as its last item.
     */
    @FXML
    private SplitPane splitPaneV;

    /**
     * Holds the chart's horizontal scrollbar in cell (0, 0).
     */
    @FXML
    private GridPane gridPaneH;

    /**
     * Holds the chart's vertical scrollbar in cell (0, 0).
     */
    @FXML
    private GridPane gridPaneV;

    /**
     * This label and the ones below show the current LTSA parameters; only
     * `updateLTSAInputParamsPane` sets their text.
     */
    @FXML
    public Label labelTimeResol;

    @FXML
    public Label labelFreqResol;

    @FXML
    public Label labelAxis;

    @FXML
    public Label labelWindowType;

    @FXML
    public Label labelWindowSize;

    @FXML
    public Label labelDftSize;

    @FXML
    public Label labelHopSize;

    @FXML
    public Label labelAvePerFrame;

    @FXML
    public Label labelTotalFrames;

    @FXML
    public Label labelBins;

    /**
     * Created by whichever of `onNewLTSA` or `onNewLTSATemporal` runs first, so its title is the
     * one that method sets.
     */
    private DirectoryChooser directoryChooser;
    /**
     * Created in `initChart`. It draws the LTSA, holds its parameters and selections, and does the
     * loading, saving and exporting.
     */
    private LTSAChartWindow chartWindow;
    /**
     * Current signal source. It is null until a signal is built, opened or read from an LTSA file,
     * and each of those actions replaces it.
     */
    private SignalSource signal;
    /**
     * Owner window for every chooser and dialog; set through `setStage` and cleared in
     * `closeAndExit`.
     */
    private Stage myStage;

    public TextField txfdBrightness;
    public TextField txfdContrast;
    public Slider sldBrightness;
    public Slider sldContrast;

    /**
     * Set by `loadWaveViewControl`, so it stays null until the spectrogram stage is first opened.
     */
    private WaveViewController waveViewController;

    /**
     * Per-package user preferences. They store the last directory of each chooser under the keys
     * below.
     */
    Preferences prefs = Preferences.userNodeForPackage(LtsaController.class);

    /**
     * Each chooser opens in the parent directory of its last choice, stored under one of these
     * keys.
     */
    private static final String LAST_DIR = "new.ltsa.last.directory";
    private static final String LAST_SIGNAL_DIR = "ltsa.last.signal.directory";
    private static final String LAST_LTSA_DIR = "ltsa.last.ltsa.directory";
    private static final String LAST_CSV_DIR = "ltsa.last.ltsaToCSV.directory";
    private static final String LAST_PNG_DIR = "ltsa.last.ltsaToPNG.directory";
    private static final String LAST_TABLE_DIR = "ltsa.last.table.directory";

    /**
     * Built while `signal` is still null; later calls to `updateValues` pass the loaded signal.
     */
    private SignalInfoPanel signalInfoPanel;

    /**
     * Choosers are created on first use and then reused, so each one's title and extension filter
     * are set only once.
     */
    private FileChooser saveSignalChooser;
    private FileChooser openSignalFileChooser;

    private FileChooser saveLTSAChooser;
    private FileChooser exportLTSAToCSVChooser;
    private FileChooser exportLTSAToPNGChooser;
    private FileChooser openLTSAFileChooser;

    private FileChooser saveTableChooser;

    private FileChooser openTableChooser;

    /**
     * Kept as a field because `setupLTSA` reads the chosen parameters after
     * `displaySignalAndParamDialog` has returned.
     */
    private LtsaSignalAndInputDialog ltsaSignalAndInputDialog;
    /**
     * Stays null until late in `addColorMaps`, after the colour map handler may already have run.
     */
    private RavenToggleAction invertAction;
    private EventTabPaneController eventTabPaneController;
    /**
     * Set when an LTSA is generated or a signal is built without saving. Cleared on a successful
     * save or load. `showCLoseConfirmationDialog` reads both flags to decide whether to ask.
     */
    private boolean ltsaModified = false;
    private boolean signalModified = false;
    /**
     * Divider fraction to restore when the side panel is shown again, for example 0.25, not a
     * pixel width.
     */
    private double sidePanelPreviousWidth;


    /**
     * FXMLLoader calls this after injecting fields. The default locale is set first so that
     * `initChart` loads the `raven-core` bundle in the active language. `initChart` must run
     * before `addColorMaps`, because selecting the default map at once calls
     * `chartWindow.setColorMap`.
     */
    @FXML
    public void initialize() {
        Locale currentLocale = Application.getLanguageManager().getActiveLocale();
        Locale.setDefault(currentLocale);
        System.out.println("Initialize is being called");
        resourceBundle = Application.getLanguageManager().getResourceBundle("LTSA");

        addSignalInfoPane(); // add signal information pane to verticalBox
        initBrightnessAndContrast();
        initChart();
        addColorMaps();

        // Deferred because `myStage` is only set by `setStage` after loading, so it must be set
        // before this runnable runs. The zoom handlers ignore their event argument, so passing
        // null is enough.
        Platform.runLater(() -> {
            Scene s = myStage.getScene();
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.G, KeyCombination.SHORTCUT_DOWN), btnGram::fire);
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN), newLTSA::fire);
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.F1), () -> onZoomInH(null));
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.F2), () -> onZoomOutH(null));
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.F3), () -> onZoomInV(null));
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.F4), () -> onZoomOutV(null));
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.F5), () -> onZoomAllH(null));
            s.getAccelerators().put(new KeyCodeCombination(KeyCode.F6), () -> onZoomAllV(null));
        });

        // A divider above 0.05 counts as an open panel. For example, a divider at 0.3 is stored in
        // `sidePanelPreviousWidth` and animated to 0 over 400, and the button turns to 180.
        // Otherwise the divider animates back to the stored fraction.
        btnSidePanel.setOnAction(event -> {
            double dividerPos = splitPaneH.getDividers().get(0).getPosition();
            if (dividerPos > 0.05) {  // Hide sidebar
                sidePanelPreviousWidth = dividerPos;  // Store current width
                FXUtils.simpleValueAnimation(splitPaneH.getDividers().get(0).positionProperty(), 0, 400).playFromStart();  // Hide sidebar
                FXUtils.simpleValueAnimation(btnSidePanel.rotateProperty(), 180.0, 400).playFromStart();
            } else {  // Show sidebar
                FXUtils.simpleValueAnimation(splitPaneH.getDividers().get(0).positionProperty(), sidePanelPreviousWidth, 400).playFromStart();  // Show sidebar at previous position
                FXUtils.simpleValueAnimation(btnSidePanel.rotateProperty(), 0.0, 400).playFromStart();
            }

        });
        // Each width change to a positive value records the current divider fraction and turns the
        // button back to 0; a width of zero turns it to 180.
        splitPaneH.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() > 0) {
                sidePanelPreviousWidth = splitPaneH.getDividers().get(0).getPosition();
                FXUtils.simpleValueAnimation(btnSidePanel.rotateProperty(), 0.0, 400).playFromStart();
            } else {
                FXUtils.simpleValueAnimation(btnSidePanel.rotateProperty(), 180.0, 400).playFromStart();
            }
        });
    }

    // initialize the signalInfoPane and add to boxSignalInfo
    private void addSignalInfoPane() {
        // Passing null gives the panel its state with no signal loaded; loads and generations call
        // `updateValues` with the real signal.
        signalInfoPanel = new SignalInfoPanel(signal);
        boxSignalInfo.getChildren().add(signalInfoPanel);
        signalInfoPanel.updateValues(null);
    }


    // add colormaps
    private void addColorMaps() {
        // Both the drop-down cells and the button cell draw a colour map preview. The handler
        // casts to `InterpolatedColorMap`, so it relies on every item from `createColorMaps` being
        // of that type.
        cboxColor.setCellFactory(view -> new ColorMapListCell());
        cboxColor.setButtonCell(new ColorMapListCell());
        cboxColor.getItems().addAll(InterpolatedColorMap.createColorMaps());
        cboxColor.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Runs on each value change, including the default selection made below.
                InterpolatedColorMap cm = (InterpolatedColorMap) cboxColor.getValue();
                sLog.info("Color Map selected: " + cm.getName());
                // When the invert toggle is on, a newly picked map is applied inverted, so
                // switching maps keeps the inversion. The null check covers the default selection,
                // which happens before the toggle exists.
                if (invertAction != null && invertAction.getSelected()) {
                    InterpolatedColorMap cmInverted = InterpolatedColorMap.createInvertedColorMap(cm);
                    chartWindow.setColorMap(cmInverted);
                }
                else {
                    chartWindow.setColorMap(cm);
                }
            }
        });
        // Selects the entry whose name matches the chart's default map; selecting it also applies
        // it to the chart through the handler above.
        for (ColorMap c : cboxColor.getItems()) {
            if (c.getName().equals(LTSAChartWindow.defaultColorMap.getName())) {
                sLog.info("Select LTSAChartWindow.defaultColorMap at init: " + c.getName());
                cboxColor.getSelectionModel().select(c);
                break;
            }
        }
        // add toggle "invert action"
        invertAction = new RavenToggleAction(resourceBundle.getString("invert.color.map"), FontIcon.of(MaterialDesignC.CONTRAST_BOX, 25));

        // Places the invert toggle just after the combo box. For example, if the combo box is at
        // index 3, the toggle goes to index 4.
        int comboBoxIndex = toolBar.getItems().indexOf(cboxColor);
        toolBar.getItems().add(comboBoxIndex + 1, invertAction.getToolbarItem());
        // The toggle inverts the map already on the chart. The combo handler above reads the
        // toggle state only when the map changes.
        invertAction.setOnAction(actionEvent -> chartWindow.invertColorMap());
    }

    // initialize the textFields and sliders for brightness and contrast and link them together
    private void initBrightnessAndContrast() {
        // set the limit of the txfdBrightness and txfdContrast to 100
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdBrightness, 100);
        // Both fields accept only non-negative integers up to 100, matching the 0 to 100 slider
        // range that is later divided by 100.
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdContrast, 100);
        brightnessTextFieldAndSliderHandlers();
        contrastTextFieldAndSliderHandlers();

    }

    // handle the textField and slider for Brightness
    private void brightnessTextFieldAndSliderHandlers() {
        // add textField and slider handlers for Brightness
        txfdBrightness.setOnAction(actionEvent -> {
            updateBrightnessSliderFromTextField();
        });
        // Losing focus commits the text in the same way as pressing Enter, so a value typed and
        // then tabbed away from is not lost.
        txfdBrightness.focusedProperty().addListener((observableValue, aBoolean, t1) -> {
            if (!t1) {
                updateBrightnessSliderFromTextField();
            }
        });
        // The slider is the source of truth. Each move writes its integer back to the field and
        // sets brightness to value/100; for example, 35 becomes 0.35.
        sldBrightness.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            txfdBrightness.textProperty().setValue(String.valueOf(newVal.intValue()));
            chartWindow.setBrightness(newVal.intValue()/100d); // value between 0 and 1
        });
    }

    // update the brightness slider from the textField
    private void updateBrightnessSliderFromTextField() {
        // An empty text, or one ending in ".", resets the field to the slider value. Otherwise the
        // integer moves the slider and sets the chart brightness; for example, "42" gives 0.42. A
        // parse failure only logs and leaves both unchanged.
        String txStr = txfdBrightness.getText();
        if (txStr != null && !txStr.equals("") && !txStr.endsWith(".")) {
            try {
                int txVal = Integer.parseInt(txStr);//autocast int to double
                sldBrightness.setValue(txVal);
                chartWindow.setBrightness(txVal / 100d); // value between 0 and 1
            } catch (NumberFormatException e) {
                sLog.error("invalid int entered for textField, not set to: " + txfdBrightness.getText());
            }
        }
        else {
            sLog.error("invalid int entered for TextField, not set to: " + txfdBrightness.getText() + "reset to original value " + sldBrightness.getValue());
            // `String.valueOf` on the slider's double gives text such as "42.0", not "42".
            txfdBrightness.textProperty().setValue(String.valueOf(sldBrightness.getValue()));
        }
    }

    // Handle contrast Slider and textField
    private void contrastTextFieldAndSliderHandlers() {
        // add textField and slider handlers for Contrast
        txfdContrast.setOnAction(actionEvent -> {
            updateContrastSliderFromTextField();
        });
        // Commits on focus loss as well as on Enter, like the brightness field.
        txfdContrast.focusedProperty().addListener((observableValue, aBoolean, t1) -> {
            if (!t1) {
                updateContrastSliderFromTextField();
            }
        });
        // Mirrors the brightness slider: the integer value is echoed to the field and value/100
        // goes to the chart contrast, so 80 becomes 0.8.
        sldContrast.valueProperty().addListener((observableValue, oldVal, newVal) -> {
            txfdContrast.textProperty().setValue(String.valueOf(newVal.intValue()));
            chartWindow.setContrast(newVal.intValue()/100d); // value between 0 and 1
        });
    }

    // update the contrast slider from the textField
    private void updateContrastSliderFromTextField() {
        // Same rules as the brightness update. Empty or trailing-"." text falls back to the slider
        // value, and a valid integer such as "60" sets the slider to 60 and the contrast to 0.6.
        String txStr = txfdContrast.getText();
        if (txStr != null && !txStr.equals("") && !txStr.endsWith(".")) {
            try {
                int txVal = Integer.parseInt(txStr);//autocast int to double
                sldContrast.setValue(txVal);
                chartWindow.setContrast(txVal / 100d); // value between 0 and 1
            } catch (NumberFormatException e) {
                sLog.error("invalid int entered for textField, not set to: " + txfdContrast.getText());
            }
        }
        else {
            sLog.error("invalid int entered for TextField, not set to: " + txfdContrast.getText() + "reset to original value " + sldContrast.getValue());
            txfdContrast.textProperty().setValue(String.valueOf(sldContrast.getValue()));
        }
    }

    /**
     * Builds a new signal from a folder of sound files. It stops if the user cancels the save
     * prompt or keeps the event tables; nothing changes if the folder chooser is cancelled.
     */
    @FXML
    public void onNewLTSA(ActionEvent actionEvent) {
        if (!showCLoseConfirmationDialog()) return; // user cancelled the action
        if (!offerToSaveAndRemoveAllEventTables()) return; // user kept the tables
        if (directoryChooser == null) {
            directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(resourceBundle.getString("select.directory.of.sound.files.to.create.new.ltsa"));
        }
        directoryChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_DIR));
        File selectedDir = directoryChooser.showDialog(myStage);

        if (selectedDir != null) {
            // Stores the parent of the chosen folder, so the next chooser opens one level above
            // it.
            prefs.put(LAST_DIR, selectedDir.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
            // build signal with rootPath
            Path rootPath = selectedDir.toPath();
            createSignal(rootPath);
        }
    }

    /**
     * Builds a signal by choosing a data folder and then a time range in the calendar dialog. An
     * empty calendar result returns without touching the current signal.
     */
    public void onNewLTSATemporal(ActionEvent actionEvent) {
        if (!showCLoseConfirmationDialog()) return; // user cancelled the action
        if (!offerToSaveAndRemoveAllEventTables()) return; // user kept the tables
        if (directoryChooser == null) {
            directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(resourceBundle.getString("select.data.directory"));
            directoryChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_DIR));
        }
        {
            try {
                File selectedDir = directoryChooser.showDialog(myStage);
                if (selectedDir == null) {
                    return;
                }
                CalendarController controller = CalendarController.getInstance();

                // The calendar controller is a shared instance, so data from an earlier use is
                // cleared before the new folder is loaded.
                controller.clearData();
                controller.setData(selectedDir.toPath());
                // show the calendar dialog
                CalendarDialog dialog = CalendarDialog.getInstance();
                Optional<SignalSource> calendarResult = dialog.showAndWait();
                if (calendarResult.isEmpty()) {
                    return;
                }
                // The calendar result becomes the current signal and is marked unsaved, so a later
                // close will offer to save it.
                signal = calendarResult.get();
                Path rootPath = signal.getCommonRootPath();
                signalModified = true;
            } catch (RuntimeException e) {
                throw new RuntimeException(e);
            }
        }

        // Reached only when a calendar signal was accepted; every earlier exit returns.
        showSignalInfoAndInputParamsDialogs();
    }

    /**
     * Opens a saved `.ravensignal` file. It is read off the FX thread, its root path is checked
     * and possibly relocated, and then the info and parameter dialogs run.
     */
    @FXML
    public void onOpenSignal(ActionEvent actionEvent) {
        if (!showCLoseConfirmationDialog()) return; // user cancelled the action
        if (!offerToSaveAndRemoveAllEventTables()) return; // user kept the tables
        if (openSignalFileChooser == null) {
            openSignalFileChooser = new FileChooser();
            openSignalFileChooser.setTitle(resourceBundle.getString("select.signal.source.file.to.create.ltsa"));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Raven Signal", "*.ravensignal");
            openSignalFileChooser.getExtensionFilters().add(extFilter);
        }
        openSignalFileChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_SIGNAL_DIR));
        File selectedFile = openSignalFileChooser.showOpenDialog(myStage);

        if (selectedFile != null && selectedFile.exists()) {
            prefs.put(LAST_SIGNAL_DIR, selectedFile.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
            Task<SignalSource> task = new Task<>() {
                @Override
                protected SignalSource call() throws Exception {
                    try {
                        return SignalSource.load(selectedFile.toPath());
                    } catch (Exception e) {
                        sLog.error("Error opening signal source file: " + selectedFile.toPath());
                        showErrorLater(selectedFile.toPath().toString(), "error.opening.signal", "an.error.occurred.when.opening.the.signal");
                        throw e; // the task fails: the signal shown before stays
                    }
                }
            };
            // The thread starts before `onSucceeded` is registered below. The success event is
            // delivered on the FX thread, which is still busy running this method, so the handler
            // is in place when it arrives.
            new Thread(task).start();
            ProgressDialog progressDialog = new ProgressDialog(task);
            DialogPane dp = progressDialog.getDialogPane();
            dp.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
            progressDialog.setTitle(resourceBundle.getString("opening.signal"));
            progressDialog.setHeaderText(MessageFormat.format(resourceBundle.getString("reading.file.information.0"), selectedFile.toPath()));
            progressDialog.show();

            // Replaces `signal` even if root path validation then fails; in that case the dialogs
            // are skipped and the flags are not changed.
            task.setOnSucceeded(workerStateEvent -> {
                signal = task.getValue();

                DirectoryChooser chooser = new DirectoryChooser();
                // Called with a root path that was not found. Answering YES lets the user pick the
                // real folder. Answering NO, or cancelling the chooser, returns null so no path is
                // set.
                SignalSource.RootPathCallback userCallback = path -> {
                    // tell the user the root path the signal source thinks it should be on doesn't exist
                    String question = MessageFormat.format(resourceBundle.getString("root.path.not.found"), path);
                    Optional<ButtonType> yesNo = RavenAlert.alert(Alert.AlertType.WARNING,
                            question,
                            ButtonType.YES, ButtonType.NO).showAndWait();
                    if (yesNo.isPresent() && yesNo.get().equals(ButtonType.YES)) {
                        // ask the user to specify the directory
                        chooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_DIR));
                        chooser.setTitle(resourceBundle.getString("root.path.select"));
                        File rootDir = chooser.showDialog(myStage);

                        return rootDir == null ? null : rootDir.toPath();
                    } else {
                        // return null to prevent path from being set if user selects "no"
                        return null;
                    }
                };

                // Only a validated root path counts as a freshly opened, unmodified signal and
                // goes on to the dialogs.
                if (SignalSource.validateRootPath(signal, userCallback)) {
                    signalModified = false;
                    showSignalInfoAndInputParamsDialogs();
                }
                // Closed only after the dialogs above return, since they wait for the user.
                progressDialog.close();
            });
        }
    }

    // The following function displays the signal information dialog and the LTSA input params dialog when a signal is opened
    private void showSignalInfoAndInputParamsDialogs() {
        // `SignalInfoDialog` shows the signal's files. On OK with no missing files, the parameter
        // dialog follows at once. Any other result ends the flow.
        SignalInfoDialog signalInfoDialog = new SignalInfoDialog(signal);
        Optional<ButtonType> result = signalInfoDialog.showAndWait();
        if (result.isPresent() && result.get().getButtonData() == ButtonData.OK_DONE) {
            if (signalInfoDialog.getNonExistFilesCount() > 0) {
                String warningMessage = resourceBundle.getString("ltsa.files.missing") + "\n\n";
                // Example message: 10 files found and 2 missing fill the summary's two
                // placeholders, in that order.
                String infoMessage = MessageFormat.format(resourceBundle.getString("file.summary"), signalInfoDialog.getExistFilesCount(), signalInfoDialog.getNonExistFilesCount());
                String combinedMessage = warningMessage + infoMessage;
                Optional<ButtonType> resultFilesMissing = RavenAlert.alert(Alert.AlertType.WARNING, combinedMessage, ButtonType.YES, ButtonType.NO).showAndWait();
                // YES continues with a signal rebuilt from only the existing files. NO stops
                // without generating, and `signal` keeps the missing files.
                if (resultFilesMissing.isPresent() && resultFilesMissing.get().getButtonData() == ButtonData.YES) {
                    // create a rebuilt signal without missing files
                    signal = SignalSource.getSignalSourceWithoutMissingFiles(signal);
                    displayInputParamsDialog();
                }
            } else {
                displayInputParamsDialog();
            }
        } else if (!result.isEmpty() && result.get().getButtonData() == ButtonData.CANCEL_CLOSE){
            // user hit cancel, do nothing
        }

    }

    /**
     * Opens a `.ravenltsa` file. `chartWindow.loadLTSA` both shows the stored LTSA and returns its
     * signal, which becomes `signal`.
     */
    public void onOpenLTSA(ActionEvent actionEvent) {
        if (!showCLoseConfirmationDialog()) return; // user cancelled the action
        if (!offerToSaveAndRemoveAllEventTables()) return; // user kept the tables
        if (openLTSAFileChooser == null) {
            openLTSAFileChooser = new FileChooser();
            openLTSAFileChooser.setTitle(resourceBundle.getString("select.signal.ltsa.file.to.open"));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Raven LTSA", "*.ravenltsa");
            openLTSAFileChooser.getExtensionFilters().add(extFilter);
        }
        openLTSAFileChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_LTSA_DIR));
        File selectedFile = openLTSAFileChooser.showOpenDialog(myStage);

        if (selectedFile != null && selectedFile.exists()) {
            prefs.put(LAST_LTSA_DIR, selectedFile.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
            Task<SignalSource> task = new Task<>() {
                @Override
                protected SignalSource call() throws Exception {
                    SignalSource signal;
                    try {
                        signal = chartWindow.loadLTSA(selectedFile.toPath());
                    } catch (Exception e) {
                        sLog.error("Error opening LTSA file {}: {}", selectedFile.toPath(), e.getMessage());
                        showErrorLater(selectedFile.toPath().toString() + "\n" + e.getClass(), "error.opening.ltsa.file", "an.error.occurred.when.opening.the.ltsa.file");
                        throw e; // the task fails: the LTSA and signal shown before stay
                    }
                    return signal;
                }
            };

            ProgressDialog progressDialog = new ProgressDialog(task);
            progressDialog.setTitle(resourceBundle.getString("opening.ltsa"));
            progressDialog.setHeaderText(MessageFormat.format(resourceBundle.getString("reading.file.information.0"), selectedFile.toPath()));
            DialogPane dp = progressDialog.getDialogPane();
            dp.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
            progressDialog.show();

            // Registered before the thread starts. On success the side panels and date picker are
            // refreshed, and both flags are cleared because the content matches the file.
            task.setOnSucceeded(workerStateEvent -> {
                signal = task.getValue();
                progressDialog.close();
                signalInfoPanel.updateValues(signal);
                updateLTSAInputParamsPane();
                ltsaModified = false;
                signalModified = false;
                updateDatePicker();
            });
            new Thread(task).start();
        }
    }

    // The following local function displays the LTSA input parameters dialog and generate the LTSA of the signal;
    private void displayInputParamsDialog() {
        // Asks only for LTSA parameters for the current `signal` and then generates. The signal
        // flag is left as it was, and the date picker is not updated here.
        LtsaInputDialog ltsaInputDialog = new LtsaInputDialog();

        Optional<ButtonType> result = ltsaInputDialog.showAndWait();
        if (!result.isEmpty() && result.get().getButtonData() == ButtonData.OK_DONE) {
            // Cloned so the chart keeps its own parameter object, separate from the one the
            // dialog's controller holds.
            LtsaParams params = ltsaInputDialog.getParamsController().getLtsaParams().clone();
            chartWindow.setLtsaParams(params);
            sLog.debug("LTSA params dft before generating: " + params.getDftSize());

            // Generation may adjust the parameters; that is why the logs read the DFT size before
            // and after, and why the labels are read back from the chart.
            chartWindow.setSignalSourceAndGenerateLTSA(signal);
            sLog.debug("LTSA params dft after generating: " + chartWindow.getLtsaParams().getDftSize());
            updateLTSAInputParamsPane();
            signalInfoPanel.updateValues(signal);
            ltsaModified = true;
        }
    }

    @FXML
    public void onSaveSignal(ActionEvent actionEvent) {
        saveSignal();
    }

    /**
     * Writes `signal` to a chosen `.ravensignal` file. Nothing happens when there is no signal or
     * it has no files.
     */
    private void saveSignal() {
        if (signal == null || signal.getFileList().isEmpty()) {
            sLog.error("No signal to save");
            return;
        }
        if (saveSignalChooser == null) {
            saveSignalChooser = new FileChooser();
            saveSignalChooser.setTitle(resourceBundle.getString("select.location.to.save.the.signal.file"));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Raven Signal", "*.ravensignal");
            saveSignalChooser.getExtensionFilters().add(extFilter);
        }
        saveSignalChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_SIGNAL_DIR));
        saveSignalChooser.setInitialFileName("signal.ravensignal");
        File file = saveSignalChooser.showSaveDialog(myStage);
        if (file != null) {
            prefs.put(LAST_SIGNAL_DIR, file.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for later return
            try {
                signal.save(file.toPath());
                // The flag is cleared only after a successful write. If the chooser is cancelled
                // or writing fails, it stays true, and `showCLoseConfirmationDialog` then refuses
                // to close.
                signalModified = false;
                Notifications.create()
                        .title(resourceBundle.getString("signal.saved"))
                        .text(MessageFormat.format(resourceBundle.getString("the.signal.has.been.saved.successfully.to.0"), file.toPath()))
                        .position(Pos.TOP_LEFT)
                        .showInformation();
            } catch (IOException e) {
                Alert alert = RavenAlert.error(e.getLocalizedMessage(), resourceBundle.getString("error.dialog"));
                alert.setHeaderText(resourceBundle.getString("failed.to.save.signal"));
                alert.showAndWait();

            }
        }
    }

    /**
     * Menu entry; the task that `saveLTSA` returns is not needed here.
     */
    @FXML
    public void onSaveLTSA(ActionEvent actionEvent) {
        sLog.info("onSaveLTSA called");
        saveLTSA();
    }

    /**
     * Returns null when the chooser is cancelled, or else the started save task.
     * `showCLoseConfirmationDialog` uses that task to wait for the write.
     */
    private Task<Void> saveLTSA() {
        if (saveLTSAChooser == null) {
            saveLTSAChooser = new FileChooser();
            saveLTSAChooser.setTitle(resourceBundle.getString("select.location.to.save.the.ltsa"));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Raven LTSA File", "*.ravenltsa");
            saveLTSAChooser.getExtensionFilters().add(extFilter);
        }
        saveLTSAChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_LTSA_DIR));
        saveLTSAChooser.setInitialFileName("ltsa.ravenltsa");
        File loc = saveLTSAChooser.showSaveDialog(myStage);
        if (loc == null) return null;
        prefs.put(LAST_LTSA_DIR, loc.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
        // `saveLTSA` runs on the worker thread, so an error alert has to go through
        // `showErrorLater`.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    chartWindow.saveLTSA(loc.toPath());
                } catch (IOException e) {
                    showErrorLater(e.getLocalizedMessage(), "error.dialog", "failed.to.save.ltsa");
                    throw e; // the task fails and no success is reported
                }
                return null;
            }
        };
        // Runs only on success, so a failed write leaves `ltsaModified` true.
        task.setOnSucceeded(workerStateEvent -> {
            ltsaModified = false;
            Notifications.create()
                    .title(resourceBundle.getString("ltsa.saved"))
                    .text(MessageFormat.format(resourceBundle.getString("the.ltsa.file.has.been.saved.successfully.to.0"), loc.toPath()))
                    .position(Pos.TOP_LEFT)
                    .showInformation();
        });

        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(resourceBundle.getString("saving.ltsa"));
        progressDialog.setHeaderText(MessageFormat.format(resourceBundle.getString("writing.file.information.0"), loc.toPath().toAbsolutePath()));
        DialogPane dp = progressDialog.getDialogPane();
        dp.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDialog.show();
        // Started after `onSucceeded` is set, so the handler cannot miss the result.
        new Thread(task).start();
        return task;
    }


    public void onExportLTSAToCSV(ActionEvent actionEvent) {
        sLog.info("Export to CSV File menu");
        exportLTSAToCSV();
    }


    /**
     * Same chooser, task and progress pattern as `saveLTSA`. Exporting does not change
     * `ltsaModified`.
     */
    private void exportLTSAToCSV() {
        if (exportLTSAToCSVChooser == null) {
            exportLTSAToCSVChooser = new FileChooser();
            exportLTSAToCSVChooser.setTitle(resourceBundle.getString("selection.location.to.export.the.ltsa.to.csv"));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Comma Separated Value", "*.csv");
            exportLTSAToCSVChooser.getExtensionFilters().add(extFilter);
        }
        exportLTSAToCSVChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_CSV_DIR));
        exportLTSAToCSVChooser.setInitialFileName("ltsa.csv");
        File loc = exportLTSAToCSVChooser.showSaveDialog(myStage);
        if (loc == null) return;
        prefs.put(LAST_CSV_DIR, loc.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    chartWindow.exportLTSAToCSV(loc.toPath());
                } catch (IOException e) {
                    showErrorLater(e.getLocalizedMessage(), "error.dialog", "failed.to.export.ltsa.to.csv");
                    throw e; // the task fails and no success is reported
                }
                return null;
            }
        };

        // Only the notification runs on success; on failure the task's own error alert is shown
        // instead.
        task.setOnSucceeded(workerStateEvent -> Notifications.create()
                .title(resourceBundle.getString("ltsa.exported"))
                .text(MessageFormat.format(resourceBundle.getString("ltsa.was.successfully.exported.to.csv.at.0"), loc.toPath()))
                .position(Pos.TOP_LEFT)
                .showInformation());

        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(resourceBundle.getString("exporting.ltsa.to.csv"));
        progressDialog.setHeaderText(MessageFormat.format(resourceBundle.getString("writing.file.information.0"), loc.toPath().toAbsolutePath()));
        DialogPane dp = progressDialog.getDialogPane();
        dp.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDialog.show();
        new Thread(task).start();
    }

    public void onExportLTSAToPng(ActionEvent actionEvent) {
        sLog.info("Export to PNG File menu");
        exportLTSAToPNG();
    }

    /**
     * Writes the chart to a PNG file in the background, following the CSV export pattern, and
     * leaves the modified flags untouched.
     */
    private void exportLTSAToPNG() {
        if (exportLTSAToPNGChooser == null) {
            exportLTSAToPNGChooser = new FileChooser();
            exportLTSAToPNGChooser.setTitle(resourceBundle.getString("select.location.to.export.the.ltsa.to.png.image.to"));
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PNG", "*.png");
            exportLTSAToPNGChooser.getExtensionFilters().add(extFilter);
        }
        exportLTSAToPNGChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_PNG_DIR));
        exportLTSAToPNGChooser.setInitialFileName("ltsa.png");
        File loc = exportLTSAToPNGChooser.showSaveDialog(myStage);
        if (loc == null) return;
        prefs.put(LAST_PNG_DIR, loc.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    chartWindow.exportLTSAToPNG(loc.toPath());
                } catch (IOException e) {
                    showErrorLater(e.getLocalizedMessage(), "error.dialog", "failed.to.export.ltsa.to.png.image");
                    throw e; // the task fails and no success is reported
                }
                return null;
            }
        };

        task.setOnSucceeded(workerStateEvent -> Notifications.create()
                .title(resourceBundle.getString("ltsa.exported"))
                .text(MessageFormat.format(resourceBundle.getString("ltsa.successfully.exported.to.png.image.file.at.0"), loc.toPath()))
                .position(Pos.TOP_LEFT)
                .showInformation());

        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(resourceBundle.getString("exporting.ltsa.to.png"));
        progressDialog.setHeaderText(MessageFormat.format(resourceBundle.getString("writing.file.information.0"), loc.toPath().toAbsolutePath()));
        DialogPane dp = progressDialog.getDialogPane();
        dp.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDialog.show();
        new Thread(task).start();
    }

    /**
     * Saves only the current table, and only if it has at least one selection; otherwise it just
     * logs. The suggested file name is the table name plus `.raventable`, so a table named "Table
     * 1" is offered as "Table 1.raventable".
     */
    public void onSaveTableAction(ActionEvent actionEvent) {
        if (eventTabPaneController == null || eventTabPaneController.getCurrentTable() == null || eventTabPaneController.getCurrentTable().getSelectionList().isEmpty()) {
            sLog.error("No item in the table to save");
            return;
        }
        if (saveTableChooser == null) {
            saveTableChooser = new FileChooser();
            saveTableChooser.setTitle(resourceBundle.getString("select.location.to.save.the.event.table"));
            saveTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);

        }
        saveTableChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_TABLE_DIR));

        String initFileName = eventTabPaneController.getCurrentTable().getName();
        saveTableChooser.setInitialFileName(initFileName + ".raventable");
        File file = saveTableChooser.showSaveDialog(myStage);

        if (file != null) {
            prefs.put(LAST_TABLE_DIR, file.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
            try {

                eventTabPaneController.saveTable(file, eventTabPaneController.getCurrentTable());
                Notifications.create()
                        .title(resourceBundle.getString("event.table.saved"))
                        .text(MessageFormat.format(resourceBundle.getString("the.active.event.table.has.been.saved.successfully.to.0"), file.toPath()))
                        .position(Pos.TOP_LEFT)
                        .showInformation();

            } catch (IOException e) {

                Alert alert = RavenAlert.error(e.getLocalizedMessage(), resourceBundle.getString("error.dialog"));
                alert.setHeaderText(resourceBundle.getString("failed.to.save.event.table"));
                alert.showAndWait();
            }

        }
    }

    public void onSaveTableAsAction(ActionEvent actionEvent) {
    }

    @FXML
    protected void onPreferences() {
        PreferenceDialog.getInstance().showAndWait();
    }

    @FXML
    protected void onCheckUpdates() {
        Application.checkForUpdates(false);
    }

    @FXML
    protected void onLanguage(){
        Application.getLanguageManager().doSelectionDialog();
    }

    /**
     * Needs both the table pane and a loaded signal. An `IOException` while opening is rethrown
     * unchecked.
     */
    public void onOpenTableAction(ActionEvent actionEvent) {
        if (eventTabPaneController == null || signal == null) {
            sLog.error("EventTableTabController is null or signal is null");
            return;
        }
        if (openTableChooser == null) {
            openTableChooser = new FileChooser();
            openTableChooser.setTitle(resourceBundle.getString("select.event.table.file.to.open"));
            openTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);
        }
        openTableChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_TABLE_DIR));
        File file = openTableChooser.showOpenDialog(myStage);
        if (file != null && file.exists()) {
            prefs.put(LAST_TABLE_DIR, file.toPath().getParent().toFile().getAbsolutePath()); // save the parent directory for return
            try {
                eventTabPaneController.openTable(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // local functions

    // The following local function displays the signal and LTSA input parameters dialog
    private Optional<ButtonType> displaySignalAndParamDialog() {

        // A new combined dialog is made for each call and kept in `ltsaSignalAndInputDialog`. It
        // starts from the current `signal`, and its result is returned unchanged; an empty result
        // means the window was closed.
        ltsaSignalAndInputDialog = new LtsaSignalAndInputDialog();
        ltsaSignalAndInputDialog.getSignalController().setSignalSource(signal);
        Optional<ButtonType> result = ltsaSignalAndInputDialog.showAndWait();


        if (!result.isEmpty() && result.get().getButtonData() == ButtonData.OK_DONE) {
            sLog.info("LTSA input dialog OK clicked");
            sLog.info("Pad Gap: " + signal.isPadGaps());
        }
        else if (result.isEmpty() || result.get().getButtonData() == ButtonData.CANCEL_CLOSE){
            sLog.info("LTSA input dialog Cancel clicked or closed");
            // do nothing, go back to the root pane without generating LTSA
        }
        return result;
    }

    /**
     * Checked `IOException`s are turned into unchecked ones. A failed FXML load is already handled
     * inside `showWave_SpectrogramView`.
     */
    public void onGramAction(ActionEvent actionEvent) {
        try {
            showWave_SpectrogramView();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // initialize LtsaChartWindow and the event table controller
    private void initChart() {
        // Builds the chart, then links it with the event table pane in both directions. Selections
        // made on the chart reach the table controller, and activations coming back reach the
        // first chart's selection area. If the table FXML fails to load, the error is only logged,
        // `eventTabPaneController` may stay null, and the scrollbars are still added.
        chartWindow = new LTSAChartWindow();
        chartPane.setCenter(chartWindow.getSignalPane());

        try {
            // Uses the default locale that `initialize` has just set to the active one.
            ResourceBundle resources = ResourceBundle.getBundle("raven-core", Locale.getDefault());
            URL fxml = EventTabPaneController.getFXML();
            ComponentProvider<EventTabPaneController> provider = new ComponentProvider<>(fxml, resources);
            eventTabPaneController = provider.getController(); // Selection Controller

            splitPaneV.getItems().add(provider.getRoot()); // add GUI to the bottom of SplitPaneV

            // `postInit` runs before the controller is registered as a listener or set as
            // selection controller.
            eventTabPaneController.postInit(chartWindow);
            chartWindow.addSelectionListener(eventTabPaneController); // add the controller as a listener to the LTSA chart selection object

            // add each chart's selection area as a selection listener
            SelectionRegion area = chartWindow.getSignalCharts().get(0).getChart().getSelectionArea();
            chartWindow.addSelectionListener(new ActiveSelectionListener() {
                public void selectionDefinitionChanged(EventDefinition def) { area.selectionDefinitionChanged(def); }
                public void selectionActivated(EventDefinition def) { area.selectionActivated(def); }
                public SelectionDisplayHandler getParentWindow() { return chartWindow; }
            });

            // Completes the back link, so the chart can reach the table controller.
            chartWindow.setSelectionController(eventTabPaneController);

        } catch (IOException e) { // handle eventTableController catch block
            sLog.error("Error initializing selection table. {}", e.getMessage());
        }

        gridPaneH.add(chartWindow.getHorizontalScrollbar(), 0, 0);
        gridPaneV.add(chartWindow.getVerticalScrollbar(), 0, 0);

    }

    // Create Signal Source from a path
    private void createSignal(Path rootPath) {
        // Builds a signal from all files under `rootPath` in a background task. On success it
        // opens `setupLTSA`; no success handler exists for failure.
        Task<SignalSourceResult> task = SignalSourceBuilder.taskForPath(rootPath, null, false);
        // set ProgressDialog to display progress
        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(resourceBundle.getString("building.signal"));
        progressDialog.setHeaderText(MessageFormat.format(resourceBundle.getString("reading.file.information.0"), rootPath.toAbsolutePath()));
        progressDialog.show();

        // `task.get()` returns at once here because the task has already succeeded, so the `catch`
        // is there only for its checked exceptions.
        task.setOnSucceeded(workerStateEvent -> {
            try {
                signal = task.get().signal();
                signal.getCommonRootPath();
                // A built signal exists only in memory until it is saved, so it counts as
                // modified.
                signalModified = true;
                setupLTSA();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
        new Thread(task).start();
    }

    // The following method is to display the dialogs to set up a LTSA: LtsaSignalAndInputDialog
    private void setupLTSA() {
        // Shows the combined signal and parameter dialog. On OK it generates the LTSA from a clone
        // of the chosen parameters, refreshes every side display and marks the LTSA unsaved. Any
        // other result leaves the chart as it was.
        Optional<ButtonType> result = displaySignalAndParamDialog();
        if (!result.isEmpty() && result.get().getButtonData() == ButtonData.OK_DONE) {
            LtsaParams params = ltsaSignalAndInputDialog.getLtsaParams().clone();
            chartWindow.setLtsaParams(params);
            sLog.debug("LTSA params dft before generating: " + params.getDftSize());
            chartWindow.setSignalSourceAndGenerateLTSA(signal);
            sLog.debug("LTSA params dft after generating: " + params.getDftSize());
            updateLTSAInputParamsPane();
            signalInfoPanel.updateValues(signal);
            ltsaModified = true;
            updateDatePicker();
        }
    }


    /**
     * Limits the picker to the signal's first and last days and shows the first. Each call also
     * adds a listener, so a picked day zooms the chart to a 30 minute window at that day.
     */
    private void updateDatePicker() {
        if (signal != null) {
            // Days are computed in UTC ("Z"). For example, a signal starting at 22:00 UTC and
            // lasting 5 hours ends at 03:00 UTC the next day, so both days can be picked.
            LocalDate start = signal.getReferenceTime().atZone(ZoneId.of("Z")).toLocalDate();
            LocalDate end = signal.getReferenceTime().plus(signal.getDurationComposite()).atZone(ZoneId.of("Z")).toLocalDate();
            sLog.info("Limiting input from {} to {}", start, end);
            datePick.setValue(start);
            FXUtils.restrictDatePicker(datePick, start, end);

            datePick.valueProperty().addListener((observableValue, o, t1) -> {
                sLog.info("date pick change {}", t1);
                chartWindow.zoomToLocation(t1, Duration.ofMinutes(30));
            });

        }
    }

    /**
     * Opens the wave/spectrogram stage for the span of the active selection. The stage is built
     * once and reused; it is shown even when no signal is loaded or the sub-signal is null.
     */
    public void showWave_SpectrogramView() throws IOException {
        if (stgSpectrogram == null) {
            stgSpectrogram = new Stage();
            stgSpectrogram.setTitle(resourceBundle.getString("wave.spectrogram.view"));
            try {
                loadWaveViewControl(stgSpectrogram);
            } catch (IOException e) {
                sLog.error("Failed to WaveViewControl: {}", e.getMessage());
                // Resetting to null lets the next call try the load again, instead of showing an
                // empty stage.
                stgSpectrogram = null;
                return;
            }
            stgSpectrogram.initModality(Modality.NONE);
        }
        boolean success = false;
        if (signal != null) {
            EventDefinition selection = chartWindow.getActiveSelection();
            if (selection != null) {
                // Selection times are converted against the signal's reference time. The resulting
                // instants cut the sub-signal that the wave view receives.
                Instant startInstant = ParseUtils.convertToInstant(signal.getReferenceTime(), selection.getMinTime());
                sLog.info("selection start time instant: {}", startInstant.toString());
                Instant endInstant = ParseUtils.convertToInstant(signal.getReferenceTime(), selection.getMaxTime());
                sLog.info("selection end time instant: {}", endInstant.toString());
                SignalSource waveSigSrc = SignalSource.getSubSignalOfTime(signal, startInstant, endInstant);


                if (waveSigSrc != null) {

                    waveViewController.setSignalSourceView(waveSigSrc, selection);
                    success = true;
                }
            } else {
                sLog.info("No active selection to display spectrogram with");
                // Signals the user that a selection is needed. The stage below still opens with
                // whatever it showed before.
                Alert alert = RavenAlert.info(resourceBundle.getString("need.active.selection"), resourceBundle.getString("information.dialog"));
                alert.setHeaderText(resourceBundle.getString("no.active.selection"));
                alert.showAndWait();
            }
        }

        stgSpectrogram.show();

    }

    /**
     * Loads the wave view FXML into `stage` with the shared stylesheet and a minimum size of 1300
     * × 950. It keeps the controller for later `setSignalSourceView` calls.
     */
    private void loadWaveViewControl(Stage stage) throws IOException {

        FXMLLoader fxmlLoader = WaveViewController.getFxmlLoader();
        Parent parent = fxmlLoader.load();
        Scene scene = new Scene(parent);
        scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        stage.setMinWidth(1300);
        stage.setMinHeight(950);
        stage.setScene(scene);
        waveViewController = fxmlLoader.getController();
        waveViewController.initializeAccelerators(stage);
        waveViewController.setStage(stage);
    }

    // Interface

    public void setStage(Stage myStage) {
        // Must be called before the accelerator runnable from `initialize` runs, and before any
        // chooser or dialog needs an owner.
        this.myStage = myStage;
    }

    /**
     * Setting the field to null means the next request builds a new stage and wave view.
     */
    public void closeSpectrogramStage() {
        if (stgSpectrogram != null) {
            stgSpectrogram.close();
            stgSpectrogram = null;
        }
    }

    /**
     * Exits at once without asking; callers such as `onQuit` must confirm first. `System.exit(0)`
     * ends the JVM even if other non-daemon threads are running.
     */
    public void closeAndExit() {
        sLog.info("Close and Quit from the LTSA controller");
        sLog.info("closing app with LTSA and signal modified: " + ltsaModified + "; " + signalModified);
        closeSpectrogramStage();
        myStage.close(); // release the resources
        myStage = null;
        Platform.exit();
        System.exit(0);
    }

    /**
     * Quits only after three checks. The save prompt must allow it, the LTSA event tables must be
     * released, and then the wave view tables must be released too. The `||` skips the wave view
     * offer when the LTSA tables were kept.
     */
    @FXML
    public void onQuit(ActionEvent actionEvent) {
        if (!showCLoseConfirmationDialog()) return; // user cancelled the action
        if (!offerToSaveAndRemoveAllEventTables() || !saveAndClearWaveViewSelections()) {
            sLog.info("user canceled save and clear selections, don't exit app");
            return; // User canceled saving event tables, and the waveview event tables, don't close the app.
        }
        closeAndExit();
    }

    /**
     * Fits both axes to the full data.
     */
    public void onFitAllAction(ActionEvent actionEvent) {
       chartWindow.zoomAllX();
       chartWindow.zoomAllY();
    }

    public void onZoomAllH(ActionEvent actionEvent) {
        chartWindow.zoomAllX();
    }

    public void onZoomAllV(ActionEvent actionEvent) {
        chartWindow.zoomAllY();
    }

    /**
     * Horizontal zoom in, factor 1.2. The in and out factors are not reciprocals: 1.2 × 0.8 =
     * 0.96.
     */
    public void onZoomInH(ActionEvent actionEvent) {
        chartWindow.zoomX(1.2);
    }

    public void onZoomOutH(ActionEvent actionEvent) {
        // Horizontal zoom out, factor 0.8.
        chartWindow.zoomX(.8 );
    }

    public void onZoomInV(ActionEvent actionEvent) {
        // Vertical zoom in, with the same 1.2 factor as horizontal.
        chartWindow.zoomY(1.2);
    }

    public void onZoomOutV(ActionEvent actionEvent) {
        // Vertical zoom out, factor 0.8.
        chartWindow.zoomY(.8);
    }

    /**
     * Hands the stage to the chart so it can install its own accelerators.
     */
    public void initializeAccelerators(Stage stage) {
        chartWindow.initializeAccelerators(stage);
    }

    /**
     * Copies the chart's current LTSA parameters into the side labels. Reading them from the chart
     * shows any values that generation adjusted.
     */
    private void updateLTSAInputParamsPane() {
        if (chartWindow == null) {
            sLog.info("chartWindow is null, can't update LTSA input params display");
            return;
        }
        LtsaParams params = chartWindow.getLtsaParams();
        labelTimeResol.setText(String.valueOf(params.getTimeResolution()));
        labelFreqResol.setText(String.valueOf(params.getFrequencyResolution()));
        // Chooses the axis label text: hybrid millidecades or linear.
        if (params.isHybridMilliDecades()){
            labelAxis.setText(resourceBundle.getString("hybrid.millidecades"));
        }
        else{
            labelAxis.setText(resourceBundle.getString("linear"));
        }
        if (chartWindow != null && chartWindow.getLtsaParams() != null) {
            labelWindowType.setText(chartWindow.getLtsaParams().getWindow().getValue());
            labelWindowSize.setText(String.valueOf(chartWindow.getLtsaParams().getWindowSize()));
            labelDftSize.setText(String.valueOf(chartWindow.getLtsaParams().getDftSize()));
            labelHopSize.setText(String.valueOf(chartWindow.getLtsaParams().getHopSize()));
            labelAvePerFrame.setText(String.valueOf(params.getNumAverages()));
            sLog.debug("getNumAverage: " + params.getNumAverages());
            // The frame count comes from the chart itself, not from the parameters.
            labelTotalFrames.setText(String.valueOf(chartWindow.getTotalFrames()));
            sLog.debug("getTotalFrames: " + chartWindow.getTotalFrames());
            labelBins.setText(String.valueOf(chartWindow.getLtsaParams().getBins()));
        }




    }

    /** Shows an error alert from a task's thread: the FX thread makes the window, as it alone may. */
    private void showErrorLater(String content, String titleKey, String headerKey) {
        // Takes resource keys for title and header but ready-made text for the content; the keys
        // are looked up only when the runnable runs.
        Platform.runLater(() -> {
            Alert alert = RavenAlert.error(content, resourceBundle.getString(titleKey));
            alert.setHeaderText(resourceBundle.getString(headerKey));
            alert.showAndWait();
        });
    }

    /**
     * Returns true when there is no table pane to ask about. Otherwise the answer comes from the
     * table controller, and false tells the caller to abort.
     */
    protected boolean offerToSaveAndRemoveAllEventTables() {
        if (chartWindow == null || eventTabPaneController == null) return true;
        // The view name is passed to the controller's prompt.
        return eventTabPaneController.OfferToSaveAndCloseAllTabs(resourceBundle.getString("ltsa.view"));
    }

    /**
     * Returns true when nothing is unsaved. Otherwise it asks Yes/No/Cancel with a question that
     * names what is unsaved. No returns true, and Cancel or any other result returns false. Yes
     * saves first and returns true only if every unsaved item was written.
     */
    protected boolean showCLoseConfirmationDialog() {
        boolean closeAllowed = false;
        String question = "";
        if (ltsaModified && signalModified) {
            question = resourceBundle.getString("would.you.like.to.save.the.ltsa.and.the.signal");
        }
        else if (ltsaModified) {
            question = resourceBundle.getString("would.you.like.to.save.the.ltsa");
        }
        else if (signalModified) {
            question = resourceBundle.getString("would.you.like.to.save.the.signal");
        }
        else return true; // no modifications so no need to ask for closing
        ButtonType yes = new ButtonType(resourceBundle.getString("yes"));
        ButtonType no = new ButtonType(resourceBundle.getString("no"));
        ButtonType cancel = new ButtonType(resourceBundle.getString("cancel"));

        Alert alert = RavenAlert.confirmation(null, resourceBundle.getString("confirmation.dialog"));
        alert.setHeaderText(question);
        alert.getButtonTypes().setAll(yes, no, cancel);
        alert.showAndWait();

        ButtonType result = alert.getResult();

        if (result == yes) {
            //The file was not saved, so prompt user to save before closing
            sLog.info("User clicked Yes on Close Confirmation Dialog, proceed to saving process");
            // A modified LTSA is saved first. A null task means the chooser was cancelled, so the
            // caller must not proceed.
            Task<Void> saving = ltsaModified ? saveLTSA() : null;
            if (ltsaModified && saving == null) return false; // no location chosen, nothing saved
            if (saving != null) { // the caller closes, exits or replaces the LTSA: only once it is written
                // A nested event loop blocks this call while the FX thread keeps drawing the
                // progress dialog. The task's state updates reach the FX thread only once that
                // loop runs, after this listener is attached, so the exit on `running` turning
                // false cannot be missed.
                saving.runningProperty().addListener((o, was, running) -> {
                    if (!running) Platform.exitNestedEventLoop(saving, null);
                });
                Platform.enterNestedEventLoop(saving);
                // A failed or cancelled save keeps the old content; the LTSA counts as written
                // only on `SUCCEEDED`.
                if (saving.getState() != Worker.State.SUCCEEDED) return false;
            }
            // `saveSignal` clears `signalModified` only on success. If the user cancels or the
            // write fails, the flag stays true and this returns false, even when the LTSA was
            // saved; for example, LTSA saved but signal chooser cancelled gives false.
            if (signalModified) saveSignal();
            closeAllowed = !signalModified;
        } else if (result == no) {
            // User chose to close without saving
            sLog.info("User clicked No on Close Confirmation Dialog, proceed to close app without saving");
            closeAllowed = true;
        } else if (result == cancel) { // result is Cancel button selected
            closeAllowed = false;
            sLog.info("User clicked Cancel on the Close Confirmation Dialog, do nothing, e.g., don't close the app");
        }


        return closeAllowed;
    }

    protected boolean saveAndClearWaveViewSelections() {
        // True when the wave view was never opened; otherwise the wave view's own tables decide.
        return waveViewController != null ? waveViewController.offerToSaveAndRemoveAllEventTables() : true;
    }
}
