/*
 * Controller for a JavaFX window that shows one loaded signal as a waveform chart above a
 * spectrogram chart, with an event-table tab pane beside them in a split pane. initialize builds
 * both charts through a SignalChartWindow bound to the inherited signal source property, then
 * wires the toolbar and menu actions, playback-rate, brightness and contrast fields, sliders and
 * the color-map box. The load paths (openFile, openSignalFile, openSignal, runSignalTask,
 * setSignalSourceView) end by setting that property, and most first offer to save and close the
 * open event tables. initializeAccelerators and setStage must run after initialize, because they
 * use the injected controls, swin and the event-table controller. Last-used directories, the color
 * map name and color-bar visibility are kept in private preferences across sessions.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.AudioFileUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.chart.BaseChart;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.ColorMap;
import edu.nornedor.raven.core.colormap.ColorMapID;
import edu.nornedor.raven.core.colormap.ColorMapListCell;
import edu.nornedor.raven.core.colormap.ColorMapProvider;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.data.SpectrumCalibration;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.gram.GramParamsController;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.ui.RavenToggleAction;
import edu.nornedor.raven.core.ui.StatusMonitor;
import edu.nornedor.raven.core.ui.TextFieldUtils;
import edu.nornedor.raven.core.utils.ParseUtils;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.ProgressDialog;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.coreui.CoreUiFree;
import org.kordamp.ikonli.fontawesome5.FontAwesomeRegular;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window controller layered on SignalViewController, which supplies coreBundle,
 * signalSourceProperty() and getSignalSource(); nearly every handler here delegates to swin or to
 * eventTabPaneController.
 */
public class WaveViewController extends SignalViewController {
    private static final Logger LOG  = LoggerFactory.getLogger(WaveViewController.class);

    /**
     * Receives swin's signal pane in its center; its preferred size is bound to mainPane in
     * initialize so the charts take up the free space.
     */
    @FXML private BorderPane     chartPane;
    @FXML private BorderPane     mainPane;
    @FXML private Button         btnPlay;
    @FXML private Button         btnStop;
    @FXML private Button         btnHPlus;
    @FXML private Button         btnHMinus;
    @FXML private Button         btnHZoomAll;
    @FXML private Button         btnVPlus;
    @FXML private Button         btnVMinus;
    @FXML private Button         btnVZoomAll;
    /**
     * Each grid holds one of swin's scrollbars in cell (0,0), horizontal and vertical
     * respectively.
     */
    @FXML private GridPane       gridPaneH;
    @FXML private GridPane       gridPaneV;
    /**
     * Kept in sync with txfdBrightness and txfdContrast; a value v is applied to swin as v/100, so
     * 75 becomes 0.75.
     */
    @FXML private Slider         sliderBrightness;
    @FXML private Slider         sliderContrast;
    @FXML private SplitPane      splitPane;
    @FXML private Region         regionToolbar;
    /**
     * Filtered in initBrightnessAndContrast to whole numbers from 0 to 100 and committed on Enter
     * or on focus loss.
     */
    @FXML private TextField      txfdBrightness;
    @FXML private TextField      txfdContrast;
    /**
     * Playback rate field, filtered to positive decimals and shown with two decimals through df2.
     */
    @FXML private TextField      txfdRate;
    @FXML private ComboBox<ColorMap> cboxColor; //chooses and display current colormap

    @FXML private ToolBar        toolBar;
    @FXML private Menu           menuFile;
    @FXML private Menu           menuExportImage; //sub menu for exporting image, whose items are under menuFile
    @FXML private Menu           menuView;
    @FXML private Menu           menuNavigate;
    @FXML private Label          lblXAxisName;
    @FXML private Label          lblXAxisValue;
    @FXML private Label          lblYAxisName;
    @FXML private Label          lblYAxisValue;
    @FXML private Label          lblFile;
    @FXML private Separator      separatorView;
    @FXML private Separator      separatorNavigate;
    @FXML private HBox           boxBottom;

    private final static String Y_UNITS_SAMPLE = "Sample Units";
    private final static String Y_UNITS_FREQ = "(kHz)";
    /**
     * Static and not final: initialize overwrites both labels from the resource bundle before the
     * charts are created, so every instance shares whatever was loaded last.
     */
    private static String Y_Axis_Label_AMPLITUDE = "Amplitude";
    private static String Y_Axis_Label_FREQUENCY = "Frequency";

    /**
     * Holds the charts, sound player, selection manager, scrollbars and color settings; null until
     * initialize runs.
     */
    private SignalChartWindow swin;
    private EventTabPaneController eventTabPaneController;
    /**
     * Set only by setStage; onClose, onPanModeAction and the file choosers use it as their owner
     * window or scene.
     */
    private Stage myStage;
    /**
     * Created on the first showGramParams call and reused afterwards, together with
     * gramParamsController.
     */
    private Stage stgGramParams;
    private GramParamsController gramParamsController;
    /**
     * Both charts come from swin in initialize; the mouse handlers, pan mode and showGramParams
     * read them.
     */
    private GramChart gramChart;
    private WaveChart waveChart;
    /**
     * Toggle actions are kept as fields because other code reads their state later: the color-map
     * handler checks invertAction, and initialize restores colorBarAction from its preference.
     */
    private RavenToggleAction invertAction;
    private RavenToggleAction colorBarAction;
    private RavenToggleAction annotationModeAction;
    private RavenToggleAction panModeAction;

    /**
     * The table choosers and exportImageChooser are created lazily on first use; both image
     * exports share the export chooser.
     */
    private FileChooser openTableChooser;
    private FileChooser saveTableChooser;
    private FileChooser exportImageChooser;
    /**
     * Formats the playback rate with two decimals, so 1.5 is shown as "1.50".
     */
    private final static DecimalFormat df2 = new DecimalFormat("0.00");
    private final static String STR_LAST_DIR_EXPORT_IMAGE = "last.dir.export.image";
    private final static String STR_LAST_DIR_TABLE_WAVE = "last.dir.table.wave";
    private final static String GRAM_COLOR_BAR_VISIBLE = "gram.color.bar.visible"; // whether color bar is visible
    /**
     * Private preferences that default to the user's home directory; each one is updated and
     * stored only after the user picks a file in the matching dialog.
     */
    private final static StringPreference lastDirTable =
            Application.getPreferenceManager()
                    .createPrivateStringPreference(STR_LAST_DIR_TABLE_WAVE,
                            FileUtils.getUserDirectoryPath());
    private final static StringPreference lastDirPng =
            Application.getPreferenceManager()
                    .createPrivateStringPreference(STR_LAST_DIR_EXPORT_IMAGE,
                            FileUtils.getUserDirectoryPath());
    /**
     * Color bar visibility, off by default, written each time the color-bar toggle fires.
     */
    private final static BooleanPreference colorBarPref = Application.getPreferenceManager()
            .createPrivateBooleanPreference(GRAM_COLOR_BAR_VISIBLE, false);

    /**
     * Swapped on btnPlay by the sound player status listener, so the same button reads as play or
     * pause.
     */
    private final FontIcon playIcon = FontIcon.of(BootstrapIcons.PLAY, 25);
    private final FontIcon pauseIcon = FontIcon.of(BootstrapIcons.PAUSE, 25);
    /**
     * Built in the constructor, unlike the other choosers, and restricted to the listed sound file
     * extensions.
     */
    private final FileChooser openFileChooser;
    private final static String STR_LAST_DIR_WAVEVIEW_OPEN = "last.dir.waveview.open";
    private final static StringPreference lastDirOpen =
            Application.getPreferenceManager()
                    .createPrivateStringPreference(STR_LAST_DIR_WAVEVIEW_OPEN,
                            FileUtils.getUserDirectoryPath());
    /**
     * Created in initialize with the JET map name as default; holds the name of the map last
     * chosen in cboxColor.
     */
    private StringPreference lastColorMap;

    /**
     * Shared status monitor whose image view is appended to the bottom box in initialize.
     */
    private final StatusMonitor statusMonitor = StatusMonitor.getInstance();

    /**
     * Runs before FXML injection, so only non-FXML state is prepared here; coreBundle must already
     * be set by the superclass because the chooser title is read from it.
     */
    public WaveViewController() {
        super();
        openFileChooser = new FileChooser();
        openFileChooser.setTitle(coreBundle.getString("open.sound.file"));
        openFileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Raven Sound File",
                        "*.wav","*.flac", "*.mp3", "*.aif"));
    }

    @FXML
    public void initialize(URL location, ResourceBundle resources){
        LOG.info("Initializing WaveViewController.");
        LOG.info("Current number of processors available: {}",Runtime.getRuntime().availableProcessors());
        // Localized axis labels are read before the charts are created below, so the charts get
        // the localized text.
        Y_Axis_Label_AMPLITUDE = resources.getString("amplitude");
        Y_Axis_Label_FREQUENCY = resources.getString("frequency");
        // make chartPane occupy most empty space
        chartPane.prefWidthProperty().bind(mainPane.widthProperty());
        chartPane.prefHeightProperty().bind(mainPane.heightProperty());
        HBox.setHgrow(regionToolbar, Priority.ALWAYS);
        // init eventTabPaneController and add TabPane and its controller
        try {
            // If the event-table FXML fails to load, the error is only logged and
            // eventTabPaneController stays null; offerToSaveAndRemoveAllEventTables and
            // onOpenTable check for that.
            URL fxmlURL = EventTabPaneController.class.getResource("EventTabPane.fxml");
            ComponentProvider<TabPane, EventTabPaneController> provider =
                    new ComponentProvider<>(fxmlURL, resources);
            this.eventTabPaneController = provider.getController();
            splitPane.getItems().add(provider.getRoot());
            // Places the divider at 80 percent, giving the charts most of the split pane and the
            // event tables the rest.
            splitPane.setDividerPosition(0, 0.8);
        } catch (IOException e) {
            LOG.error("Error initializing FXML.", e);
        }
        //init wave/spectrogram pane
        swin = new SignalChartWindow(signalSourceProperty());
        // swin was just bound to signalSourceProperty(), so charts created through it follow
        // whatever signal is later set on that property.
        waveChart = swin.createWaveChart(null, "", Y_Axis_Label_AMPLITUDE);
        waveChart.setXAxisVisible(false);  // do not show time axis
        gramChart = swin.createGramChart(null, "", Y_Axis_Label_FREQUENCY);
        // Turns off scrolling playback in swin for this view.
        swin.setScrollingPlayback(false);
        chartPane.setCenter(swin.getSignalPane());
        // The scrollbars live outside swin's signal pane, in the two FXML grids beside the chart
        // area.
        gridPaneH.add(swin.getHorizontalScrollbar(),0,0);
        gridPaneV.add(swin.getVerticalScrollbar(),0,0);
        initPlaybackRate();
        initBrightnessAndContrast();
        addColorMaps();
        addRavenActions();
        addMouseMoveHandlers();
        // The toolbar toggle and swin's color bar both start from the stored preference, so the
        // button state matches what is shown.
        colorBarAction.setSelected(colorBarPref.getValue());
        swin.setColorBarVisible(colorBarPref.getValue());
        // handle drag and drop file
        new WaveViewDragHandler (mainPane, this);

        //reload last selected colormap and reapply to SignalChartWindow
        lastColorMap = Application.getPreferenceManager()
                .createPrivateStringPreference("GRAM_LAST_COLORMAP", ColorMapID.JET.toString());
        // Restores the stored color map both as the combo box selection and directly in swin,
        // looked up by name through ColorMapProvider.
        cboxColor.getSelectionModel().select(ColorMapProvider.getColorMap(lastColorMap.getValue()));
        swin.setColorMap(ColorMapProvider.getColorMap(lastColorMap.getValue()));

        // Starts with the play graphic; the status listener below takes over from here.
        setPlayIcon();

        // PLAYING shows the pause icon, because onPlay pauses on that status; any other status
        // shows play. Platform.runLater queues the icon change on the JavaFX application thread,
        // which is needed if the player reports status from another thread.
        swin.getSoundPlayer().statusProperty().addListener((observable, oldStatus, newStatus) -> {
            switch (newStatus) {
                case PLAYING:
                    Platform.runLater(this::setPauseIcon);
                    break;
                default:
                    Platform.runLater(this::setPlayIcon);
                    break;
            }
        });

        boxBottom.getChildren().add(statusMonitor.getImageView());
    }

    private void setPlayIcon() {
        btnPlay.setGraphic(playIcon);
    }
    
    private void setPauseIcon(){
        btnPlay.setGraphic(pauseIcon);
    }

    /**
     * Each action here gets a shortcut accelerator, a description made of its title, the
     * accelerator text and sometimes a tip, a toolbar item and a menu item. Toolbar positions are
     * read relative to FXML-placed nodes after the earlier inserts. Example with cboxColor at
     * index k: invert goes to k+1, color bar to k+2, then annotation to k+2, leaving invert,
     * annotation, color bar after the box. The navigation actions land one after another after
     * separatorNavigate.
     */
    private void addRavenActions() {
        // Open
        RavenAction openAction = new RavenAction(coreBundle.getString("open.sound.file"),
                FontIcon.of(BootstrapIcons.FOLDER2_OPEN, 25));
        // SHORTCUT_DOWN maps to Ctrl on Windows and Linux and to Cmd on macOS, so Shortcut+O opens
        // a sound file.
        openAction.setOnAction(event -> onOpen());
        openAction.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN));
        // requireNonNull only asserts that the accelerator set on the line above is present before
        // its display text is used.
        openAction.setDescription(openAction.getTitle() + " "
                + Objects.requireNonNull(openAction.getAccelerator()).getDisplayText());
        toolBar.getItems().add(0, openAction.getToolbarItem());
        menuFile.getItems().add(0, openAction.getMenuItem());

        // Configure spectrogram
        RavenAction gramAction = new RavenAction(
                coreBundle.getString("configure.spectrogram.parameters"),
                FontIcon.of(BootstrapIcons.GEAR, 25));
        // Any IOException from loading the dialog's FXML is logged and rethrown unchecked, so it
        // escapes the action handler.
        gramAction.setOnAction(event -> {
            try {
                showGramParams();
            } catch (IOException e) {
                LOG.error("Error showing spectrogram params dialog");
                throw new RuntimeException(e);
            }
        });
        gramAction.setAccelerator(new KeyCodeCombination(KeyCode.G, KeyCombination.SHORTCUT_DOWN));
        String gramTooltip = coreBundle.getString("tp.configure.spectrogram.params");
        gramAction.setDescription(gramAction.getTitle() + " "
                + Objects.requireNonNull(gramAction.getAccelerator()).getDisplayText());
        int separatorViewIndex = toolBar.getItems().indexOf(separatorView);
        toolBar.getItems().add(separatorViewIndex + 1, gramAction.getToolbarItem());
        menuView.getItems().add(gramAction.getMenuItem());

        // invert colormap
        invertAction = new RavenToggleAction(coreBundle.getString("invert.colormap"),
                FontIcon.of(MaterialDesign.MDI_INVERT_COLORS, 25));
        invertAction.setAccelerator(new KeyCodeCombination(KeyCode.I, KeyCombination.SHORTCUT_DOWN));
        String invertColorTp = coreBundle.getString("tp.invert.colormap");
        invertAction.setDescription(invertAction.getTitle() + " "
                + Objects.requireNonNull(invertAction.getAccelerator()).getDisplayText());
        // Read after the gram action insert, so the index reflects the toolbar as it is now.
        int colorIndex = toolBar.getItems().indexOf(cboxColor);
        toolBar.getItems().add(colorIndex + 1, invertAction.getToolbarItem());
        // Inverts whatever map swin currently shows; the cboxColor handler also checks this
        // toggle, so a newly chosen map keeps the inversion.
        invertAction.setOnAction(event -> {
            swin.invertColorMap();
        });
        menuView.getItems().add(invertAction.getMenuItem());

        // show Color Bar
        FontIcon icon = FontIcon.of(MaterialDesign.MDI_VIEW_COLUMN, 25);
        // The column icon is rotated a quarter turn so it looks like a horizontal color bar.
        icon.setRotate(90);
        colorBarAction = new RavenToggleAction(coreBundle.getString("show.colorbar"), icon);
        colorBarAction.setAccelerator(new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN));
        colorBarAction.setDescription(colorBarAction.getTitle() + " "
                + Objects.requireNonNull(colorBarAction.getAccelerator()).getDisplayText());
        toolBar.getItems().add(colorIndex + 2, colorBarAction.getToolbarItem());
        // Applies the new visibility to swin and stores the preference at once, so the choice
        // survives a restart.
        colorBarAction.setOnAction(event -> {
            swin.setColorBarVisible(colorBarAction.getSelected());
            colorBarPref.setValue(colorBarAction.getSelected());
            Application.getPreferenceManager().storePreference(colorBarPref);
        });
        menuView.getItems().add(colorBarAction.getMenuItem());

        // enable Annotation Mode
        annotationModeAction = new RavenToggleAction(coreBundle.getString("enable.annotation.keymap")
                , FontIcon.of(CoreUiFree.TAG, 25));
        annotationModeAction.setAccelerator(new KeyCodeCombination(KeyCode.T,
                KeyCombination.SHORTCUT_DOWN));
        String annotationModeTip = coreBundle.getString("tp.enable.annotation.keymap");
        annotationModeAction.setDescription(annotationModeAction.getTitle() + " "
                + Objects.requireNonNull(annotationModeAction.getAccelerator()).getDisplayText()
                + "\n" + annotationModeTip);
        annotationModeAction.setOnAction(event -> onAnnotationModeAction());
        // colorIndex + 2 puts annotation right after the invert button and pushes the color-bar
        // button one place to the right.
        toolBar.getItems().add(colorIndex + 1 + 1, annotationModeAction.getToolbarItem());
        menuView.getItems().add(annotationModeAction.getMenuItem());

        // pan (hand)
        panModeAction = new RavenToggleAction(coreBundle.getString("pan"),
                FontIcon.of(FontAwesomeRegular.HAND_PAPER, 25));
        panModeAction.setAccelerator(new KeyCodeCombination(KeyCode.COMMA,
                KeyCombination.SHORTCUT_DOWN));
        String panModeTip = coreBundle.getString("tp.pan");
        panModeAction.setDescription(panModeAction.getTitle() + " "
                + Objects.requireNonNull(panModeAction.getAccelerator()).getDisplayText() + "\n"
                + panModeTip);
        // Read after the color-area inserts, so the navigation buttons go right after
        // separatorNavigate as it sits now.
        int navigateIndex = toolBar.getItems().indexOf(separatorNavigate);
        toolBar.getItems().add(navigateIndex + 1 , panModeAction.getToolbarItem());
        panModeAction.setOnAction(event -> onPanModeAction());
        menuNavigate.getItems().add(panModeAction.getMenuItem());

        // fit all
        RavenAction fitAllAction =
                new RavenAction(coreBundle.getString("fit.all"),
                        FontIcon.of(CoreUiFree.COMPRESS, 25));
        fitAllAction.setOnAction(event -> fitAll());
        fitAllAction.setAccelerator(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN));
        fitAllAction.setShowToolbarButtonText(); // always show text on button
        String fitAllTip = coreBundle.getString("tp.fit.all");
        fitAllAction.setDescription(fitAllAction.getTitle() + " "
                + Objects.requireNonNull(fitAllAction.getAccelerator()).getDisplayText() + "\n"
                + fitAllTip);
        // Each later navigation action adds one to the offset, keeping the order pan, fit all,
        // zoom to selection, back, forward.
        toolBar.getItems().add(navigateIndex + 1 + 1, fitAllAction.getToolbarItem());
        menuNavigate.getItems().add(fitAllAction.getMenuItem());

        // zoom to selection
        RavenAction zoomAction =
                new RavenAction(coreBundle.getString("zoom.to.selection"),
                        FontIcon.of(MaterialDesignS.SELECT_SEARCH, 25));
        zoomAction.setOnAction(event -> zoomToSelection());
        zoomAction.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        zoomAction.setShowToolbarButtonText(); // always show text on button
        String zoomTip = coreBundle.getString("tp.zoom.to.selection");
        zoomAction.setDescription(zoomAction.getTitle() + " "
                + Objects.requireNonNull(zoomAction.getAccelerator()).getDisplayText() + "\n"
                + zoomTip);
        toolBar.getItems().add(navigateIndex + 1 + 1 + 1, zoomAction.getToolbarItem());
        menuNavigate.getItems().add(zoomAction.getMenuItem());

        // backward
        RavenAction backAction = new RavenAction(coreBundle.getString("page.backward"), FontIcon.of(CoreUiFree.ARROW_LEFT, 25));
        backAction.setOnAction(event -> onPageBackward());
        backAction.setAccelerator(new KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN));
        String backTip = coreBundle.getString("tp.page.backward");
        backAction.setDescription(backAction.getTitle() + " "
                + Objects.requireNonNull(backAction.getAccelerator()).getDisplayText() + "\n"
                + backTip);
        toolBar.getItems().add(navigateIndex + 1 + 1 + 1 + 1, backAction.getToolbarItem());
        menuNavigate.getItems().add(backAction.getMenuItem());

        // forward
        RavenAction forwardAction = new RavenAction(
                coreBundle.getString("page.forward"),
                FontIcon.of(CoreUiFree.ARROW_RIGHT, 25));
        forwardAction.setOnAction(event -> onPageForward());
        forwardAction.setAccelerator(new KeyCodeCombination(KeyCode.RIGHT,
                KeyCombination.SHORTCUT_DOWN));
        String forwardTip = coreBundle.getString("tp.page.forward");
        forwardAction.setDescription(forwardAction.getTitle() + " "
                + Objects.requireNonNull(forwardAction.getAccelerator()).getDisplayText() + "\n"
                + forwardTip);
        toolBar.getItems().add(navigateIndex + 1 + 1 + 1 + 1 + 1, forwardAction.getToolbarItem());
        menuNavigate.getItems().add(forwardAction.getMenuItem());
    }

    /**
     * Listens on each chart's selection area rather than the whole chart, so the status bar
     * updates only while the pointer is over the plot area.
     */
    private void addMouseMoveHandlers() {
        // update status bar when mouse moves in the wave chart
        waveChart.getSelectionArea().addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            updateStatusBarOnWaveChartMouseMove(event);
        });
        // update status bar when mouse moves in the gram chart
        gramChart.getSelectionArea().addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            updateStatusBarOnGramChartMouseMove(event);
        });
    }

    /**
     * Turns the pointer's scene coordinates into chart-local pixels, then into an absolute time
     * offset on the InstantAxis and an amplitude on the Y axis. The offset is added to the
     * signal's reference time to form an Instant, which also names the signal file covering that
     * moment. Returns early when no signal is loaded.
     */
    private void updateStatusBarOnWaveChartMouseMove(MouseEvent event){
        if(getSignalSource()==null) {
            return;
        }
        //note chart may be null before wave file is loaded.
        if (gramChart == null) {
            return;
        }
        // Axis lookups expect pixels local to the selection area, hence the conversion from scene
        // coordinates first.
        Point2D d = waveChart.getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
        long longXValue = ((InstantAxis)waveChart.getXAxis()).getAbsoluteOffsetForDisplay(d.getX());
        double yValue = waveChart.getYAxis().getValueForDisplay(d.getY()).doubleValue();
        // Instant.toString prints the ISO-8601 UTC form, which is what the status bar shows.
        Instant time = ParseUtils.convertToInstant(getSignalSource().getReferenceTime(), longXValue);
        String filename = SignalSource.getSignalFileNameAtTime(getSignalSource(), time);
        String xName = coreBundle.getString("time");
        lblXAxisName.setText(xName + ":");
        lblXAxisValue.setText(time.toString());
        lblYAxisName.setText(coreBundle.getString("amplitude") + ":");
        lblYAxisValue.setText(String.valueOf(yValue));
        lblFile.setText(filename);
    }

    private void updateStatusBarOnGramChartMouseMove(MouseEvent event){
        if(getSignalSource()==null) {
            return;
        }
        //note chart may be null before wave file is loaded.
        if (gramChart == null) {
            return;
        }
        Point2D d = gramChart.getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
        long longXValue = ((InstantAxis)gramChart.getXAxis()).getAbsoluteOffsetForDisplay(d.getX());
        // The frequency is truncated to whole hertz by longValue, so a pointer at 1234.7 is shown
        // as "1234 Hz".
        long yValue = gramChart.getYAxis().getValueForDisplay(d.getY()).longValue();
        Instant time = ParseUtils.convertToInstant(getSignalSource().getReferenceTime(), longXValue);
        String filename = SignalSource.getSignalFileNameAtTime(getSignalSource(), time);
        String xName = coreBundle.getString("time");
        lblXAxisName.setText(xName + ":");
        lblXAxisValue.setText(time.toString());
        lblYAxisName.setText(coreBundle.getString("frequency") + ":");
        lblYAxisValue.setText(yValue + " Hz");
        lblFile.setText(filename);
    }

    /**
     * ColorMapListCell renders both the drop-down entries and the closed box's button cell, so a
     * map looks the same in both places.
     */
    private void addColorMaps() {
        cboxColor.setCellFactory(view -> new ColorMapListCell());
        cboxColor.setButtonCell(new ColorMapListCell());
        cboxColor.getItems().addAll(ColorMapProvider.getAllColorMaps());
        cboxColor.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The cast expects every map from ColorMapProvider to be an InterpolatedColorMap;
                // any other type would throw ClassCastException here.
                InterpolatedColorMap selectedColorMap = (InterpolatedColorMap) cboxColor.getValue();
                LOG.info("Color Map selected: {}", selectedColorMap.getName());
                lastColorMap.setValue(selectedColorMap.getName());
                Application.getPreferenceManager().storePreference(lastColorMap);
                // When the invert toggle is on, an inverted copy of the chosen map is applied, so
                // the inversion survives a change of map.
                if(invertAction.getSelected()){
                    InterpolatedColorMap invertedColorMap = InterpolatedColorMap.createInvertedColorMap(selectedColorMap);
                    swin.setColorMap(invertedColorMap);
                }else{
                    swin.setColorMap(selectedColorMap);
                }
            }
        });
        // select the default color map at initialization
        for(ColorMap colorMap : cboxColor.getItems()){
            // Matches by name against SignalChartWindow.defaultColorMap and stops at the first
            // match; without a match nothing is selected here.
            if(colorMap.getName().equals(SignalChartWindow.defaultColorMap.getName())){
                LOG.info("Select SignalChartWindow.defaultColorMap at init: {}", colorMap.getName());
                cboxColor.getSelectionModel().select(colorMap);
                break;
            }
        }
    }

    /**
     * Both fields accept only non-negative integers up to 100, so a committed text always parses
     * to a value in 0..100.
     */
    private void initBrightnessAndContrast(){
        TextFieldUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdBrightness, 100);
        TextFieldUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdContrast, 100);
        brightnessTextFieldAndSliderHandlers();
        contrastTextFieldAndSliderHandlers();
    }

    /**
     * Enter and focus loss both commit the text. The slider listener writes the text back without
     * a loop, because text changes are only committed on those two events.
     */
    private void brightnessTextFieldAndSliderHandlers(){
        txfdBrightness.setOnAction(event -> updateBrightnessSliderFromTextField());
        txfdBrightness.focusedProperty().addListener(((observable, oldFocused, newFocused) -> {
            if(!newFocused) {       //lose focus
                updateBrightnessSliderFromTextField();
            }
        }));
        sliderBrightness.valueProperty().addListener((observable, oldV, newV)->{
            // set textField value according the slider value
            txfdBrightness.textProperty().setValue(String.valueOf(newV.intValue()));
            // Integer division is avoided by dividing by 100.0, so 40 becomes 0.4 rather than 0.
            swin.setBrightness(newV.intValue()/100.0);
       });
    }

    /**
     * Empty text or text ending in "." is rejected and the field is reset to the slider's value.
     * Otherwise the integer goes to the slider and to swin. A NumberFormatException is only logged
     * and leaves the field as typed.
     */
    private void updateBrightnessSliderFromTextField(){
        String newValueOfBrightness = txfdBrightness.getText();
        if ((newValueOfBrightness == null) ||
                (newValueOfBrightness.equals("")) ||
                (newValueOfBrightness.endsWith("."))){
            LOG.error("invalid int entered for TextField, not set to: " +
                    txfdBrightness.getText() + "reset to original value " +
                    sliderBrightness.getValue());
            txfdBrightness.textProperty().setValue(String.valueOf(sliderBrightness.getValue()));
        }else{
            try{
                int i = Integer.parseInt(newValueOfBrightness);
                // If the value changes, setValue also fires the slider listener, which rewrites
                // the text and applies the brightness.
                sliderBrightness.setValue(i);
                swin.setBrightness(i/100.0);
            }catch(NumberFormatException e){
                LOG.error("invalid int entered for textField, not set to: " +
                        txfdBrightness.getText());
            }
        }
    }

    /**
     * Same two-way binding as brightness: Enter or focus loss commits the text, and slider moves
     * write the text and apply value/100 to swin.
     */
    private void contrastTextFieldAndSliderHandlers(){
        txfdContrast.setOnAction(event -> updateContrastSliderFromTextField());
        txfdContrast.focusedProperty().addListener(((observable, old, newFocused) -> {
            if(!newFocused) { //lose focus
                updateContrastSliderFromTextField();
            }
        }));

        sliderContrast.valueProperty().addListener((observable, oldValue, newValue) -> {
            // set textField value according the slider value
            txfdContrast.textProperty().setValue(String.valueOf(newValue.intValue()));
            swin.setContrast(newValue.intValue()/100.0);
        });
    }

    /**
     * Mirrors updateBrightnessSliderFromTextField for contrast, with the same reset on empty or
     * trailing-dot input and the same logging on parse failure.
     */
    private void updateContrastSliderFromTextField(){
        String newValueOfContrast = txfdContrast.getText();
        if((newValueOfContrast == null) ||
           (newValueOfContrast.equals("")) ||
           (newValueOfContrast.endsWith("."))){
            LOG.error("invalid int entered for TextField, not set to: " +
                    txfdContrast.getText() + "reset to original value " +
                    sliderContrast.getValue());
            txfdContrast.textProperty().setValue(String.valueOf(sliderContrast.getValue()));
        }
        else{
            try{
                int i = Integer.parseInt(newValueOfContrast);
                sliderContrast.setValue(i);
                swin.setContrast(i/100.0);
            }catch(NumberFormatException e){
                LOG.error("invalid int entered for textField, not set to: " +
                        txfdContrast.getText());
            }
        }
    }

    // assign keyboard accelerators for playback and selection handling
    @Override
    public void initializeAccelerators(Stage stage) {
        // The stage must already have a scene; the assert is checked only when assertions are
        // enabled. Alt+P and Alt+S fire the play and stop buttons, so Alt+P also toggles pause.
        // Enter, Escape, Backspace and Delete are scene-wide shortcuts for commit, clear and
        // delete on swin's selection manager.
        Scene scene = stage.getScene();
        assert(scene != null);
        super.initializeAccelerators(stage);
        //add accelerators for using the play and stop buttons
        KeyCombination combination1 = new KeyCodeCombination(KeyCode.P, KeyCombination.ALT_DOWN);
        // The tooltip text includes the shortcut's display text, so it shows the platform-specific
        // key names.
        Tooltip tooltip1 = new Tooltip(coreBundle.getString("tp.play") + " " + combination1.getDisplayText());
        btnPlay.setTooltip(tooltip1);
        scene.getAccelerators().put(combination1,
                () -> btnPlay.fire());
        KeyCombination combination2 = new KeyCodeCombination(KeyCode.S, KeyCombination.ALT_DOWN);
        Tooltip tooltip2 = new Tooltip(coreBundle.getString("tp.stop") + " " + combination2.getDisplayText());
        btnStop.setTooltip(tooltip2);
        scene.getAccelerators().put(combination2,
                () -> btnStop.fire());
        // commit event
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER),
                () -> onCommit());
        // clear event
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE),
                () -> onClear());
        // delete event
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.BACK_SPACE),
                () -> onDelete());
        // Backspace and Delete both delete the active selection.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE),
                () -> onDelete());
        // postInit hands swin to the table controller before it is registered, so it can listen to
        // both active and current selection changes from the selection manager.
        try{
            eventTabPaneController.postInit(swin);
            //register event table controller as active and current listener of the selection manager
            swin.getSelectionManager().addActiveSelectionListener(eventTabPaneController);
            swin.getSelectionManager().addCurrentSelectionListListener(eventTabPaneController);
        }catch(IOException e){
            LOG.error("Error postInit eventTabPaneController" + e);
            e.printStackTrace();
        }

    }

    /**
     * The directory preference is stored as soon as a file is picked, before the tables are
     * offered for saving, so it is kept even if the user then cancels.
     */
    @FXML
    public void onOpen(){
        LOG.info("Open");
        RavenFileUtils.setLastDirFromPref(lastDirOpen, openFileChooser);
        // showOpenDialog blocks until the user picks a file or cancels; on cancel it returns null.
        File file = openFileChooser.showOpenDialog(mainPane.getScene().getWindow());
        if (file == null || !file.exists()) {
            return;
        }
        lastDirOpen.setValue(file.getParent());
        Application.getPreferenceManager().storePreference(lastDirOpen);
        // Returns without loading when the user cancels the save-and-close prompt for the open
        // event tables.
        if (!offerToSaveAndRemoveAllEventTables(true)) {
            return;
        }
        openFile(file);
    }

    /**
     * True once any signal source has been set and not cleared by unloadData.
     */
    public boolean isSignalLoaded() {
        return (getSignalSource() != null);
    }

    // open a wave file
    public void openFile(File file) {
        // Wraps a single sound file in a new SignalSource with Instant.EPOCH as reference time,
        // then publishes it through the property. This path does not ask about event tables;
        // onOpen does that before calling it.
        try {
            SignalFile signalFile = new SignalFile(file.toPath(), AudioFileUtils.getFileFormat(file),
                    Instant.EPOCH, null);
            SignalSource signal = new SignalSource(null, true);
            signal.addSignalFile(signalFile);
            // Java zero-fills new int arrays, so a two-channel file gets the channel map {0, 0}.
            int[] channelMap = new int[signal.getSignalFormat().getNumChannels()];
            swin.setChannelMap(channelMap);
            // The channel map is set on swin before the property changes, so it is already in
            // place when the new source is published.
            signalSourceProperty().set(signal);
        } catch (UnsupportedAudioFileTypeException | FileNotFoundException | FileIoException e) {
            LOG.error("Error opening sound file", e);
            // showAndWait blocks until the user dismisses the alert; the view keeps its previous
            // signal.
            RavenAlert.error(coreBundle.getString("file.read.error"),
                    file.getName() + "\n" + e.getLocalizedMessage()).showAndWait();
        }
    }

    /**
     * Silently ignores null, missing or non-regular files; files not recognized as a signal file
     * are only logged.
     */
    public void openSignalFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }
        if (!RavenFileUtils.isRavenSignal(file)) {
            LOG.error("File is not a Raven Signal: {}", file.getAbsolutePath());
            return;
        }
        try {
            // Any exception from loading is shown to the user in an alert instead of being
            // propagated.
            SignalSource signal = SignalSource.load(file.toPath());
            openSignal(signal);
        } catch (Exception e) {
            LOG.error("Error opening signal file {}: {}", file.getName(), e.getMessage());
            RavenAlert.error(coreBundle.getString("file.read.error"),
                    file.getName() + "\n" + e.getLocalizedMessage())
                    .showAndWait();
        }
    }

    /**
     * Returns without changing the signal when the user cancels the table prompt.
     */
    public void openSignal(SignalSource signal) {
        if (!offerToSaveAndRemoveAllEventTables(true)) {
            return;
        }
        signalSourceProperty().set(signal);
    }

    /**
     * Loading goes straight to the table controller, with no check that a signal is loaded.
     */
    public void openTableFile(File file) {
        eventTabPaneController.openTable(file, false);
    }

    /**
     * The task runs on a new background thread while a cancellable progress dialog tracks it. The
     * reading-file header is formatted with an empty argument.
     */
    protected void runSignalTask(Task<SignalSourceResult> task) {
        ProgressDialog progressDialog = new ProgressDialogWithCancel(task);
        progressDialog.setTitle(coreBundle.getString("building.signal"));
        progressDialog.setHeaderText(MessageFormat.format(coreBundle.getString("reading.file.info"), ""));
        // The dialog is shown before the thread starts, so it is already open when progress
        // begins.
        progressDialog.show();

        //open signal source when task is complete.
        task.setOnSucceeded(event -> {
            // JavaFX runs onSucceeded on the application thread, so openSignal can show its
            // dialogs; task.get() returns at once because the task has already finished. Any
            // exception from get is rethrown unchecked.
            try {
                //Show any files that failed to load.
                task.get().showBadFilesIfPresent();

                //Open the new signal source.
                SignalSource s = task.get().signal();
                s.getCommonRootPath();
                openSignal(s);
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
        // Starts a plain thread for the task; the success handler above is registered before it
        // starts.
        Thread th = new Thread(task);
        th.start();
    }

    /**
     * Restricts the field to positive decimals and shows the player's current rate, for example
     * 1.0 as "1.00".
     */
    private void initPlaybackRate() {
        TextFieldUtils.addPositiveDoubleFilter(txfdRate);
        if(swin != null && swin.getSoundPlayer() != null) {
            txfdRate.textProperty().setValue(df2.format(swin.getSoundPlayer().getPlaybackRate()));
        }

        txfdRate.setOnAction(event -> updateSoundPlayerRateChange());
        // make the playback rate effective when this textField loses focus.
        txfdRate.focusedProperty().addListener(((observable, oldFocused, newFocused) -> {
            // Losing focus commits the rate as Enter would, so leaving the field also applies it.
            if (!newFocused) {       //lose focus
                updateSoundPlayerRateChange();
            }
        }));
    }

    // when the sound playback rate textField value is changed,
    // change the sound playback rate accordingly.
    private void updateSoundPlayerRateChange(){
        // NumberFormat uses the default locale, so the decimal separator follows the user's
        // locale, and parse reads only the leading number: "1.5x" gives 1.5.
        NumberFormat format = NumberFormat.getInstance();
        double desiredPlaybackRate = 1;
        try {
            // A ParseException, such as on empty text, restores the field to the player's current
            // rate.
            Number number = format.parse(txfdRate.textProperty().getValue());
            desiredPlaybackRate = number.doubleValue();
            if(swin != null && swin.getSoundPlayer() != null) {
                swin.getSoundPlayer().setPlaybackRate(desiredPlaybackRate);
            }
        } catch (ParseException e) {
            LOG.error("Error Parsing playback rate,: {}", txfdRate.getText());
            LOG.error("return to original value: {}", swin.getSoundPlayer().getPlaybackRate());
            txfdRate.textProperty().setValue(df2.format(swin.getSoundPlayer().getPlaybackRate()));
        }
    }

    /**
     * stopAndReload is called on the player whatever its current state.
     */
    @FXML
    private void onStop() {
        swin.getSoundPlayer().stopAndReload();
    }

    /**
     * One button for play and pause: PAUSED resumes, PLAYING pauses, and any other status starts a
     * new run. A selection from 2.0 to 3.5 plays exactly that span; a zero-length selection at 2.0
     * plays from 2.0 to the visible end; with no selection the visible range plays.
     */
    @FXML
    private void onPlay() {
        EventDefinition activeSelection = swin.getSelectionManager().getActiveSelection();
        if (swin.getSoundPlayer().getStatus().equals(SoundPlayer.PlayStatus.PAUSED)) {
            swin.getSoundPlayer().play();
        } else if(swin.getSoundPlayer().getStatus().equals(SoundPlayer.PlayStatus.PLAYING)) {
            swin.getSoundPlayer().pause();
        } else{
            if (activeSelection != null) {
                swin.getSoundPlayer().setStartTime(activeSelection.getMinTime());
                // If the selection is 0 length, play from the
                // start time of the selection to the end of the screen
                if (activeSelection.getMaxTime() == activeSelection.getMinTime()) {
                    // A zero-length selection marks only a start point, so playback runs from it
                    // to the end of the visible area.
                    swin.getSoundPlayer().setStopTime(swin.getVisibleEndTime());
                    LOG.debug("Selection has 0 length, setting play range to {}, {}",
                            activeSelection.getMinTime(), swin.getVisibleEndTime());
                } else { // If the selection has a non-zero length
                    //Set stop time to the maximum selection time
                    swin.getSoundPlayer().setStopTime(activeSelection.getMaxTime());
                    LOG.debug("setting play range to {}, {}", activeSelection.getMinTime(),
                            activeSelection.getMaxTime());
                }
                //otherwise play the visible range
            } else {
                // With no active selection, playback covers exactly what is on screen.
                swin.getSoundPlayer().setStartTime(swin.getVisibleStartTime());
                swin.getSoundPlayer().setStopTime(swin.getVisibleEndTime());
            }
            // Copies swin's current channel map to the player right before playback starts.
            swin.getSoundPlayer().setChannelMap(swin.getChannelMap());
            swin.getSoundPlayer().play();
        }
    }

    /**
     * Same dialog as the gear action, but an IOException is rethrown unchecked without being
     * logged first.
     */
    @FXML
    private void onSettings() {
        try {
            showGramParams();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delete, clear and commit all act on swin's selection manager; they are bound to keys in
     * initializeAccelerators.
     */
    private void onDelete(){
        swin.getSelectionManager().deleteActiveSelection();
    }

    private void onClear(){
        swin.getSelectionManager().clearSelection();
    }

    private void onCommit(){
        swin.getSelectionManager().commitSelection();
    }

    /**
     * Zoom-all resets one axis in swin to its full extent.
     */
    @Override
    @FXML
    protected void onZoomAllH() {
        swin.zoomAllX();
    }

    @Override
    @FXML
    protected void onZoomAllV() {
        swin.zoomAllY();
    }

    /**
     * Zooming passes a factor of 1.3 for in and 0.7 for out to swin; the same pair is used for
     * both axes.
     */
    @Override
    @FXML
    protected void onZoomInH() {
        swin.zoomX(1.3);
    }

    @Override
    @FXML
    protected void onZoomInV() {
        swin.zoomY(1.3);
    }

    @Override
    @FXML
    protected void onZoomOutH() {
        swin.zoomX(0.7);
    }

    @Override
    @FXML
    protected void onZoomOutV() {
        swin.zoomY(0.7);
    }

    /**
     * Runs the horizontal zoom-all, then the vertical one.
     */
    @FXML
    void fitAll() {
        onZoomAllH();
        onZoomAllV();
    }

    /**
     * The active selection may be null; swin.zoomToSelection receives it as is.
     */
    @FXML
    void zoomToSelection() {
        EventDefinition activeSelection = swin.getSelectionManager().getActiveSelection();
        swin.zoomToSelection(activeSelection);
    }

    /**
     * Pages by 20 percent in each direction; the meaning of that percentage is up to swin.
     */
    @FXML public void onPageForward() {
        double pagePercent = 20.0;
        swin.pageForward(pagePercent);
    }

    @FXML public void onPageBackward() {
        double pagePercent = 20.0;
        swin.pageBackward(pagePercent);
    }

    /**
     * Unlike openSignal, the result of the table prompt is ignored, so the new source is set
     * whatever the user answers. The view settings are applied after the property changes so they
     * refer to the new source.
     */
    public void setSignalSourceView(SignalSource signalSource, EventDefinition def, int[] chMap) {
        LOG.info("setting new signal, clean up the selections first");
        offerToSaveAndRemoveAllEventTables(true);
        signalSourceProperty().set(signalSource);
        swin.setView(def, chMap);
    }

    // clear the loaded signal by setting the signal source to null
    public void unloadData() {
        // Setting null is what isSignalLoaded and the mouse handlers treat as no signal.
        signalSourceProperty().set(null);
    }

    /**
     * Static factory for loading this view: an absolute classpath resource and the core bundle for
     * the default locale; the caller runs load() and gets this controller.
     */
    public static FXMLLoader getFxmlLoader(){
        URL resource = WaveViewController.class.getResource("/edu/nornedor/raven/core/view/WaveView.fxml");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        return new FXMLLoader(resource, resourceBundle);
    }

    private void showGramParams() throws IOException {
        //if stage is null, instantiate the Stage and set up the Scene
        if(stgGramParams == null){
            // The stage and controller are built once; later calls only refresh their contents.
            LOG.debug("Gram stage is null, creating one");
            stgGramParams = new Stage();
            stgGramParams.setTitle(coreBundle.getString("configure.spectrogram.parameters"));
            final FXMLLoader loader = new FXMLLoader(getClass().getResource("/edu/nornedor/raven/core/view/gramParams.fxml"), coreBundle);
            Scene s = new Scene(loader.load());
            stgGramParams.setScene(s);
            stgGramParams.getIcons().add(Application.getIcon());
            // Application modality blocks input to the other windows while the dialog is open,
            // though show() itself returns at once.
            stgGramParams.initModality(Modality.APPLICATION_MODAL);
            gramParamsController = loader.getController();
            gramParamsController.setResourceBoundle(coreBundle);
            s.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
            // Closing with the window's X is routed to cancelAndClose on the controller.
            stgGramParams.setOnCloseRequest(e->{
                LOG.info("Gram param Stage is closing by x button");
                gramParamsController.cancelAndClose();
            });
        }
        // Sample rate and gram chart are pushed only when a signal is loaded; with none, the
        // dialog keeps what it had before.
        if(getSignalSource() != null) {
            double rate = getSignalSource().getSignalFormat().getSampleRate();
            LOG.info("setting singal sosurce sample rate to gramParamController: {}", rate);
            gramParamsController.setSampleRate(rate);
            gramParamsController.setGramChart(gramChart);
        }
        // initUI runs on every opening, so the dialog always shows the current spectrogram
        // parameters.
        gramParamsController.initUI(getGramParameters(), swin);
        stgGramParams.show();
    }

    /**
     * After initialize gramChart is set, so its parameters are returned; earlier, swin's
     * parameters are used, and with neither a fresh default GramParameters.
     */
    public GramParameters getGramParameters() {
        if (gramChart != null) {
            return gramChart.getGramParams();
        } else if (swin != null) {
            return swin.getGramParameters();
        }
        return new GramParameters();
    }

    /**
     * The stage must already have a scene. Every key press in the scene is forwarded to the event
     * tables. Closing with the X stops playback first, then consumes the event to keep the window
     * open if the user cancels the table prompt.
     */
    public void setStage(Stage stage) {
        this.myStage = stage;
        myStage.getIcons().add(Application.getIcon());
        // forward key presses to the event tables
        myStage.getScene().setOnKeyPressed(event -> handleKeyPressed(event));
        myStage.setOnCloseRequest(event -> {
            LOG.info("Wave View Stage is closing by x button");
            swin.getSoundPlayer().stop();
            // keep the stage open if the user cancels closing the tables
            if(offerToSaveAndRemoveAllEventTables(false) == false){
                LOG.info("user doesn't confirm closing tables, e.g., canceled, don't close wave view stage");
                // Consuming the close request is what stops JavaFX from closing the window.
                event.consume();
            }
        });
    }

    /**
     * Logs every key press before forwarding it to the table controller.
     */
    private void handleKeyPressed(KeyEvent event){
        LOG.info("key pressed");
        eventTabPaneController.keyPressed(event);
    }

    /**
     * Flips the table controller's annotation mode.
     */
    private void onAnnotationModeAction() {
        LOG.debug("AnnotationMode Action");
        eventTabPaneController.setAnnotationMode(!eventTabPaneController.isAnnotationMode());
    }

    /**
     * Needs both the table controller and a loaded signal; otherwise it logs and returns.
     */
    @FXML
    public void onOpenTable() {
        if(eventTabPaneController == null || getSignalSource() == null) {
            LOG.error("EventTableTabController is null or signalSource is null");
            return;
        }
        // The choosers filter on EventTabPaneController.EXT_FILTER.
        if (openTableChooser == null) {
            openTableChooser = new FileChooser();
            openTableChooser.setTitle(coreBundle.getString("table.open.select"));
            openTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);
        }
        // Starts in the last table directory; it is stored again only when an existing file is
        // picked.
        RavenFileUtils.setLastDirFromPref(lastDirTable, openTableChooser);
        File f = openTableChooser.showOpenDialog(myStage);
        if(f != null && f.exists()) {
            lastDirTable.setValue(f.getParent());
            Application.getPreferenceManager().storePreference(lastDirTable);
            eventTabPaneController.openTable(f, false);
        }
    }

    //save current table in an event TabPane into a table file
    @FXML
    public void onSaveTable() {
        // Saving is skipped when there is no current table or it holds no selections.
        if(eventTabPaneController == null  ||
                eventTabPaneController.getCurrentTable() == null ||
                eventTabPaneController.getCurrentTable().getSelectionList().isEmpty()) {
            LOG.error("No item in the table to save");
            return;
        }
        eventTabPaneController.showSaveTableFileChooserAndSave(eventTabPaneController.getCurrentTable());
    }

    /**
     * Check all opened event tables. If one or more event tables have modifications,
     * asks the user whether to save before closing.
     * and remove ALL the tabs from the event table.
     */
    public boolean offerToSaveAndRemoveAllEventTables(boolean removeWavCurrentFilename) {
        // With no charts or no table controller there is nothing to save, so true lets the caller
        // go ahead. Otherwise the table controller's answer is returned, with this view's name and
        // the flag passed through.
        if(swin == null || eventTabPaneController == null) {
            return true; // return true for "continue closing"
        }
        return eventTabPaneController.offerToSaveAndCloseAllTabs(coreBundle.getString("wave.spectrogram.view")
                , removeWavCurrentFilename);
    }

    /**
     * Stage.close does not raise a close request in JavaFX, so the table prompt has to run here as
     * well as in the X-button handler of setStage.
     */
    @FXML
    private void onClose() {
        if(myStage != null ) {
            LOG.info("Wave View stage closing by File menu");
            if(offerToSaveAndRemoveAllEventTables(false) == true) {
                myStage.close();
            }
            else{
                LOG.info("user doesn't confirm closing the tables, e.g. canceled,  don't close the wave view stage");
            }
        }
    }

    /**
     * Rebuilt from scratch each time the File menu opens, so the items match the charts swin holds
     * now.
     */
    private void addExportImageMenus(){
        LOG.info("Adding export image menus");
        menuExportImage.getItems().clear();
        // get charts from swin (SignalChartWindow)
        ArrayList<SignalChart> charts = swin.getSignalCharts();
        // With no charts the submenu is left empty.
        if (charts.isEmpty()) {
            LOG.info("No chart to add to export image menu");
            return;
        } else{
            // export all charts to one png file when there is more than one chart
            if(charts.size() > 1){
                // The combined item appears only when there are at least two charts; wave plus
                // gram gives three items: all charts, then one per chart.
                MenuItem m1 = new MenuItem(coreBundle.getString("charts.all"));
                m1.setOnAction(e->{exportAllChartsToPng();});
                menuExportImage.getItems().add(m1);
            }
        }
        // export each chart to individual png file
        for(SignalChart c : charts){
            // Each item captures its own chart and exports it to its own file.
            String Title = c.getViewName();
            MenuItem m = new MenuItem(Title);
            m.setOnAction(e->{exportChartToPng(c);});
            menuExportImage.getItems().add(m);
        }
    }

    // export one chart
    private void exportChartToPng(SignalChart<Long, Number> signalChart){
        // Asks for a PNG path named after the chart's view, then writes the image on a background
        // thread under a progress dialog. The directory preference is stored only when the user
        // picks a file.
        final BaseChart chart = signalChart.getChart();
        LOG.info("exporting: {}{}",signalChart.getViewName(), chart.getTitle());
        //pop-up a save dialog for saving the file
        if(exportImageChooser == null){
            // The chooser is shared with exportAllChartsToPng; whichever runs first creates it
            // with a PNG filter.
            exportImageChooser = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PNG","*.png");
            exportImageChooser.getExtensionFilters().add(filter);
        }
        exportImageChooser.setTitle(coreBundle.getString("chart.export.select.image"));
        RavenFileUtils.setLastDirFromPref(lastDirPng, exportImageChooser);
        // The suggested file name is the view name plus ".png", so a chart named Spectrogram
        // suggests "Spectrogram.png".
        exportImageChooser.setInitialFileName(signalChart.getViewName() + ".png");
        File f = exportImageChooser.showSaveDialog(myStage);
        // A null file means the dialog was cancelled, so nothing is exported and the preference is
        // left unchanged.
        if(f==null) return;  //user cancel it
        lastDirPng.setValue(f.getParent());
        Application.getPreferenceManager().storePreference(lastDirPng);
        final File loc = f;

        //start the task
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Runs off the JavaFX thread; the success notification below runs back on it.
                chart.exportToPNG(loc.toPath());
                return null;
            }
        };

        // On success a notification with the written path appears at the top right.
        task.setOnSucceeded(event -> {
            // show a notification that the export is done
            Notifications.create()
                    .title(coreBundle.getString("chart.image.exported"))
                    .text(loc.toString())
                    .position(Pos.TOP_RIGHT)
                    .showInformation();

        });

        // The progress dialog follows the task and carries the application stylesheet.
        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(coreBundle.getString("exporting.image"));
        progressDialog.setHeaderText(MessageFormat.format(coreBundle.getString("writing.image.file.to.0"), loc));
        progressDialog.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDialog.show();

        // The thread starts only after the handlers and dialog are set up.
        Thread th = new Thread(task);
        th.start();
    }

    // export charts in swin (signalChartWindow) var
    private void exportAllChartsToPng(){
        // Same flow as exportChartToPng, but swin writes its whole signal pane to one PNG,
        // suggested as "allCharts.png".
        LOG.info("Export all charts to png");
        //pop-up a save dialog for saving the file
        if(exportImageChooser == null){
            exportImageChooser = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PNG","*.png");
            exportImageChooser.getExtensionFilters().add(filter);
        }
        exportImageChooser.setTitle(coreBundle.getString("chart.export.select.image"));
        RavenFileUtils.setLastDirFromPref(lastDirPng, exportImageChooser);
        exportImageChooser.setInitialFileName("allCharts.png");
        File f = exportImageChooser.showSaveDialog(myStage);
        if(f==null) return;  //user cancel it
        lastDirPng.setValue(f.getParent());
        Application.getPreferenceManager().storePreference(lastDirPng);
        final File loc = f;

        //start the task
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call(){
                // The whole signal pane is exported at once, so the image shows the charts as they
                // are laid out on screen.
                swin.exportSignalPaneToPNG(loc.toPath());
                return null;
            }
        };

        task.setOnSucceeded(event -> {
            // show a notification that the export is done
            Notifications.create()
                    .title(coreBundle.getString("charts.exported"))
                    .text(MessageFormat.format(coreBundle.getString("charts.exported.png"), loc))
                    .position(Pos.TOP_RIGHT)
                    .showInformation();

        });

        ProgressDialog progressDialog = new ProgressDialog(task);
        progressDialog.setTitle(coreBundle.getString("exporting.image"));
        progressDialog.setHeaderText(MessageFormat.format(coreBundle.getString("writing.image.file.to.0"), loc));
        progressDialog.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDialog.show();

        // Started after the notification handler and progress dialog are set up.
        Thread th = new Thread(task);
        th.start();
    }

    /**
     * Wired to the File menu's shown event so the export submenu is rebuilt before the user sees
     * it.
     */
    @FXML
    private void onMenuFileShown(){
        LOG.info("File Menu Shown");
        addExportImageMenus();
    }

    /**
     * Does nothing until swin and both charts exist, and needs setStage to have run, because the
     * cursor is set on myStage's scene.
     */
    private void onPanModeAction() {
        if(swin == null || waveChart == null || gramChart == null) {
            return;
        }
        // Flips pan mode in swin, then reads the new state back to pick the cursor.
        swin.setPanMode(! swin.isPanMode());
        if(swin.isPanMode()) {
            // The open-hand cursor is set at once only if the pointer is already over one of the
            // selection areas.
            if(waveChart.getSelectionArea().isMouseEntered() ||
                    gramChart.getSelectionArea().isMouseEntered()) {
                myStage.getScene().setCursor(Cursor.OPEN_HAND);
            }
        }
        else{
            // When turning pan mode off, only the open-hand cursor is reset, so any other cursor
            // stays as it is.
            if(myStage.getScene().getCursor() == Cursor.OPEN_HAND) {
                myStage.getScene().setCursor(Cursor.DEFAULT);
            }
        }
    }

    //Set the spectrum calibration.
    public void setCalibration(SpectrumCalibration spectrumCalibration) {
        // Passes the calibration straight to swin; it needs initialize to have run first.
        swin.setCalibration(spectrumCalibration);
    }
}
