/*
 * Integer-valued column in which each cell shows the property that the builder's callback returns
 * for its row. The commit step runs the builder's validator first, and only when it passes is an
 * undo group created and handed to the application's undo manager.
 */
package edu.nornedor.raven.core.controls;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;

import java.util.ResourceBundle;

import javafx.beans.property.IntegerProperty;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class RavenIntegerColumn extends RavenUnitTableColumn<Integer> {

    public RavenIntegerColumn(Builder builder) {
        super(builder);
        // The minimum width is the shared 80-unit default, and the preferred width is whatever
        // value the builder holds.
        setMinWidth(DEFAULT_COLUMN_WIDTH);
        setPrefWidth(builder.prefWidth);

        // asObject() adapts the IntegerProperty to the ObservableValue<Integer> that the column's
        // generic type requires.
        setCellValueFactory(cellValue -> {
            EventTableEntry entry = cellValue.getValue();
            return builder.propertyCallback.call(entry).asObject();
        });

        setCellFactory(column -> {
            RavenIntegerTableCell cell = new RavenIntegerTableCell();
            // A rejected value returns false, which makes the cell cancel the edit instead of
            // committing it.
            cell.setOnCommitProcess(item -> {
                EventTableEntry entry = cell.getTableRow().getItem();
                if (builder.validator.test(item, entry)) {
                    IntegerProperty property = builder.propertyCallback.call(entry);
                    UndoableEditGroup group = new UndoableEditGroup(this, new
                            UndoableEdit(property, property.getValue(), item));
                    Application.getUndoManager().executeEditGroup(group);

                    return true;
                }
                return false;
            });
            cell.addEventHandler(MouseEvent.MOUSE_CLICKED, builder.cellClickedHandler);

            return cell;
        });

        setOnEditCommit(builder.onEditCommit);
    }

    public static class Builder extends RavenUnitTableColumn.Builder<Integer, Builder> {

        private final Callback<EventTableEntry, IntegerProperty> propertyCallback;

        public Builder(String name, Callback<EventTableEntry, IntegerProperty> propertyCallback,
                       ResourceBundle resources) {
            super(name, resources);
            this.propertyCallback = propertyCallback;
        }

        @Override
        public RavenIntegerColumn build() {
            return new RavenIntegerColumn(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Plain text cell for integers that renders each value with Integer.toString.
     */
    static class RavenIntegerTableCell extends RavenEditableTableCell<Integer> {

        @Override
        public String itemToString(Integer integer) {
            return integer.toString();
        }

        @Override
        public Integer stringToItem(String s) {
            return null;
        }

        /**
         * Lets the base class lay out the cell first, then replaces its text with the item's
         * string form, or an empty string for a null item, and always clears the graphic.
         */
        @Override
        public void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
            } else {
                setText(getString());
            }
            setGraphic(null);
        }

        private String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
    }
}
