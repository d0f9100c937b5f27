package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.view.ActiveSelectionListener;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Contains a static image for the table containing the definition chart tab name and type of
 * specific pane.
 */
@Deprecated
public class RavenViewColumn extends TableColumn<EventTableEntry, String> {

  private String           mName;
  private String           mUnits;
  VBox                     vbox;
  /** Label styling for a selection's units. Very small. **/
  private static final String UNITS_STYLE    = "-fx-font-size: 10px;";
  private final double        LABEL_BOX_SPACING = 7;
  private ActiveSelectionListener controller;

  /**
   * Splits the given name into name and units, and shows the units below the name in the
   * column's header.
   *
   * @param name Provide a name for this column.
   */
  public RavenViewColumn(String name, ActiveSelectionListener controller) {
    super(name);
    this.mName = name;
    // The text is cleared so the header shows only the graphic built below.
    this.setText(null);

    this.controller = controller;
    // We check to see if there was unit inputted in the column name, then separate
    if (mName.contains("(") && mName.contains(")")) {
      mUnits = mName.substring(mName.indexOf("(") + 1, mName.lastIndexOf(")")).trim();
      mName = mName.substring(0, mName.indexOf("(")).trim();
    }
    Label lblName = new Label(mName); // VBox holds both name and units
    vbox = new VBox();
    vbox.setAlignment(Pos.TOP_CENTER);
    if (mUnits != null && mUnits.length() != 0) {
      Label lblUnits = new Label("(" + mUnits + ")");
      lblUnits.setStyle(UNITS_STYLE);
      vbox.getChildren().addAll(new Node[] {lblName, lblUnits});
    } else {
      // A blank spacer keeps the header as tall as columns that show units.
      Label spacer = new Label("      ");
      spacer.setStyle(UNITS_STYLE);
      vbox.getChildren().addAll(new Node[] {lblName, spacer});
    }

    Group group = new Group();
    group.getChildren().add(vbox);
    this.setGraphic(group);

    setCellFactory(c -> {
      RavenViewTableCell cell = new RavenViewTableCell();
      // Only rows with an entry that has a definition activate a selection.
      cell.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
        EventTableEntry e = (EventTableEntry) cell.getTableRow().getItem();
        if (e != null) {
          EventDefinition ed = e.getDefinition();
          if (ed != null)
            controller.getParentWindow().activateSelection(ed);
        }
      });
      return cell;
    });

  }

  class RavenViewTableCell extends TableCell<EventTableEntry, String> {

    @Override
    public void updateItem(final String item, final boolean empty) {
      // Cells with a null item get no graphic.
      if (item != null) {
        HBox hBox = new HBox();
        hBox.setSpacing(LABEL_BOX_SPACING);
        ImageView imageView = new ImageView();
        String value = item;
        // "Waveform" is checked first, so an item containing both words gets the waveform icon.
        // The images load from paths relative to the working directory.
        if (item.contains("Waveform")) {
          value = value.replace("Waveform", "").trim();
          imageView.setImage(new Image("file:Waveform16.gif"));
        } else if (item.contains("Spectrogram")) {
          value = value.replace("Spectrogram", "").trim();
          imageView.setImage(new Image("file:Spectrogram16.gif"));
        } else
          imageView.setImage(new Image("file:Minus16.gif"));

        Label valueLabel = new Label(value.trim());
        hBox.getChildren().addAll(new Node[] {imageView, valueLabel});
        setGraphic(hBox);
      } else
        setGraphic(null);
    }

    private String getString() {
      return getItem() == null ? "" : getItem().toString();
    }
  }

}
