/*
 * Backs one event table: a TableView of EventTableEntry rows with columns built once and then
 * reshown on demand, plus copy, paste, fill, annotation and save actions. initialize runs first
 * and sets up the key handling, the context menu and the column dialog. postInit must follow,
 * because it stores the parent tab pane controller that the click, key and channel code read, and
 * it builds the columns. Columns live in three lists that refreshColumns joins in order:
 * permanent, displayed, then user-added annotation columns. Cell changes from paste and fill go
 * through createEntryEditAtCol into one UndoableEditGroup per action, and a shared modified flag
 * tracks unsaved changes until saveTable succeeds.
 */
package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.annotation.AnnotationKeymapData;
import edu.nornedor.raven.core.annotation.AnnotationKeymapDialog;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.SelectionManager;
import edu.nornedor.raven.core.comp.ComponentController;
import edu.nornedor.raven.core.controls.RavenAnnotationColumn;
import edu.nornedor.raven.core.controls.RavenDoubleColumn;
import edu.nornedor.raven.core.controls.RavenInstantColumn;
import edu.nornedor.raven.core.controls.RavenIntegerColumn;
import edu.nornedor.raven.core.controls.RavenTableColumn;
import edu.nornedor.raven.core.data.InstantProperty;
import edu.nornedor.raven.core.ui.ColumnConfigDialog;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.undo.UndoController;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.view.SequenceGenerator;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes itself as the owner of every UndoableEditGroup it builds for paste and fill.
 */
public class EventTableController implements ComponentController, UndoController {

    private static final Logger LOG = LoggerFactory.getLogger(EventTableController.class);

    /* Generator for the ID numbers assigned to event definitions */
    private final SequenceGenerator idProvider = new SequenceGenerator(1);

    /**
     * The table itself; its items list is also the list returned by getEvents, getSelectionList
     * and saved by saveTable.
     */
    @FXML private TableView<EventTableEntry> tv;
    @FXML private CheckBox btnDraw;
    private ObservableList<EventTableEntry> selectionList;
    private EventTabPaneController parentTabPaneController;
    private ResourceBundle resources;
    /**
     * Null until saveTable succeeds or setLastSaveLocation is called.
     */
    private Path lastSaveLocation;
    private final ContextMenu tableContextMenu = new ContextMenu();
    /**
     * Set to true by any change to the items list, by committed cell edits in the double, instant
     * and annotation columns, and by removeAnnotation; only saveTable and setModified clear it.
     */
    private final ReadOnlyBooleanWrapper modified = new ReadOnlyBooleanWrapper(false);

    /**
     * Null until the runLater posted in initialize has run.
     */
    private ColumnConfigDialog columnConfigDialog;
    /**
     * The integer id and channel columns; always shown first and never offered in the column
     * dialog.
     */
    private final List<RavenIntegerColumn> permanentColumns = new ArrayList<>();
    /**
     * The dialog's list views are bound to these same two lists, so columns moved in the dialog
     * change what refreshColumns shows.
     */
    private final ObservableList<RavenTableColumn<?>> availableColumns = FXCollections.observableArrayList();
    private final ObservableList<RavenTableColumn<?>> displayedColumns = FXCollections.observableArrayList();
    /**
     * Annotation columns, always appended after the displayed columns.
     */
    private final ObservableList<RavenTableColumn<?>> userAddedColumns=  FXCollections.observableArrayList();

    /**
     * Column ids that start out shown; startAbsolute, endAbsolute, startContinuous and
     * endContinuous start in availableColumns instead.
     */
    private final List<String> defaultDisplayedColumns = List.of(
            "id",
            "startTimestamp",
            "endTimestamp",
            "lowFreq",
            "highFreq");

    /**
     * Shared by every column: a click on a cell of a filled row activates that row's definition in
     * the parent window's selection manager.
     */
    private final EventHandler<MouseEvent> cellClickedHandler = event -> {
        // Ignores events that do not come from a table cell, since the row is reached through the
        // cell.
        if (!(event.getSource() instanceof TableCell<?,?>)) {
            return;
        }
        final TableCell<?,?> cell = (TableCell<?,?>) event.getSource();
        final EventTableEntry item = (EventTableEntry) cell.getTableRow().getItem();

        // Empty filler rows below the data have no item.
        if (item == null) {
            return;
        }
        final EventDefinition def = item.getDefinition();

        if (def != null) {
            // Tells the parent the click came from a cell before the selection changes.
            parentTabPaneController.setCellClicked(true);
            parentTabPaneController.getParentWindow().getSelectionManager().activateSelection(def);
        }
    };

    /**
     * Table name, used in the save log messages.
     */
    private final SimpleStringProperty name = new SimpleStringProperty();

    public ReadOnlyBooleanProperty modifiedProperty() {
        return modified.getReadOnlyProperty();
    }

    public void setModified(boolean value) {
        modified.set(value);
    }

    /**
     * Keeps the bundle for later lookups of menu texts and the localized column names that
     * createEntryEditAtCol compares against. parentTabPaneController is still null here; the
     * listeners below only read it when they fire, after postInit.
     */
    @FXML public void initialize(URL url, ResourceBundle rb) {

        resources = rb;
        // The new checkbox value shows or hides the selections in the parent window.
        btnDraw.selectedProperty().addListener((ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean t1) -> {
            parentTabPaneController.getParentWindow().setSelectionsVisible(t1);
        });

        tv.setEditable(true);
        // Cell selection makes each selected position carry its own column, which copy, paste and
        // fill depend on.
        tv.getSelectionModel().setCellSelectionEnabled(true);


        // Only Shortcut+C and Shortcut+V are handled; other keys pass through untouched.
        tv.setOnKeyPressed(ke -> {
            if (ke.isShortcutDown()) {
                switch (ke.getCode()) {
                    case C:
                        copyCells();
                        break;
                    case V:
                        pasteCells();
                        break;
                }
            }
        });

        // Any text confirmed with OK, including an empty string, becomes the name and ID of a new
        // annotation column.
        final MenuItem addAnnotationMenuItem = new MenuItem(rb.getString("annotation.add"));
        addAnnotationMenuItem.setOnAction(e -> {
            final TextInputDialog nameDialog = new TextInputDialog();
            Stage stage = (Stage) nameDialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(Application.getIcon());
            nameDialog.setTitle(rb.getString("annotation.name"));
            nameDialog.setHeaderText(rb.getString("annotation.enter.name"));
            nameDialog.getEditor().setOnKeyPressed(keyEvent -> {});
            // Application modal, so no other window takes input while the name is entered.
            nameDialog.initModality(Modality.APPLICATION_MODAL);
            final Optional<String> result = nameDialog.showAndWait();
            result.ifPresent(v -> addAnnotationColumn(v));
        });
        tableContextMenu.getItems().add(addAnnotationMenuItem);
        final Menu fillMenu = new Menu(rb.getString("table.fill"));
        final MenuItem fillDown = new MenuItem(rb.getString("table.fill.down"));
        fillDown.setOnAction(e -> fillCells(true));
        fillMenu.getItems().add(fillDown);
        final MenuItem fillUp = new MenuItem(rb.getString("table.fill.up"));
        fillUp.setOnAction(e -> fillCells(false));
        fillMenu.getItems().add(fillUp);


        // The dialog is built on a later pulse of the FX thread. Its list views get the
        // controller's own lists, so no copying is needed.
        Platform.runLater(() -> {
            columnConfigDialog = new ColumnConfigDialog(rb);
            columnConfigDialog.getController().getAvailableListView().setItems(availableColumns);
            columnConfigDialog.getController().getDisplayedListView().setItems(displayedColumns);
        });

        final MenuItem configItem = new MenuItem(rb.getString("table.col.config"));
        configItem.setOnAction(e -> showColumnConfigDialog());
        tableContextMenu.getItems().add(configItem);
        // Final menu order: add annotation, column configuration, then the fill submenu.
        tableContextMenu.getItems().add(fillMenu);

        tv.setContextMenu(tableContextMenu);
        
    }

    /**
     * Compares the key code's name, such as "A" or "DIGIT1", against each keymap entry's key,
     * ignoring case. Every matching entry is applied, so two entries on the same key both annotate
     * the active selection.
     */
    public void handleKeyPressed(KeyEvent keyEvent) {

        final ObservableList<AnnotationKeymapData> dataList =
                AnnotationKeymapDialog.getInstance().getCurrentData();
        final String pressedKey = keyEvent.getCode().toString();


        // Loop all existing Keymap entries and look for ones with matching key
        for (AnnotationKeymapData currentEntry: dataList) {
            // Log for debugging
            LOG.debug("Looking for Annotation Keymap: {}", currentEntry.toString());
            if (pressedKey.equalsIgnoreCase(currentEntry.getKey())) {
                // Found the Key

               final String selectedAnnotation = currentEntry.getValue();
               doAnnotationToActiveSelection(currentEntry.getColumn(), selectedAnnotation);
            }
        }
    }

    /**
     * Annotates whatever the selection manager holds as the active selection. It first makes sure
     * that selection is committed and its tab shown, then finds the matching row, creates the
     * annotation column if needed, and sets the value.
     */
    private void doAnnotationToActiveSelection(String column, String annotationValue) {

       LOG.info("Annotating {} with value: {}",
               column, annotationValue);

        SelectionManager selectionManager =  parentTabPaneController.getParentWindow().getSelectionManager();

        // Commits before the lookup below, so an uncommitted selection is committed by the key
        // press.
        if (!selectionManager.isActiveSelectionCommitted()) {
            selectionManager.commitSelection();
        }
        this.getParentTabPane().selectDefAndShowTab(selectionManager.getActiveSelection());

        final EventDefinition selectedDefinition = selectionManager.getActiveSelection();


        // Matches rows by equals on the definition; null means this table has no row for it and
        // nothing is written.
        final EventTableEntry selectedEntry = tv.getItems().stream()
                .filter(e -> e.getDefinition().equals(selectedDefinition))
                .findFirst()
                .orElse(null);


        if (selectedEntry == null) {
            LOG.info("No EventTableEntry found matching the selected EventDefinition");
            return;
        }



       // Columns are looked up by ID. addAnnotationColumn gives a new column the same ID and name,
       // so a keymap column string works as both.
       final RavenTableColumn<?> column1 =
               userAddedColumns.stream().filter(c -> c.getColumnID().equals(column))
                .findFirst().orElse(null);



        if (column1 == null) {
            LOG.info("Creating column for annotation: {}", column);
            // Besides adding the column, this seeds every row with an empty value under this name
            // before the value is set below.
            addAnnotationColumn(column);
        }


       selectedEntry.setAnnotation(column, annotationValue);

        LOG.debug("After changing,  selected annotation map: {}",
                selectedEntry.getAnnotationMap().toString());


        // Redraws cells so the new annotation shows at once.
        refresh();




    }

    /**
     * Re-selects the currently selected row index after taking focus, so keyboard focus lands on
     * that row. The index is -1 when nothing is selected.
     */
    protected void focusActiveSelectionRow() {

        final int currentRow =  tv.getSelectionModel().getSelectedIndex();

        tv.requestFocus();
        tv.getSelectionModel().select(currentRow);
        tv.getFocusModel().focus(currentRow);
    }

    /**
     * Blocks until the dialog closes, then rebuilds the shown columns from the lists it edited.
     */
    private void showColumnConfigDialog() {
        columnConfigDialog.showAndWait();
        refreshColumns();
    }

    /**
     * Builds tab-separated text in the order of the selected positions. A cell on the same row as
     * the one before it adds a tab, and a new row adds a newline. For example, cells (0,1), (0,2)
     * and (1,1) holding a, b and c give "a\tb\nc".
     */
    private void copyCells() {
        final ObservableList<TablePosition> positions = tv.getSelectionModel().getSelectedCells();
        final StringBuilder sb = new StringBuilder();

        int lastRow = -1;

        for(final TablePosition pos: positions) {
            final int row = pos.getRow();
            final int col = pos.getColumn();
            // The column index covers all shown columns, including the permanent ones. The value
            // is appended through its string form.
            Object cell = tv.getColumns().get(col).getCellData(row);
            if (cell == null) {
                cell = "";
            }
            if (lastRow == row) {
                sb.append('\t');
            }
            else if (lastRow != -1) {
                sb.append('\n');
            }
            sb.append(cell);
            lastRow = row;
        }

        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(sb.toString());
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * Writes a tab and newline grid into the table, starting at the first selected cell and moving
     * right and down. All cell edits go into one group, so a single undo reverts the whole paste.
     */
    private void pasteCells() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        if (!clipboard.hasString()) {
            return;
        }
        final String data = clipboard.getString();

        // String.split drops trailing empty strings, so text ending in a newline, such as
        // "1\t2\n", yields one row, not two.
        final String[] rows = data.split("\n");

        final int originRow =
                tv.getSelectionModel().getSelectedCells().get(0).getRow();
        final int originCol =
                tv.getSelectionModel().getSelectedCells().get(0).getColumn();

        final UndoableEditGroup editGroup = new UndoableEditGroup(this);

        for (int row = 0; row < rows.length; row++) {
            final String[] cols = rows[row].split("\t");
            int currentCol = originCol;
            final int currentRow = originRow + row;

            // A row that starts outside the table is skipped whole; extra rows past the last item
            // are dropped.
            if (currentRow >= tv.getItems().size()
                    || currentRow < 0
                    || currentCol >= tv.getColumns().size()
                    || currentCol < 0) {
                continue;
            }

            final EventTableEntry entry =
                    tv.getItems().get(currentRow);

            for (final String col : cols) {

                // Values past the last column are dropped.
                if (currentCol >= tv.getColumns().size()) {
                    continue;
                }

                UndoableEdit<?> edit = null;
                try {
                    edit = createEntryEditAtCol(entry, tv.getColumns().get(currentCol),
                            tv.getColumns().get(currentCol) instanceof RavenAnnotationColumn ? col : col.replace(",", ""));
                } catch (NumberFormatException e) {
                    LOG.debug(e.toString());
                }
                if (edit != null) {
                    editGroup.addEdit(edit);
                }

                currentCol++;
            }
        }
        Application.getUndoManager().executeEditGroup(editGroup);
        // Redraws the table so the pasted values show.
        tv.refresh();
    }

    /**
     * Copies one value into every selected position's row. Fill down takes it from the first
     * selected position, fill up from the last. It is written into the start cell's column only.
     * For example, selecting lowFreq in rows 2 to 5 and filling down writes row 2's value into
     * rows 2 to 5.
     */
    private void fillCells(boolean fillDown) {
        final ObservableList<TablePosition> positions = tv.getSelectionModel().getSelectedCells();
        if (positions.isEmpty()) {
            return;
        }
        final TablePosition startPosition
                = fillDown ? positions.get(0) : positions.get(positions.size() - 1);
        // The value is passed on as text and parsed again by createEntryEditAtCol.
        final Object cell = tv.getColumns().get(startPosition.getColumn()).getCellData(startPosition.getRow());

        // One entry per selected position, so two selected cells in one row put that row in the
        // list twice.
        final List<EventTableEntry> entries = tv.getSelectionModel().getSelectedCells().stream()
                .map(p -> tv.getItems().get(p.getRow())).toList();

        final UndoableEditGroup editGroup = new UndoableEditGroup(this);

        for(final EventTableEntry entry: entries) {
            final UndoableEdit<?> edit = createEntryEditAtCol(entry, startPosition.getTableColumn(), cell.toString());
            if (edit != null) {
                editGroup.addEdit(edit);
            }
        }
        Application.getUndoManager().executeEditGroup(editGroup);
    }

    /**
     * Builds an undoable edit that sets one field of an entry to newValue, or returns null for a
     * column it does not handle, such as id, channel and the continuous columns. Number columns
     * are matched by their localized display name from the bundle, not by ID. A bad number throws
     * NumberFormatException to the caller.
     */
    public UndoableEdit<?> createEntryEditAtCol(EventTableEntry entry, TableColumn col, String newValue) {
        UndoableEdit<?> edit = null;
        final String colName = ((RavenTableColumn<?>) col).getColumnName();

        if (colName.equals(resources.getString("table.col.startAbsolute"))) {
            edit = new UndoableEdit<>(entry.startAbsoluteProperty(),
                    entry.getStartAbsolute(), Double.parseDouble(newValue));
        }
        else if (colName.equals(resources.getString("table.col.endAbsolute"))) {
            edit = new UndoableEdit<>(entry.endAbsoluteProperty(),
                    entry.getEndAbsolute(), Double.parseDouble(newValue));
        }
        else if (colName.equals(resources.getString("table.col.lowFreq"))) {
            edit = new UndoableEdit<>(entry.lowFreqProperty(),
                    entry.getLowFreq(), Double.parseDouble(newValue));
        }
        else if (colName.equals(resources.getString("table.col.highFreq"))) {
            edit = new UndoableEdit<>(entry.highFreqProperty(),
                    entry.getHighFreq(), Double.parseDouble(newValue));
        }
        else if (col instanceof RavenAnnotationColumn) {
                final RavenAnnotationColumn annotationColumn =
                        (RavenAnnotationColumn) col;
                final String name = annotationColumn.getColumnName();
                // Row annotations are keyed by column name, and that key is what rename and delete
                // change.
                final StringProperty anno = (StringProperty) entry.getAnnotationMap().get(name);
                edit = new UndoableEdit<>(anno, anno.getValue(), newValue);

        } else if (colName.equals(resources.getString("table.col.startTimestamp"))) {
            // Parses an ISO-8601 instant and stores it as seconds from the entry's reference
            // instant in startAbsolute. An unparsable string yields null. For example, an instant
            // 1.5 s after the reference gives diff 1_500_000_000 ns, stored as 1.5.
            try {
                final Instant ins = Instant.parse(newValue);
                final long diff = entry.getReferenceInstant().until(ins, ChronoUnit.NANOS);
                edit = new UndoableEdit<>(entry.startAbsoluteProperty(),
                        entry.getStartAbsolute(), diff * 1.0 / 1_000_000_000);
            } catch (DateTimeParseException e) {
                LOG.debug(e.toString());
            }
        } else if (colName.equals(resources.getString("table.col.endTimestamp"))) {
            // Same conversion as the start case, written to endAbsolute.
            try {
                final Instant ins = Instant.parse(newValue);
                final long diff = entry.getReferenceInstant().until(ins, ChronoUnit.NANOS);
                edit = new UndoableEdit<>(entry.endAbsoluteProperty(),
                        entry.getEndAbsolute(), diff * 1.0 / 1_000_000_000);
            } catch (DateTimeParseException e) {
                LOG.debug(e.toString());
            }
        }
        return edit;
    }

    /**
     * Builds a column's header menu. Annotation columns get rename and delete, double and instant
     * columns get a format action, and any other column gets an empty list.
     */
    public ArrayList<MenuItem> menuItemsForColumn(TableColumnBase<?, ?> col) {
        final ArrayList<MenuItem> items = new ArrayList<>();

        if (col instanceof final RavenAnnotationColumn annotationColumn) {
            final RavenAction renameMi = new RavenAction(resources.getString("menu.rename"), null);
            renameMi.setOnAction(e -> {
                // The old name is read when the item is clicked, so repeated renames chain.
                final String name = annotationColumn.getColumnName();
                final TextInputDialog nameDialog = new TextInputDialog();
                nameDialog.setTitle("Rename " + name);
                nameDialog.setHeaderText("Enter new name for " + name + " column");
                final Optional<String> result = nameDialog.showAndWait();
                result.ifPresent(v -> {
                    annotationColumn.setColumnName(v);
                    // Moves each row's value from the old key to the new one; the value is kept,
                    // the property object is replaced.
                    for (EventTableEntry entry : tv.getItems()) {
                        final StringProperty anno = (StringProperty) entry.getAnnotationMap().get(name);
                        String str = anno.getValue();
                        entry.getAnnotationMap().remove(name);
                        entry.getAnnotationMap().put(v, new SimpleStringProperty(str));
                    }
                });
            });
            final RavenAction deleteMi = new RavenAction(resources.getString("menu.delete.column"), null);
            deleteMi.setOnAction(e -> {
               // Deletion needs confirmation only if at least one row has a non-empty value; only
               // the dialog's default button confirms.
               final String name = annotationColumn.getColumnName();
               // if values are present, user needs to confirm
               final List<EventTableEntry> nonEmpty = tv.getItems().stream()
                       .filter(entry -> !((StringProperty)entry.getAnnotationMap().get(name)).getValue().isEmpty())
                       .toList();
               if (!nonEmpty.isEmpty()) {
                   final Alert alert = RavenAlert.confirmation(
                       MessageFormat.format(resources.getString("delete.annotation.values"), name),
                       resources.getString("menu.delete.column") + " " + name);
                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                    stage.getIcons().add(Application.getIcon());
                    final Optional<ButtonType> response = alert.showAndWait();
                    response.filter(r -> r.getButtonData().isDefaultButton())
                            .ifPresent(r -> removeAnnotation(name));
               } else {
                   removeAnnotation(name);
               }
            });
            items.add(renameMi.getMenuItem());
            items.add(deleteMi.getMenuItem());
        } else if (col instanceof final RavenDoubleColumn doubleColumn) {
            final RavenAction formatAction = new RavenAction(resources.getString("menu.format"),null);
            formatAction.setOnAction(e -> {
                doubleColumn.getNumberFormatDialog().showAndWait().ifPresent(f -> {
                    doubleColumn.setFormatter(f);
                    tv.refresh();
                });
            });
            items.add(formatAction.getMenuItem());
        } else if (col instanceof final RavenInstantColumn instantColumn) {
            final RavenAction formatAction = new RavenAction(resources.getString("menu.format"),null);
            formatAction.setOnAction(e -> {
                instantColumn.getInstantFormatDialog().showAndWait().ifPresent(f -> {
                    // An empty format string leaves the column as it is.
                    if (!f.isEmpty()) {
                        instantColumn.setFormatString(f);
                        tv.refresh();
                    }
                });
            });
            items.add(formatAction.getMenuItem());
        }
        return items;
    }

    /**
     * Needs exactly one shown annotation column with this name; with zero or several it logs and
     * changes nothing. Otherwise it drops the column and the key from every row, marks the table
     * modified and rebuilds the columns.
     */
    public void removeAnnotation(String name) {
        final List<?> cols = tv.getColumns().stream().filter(c -> c instanceof RavenAnnotationColumn)
                .filter(c -> ((RavenAnnotationColumn) c).getColumnName().equals(name))
                .toList();
        if (cols.size() != 1) {
            LOG.error("Did not find exactly 1 column for '{}', found {}", name, cols.size());
        } else {
            final RavenAnnotationColumn col = (RavenAnnotationColumn) cols.get(0);
            userAddedColumns.remove(col);
            for (EventTableEntry entry: tv.getItems()) {
                entry.getAnnotationMap().remove(name);
            }
            modified.set(true);
            refreshColumns();
        }
    }

    /**
     * Must run after initialize. It sets the parent, builds the columns, and marks the table
     * modified on any change to the items list, including rows added by addSelection and loading.
     */
    public void postInit(final EventTabPaneController parent) {

        parentTabPaneController = parent;

        createTableColumns();


        selectionList = tv.getItems();
        selectionList.addListener((ListChangeListener<EventTableEntry>) change ->
                modified.set(true));

        // Deferred so the columns are in place. Index 0 and 1 are id and channel because
        // createTableColumns adds them first and refreshColumns puts permanent columns first.
        Platform.runLater(() -> {
            for (int i = 0; i < 2; i++) { // the permanent id and channel columns
                ((TableColumn<EventTableEntry, ?>)tv.getColumns().get(i)).setResizable(false);
            }
            tv.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        });
    }

    public EventTabPaneController getParentTabPane() {
        return parentTabPaneController;
    }

    /**
     * Integer columns are read-only and go only into permanentColumns.
     */
    private void addIntegerColumn(final String columnStr,
                                  final Callback<EventTableEntry, IntegerProperty> intProp) {

        final RavenIntegerColumn col = new RavenIntegerColumn.Builder(columnStr, intProp, resources)
                .editable(false, null)
                .cellClickedHandler(cellClickedHandler)
                .build();

        addContextMenuToColumn(col);

        permanentColumns.add(col);
    }

    /**
     * The validator gets the candidate value and the row; committed edits set modified.
     */
    private void addDoubleColumn(final String columnStr,
                                 final Callback<EventTableEntry, DoubleProperty> doubleProp,
                                 final BiPredicate<Double, EventTableEntry> predicate) {

        final RavenDoubleColumn col = new RavenDoubleColumn.Builder(columnStr, doubleProp, resources)
                .editable(true, evt -> modified.set(true))
                .validator(predicate)
                .cellClickedHandler(cellClickedHandler)
                .build();

        addContextMenuToColumn(col);


        if (defaultDisplayedColumns.contains(columnStr))  {
            displayedColumns.add(col);
        } else {
            availableColumns.add(col);
        }
    }

    /**
     * Same placement rule as double columns, with a fixed preferred width of 180.
     */
    private void addInstantColumn(final String columnStr,
                                 final Callback<EventTableEntry, InstantProperty> instantProp,
                                 final BiPredicate<Instant, EventTableEntry> predicate) {

        final RavenInstantColumn col = new RavenInstantColumn.Builder(columnStr, instantProp, resources)
                .cellClickedHandler(cellClickedHandler)
                .validator(predicate)
                .prefWidth(180)
                .editable(true, evt -> modified.set(true))
                .build();

        addContextMenuToColumn(col);

        if (defaultDisplayedColumns.contains(columnStr))  {
            displayedColumns.add(col);
        } else {
            availableColumns.add(col);
        }
    }


    /**
     * The column ID and name are both the given name. setAnnotationIfEmpty keeps existing values,
     * so columns added for loaded data do not wipe them.
     */
    public void addAnnotationColumn(final String name) {

        final RavenAnnotationColumn col = new RavenAnnotationColumn.Builder(name, name, resources)
               .editable(true, evt -> modified.set(true) )
                .cellClickedHandler(cellClickedHandler)
                .build();

        for (EventTableEntry specEvent: tv.getItems()) {
            specEvent.setAnnotationIfEmpty(name, "");
        }
        addContextMenuToColumn(col);

        userAddedColumns.add(col);

        refreshColumns();
    }
    /**
     * Adding in this order fixes the column order: id then channel among the permanent columns,
     * and startTimestamp, endTimestamp, lowFreq, highFreq among the displayed columns.
     */
    private void createTableColumns() {

        addIntegerColumn("id", entry -> entry.idProperty());

        addIntegerColumn("channel", entry -> entry.channelProperty());

        // The start timestamp must be strictly before the end, and the end strictly after the
        // start.
        addInstantColumn("startTimestamp",
                entry -> entry.startInstantProperty(),
                ((instant, specEvent) -> instant.isBefore(specEvent.getEndInstant())));

        addInstantColumn("endTimestamp",
                entry -> entry.endInstantProperty(),
                ((instant, specEvent) -> instant.isAfter(specEvent.getStartInstant())));

        // lowFreq must lie between 0 and highFreq inclusive. The absolute and continuous pairs
        // below also allow start equal to end.
        addDoubleColumn("lowFreq",
                specEvent -> specEvent.lowFreqProperty(),
                ((aDouble, specEvent) -> aDouble <= specEvent.getHighFreq()
                        && aDouble >= 0));

        addDoubleColumn("highFreq",
                specEvent -> specEvent.highFreqProperty(),
                ((aDouble, specEvent) -> aDouble >= specEvent.getLowFreq()));


        addDoubleColumn("startAbsolute",
                specEvent -> specEvent.startAbsoluteProperty(),
                ((aDouble, specEvent) -> aDouble <= specEvent.getEndAbsolute()));

        addDoubleColumn("endAbsolute",
                specEvent -> specEvent.endAbsoluteProperty(),
                ((aDouble, specEvent) -> aDouble >= specEvent.getStartAbsolute()));

        addDoubleColumn("startContinuous",
                specEvent -> specEvent.startContinuousProperty(),
                ((aDouble, specEvent) -> aDouble <= specEvent.getEndContinuous()));

        addDoubleColumn("endContinuous",
                specEvent -> specEvent.endContinuousProperty(),
                ((aDouble, specEvent) -> aDouble >= specEvent.getStartContinuous()));

        refreshColumns();
    }

    /**
     * Each column gets its own menu built from menuItemsForColumn.
     */
    private void addContextMenuToColumn(RavenTableColumn<?> col) {
        final ContextMenu menu = new ContextMenu();
        menu.getItems().addAll(menuItemsForColumn(col));
        col.setContextMenu(menu);
    }


    /**
     * Stores a 1-based channel number for the new row.
     */
    public void addSelection(final EventDefinition sd) {
        final EventTableEntry entry = new EventTableEntry(
                sd,
                getFirstSelectedChannelIndex() + 1,
                this);
        tv.getItems().add(entry);
    }

    /**
     * Returns the index of the first channel map entry equal to 1, or 0 when none is, including an
     * empty map. For example, [0,0,1,1] gives 2, so addSelection stores channel 3.
     */
    private int getFirstSelectedChannelIndex() {
        final int[] channelMap =
                parentTabPaneController.getParentWindow().getChannelMap();
        int firstSelectedIndex = 0;
        for (int i = 0; i < channelMap.length; i++) {
            if (channelMap[i] == 1) {
                firstSelectedIndex = i;
                break;
            }
        }
        return firstSelectedIndex;
    }


    public TableView.TableViewSelectionModel<EventTableEntry> getSelectionModel() {
        return tv.getSelectionModel();
    }

    public final String getName() {
        return name.get();
    }

    public final void setName(String value) {
        name.set(value);
    }

    public final SimpleStringProperty nameProperty() {
        return name;
    }

    public ObservableList<EventTableEntry> getEvents() { return tv.getItems(); }

    /**
     * Saves the rows and, when the parent window exists, its signal source. Only on success does
     * it record the location and clear modified; on IOException it logs and rethrows, leaving both
     * unchanged.
     */
    protected void saveTable(Path destination) throws IOException {

        EventTableData etd = new EventTableData();
        ObservableList<EventTableEntry> list = getEvents();
        etd.eventList = list;
        if (this.parentTabPaneController.getParentWindow() != null) {
            etd.signal = parentTabPaneController.getParentWindow().getSignalSource();
        }

        try {
            LOG.info("Saving event table with list items: {}", list.size());
            etd.saveToJSon(destination);
            this.lastSaveLocation = destination;
            modified.set(false);
        } catch (IOException e) {
            LOG.error("Failed to save table {}: {}", getName(), e.getMessage());
            throw e;
        }
        LOG.info("Table {} saved to {}", getName(), destination.toAbsolutePath());

    }


    @Override
    public void refresh(){
        tv.refresh();
    }

    /**
     * Rebuilds from scratch in a fixed order: permanent, displayed, then user-added columns.
     */
    public void refreshColumns() {
        tv.getColumns().clear();
        tv.getColumns().addAll(permanentColumns);
        tv.getColumns().addAll(displayedColumns);
        tv.getColumns().addAll(userAddedColumns);
    }

    /**
     * Takes the annotation keys of the first row as the full set and adds a column for each key
     * whose ID is not yet shown. An empty table adds nothing.
     */
    public void addExistingAnnoColumns() {
        final ObservableList<EventTableEntry> eventList =
                tv.getItems();

        if (!eventList.isEmpty()) {
            for (String annotationStr : eventList.get(0).getAnnotationMap().keySet()) {
                final List<String> existingColIDs =
                        tv.getColumns().stream()
                                .filter(RavenTableColumn.class::isInstance)
                                .map(RavenTableColumn.class::cast)
                                .map(RavenTableColumn::getColumnID).toList();
                if (!existingColIDs.contains(annotationStr)) {
                    addAnnotationColumn(annotationStr);
                }
            }
        }
    }

    public EventTableEntry findEntryByDefinition(final EventDefinition def) {
        return tv.getItems().stream()
                .filter(e -> e.getDefinition().equals(def))
                .findFirst().orElse(null);
    }

    /**
     * Gives each loaded definition a fresh id and adds it to the selection manager's current list.
     * The lookup that follows needs a row for that definition to exist in this table by then; the
     * row's fields are then copied from the deserialized entry. Annotation columns for the loaded
     * keys are added after all rows are in.
     */
    public void loadDeserializedEntries(ObservableList<EventTableEntry> eventList) {
        for (EventTableEntry entry: eventList) {
            EventDefinition def =  entry.getDefinition();
            def.setIdNum(idProvider.getNext());
            parentTabPaneController.getParentWindow().getSelectionManager().getCurrentSelectionList().add(def);
            findEntryByDefinition(def).copyFieldsFromDeserialized(entry);
        }
        addExistingAnnoColumns();
        refresh();
    }

    public SequenceGenerator getIdProvider() {
        return idProvider;
    }

    /**
     * Null before postInit; afterwards the table's own items list.
     */
    public ObservableList<EventTableEntry> getSelectionList() {
        return selectionList;
    }

    public Path getLastSaveLocation() {
        return lastSaveLocation;
    }

    public void setLastSaveLocation(final Path location) {
        this.lastSaveLocation = location;
    }

}
