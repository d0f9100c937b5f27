package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.view.ActiveSelectionListener;

import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;

/**
 * Table column displaying integer values.
 *
 */
public class RavenIntegerColumn extends RavenUnitTableColumn<Integer> {

  private final ActiveSelectionListener controller;

  /**
   * @param name Provide a name for this column.
   */
  public RavenIntegerColumn(String name, ActiveSelectionListener controller) {
    super(name);
    this.controller = controller;
    setCellFactory(c->{
      // The factory builds a new cell on each call, each with its own click filter.
      RavenIntegerTableCell cell = new RavenIntegerTableCell();
      //Adds the open corresponding event selection as an actionable item in table.
      cell.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
        // Clicks on rows with no entry, or whose entry has no definition, do nothing.
        EventTableEntry e = (EventTableEntry) cell.getTableRow().getItem();
        if (e == null) {
          return;
        }
        EventDefinition ed = e.getDefinition();
        if (ed != null) {
          controller.getParentWindow().activateSelection(ed);
        }
      });
      return cell;
    });
  }

  /**
   * Formats the text for this cell.
   */
  class RavenIntegerTableCell extends TableCell<EventTableEntry, Integer> {

    /**
     * Updates the cell's value.
     *
     * @param item Provide an Integer value to update this cell with.
     * @param empty Provide if the cell is empty.
     */
    @Override
    public void updateItem(final Integer item, final boolean empty) {
      super.updateItem(item, empty);
      // Empty cells show no text, and null values in a non-empty cell show as "".
      setText(empty ? null : getString());
      setGraphic(null);
    }

    /**
     * Retrieves the current Integer text in the cell.
     */
    private String getString() {
      return getItem() == null ? "" : getItem().toString();
    }
  }
}
