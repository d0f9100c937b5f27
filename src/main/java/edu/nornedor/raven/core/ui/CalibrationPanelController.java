/*
 * Backs the FXML calibration panel: a text field for a fixed offset, a table of frequency/offset
 * rows, and a preset selector placed at the top of the pane. Rows come from a two-column text file
 * picked with the button or dropped on the table, from applyModel, or from a chosen preset.
 * getModel turns the field and the rows back into a new SpectrumCalibration. The FXML loader must
 * inject the controls and call initialize before any other method runs, since every handler
 * touches them. Load failures log the error and show a window-modal alert.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetValueProvider;
import edu.nornedor.raven.core.comp.DataModelProvider;
import edu.nornedor.raven.core.data.SpectrumCalibration;
import edu.nornedor.raven.core.data.SpectrumCalibrationPreset;
import edu.nornedor.raven.core.data.SpectrumCalibrationPresetType;
import edu.nornedor.raven.core.utils.RavenAlert;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleFloatProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationPanelController implements DataModelProvider<SpectrumCalibration>,
        PresetValueProvider<SpectrumCalibrationPreset> {

    @FXML
    private ResourceBundle resources;

    @FXML
    private Button btnFile;

    @FXML
    private TableView<CalibrationEntry> tblOffsets;

    @FXML
    private Label lblFilename;

    @FXML
    // Fixed offset
    private TextField txtOffset;

    @FXML
    private TableColumn<CalibrationEntry, Number> colFrequency;

    @FXML
    private TableColumn<CalibrationEntry, Number> colOffset;

    @FXML
    private BorderPane pane;

    /**
     * Group 1 is the first token up to a comma or whitespace; an optional space, an optional comma
     * and another optional space follow, and group 2 takes the rest. For example, "100, -3.5"
     * gives "100" and "-3.5", and "100\t2" gives "100" and "2". A lone "100" matches with an empty
     * group 2.
     */
    public static final Pattern CSV_LINE_PARSER = Pattern.compile("^([^,\\s]+)\\s?,?\\s?(.*)$");

    /**
     * One chooser is reused across clicks.
     */
    private final FileChooser fc = new FileChooser();
    private static final Logger LOG = LoggerFactory.getLogger(CalibrationPanelController.class);

    @FXML
    void initialize() {
        assert btnFile != null : "fx:id=\"btnFile\" was not injected: " +
                                  "check your FXML file 'CalibrationPanel.fxml'.";
        assert tblOffsets != null : "fx:id=\"tblOffsets\" was not injected: " +
                                    "check your FXML file 'CalibrationPanel.fxml'.";
        assert txtOffset != null : "fx:id=\"txtOffset\" was not injected: " +
                                   "check your FXML file 'CalibrationPanel.fxml'.";
        // Wraps the record's components in float properties for the Number-typed columns; each
        // cell gets a fresh, unbound value.
        colFrequency.setCellValueFactory(features -> new SimpleFloatProperty(features.getValue().frequency));
        colOffset.setCellValueFactory(features -> new SimpleFloatProperty(features.getValue().offset));
        btnFile.setOnAction((ActionEvent e) -> {
            File file = fc.showOpenDialog(null);
            if (file != null && file.exists()) {
                readFile(file);
            }
        });
        tblOffsets.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasFiles()) {
                List<File> files = db.getFiles();
                // Accepts only a single regular file, which lets the drop handler read
                // files.get(0).
                if (files.size() == 1 && !files.get(0).isDirectory()) {
                    event.acceptTransferModes(TransferMode.ANY);
                }
            }
            event.consume();
        });
        tblOffsets.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (db.hasFiles()) {
                List<File> files = db.getFiles();
                // A drop arrives only after drag-over accepted it, so the list holds exactly one
                // file.
                readFile(files.get(0));
            }
        });
        PresetClient<SpectrumCalibrationPreset> client =
                new PresetClient<>(new SpectrumCalibrationPresetType(), this);
        client.getPresetBox().getSelectionModel().selectedItemProperty().addListener((o, old, newValue) -> {
            // Returns null when no preset matches the selected name, and then the panel is left
            // unchanged.
            SpectrumCalibrationPreset pr = client.getPresetForName(newValue);
            if (pr != null) {
                applyModel(pr.getCalibration());
            }
        });
        pane.setTop(client.getPresetPanel());
    }

    private void readFile(File file) {
        // Clearing first makes a file replace the existing rows; if parsing fails midway, the rows
        // read before the bad line stay in the table.
        tblOffsets.getItems().clear();
        // setInclude(false) strips a byte-order mark, so the first number on the first line still
        // parses.
        try (BOMInputStream fis = BOMInputStream.builder()
                .setInputStream(new FileInputStream(file)).setInclude(false).get();
             Scanner scanner = new Scanner(fis)) {
            lblFilename.setText(file.getName());
            boolean empty = true;
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Blank lines are skipped and do not count as content for the empty check below.
                if (line.isEmpty()) {
                    continue;
                }
                Matcher matcher = CSV_LINE_PARSER.matcher(line);
                if (!matcher.matches()) {
                    lblFilename.setVisible(false);
                    throw new ParseException("Could not parse '" + line + "'", 0);
                }
                empty = false;
                String fs = matcher.group(1);
                String os = matcher.group(2);
                // A line that matches the pattern but is not numeric, such as a header
                // "freq,offset" or a lone "100", throws NumberFormatException here and ends in the
                // catch block.
                CalibrationEntry ce = new CalibrationEntry(Float.parseFloat(fs.trim()),
                        Float.parseFloat(os.trim()));
                tblOffsets.getItems().add(ce);
                lblFilename.setVisible(true);
            }
            // A file with no lines, or only blank lines, is rejected.
            if (empty) {
                lblFilename.setVisible(false);
                throw new ParseException("Could not parse " + file.getName(), 0);
            }
        } catch (Exception e) {
            lblFilename.setVisible(false);
            LOG.error("Could not load calibration file {}: \n", file.getAbsoluteFile());
            LOG.error("Exception {}: {}", e.getClass(), e.getMessage());
            Alert alert = RavenAlert.error("Could not load calibration file",
                    "File must contain two columns of numbers, separated by a comma, space, or tab character.");
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(pane.getScene().getWindow());
            alert.showAndWait();
        }
    }

    @Override
    public SpectrumCalibration getModel() {
        SpectrumCalibration cal = new SpectrumCalibration();
        // A blank or non-numeric offset field throws NumberFormatException to the caller.
        cal.setFixedOffset(Float.parseFloat(txtOffset.getText()));
        // Get available offsets.
        SortedMap<Float, Float> offsetMap = cal.getOffsets();
        // Clears whatever the new calibration started with, so only the table rows remain; for
        // duplicate frequencies the later row's offset wins, and the map keeps the entries sorted
        // by frequency.
        offsetMap.clear();
        tblOffsets.getItems().forEach(ce -> offsetMap.put(ce.frequency, ce.offset));
        return cal;
    }

    @Override
    public void applyModel(SpectrumCalibration model) {
        txtOffset.setText(Float.toString(model.getFixedOffset()));
        // Load available offsets.
        SortedMap<Float, Float> offsetMap = model.getOffsets();
        tblOffsets.getItems().clear();
        // The rows appear in ascending frequency order, because they are copied from the sorted
        // map.
        offsetMap.forEach((f, o) -> {
            CalibrationEntry ce = new CalibrationEntry(f, o);
            tblOffsets.getItems().add(ce);
        });
    }

    @Override
    public SpectrumCalibrationPreset getValuesAsPreset() {
        SpectrumCalibrationPreset preset = new SpectrumCalibrationPreset("New Preset");
        // Captures the panel's current values, so it is subject to the same offset parsing as
        // getModel.
        preset.setCalibration(getModel());
        return preset;
    }

    /**
     * Immutable table row; the cell factories read its components directly.
     */
    record CalibrationEntry(float frequency, float offset) {}
}
