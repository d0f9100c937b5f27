/*
 * Connects the input and output format combo boxes to a FormatPanelDataModel. The model's two
 * format properties are bound to the combo selections, and every selection change is logged.
 * initialize preselects AIF for input and FLAC for output. applyModel restores a saved model by
 * selecting its formats, and that selection then flows into the bound properties.
 */
package clo.brp.sox.ui;

import clo.brp.sox.Extension;
import clo.brp.sox.data.FormatPanelDataModel;

import edu.nornedor.raven.core.comp.DataModelProvider;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatsController implements DataModelProvider<FormatPanelDataModel> {

  @FXML
  private VBox boxInputFormat;
  @FXML
  private VBox boxOutputFormat;
  @FXML
  private ComboBox<Extension> comboInput;
  @FXML
  private ComboBox<Extension> comboOutput;
  /**
   * The controller owns this single instance; getModel returns it rather than a copy, so callers
   * see live, bound values.
   */
  private final FormatPanelDataModel dataModel = new FormatPanelDataModel();
  private static final Logger sLog = LoggerFactory.getLogger(FormatsController.class);

  @FXML
  void initialize() {
    assert boxInputFormat
        != null : "fx:id=\"boxInputFormat\" was not injected: check your FXML file 'FormatsPanel.fxml'.";
    assert boxOutputFormat
        != null : "fx:id=\"boxOutputFormat\" was not injected: check your FXML file 'FormatsPanel.fxml'.";

    comboInput.getItems().addAll(Extension.values());
    comboOutput.getItems().addAll(Extension.values());

    comboInput.getSelectionModel().selectedItemProperty().addListener(
        (ChangeListener<Extension>) (observable, oldValue, newValue) ->
            sLog.info("input format selected: " + dataModel.getInputFormat()));

    comboOutput.getSelectionModel().selectedItemProperty().addListener(
        (ChangeListener<Extension>) (observable, oldValue, newValue) ->
            sLog.info("output format selected: " + dataModel.getOutputFormat()));

    // Once bound, the model's properties cannot be set directly (set throws), which is why
    // applyModel changes the combo selection instead.
    dataModel.inputFormatProperty().bind(comboInput.getSelectionModel().selectedItemProperty());
    dataModel.outputFormatProperty().bind(comboOutput.getSelectionModel().selectedItemProperty());

    // Binding happens before these default selections, so the AIF and FLAC defaults reach the
    // model. Extensions are matched by comparing their strings without regard to case.
    String aif = Extension.AIF.getExtension();
    String flac = Extension.FLAC.getExtension();
    for (Extension extension : Extension.values()) {

      if (extension.getExtension().equalsIgnoreCase(aif)) {
        comboInput.getSelectionModel().select(extension);
      }
      if (extension.getExtension().equalsIgnoreCase(flac)) {
        comboOutput.getSelectionModel().select(extension);
      }
    }
  }

  @Override
  public FormatPanelDataModel getModel() {
    return dataModel;
  }

  @Override
  public void applyModel(FormatPanelDataModel model) {
    comboInput.getSelectionModel().select(model.getInputFormat());
    comboOutput.getSelectionModel().select(model.getOutputFormat());
  }
}
