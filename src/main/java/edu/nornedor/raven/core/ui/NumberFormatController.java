/*
 * Moves number-format settings between the FXML controls and a NumberFormatDataModel: getModel
 * reads the spinner and check boxes into a new model, and applyModel writes a model back into
 * those controls. Both methods need the FXML load to have injected the fields first.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.comp.DataModelProvider;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

/**
 * Controller of NumberFormatDialog.fxml: the number of decimal places, and whether a number shows
 * decimals and grouping commas.
 */
public class NumberFormatController implements DataModelProvider<NumberFormatDataModel> {

    @FXML private GridPane pane;
    @FXML private Spinner<Integer> spinPrecision;
    @FXML private CheckBox chkDecimal;
    @FXML private CheckBox chkCommas;

    @Override
    public NumberFormatDataModel getModel() {
        // Each call builds a new model, so a model already returned does not follow later edits.
        NumberFormatDataModel model = new NumberFormatDataModel();
        model.setPrecision(spinPrecision.getValue());
        model.setDecimal(chkDecimal.isSelected());
        model.setCommas(chkCommas.isSelected());
        return model;
    }

    @Override
    public void applyModel(NumberFormatDataModel model) {
        // A Spinner's own value is read-only, so the new value goes through its value factory.
        spinPrecision.getValueFactory().setValue(model.getPrecision());
        chkDecimal.setSelected(model.isDecimal());
        chkCommas.setSelected(model.isCommas());
    }

    public GridPane getPane() {
        return pane;
    }
}
