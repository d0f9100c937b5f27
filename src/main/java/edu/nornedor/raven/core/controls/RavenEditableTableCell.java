/*
 * Table cell base for EventTableEntry rows that shows its item as text and swaps in a TextField
 * while editing, with subclasses converting between item and text. startEdit builds a fresh field,
 * Enter passes the converted text to commitEdit and Escape calls cancelEdit. commitEdit runs the
 * value through the commit hook and then either commits or cancels.
 */
package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.table.EventTableEntry;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public abstract class RavenEditableTableCell<T> extends TableCell<EventTableEntry, T> {
    /**
     * Stays null until the first startEdit, so updateItem checks it and commitEdit expects
     * startEdit to have run.
     */
    private TextField textField;
    private boolean allowEdit = true;
    /**
     * The default hook accepts every value it is given.
     */
    private CommitProcess<T> commit = (item) -> true;

    public abstract String itemToString(T item);

    public abstract T stringToItem(String s);

    private void createTextField() {
        textField = new TextField(itemToString(getItem()));
        // A 120-wide cell with a graphic gap of 4 gives a minimum width of 112.
        textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2.0);
        textField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.commitEdit(this.stringToItem(textField.getText()));
                // Consuming Enter and Escape keeps the key from travelling on past the field.
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                this.cancelEdit();
                event.consume();
            }

        });
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(textField);
        } else {
            if (isEditing()) {
                // The field exists only after an edit has begun.
                if (textField != null) {
                    textField.setText(itemToString(item));
                }
                setGraphic(textField);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            } else {
                setText(itemToString(item));
                setGraphic(null);
                setContentDisplay(ContentDisplay.TEXT_ONLY);
            }
        }
    }

    @Override
    public void startEdit() {
        if (!allowEdit) {
            return;
        }
        super.startEdit();
        createTextField();
        setGraphic(textField);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // Selecting all lets typing replace the whole old value.
        textField.requestFocus();
        textField.selectAll();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();

        setText(itemToString(getItem()));
        setContentDisplay(ContentDisplay.TEXT_ONLY);
    }

    public final void setOnCommitProcess(CommitProcess<T> commit) {
        this.commit = commit;
    }

    @Override
    public void commitEdit(T newValue) {
        // no value (text that stringToItem can't read) is refused like a value the commit process refuses
        if (newValue != null && commit.commit(newValue)) {
            super.commitEdit(newValue);

            textField.commitValue();
            textField.setText(newValue.toString());
            this.updateSelected(false);
        } else {
            cancelEdit();
        }
        // Focus goes back to the table view whether the value was accepted or refused.
        this.getTableColumn().getTableView().requestFocus();

        // The text uses String.valueOf rather than itemToString, so a committed value shows as its
        // plain toString.
        setText(String.valueOf(getItem()));
        setContentDisplay(ContentDisplay.TEXT_ONLY);

    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }
}
