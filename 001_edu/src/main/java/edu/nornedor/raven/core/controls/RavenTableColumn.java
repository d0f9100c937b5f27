package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.table.EventTableEntry;

import javafx.scene.control.TableColumn;

/**
 * Extension to TableColumn<> that keeps a name for the column.
 * 
 * @param <T> data type for table entries
 */
public abstract class RavenTableColumn<T> extends TableColumn<EventTableEntry, T> {

  /**
   * Name for this specific column. It will be the visibly displayed name of this column in the
   * RTable. This name will also serve to compare columns and their keys in an ordered manner.
   */
  protected String name;

  protected RavenTableColumn(String name) {
    super();
    this.name = name;
    // The header text is cleared so subclasses can show a graphic header; the name is kept
    // separately for comparison and saving.
    setText(null);
  }

  /**
   * @return Returns the name held in this column to compare/load/save.
   */
  public String getName() {
    return name;
  }

}
