/*
 * Shared base for the event table's columns that holds a display name and an ID and applies the
 * builder's editability, commit handler and widths. Its self-typed Builder resolves the display
 * name from a resource bundle and measures a default preferred width from that name. Subclasses
 * then chain editable, validator, prefWidth and cellClickedHandler before build() creates the
 * concrete column. Header text is cleared here, so each subclass sets its own header text or
 * graphic.
 */
package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.undo.UndoController;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

public abstract class RavenTableColumn<T> extends TableColumn<EventTableEntry, T> implements UndoController {

    protected String columnName;
    private String columnID;

    /**
     * Minimum width applied to every column made from a builder.
     */
    static final double DEFAULT_COLUMN_WIDTH = 80;

    public RavenTableColumn(Builder<T, ?> builder) {
        setColumnName(builder.columnName);
        setColumnID(builder.columnID);
        setText(null);
        setEditable(builder.editable);
        setOnEditCommit(builder.onEditCommit);
        setMinWidth(DEFAULT_COLUMN_WIDTH);
        setPrefWidth(builder.prefWidth);
    }

    protected RavenTableColumn(String name) {
        setColumnName(name);
        setColumnID(name);
        setText(null);
    }

    /**
     * Refreshes the whole table view rather than this column alone, so the column must already
     * belong to a table.
     */
    @Override
    public void refresh() {
        getTableView().refresh();
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnID(String columnID) {
        this.columnID = columnID;
    }

    public String getColumnID() {
        return columnID;
    }

    public static abstract class Builder<A, B extends Builder<A, B>> {

        /**
         * By default every value validates, and no commit or click handler is set until the
         * chained setters supply one.
         */
        protected BiPredicate<A, EventTableEntry> validator = ((a, b) -> true);
        protected EventHandler<TableColumn.CellEditEvent<EventTableEntry, A>> onEditCommit;
        protected String columnName;
        protected final String columnID;
        protected double prefWidth;
        protected boolean editable = false;
        protected EventHandler<MouseEvent> cellClickedHandler;
        protected ResourceBundle resources;


        public Builder(String columnID, ResourceBundle resources) {
            this.columnID = columnID;
            this.resources = resources;
            try {
                // Reads the key table.col.<ID>, so an ID of x reads table.col.x, and falls back to
                // the raw ID when the key is missing.
                columnName = resources.getString("table.col." + columnID);
            } catch (MissingResourceException e) {
                columnName = columnID;
            }

            prefWidth = getPaddedTextWidth(columnName);
        }

        public B editable(boolean isEditable,
                          EventHandler<TableColumn.CellEditEvent<EventTableEntry, A>> onEditCommit) {
            editable = isEditable;
            this.onEditCommit = onEditCommit;

            return self();
        }

        public B validator(BiPredicate<A, EventTableEntry> validator) {
            this.validator = validator;
            return self();
        }

        protected abstract B self();

        public abstract RavenTableColumn<?> build();

        /**
         * Measures the text with default styling and adds 20 of padding on each side, so text 60
         * wide yields a preferred width of 100.
         */
        private static double getPaddedTextWidth(String text) {
            final double textPadding = 20;
            final Text textBox = new Text(text);
            textBox.applyCss();
            return textBox.getLayoutBounds().getWidth() + textPadding * 2;
        }

        public B prefWidth(double prefWidth) {
            this.prefWidth = prefWidth;
            return self();
        }

        public B cellClickedHandler(EventHandler<MouseEvent> cellClickedHandler) {
            this.cellClickedHandler = cellClickedHandler;
            return self();
        }
    }
}
