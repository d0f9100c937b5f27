package edu.nornedor.raven.core.controls;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;
import edu.nornedor.raven.core.view.ActiveSelectionListener;

import javafx.scene.control.TableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * This table column handles the display and user input of annotations.
 *
 */
public class RavenAnnotationColumn extends RavenTableColumn<String> {
  VBox                      vbox;
  /** Label styling for a selection's units. Very small. **/
  private static final String UNITS_STYLE = "-fx-font-size: 10px;";
  private ActiveSelectionListener controller;

  /**
   * Update both the column's name and its text. These two always match.
   *
   * @param name Provide the name to which this column should be changed.
   */
  public void setName(String name) {
    // Annotations are keyed by column name. Renaming here moves none of the values already stored
    // under the old name.
    this.columnName = name;
    this.setText(name);
  }

  /**
   * Column's name and header's title.
   *
   * @param name Provide the name to set this panel.
   */
  public RavenAnnotationColumn(String name, ActiveSelectionListener controller) {
    // The super constructor uses the name as both name and ID and clears the header text, so the
    // text is set again below.
    super(name);

    setText(name);

    this.controller = controller;

    setCellFactory(c -> {
      RavenEditableStringTableCell cell = new RavenEditableStringTableCell();
      cell.setOnCommitProcess(s -> {
        EventTableEntry e = (EventTableEntry) cell.getTableRow().getItem();
        // The edit runs through the undo manager. It records the annotation stored before the edit
        // as the old value and s as the new one.
        Application.getUndoManager().executeEditGroup(new UndoableEditGroup(this,
            new UndoableEdit<>(e.annotationProperty(getColumnName()), e.getAnnotations().get(getColumnName()), s)));
        // Every text is accepted, the empty string included.
        return true;
      });
      // Adds the open corresponding event selection as an actionable item in table.
      cell.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
        EventTableEntry e = (EventTableEntry) cell.getTableRow().getItem();
        // A click on a row without an item does nothing.
        if (e != null) {
          EventDefinition ed = e.getDefinition();
          controller.getParentWindow().activateSelection(ed);
        }
      });
      return cell;
    });
    setCellValueFactory(new AnnotationCellValueFactory(this));
  }

}
