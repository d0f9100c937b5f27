/*
 * Controls one tab's event table: it builds the columns, lets the user edit event bounds and
 * annotations, and saves the rows with their signal. The FXML loader calls initialize first, which
 * wires up key handling, the draw toggle, the column-list listener and the context menus. postInit
 * must come next, because it sets the parent tab pane that every column, the draw toggle and each
 * edit path use. Edits to begin, end and frequency cells are checked against the row's
 * EventDefinition and go through the application undo manager. One modified flag is shared by all
 * of this: list changes, committed cell edits, fills and column removal set it, and a successful
 * saveTable clears it.
 */
package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.comp.ComponentController;
import edu.nornedor.raven.core.controls.RavenAnnotationColumn;
import edu.nornedor.raven.core.controls.RavenDoubleColumn;
import edu.nornedor.raven.core.controls.RavenDoubleTableCell;
import edu.nornedor.raven.core.controls.RavenInstantColumn;
import edu.nornedor.raven.core.controls.RavenIntegerColumn;
import edu.nornedor.raven.core.controls.RavenTableColumn;
import edu.nornedor.raven.core.ui.ColumnConfigDialog;
import edu.nornedor.raven.core.ui.NumberFormatDialog;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;
import edu.nornedor.raven.core.view.SequenceGenerator;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.DoubleConsumer;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller for a table tab. Manages location of opened or saved file,
 * that table's signal data, and the table's events.
 */
public class EventTableController implements ComponentController, Initializable {

    private static final Logger sLog = LoggerFactory.getLogger(EventTableController.class);

    // Used to assign IDs to newly created selections.
    private final SequenceGenerator idProvider = new SequenceGenerator(1);

    // Controls and styles
    @FXML private TableView<EventTableEntry> tv;
    @FXML private BorderPane rootPane;
    @FXML private ProgressBar progressBar;
    @FXML private Label progressLabel;
    @FXML private CheckBox btnDraw;
    /**
     * Minimum width for every column built here; annotation columns also take it as their
     * preferred width.
     */
    final static double HEADER_COLUMN_WIDTH = 80.0;
    
    // Observable lists
    private ObservableList<EventTableEntry> selectionList;

    // Parent references
    /** The parent editor tab that controls this table */
    private EventTabPaneController parentTabPaneController;

    // Internationalization
    private ResourceBundle resources;

    // Table context menu
    private final ContextMenu tableContextMenu = new ContextMenu();

    // Column header context menu
    private final ContextMenu columnHeaderMenu = new ContextMenu();

    /** The columns that the column configuration dialog hides */
    private final ObservableList<RavenTableColumn<?>> availableColumns = FXCollections.observableArrayList();

    /** The location where this table was last saved. */
    private Path lastSaveLocation;

    /** Has this table's data changed since last save? */
    private final ReadOnlyBooleanWrapper modified = new ReadOnlyBooleanWrapper(false);

    /** The name of this table */
    private SimpleStringProperty name = new SimpleStringProperty();

    /**
     * Stays null until postInit runs; after that it is the table's own item list, not a copy.
     */
    public ObservableList<EventTableEntry> getSelectionList() {
        return selectionList;
    }

    /**
     * Outside code can only observe the flag here; it changes through setModified and this class's
     * own edit and save paths.
     */
    public ReadOnlyBooleanProperty modifiedProperty() {
        return modified.getReadOnlyProperty();
    }

    public void setModified(boolean value) {
        modified.set(value);
    }

    /**
     * Initialize the table view, its key handling and its context menus.
     */
    @FXML public void initialize(URL url, ResourceBundle resources) {
        // Kept because menu items, column titles and dialogs built later look up their strings
        // here.
        this.resources = resources;

        // The listener reaches the window through parentTabPaneController, so it needs postInit to
        // have run before the box is toggled.
        this.btnDraw.selectedProperty().addListener((observable, oldValue, newValue) -> {
            parentTabPaneController.getParentWindow().setSelectionsVisible((Boolean) newValue);
        });

        this.tv.setEditable(true);
        // With cell selection on, getSelectedCells returns one position per cell, which is what
        // fillCells reads.
        this.tv.getSelectionModel().setCellSelectionEnabled(true);
        // Only shortcut chords are handled (Ctrl, or Cmd on macOS); C copies, V pastes, and any
        // other key falls through.
        this.tv.setOnKeyPressed(event -> {
            if (event.isShortcutDown()) {
                switch (event.getCode()) {
                    case C -> copyCell();
                    case V -> pasteCell();
                    default -> {}
                }
            }
        });

        // Any change to the column list (add, remove, reorder or setAll) schedules
        // addHeaderContextMenu on the FX thread, so new or moved columns get their menus again.
        tv.getColumns().addListener((ListChangeListener) c -> {
            try {
                Thread.sleep(10); // scenegraph needs to catch up!
            } catch (InterruptedException ignored) {}
            Platform.runLater(this::addHeaderContextMenu);
        });

        // The table context menu is used when a right-click occurs on empty space in the table's header bar.
        // It gives the user the option to add an annotation column.
        MenuItem annotationMenuItem = new MenuItem(resources.getString("annotation.add"));
        // Cancelling the dialog leaves the Optional empty, so addAnnotation runs only when the
        // user confirms a name.
        annotationMenuItem.setOnAction((ae) -> {
            TextInputDialog dialog = new TextInputDialog();
            // The dialog's window is cast to Stage so it can carry the application icon.
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(Application.getIcon());
            dialog.setTitle(resources.getString("annotation.name"));
            dialog.setHeaderText(resources.getString("annotation.enter.name"));
            dialog.getEditor().setOnKeyPressed(event -> {
            });
            // Application-modal: the other windows get no input until the name dialog closes.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.showAndWait().ifPresent(this::addAnnotation);
        });

        tableContextMenu.getItems().add(annotationMenuItem);
        // Fill down and fill up call the same method and differ only in which end of the selection
        // supplies the value.
        Menu fillMenu = new Menu(resources.getString("table.fill"));
        MenuItem fillDown = new MenuItem(resources.getString("table.fill.down"));
        fillDown.setOnAction(e -> fillCells(true));
        MenuItem fillUp = new MenuItem(resources.getString("table.fill.up"));
        fillUp.setOnAction(e -> fillCells(false));
        fillMenu.getItems().addAll(fillDown, fillUp);
        MenuItem configItem = new MenuItem(resources.getString("table.col.config"));
        configItem.setOnAction(e -> showColumnConfigDialog());
        // The menu ends up in this order: add annotation, column configuration, then the fill
        // submenu.
        tableContextMenu.getItems().addAll(configItem, fillMenu);
        // This same menu is also shown from the empty header background by addHeaderContextMenu.
        tv.setContextMenu(tableContextMenu);

        // Create column header menu
        MenuItem formatMenuItem = new MenuItem(resources.getString("menu.format"));
        // columnHeaderMenu holds format, delete and rename items; the menus shown on column
        // headers are built per column by menuItemsForColumn.
        columnHeaderMenu.getItems().add(formatMenuItem);
        MenuItem deleteColumnMenuItem = new MenuItem(resources.getString("menu.delete.column"));
        columnHeaderMenu.getItems().add(deleteColumnMenuItem);
        MenuItem renameMenuItem = new MenuItem(resources.getString("menu.rename"));
        columnHeaderMenu.getItems().add(renameMenuItem);
    }

    /**
     * Fills the selected rows of an annotation column with the value of the first selected cell
     * (down) or of the last one (up).
     */
    private void fillCells(boolean fillDown) {
        // Positions come in the selection model's list order, so "first" and "last" follow that
        // order, not row numbers.
        ObservableList<TablePosition> positions = tv.getSelectionModel().getSelectedCells();
        if (positions.isEmpty()) {
            return;
        }
        // Example: selected cells in rows 3, 4 and 5 of an annotation column. Fill down copies row
        // 3's value into rows 3 to 5; fill up copies row 5's value.
        TablePosition start = fillDown ? positions.get(0) : positions.get(positions.size() - 1);
        // Other column types do nothing here, and modified stays as it was.
        if (start.getTableColumn() instanceof RavenAnnotationColumn rac) {
            String value = tv.getItems().get(start.getRow()).getAnnotations().get(rac.getColumnName());
            // Every selected position writes into the start cell's column for that position's row,
            // even when the selection spans several columns.
            for (TablePosition p : positions) {
                tv.getItems().get(p.getRow()).getAnnotations().put(rac.getColumnName(), value);
            }
            modified.set(true);
            // Redraws the cells so the values written straight into the maps show.
            tv.refresh();
        }
    }

    /**
     * Shows the column configuration dialog, then shows the columns chosen there in their order.
     */
    private void showColumnConfigDialog() {
        // The shown columns are copied into a new list, so moves inside the dialog do not touch
        // the table until it closes.
        ObservableList<RavenTableColumn<?>> displayedColumns = FXCollections.observableArrayList();
        tv.getColumns().forEach(c -> displayedColumns.add((RavenTableColumn<?>) c));
        ColumnConfigDialog dialog = new ColumnConfigDialog(resources);
        // availableColumns is passed as the live list, so columns hidden in the dialog stay in the
        // field for later calls and for getAnnotationColumns.
        dialog.getController().getAvailableListView().setItems(availableColumns);
        dialog.getController().getDisplayedListView().setItems(displayedColumns);
        dialog.showAndWait();
        // The table takes the displayed list as it is when the dialog closes. setAll also fires
        // the column listener, which rebuilds the header menus.
        tv.getColumns().setAll(displayedColumns);
    }

    private void pasteCell() {

    }

    private void copyCell() {
        tv.getSelectionModel().getSelectedItems();
    }

    /**
     * (Re)adds event listeners for all columns in the table.
     */
    public void addHeaderContextMenu() {
        // Only RavenTableColumn instances get a menu; each call replaces the menu built before it.
        for (TableColumn<EventTableEntry, ?> column : tv.getColumns()) {
            if (column instanceof RavenTableColumn) {
                addColumnContextMenu(column);
            }
        }

        // The header background node exists only once the table has been skinned and shown; before
        // that lookup returns null and only an error is logged.
        Node node = tv.lookup(".column-header-background");
        if (node != null) {
            // Consuming the event keeps parent nodes from opening a menu of their own over this
            // one.
            node.setOnContextMenuRequested(event -> {
                event.getPickResult().getIntersectedNode();
                tableContextMenu.show(node, event.getScreenX(), event.getScreenY());
                event.consume();
            });
        }
        else {
            sLog.error("Could not find table header in scene graph. " +
                    "Make sure table is visible.");
        }
    }

    /**
     * Method adds menu items dynamically
     */
    @SuppressWarnings("unchecked")
    private void addColumnContextMenu(TableColumn<EventTableEntry, ?> column) {
        // The column's own menu, which its header shows even when the header is made after this call
        ArrayList<MenuItem> items = menuItemsForColumn(column);
        // A column type with no actions gets no menu instead of an empty one.
        column.setContextMenu(items.isEmpty() ? null : new ContextMenu(items.toArray(new MenuItem[0])));
    }

    /** Method dynamically adds menu Items to the contextMenu based on the column clicked */
    public ArrayList<MenuItem> menuItemsForColumn(TableColumnBase<?, ?> column) {
        // A new list is built on each call. The runtime type picks the actions: annotation columns
        // get rename and delete, double and instant columns get format, and any other type gets
        // none.
        ArrayList<MenuItem> result = new ArrayList<>();
        if (column instanceof RavenAnnotationColumn rac) {
            RavenAction renameAction = new RavenAction (resources.getString("menu.rename"), null);
            renameAction.setOnAction(event -> {
                // The old name is read at click time, so a column renamed twice moves its values
                // from the current key each time.
                String oldName = rac.getColumnName();
                TextInputDialog dialog = new TextInputDialog();
                dialog.setTitle("Rename " + oldName);
                dialog.setHeaderText("Enter new name for " + oldName + " column");
                Optional<String> optionalNewName = dialog.showAndWait();
                // Each row's value moves to the new key. Example: renaming "Note" to "Call" turns
                // {"Note":"A"} into {"Call":"A"}.
                optionalNewName.ifPresent(newName -> {
                    rac.setName(newName);
                    for (EventTableEntry e: tv.getItems()) {
                        String value = e.getAnnotations().get(oldName);
                        e.getAnnotations().remove(oldName);
                        e.getAnnotations().put(newName, value);
                    }
                });
            });
            RavenAction deleteAction = new RavenAction (resources.getString("menu.delete.column"), null);
            deleteAction.setOnAction(event -> {
                String name = rac.getColumnName();

                // Collects the rows whose value for this column is non-empty; the confirmation
                // appears only when at least one of them would lose text.
                List<EventTableEntry> nonZeroEntries =
                    tv.getItems().stream().filter(e -> !e.getAnnotations().get(name).isEmpty()).toList();

                if (nonZeroEntries.size() > 0) {
                    Alert alert = RavenAlert.confirmation(null, resources.getString("menu.delete.column") + " " + name);
                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                    stage.getIcons().add(Application.getIcon());
                    alert.setHeaderText(MessageFormat.format(resources.getString("delete.annotation.values"), name));
                    // showAndWait gives an empty Optional when the alert is closed without a
                    // button, which the filter below also treats as no.
                    Optional<ButtonType> optional = alert.showAndWait();
                    // Only delete when the user did not cancel the confirmation
                    optional.filter(bt -> !bt.getButtonData().isCancelButton())
                            .ifPresent((bt) -> { removeAnnotation(name); });
                }
                else {
                    // Every value is empty, so the column goes without asking.
                    removeAnnotation(name);
                }
            });
            result.add(renameAction.getMenuItem());
            result.add(deleteAction.getMenuItem());
        }
        else if (column instanceof RavenDoubleColumn rdc) {
            // Building NumberFormatDialog can throw IOException; that is logged and the column
            // keeps its formatter.
            RavenAction formatAction = new RavenAction (resources.getString("menu.format"), null);
            formatAction.setOnAction((event) -> {
                try {
                    Optional<NumberFormat> nfo = new NumberFormatDialog(resources).showAndWait();
                    nfo.ifPresent((nf) -> {
                        // The new formatter only applies after refresh redraws the visible cells.
                        rdc.setFormatter(nf);
                        tv.refresh();
                    });
                } catch (IOException e) {
                    sLog.error("Could not initialize dialog. {}", e.getMessage());
                    return;
                }
            });
            result.add(formatAction.getMenuItem());
        }
        else if (column instanceof RavenInstantColumn ric) {
            RavenAction formatAction = new RavenAction (resources.getString("menu.format"), null);
            // An empty format string is ignored, so the column keeps the format it had.
            formatAction.setOnAction(event -> ric.getInstantFormatDialog().showAndWait().ifPresent(f -> {
                if (!f.isEmpty()) {
                    ric.setFormatString(f);
                    tv.refresh();
                }
            }));
            result.add(formatAction.getMenuItem());
        }
        return result;
    }

    /**
     * Adds the header column only; no row gets a key for it until a cell is edited or filled.
     * Adding to the column list fires the listener that attaches its rename and delete menu.
     */
    public void addAnnotation(String columnName) {
        RavenAnnotationColumn column = new RavenAnnotationColumn(columnName, parentTabPaneController);
        // A committed cell edit marks the table modified, since an annotation change does not
        // alter the item list.
        column.setOnEditCommit(event -> modified.set(true));
        column.setPrefWidth(HEADER_COLUMN_WIDTH);
        column.setMinWidth(HEADER_COLUMN_WIDTH);
        column.setEditable(true);
        tv.getColumns().add(column);
    }

    public void removeAnnotation(String name) {
        // Only the shown columns are searched, so a column hidden in availableColumns is not
        // matched.
        List<TableColumn<EventTableEntry, ?>> stringColumns =
            tv.getColumns()
            .stream()
            .filter(rtc -> rtc instanceof RavenAnnotationColumn)
            .filter(rac -> ((RavenAnnotationColumn)rac).getColumnName().equals(name))
            .toList();

        // Exactly one match is required; with zero or with two same-named columns, an error is
        // logged and no rows or columns change.
        if (stringColumns.size() == 1) {
            tv.getColumns().remove(stringColumns.get(0));
            // Remove all annotations
            for (EventTableEntry e: tv.getItems()) {
                // Drops the key from every row, so the data leaves along with the column.
                e.getAnnotations().remove(name);
            }
            modified.set(true);
        }
        else {
            sLog.error("Did not find exactly 1 column for '{}', found {}", name, stringColumns.size());
        }
    }

    /** Sets the parent, builds the table columns and tracks changes to the event list */
    public void postInit(EventTabPaneController parentTabPaneController) {
        // The parent is set before initializeTable, because every column built there is given this
        // reference.
        this.parentTabPaneController = parentTabPaneController;
        initializeTable();
        // Aliases the table's items, so rows added through addSelection or getEvents are the rows
        // shown and saved.
        selectionList = tv.getItems();
        // Any structural change (add, remove, replace, permute) sets modified; edits inside a row
        // fire nothing here, which is why the columns set the flag on commit.
        selectionList.addListener((ListChangeListener) change -> modified.set(true));

        // Set resizable property after the Stage is fully loaded.
        Platform.runLater( () -> {
            for(int i = 0; i < 2; i++ )
                tv.getColumns().get(i).setResizable(false);
            tv.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        });
    }

    public EventTabPaneController getParentTabPane() {
        return parentTabPaneController;
    }

    /**
     * Instantiates table columns.
     */
    private void initializeTable() {
        // Each column's title is a resource string; its preferred width comes from that title's
        // rendered width, and its minimum is HEADER_COLUMN_WIDTH.
        String title = resources.getString("id");
        RavenIntegerColumn idCol = new RavenIntegerColumn(title, parentTabPaneController);
        idCol.setMinWidth(HEADER_COLUMN_WIDTH);
        idCol.setPrefWidth(getPaddedTextWidth(title));
        // PropertyValueFactory finds the matching property or getter on EventTableEntry by
        // reflection, so the string must match the entry's member name.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        title = resources.getString("table.col.channel");
        RavenIntegerColumn channelCol = new RavenIntegerColumn(title, parentTabPaneController);
        channelCol.setCellValueFactory(new PropertyValueFactory<>("channel"));
        channelCol.setMinWidth(HEADER_COLUMN_WIDTH);
        channelCol.setPrefWidth(getPaddedTextWidth(title));

        title = resources.getString("table.col.beginTime");
        RavenDoubleColumn startCol = new RavenDoubleColumn(title, parentTabPaneController);
        startCol.setMinWidth(HEADER_COLUMN_WIDTH);
        startCol.setPrefWidth(getPaddedTextWidth(title));
        startCol.setUnits("s");
        startCol.setCellValueFactory(new PropertyValueFactory<>("beginTime"));
        // Make editable
        startCol.setEditable(true);
        startCol.setOnEditCommit(event -> modified.set(true));
        // Each cell created for this column checks a committed value before it is applied;
        // returning false refuses the value.
        startCol.setCellFactory(col -> {
            RavenDoubleTableCell cell = new RavenDoubleTableCell(startCol);
            cell.setOnCommitProcess(d -> {
                // scale: 1,000,000,000 nanosecond per second
                long nSeconds = (long) (d * 1_000_000_000);
                EventTableEntry entry = cell.getTableRow().getItem();
                EventDefinition ed = entry.getDefinition();
                // A begin is accepted up to and including the selection's end. With an end of
                // 3,000,000,000 ns, 2.5 passes and 3.5 is refused.
                if (nSeconds <= ed.getMaxTime()) {
                    // the entry sets its selection's begin too
                    executeEdit(entry, entry.getBeginTime(), d, entry::setBeginTime);
                    return true;
                }
                else {
                    return false;
                }
            });
            return cell;
        });

        title = resources.getString("table.col.endTime");
        RavenDoubleColumn endCol = new RavenDoubleColumn(title, parentTabPaneController);
        endCol.setMinWidth(HEADER_COLUMN_WIDTH);
        endCol.setPrefWidth(getPaddedTextWidth(title));
        endCol.setUnits("s");
        endCol.setCellValueFactory(new PropertyValueFactory<>("endTime"));
        // Make editable
        endCol.setEditable(true);
        endCol.setOnEditCommit(event -> modified.set(true));
        endCol.setCellFactory(col -> {
            RavenDoubleTableCell cell = new RavenDoubleTableCell(endCol);
            cell.setOnCommitProcess(d -> {
                // scale: 1,000,000,000 nanosecond per second
                long nSeconds = (long) (d * 1_000_000_000);
                EventTableEntry entry = cell.getTableRow().getItem();
                EventDefinition ed = entry.getDefinition();
                // An end is accepted from the selection's begin upward, and an end equal to the
                // begin passes.
                if (nSeconds >= ed.getMinTime()) {
                    executeEdit(entry, entry.getEndTime(), d, entry::setEndTime);
                    return true;
                }
                else {
                    return false;
                }
            });
            return cell;
        });

        title = resources.getString("table.col.lowFreq");
        RavenDoubleColumn frequencyCol = new RavenDoubleColumn(title, parentTabPaneController);
        frequencyCol.setMinWidth(HEADER_COLUMN_WIDTH);
        frequencyCol.setPrefWidth(getPaddedTextWidth(title));
        frequencyCol.setUnits("Hz");
        frequencyCol.setCellValueFactory(new PropertyValueFactory<>("lowFreq"));
        frequencyCol.setEditable(true);
        frequencyCol.setOnEditCommit(event -> modified.set(true));
        frequencyCol.setCellFactory(col -> {
            RavenDoubleTableCell cell = new RavenDoubleTableCell(frequencyCol);
            cell.setOnCommitProcess(d -> {
                EventTableEntry entry = cell.getTableRow().getItem();
                EventDefinition ed = entry.getDefinition();
                // The low frequency must be in [0, max]. With a max of 8000 Hz, 9000 and -1 are
                // both refused.
                if (d <= ed.getMaxFreq() && d >= 0) {
                    // The definition is written first and the entry then copies the definition's
                    // value, so the row shows whatever the definition kept.
                    executeEdit(entry, entry.getLowFreq(), d, f -> {
                        ed.setMinFreq(f);
                        // Update corresponding entry object, for auto-updating the table
                        entry.setLowFreq(ed.getMinFreq());
                    });
                    return true;
                }
                else {
                    return false;
                }
            });
            return cell;
        });


        title = resources.getString("table.col.highFreq");
        RavenDoubleColumn highFrequencyCol = new RavenDoubleColumn(title, parentTabPaneController);
        highFrequencyCol.setMinWidth(HEADER_COLUMN_WIDTH);
        highFrequencyCol.setPrefWidth(getPaddedTextWidth(title));
        highFrequencyCol.setUnits("Hz");
        highFrequencyCol.setCellValueFactory(new PropertyValueFactory<>("highFreq"));
        highFrequencyCol.setEditable(true);
        highFrequencyCol.setOnEditCommit(event -> modified.set(true));
        highFrequencyCol.setCellFactory(col -> {
            RavenDoubleTableCell cell = new RavenDoubleTableCell(highFrequencyCol);
            cell.setOnCommitProcess(d -> {
                EventTableEntry entry = cell.getTableRow().getItem();
                EventDefinition ed = entry.getDefinition();
                // Only the lower bound is checked; any value at or above the low frequency is
                // accepted.
                if (d >= ed.getMinFreq()) {
                    executeEdit(entry, entry.getHighFreq(), d, f -> {
                        ed.setMaxFreq(f);
                        // Update corresponding entry object, for auto-updating the table
                        entry.setHighFreq(ed.getMaxFreq());
                    });
                    return true;
                }
                else {
                    return false;
                }
            });
            return cell;
        });

        // Adding order fixes column indexes; postInit locks the width of indexes 0 and 1.
        tv.getColumns().add(idCol);
        tv.getColumns().add(channelCol);
        tv.getColumns().add(startCol);
        tv.getColumns().add(endCol);
        tv.getColumns().add(frequencyCol);
        tv.getColumns().add(highFrequencyCol);

        // The begin time as date and time, shown through the column configuration dialog
        availableColumns.add(new RavenInstantColumn.Builder("startTimestamp", EventTableEntry::startInstantProperty, resources)
            .validator((instant, entry) -> !instant.isAfter(
                entry.getReferenceInstant().plusNanos(entry.getDefinition().getMaxTime())))
            .editable(true, event -> modified.set(true))
            .cellClickedHandler(event -> {
                // The click's source is the cell; rows past the last item have no entry, so a null
                // item activates nothing.
                EventTableEntry entry = ((TableCell<EventTableEntry, ?>) event.getSource()).getTableRow().getItem();
                if (entry != null) {
                    parentTabPaneController.getParentWindow().activateSelection(entry.getDefinition());
                }
            })
            .prefWidth(180)
            .build());
    }

    /**
     * Does the edit of a row's value through the undo manager, so that Edit > Undo takes it back: apply sets
     * a value to the row and its selection; then the table and the charts show the selection edited.
     */
    private void executeEdit(EventTableEntry entry, double oldValue, double newValue, DoubleConsumer apply) {
        // The property starts at the old value and forwards each change to apply, so whatever the
        // edit writes into it reaches the entry and its definition. Because JavaFX change
        // listeners fire only when the value differs, committing 1.0 over 1.0 runs no apply.
        DoubleProperty value = new SimpleDoubleProperty(oldValue);
        value.addListener((observable, o, n) -> apply.accept(n.doubleValue()));
        EventDefinition ed = entry.getDefinition();
        // The group's runnable refreshes the table and makes the window show this definition with
        // its current time and frequency bounds.
        Application.getUndoManager().executeEditGroup(new UndoableEditGroup(() -> {
            tv.refresh();
            parentTabPaneController.getParentWindow().activateSelection(ed);
            parentTabPaneController.getParentWindow()
                .updateActiveSelection(ed.getMinTime(), ed.getMaxTime(), ed.getMinFreq(), ed.getMaxFreq(), true);
        }, new UndoableEdit<>(value, oldValue, newValue)));
    }

    /**
     * Calculates the width of the given string when rendered in a table
     * header column.
     * @param text Text of a column header
     * @return the column header's width, along with some empty pixels
     * to pad the left and right edge of the text.
     */
    private static double getPaddedTextWidth(String text) {
        // Make a JavaFX Text node so we can apply CSS to it and calculate
        // its width on screen.
        Text temp = new Text(text);
        temp.applyCss();
        // The text's layout width plus 40 px of padding. Example: a 60 px title gives 100 px, and
        // anything below the column minimum is still held at HEADER_COLUMN_WIDTH.
        return temp.getLayoutBounds().getWidth() + 10.0 * 4;
    }

    /**
     * Add a selection to the table.
     */
    public void addSelection(EventDefinition ed) {
        // Each definition gets a new row wrapper. Adding to the items fires postInit's list
        // listener, so the table is marked modified.
        EventTableEntry ted = new EventTableEntry(ed);
        tv.getItems().add(ted);
    }

    public TableView.TableViewSelectionModel<EventTableEntry> getSelectionModel() {
        return tv.getSelectionModel();
    }

    public final String getName() {
        return name.get();
    }

    public final void setName(String name) {
        this.name.set(name);
    }

    public final SimpleStringProperty nameProperty() { return name; }

    /**
     * Only logs; rows arrive through addSelection.
     */
    public void populateTable() {
        sLog.debug("running populateTable()...");
    }

    /**
     * The same list getSelectionList returns once postInit has run.
     */
    public ObservableList<EventTableEntry> getEvents() {
        return tv.getItems();
    }

    /**
     * Saves the current state of this table to disk as a JSON-formatted
     * String. This method will open a new output stream and close it.
     * 
     * @param saveFile The file to which this table is being written.
     * @throws IOException Thrown if there are file I/O problems during
     * the saving of this table.
     */
    protected void saveTable(Path saveFile) throws IOException {
        // The data object holds the live item list, not a copy, so the rows are serialized as they
        // are at the moment of writing.
        var table = new EventTableData();
        var events = this.getEvents();
        table.eventList = events;
        // With no parent window the signal field stays null; getParentTabPane must be set, so
        // saveTable needs postInit to have run.
        if (getParentTabPane().getParentWindow() != null) {
            table.signal = getParentTabPane().getParentWindow().getSignalSource();
        }
        try {
            sLog.info("Saving event table with list items: " + events.size());
            // If writing fails, the exception is passed on before lastSaveLocation or modified
            // change, so the table still counts as unsaved.
            table.saveToJSon(saveFile);
            lastSaveLocation = saveFile;
            modified.set(false); // Table has been saved; reset flag.
        } catch (IOException e) {
            // throw IO exception to Editor Window
            throw e;
        }
        // Reached only after a successful write.
        sLog.info("Table {} saved to {}", getName(), saveFile.toAbsolutePath());
    }

    /** @return the names of the annotation columns, shown or hidden */
    public List<String> getAnnotationColumns() {
        // Shown columns come first, then hidden ones; two columns with the same name give the name
        // twice.
        return Stream.concat(tv.getColumns().stream(), availableColumns.stream())
            .filter(c -> c instanceof RavenAnnotationColumn)
            .map(c -> ((RavenAnnotationColumn) c).getColumnName()).toList();
    }

    public SequenceGenerator getIdProvider() {
        return idProvider;
    }

    public Path getLastSaveLocation() {
        return lastSaveLocation;
    }

    /**
     * Sets the location where this table was last saved.
     * @param lastSaveLocation the path of the saved table file
     */
    public void setLastSaveLocation(Path lastSaveLocation) {
        this.lastSaveLocation = lastSaveLocation;
    }
}
