/*
 * Builds the annotation workbench window and switches it between an annotate mode and a review
 * mode. initialize loads the chart view from its own FXML and hands the shared signal source
 * property to both the view controller and the file handler. It then builds the actions, toolbars,
 * menus, status bar and the two toolboxes. The current mode decides which toolbox pane is visible,
 * which layout the chart split pane uses, and whether the spectrogram and event table toggles are
 * enabled. It also decides whether select-all, invert and annotation key presses act. Closing from
 * the window button or the File menu first offers to save event tables, and the application exits
 * only if that offer returns true.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.ornith.raven.prefs.PreferenceDialog;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.raven.core.annotation.AnnotationKeyHandler;
import edu.nornedor.raven.core.annotation.AnnotationKeymapDialog;
import edu.nornedor.raven.core.annotation.AnnotationToolboxPanel;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.ColorBarConfigDialog;
import edu.nornedor.raven.core.colormap.ColorMapID;
import edu.nornedor.raven.core.colormap.ColorMapProvider;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.ConfigureGramParamsDialog;
import edu.nornedor.raven.core.review.ReviewGalleryToolboxPanel;
import edu.nornedor.raven.core.review.ReviewWindow;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.toolbars.DockableToolbar;
import edu.nornedor.raven.core.toolbars.PlaybackToolbar;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.ui.RavenChartConfigController;
import edu.nornedor.raven.core.ui.RavenKeyCommand;
import edu.nornedor.raven.core.ui.RavenShortcutKeyRegistry;
import edu.nornedor.raven.core.ui.RavenToggleAction;
import edu.nornedor.raven.core.ui.SignalSetupController;
import edu.nornedor.raven.core.ui.StatusMonitor;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.view.RavenToolboxInterface;
import edu.nornedor.raven.core.view.SignalChartInterface;
import edu.nornedor.raven.core.view.SignalChartWindow;
import edu.nornedor.raven.core.view.SplitPaneLayout;
import edu.nornedor.raven.core.view.WaveViewDragHandler;
import edu.nornedor.raven.core.view.WorkbenchAppController;
import edu.nornedor.raven.core.view.WorkbenchFileInterface;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lombok.Getter;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;
import org.kordamp.ikonli.materialdesign2.MaterialDesignW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window controller built on the shared workbench controller; its overrides supply the chart
 * interface, the file handler and the contents of the File, Edit, View and Navigate menus and the
 * toolbar row.
 */
public class AnnotateController extends WorkbenchAppController {
    private static final Logger LOG = LoggerFactory.getLogger(AnnotateController.class);
    @FXML
    public SplitPane annotateView;
    /**
     * Created in initialize, so it is null until then; the menu, drag, close and open actions all
     * route through it.
     */
    public AnnotateFileHandler annotateFileHandler;
    @FXML
    public SplitPane appSplitPane;
    @FXML
    public StackPane appToolboxStack;
    @FXML
    private BorderPane mainPane;
    @FXML
    public VBox topVBox;
    /**
     * Although marked for injection, populateFileMenu replaces it with a new Menu, and
     * onMenuFileShown refills it every time the File menu opens.
     */
    @FXML
    protected Menu menuExportImage;
    /**
     * Both recent menus are created in populateFileMenu and rebuilt from the handler's recent
     * lists by populateRecentMenus.
     */
    private Menu menuRecentTable;
    private Menu menuRecentSignal;
    @FXML
    private AnnotateViewController annotateViewController;
    private ReviewWindow reviewWindow;
    protected RavenToggleAction waveChartAction;
    /**
     * Set only by selectToolbox; switchView calls lostFocus on it, so a toolbox must be selected
     * before the first mode switch.
     */
    private RavenToolboxInterface currentToolbox;
    @Getter
    private AnnotationToolboxPanel annotationToolboxPanel;
    @Getter
    private ReviewGalleryToolboxPanel reviewToolbox;
    private final ComboBox<String> boxTZ = new ComboBox<>();
    /**
     * Private preference holding the last colour map name, with JET as the default; it is read at
     * startup and handed to the colour toolbar's controller.
     */
    private StringPreference lastColorMap;
    private final StatusMonitor statusMonitor = StatusMonitor.getInstance();
    private RavenAction openSoundAction;
    private PlaybackToolbar playbackToolbar;
    /**
     * Null until the first switchView call; because switchView returns early when the mode is
     * unchanged, that null start lets the first ANNOTATE call run in full.
     */
    private AnnotationAppViewMode currentAppMode;
    /**
     * Two layouts over the same chart split pane; switchView applies one or the other to that
     * pane.
     */
    SplitPaneLayout selectionViewLayout;
    SplitPaneLayout reviewViewLayout;

    private final ConfigureGramParamsDialog configureGramParamsDialog = new ConfigureGramParamsDialog();
    private RavenAction openURLAction;
    /**
     * Both toggles are enabled only in review mode, where they hide or show views of the review
     * layout.
     */
    RavenToggleAction showSpectrogramAction;
    RavenToggleAction showEventTableAction;

    @Override
    public SignalChartInterface getChartInterface() {
        return annotateViewController;
    }
    @FXML
    public void initialize(URL location, ResourceBundle resources) {
        LOG.info("Initializing AnnotateController.");
        LOG.info("Current number of processors available: {}",Runtime.getRuntime().availableProcessors());
        HBox.setHgrow(topVBox, Priority.ALWAYS);
        try {
            // The view's loader comes from AnnotateViewController; its controller can be fetched
            // only after load has run.
            FXMLLoader fxmlLoader = AnnotateViewController.getFxmlLoader();
            fxmlLoader.load();
            annotateViewController = fxmlLoader.getController();
            appSplitPane.getItems().add(annotateViewController.getSplitPane());
        } catch (IOException e) {
            LOG.error("Error loading AnotateViewController {}", e.getMessage());
        }
        // The same signal source property is later given to the file handler, so an opened signal
        // reaches the chart view through it.
        annotateViewController.init(this, signalSourceProperty());
        lastColorMap = edu.nornedor.ornith.raven.product.Application.getPreferenceManager().createPrivateStringPreference("GRAM_LAST_COLORMAP",
                ColorMapID.JET.toString());
        // Applies the remembered colour map before the colour toolbar is built.
        annotateViewController.getChartWindow().setColorMap(ColorMapProvider.getColorMap(lastColorMap.getValue()));

        // Must precede createToolbars, because createPlaybackToolbar builds its toolbar from the
        // playbackToolbar field set here.
        initializePlaybackControls();
        annotateFileHandler = new AnnotateFileHandler(this, signalSourceProperty());
        annotateFileHandler.setEventTabPaneController(annotateViewController.getEventTabPaneController());
        annotateFileHandler.setChartWindow(annotateViewController.getChartWindow());
        // Must precede the toolbars and menus, which both place openSoundAction.
        buildSharedMenuAndToolbarActions();
        // the toolbars build the wave chart action that the View menu lists
        final Node toolbars = createToolbars();
        // Index 0 puts the menu bar above the row holding the mode selector and the toolbars.
        topVBox.getChildren().add(0, createMenus(true, true));
        // Mode selector
        var modeSelector = new AnnotateAppModeSelector();
        // Choosing the mode that is already active does nothing, because switchView returns early.
        modeSelector.setOnAction(event -> switchView(modeSelector.getAppMode()));
        BorderPane sel = new BorderPane();
        sel.setLeft(modeSelector.createModeSwitchBox());
        // Toolbar
        sel.setCenter(toolbars);
        topVBox.getChildren().add(sel);
        // Drag Handler
        new WaveViewDragHandler(mainPane, annotateFileHandler);
        // Statusbar
        if (initializeStatusBar()) {
            mainPane.setBottom(statusBar);
            statusBar.getChildren().add(statusMonitor.getImageView());
        }
        // Runs last because it reads the chart window and event controller and enables or disables
        // the toggle actions that createToolbars has just made.
        initializeToolboxAndReviewPanel();
    }

    /**
     * All toolbox panes stay in the stack; only the one belonging to the chosen toolbox is made
     * visible, so the hidden panes keep their state.
     */
    private void selectToolbox(RavenToolboxInterface toolbox) {
        Node pane = toolbox.getToolboxPane();
        for (Node node : appToolboxStack.getChildren()) {
            node.setVisible(node == pane);
        }
        currentToolbox = toolbox;
        currentToolbox.gainFocus();
    }

    public void initializeToolboxAndReviewPanel() {
        final var chartWindow = annotateViewController.getChartWindow();
        final var eventTabPaneController = annotateViewController.getEventTabPaneController();
        // The review window and its gallery panel refer to each other, so the panel is linked back
        // through setGalleryToolbox once both exist.
        reviewWindow = new ReviewWindow(chartWindow, eventTabPaneController);
        reviewToolbox = new ReviewGalleryToolboxPanel(reviewWindow, eventTabPaneController);
        reviewWindow.setGalleryToolbox(reviewToolbox);
        annotationToolboxPanel = new AnnotationToolboxPanel(
                annotateViewController.getChartWindow(),
                annotateViewController.getChartWindow().getGramChart(),
                annotateViewController.getEventTabPaneController());
        // The annotation pane is shown first; selecting it here also sets currentToolbox before
        // the switchView call below needs it.
        appToolboxStack.getChildren().add(annotationToolboxPanel.getToolboxPane());
        appToolboxStack.getChildren().add(reviewToolbox.getToolboxPane());
        selectToolbox(annotationToolboxPanel);
        // Both listeners receive active-selection changes in either mode, not only in the mode
        // their panel belongs to.
        chartWindow.getSelectionManager().addActiveSelectionListener(annotationToolboxPanel);
        chartWindow.getSelectionManager().addActiveSelectionListener(reviewWindow.getReviewGalleryMultiSelectListener());
        selectionViewLayout = new SplitPaneLayout(annotateViewController.getSplitPane());
        reviewViewLayout = new SplitPaneLayout(annotateViewController.getSplitPane());
        // The review layout inserts the review pane at position 1 with the value 0.33 passed to
        // addView, then hides view 2, which showEventTables later toggles; view 0 is toggled by
        // showSpectrogram.
        reviewViewLayout.addView(1,reviewWindow.getPane(),0.33);
        reviewViewLayout.setViewVisibility(2,false);
        // Because currentAppMode is still null, this first call always applies the annotate
        // layout.
        switchView(AnnotationAppViewMode.ANNOTATE);
    }

    private void switchView(AnnotationAppViewMode mode) {
        if (currentAppMode == mode) return;
        // The outgoing toolbox is told it lost focus before the new one gains it in selectToolbox.
        currentToolbox.lostFocus();
        currentAppMode = mode;
        switch (mode) {
            case REVIEW:
                reviewViewLayout.applyToParent();
                selectToolbox(reviewToolbox);
                showSpectrogramAction.setDisable(false);
                showEventTableAction.setDisable(false);
                // The gallery is refreshed after the review layout has been applied to the split
                // pane.
                reviewWindow.refreshLayout();
                break;
            case ANNOTATE:
                selectionViewLayout.applyToParent();
                selectToolbox(annotationToolboxPanel);
                // The annotate layout offers nothing for these toggles to act on, so they are
                // greyed out.
                showSpectrogramAction.setDisable(true);
                showEventTableAction.setDisable(true);
                break;
        }
    }

    /**
     * Toggles view 0 of the review layout; in annotate mode the call does nothing.
     */
    private void showSpectrogram() {
        if (currentAppMode.equals(AnnotationAppViewMode.REVIEW)) {
            reviewViewLayout.toggleView(0);
        }
    }
    private void showEventTables() {
        if (currentAppMode.equals(AnnotationAppViewMode.REVIEW)) {
            reviewViewLayout.toggleView(2);
        }
    }
    /**
     * Needs the stage's scene, so it can only run after setStage. It also reads preferencesAction,
     * so populateEditMenu must already have run.
     */
    public void initializeAccelerators(Stage stage) {
        this.annotateViewController.initializeAccelerators(stage);
        final var accelRegistry  = RavenShortcutKeyRegistry.getInstance();
        final var selectAllCommand = new RavenKeyCommand("Select All", this::selectAll);
        selectAllCommand.addKeyCombo(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN));

        // Each command is added to the shared shortcut registry and also put into the scene's
        // accelerator map, which is what makes the key combination fire.
        accelRegistry.registerAccelerator(selectAllCommand);
        getMainScene().getAccelerators().putAll(selectAllCommand.getKeyComboMap());
        final var invertCommand = new RavenKeyCommand("Invert Selections", this::invertSelections);
        invertCommand.addKeyCombo(new KeyCodeCombination(KeyCode.I, KeyCombination.SHORTCUT_DOWN));
        accelRegistry.registerAccelerator(invertCommand);
        getMainScene().getAccelerators().putAll(invertCommand.getKeyComboMap());
        // no menu shows the Preferences action: its accelerator reaches it from the scene
        getMainScene().getAccelerators().put(preferencesAction.getAccelerator(), this::onPreferences);
    }

    private void invertSelections() {
        if (currentAppMode == AnnotationAppViewMode.REVIEW) reviewWindow.invertSelections();
    }

    private void selectAll() {
        if (currentAppMode == AnnotationAppViewMode.REVIEW) reviewWindow.selectAll();
    }

    private void buildSharedMenuAndToolbarActions() {
        // Open
        openSoundAction = new RavenAction(coreBundle.getString("open.sound.file"), new FontIcon(BootstrapIcons.FOLDER2_OPEN));
        openSoundAction.setOnAction(e -> annotateFileHandler.onOpen());
        openSoundAction.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN));
        // The description joins the title and the accelerator's display text, for example the
        // title followed by "Ctrl+O" on a platform whose shortcut key is Control.
        openSoundAction.setDescription(openSoundAction.getTitle() + " "
                + Objects.requireNonNull(openSoundAction.getAccelerator()).getDisplayText());
        openURLAction = new RavenAction(coreBundle.getString("open.url") + "...", null);
        // A cancelled dialog gives an empty Optional and nothing happens. Otherwise the URL is
        // downloaded to a local path and opened like a local file, and either failure is rethrown
        // unchecked.
        openURLAction.setOnAction(e -> {
            TextInputDialog inputDialog = new TextInputDialog();
            inputDialog.setTitle("Open URL");
            inputDialog.setWidth(400);
            inputDialog.setContentText("Enter URL");
            var url = inputDialog.showAndWait();
            if (url.isPresent()) {
                try {
                    var downloadedPath = RavenFileUtils.downloadFileFromUrl(url.get());
                    annotateFileHandler.openFile(downloadedPath.toFile());
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        openURLAction.setDescription(openURLAction.getTitle());
    }

    private void initializePlaybackControls() {
        SignalChartWindow chartWindow = annotateViewController.getChartWindow();
        // One PlaybackToolbar is shared by the event tables and the toolbar row, so both drive the
        // same sound player.
        playbackToolbar = new PlaybackToolbar(chartWindow.getSoundPlayer(), chartWindow);
        annotateViewController.getEventTabPaneController().setPlaybackToolbar(playbackToolbar);
    }

    @Override
    public WorkbenchFileInterface getFileHandler() {
        return annotateFileHandler;
    }

    @Override
    protected List<Menu> createAdditionalMenus() {
        return List.of();
    }

    @Override
    protected List<DockableToolbar> createAdditionalToolbars() {
        // The arguments are evaluated left to right, so createSpectrogramToolbar runs first and
        // creates waveChartAction and the two review toggles.
        return List.of(createSpectrogramToolbar(), createPlaybackToolbar(),
                createNavigateToolbar(), createColorToolbar());
    }


    @Override
    public void onMenuFileShown() {
        LOG.info("File Menu Shown");
        annotateFileHandler.addExportImageMenus(menuExportImage);
        populateRecentMenus();
    }

    private void populateRecentMenus() {
        final LinkedList<Path> tables = annotateFileHandler.getRecentTables().getObjects();
        // Clearing first keeps stale entries out; each item is labelled with the file name only,
        // while the action keeps the full path.
        menuRecentTable.getItems().clear();
        for (final Path path : tables) {
            // A path that cannot be turned into an item, for example one whose getFileName returns
            // null, is logged and skipped so the rest of the list still appears.
            try {
                final MenuItem mi = new MenuItem(path.getFileName().toString());
                mi.setOnAction(e -> {
                    annotateFileHandler.openTableFile(path.toFile());
                });
                menuRecentTable.getItems().add(mi);
            } catch (Exception err) {
                LOG.warn("could not restore recent path {}", path.toString());
            }
        }
        final LinkedList<Path> signals = annotateFileHandler.getRecentSignals().getObjects();
        menuRecentSignal.getItems().clear();
        for (final Path path : signals) {
            final MenuItem mItem = new MenuItem(path.getFileName().toString());
            mItem.setOnAction(e -> {
                // The signal is opened only when the offer to save and remove the open event
                // tables returns true; otherwise the current tables stay.
                if (annotateFileHandler.offerToSaveAndRemoveAllEventTables(true)) {
                    annotateFileHandler.openSignalFile(path.toFile());
                }
            });
            menuRecentSignal.getItems().add(mItem);
        }
    }

    @Override
    protected void populateFileMenu() {
        // Without a File menu nothing is built, so the recent and export menus stay null.
        if (menuFile == null) {
            LOG.error("File menu not initialized");
            return;
        }
        menuRecentTable = new Menu(coreBundle.getString("recent.table"));
        menuRecentSignal = new Menu(coreBundle.getString("recent.signal"));
        // Close
        RavenAction closeAction = new RavenAction(coreBundle.getString("close"), new FontIcon(BootstrapIcons.X_CIRCLE));
        closeAction.setOnAction(e -> onClose());
        // Save signal
        RavenAction saveSignalAction = new RavenAction(coreBundle.getString("save.signal"), null);
        saveSignalAction.setOnAction(e -> {
            SignalSource signalSource = signalSourceProperty().get();
            // Saving needs a signal backed by at least one file; otherwise only an error is
            // logged.
            if (signalSource != null && !signalSource.getFileList().isEmpty()) {
                annotateFileHandler.saveSignal(signalSource);
            } else {
                LOG.error("No signal to save");
            }
        });
        // The accelerator is Shift+Shortcut+S, and the description adds the localised tooltip text
        // on a second line.
        saveSignalAction.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN,
                KeyCombination.SHIFT_DOWN));
        saveSignalAction.setDescription(saveSignalAction.getTitle()
                + " " + Objects.requireNonNull(saveSignalAction.getAccelerator()).getDisplayText() + "\n"
                + coreBundle.getString("tp.save.signal"));
        // Open Signal
        RavenAction openSignalAction = new RavenAction(coreBundle.getString("open.signal"), null);
        openSignalAction.setOnAction(e -> annotateFileHandler.onOpenSignal());
        // Add actions to the file menu
        menuFile.getItems().add(openSoundAction.getMenuItem());
        menuFile.getItems().add(openSignalAction.getMenuItem());
        menuFile.getItems().add(menuRecentSignal);
        menuFile.getItems().add(openTableAction.getMenuItem());
        menuFile.getItems().add(menuRecentTable);
        menuFile.getItems().add(new SeparatorMenuItem());
        menuFile.getItems().add(saveSignalAction.getMenuItem());
        menuFile.getItems().add(saveTableAction.getMenuItem());
        menuFile.getItems().add(new SeparatorMenuItem());
        menuExportImage = new Menu(coreBundle.getString("export.image"));
        menuFile.getItems().add(menuExportImage);
        menuFile.getItems().add(closeAction.getMenuItem());
    }

    @Override
    protected void populateEditMenu() {
        // Preferences
        preferencesAction = new RavenAction(coreBundle.getString("menu.preferences"), null);
        preferencesAction.setAccelerator(new KeyCodeCombination(KeyCode.E, KeyCombination.SHORTCUT_DOWN));
        preferencesAction.setOnAction(e -> onPreferences());
        // Annotation keymap
        RavenAction annotationKeymapAction = new RavenAction(coreBundle.getString("annotation.keymap"), null);
        annotationKeymapAction.setOnAction(e -> onAnnotationKeymap());
        // Construct edit menu
        ArrayList<RavenAction> actionList = new ArrayList<>();
        actionList.add(annotationKeymapAction);
        actionList.add(null);
        actionList.add(undoAction);
        actionList.add(redoAction);
        RavenAction.populateMenu(actionList, menuEdit);
    }

    private void onPreferences() {
        PreferenceDialog prefDialog = PreferenceDialog.getInstance();
        // The dialog is a shared instance, so its owner is set only the first time it is shown
        // from this window.
        if (prefDialog.getOwner() == null) {
            prefDialog.initOwner(stage);
        }
        prefDialog.showAndWait();
    }

    private void onAnnotationKeymap() {
        AnnotationKeymapDialog ksDialog = AnnotationKeymapDialog.getInstance();
        // The keymap dialog gets a copy of the event tables' annotation column names, so it cannot
        // change the set it was given.
        ksDialog.refreshColumnNameList(new HashSet<>(
                annotateViewController.getEventTabPaneController().getAnnotationColumnNameSet()));
        ksDialog.showAndWait();
    }

    @Override
    protected void populateViewMenu() {
        ArrayList<RavenAction> actionList = new ArrayList<>();
        actionList.add(waveChartAction);
        actionList.add(invertAction);
        actionList.add(annotationModeAction);
        actionList.add(colorBarConfigAction);
        // Annotation mode starts selected in the View menu.
        annotationModeAction.setSelected(true);
        RavenAction.populateMenu(actionList, menuView);
    }

    @Override
    protected void populateNavigateMenu() {
        RavenAction.populateMenu(getCommonNavigateActions(), menuNavigate);
    }

    /**
     * Creates the spectrogram toolbar with the open, wave chart, spectrogram and event table actions.
     */
    private DockableToolbar createSpectrogramToolbar() {
        DockableToolbar toolbar = new DockableToolbar(coreBundle.getString("spectrogram"));
        // Show/Hide WaveChart
        waveChartAction = new RavenToggleAction(coreBundle.getString("show.wave.chart"), null, new FontIcon(MaterialDesignW.WAVEFORM));
        waveChartAction.setAccelerator(new KeyCodeCombination(KeyCode.W, KeyCombination.ALT_DOWN));
        waveChartAction.setOnAction(e -> {
            annotateViewController.setWaveChartVisible(waveChartAction.getSelected());
        });
        waveChartAction.setDescription(waveChartAction.getTitle()
                + " " + Objects.requireNonNull(waveChartAction.getAccelerator()).getDisplayText());
        waveChartAction.setSelected(annotateViewController.getWaveVisiblePref().getValue());
        showSpectrogramAction = new RavenToggleAction("Show Spectrogram", null, new FontIcon(MaterialDesignW.WAVES));
        // The spectrogram toggle starts selected because that view is shown, and disabled until
        // review mode enables it.
        showSpectrogramAction.setSelected(true); showSpectrogramAction.setDisable(true);
        showSpectrogramAction.setOnAction(e -> showSpectrogram());
        showEventTableAction = new RavenToggleAction("Show Event Table", null, new FontIcon(MaterialDesignT.TABLE));
        showEventTableAction.setDisable(true);
        showEventTableAction.setOnAction(e -> showEventTables());
        ArrayList<RavenAction> actions = new ArrayList<>();
        actions.add(openSoundAction);
        actions.add(waveChartAction);
        actions.add(showSpectrogramAction);
        actions.add(showEventTableAction);
        RavenAction.populateToolbar(actions, toolbar);
        return toolbar;
    }
    /**
     * Creates a toolbar with playback controls.
     * The DockableToolbar is owned by PlaybackToolbar.
     */
    private DockableToolbar createPlaybackToolbar() {
        return playbackToolbar.buildDockableToolbar();
    }

    private DockableToolbar createNavigateToolbar() {
        DockableToolbar toolbar = new DockableToolbar(coreBundle.getString("navigate"));
        // Time Zone
        boxTZ.getItems().addAll(SignalSetupController.ZONE_OFFSETS);
        boxTZ.getSelectionModel().select("UTC");
        boxTZ.getSelectionModel().selectedItemProperty().addListener((o, oldVal, newVal) -> {
            // Each chosen entry is parsed by ZoneId.of, which accepts names such as "UTC" and
            // offset strings such as "+05:00".
            setDisplayZone(ZoneId.of(newVal));
        });
        setDisplayZone(ZoneOffset.UTC);
        toolbar.addControl(boxTZ);
        RavenAction.populateToolbar(new ArrayList<>(getCommonNavigateActions()), toolbar);
        return toolbar;
    }

    /**
     * Builds a colorToolbar
     */
    private DockableToolbar createColorToolbar() {
        SignalChartWindow chartWindow = annotateViewController.getChartWindow();
        // The controller gets the chart's gram-parameter and colour-map properties together with
        // the lastColorMap preference.
        var chartConfigController = new RavenChartConfigController(chartWindow,
                chartWindow.getGramParamsProperty(),
                chartWindow.getColorMapProperty(), lastColorMap);
        // Only a non-null colour map chosen in the toolbar is applied to the chart window.
        chartConfigController.getLocalColorMapProperty().addListener((obs, ov, nv) -> {
            if (nv != null) {
                chartWindow.setColorMap(nv);
            }
        });
        return chartConfigController.createColorToolbar();
    }
    @FXML
    private void onSettings() {
        try {
            // The dialog reads and edits the gram parameters of the annotate view; an IOException
            // from it is rethrown unchecked.
            configureGramParamsDialog.showGramParams(annotateViewController);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void closeApplication() {
        // The stage is closed before the application exits with status 0.
        stage.close();
        edu.nornedor.ornith.raven.product.Application.exit(0);
    }
    @Override
    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.getIcons().add(edu.nornedor.ornith.raven.product.Application.getIcon());
        this.stage.getScene().setOnKeyPressed(event -> handleKeyPressed(event));
        this.stage.setOnCloseRequest(e -> {
            LOG.info("Wave View Stage is closing by x button");
            // Playback is stopped before the save offer, even if the close is then cancelled.
            annotateViewController.getChartWindow().getSoundPlayer().stop();
            if (!annotateFileHandler.offerToSaveAndRemoveAllEventTables(false)) {
                LOG.info("user doesn't confirm closing tables, e.g., canceled, don't close wave view stage");
                // Consuming the close request keeps the window open when the user cancels the save
                // offer.
                e.consume();
            } else {
                closeApplication();
            }
        });
        annotateViewController.getChartWindow().setFxWindow(stage);
        annotateFileHandler.setStage(stage);
    }

    @Override
    public void setAsDialogOwner() {
        // Dialogs from the chart window and alerts are owned by this stage.
        annotateViewController.getChartWindow().setFxWindow(stage);
        RavenAlert.setActiveStage(stage);

        // The RavenAlert active Owner will need redirecting every time the stage is shown.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> {
            RavenAlert.setActiveStage(stage);
        });
    }
    /**
     * preferencesAction is set in populateEditMenu; annotationKeyHandler is created lazily by
     * getAnnotationKeyHandler.
     */
    private RavenAction preferencesAction;
    private AnnotationKeyHandler annotationKeyHandler;
    private void handleKeyPressed(KeyEvent event)   {
        // The annotation toolbox sees every key press in both modes, while the annotation key
        // handler sees them only in annotate mode.
        annotationToolboxPanel.handleKeyPressed(event);
        if (currentAppMode == AnnotationAppViewMode.ANNOTATE) {
            getAnnotationKeyHandler().handleKeyPressed(event);
        }
    }
    /**
     * Created on first use because it needs the review window, so it must not be called before
     * initializeToolboxAndReviewPanel has run.
     */
    public AnnotationKeyHandler getAnnotationKeyHandler() {
        if (annotationKeyHandler == null) {
            annotationKeyHandler = new AnnotationKeyHandler(
                    annotateViewController.getEventTabPaneController(),
                    annotateViewController.getChartWindow().getSelectionManager(),
                    reviewWindow.getReviewGalleryMultiSelectListener());
        }
        return annotationKeyHandler;
    }
    @FXML
    private void onClose() {
        // Before setStage has run there is no stage and the command does nothing.
        if (stage != null) {
            LOG.info("Wave View stage closing by File menu");
            if (annotateFileHandler.offerToSaveAndRemoveAllEventTables(false)) {
                closeApplication();
            } else {
                LOG.info("user doesn't confirm closing the tables, e.g. canceled,  don't close the wave view stage");
            }
        }
    }

    @Override
    public void onToggleAnnotationMap() {
        LOG.debug("AnnotationMode Action");
        EventTabPaneController eventTabPaneController = annotateViewController.getEventTabPaneController();
        // Flips the event tables between annotation mode and normal mode on each call.
        eventTabPaneController.setAnnotationMode(!eventTabPaneController.isAnnotationMode());
    }

    @Override
    public void onColorBarConfig() {
        // Only an OK result is applied, and every signal chart is then given the same colour map
        // instance that the dialog edited.
        SignalChartWindow chartWindow = annotateViewController.getChartWindow();
        InterpolatedColorMap colorMap = chartWindow.getColorMap();
        // the charts colour their data again with the limits set
        new ColorBarConfigDialog(coreBundle, colorMap).showAndWait().filter(ButtonType.OK::equals)
            .ifPresent(ok -> chartWindow.getSignalCharts().forEach(chart -> chart.setColorMap(colorMap)));
    }

    @Override
    public void handleArguments(Application.Parameters parameters) {

    }
}
