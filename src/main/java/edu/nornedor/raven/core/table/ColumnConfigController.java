/*
 * Backs a JavaFX dialog that splits table columns between a displayed list and an available list,
 * and records the displayed columns' IDs in a TableColumnsPreset that serves as this controller's
 * preset value. After FXML injection, initialize tries to restore the layout last saved as JSON in
 * a private string preference. It then wires buttons, double clicks and drag and drop to move
 * columns between the lists, and hooks a preset panel whose selection restores a named preset.
 * Each move ends with updateDisplayedColumnIDs, which rebuilds the model's ID list in displayed
 * order, and onCloseRequest writes the model back to the preference.
 */
package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetValueProvider;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.controls.RavenTableColumn;
import edu.nornedor.raven.core.json.RavenGson;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnConfigController implements PresetValueProvider<TableColumnsPreset> {
    private static final Logger LOG = LoggerFactory.getLogger(ColumnConfigController.class);
    /**
     * Shared model that is handed out as the preset value and saved on close; its displayed ID
     * list is replaced as a whole on each update, not edited in place.
     */
    private final TableColumnsPreset dataModel;
    @FXML
    @Getter
    public BorderPane pane;

    @FXML
    @Getter
    private ListView<RavenTableColumn<?>> displayedListView;

    @FXML
    @Getter
    private ListView<RavenTableColumn<?>> availableListView;

    @FXML
    private Button removeButton;

    @FXML
    private Button addButton;

    private static final String KEY = "column.config.last.settings";
    /**
     * Created with the JSON of a newly constructed model as its default, so a first run restores
     * from that default.
     */
    private final StringPreference lastSettings;

    {
        // Instance initializer: runs before FXML injection and before initialize, so the model
        // exists when the preference default is built from its JSON.
        dataModel = new TableColumnsPreset();
        lastSettings = Application.getPreferenceManager().createPrivateStringPreference(
                KEY, RavenGson.getGson().toJson(dataModel));
    }

    /**
     * Init once FXML loaded
     */
    @FXML
    public void initialize() {
        TableColumnsPreset lastPreset;
        try {
            // A missing or malformed stored value lands in the empty catch below, leaving both
            // lists as they are.
            lastPreset = RavenGson.getGson().fromJson(lastSettings.getValue(),
                    TableColumnsPreset.class);
            if (lastPreset != null) {
                restorePreset(lastPreset);
            }
        } catch (Exception ignored) {
        }
        // The model's ID list is reset to empty after any restore; it is rebuilt by the next move
        // through updateDisplayedColumnIDs.
        dataModel.setDisplayedColumns(new ArrayList<>());

        // Enable multi-select
        displayedListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        availableListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Setup move buttons
        removeButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Clicking removeButton moves the items selected in availableListView into
            // displayedListView.
            moveSelectedItems(availableListView, displayedListView);
            updateDisplayedColumnIDs();
        });

        addButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // addButton does the reverse, moving displayedListView's selection into
            // availableListView.
            moveSelectedItems(displayedListView, availableListView);
            updateDisplayedColumnIDs();
        });

        setupDragAndDrop();
        // Installed in both directions, so a double click in either list sends its selection to
        // the other.
        setupDoubleClick(displayedListView, availableListView);
        setupDoubleClick(availableListView, displayedListView);

        // This controller is the value provider, so the preset client reads presets through
        // getValuesAsPreset; its panel sits above the lists.
        PresetClient<TableColumnsPreset> presetClient =
                new PresetClient<>(new TableColumnsPresetType(), this);
        pane.setTop(presetClient.getPresetPanel());
        presetClient.getPresetBox().getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // A null selection is ignored, so the lists keep their current split.
                    if (newValue != null) {
                        restorePreset(presetClient.getPresetForName(newValue));
                    }
                });
    }

    /**
     * Pools every column into availableListView, then moves back those whose ID the preset lists.
     * The displayed order follows the pool, not the preset: with available [A,B], displayed [C]
     * and preset IDs [C,A], the pool is [A,B,C] and displayed becomes [A,C]. A null preset or null
     * ID list changes nothing.
     */
    private void restorePreset(TableColumnsPreset preset) {
        if ((preset != null) && (preset.getDisplayedColumns() != null)) {
            availableListView.getItems().addAll(displayedListView.getItems());
            displayedListView.getItems().clear();
            List<RavenTableColumn<?>> displayed = availableListView.getItems().stream()
                    .filter(col -> preset.getDisplayedColumns().contains(col.getColumnID()))
                    .toList();
            displayedListView.getItems().addAll(displayed);
            availableListView.getItems().removeAll(displayed);
            updateDisplayedColumnIDs();
        }
    }

    private void updateDisplayedColumnIDs() {
        // Collects into a new ArrayList in displayed order, so the model never holds the list
        // view's own item list.
        ArrayList<String> displayed = displayedListView.getItems().stream()
                .map(RavenTableColumn::getColumnID)
                .collect(Collectors.toCollection(ArrayList::new));
        dataModel.setDisplayedColumns(displayed);
        LOG.debug("Updated displayed columns: {}", displayed);
    }

    private void moveSelectedItems(ListView<RavenTableColumn<?>> source,
                                   ListView<RavenTableColumn<?>> target) {
        // Copies the selection first because the selected-items list is live and would shift while
        // items are removed from the source; moved items are appended to the end of target.
        ObservableList<RavenTableColumn<?>> selectedItems = FXCollections.observableArrayList(
                source.getSelectionModel().getSelectedItems());
        target.getItems().addAll(selectedItems);
        source.getItems().removeAll(selectedItems);
    }

    private void setupDragAndDrop() {
        // Cells of displayedListView show the column name, allow reordering by drag and drop, and
        // take drops coming from availableListView.
        displayedListView.setCellFactory(lv -> {
            ListCell<RavenTableColumn<?>> cell = new ListCell<>() {
                @Override
                protected void updateItem(RavenTableColumn<?> item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(item.getColumnName());
                    }
                }
            };

            cell.setOnDragDetected(event -> {
                if (!cell.isEmpty()) {
                    Dragboard db = displayedListView.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    // The dragboard carries only the column ID; the drop handler looks the column
                    // up again by that ID.
                    content.putString(cell.getItem().getColumnID());
                    db.setContent(content);
                    event.consume();
                }
            });

            cell.setOnDragOver(event -> {
                // Accepts a move when the dragboard holds a string and the gesture did not start
                // from this cell object; drags are started on the list views, not on cells.
                if (event.getGestureSource() != cell && event.getDragboard().hasString()) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });

            cell.setOnDragDropped(event -> {
                if (event.getDragboard().hasString()) {
                    int dropIndex;

                    // Dropping on an empty cell below the last item appends; otherwise the column
                    // takes the target cell's index.
                    if (cell.isEmpty()) {
                        dropIndex = displayedListView.getItems().size();
                    } else {
                        dropIndex = cell.getIndex();
                    }

                    String columnID = event.getDragboard().getString();
                    // Searches both lists by ID, available first, so the dragged column is found
                    // whichever list it came from.
                    List<RavenTableColumn<?>> allColumns = new ArrayList<>(availableListView.getItems());
                    allColumns.addAll(displayedListView.getItems());
                    RavenTableColumn<?> column = allColumns.stream()
                            .filter(col -> col.getColumnID().equals(columnID))
                            .findFirst().orElse(null);
                    // Moving within this list shortens it before inserting: dragging A in [A,B,C]
                    // onto the third cell gives dropIndex 2, removal leaves [B,C] of size 2, and A
                    // is inserted at 2, giving [B,C,A].
                    if (displayedListView.getItems().contains(column)) {
                        displayedListView.getItems().remove(column);
                    } else {
                        availableListView.getItems().remove(column);
                    }
                    // Add at the drop index, bounded by the list size after removal
                    displayedListView.getItems().add(
                            Math.min(dropIndex, displayedListView.getItems().size()), column);
                    updateDisplayedColumnIDs();
                    event.setDropCompleted(true);
                    displayedListView.getSelectionModel().clearSelection();
                } else {
                    event.setDropCompleted(false);
                }
                event.consume();
            });
            return cell;
        });

        // Cells of availableListView show the column name; a drop here moves a column out of
        // displayedListView into this list.
        availableListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(RavenTableColumn<?> item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                } else {
                    setText(item.getColumnName());
                }
            }

            {
                // Handle drag detected
                setOnDragDetected(event -> {
                    if (!isEmpty()) {
                        Dragboard db = availableListView.startDragAndDrop(TransferMode.MOVE);
                        ClipboardContent content = new ClipboardContent();
                        content.putString(getItem().getColumnID());
                        db.setContent(content);
                        event.consume();
                    }
                });

                // Handle drag over
                setOnDragOver(event -> {
                    // Drags started from availableListView itself are not accepted, so only drags
                    // from another source can drop here.
                    if (event.getGestureSource() != availableListView && event.getDragboard().hasString()) {
                        event.acceptTransferModes(TransferMode.MOVE);
                    }
                    event.consume();
                });

                // Handle drag dropped to remove item from displayedListView
                setOnDragDropped(event -> {
                    if (event.getDragboard().hasString()) {
                        // The moved column is displayedListView's selected item rather than the ID
                        // on the dragboard; with nothing selected no column moves and the drop is
                        // not marked completed.
                        RavenTableColumn<?> column = displayedListView.getSelectionModel().getSelectedItem();
                        if (column != null) {
                            displayedListView.getItems().remove(column); // Remove from displayedListView
                            availableListView.getItems().add(column); // Add to availableListView
                            updateDisplayedColumnIDs(); // Update displayed columns
                            event.setDropCompleted(true);
                        }
                    } else {
                        event.setDropCompleted(false);
                    }
                    event.consume();
                });
            }
        });
    }

    private void setupDoubleClick(ListView<RavenTableColumn<?>> source, ListView<RavenTableColumn<?>> target) {
        // Replaces any earlier mouse-click handler on source; only a click count of exactly two
        // moves the selection, so single and triple clicks do nothing.
        source.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) { // Check for double-click
                moveSelectedItems(source, target);
                updateDisplayedColumnIDs(); // Update displayedColumns when moving items
            }
        });
    }

    @Override
    public TableColumnsPreset getValuesAsPreset() {
        // Returns the live model, not a copy, so later moves show up in what the caller holds.
        return dataModel;
    }

    public void onCloseRequest() {
        // Serializes the current model to JSON and stores it under KEY, which initialize reads
        // back the next time the controller is loaded.
        lastSettings.setValue(RavenGson.getGson().toJson(dataModel));
        Application.getPreferenceManager().storePreference(lastSettings);
    }
}
