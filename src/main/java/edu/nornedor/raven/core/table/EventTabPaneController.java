package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.comp.ComponentController;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.view.ActiveSelectionListener;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.FileChooser;

import org.controlsfx.control.Notifications;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates the table tabs: one EventTableController per tab in tableMap, and the selection list
 * change events fanned out to those tables. The last tab can't be closed, and tabs get ids "1",
 * "2", … from nextTableNumber.
 */
public class EventTabPaneController implements ComponentController, Initializable,
    ListChangeListener<EventDefinition>, ActiveSelectionListener {

    private SelectionDisplayHandler parentWindow;
    private edu.nornedor.raven.core.toolbars.PlaybackToolbar playbackToolbar;
    private final static Logger LOG = LoggerFactory.getLogger(EventTabPaneController.class);
    /**
     * Every tab in tabPane must have an entry here. The loops below dereference tableMap.get(t)
     * without a null check.
     */
    private final Map<Tab, EventTableController> tableMap = new HashMap<>();

    private ResourceBundle resources;
    @FXML private TabPane tabPane;
    @FXML private Button btnNewTab;
    @FXML private BorderPane rootPane;
    /**
     * Numbers both the tab id and the default table name. It is reset to 1 only after every tab
     * has been closed.
     */
    private int nextTableNumber = 1;

    public final static FileChooser.ExtensionFilter EXT_FILTER =
        new FileChooser.ExtensionFilter("Raven Event Table", "*.raventable");
    private FileChooser saveTableChooser;

    private ResourceBundle resourceBundle;
    /**
     * Per-user preferences node holding the directory of the last saved table under
     * LAST_TABLE_DIR.
     */
    Preferences prefs = Preferences.userNodeForPackage(EventTabPaneController.class);

    public final static String LAST_TABLE_DIR = "last.table.directory";

    /** Names of the tables, the table shown and a count of event changes, for the views that follow the tables */
    private final ObservableSet<String> tableNames = FXCollections.observableSet();
    private final ObjectProperty<EventTableController> currentTableProperty = new SimpleObjectProperty<>();
    private final ReadOnlyIntegerWrapper tableChanged = new ReadOnlyIntegerWrapper(0);
    private boolean annotationMode;

    /**
     * Notification from the Controller that a selection has been modified and needs
     * to be updated
     *
     * @param e event entry to be updated
     */
    public void selectionDefinitionChanged(EventDefinition e) {
        // Entries are matched with equals on the definition, so every table holding the same
        // definition refreshes its row.
        for (Tab t : tabPane.getTabs()) {
            for (EventTableEntry entry : tableMap.get(t).getSelectionList()) {
                if (((EventDefinition) entry.getDefinition()).equals(e)) {
                    entry.updateEntry(e);
                }
            }
        }
    }

    /**
     * Set the selection to "activated" by selecting all entries in the table that contain it
     *
     * @param e event selection to highlight
     */
    public void selectionActivated(EventDefinition e) {
        ObservableList<EventTableEntry> selectionList;
        // Each table's cell selection is cleared first. A table with no matching entry therefore
        // ends with nothing selected.
        for (Tab t : tabPane.getTabs()) {
            selectionList = tableMap.get(t).getSelectionList();
            tableMap.get(t).getSelectionModel().clearSelection();

            for (EventTableEntry entry : selectionList) {
                if (entry.getDefinition().equals(e)) {
                    tableMap.get(t).getSelectionModel().select(entry);
                }
            }
        }
    }

    /**
     * Acts as a notification from selection list that it has changed - propagates the change to
     * all of the tables
     *
     * @param c the change that occurred in the selection list
     */
    @Override
    public void onChanged(Change<? extends EventDefinition> c) {
        // At the moment we only support ONE change so we can cleanly "consume" it
        while (c.next()) {
        // Permutations and updates change no rows, so only add/remove sub-changes reach the tables
        // and bump tableChanged.
        if (!c.wasPermutated() && !c.wasUpdated()) {
            for (EventDefinition e : c.getRemoved()) {
                List<EventTableEntry> entriesToRemove = new ArrayList<>();
                LOG.info("removing selection");
                // A removed definition is looked for in every tab, while added ones below go only
                // to the table shown.
                for (Tab t : tabPane.getTabs()) {
                    ObservableList<EventTableEntry> selectionList
                        = tableMap.get(t).getSelectionList();
                    for (EventTableEntry entry : selectionList) {
                        if (entry.getDefinition().equals(e)) {
                            entriesToRemove.add(entry);
                        }
                    }
                    selectionList.removeAll(entriesToRemove);
                }
            }
            for (EventDefinition s : c.getAddedSubList()) {
                LOG.info("Adding selection to table");
                // New definitions go to whichever tab is selected at the time of the change.
                getCurrentTable().addSelection(s);
            }
            // Incremented once per add/remove sub-change, however many events it carries.
            tableChanged.set(tableChanged.get() + 1);
        }
        }
    }

    /** The playback toolbar of the window the tables belong to. */
    public void setPlaybackToolbar(edu.nornedor.raven.core.toolbars.PlaybackToolbar playbackToolbar) {
        this.playbackToolbar = playbackToolbar;
    }

    public EventTableController getCurrentTable() {
        // Null when no tab is selected or the selected tab has no tableMap entry yet.
        return tableMap.get(tabPane.getSelectionModel().getSelectedItem());
    }

    public ObservableSet<String> getTableNames() {
        return tableNames;
    }

    public ObjectProperty<EventTableController> getCurrentTableProperty() {
        return currentTableProperty;
    }

    /** @return the table of the given name, or null */
    public EventTableController getTableController(String tableName) {
        // Returns the first match only. Two tables may share a name after a rename.
        return tableMap.values().stream().filter(c -> c.getName().equals(tableName)).findFirst().orElse(null);
    }

    /** @return a count that grows each time events are added to or removed from the tables */
    public ReadOnlyIntegerProperty tableChangedProperty() {
        return tableChanged.getReadOnlyProperty();
    }

    /** @return the names of the annotation columns of all tables */
    public Set<String> getAnnotationColumnNameSet() {
        Set<String> names = new HashSet<>();
        // Includes hidden columns, because getAnnotationColumns also reads the column
        // configuration list.
        tableMap.values().forEach(c -> names.addAll(c.getAnnotationColumns()));
        return names;
    }

    public boolean isAnnotationMode() {
        return annotationMode;
    }

    public void setAnnotationMode(boolean annotationMode) {
        this.annotationMode = annotationMode;
    }

    @FXML
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        btnNewTab.setOnAction(event -> {
            try {
                createNewTab();
            } catch (Exception e) {
                LOG.error("Error while creating new tab. {}", e.getMessage());
            }
        });

        // Re-evaluated on every add or remove, so closing stays disabled while one tab or none
        // remains.
        tabPane.getTabs().addListener((ListChangeListener<Tab>) c -> {
            c.next(); // At the moment we only support ONE change so we can cleanly "consume" it

            // If we only have one tab, prevent the user from closing it.
            if (tabPane.getTabs().size() <= 1) {
                tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            } else {
                tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
            }
        });

        // Listen to the currently selected tab via the properties of the
        // SelectionModel and make appropriate UI updates.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab t, Tab t1) {
                // null check to avoid null pointer exception
                currentTableProperty.set(tableMap.get(t1));
                if (t1 != null) {
                    EventTabPaneController.this.parentWindow
                        .setCurrentTabIdAndSelectionList(t1.getId());
                    LOG.info("Selected Tab: " + t1.getText());
                    LOG.info("Selected Tab id: " + t1.getId());
                }
            }
        });
    }

    @Override
    public SelectionDisplayHandler getParentWindow() {
        return parentWindow;
    }

    /**
     * parentWindow must be set before createNewTab, which registers the tab's selection list with
     * it.
     */
    public void postInit(SelectionDisplayHandler parentWindow) throws IOException {
        this.parentWindow = parentWindow;
        createNewTab();
    }

    /**
     * Creates a new tab, and creates an entry in the tableMap for that tab and
     * its controller.
     * Also calls parentWindow.createSelectionList to creata a selection
     * list for this tab.
     *
     * @throws IOException If error loading EventTable.fxml
     */
    public void createNewTab() throws IOException {
        // Steps: load the table FXML, give the table the next number, register a selection list
        // keyed by the tab id, then show the table in the tab.
        URL tableFxml = EventTableController.class.getResource("EventTable.fxml");
        ComponentProvider table = new ComponentProvider<>(tableFxml, resources);
        ((EventTableController) table.getController()).setName(resources.getString("table")
            + " " + nextTableNumber);
        LOG.info("tabPane: " + tabPane.getHeight());

        Tab tab = new Tab();
        tab.setId(String.valueOf(nextTableNumber));
        ++nextTableNumber;
        LOG.info("created new tab with tabId: " + tab.getId());
        // create new selection list with key = tab id
        parentWindow.createSelectionList(tab.getId(),
            ((EventTableController) table.getController()).getIdProvider(), this, this);

        EventTableController controller = (EventTableController) table.getController();
        // Must run before the table is used: it builds the columns and binds the selection list to
        // the rows.
        controller.postInit(this);
        Region root = table.getRoot();
        GridPane rootGridPane = new GridPane();
        ColumnConstraints cc = new ColumnConstraints();
        cc.setMinWidth(10.0);
        cc.setPrefWidth(100.0);
        cc.setHgrow(Priority.ALWAYS);
        rootGridPane.getColumnConstraints().add(cc);

        RowConstraints rc = new RowConstraints();
        rc.setMinHeight(10.0);
        rc.setPrefHeight(30.0);
        rc.setVgrow(Priority.ALWAYS);
        rootGridPane.getRowConstraints().add(rc);

        rootGridPane.add(root, 0, 0);
        tab.setContent(rootGridPane);
        tab.textProperty().bind(((EventTableController) table.getController()).nameProperty());
        ((EventTableController) table.getController()).modifiedProperty()
            .addListener((observable, oldV, newV) -> {
            // A star on the tab marks a table with unsaved changes.
            if (newV) {
                tab.setGraphic(FontIcon.of(MaterialDesign.MDI_STAR, 12));
            } else {
                tab.setGraphic(null);
            }
        });

        tab.setOnCloseRequest(event -> {
            // An empty stateChange adds no reason to the save prompt.
            if (!handleTabClosing(controller, tab, "")) {
                // don't close tab
                event.consume();
            }
        });
        tab.setOnClosed(event -> {
            tableMap.remove(tab);
            tableNames.remove(controller.getName());
        });
        // The tabs-list listener fires here and sets the closing policy for the new tab count.
        tabPane.getTabs().add(tab);
        // Must be in tableMap before select(tab) below, because the selection listener looks the
        // tab up in tableMap to set the current table.
        tableMap.put(tab, controller);
        tableNames.add(controller.getName());
        currentTableProperty.set(controller);


        tab.textProperty().bind(controller.nameProperty());
        tabPane.getSelectionModel().select(tab);

        MenuItem renameTab = new MenuItem(resources.getString("rename.table"));
        renameTab.setOnAction(e -> {
            LOG.info("rename tab " + controller.getName());
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle(resources.getString("rename.table"));
            dialog.setHeaderText(resources.getString("new.table.name"));
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(n -> {
                // Only the table's name changes. The tab text follows through the nameProperty
                // binding, but tableNames keeps the old name.
                tableMap.get(tab).setName(n);
            });
        });
        ContextMenu contextMenu = new ContextMenu(renameTab);
        tab.setContextMenu(contextMenu);
        // Deferred until the tab has been laid out, since the header lookup in
        // addHeaderContextMenu needs the skin to exist.
        Platform.runLater(controller::addHeaderContextMenu);

    }

    /**
     * If the given table has been modified and has at least one event
     * in it, then ask user if they are sure they want to close it. If they do,
     * ask if they want to save it. If they do, call
     * {@link #showSaveTableFileChooserAndSave(EventTableController)}. If user
     * cancels the table save file chooser or error while trying to save,
     * return false which prevents the table from being closed / removed.
     *
     * @param controller table controller which table is closing
     * @param tab tab associated with the table
     * @param stateChange string to be added to the save prompt confirmation
     *        dialog detailing the state change that originated from the user
     *        trying to close the main stage and the application.
     * @return true except user cancels the dialog or user clicks yes to save
     *         table and then cancels from the filechooser dialog that follows
     *         or there is an error saving the table.
     */
    private boolean handleTabClosing(EventTableController controller, Tab tab, String stateChange) {
        boolean closeTable = true;
        // A modified table with no events closes without asking.
        if (controller.modifiedProperty().get() && controller.getEvents().size() >= 1) {
            LOG.info("table dirty, need to confirm closing and offer to save before closing");
            closeTable = confirmCloseTableAndOfferToSave(controller, tab, stateChange);
        } else {
            LOG.info("Table not modified, clear the selection list then close the tab");
            // The tab's selection list is cleared only once closing is certain.
            parentWindow.clearSelectionList(tab.getId(), this);
        }
        return closeTable;
    }

    /**
     * Show the FileChooser so user can specify the location and filename to
     * save the table. Then, call {@link #saveTable(File, EventTableController)}
     * to actually save the file.
     *
     * @param controller table controller to be used for saving
     *
     * @return true if table has been saved, false or user cancels filechooser
     *         or unsuccessful save.
     */
    public boolean showSaveTableFileChooserAndSave(EventTableController controller) {
        boolean rc = false;

        // Created once and reused. Only the initial directory and file name are set on each call.
        if (saveTableChooser == null) {
            saveTableChooser = new FileChooser();
            saveTableChooser.setTitle(resources.getString("select.location.to.save.the.event.table"));
            saveTableChooser.getExtensionFilters().add(EXT_FILTER);
        }
        saveTableChooser.setInitialDirectory(RavenFileUtils.getLastDir(prefs, LAST_TABLE_DIR));
        String tableName = controller.getName();
        saveTableChooser.setInitialFileName(tableName + ".raventable");

        File f = saveTableChooser.showSaveDialog(tabPane.getScene().getWindow());
        if (f != null) {
            // save the file directory only

            prefs.put(LAST_TABLE_DIR, f.toPath().getParent().toFile().getAbsolutePath());
            try {
                saveTable(f, controller);
                Notifications.create()
                    .title(resources.getString("event.table.saved1"))
                    .text(MessageFormat.format(
                        resources.getString("the.event.table.has.been.saved.successfully.to.0"),
                        f.toPath()))
                    .position(Pos.TOP_LEFT)
                    .showInformation();
                rc = true;
            } catch (IOException e) {
                // The wrapped exception's message starts with the cause's class name, and that
                // message is what the alert shows.
                Alert saveFileErr = RavenAlert.error(e.getLocalizedMessage(),
                    resources.getString("error.dialog1"));
                saveFileErr.setHeaderText(resources.getString("failed.to.save.event.table1"));
                saveFileErr.showAndWait();
            }
        }

        return rc;
    }

    /**
     * Confirm that user wants to close the table and offer to save the table. If
     * tries save, call {@link #showSaveTableFileChooserAndSave(EventTableController)}
     *
     * @param controller table controller that needs to save contents
     * @param tab tab associated with the table
     * @param stateChange string indication reasons user want to close.
     * @return true if have taken action on table, either user doesn't want
     *         to save the table, or has successfully saved the table. False
     *         if user cancels the dialog, cancels the file chooser that
     *         prompts the user where to save the table, or cannot successfully
     *         save the table.
     */
    private boolean confirmCloseTableAndOfferToSave(EventTableController controller, Tab tab,
        String stateChange) {
        boolean proceed = true;
        String tableName = controller.getName();

        Alert saveTableBeforeClosing = RavenAlert.confirmation(
            resources.getString("do.you.want.to.save.the.table.before.closing"),
            resources.getString("close.table.tab"));
        saveTableBeforeClosing.setHeaderText(
            resources.getString("save.table.before.closing") + ": " + tableName + ",  "
                + stateChange);
        // New ButtonType instances on each call, so the result below is compared by identity.
        ButtonType yesBtn = new ButtonType(resources.getString("yes"));
        ButtonType noBtn = new ButtonType(resources.getString("no"));
        ButtonType cancelBtn = new ButtonType(resources.getString("cancel"));

        saveTableBeforeClosing.getButtonTypes().setAll(yesBtn, noBtn, cancelBtn);
        saveTableBeforeClosing.showAndWait();
        ButtonType btnClicked = saveTableBeforeClosing.getResult();

        // Saying yes closes the table only if the save succeeded. A cancelled chooser or failed
        // write keeps it open.
        if (btnClicked == yesBtn) {
           if (!showSaveTableFileChooserAndSave(controller)) {
               LOG.info("Saving table not successful, or user canceled save chooser dialog,"
                   + " don't close the table");
               proceed = false;
           } else {
               LOG.info("Table saved, now remove the tab and clear selection list");
               parentWindow.clearSelectionList(tab.getId(), this);
               proceed = true;
           }
        } else if (btnClicked == noBtn) {
            LOG.info("user chooses not to save the table, just simply remove the tab and clear the"
                + " events in selection list");
            parentWindow.clearSelectionList(tab.getId(), this);
            proceed = true;
        } else if (btnClicked == cancelBtn) {
            LOG.info("user cancels closing table confirmation dialog, don't close the table or stage");
            proceed = false;
        }

        return proceed;

    }

    /**
     * Save a copy of current table to the given file.
     *
     * @param f file to save events
     */
    public void saveCurrentTable(File f) throws IOException {
        try {
            getCurrentTable().saveTable(f.toPath());
        } catch (IOException e) {
            // Wraps the cause, so callers see an IOException whose message includes the original
            // one.
            throw new IOException(e);
        }
    }

    /**
     * Save a copy of the given table to the given file.
     *
     * @param f file to save events
     * @param controller table controller whose table is saved
     */
    public void saveTable(File f, EventTableController controller) throws IOException {
        try {
            controller.saveTable(f.toPath());
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Open an event table file, read in the file and open a new table and
     * populate it with events read from the file.
     *
     * @param f file to open.
     *
     * @throws IOException If error reading events from file.
     */
    public void openTable(File f) throws IOException {
        try {
            // Read first, so a file that fails to load leaves the tabs untouched.
            EventTableData dataFromFile = EventTableData.loadFromJSon(f);

            getParentWindow().getSignalSource();

            // The new tab becomes the selected one, so the events added below reach this table
            // through onChanged.
            createNewTab();
            EventTableController controller = getCurrentTable();

            // When we load the saved table into controller, we need to get the
            // max id from table and set controller's idProvider next id to
            // max + 1, to avoid colliding with IDs when adding new events.
            ObservableList<EventDefinition> currentSelectionList =
                getParentWindow().getCurrentSelectionList();
            AtomicInteger maxId = new AtomicInteger();
            dataFromFile.eventList.forEach(entry -> {
                EventDefinition event = entry.getDefinition();
                // Adding to the current selection list is what creates the row in this table.
                currentSelectionList.add(event);
                int currentId = event.getIdNum();
                // Example: loaded ids 3, 7 and 5 give maxId 7, so the next new event gets id 8.
                if (maxId.get() < currentId) {
                    maxId.set(currentId);
                }
                getParentWindow().clearSelection();
            });
            // Restore the saved annotation columns and values of the rows
            if (!dataFromFile.eventList.isEmpty()) {
                // Column names are taken from the first event only. An empty file adds no
                // annotation columns.
                dataFromFile.eventList.get(0).getAnnotations().keySet().forEach(controller::addAnnotation);
            }
            for (int i = 0; i < dataFromFile.eventList.size(); i++) {
                // Assumes the i-th loaded event became the i-th row of this table.
                controller.getEvents().get(i).getAnnotations().putAll(dataFromFile.eventList.get(i).getAnnotations());
            }
            controller.getIdProvider().setNext(maxId.intValue() + 1);
            controller.setLastSaveLocation(f.toPath());
            // The rows added above marked the table modified. A freshly opened table counts as
            // saved.
            controller.setModified(false);
        } catch (IOException e) {
            throw new IOException(e);
        }

    }

    public static URL getFXML() {
        return EventTabPaneController.class.getResource("EventTabPane.fxml");
    }

    /**
     * Confirm that user wants to close all tables including saving them. If
     * they want to save them, pop up file chooser dialog and save the tables.
     * After all tabs are removed, create a new empty tab.
     *
     * @param stateChange string indicating the state change that prompts
     *        the close all tabs confirmation dialog
     */
    public boolean OfferToSaveAndCloseAllTabs(String stateChange) {
        boolean rc = false;

        // Need to read in all tabs at once or we get a concurrent modification exception
        // since we're removing items from the tabpane tabs.
        Tab[] allTabs = tabPane.getTabs().toArray(new Tab[0]);

        LOG.info("Closing all tabs");

        boolean closeAllTables = true;
        for (Tab tab : allTabs) {
            // Removing a tab from the list directly skips its close request handler, so
            // handleTabClosing stands in for it here.
            if (handleTabClosing(tableMap.get(tab), tab, stateChange)) {
                tabPane.getTabs().remove(tab);
                tableMap.remove(tab);
            } else {
                // as long as user chooses not to close any of the tab,
                // we don't close the window and return false
                closeAllTables = false;
            }
        }

        if (!closeAllTables) {
            rc = false;
        } else {
            try {
                // All tabs are gone, so numbering restarts and the new tab is again id "1".
                nextTableNumber = 1;
                // operation of closing tabs is successful, then just close
                // them all and create a new tab
                createNewTab();
            } catch (IOException e) {
                LOG.error("Error creating new tab after removing all");
            }
            rc = true;
        }

        return rc;
    }
}
