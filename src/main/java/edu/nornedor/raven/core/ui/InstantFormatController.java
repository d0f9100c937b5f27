package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.utils.DateTimeParseTemplate;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

/**
 * Controller of InstantFormatDialog.fxml: the choice of the {@link DateTimeParseTemplate} in
 * which a table column shows dates and times.
 */
public class InstantFormatController {

    @FXML private VBox pane;
    @FXML public ComboBox<String> formatComboBox;

    @FXML
    void initialize() {
        // Each entry is a template string, with the shared default offered last.
        formatComboBox.getItems().addAll(
                "<YYYY>-<MM>-<DD> at <HH>:<mm>:<SS>.<sss>",
                "<YYYY>-<MM>-<DD> <HH>:<mm>:<SS>",
                "<DD>.<MM>.<YYYY> <HH>:<mm>:<SS>",
                DateTimeParseTemplate.DEFAULT);
        // The first entry is preselected, so getFormatString has a value before the user picks
        // one.
        formatComboBox.getSelectionModel().selectFirst();
    }

    /**
     * @return the chosen template
     */
    public String getFormatString() {
        return formatComboBox.getValue();
    }

    public VBox getPane() {
        return pane;
    }
}
