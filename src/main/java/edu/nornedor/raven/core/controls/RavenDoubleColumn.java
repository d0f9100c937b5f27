package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.view.ActiveSelectionListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;

/**
 * This class contains the implementation details for a number table column, that should be
 * displayed in a table.
 */
public class RavenDoubleColumn extends RavenUnitTableColumn<Double> implements FormatProvider {

  /**
   * One format is shared by every cell of this column. For example, 1234.5 shows as "1,234.50" in
   * an English locale. A new format from setFormatter shows only in cells that redraw afterwards.
   */
  private NumberFormat format = new DecimalFormat("#,##0.00"); 
  private final ActiveSelectionListener controller;

  /**
   * @param name Provide a name for this column.
   */
  public RavenDoubleColumn(String name, ActiveSelectionListener controller) {
    super(name);
    this.controller = controller;
    setCellFactory(c -> {
      RavenDoubleTableCell cell = new RavenDoubleTableCell();
      //Adds the open corresponding event selection as an actionable item in table.
      cell.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
        // Rows with no entry, or whose entry has no definition, ignore the click.
        EventTableEntry e = (EventTableEntry) cell.getTableRow().getItem();
        if (e == null) {
          return;
        }
        EventDefinition ed = e.getDefinition();
        if (ed != null) {
          // This is an event filter, so it runs before the cell's own click handlers.
          controller.getParentWindow().activateSelection(ed);
        }
      });
      return cell;
    });
  }

  /**
   * Retrieves members of this double column to be formatted in a string format.
   */
  @Override
  public NumberFormat getFormatter() {
    return format;
  }

  /**
   * Resets the "format" on this column, likely due to a value change in a settings dialog.
   *
   * @param format Provide a format to this column.
   */
  public void setFormatter(NumberFormat format) {
    this.format = format;
  }

  class RavenDoubleTableCell extends TableCell<EventTableEntry, Double> {

    @Override
    public void updateItem(final Double item, final boolean empty) {
      super.updateItem(item, empty);
      setText(empty ? null : getString());
      setGraphic(null);
    }

    private String getString() {
      // A null value in a non-empty cell shows as blank text.
      return getItem() == null ? "" : format.format(getItem());
    }
  }
}
