/*
 * Lets the user choose which table columns are shown, and in what order, using two multi-selection
 * lists: the displayed list and the available list. Columns move between the lists through the two
 * buttons, by double-click and by drag and drop. Each path moves the same RavenTableColumn
 * objects, so a column leaves one list as it enters the other. A drag carries only the column ID
 * as a string, and the drop handlers look the column back up from it. Dropping onto a cell of the
 * displayed list also reorders that list. Callers read the result from the two list getters.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.controls.RavenTableColumn;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

public class ColumnConfigController {

    @FXML
    public BorderPane pane;
    @FXML
    private ListView<RavenTableColumn<?>> displayedListView;
    @FXML
    private ListView<RavenTableColumn<?>> availableListView;
    @FXML
    private Button removeButton;
    @FXML
    private Button addButton;

    @FXML
    public void initialize() {
        // Multiple selection lets the buttons and double-click move several columns at once, but a
        // drag carries only the cell it starts on.
        displayedListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        availableListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // The remove button moves the items selected in the available list into the displayed
        // list, and the add button below moves them the other way.
        removeButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            moveSelectedItems(availableListView, displayedListView);
        });

        addButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            moveSelectedItems(displayedListView, availableListView);
        });

        // Installs cell factories that replace the default cells and show each column by
        // getColumnName.
        setupDragAndDrop();

        // Set up double-click functionality.
        setupDoubleClick(displayedListView, availableListView);
        setupDoubleClick(availableListView, displayedListView);
    }

    /**
     * Moves the selected items from one ListView to another.
     *
     * @param source the ListView from which items are moved.
     * @param target the ListView to which items are moved.
     */
    private void moveSelectedItems(ListView<RavenTableColumn<?>> source, ListView<RavenTableColumn<?>> target) {
        // A snapshot is needed because the selected-items list is live: removing items from the
        // source changes it, so the add and the remove would not see the same set.
        ObservableList<RavenTableColumn<?>> selectedItems = FXCollections.observableArrayList(
                source.getSelectionModel().getSelectedItems()
        );
        // Items are appended to the end of the target in selection order, then every matching
        // entry is removed from the source.
        target.getItems().addAll(selectedItems);
        source.getItems().removeAll(selectedItems);
    }

    /**
     * Sets up drag-and-drop functionality between the available and displayed ListViews.
     * Includes reordering functionality within the displayed ListView.
     */
    private void setupDragAndDrop() {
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

            // Only a filled cell starts a drag. The gesture source is the list view rather than
            // the cell, and the dragboard carries only the column ID.
            cell.setOnDragDetected(event -> {
                if (!cell.isEmpty()) {
                    Dragboard db = displayedListView.startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    content.putString(cell.getItem().getColumnID());
                    db.setContent(content);
                    event.consume();
                }
            });

            cell.setOnDragOver(event -> {
                // Drags start on a list view, never on a cell, so this check passes for drags from
                // either list, including other cells of this one.
                if (event.getGestureSource() != cell && event.getDragboard().hasString()) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });

            cell.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (db.hasString()) {
                    int targetIndex;

                    // Dropping on an empty row appends; dropping on a filled cell inserts before
                    // that cell's current item.
                    if (cell.isEmpty()) {
                        // Dropped below the last item: append to the end
                        targetIndex = displayedListView.getItems().size();
                    } else {
                        targetIndex = cell.getIndex();
                    }

                    // The column is looked up by ID in the available items first, then in the
                    // displayed items, so the first match in that order wins.
                    String source_col_id = db.getString();

                    // Move item between list views or within the same list view
                    List<RavenTableColumn<?>> allList = new ArrayList<>(availableListView.getItems());
                    allList.addAll(displayedListView.getItems());

                    RavenTableColumn<?> draggedItem = allList.stream()
                            .filter(x -> x.getColumnID().equals(source_col_id))
                            .findFirst()
                            .orElse(null);

                    // The item is removed from whichever list holds it before it is inserted, so
                    // it never sits in both lists.
                    if (displayedListView.getItems().contains(draggedItem)) {
                        displayedListView.getItems().remove(draggedItem); // In-list move
                    } else {
                        availableListView.getItems().remove(draggedItem); // Cross-list move
                    }

                    // Math.min keeps the index valid after an in-list removal has shrunk the list.
                    // For example, with three items, dragging the first onto the empty area gives
                    // targetIndex 3; the list drops to two items and the item is inserted at 2,
                    // the end.
                    displayedListView.getItems().add(Math.min(targetIndex, displayedListView.getItems().size()), draggedItem);

                    event.setDropCompleted(true);
                    // Clearing the selection also matters to the available list's drop handler,
                    // which moves the selected displayed item, so a later drop there does nothing
                    // until the user selects again.
                    displayedListView.getSelectionModel().clearSelection();
                } else {
                    event.setDropCompleted(false);
                }

                event.consume();
            });

            return cell;
        });

        // These cells attach their handlers in an instance initializer and render columns the same
        // way as the displayed cells.
        availableListView.setCellFactory(lv -> {
            ListCell<RavenTableColumn<?>> cell = new ListCell<>() {
                {
                    setOnDragDetected(event -> {
                        if (!isEmpty()) {
                            Dragboard db = availableListView.startDragAndDrop(TransferMode.MOVE);
                            ClipboardContent content = new ClipboardContent();
                            content.putString(getItem().getColumnID());
                            db.setContent(content);
                            event.consume();
                        }
                    });

                    setOnDragOver(event -> {
                        // Drags started in the available list have this list view as their source
                        // and are refused, so only drags from the displayed list are accepted
                        // here.
                        if (event.getGestureSource() != availableListView && event.getDragboard().hasString()) {
                            event.acceptTransferModes(TransferMode.MOVE);
                        }
                        event.consume();
                    });

                    setOnDragDropped(event -> {
                        Dragboard db = event.getDragboard();
                        if (db.hasString()) {
                            // The moved column is the one selected in the displayed list, not the
                            // ID on the dragboard. getSelectedItem yields a single item even when
                            // several are selected. With no selection, the drop is not marked
                            // complete.
                            RavenTableColumn<?> draggedItem = displayedListView.getSelectionModel().getSelectedItem();
                            if (draggedItem != null) {
                                displayedListView.getItems().remove(draggedItem);
                                availableListView.getItems().add(draggedItem);
                                event.setDropCompleted(true);
                            }
                        } else {
                            event.setDropCompleted(false);
                        }
                        event.consume();
                    });
                }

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
            return cell;
        });
    }

    /**
     * Sets up double-click functionality to move items between ListViews.
     *
     * @param source the ListView from which items are moved.
     * @param target the ListView to which items are moved.
     */
    private void setupDoubleClick(ListView<RavenTableColumn<?>> source, ListView<RavenTableColumn<?>> target) {
        // setOnMouseClicked replaces any earlier click handler on the list, and a double click
        // moves the whole current selection.
        source.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                moveSelectedItems(source, target);
            }
        });
    }

    public BorderPane getPane() {
        return pane;
    }

    /**
     * Together with getAvailableListView, this exposes the lists whose contents and order hold the
     * user's choice.
     */
    public ListView<RavenTableColumn<?>> getDisplayedListView() {
        return displayedListView;
    }

    public ListView<RavenTableColumn<?>> getAvailableListView() {
        return availableListView;
    }
}
