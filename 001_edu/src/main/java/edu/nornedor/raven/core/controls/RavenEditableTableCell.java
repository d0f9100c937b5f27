package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.table.EventTableEntry;

import javafx.event.EventHandler;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Facilitates the editing of cells in an RTable by using a text field whenever a cell is selected.
 * Default implementation exists for extremely common cases, but more importantly this implementation
 * allows children of RavenEditableTableCell to customize the content held in each cell.
 *
 */
public abstract class RavenEditableTableCell<T> extends TableCell<EventTableEntry, T> {

  private TextField textField;
  /**
   * By default every value is accepted, so edits commit unless a commit process is installed.
   */
  private CommitProcess<T> commit = new CommitProcess<T>() {
    @Override
    public boolean commit(T t) {
      return true;
    }
  };

  /**
   * Converts an object of the data type held in this cell to a text representation.
   *
   * @param item Provide the item to convert to a String.
   * @return Returns a String that represents the item provided.
   */
  public abstract String itemToString(T item);

  /**
   * Converts a string object into an object of type T.
   *
   * @param string Provide the String to convert into an item.
   * @return Returns an item created from the String provided.
   */
  public abstract T stringToItem(String string);

  /**
   * Creates a new text field each time editing starts.
   */
  private void createTextField() {
    // A fresh field is built on every edit, seeded from the current item's text.
    textField = new TextField(itemToString(getItem()));
    // This leaves room for the graphic text gap on both sides of the cell.
    textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
    textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent t) {
        // Both keys are consumed so the table does not also act on them.
        if (t.getCode() == KeyCode.ENTER) {
          commitEdit(stringToItem(textField.getText()));
          t.consume();
        } else if (t.getCode() == KeyCode.ESCAPE) {
          cancelEdit();
          t.consume();
        }
      }
    });
  }

  /**
   * Refreshes the current contents of the table based on the selections and edits performed by the
   * user.
   *
   * @param item Provide the String to set on this cell.
   * @param empty Provide if this cell is empty.
   */
  @Override
  public void updateItem(T item, boolean empty) {
    super.updateItem(item, empty);
    if (empty) {
      setText(null);
      setGraphic(textField);
    } else {
      if (isEditing()) {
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
    super.startEdit();
    createTextField();
    setGraphic(textField);
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    textField.requestFocus();
    textField.selectAll();
  }

  @Override
  public void cancelEdit() {
    super.cancelEdit();
    // A null item is shown as the text "null".
    setText(String.valueOf(getItem()));
    setContentDisplay(ContentDisplay.TEXT_ONLY);
  }

  /**
   * Sets the commit process for this cell.
   *
   * @param commitProcess Provide the CommitProcess to set as the handler for committing changes to
   * the text in the cell.
   */
  public final void setOnCommitProcess(CommitProcess<T> commitProcess) {
    this.commit = commitProcess;
  }

  @Override
  public void commitEdit(T t) {
    // The commit process can veto the value. A rejected value cancels the edit and leaves the item
    // unchanged.
    if (this.commit.commit(t)) {

      super.commitEdit(t);

      //This "formats" the text a specific way.
      this.textField.commitValue();

      //This actually sets the commited text.
      this.textField.setText(t.toString());

      this.updateSelected(false);
    } else {
      cancelEdit();
    }
    //regardless of results, gain current focus back to table
    this.getTableColumn().getTableView().requestFocus();

    // This runs on both outcomes so the cell always leaves graphic mode after a commit attempt.
    setText(String.valueOf(getItem()));
    setContentDisplay(ContentDisplay.TEXT_ONLY);
  }
}
