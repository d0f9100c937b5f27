package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.RavenApp;
import edu.nornedor.raven.core.annotation.AddAnnotationDialog;
import edu.nornedor.raven.core.annotation.AnnotationEditorOverlay;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.comp.ComponentController;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.data.ZonedComponent;
import edu.nornedor.raven.core.toolbars.PlaybackToolbar;
import edu.nornedor.raven.core.ui.ExportTableFormatDialog;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.FileChooser;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component contains multiple tabs and each tab contains corresponding
 * table view for events for each selection.
 *
 */
public class EventTabPaneController implements ComponentController, ListChangeListener<EventDefinition>,
    SelectionListener, ZonedComponent {

  private static final Logger LOG = LoggerFactory.getLogger(EventTabPaneController.class);

  @Getter
  private ChartDisplayWindow parentWindow;

  /**
   * Every tab in tabPane must have an entry here, because the loops below call tableMap.get(tab)
   * without a null check.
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
   * This feeds both the default table name and the tab id. It is reset to 1 only after all tabs
   * close.
   */
  private int nextTableNumber = 1;

  /**
   * The extension filter for saving and opening event tables
   */
  public static final FileChooser.ExtensionFilter EXT_FILTER ;
  static {
    EXT_FILTER = new FileChooser.ExtensionFilter("Raven Event Table", "*.raventable");
  }

  /**
   * FileChooser for saving an EventTable when the user closes a
   * Table tab, or selects "Save Event Table"
   */
  private FileChooser saveTableChooser;

  /**
   * FileChooser for exporting an EventTable
   */
  private FileChooser exportTableChooser;

  private static final String LAST_TABLE_DIR = "last.table.directory";

  /**
   * Created once at class load, with the user home directory as the default. Both the save and
   * export choosers read and store this same directory.
   */
  private static final StringPreference lastTableDir =
      RavenApp.getPreferenceManager().createPrivateStringPreference(LAST_TABLE_DIR, FileUtils.getUserDirectoryPath());

  @Getter
  private ObjectProperty<EventTableController> currentTableProperty;

  /**
   * Names are added in createNewTab and removed in a tab's onClosed handler. Renaming a table does
   * not change this set.
   */
  @Getter
  private ObservableSet<String> tableNames = FXCollections.observableSet();

  @Getter
  private ObservableSet<String> annotationColumnNameSet = FXCollections.observableSet();

  /**
   * Only changes of this value matter, not the value itself. It is never reset.
   */
  private final ReadOnlyIntegerWrapper changeCounter = new ReadOnlyIntegerWrapper(0);

  @Getter
  @Setter
  private boolean cellClicked = false;

  @Getter
  @Setter
  private boolean annotationMode;

  @Getter
  @Setter
  private PlaybackToolbar playbackToolbar;

  /**
   * Return integer property that changes when the table of events changes.
   *
   * @return int property that indicates if selections have changed.
   */
  public ReadOnlyIntegerProperty tableChangedProperty() {
    return changeCounter.getReadOnlyProperty();
  }
  protected void incrementChangedCounter() {
    changeCounter.set(changeCounter.get() + 1);
  }

  @Override
  public void selectionAdded(EventDefinition eventDefinition) {
    if (eventDefinition == null) return;

  }

  @Override
  public void selectionCommitted(EventDefinition selectionDefinition) {
    if (selectionDefinition == null) return;

    // when a selection definition is committed, get its ID number
    var idNum = selectionDefinition.getIdNum();
    List<String> annotationColumns = getCurrentTable().getAnnotationColumns();
    // if there are no annotation columns defined, no further action needed
    if (annotationColumns.isEmpty()) return; // no quick annotation keys defined
    // With an active overlay, annotation goes through it. Otherwise the dialog takes precedence
    // over defaults, and when neither applies, nothing is added.
    var overlay = getAnnotationEditorOverlay();
    // use the overlay to mark the annotation
    if (overlay != null && overlay.useOverlay()) {
      overlay.startNewAnnotation(annotationColumns, getCurrentTable());

    }else {
      // otherwise follow the user preferences for the annotation dialog and defaults
      boolean showDialog = AddAnnotationDialog.showDialogOnCommit.getValue();
      boolean loadDefaults = AddAnnotationDialog.useAnnotationDefaults.getValue();
      boolean hasDefaults  = !getCurrentTable().getDefaultColumnValues().isEmpty();

      if (showDialog) {
        runAddAnnotationDialog(idNum);

      } else if (loadDefaults && hasDefaults) {  // skip user prompt for annotation dialog
        getCurrentTable().addAnnotationData(idNum, getCurrentTable().getDefaultColumnValues(), false);

      }
    }
  }

  private AnnotationEditorOverlay getAnnotationEditorOverlay() {
    return getParentWindow().getAnnotationEditorOverlay();
  }

  public void notifyAnnotationsUpdated() {
    if (getAnnotationEditorOverlay() != null) getAnnotationEditorOverlay().refreshSelection();
  }

  private void runAddAnnotationDialog(Integer idNum) {
    boolean loadDefaults = AddAnnotationDialog.useAnnotationDefaults.getValue();
    // Defaults are passed only when the preference is set; otherwise the dialog gets null.
    AddAnnotationDialog annotationEditor = new AddAnnotationDialog(getParentWindow().getFxWindow(), "" + idNum,
        getCurrentTable().getAnnotationColumns(), (loadDefaults ? getCurrentTable().getDefaultColumnValues() : null));
    annotationEditor.showAndWait().ifPresent(result -> {
      // Only APPLY or OK stores the values. The refresh below runs whatever the result.
      if (result == ButtonType.APPLY || result == ButtonType.OK) {
        // The preference is read again after the dialog closes, so it can differ from loadDefaults
        // read above.
        getCurrentTable().addAnnotationData(idNum, annotationEditor.getAnnotationValueMap(), AddAnnotationDialog.useAnnotationDefaults.getValue());
      }
    });

    // refresh the color marking in the table
    getCurrentTable().refresh();
  }

  public TabPane getTabPane() {
    return tabPane;
  }

  public Map<Tab, EventTableController> getTableMap() { return tableMap; }

  @Override
  public void selectionDefinitionChanged(EventDefinition eventDefinition) {
    // A definition can appear in more than one table, so every matching entry in every tab is
    // updated.
    for (Tab tab : tabPane.getTabs()) {
      for (EventTableEntry entry : tableMap.get(tab).getEvents()) {
        if (entry.getDefinition().equals(eventDefinition)) {
          entry.updateEntry(eventDefinition);
        }
      }
    }
  }

  @Override
  public void selectionActivated(EventDefinition eventDefinition) {
    // there will be no definition if the user clears the selection b/c clicking in the waveform canvas
    // or background when nothing is selected
    if (getAnnotationEditorOverlay() != null) getAnnotationEditorOverlay().setEventTableController(getCurrentTable());

    // select the table and row containing this definition
    selectDefAndShowTab(eventDefinition);
  }

  /**
   * called when events definition selected/activated callback and need to select in the event table and event tab pane
   * @param eventDefinition the select definition
   */
  public void selectDefAndShowTab(EventDefinition eventDefinition) {
    // select the rows in any tables with this event def
    for (Tab tab : tabPane.getTabs()) {
      // A null definition clears the row selection in every table.
      if (eventDefinition == null) {
        // there will be no definition if the user clears the selection b/c clicking in the waveform canvas
        //  or when nothing is selected
        tableMap.get(tab).getSelectionModel().clearSelection();
      } else {
        for (EventTableEntry entry : tableMap.get(tab).getEvents()) {
          if (entry.getDefinition().equals(eventDefinition)) {
            // A click in a table row sets this flag so the row is not re-selected and the tab is
            // not switched. The flag is cleared at the first matching entry, so a later tab
            // holding the same definition is still selected and shown.
            if (!isCellClicked()) {

              tableMap.get(tab).getSelectionModel().clearSelection();
              tableMap.get(tab).getSelectionModel().select(entry);
              tableMap.get(tab).focusActiveSelectionRow();

              // Switching tabs here fires the tab selection listeners, which commit the selection
              // and update currentTableProperty.
              tabPane.getSelectionModel().select(tab);
            }

            setCellClicked(false);
          }
        }
      }
    }
  }

  @Override
  public void selectionUpdated(EventDefinition eventDefinition) {
  }

  @Override
  public void onChanged(ListChangeListener.Change<? extends EventDefinition> c) {
    // Permutations and in-place updates are ignored. Within each change, removals are handled
    // before additions.
    while (c.next()) {
    if (!c.wasPermutated() && !c.wasUpdated()) {
      for (EventDefinition eventDefinition : c.getRemoved()) {
        List<EventTableEntry> toDelete = new ArrayList<>();
        for (Tab tab : tabPane.getTabs()) {
          ObservableList<EventTableEntry> current = tableMap.get(tab).getEvents();
          // Matches are collected first and removed afterwards, so the list is not modified while
          // it is being iterated.
          for(Iterator<EventTableEntry> iterator = current.iterator(); iterator.hasNext(); ) {
            EventTableEntry eventTableEntry = iterator.next();
            if (eventTableEntry.getDefinition().equals(eventDefinition)) {
              toDelete.add(eventTableEntry);
            }
          }
          current.removeAll(toDelete);
        }
      }
      for (EventDefinition eventDefinition : c.getAddedSubList()) {
        // Added definitions always go to the current table, whichever table they were drawn for.
        getCurrentTable().addSelection(eventDefinition);
      }
    }
    }
  }

  public EventTableController getCurrentTable() {
    // Returns null when no tab is selected.
    return tableMap.get(tabPane.getSelectionModel().getSelectedItem());
  }

  public EventTableController getTableController( String tableName) {
    for(EventTableController controller: tableMap.values()) {
      // Returns the first table with this name, or null if none matches.
      if(controller.getName().equals(tableName)) {
        return controller;
      }
    }

    return null;
  }

  @FXML
  public void initialize(final URL location, final ResourceBundle resources) {
    this.resources = resources;
    this.currentTableProperty = new SimpleObjectProperty<>();

    // Failures are only logged.
    btnNewTab.setOnAction(evt -> {
      try {
        createNewTab(null);
      } catch (Exception e) {
        LOG.error("Error while creating new tab. {}", e.getMessage());
      }
    });

    tabPane.getTabs().addListener((ListChangeListener<Tab>)  change -> {
      change.next();
      // With one tab or none, closing is disabled, so the last table cannot be closed from the tab
      // bar.
      if(tabPane.getTabs().size() <= 1) {
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
      } else {
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
      }
    });

    // When the user selects a tab, update the selection manager with the
    // selection list associated with the tab id
    tabPane.getSelectionModel().selectedItemProperty().addListener( (observable, oldTab, newTab) -> {
      // newTab is null when the last remaining tab is removed.
      if (newTab != null) {
        // set this in the selection manager as the active table
        parentWindow.getSelectionManager().setCurrentTableIdAndSelectionList(newTab.getId());
        LOG.debug("Selected Tab: {}  ID: {}", newTab.getText(), newTab.getId());
      }
    });

    tabPane.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
  }

  /**
   * A new event table can now be associated with the parent window
   * @param parentWindow reference to the parent window
   */
  public void postInit(ChartDisplayWindow parentWindow) throws IOException {
    this.parentWindow = parentWindow;
    // Every window always starts with one empty table.
    createNewTab(null);
  }

  /**
   * create a new event table tab
   * @param upSertTableName name of the table, or null to generate a numbered name
   * @throws IOException if tab fxml loader has problems
   */
  public void createNewTab(String upSertTableName) throws IOException {
    // Commit any pending selection first, while the previous table is still current, so it lands
    // in that table rather than in the new one.
    parentWindow.getSelectionManager().commitSelection();

    //////////////////////////////////////////////   Build tab components
    // load the table view
    URL url = EventTableController.class.getResource("EventTable.fxml");
    ComponentProvider<EventTableController> provider = new ComponentProvider<>(url, resources);

    Tab tab = new Tab();

    // The tab id is the key of this table's selection list in the selection manager. A given name
    // doubles as the id. A numbered tab uses the bare number, so the third new tab gets the id
    // "3", and only numbered tabs advance nextTableNumber.
    if(upSertTableName != null) {
      provider.getController().setName(upSertTableName);
      tab.setId(upSertTableName);  // with existing use case is table opening

    } else {
      provider.getController().setName(resources.getString("table") + " " + this.nextTableNumber);
      tab.setId(String.valueOf(nextTableNumber));  // with no name provided, the case is a newly created table
      // in that case we need to create an id
      nextTableNumber += 1;
    }
    LOG.info("created new tab with tabId: {}", tab.getId());


    //////////////////////////////////////////////   Create the SelectionList
    parentWindow.getSelectionManager().createSelectionList(tab.getId(), provider.getController().getIdProvider(), this, this);




    //////////////////////////////////////////////   Create the tab and add some properties
    EventTableController eventTableController = provider.getController();
    eventTableController.postInit(this);

    Region root = provider.getRoot();

    //////////////////////////////////////////////   Tab Maker
    // wrap the table in a grid pane so that it resizes with the tab
    GridPane gridPane = new GridPane();
    ColumnConstraints col1 = new ColumnConstraints();
    col1.setMinWidth(10);
    col1.setPrefWidth(100);
    col1.setHgrow(Priority.ALWAYS);
    gridPane.getColumnConstraints().add(col1);
    RowConstraints row1 = new RowConstraints();
    row1.setMinHeight(10);
    row1.setPrefHeight(30);
    row1.setVgrow(Priority.ALWAYS);
    gridPane.getRowConstraints().add(row1);
    // add the root node to the root
    gridPane.add(root, 0, 0);

    tab.setContent(gridPane);

    EventTableController controller = provider.getController();
    tab.textProperty().bind(provider.getController().nameProperty());
    // The star marks unsaved changes.
    provider.getController().modifiedProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        tab.setGraphic(FontIcon.of(MaterialDesign.MDI_STAR, 12));
      } else {
        tab.setGraphic(null);
      }
    });
    // Consuming the event vetoes the close.
    tab.setOnCloseRequest(evt -> {
      boolean allowClose = handleTabClosing(controller, tab, "");

      if(!allowClose) evt.consume(); //don't allow the close to occur
    });
    // This keeps tableMap, tableNames and the annotation column set in step with the remaining
    // tabs.
    tab.setOnClosed(evt -> {
      tableMap.remove(tab);
      tableNames.remove(controller.getName());
      updateAnnotationColumnList();
    });

    tabPane.getTabs().add(tab);
    tableMap.put(tab, controller);
    tableNames.add(controller.getName());


    LOG.info("tableNames contains {}", tableNames.toArray());


    //share the currently focused table with other components in the window using the currentTableProperty
    // to update components who have a listener on this property
    this.currentTableProperty.set(controller);

    tab.textProperty().bind(controller.nameProperty());

    // The tab is selected only after its tableMap entry exists, so listeners calling
    // getCurrentTable or tableMap.get(newTab) find this controller.
    tabPane.getSelectionModel().select(tab);
    // any time the tab selection changes, tell the view which is the
    // active table,  Also, force a refresh on that table so the annotation column
    // color markings are updated on the table.
    tabPane.getSelectionModel().selectedItemProperty().addListener((obs, ot, nt) -> {
      // nt can be null, which sets currentTableProperty to null.
      final EventTableController selectedTable = tableMap.get(nt);
      this.currentTableProperty.set(selectedTable);

      // refresh the table so the annotation controls can color annotated rows.
      if (selectedTable != null) selectedTable.refresh();

    });

    ////////////////////////	Right-clicking on table
    MenuItem renameTable = new MenuItem(resources.getString("rename.table"));
    renameTable.setOnAction(event -> {
      LOG.info("rename tab {}", controller.getName());

      TextInputDialog dialog = new TextInputDialog();
      dialog.setTitle(resources.getString("rename.table"));
      dialog.setHeaderText(resources.getString("new.table.name"));
      final Optional<String> result = dialog.showAndWait();

      // When an entry is typed in rename the active table to that name.
      result.ifPresent(newName -> tableMap.get(tab).setName(newName));


    });

    ContextMenu contextMenu = new ContextMenu(renameTable);
    tab.setContextMenu(contextMenu);


    // On Tab selection change, commit current selection
    tab.setOnSelectionChanged(ev -> {
      LOG.debug("Tab selection about to change, commit selection");
      parentWindow.getSelectionManager().commitSelection();
    });


  } // end createNewTab



  /**
   * When a table tab it closed using the UI, determine if the table is modified,
   * if so, give the user the opportunity to save the modified event table.  Yes,
   * save the table.  No, don't save a table, and remove the tab, Cancel, don't remove
   * the tab, but don't modify the table either.
   * @param controller the controller of the table to close
   * @param tab the tab associated with the table to close
   * @param suffix a sequence to append to the header of the offer to save given to the user
   * @return true if the tab close is confirmed
   */
  private boolean handleTabClosing(EventTableController controller, Tab tab, String suffix) {
    // clear the selection, or else it persists.
    parentWindow.getSelectionManager().clearSelection();
    // A modified but empty table closes without a prompt, and an unmodified one never prompts.
    if (controller.modifiedProperty().get() && !controller.isEmpty()) {
      return confirmCloseTableAndOfferToSave(controller, tab, suffix);

    } else {
      // here if modified is false, the table has not been changed
      parentWindow.getSelectionManager().clearSelectionList(tab.getId(), this);
      return true;
    }
  }


  public boolean showExportTableDialog(EventTableController controller) {
    ExportTableFormatDialog exportFormat = new ExportTableFormatDialog(resources);
    Optional<Boolean> optional = exportFormat.showAndWait();
    // A dismissed format dialog means nothing is exported.
    if(!optional.isPresent()) {
      return false;
    }

    boolean ravenTestingFormat = optional.get();

    String ext = ".txt";
    FileChooser.ExtensionFilter filter = RavenFileUtils.GENERIC_TXT_FILTER;
    // true selects the Raven Pro text format; the initial file name ends in .txt either way.
    if(ravenTestingFormat) {
      filter = RavenFileUtils.RAVEN_PRO_TXT_FILTER;
    }

    // display the file saver
    if (exportTableChooser == null) {
      exportTableChooser = new FileChooser();
      exportTableChooser.setTitle(resources.getString("export.selection.table"));
    }
    // Filters are reset on every call, since the chosen format can differ between exports.
    exportTableChooser.getExtensionFilters().clear();
    exportTableChooser.getExtensionFilters().add(filter);
    RavenFileUtils.setLastDirFromPref(lastTableDir, exportTableChooser);

    String tableName = controller.getName();
    exportTableChooser.setInitialFileName(tableName + ext);
    File saveLocation = exportTableChooser.showSaveDialog(tabPane.getScene().getWindow());
    if (saveLocation != null) {
      // The directory is remembered only after a location is chosen.
      lastTableDir.setValue(saveLocation.getParent());
      RavenApp.getPreferenceManager().storePreference(lastTableDir);

      try {
        if(ravenTestingFormat) {
          controller.exportRavenProTable(saveLocation.toPath());
        } else {
          controller.exportDisplayedTable(saveLocation.toPath());
        }

        Notifications.create()
            .title(resources.getString("event.table.saved"))
            .text(MessageFormat.format(resources.getString("table.save.ok"), saveLocation.toPath()))
            .position(Pos.TOP_RIGHT)
            .showInformation();

        return true;
      } catch (IOException e) {
        Alert alert = RavenAlert.error(resources.getString("error"), e.getLocalizedMessage());
        alert.setHeaderText(resources.getString("table.save.fail"));
        alert.showAndWait();
        return false;
      }  // end catch
    } // end if
    return false;
  } // end method


  public boolean showSaveTableFileChooserAndSave(EventTableController controller) {
    // display the file saver
    if (saveTableChooser == null) {
      saveTableChooser = new FileChooser();
      saveTableChooser.setTitle(resources.getString("table.save.location"));
      // The chooser is built once, so the filter is added only once.
      saveTableChooser.getExtensionFilters().add(EXT_FILTER);
    }
    RavenFileUtils.setLastDirFromPref(lastTableDir, saveTableChooser);

    String tableName = controller.getName();
    saveTableChooser.setInitialFileName(tableName + ".raventable");
    File saveLocation = saveTableChooser.showSaveDialog(tabPane.getScene().getWindow());
    if (saveLocation != null) {
      lastTableDir.setValue(saveLocation.getParent());
      RavenApp.getPreferenceManager().storePreference(lastTableDir);

      try {
        saveTable(saveLocation, controller);

        Notifications.create()
            .title(resources.getString("event.table.saved"))
            .text(MessageFormat.format(resources.getString("table.save.ok"), saveLocation.toPath()))
            .position(Pos.TOP_RIGHT)
            .showInformation();

        return true;
      } catch (IOException e) {
        Alert alert = RavenAlert.error(resources.getString("error"), e.getLocalizedMessage());
        alert.setHeaderText(resources.getString("table.save.fail"));
        alert.showAndWait();
        return false;
      }  // end catch
    } // end if
    return false;
  } // end method

  /**
   * The application offers the user the chance to save if the table is modified and non-empty.
   * If the modified table is empty, the table does not get saved and the tab is simply closed.
   * @param controller reference to the current event table controller
   * @param tab the tab selected in the UI
   * @param suffix additional information to append to the offer to save header
   * @return true if tab close confirmed in the logic
   */
  private boolean confirmCloseTableAndOfferToSave(EventTableController controller, Tab tab, String suffix) {
    // Here handle when "modified" is true but the table is not empty
    String name = controller.getName();
    Alert yesNoCancelAlert = RavenAlert.confirmation(
        resources.getString("close.table.tab"),
        resources.getString("table.save.before.closing")
    );
    yesNoCancelAlert.setHeaderText(resources.getString("save.table.before.closing") + ": " + name + ",  " + suffix);

    // Replace the default buttons with Yes, No and Cancel
    ButtonType yesButton = new ButtonType(resources.getString("yes"));
    ButtonType noButton = new ButtonType(resources.getString("no"));
    ButtonType cancelButton = new ButtonType(resources.getString("cancel"));
    yesNoCancelAlert.getButtonTypes().setAll(yesButton, noButton, cancelButton);

    yesNoCancelAlert.showAndWait();

    // default to allow the requested close
    boolean allowClose = true;

    ButtonType result = yesNoCancelAlert.getResult();

    if (result == yesButton) {
      // A cancelled chooser or a failed save returns false, which keeps the tab open.
      allowClose = showSaveTableFileChooserAndSave(controller);
      if(!allowClose) {
        // user canceled the save chooser dialog or the save operation failed,
        // this request to close was not successful.
        LOG.info("Saving table not successful, or user canceled save chooser dialog, don't close the table");
      } else {
        // This closes the tab
        LOG.info("Table saved, now remove the tab and clear selection list");
        parentWindow.getSelectionManager().clearSelectionList(tab.getId(), this);
        allowClose = true;
      }

    } else if (result == noButton) {
      // This closes the tab
      LOG.info("user chooses not to save the table, just simply remove the tab and clear the events in selection list");
      parentWindow.getSelectionManager().clearSelectionList(tab.getId(), this);
      allowClose = true;

    } else if (result == cancelButton) {
      // if cancel is chosen it is as if nothing happened, the event tables remain the same.
      // This does not closes the tab
      LOG.info("user cancels closing table confirmation dialog, don't close the table or stage");
      allowClose = false;

    }
    return allowClose;
  }

  public void saveCurrentTable(File saveFile) throws IOException {
    try {
      getCurrentTable().saveTable(saveFile.toPath());
    } catch (IOException e) {
      // The original IOException is kept as the cause.
      throw new IOException(e);
    }
  }

  public void saveTable(File saveFile, EventTableController controller) throws IOException {
    try {
      controller.saveTable(saveFile.toPath());
    } catch (IOException e) {
      throw new IOException(e);
    }
  }

  public void exportTable(File saveFile, EventTableController controller, boolean ravenTestingFormat) throws IOException {
    try {

      if(ravenTestingFormat) {
        controller.exportRavenProTable(saveFile.toPath());
      } else {
        controller.exportDisplayedTable(saveFile.toPath());
      }

    } catch (IOException e) {
      throw new IOException(e);
    }
  }

  /**
   * Open an event table file.
   *
   * @param tableFile file containing a serialized event table.
   * @param checkSignal when true, only open if the table matches the current signal.
   * @param signalSource1 if not null, replaces the signal stored in the table file.
   */
  public void openTable(File tableFile, boolean checkSignal, SignalSource signalSource1) {
    try {
      EventTableData tableData = EventTableData.loadFromJSon(tableFile);

      SignalSource currentSignalSource = parentWindow.getSignalSource();

      // if signalSource1 is defined, then the opening function has a signal to override
      // the one deserialized from the file.

      if (signalSource1 != null) {
        LOG.info("Overriding signal in table: {}\n\twith signal from parent window: {}", tableData.signal, signalSource1);
        tableData.signal = signalSource1;
      }


      SignalSource signalSource = tableData.signal; // original source

      // This check runs after the override above, so when signalSource1 is given, that signal is
      // compared with the window's signal rather than the one stored in the file.
      if(checkSignal && !signalSource.matches(currentSignalSource)) {
        // This is caught below and shown as an error alert. It is thrown before createNewTab, so
        // no tab is added.
        throw new UnsupportedOperationException("This Event Table was made using a different signal.");
      }

      String tableName = tableFile.getName();
      // A name like "birds.raventable" becomes "birds"; any other extension is kept as part of the
      // name.
      if(tableName.endsWith(".raventable")) {
        tableName = tableName.substring(0, tableName.length() - ".raventable".length());
      }

      // createNewTab selects the new tab, so getCurrentTable on the next line returns it.
      createNewTab(tableName);

      EventTableController newTable = getCurrentTable();
      parentWindow.getSelectionManager().getCurrentSelectionList();

      // AtomicInteger serves as a mutable holder the lambda can update. Example: loaded ids 3, 7
      // and 5 give a max of 7, so the next id is 8. An empty table leaves the max at 0, so the
      // next id is 1.
      AtomicInteger max = new AtomicInteger();
      newTable.loadDeserializedEntries(tableData.eventList);
      newTable.getEvents().forEach(e -> max.accumulateAndGet(e.getDefinition().getIdNum(), Math::max));

      newTable.getIdProvider().setNext(max.intValue() + 1);
      newTable.setLastSaveLocation(tableFile.toPath());
      // This is cleared after loading so a freshly opened table does not prompt to save on close.
      newTable.setModified(false);

      // update the list of available annotation column names
      updateAnnotationColumnList();

      // try to activate an event definition so that the annotation editor dialog will refresh
      try {
        // get(0) throws on an empty table, and the catch below ignores that.
        EventTableEntry firstEntryInTable = newTable.getEvents().get(0);
        EventDefinition eventDef = firstEntryInTable.getDefinition();
        parentWindow.getSelectionManager().activateSelection(eventDef);
      } catch (Exception ex) {
        // no need to report exception here that table is empty
      }
    } catch (Exception ex) {
      LOG.error("Error opening table {}", tableFile.getName(), ex);
      RavenAlert.error(
          resources.getString("event.table.open.error"),
          tableFile.getName() + "\n" + ex.getLocalizedMessage()
      ).showAndWait();
    }
  }

  private void updateAnnotationColumnList() {

    // The set is rebuilt from every open table, so columns of closed tables drop out.
    this.annotationColumnNameSet.clear();
    Collection<EventTableController> tabPanes = getTableMap().values();

    for (var controller: tabPanes) {
      annotationColumnNameSet.addAll(controller.getAnnotationColumns());
    }

  }

  /**
   * For use in contexts like scene builder which cannot auto-detect
   * the filename of the relevant FXML.
   *
   * @return le .fxml
   */
  public static URL getFXML() {
    return EventTabPaneController.class.getResource("EventTabPane.fxml");
  }

  /**
   * When called, this closes the tabs one at a time, where for each tab the user
   * is given a chance to save the event selection table.  Closing the table means
   * the event selection list is cleared and removed.
   *
   * If any tab is not allowed to close, the request to close all tabs is denied.
   *
   * @param messagePrefixForNonSelectedTab optional text appended to the dialog header
   * @param keepAtLeastOneEmptyTableTab when true, create a new empty tab after all tabs are removed.
   * @return true if the user allows all tabs in the table to close
   */
  public boolean offerToSaveAndCloseAllTabs(String messagePrefixForNonSelectedTab, boolean keepAtLeastOneEmptyTableTab) {

    // create new array of table containing tabs
    Tab[] tableTabArray = tabPane.getTabs().toArray(new Tab[0]);

    boolean allowClose = true;
    LOG.info("Closing all tabs");
    // The loop visits every tab even after one refuses, so tabs already closed stay closed and
    // refused tabs remain.
    for (Tab tab : tableTabArray) {
      boolean allowNext = handleTabClosing(tableMap.get(tab), tab, messagePrefixForNonSelectedTab);
      if (allowNext) {
        tabPane.getTabs().remove(tab);
        // Removed here too, keeping tableMap in step with the tab list.
        tableMap.remove(tab);
        // this closes the tab

      } else {
        allowClose = false;
      }
    }

    // On refusal, nextTableNumber is not reset and no new tab is created.
    if (!allowClose) return false;

    // Numbering restarts only after every tab has closed.
    nextTableNumber = 1;
    if(keepAtLeastOneEmptyTableTab) {
      // after this, there are no tabs anymore, create a new table tab
      try {
        // A failure here is only logged, and the method still returns true with no tabs left.
        createNewTab(null);
      } catch (IOException e) {
        LOG.error("Error creating new tab after removing all");
      }
    }
    return true;
  }

  /**
   * handler for key event, forwarded to the current table in annotation mode
   * @param ev the key event
   */
  public void keyPressed(KeyEvent ev) {

    // Keys are ignored outside annotation mode, and a tab must be selected.
    if (!annotationMode) return;

    Tab currentTab = tabPane.getSelectionModel().getSelectedItem();
    EventTableController etc = tableMap.get(currentTab);
    etc.handleKeyPressed(ev);
  }

}
