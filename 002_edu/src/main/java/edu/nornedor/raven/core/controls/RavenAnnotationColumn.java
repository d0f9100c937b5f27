/*
 * Shows and edits one free-text annotation per event row, with the header text and the
 * annotation-map key both taken from the column name. The cell factory gives each cell a commit
 * step that wraps the change in an undo group and hands it to the application's undo manager, so
 * the annotation property is written through that manager rather than by the cell.
 */
package edu.nornedor.raven.core.controls;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;

import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.scene.input.MouseEvent;

public class RavenAnnotationColumn extends RavenTableColumn<String> {

    public RavenAnnotationColumn(Builder builder) {
        super(builder);
        setText(builder.columnName);
        setCellFactory(column -> {
            RavenEditableStringTableCell cell = new RavenEditableStringTableCell();
            // Every commit is accepted because no validator is consulted, and the old value is
            // read from the property before the edit so that undo can restore it.
            cell.setOnCommitProcess(item -> {
                EventTableEntry entry = cell.getTableRow().getItem();
                StringProperty property = entry.getAnnotationMap().get(getColumnName());
                UndoableEditGroup group = new UndoableEditGroup(this, new
                        UndoableEdit(property, property.getValue(), item));
                Application.getUndoManager().executeEditGroup(group);

                return true;
            });

            if (builder.cellClickedHandler != null) {
                cell.addEventHandler(MouseEvent.MOUSE_CLICKED,
                        builder.cellClickedHandler);
            }

            return cell;
        });
        setOnEditCommit(builder.onEditCommit);
        setCellValueFactory(new AnnotationCellValueFactory(this));
    }

    /**
     * Also retitles the header, and because commits look up the map by getColumnName(), later
     * edits go to the entry stored under the new name.
     */
    @Override
    public void setColumnName(String columnName) {
        this.columnName = columnName;
        setText(columnName);
    }

    public static class Builder extends RavenTableColumn.Builder<String, Builder> {

        public Builder(String annotationColumnName, String annotationColumnID, ResourceBundle
                resources) {
            super(annotationColumnID, resources);
        }

        @Override
        public RavenAnnotationColumn build() {
            return new RavenAnnotationColumn(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
