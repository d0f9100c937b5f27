package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.table.EventTableEntry;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * A value factory for posting annotations made by the user.
 *
 * @see TableColumn
 */
public class AnnotationCellValueFactory
  implements Callback<TableColumn.CellDataFeatures<EventTableEntry, String>,
                      ObservableValue<String> > {

  private RavenAnnotationColumn column;
  /**
   * Creates an empty string property corresponding to the column associated
   * with this value factory.
   * @param col The column to service with this value factory.
   */
  public AnnotationCellValueFactory(RavenAnnotationColumn col) {
    super();
    this.column = col;
  }

  /**
   * Returns the annotation of the row's entry for this column, storing an
   * empty annotation if none exists yet.
   */
  @Override
  public ObservableValue<String>
  call(TableColumn.CellDataFeatures<EventTableEntry, String> param) {
    // For a column with no annotation yet, "" is put into the entry's map. Reading a cell
    // therefore also adds the key.
    final String annotation = param.getValue().getAnnotations().computeIfAbsent(column.getColumnName(),
      k -> k = "");
    // The property holds a detached copy of the text. Changing it does not write back to the
    // entry; commits go through the column's undo edit.
    return new SimpleStringProperty(annotation);
  }

}
