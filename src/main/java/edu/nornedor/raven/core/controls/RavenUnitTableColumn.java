package edu.nornedor.raven.core.controls;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Table column whose header shows the column name with its units below it.
 * 
 */
public class RavenUnitTableColumn<T extends Number> extends RavenTableColumn<T> {

  private final Label lblUnits = new Label("");
  protected String units;

  /** Label styling for a selection's units. Very small. **/
  private static final String UNITS_STYLE = "-fx-font-size: 10px;";

  /**
   * Creates a column with the given name and no units.
   *
   * @param name Provide a name for this column.
   */
  protected RavenUnitTableColumn(String name) {
    this(name, "");
  }

  protected RavenUnitTableColumn(String name, String units) {
    super(name);

    // units must not be null, because setUnits calls isEmpty on it.
    this.setUnits(units);
    Label lblName = new Label(name); //VBox holds both name and units
    VBox vBox = new VBox();
    // The labels are mouse transparent so clicks on them reach the column header itself.
    vBox.setMouseTransparent(true);
    vBox.setAlignment(Pos.TOP_CENTER);
    lblName.setMouseTransparent(true);
    lblUnits.setMouseTransparent(true);
    lblUnits.setStyle(UNITS_STYLE);
    vBox.getChildren().addAll(new Node[] {lblName, lblUnits});
    Group group = new Group();
    group.getChildren().add(vBox);
    this.setGraphic(group);

  }

  /**
   * Sets the units shown under the column name, in parentheses unless empty.
   *
   * @param units Provide units as String to set.
   */
  public void setUnits(String units) {

    this.units = units;
    // An empty string leaves the units line blank; "Hz" is shown as "(Hz)".
    if (!units.isEmpty())
      lblUnits.setText("(" + units + ")");
    else
      lblUnits.setText(units);
  }
}
