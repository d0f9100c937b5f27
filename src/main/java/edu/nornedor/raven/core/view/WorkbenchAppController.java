/*
 * Holds the parts shared by the main controllers of the workbench applications. createMenus first
 * builds the common actions and then asks the subclass to fill each menu it creates, so the
 * populate methods can place those actions. The actions call back into the subclass's chart
 * interface, file handler and hooks, or into the application's undo manager. The navigate actions
 * are built once and shared, and they do nothing while no signal source is set; setDisplayZone
 * pushes the chosen zone to every chart's time axis.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.SignalPossessor;
import edu.nornedor.raven.core.toolbars.DockableToolbar;
import edu.nornedor.raven.core.toolbars.ToolbarDock;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.ui.RavenToggleAction;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the main controllers of the workbench applications: the common menus (File, Edit, View, Navigate),
 * the actions they share (open/save table, undo/redo, invert, annotation mode, colour-bar configuration,
 * navigation), the toolbars row, the display time zone and the status bar.
 */
public abstract class WorkbenchAppController extends SignalPossessor implements Initializable {

    private static final Logger LOG = LoggerFactory.getLogger(WorkbenchAppController.class);

    /**
     * Read when the class is first loaded, so the language manager must already be set up;
     * WorkbenchApplication.init does that before it loads the FXML that creates the controller.
     */
    protected static final ResourceBundle coreBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    /**
     * This class reads stage but never assigns it: it stays null until a subclass sets it, and
     * getWindow and getMainScene depend on that.
     */
    protected Stage stage;
    protected Menu menuFile;
    protected Menu menuEdit;
    protected Menu menuView;
    protected Menu menuNavigate;
    protected HBox statusBar;

    protected RavenAction openTableAction;
    protected RavenAction saveTableAction;
    protected RavenAction undoAction;
    protected RavenAction redoAction;
    protected RavenToggleAction invertAction;
    protected RavenToggleAction annotationModeAction;
    protected RavenAction colorBarConfigAction;

    /**
     * UTC until setDisplayZone changes it.
     */
    private ZoneId displayZone = ZoneId.of("UTC");
    private ArrayList<RavenAction> navigateActions;

    public abstract SignalChartInterface getChartInterface();

    public abstract WorkbenchFileInterface getFileHandler();

    protected abstract List<Menu> createAdditionalMenus();

    protected abstract List<DockableToolbar> createAdditionalToolbars();

    public abstract void onMenuFileShown();

    protected abstract void populateFileMenu();

    protected abstract void populateEditMenu();

    protected abstract void populateViewMenu();

    protected abstract void populateNavigateMenu();

    public abstract void onToggleAnnotationMap();

    public abstract void onColorBarConfig();

    public abstract void setStage(Stage stage);

    public abstract void setAsDialogOwner();

    public abstract void handleArguments(javafx.application.Application.Parameters parameters);

    public Window getWindow() {
        return stage;
    }

    public Scene getMainScene() {
        return stage.getScene();
    }

    /**
     * Builds the shared actions, then the menu bar with the File and Edit menus (if asked for), View and
     * Navigate menus and the application's additional menus.
     */
    protected MenuBar createMenus(boolean withFileMenu, boolean withEditMenu) {
        // The actions come first so that the populate methods can use them; each call makes new
        // action objects.
        buildCommonActions();
        final MenuBar menuBar = new MenuBar();
        if (withFileMenu) {
            menuFile = new Menu(coreBundle.getString("file"));
            // onMenuFileShown runs each time the File menu opens. When withFileMenu is false,
            // menuFile stays null, and menuEdit likewise when withEditMenu is false.
            menuFile.setOnShowing(e -> onMenuFileShown());
            populateFileMenu();
            menuBar.getMenus().add(menuFile);
        }
        if (withEditMenu) {
            menuEdit = new Menu(coreBundle.getString("edit"));
            populateEditMenu();
            menuBar.getMenus().add(menuEdit);
        }
        menuView = new Menu(coreBundle.getString("view"));
        populateViewMenu();
        menuNavigate = new Menu(coreBundle.getString("navigate"));
        populateNavigateMenu();
        // The bar's menus run in this order: File, Edit, View, Navigate, then the subclass's
        // menus.
        menuBar.getMenus().addAll(menuView, menuNavigate);
        menuBar.getMenus().addAll(createAdditionalMenus());
        return menuBar;
    }

    protected Node createToolbars() {
        final ToolbarDock dock = ToolbarDock.getInstance();
        // Each of the subclass's toolbars is added to the dock that ToolbarDock.getInstance
        // returns, and that same dock is returned for the layout.
        createAdditionalToolbars().forEach(toolbar -> dock.add(toolbar, true));
        return dock;
    }

    private void buildCommonActions() {
        openTableAction = new RavenAction(coreBundle.getString("open.table"), null);
        openTableAction.setOnAction(e -> getFileHandler().openTable());
        saveTableAction = new RavenAction(coreBundle.getString("save.table"), null);
        // SHORTCUT is Ctrl on Windows and Linux and Command on macOS.
        saveTableAction.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN));
        saveTableAction.setOnAction(e -> getFileHandler().saveTable());
        undoAction = new RavenAction(coreBundle.getString("undo"), null);
        undoAction.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        // Undo and redo act on the undo manager that the product Application holds, not on this
        // controller.
        undoAction.setOnAction(e -> Application.getUndoManager().undo());
        redoAction = new RavenAction(coreBundle.getString("redo"), null);
        redoAction.setAccelerator(new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN));
        redoAction.setOnAction(e -> Application.getUndoManager().redo());
        invertAction = new RavenToggleAction(coreBundle.getString("invert.colormap"), null);
        // The chart window is looked up through the chart interface at click time, not when the
        // action is built.
        invertAction.setOnAction(e -> getChartInterface().getChartWindow().invertColorMap());
        annotationModeAction = new RavenToggleAction(coreBundle.getString("annotation.mode"), null);
        annotationModeAction.setOnAction(e -> onToggleAnnotationMap());
        colorBarConfigAction = new RavenAction(coreBundle.getString("color.bar.config"), null);
        colorBarConfigAction.setOnAction(e -> onColorBarConfig());
    }

    /**
     * @return the navigate actions shared by the Navigate menu and toolbar: zoom in/out in time and
     *     frequency, and fit all
     */
    protected ArrayList<RavenAction> getCommonNavigateActions() {
        // Built on the first call and reused afterwards, so the Navigate menu and the toolbar get
        // the same list and the same action objects.
        if (navigateActions == null) {
            navigateActions = new ArrayList<>();
            // zoomX and zoomY receive 1.3 to zoom in and 0.7 to zoom out.
            navigateActions.add(navigateAction("tp.zoom.in.horizontal", () -> chartWindow().zoomX(1.3)));
            navigateActions.add(navigateAction("tp.zoom.out.horizontal", () -> chartWindow().zoomX(0.7)));
            navigateActions.add(navigateAction("tp.zoom.in.vertical", () -> chartWindow().zoomY(1.3)));
            navigateActions.add(navigateAction("tp.zoom.out.vertical", () -> chartWindow().zoomY(0.7)));
            navigateActions.add(navigateAction("fit.all", () -> getChartInterface().onFitAll()));
        }
        return navigateActions;
    }

    private RavenAction navigateAction(String key, Runnable command) {
        final RavenAction action = new RavenAction(coreBundle.getString(key), null);
        action.setShowToolbarButtonText(); // no icon: the toolbar button shows the text
        action.setOnAction(e -> {
            // Without a signal source the action does nothing, so the chart window is not touched
            // before a signal is open.
            if (getSignalSource() != null) {
                command.run();
            }
        });
        return action;
    }

    private SignalChartWindow chartWindow() {
        return getChartInterface().getChartWindow();
    }

    /**
     * Keeps the time zone chosen for showing times and hands it to the time axes of the chart window.
     * The tables show their times in UTC.
     */
    protected void setDisplayZone(ZoneId zone) {
        LOG.info("Display time zone {}", zone);
        displayZone = zone;
        // Each chart's x axis is cast to InstantAxis, so every chart in the window must use one.
        chartWindow().getSignalCharts().forEach(chart -> ((InstantAxis) chart.getXAxis()).setZone(zone));
    }

    /**
     * Creates a new status bar with 4-pixel spacing and the status-bar style class; it always
     * returns true.
     */
    protected boolean initializeStatusBar() {
        statusBar = new HBox(4);
        statusBar.getStyleClass().add("status-bar");
        return true;
    }
}
