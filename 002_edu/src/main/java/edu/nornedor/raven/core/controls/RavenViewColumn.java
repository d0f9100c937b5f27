package edu.nornedor.raven.core.controls;

import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.view.SelectionListener;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * This class handles how columns are displayed to the user.
 * The column header shows the name with its units below it, and each cell shows
 * an icon for waveform, spectrogram or other values next to the text.
 */
@Deprecated
public class RavenViewColumn extends TableColumn <EventTableEntry, String> {

    private String mName, mUnits;
    VBox vbox;
    
    private static final String UNITS_STYLE = "-fx-font-size: 10px;";
    private final double LABEL_BOX_SPACING = 7; // helps with image/label spacing

    private SelectionListener controller;

    public RavenViewColumn(String text, SelectionListener controller) {
    	super(text);
        this.mName = text;
        // The header text is cleared because the name is drawn by the graphic below; leaving it
        // set would show the name twice.
        this.setText(null);
        this.controller = controller;
        
        // Checking if column name has units
		if(mName.contains("(") && mName.contains(")")) {
			// we have units
			mUnits = mName.substring(mName.indexOf("(") + 1, mName.lastIndexOf(")")).trim();
			// This must run after mUnits is taken, since both read the original text. For example,
			// "Duration (s)" gives name "Duration" and units "s". The first "(" and last ")" are
			// used. mUnits stays null when there are no parentheses.
			mName = mName.substring(0, mName.indexOf("(")).trim();
		}
		
    	Label text_label = new Label(mName);
		vbox = new VBox();
		vbox.setAlignment(Pos.TOP_CENTER);

		if(mUnits == null || mUnits.length() == 0) {
			// The blank label keeps headers without units the same height as headers with units.
			Label units_label = new Label("      "); //empty label simply to control spacing
			units_label.setStyle(UNITS_STYLE);
			vbox.getChildren().addAll(text_label, units_label);
		}
		else {
			Label units_label = new Label("("+mUnits+")"); 
			units_label.setStyle(UNITS_STYLE);
			vbox.getChildren().addAll(text_label, units_label);
		}
		
		Group g_temp = new Group();
    	g_temp.getChildren().add(vbox);
    	
    	this.setGraphic(g_temp);
    	
		this.setCellFactory(param -> {
				RavenViewTableCell viewCell = new RavenViewTableCell();
				
				// A filter runs in the capturing phase, so it sees the click even if the cell or
				// its children consume it.
				viewCell.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
					// Activate the selection for the event definition of the clicked row
					var tableRow = viewCell.getTableRow();
					// Empty rows have no item, and rows without a definition activate nothing.
					var rowDef = tableRow.getItem();
					if(rowDef != null) {
						var def = rowDef.getDefinition();
						if(def != null) {
							controller.getParentWindow().getSelectionManager().activateSelection(def);
						}
					}
				});
				
				return viewCell;
			});
    }

    /** This class modifies each table entry, showing an icon for spectrogram, waveform or other values */
    class RavenViewTableCell extends TableCell <EventTableEntry,String> {
        
        @Override
    	public void updateItem(String item, boolean empty) {
            // A null item means an empty or recycled cell, so the graphic is cleared to avoid
            // showing stale content.
            if (item != null) {
                HBox hb = new HBox();
                hb.setSpacing(LABEL_BOX_SPACING);
                ImageView iv = new ImageView();
                // Waveform is checked before Spectrogram. The keyword is stripped from the text,
                // so "Waveform 1" shows "1" with the waveform icon. "file:" URLs are resolved
                // against the working directory.
                if(item.contains("Waveform")) {
                	item = item.replace("Waveform", "").trim();
                	iv.setImage(new Image("file:Waveform16.gif"));
                }
                else if(item.contains("Spectrogram")) {
                	item = item.replace("Spectrogram", "").trim();
                	iv.setImage(new Image("file:Spectrogram16.gif"));
                }
                else {
                	iv.setImage(new Image("file:Minus16.gif"));
                }
                Label label = new Label(item.trim()); // the text value is displayed in label
                hb.getChildren().addAll(iv, label);
                setGraphic(hb);
            }
            else {
            	this.setGraphic(null);
            }
        }

		private String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
        
    }

}
