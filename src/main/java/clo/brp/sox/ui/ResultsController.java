/*
 * Fills a results table of conversion results with four columns that cannot be reordered: input
 * path, an OK or error icon, output paths or error message, and output file sizes. The OK, output
 * and size columns build their cell graphics inside a listener on the cell's item. These cells
 * rebuild the graphic on each change and bind it so that an empty cell shows nothing. They read
 * each result's message and output file list, and a non-empty message marks the row as failed.
 * Rows are only ever appended, through setItems.
 */
package clo.brp.sox.ui;

import clo.brp.sox.ConversionResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.io.FileUtils;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

/**
 * Controller for managing the results panel
 */

public class ResultsController {
    
    /**
     * Vertical gap between the per-file labels stacked in the output and size cells.
     */
    private static final double MULTICHANNEL_V_SPACE = 2.;

    //
    //  The corresponding FXML template's "fx:id" values
    //
    @FXML private TableView<ConversionResult> tableView;
    @FXML private TableColumn<ConversionResult, String> colInput; 
    @FXML private TableColumn<ConversionResult, ConversionResult> colOutput;
    @FXML private TableColumn<ConversionResult, Boolean> colOK;
    @FXML private TableColumn<ConversionResult, ConversionResult> colSize;
    @FXML BorderPane pane;
    
    
    @FXML
    void initialize() {
        // Locks every column in place so users cannot drag them into another order.
        colOK.setReorderable(false);
        colInput.setReorderable(false);
        colSize.setReorderable(false);
        colOutput.setReorderable(false);
        
        /** Input column: Show the name of the file as a String.
         * Abbreviate long names with a centered ellipsis
         */
        colInput.setCellValueFactory((features)->{return features.getValue().inputPathProperty();});
        colInput.setCellFactory(column -> {
            return new TableCell<ConversionResult, String>() {
                @Override protected void updateItem(String item, boolean empty) {
                    // Returns early when the very same String instance arrives again, keeping the
                    // label that was already built.
                    if (item == this.getItem()) return;
                    super.updateItem(item, empty);
                    if (item == null) {
                        super.setText(null);
                        super.setGraphic(null);
                    } else {
                        super.setText(null); // show only graphic when abbreviating
                        // The text sits in a Label graphic so it can be cut in the middle with an
                        // ellipsis, which keeps both ends of a long path visible.
                        Label abbrev = new Label(item);
                        abbrev.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                        super.setGraphic(abbrev);
                    }
                }    
            };
        });
    
        
    /* OK column: Render a check or alert icon in the column depending on the error message*/
    colOK.setCellValueFactory((columnFeatures) -> {
        // The value is true when the result has a non-empty message, so true means failure.
        return columnFeatures.getValue().messageProperty().isNotEmpty();
    });
    colOK.setCellFactory((column) -> {
        TableCell<ConversionResult, Boolean> cell = new TableCell<>();
        cell.itemProperty().addListener((observable, oldItem, newItem) -> {
            // A null item leaves the current graphic unchanged.
            if (newItem == null) {
                return;
            }
            
            
            
            FontIcon i;
            // False (no message) draws a green check, and true draws a red alert.
            if (!newItem) {
                i = new FontIcon(MaterialDesign.MDI_CHECK_CIRCLE_OUTLINE);
                i.setFill(Color.web("#4ac34e"));
            } else {
                i = new FontIcon(MaterialDesign.MDI_ALERT);
                i.setFill(Color.web("#d05151"));
            }
            i.setIconSize(20);
            
            
            HBox box = new HBox(i);
            box.setAlignment(Pos.CENTER);
            // Binding again replaces the previous binding. An empty cell shows no graphic even
            // though a box was built.
            cell.graphicProperty().bind(Bindings
                    .when(cell.emptyProperty())
                    .then((Node) null)
                    .otherwise(box));
        });
        return cell;
    });
    
    
    /* Output Size column: list output files and sizes*/ 
    colSize.setCellValueFactory(features -> new SimpleObjectProperty<ConversionResult>(features.getValue()));
        // The cell value is the whole result, wrapped in a property, so the cell can reach the
        // result's file list.
        colSize.setCellFactory(column -> {
            TableCell<ConversionResult, ConversionResult> cell = new TableCell<>();
            cell.itemProperty().addListener((observable, oldItem, newItem) -> {
                VBox box = new VBox();
                box.setSpacing(MULTICHANNEL_V_SPACE);
                // A null result, or one with no output files, leaves the box empty.
                if  (newItem == null || newItem.getOutputFiles().isEmpty()) {
                    ;
                } else {
                    for (Path outPath : newItem.getOutputFiles()) {
                        String sz;
                        // Sizes are read from disk at render time and shown in whole units, e.g.
                        // 2,500,000 bytes as 2 MB.
                        try {
                            // get human-readable file size
                            sz = FileUtils.byteCountToDisplaySize(Files.size(outPath));
                        } catch (IOException e) {
                            // A file that cannot be measured, such as one removed since
                            // conversion, shows -- instead of failing the row.
                            sz = "--";
                        }
                        Label l = new Label(sz);
                        box.getChildren().add(l);
                    }
                    
                }
                cell.graphicProperty().bind(Bindings
                        .when(cell.emptyProperty())
                        .then((Node) null)
                        .otherwise(box));
        });
        return cell;
    });
    
    
    /* Output column: list output files or error message*/ 
    colOutput.setCellValueFactory((features) -> {
        // As in the size column, the whole result is wrapped so the cell can choose between the
        // message and the file list.
        return new SimpleObjectProperty<ConversionResult>(features.getValue());});
        colOutput.setCellFactory(column -> {
        TableCell<ConversionResult, ConversionResult> cell = new TableCell<>();
        cell.itemProperty().addListener((observable, oldItem, newItem) -> {
            VBox box = new VBox();
            box.setSpacing(MULTICHANNEL_V_SPACE);
            // A null item returns before binding, so the previous graphic stays in place.
            if (newItem == null) {return;}
            // A non-empty message replaces the file list entirely, so only successful results show
            // their output paths.
            if (newItem.messageProperty().isNotEmpty().get()) {
                Label l = new Label(newItem.messageProperty().getValue());
                box.getChildren().add(l);
            } 
            // just list files on output
            else  {
                if (newItem.getOutputFiles().isEmpty()) {
                } else {
                    for (Path outPath : newItem.getOutputFiles()) {
                        // Shows absolute paths, cut in the middle with an ellipsis when too wide.
                        Label l = new Label(outPath.toAbsolutePath().toString());
                        l.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
                        box.getChildren().add(l);
                    }
                }
            }
            cell.graphicProperty().bind(Bindings
                    .when(cell.emptyProperty())
                    .then((Node) null)
                    .otherwise(box));
        });
        return cell;
    });

    } // initialize
    

    /***
     * Add results to table
     * @param results results to add
     */
    public void setItems(List<ConversionResult> results) {
        // Appends rather than replaces, so rows from earlier calls stay in the table.
        tableView.getItems().addAll(results);
    }

}
