/*
 * Manages a tab pane in which each tab shows one event table, and keeps a map from each tab to
 * that table's controller. Selection callbacks from the parent window's selection manager are
 * mirrored into the tables of every tab. Newly added definitions go only to the table of the
 * currently selected tab. postInit must run after initialize: it sets the parent window that the
 * listeners and createNewTab use, then opens the first tab. Each tab's id comes from a counter and
 * also keys its selection list in the selection manager. Closing one tab, closing all tabs and
 * saving share confirm-and-save logic that clears a tab's selection list once closing is agreed.
 */
package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.comp.ComponentController;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.SelectionListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class for a tabbed pane. The tabbed pane allows users to have
 * multiple event tables open at once. Each tab corresponds to a table
 * controller.
 *
 */
public class EventTabPaneController implements ComponentController,
        ListChangeListener<EventDefinition>,
        SelectionListener {

    private static final Logger LOG = LoggerFactory.getLogger(
            EventTabPaneController.class);

    private ChartDisplayWindow parentWindow;
    /**
     * Tab-to-controller lookup used by almost every method. Entries are added in createNewTab and
     * removed by a tab's onClosed handler. Code that walks tabPane.getTabs() calls get on each tab
     * without a null check, so every open tab is expected to have an entry.
     */
    private final Map<Tab, EventTableController> tableMap = new HashMap<>();

    private ResourceBundle resources;

    @FXML
    private TabPane tabPane;

    @FXML
    private Button btnNewTab;
    
    @FXML
    private BorderPane rootPane;

    /**
     * Supplies both the default table name suffix and the tab id. It starts at 1, goes up by one
     * per new tab, and is reset to 1 only after all tabs are closed. For example, the third tab
     * created gets id "3" and the name "<table text> 3".
     */
    private int nextTableNumber = 1;

    public static final ExtensionFilter EXT_FILTER = new ExtensionFilter("Raven Event Table", "*.raventable");

    private FileChooser saveTableChooser;

    private static final String LAST_TABLE_DIR = "last.table.directory";
    /**
     * Directory the save chooser opens in, defaulting to the user's home directory. It is static,
     * so it is shared by every pane, and it is stored through the preference manager after each
     * file is chosen.
     */
    private static final StringPreference lastTableDir
            = Application.getPreferenceManager()
            .createPrivateStringPreference(LAST_TABLE_DIR,
                    FileUtils.getUserDirectoryPath());
    /**
     * Set from outside through setCellClicked. When it is true, selectDefAndShowTab leaves the
     * matching table's selection and the shown tab as they are, and then resets the flag.
     */
    private boolean cellClicked = false;
    
    /**
     * Stays false until setAnnotationMode(true) is called. While it is false, keyPressed only logs
     * and ignores the key.
     */
    private boolean annotationMode;


    @Override
    public void selectionAdded(EventDefinition def) {
        if (def == null) {
            return;
        }
    }

    @Override
    public void selectionCommitted(EventDefinition newDef) {

    }

    @Override
    public void selectionDefinitionChanged(EventDefinition def) {
        // For each tab, every entry whose definition equals def is refreshed from def. Matching
        // relies on EventDefinition.equals, so one definition can update entries in several
        // tables.
        for (Tab t : tabPane.getTabs()) {
            for (EventTableEntry entry : tableMap.get(t).getSelectionList()) {
                if (entry.getDefinition().equals(def)) {
                    entry.updateEntry(def);
                }
            }
        }
    }

    @Override
    public void selectionActivated(EventDefinition newDef) {
        selectDefAndShowTab(newDef);
    }
    
    /**
     * A null definition clears the selection in every table. Otherwise each tab holding an entry
     * equal to newDef gets that entry as its only selection, scrolls to it and is brought to the
     * front, unless cellClicked is set. The flag is reset on the first match. For example, with a
     * click flagged and the definition in tabs 1 and 2, tab 1 is left alone but tab 2 is still
     * selected and shown.
     */
    public void selectDefAndShowTab(EventDefinition newDef){
        for (Tab t : tabPane.getTabs()) {
            if (newDef == null) {
                tableMap.get(t).getSelectionModel().clearSelection();
            } else {
                for (EventTableEntry entry : tableMap.get(t).getSelectionList()) {
                    if (entry.getDefinition().equals(newDef)) {
                        if (!isCellClicked()) {
                            tableMap.get(t).getSelectionModel().clearSelection();
                            tableMap.get(t).getSelectionModel().select(entry);
                            tableMap.get(t).focusActiveSelectionRow();
                            tabPane.getSelectionModel().select(t);
                            
                        }
                        setCellClicked(false);
                    }
                }
            }
        }
    }

    @Override
    public void selectionUpdated(EventDefinition def) {

    }

    @Override
    public void onChanged(ListChangeListener.Change<? extends EventDefinition> c) {
        // Each change segment is handled in turn. Permutations and updates are skipped, so only
        // plain additions and removals reach the tables.
        while (c.next()) {

        if (!c.wasPermutated() && !c.wasUpdated()) {
            for (EventDefinition def : c.getRemoved()) {
                // Entries are collected first and removed afterwards, because removing from the
                // observable list while iterating over it would disturb the loop.
                List<EventTableEntry> removeList = new ArrayList<>();

                LOG.info("removing selection");
                for (Tab t : tabPane.getTabs()) {
                    ObservableList<EventTableEntry> sl = tableMap.get(t).getSelectionList();

                    for (EventTableEntry entry : sl) {
                        if (entry.getDefinition().equals(def)) {
                            removeList.add(entry);
                        }
                    }
                    sl.removeAll(removeList);
                }
            }

            for (EventDefinition def : c.getAddedSubList()) {
                LOG.info("Adding selection to table");
                // Added definitions go only to the table of the selected tab, which is looked up
                // once per added definition.
                EventTableController EvTC = getCurrentTable();
                EvTC.addSelection(def);
            }
        }
        }
    }

    public EventTableController getCurrentTable() {
        // Gives null when no tab is selected or the selected tab has no map entry.
        return tableMap.get(tabPane.getSelectionModel().getSelectedItem());
    }
    
    @FXML
    public void initialize(URL fxmlPath, ResourceBundle r) {
        this.resources = r;

        // A failure while building a tab is only logged, so the button stays usable and nothing
        // propagates into the event handler.
        btnNewTab.setOnAction(e -> {
            try {
                createNewTab();
            } catch (Exception ex) {
                LOG.error("Error while creating new tab. {}", ex.getMessage());
            }
        });

        // change.next() moves to the first change before the list is read. Only the resulting size
        // matters here.
        tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
            change.next();

            // With a single tab (or none) the close buttons are hidden, so the UI always keeps at
            // least one table open. With two or more tabs, every tab can be closed.
            if (tabPane.getTabs().size() <= 1) {
                tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
            } else {
                tabPane.setTabClosingPolicy(TabClosingPolicy.ALL_TABS);
            }
        });

        tabPane.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab old_t, Tab new_t) {
                // new_t is null when the selection is cleared, for example when the last tab is
                // removed. Otherwise the selection manager switches to the list keyed by the tab's
                // id.
                if (new_t != null) {
                    parentWindow.getSelectionManager().setCurrentTableIdAndSelectionList(new_t.getId());
                    LOG.debug("Selected Tab: {}  ID: {}", new_t.getText(), new_t.getId());
                }
            }
        });

        tabPane.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
    }

    @Override
    public ChartDisplayWindow getParentWindow() {
        return parentWindow;
    }
    
    /**
     * The first tab is created only after parentWindow is set, since createNewTab calls its
     * selection manager.
     */
    public void postInit(ChartDisplayWindow parentWindow) throws IOException {
        this.parentWindow = parentWindow;
        createNewTab();
    }
    
    
    /**
     * Creates a new tab
     *
     * @throws IOException
     */
    public void createNewTab() throws IOException {
        // The pending selection is committed while the previous tab's selection list is still
        // current.
        parentWindow.getSelectionManager().commitSelection();
        URL fxmlUrl = EventTableController.class.getResource("EventTable.fxml");
        ComponentProvider<EventTableController, Region> controlProvider
                = new ComponentProvider<>(fxmlUrl, resources);
        EventTableController controller = controlProvider.getController();
        controller.setName(resources.getString("table") + " " + nextTableNumber);
        Tab newTab = new Tab();
        // The id is the counter as text. The same string is passed to createSelectionList and
        // later to setCurrentTableIdAndSelectionList and clearSelectionList.
        newTab.setId(String.valueOf(nextTableNumber));
        nextTableNumber++;

        LOG.info("created new tab with tabId: {}", newTab.getId());
        // Create new selection list
        parentWindow.getSelectionManager().createSelectionList(newTab.getId(),
                controller.getIdProvider(), this, this);
        EventTableController tableController = controlProvider.getController();
        tableController.postInit(this);
        
        Region c = controlProvider.getRoot();
        
        // The table root sits in a one-cell grid whose column and row grow ALWAYS, so the table
        // fills the tab when it is resized.
        GridPane gp = new GridPane();
        ColumnConstraints colcon = new ColumnConstraints();
        colcon.setMinWidth(10.0);
        colcon.setPrefWidth(100.0);
        colcon.setHgrow(Priority.ALWAYS);
        gp.getColumnConstraints().add(colcon);
        
        RowConstraints rowcon = new RowConstraints();
        rowcon.setMinHeight(10.0);
        rowcon.setPrefHeight(30.0);
        rowcon.setVgrow(Priority.ALWAYS);
        gp.getRowConstraints().add(rowcon);
        
        gp.add(c, 0, 0);
        
        newTab.setContent(gp);

        newTab.textProperty().bind(
                controlProvider.getController().nameProperty());

        controlProvider.getController().modifiedProperty().addListener(
                (ChangeListener<? super Boolean>) (ObservableValue<? extends Boolean> o, Boolean ov, Boolean modified) -> {
                    // A star icon marks unsaved changes. It is removed when the table's modified
                    // flag goes back to false, for example after openTable.
                    if (modified) {
                        newTab.setGraphic(FontIcon.of(MaterialDesign.MDI_STAR, 12));
                    } else {
                        newTab.setGraphic(null);
                    }
                });
        
        // handleTabClosing returns false when the user cancels or the save fails. Consuming the
        // request then keeps the tab open.
        newTab.setOnCloseRequest(event -> {
            EventTableController entc = controlProvider.getController();
            if (!handleTabClosing(entc, newTab,"")){
                event.consume();
            }
        });
        newTab.setOnClosed(event -> tableMap.remove(newTab));

        // The selection list for this id was created above, so selecting the tab lets the
        // selection listener in initialize switch to an existing list. Putting the tab in the map
        // before selecting it lets the refresh listener find its controller.
        tabPane.getTabs().add(newTab);
        tableMap.put(newTab, tableController);
        newTab.textProperty().bind(tableController.nameProperty());

        tabPane.getSelectionModel().select(newTab);

        // Refresh the table of the newly selected tab
        tabPane.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<? super Tab>) (ObservableValue<? extends Tab> o, Tab oldTab, Tab newTab1) -> {
                    // etc is null when no tab is selected or the tab is no longer in the map.
                    EventTableController etc = tableMap.get(newTab1);
                    if (etc != null) {
                        etc.refresh();
                    }
                });

        MenuItem renameMenuItem = new MenuItem(resources.getString("rename.table"));

        // The new name is set on the controller, and the tab text follows it through the binding
        // on nameProperty. Whatever text is confirmed is used as is, including an empty string.
        // Cancelling the dialog changes nothing.
        renameMenuItem.setOnAction(onAction -> {
            LOG.info("rename tab {}", controlProvider.getController().getName());
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle(resources.getString("rename.table"));
            dialog.setHeaderText(resources.getString("new.table.name"));

            dialog.showAndWait().ifPresent((s) -> {
                tableMap.get(newTab).setName(s);
            });
        });

        newTab.setContextMenu(new ContextMenu(renameMenuItem));

        // This handler runs both when the tab gains and when it loses selection, so one switch
        // between tabs commits the selection from both tabs' handlers.
        newTab.setOnSelectionChanged(new EventHandler<Event>() {

            @Override
            public void handle(Event arg0) {
                LOG.debug("Tab selection about to change, commit selection");
                parentWindow.getSelectionManager().commitSelection();
            }
        });
    }

    /**
     * Check to see if the closing table was modified, if yes then offer to
     * save.
     *
     * @param etc
     * @param t
     * @param exitingString text appended to the confirmation header
     * @return true if the table was saved or should be closed.
     */
    private boolean handleTabClosing(EventTableController etc, Tab t, String exitingString){
        // The active selection is cleared before deciding. An unmodified table, or one with no
        // events even if modified, closes without a prompt after its selection list is cleared.
        parentWindow.getSelectionManager().clearSelection();
        if (!etc.modifiedProperty().get() || etc.getEvents().size() < 1) {
            parentWindow.getSelectionManager().clearSelectionList(t.getId(), this);
            return true;
        } else {
            return confirmCloseTableAndOfferToSave(etc, t, exitingString);
        }
    }

    /**
     * Shows save table dialog, saves table if the user is OK Returns true if
     * the user chose a location and did save without error. False means there
     * was some problem saving and/or the user canceled.
     *
     * @return true if a table file was chosen and saved.
     */
    public boolean showSaveTableFileChooserAndSave(EventTableController etc) {
        // The chooser is created once and reused, with its title and extension filter set only on
        // that first call.
        if (saveTableChooser == null) {
            saveTableChooser = new FileChooser();
            saveTableChooser.setTitle(resources.getString("table.save.location"));
            saveTableChooser.getExtensionFilters().add(EXT_FILTER);
        }

        // The start directory is reapplied from the preference on every call, so it follows the
        // last save made anywhere.
        RavenFileUtils.setLastDirFromPref(lastTableDir, saveTableChooser);

        String title = etc.getName();
        saveTableChooser.setInitialFileName(title + ".raventable");

        File f = saveTableChooser.showSaveDialog(tabPane.getScene().getWindow());

        // A null file means the chooser was cancelled, and the method returns false. When a file
        // is chosen, the directory preference is stored even if the save that follows fails.
        if (f != null) {
            lastTableDir.setValue(f.getParent());
            Application.getPreferenceManager().storePreference(lastTableDir);

            try {
                saveTable(f, etc);
                Notifications.create()
                        .title(resources.getString("event.table.saved"))
                        .text(MessageFormat.format(resources.getString("table.save.ok"), f.toPath()))
                        .position(Pos.TOP_RIGHT)
                        .showInformation();
                return true;
            } catch (IOException ex) {
                // A save error is shown in an alert, and the method falls through to return false.
                Alert alert = RavenAlert.error(resources.getString("error"), ex.getLocalizedMessage());
                alert.setHeaderText(resources.getString("table.save.fail"));
                alert.showAndWait();
            }
        }
        return false;
    }

    /**
     * Yes opens the save chooser and allows closing only if the save worked. No allows closing
     * without saving. Cancel keeps the table open. In each allowed case the tab's selection list
     * is cleared here. A result that matches none of the three buttons leaves wasSaved at true.
     */
    private boolean confirmCloseTableAndOfferToSave(EventTableController etc, Tab t, String exitingString) {
        String name = etc.getName();

        Alert alert = RavenAlert.confirmation(
                resources.getString("close.table.tab"),
                resources.getString("table.save.before.closing"));
        // exitingString lets callers such as offerToSaveAndCloseAllTabs add context to the header.
        // A single tab close passes an empty string.
        alert.setHeaderText(resources.getString("save.table.before.closing")
                + ": " + name + ",  " + exitingString);

        ButtonType saveButton = new ButtonType(resources.getString("yes"));
        ButtonType cancelSave = new ButtonType(resources.getString("no"));
        ButtonType cancel = new ButtonType(resources.getString("cancel"));

        alert.getButtonTypes().setAll(saveButton, cancelSave, cancel);

        alert.showAndWait();

        ButtonType result = alert.getResult();

        boolean wasSaved = true;
        if (result == saveButton) {
            if (!showSaveTableFileChooserAndSave(etc)) {
                LOG.info("Saving table not successful, or user canceled save chooser dialog, don't close the table");
                wasSaved = false;
            } else {
                LOG.info("Table saved, now remove the tab and clear selection list");
                // now we can clear the selection list
                parentWindow.getSelectionManager().clearSelectionList(t.getId(), this);
                wasSaved = true;
            }
        } else if (result == cancelSave) {
            LOG.info("user chooses not to save the table, just simply remove the tab and clear the events in selection list");
            // now we can clear the selection list
            parentWindow.getSelectionManager().clearSelectionList(t.getId(), this);
            wasSaved = true;
        } else if (result == cancel) {
            LOG.info("user cancels closing table confirmation dialog, don't close the table or stage");
            wasSaved = false;
        }
        return wasSaved;
    }

    /**
     * Saves the currently selected event table to the given file.
     *
     * @throws IOException
     */
    public void saveCurrentTable(File f) throws IOException {

        // An IOException from the table is wrapped in a new IOException, so callers get the
        // original as its cause.
        EventTableController EvTC = getCurrentTable();
        try {
            EvTC.saveTable(f.toPath());
        } catch (IOException ioException) {
            throw new IOException(ioException);
        }
    }

    /**
     * Same as saveCurrentTable but for a given table. The original IOException becomes the cause
     * of the one thrown.
     */
    public void saveTable(File f, EventTableController etc) throws IOException {
        try {
            etc.saveTable(f.toPath());
        } catch (IOException ioException) {
            throw new IOException(ioException);
        }
    }

    /**
     * Opens a saved EventTable in a new event table tab.
     *
     * @param file
     */
    public void openTable(File file, boolean requireSameSignal) {
        try {
            // Every failure, including a bad file and a signal mismatch, is caught below and shown
            // in an error alert instead of being thrown. A mismatch is detected before any tab is
            // created, so nothing is added.
            EventTableData etd = EventTableData.loadFromJSon(file);
            // if different signal, do NOT load the table
            SignalSource chartSignal = this.getParentWindow().getSignalSource();
            SignalSource tableSignal = etd.signal;
            if (requireSameSignal && !tableSignal.equals(chartSignal)) {
                throw new UnsupportedOperationException("This Event Table was made using a different signal.");
            }
            
            // Creates a new event table for EventTableData
            this.createNewTab();
            // createNewTab selects the tab it adds, so the current table here is the new, empty
            // one.
            EventTableController etc = this.getCurrentTable();
                        
            this.getParentWindow().getSelectionManager().getCurrentSelectionList();
            
            // The id provider resumes just past the largest loaded id. For example, entries with
            // ids 3, 7 and 5 give a next id of 8, and an empty table gives 0 + 1 = 1.
            AtomicInteger maxSelId = new AtomicInteger();
            etc.loadDeserializedEntries(etd.eventList);
            etc.getEvents().forEach(e -> maxSelId.accumulateAndGet(e.getDefinition().getIdNum(), Math::max));
            etc.getIdProvider().setNext(maxSelId.intValue() + 1);

            // The file is recorded as the save location, and the table is marked unmodified so
            // closing it right away does not prompt.
            etc.setLastSaveLocation(file.toPath());
            etc.setModified(false);
        } catch (Exception ex) {
            LOG.error("Error opening table {}", file.getName(), ex);
            RavenAlert.error(resources.getString("event.table.open.error"),
                    file.getName() + "\n" + ex.getLocalizedMessage()).showAndWait();
        }
    }

    public static URL getFXML() {
        return EventTabPaneController.class.getResource("EventTabPane.fxml");
    }
    
    /**
     * Tabs are copied into an array because tabs are removed from the live list inside the loop.
     * Every tab is offered in turn, even after a cancel. If any tab stays open the method returns
     * false and leaves the counter alone. Otherwise the counter restarts at 1, and if requested a
     * fresh tab is made. A failure to make that tab is only logged, and the method still returns
     * true.
     */
    public boolean offerToSaveAndCloseAllTabs (String exitingString, boolean immediatelyCreateNewTab){
        
        // copy the tab list
        Tab [] tabList = tabPane.getTabs().toArray(new Tab [0]);
        
        boolean clearAllTabs = true;
        LOG.info("Closing all tabs");
        
        for (Tab t: tabList){
            EventTableController etc = tableMap.get(t);
            if (handleTabClosing(etc, t, exitingString)){
                // this tab was closed and can be removed from the list
                tabPane.getTabs().remove(t);
            } else {
                // the user canceled closing this tab, so it stays open
                clearAllTabs = false;
            }
        }
            
        if (clearAllTabs == false){
            return false;
        }
        // all tabs were disposed of
        
        // reset the table number and optionally create a new tab
        this.nextTableNumber = 1;
        if (immediatelyCreateNewTab){
            try {
                createNewTab();
            } catch (IOException ex) {
                LOG.error("Error creating new tab after removing all");
            }
        }
        
        return true;
        
    }
    
    public void keyPressed (KeyEvent keyEvent){
        if(!annotationMode){
            LOG.info("Key pressed, but Annotation Keymap not enabled");
            return;
        }else{
            // Keys go only to the table of the selected tab, and only while annotation mode is on.
            Tab curTab = tabPane.getSelectionModel().getSelectedItem();
            EventTableController entc = tableMap.get(curTab);
            entc.handleKeyPressed(keyEvent);
        }            
    }

    public boolean isCellClicked() {
        return cellClicked;
    }

    public void setCellClicked(boolean cellClicked) {
        this.cellClicked = cellClicked;
    }

    public boolean isAnnotationMode() {
        return annotationMode;
    }

    public void setAnnotationMode(boolean annotationMode) {
        this.annotationMode = annotationMode;
    }
    
}
