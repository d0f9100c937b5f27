/*
 * Backs the panel that generates a run of selections over a time range and a frequency range.
 * applyModel must run before the dialog is shown: it stores the SelectionManager and fills the end
 * time, the frequency bounds and the target table list from it. applyTab and setDialog supply the
 * event table and the dialog that onGenerate uses. onGenerate parses the fields, picks or creates
 * the target table, asks the manager to generate selections and then closes the dialog. Bad
 * numbers leave the dialog open and show an error alert.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.chart.SelectionManager;
import edu.nornedor.raven.core.table.EventTabPaneController;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateSelectionsController {

    private static final Logger LOG = LoggerFactory.getLogger(GenerateSelectionsController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private BorderPane pane;

    /**
     * Holds the time gap passed to generateSelections, parsed as a plain double.
     */
    @FXML
    private TextField timeGapButton;

    @FXML
    private ComboBox<String> tableComboBox;

    @FXML
    private TextField startTimeField;

    @FXML
    private TextField endTimeField;

    @FXML
    private TextField durationField;

    @FXML
    private TextField lowFreq;

    @FXML
    private TextField highFreq;

    @FXML
    private Button generateButton;

    @FXML
    private Button cancelButton;

    private SelectionManager selectionManager;

    private EventTabPaneController eventTable;

    private RavenDialog<ButtonType> dialog;

    @FXML
    void initialize() {
        generateButton.setOnAction(e -> onGenerate());
    }

    public SelectionManager getModel() {
        return selectionManager;
    }

    public void setDialog(RavenDialog<ButtonType> dialog) {
        this.dialog = dialog;
    }

    private void populateTableComboBox() {
        tableComboBox.getItems().clear();

        // New Table comes first and is preselected. Each existing table follows as "Table" plus
        // its id, a label that onGenerate later splits on the space to recover the id.
        String newTable = "New Table";
        tableComboBox.getItems().add(newTable);
        tableComboBox.setValue(newTable);
        for(String id : selectionManager.getIdProviderMap().keySet()) {
            String tableNumber = "Table " + id;
            tableComboBox.getItems().add(tableNumber);
        }
    }

    public void applyModel(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
        initializeEndTimeField();
        initializeFreqBounds();
        populateTableComboBox();
    }

    public void applyTab(EventTabPaneController eventTable) {
        this.eventTable = eventTable;
    }

    private void initializeEndTimeField() {
        try {
            long endTime = getSignalEndTime();
            String formattedEndTime = formatTime(endTime);
            endTimeField.setText(formattedEndTime);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.info("Failed to initialize the end time field.");
        }
    }

    private void initializeFreqBounds() {
        try {
            double lowFreq_double = 0.0;
            // The high bound defaults to the Nyquist value reported by the manager, and the low
            // bound to 0.0.
            double highFreq_double = this.selectionManager.getNyquist();
            String lowFreq_string = Double.toString(lowFreq_double);
            String highFreq_string = Double.toString(highFreq_double);
            this.lowFreq.setText(lowFreq_string);
            this.highFreq.setText(highFreq_string);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.info("Failed to initialize the end time field.");
        }
    }

    /**
     * Accepts minutes:seconds or a plain number of minutes and returns seconds: 02:30 gives 150,
     * and 2.5 gives 150.0. Only the first two colon parts are read, and each must be an integer.
     */
    private double parseTime(String timeText) {
        if (timeText.contains(":")) {
            String[] parts = timeText.split(":");
            int minutes = Integer.parseInt(parts[0]);
            int seconds = Integer.parseInt(parts[1]);
            return minutes * 60 + seconds;
        } else {
            return Double.parseDouble(timeText) * 60;
        }
    }

    public void onGenerate() {
        try {
            double startTime = parseTime(startTimeField.getText());
            double endTime = parseTime(endTimeField.getText());
            double duration = Double.parseDouble(durationField.getText());
            double lowFreq = Double.parseDouble(this.lowFreq.getText());
            double highFreq = Double.parseDouble(this.highFreq.getText());
            double timeGap = Double.parseDouble(timeGapButton.getText());
            String tableCombo = tableComboBox.getValue();
            // The second space-separated word is the table id, so Table 3 gives 3. For New Table
            // the word is "Table", which goes unused.
            String tableCombo_noPrefix = tableCombo.split(" ")[1];
            // New Table creates a tab through the event table set by applyTab. Otherwise the
            // manager is pointed at the chosen table before generating.
            if (tableCombo.equals("New Table")) {
                eventTable.createNewTab();
            } else {
                selectionManager.setCurrentTableIdAndSelectionList(tableCombo_noPrefix);
            }
            selectionManager.generateSelections(startTime, endTime, duration, lowFreq, highFreq, timeGap);
            // The dialog closes only after generation succeeds.
            dialog.close();
        } catch(NumberFormatException e) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Invalid Input");
            alert.setHeaderText("Please enter valid numbers for start time, end time, and duration.");
            alert.showAndWait();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits whole seconds into zero-padded minutes and seconds: 150 gives 02:30 and 3725 gives
     * 62:05, since minutes are not capped.
     */
    private String formatTime(long seconds) {
        int minutes = (int) (seconds / 60);
        int remainingSeconds = (int) (seconds % 60);
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    private long getSignalEndTime() {
        // The span divided by the sample rate is truncated toward zero, so 441000 over 44100 gives
        // 10, shown as 00:10.
        double signalDuration_seconds = this.selectionManager.getTotalSignalSpan() / this.selectionManager.getSampleRate();
        long endTime = (long) signalDuration_seconds;
        return endTime;
    }

}
