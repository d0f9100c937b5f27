/*
 * Provides the controller for a spectrogram parameter dialog. It keeps an editable copy of
 * GramParameters in step with JavaFX controls for window size (in samples or ms), hop size (in
 * samples or ms), overlap percent, window type, Kaiser beta, DFT size and frequency spacing. Each
 * edit handler validates the text, writes the value into parameters, recomputes the values that
 * depend on it and rewrites those fields, and then applies the result to the chart when auto-apply
 * is checked. The fields parameters, overlap, windowSizeTrackingRatio and sampleRate are shared by
 * all handlers. FXML calls initialize first; setResourceBoundle must come before initUI, and both
 * initUI and setGramChart must have run before apply does anything.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.ornith.raven.preset.Preset;
import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetValueProvider;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.gram.GramParameters.Window;
import edu.nornedor.raven.core.ui.TextFieldUtils;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GramParamsController {
  private static final Logger LOG = LoggerFactory.getLogger(GramParamsController.class);
  @FXML
  public Button btnAdvanced;
  @FXML
  public ChoiceBox<Window> chbxWindowType;
  @FXML
  public GridPane grdAdvanced;
  @FXML
  public Label lblBeta;
  @FXML
  public Label lblBetaRange;
  @FXML
  public Label lblDftSizePower2;
  @FXML
  public TextField txfBeta;
  @FXML
  public ChoiceBox<Integer> chbxDftSize;
  @FXML
  public ChoiceBox<String> chbxFreqSpacing;
  @FXML
  public TextField txfHopSizeSamples;
  @FXML
  public TextField txfHopSizeMs;
  @FXML
  public TextField txfOverlap;
  @FXML
  public TextField txfWindowSize;
  @FXML
  public Slider sldWindowSize;
  @FXML
  public Label lbWindowMax;
  @FXML
  public Label lbWindowMin;
  @FXML
  public BorderPane borderPane;
  @FXML
  public VBox vBox;
  @FXML
  public CheckBox ckboxAutoApply;
  /**
   * Both radio buttons decide whether txfWindowSize, its slider labels and the slider converter
   * work in samples or in milliseconds.
   */
  @FXML
  public RadioButton radSamples;
  @FXML
  public RadioButton radMs;
  @FXML
  public ToggleGroup winsize;
  /**
   * The working copy that every handler edits; it reaches the chart only through apply, which
   * passes a clone.
   */
  private GramParameters parameters = null;
  /**
   * Formats ms, overlap and beta values with two decimals. df4 formats frequency spacing in Hz
   * with four decimals.
   */
  private static final DecimalFormat df2 = new DecimalFormat("0.00");
  private static final DecimalFormat df4 = new DecimalFormat("0.0000");
  /**
   * Power-of-two factor between DFT size and window size, kept so that a new window size gets a
   * DFT the same number of octaves larger.
   */
  private int windowSizeTrackingRatio;
  /**
   * Cleared while the UI is refreshed from code, so that selecting a DFT programmatically does not
   * recompute the ratio.
   */
  private boolean needUpdateWindowSizeTrackingRatio = true;
  /**
   * Used by every ms and Hz conversion; setSampleRate replaces it but does not refresh the fields.
   */
  private double sampleRate = 48000;
  /**
   * The overlap percent the user last chose or that was derived from hop and window; a new window
   * size keeps it fixed when the hop is recomputed.
   */
  private double overlap = 50;
  private PresetClient<GramParamsPreset> client = null;
  private SignalChartWindow signalChartWindow;
  private ResourceBundle resourceBoundle;
  private GramChart gramChart;


  /**
   * Captures the current working parameters and the samples/ms choice whenever the preset client
   * asks for a value to save.
   */
  private class GramParamsPresetProvider implements PresetValueProvider {
    @Override
    public Preset getValuesAsPreset() {
      GramParamsPreset preset = new GramParamsPreset();
      preset.setGramParameters(parameters);
      preset.setSamplesSelected(radSamples.isSelected());
      return preset;
    }
  }

  @FXML
  public void initialize() {
    LOG.info("Gram Params Controller initialize() called");
    setUIFiltersAndBinding();
    addUIInputEventHandlers();
    addGramParamsPresetClient();
    parameters = new GramParameters();
  }

  private void setUIFiltersAndBinding() {
    TextFieldUtils.addPositiveDoubleFilter(txfHopSizeMs);
    TextFieldUtils.addPositivePercentFilter(txfOverlap);
    // Beta is accepted only from 0 to 20, and the label repeats that range for the user.
    TextFieldUtils.addPositiveDoubleFilterWithUpperLimit(txfBeta, 20.0);
    lblBetaRange.setText("( 0.0 - 20.0 )");
    // Window size and hop size in samples are capped at the last entry of dftSizes, which is also
    // the largest DFT this code will choose.
    TextFieldUtils.addPositiveIntegerFilterWithUpperLimit(txfWindowSize,
        GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
    TextFieldUtils.addPositiveIntegerFilterWithUpperLimit(txfHopSizeSamples,
        GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);

    updateSliderMinMaxLabel();
    bindWindowSizeTextFieldAndSlider();
    chbxWindowType.getItems().setAll(GramParameters.Window.values());
  }

  private void addUIInputEventHandlers() {
    windowSizeHandlers();
    windowSizeSliderHandler();
    hopSizeHandlers();
    overlapHandlers();
    hopSizeMSHandlers();
    windowTypeHandler();
    betaHandlers();
    dftSizeHandler();
    freqSpacingHandler();
  }

  /**
   * Works on a clone of params, so edits stay local until apply. The tracking ratio is computed
   * before updateAllUI, because the DFT selection made during the refresh does not recompute it.
   * The advanced section starts hidden, which needs the resource bundle to be set already.
   */
  public void initUI(GramParameters params, SignalChartWindow signalChartWindow) {
    parameters = params.clone();
    this.signalChartWindow = signalChartWindow;
    updateWindowSizeTrackingRatio();
    updateAllUI();//updates UI components to spectrogram params
    hideAdvanced();
  }

  /**
   * Links text and slider through a converter. The slider scale is logarithmic and does not depend
   * on the unit, while the text follows the selected radio button: an integer sample count, or ms
   * with two decimals.
   */
  private void bindWindowSizeTextFieldAndSlider() {
    txfWindowSize.textProperty().bindBidirectional(sldWindowSize.valueProperty(),
        new StringConverter<Number>() {
          final IntegerStringConverter isc = new IntegerStringConverter();

          @Override
          public String toString(Number n) {
            if (radSamples.isSelected()) {
              int sizeInSamples = getWindowSizeInSamplesFromSlider(n.doubleValue());
              return Integer.valueOf(sizeInSamples).toString();
            }
            else { //show window size if ms is selected in ms
              double sizeInMS = getWindowSizeInMsFromSlider(n.doubleValue());
              return df2.format(sizeInMS);
            }
          }

          @Override
          public Number fromString(String s) {
            // Empty text gives no number, so nothing is converted while the field is being
            // cleared.
            if (s == null || s.isEmpty()) {
              return null;
            }
            if (radSamples.isSelected()) {
              Integer intValue = isc.fromString(s);
              return getSliderValueInSamplesFromWindowSize(intValue);
            }
            else { //use ms if ms is selected
              // Parses with the default locale's NumberFormat, so a comma decimal separator is
              // accepted where the locale uses one.
              NumberFormat nf = NumberFormat.getInstance();
              try {
                double sizeInMs = nf.parse(s).doubleValue();
                return getSliderValueInMsFromWindowSize(sizeInMs);
              } catch (ParseException e) {
                LOG.info("Error parsing string in Binding slider and text field: {} {}", s, e);
                return null;
              }
            }
          }
        });
  }

  //DFT SIZE popup menu selection choice box
  private void dftSizeHandler() {
    // ChoiceBox fires its action whenever its value changes, including programmatic selects from
    // updateWindowSizeRelatedUI and from the frequency-spacing box. The flag therefore limits
    // ratio recomputation to real user choices of DFT size.
    chbxDftSize.setOnAction((event) -> {
      Integer chosen = chbxDftSize.getValue();
      LOG.info("Dft Selected option: {}", chosen);
      if (chosen == null) {
        return;
      }
      parameters.setDftSize(chosen);
      if (needUpdateWindowSizeTrackingRatio) {
        updateWindowSizeTrackingRatio();
      }
      // Shows the exponent of the DFT size; for example, 1024 gives "10".
      lblDftSizePower2.setText(""
          + log(parameters.getDftSize(), 2));
      // The spacing list and its selection are rebuilt so that they match the new DFT size.
      updateFrequencySpacingChoiceBox();
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
    });
  }

  //Window size text field
  private void windowSizeHandlers() {
    // Both Enter and loss of focus commit the text, so a value typed and left by tabbing away is
    // applied as well.
    txfWindowSize.setOnAction((event) -> {
      String text = txfWindowSize.getText();
      LOG.info("Window Size Enter key pressed: {}", text);
      processWindowSizeChange(text);
    });

    txfWindowSize.focusedProperty().addListener((ov, oldV, newV) -> {
      if (!newV) {
        LOG.info("Window Size Text edit lost focus/finished: {}", txfWindowSize.getText());
        processWindowSizeChange(txfWindowSize.getText());
      }
    });
  }

  //Applies a window size entered in the text field or set by the slider
  private void processWindowSizeChange(String text) {
    // Empty text, or text ending in a decimal separator, counts as unfinished. The field is reset
    // to the stored window size, shown in the unit currently selected.
    if (text == null || text.isEmpty() || text.endsWith(".") || text.endsWith(",")) {
      LOG.error("invalid int entered for window size, not set to spectrogram params: {}"
          + "reset to original value {}", txfWindowSize.getText(), parameters.getWindowSize());
      //reset to original value
      if (radMs.isSelected()) {
        txfWindowSize.textProperty().setValue(df2.format(getSizeInMs(parameters.getWindowSize())));
      }
      else {
        txfWindowSize.textProperty().setValue(String.valueOf(parameters.getWindowSize()));
      }
      return;
    }
    try {
      int size;
      //write updated windowsize value to 'size'
      ///////User inputs window size in ms
      if (radMs.isSelected()) {
        NumberFormat nf = NumberFormat.getInstance();
        double value = nf.parse(txfWindowSize.textProperty().getValue()).doubleValue();
        LOG.info("Processing windowSizeChange. radMS selected.  txf textProeprty():  {}", value);
        // A ms value is rounded to whole samples; for example, 10.5 ms at 48000 Hz gives 504.
        size = getSizeInSamples(value);
        LOG.info("Processing windowSizeChange. radMS selected.  txf textProeprty() in Samples:  {}", size);
      }
      //////user inputs window size in samples
      else {
        size = Integer.parseInt(txfWindowSize.textProperty().getValue());
      }

      //Calculate the new DFT change depending on what the windowSize is
      int dftSize = getMinDftSize(size * windowSizeTrackingRatio);
      final int LARGEST_DFTSIZE = GramParameters.dftSizes[GramParameters.dftSizes.length - 1];
      // Without this clamp a window near the upper limit times the ratio could ask for a DFT that
      // the choice box does not offer.
      if (dftSize > LARGEST_DFTSIZE) { // in case the window is extremely large, chbx for dft's doesn't supportn that size
        dftSize = LARGEST_DFTSIZE;
      }
      parameters.setWindowSize(size);
      LOG.info("setting dft due to window change: {}", dftSize);
      parameters.setDftSize(dftSize);

      //also change hop size depending on the new window size (based on the overlap percent *before* these changes have been made)
      int hopSizeSamples = (int)Math.floor((size * (100.0 - overlap)) / 100.0);
      LOG.info("param hopsize is set to: {}", hopSizeSamples);
      parameters.setHopSize(hopSizeSamples);

      // Refreshes hop fields, hop limits, the DFT list and spacing from the new parameters, which
      // is why both window and hop are set before this call.
      updateWindowSizeRelatedUI();
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
      LOG.info("spectrogram params window size set to: {}", size);
    } catch (NumberFormatException | ParseException e) {
      LOG.error("invalid int entered for window size, not set to spectrogram params: {}",
          txfWindowSize.getText());
    }
  }

  //Window size Slider
  private void windowSizeSliderHandler() {
    // Commits only on mouse release. During the drag the binding changes just the text, and the
    // text is then processed as if it had been typed.
    sldWindowSize.setOnMouseReleased((event) -> {
      LOG.info("Window size Slider Thumb drag stopped. New value: {}", sldWindowSize.getValue());
      LOG.info("the txfWindowsize textProperty() is: {}", txfWindowSize.textProperty().getValue());
      processWindowSizeChange(txfWindowSize.textProperty().getValue());
    });
  }

  //Change WINDOW TYPE chbx
  private void windowTypeHandler() {
    // The selected index is mapped to Window.values(), which works because setUIFiltersAndBinding
    // filled the box with exactly that array in the same order.
    chbxWindowType.getSelectionModel().selectedIndexProperty().addListener((ov, oldValue, newValue) -> {
      Window windows[] = Window.values();
      Window chosen = windows[(Integer) newValue];
      parameters.setWindowType(chosen);
      // Beta is a Kaiser-only parameter, so its field and labels are shown only for that window
      // type.
      if (chosen == Window.KAISER) {
        showAndUpdateBetaField(true);
      }
      else {
        showAndUpdateBetaField(false);
      }
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
    });
  }

  private void betaHandlers() {
    txfBeta.setOnAction((event) -> {
      String text = txfBeta.getText();
      LOG.info("Beta Enter key pressed: {}", text);
      processBetaChange(text);
    });

    txfBeta.focusedProperty().addListener((ov, oldV, newV) -> {
      if (!newV) {
        LOG.info("Beta Text edit lost focus/finished: {}", txfBeta.getText());
        processBetaChange(txfBeta.getText());
      }
    });
  }

  private void processBetaChange(String text) {
    // Unfinished or empty text resets the field to the stored beta with two decimals, and
    // parameters is left unchanged.
    if (text == null || text.isEmpty() || text.endsWith(".") || text.endsWith(",")) {
      LOG.error("invalid double entered for Beta, not set to spectrogram params: {}"
          + "resetting to original value {}", txfBeta.getText(), parameters.getBeta());
      txfBeta.textProperty().setValue(df2.format(parameters.getBeta()));
      return;
    }
    try {
      NumberFormat nf = NumberFormat.getInstance();
      double beta = nf.parse(text).doubleValue();
      parameters.setBeta(beta);
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
    } catch (NumberFormatException | ParseException e) {
      LOG.error("invalid int entered for Beta not set to spectrogram params: {}",
          txfBeta.getText());
    }
  }

  //HOP SIZE in samples
  private void hopSizeHandlers() {
    txfHopSizeSamples.setOnAction((event) -> {
      String text = txfHopSizeSamples.getText();
      LOG.info("Hop Size Enter key pressed: {}", text);
      processHopSizeChange(text);
    });

    txfHopSizeSamples.focusedProperty().addListener((ov, oldV, newV) -> {
      if (!newV) {
        LOG.info("Hop Size Text edit lost focus/finished: {}", txfHopSizeSamples.getText());
        processHopSizeChange(txfHopSizeSamples.getText());
      }
    });
  }

  private void processHopSizeChange(String text) {
    if (text == null || text.isEmpty() || text.endsWith(".") || text.endsWith(",")) {
      LOG.error("invalid int entered for hop size, not set to spectrogram params: {}"
          + "reset to original value {}", txfHopSizeSamples.getText(), parameters.getHopSize());
      txfHopSizeSamples.textProperty().setValue(String.valueOf(parameters.getHopSize()));
      return;
    }
    try {
      int hopSize = Integer.parseInt(text);
      parameters.setHopSize(hopSize);
      // Derives overlap from the new hop against the current window; for example, hop 256 of
      // window 1024 gives 75%.
      overlap = 100 - ((double)parameters.getHopSize() / parameters.getWindowSize()) * 100;
      LOG.info("setting overlap due to hop size change: {}", overlap);
      txfOverlap.textProperty().setValue(df2.format(overlap));

      //also set the hopSize in ms
      double hopSizeMS = getSizeInMs(hopSize);
      txfHopSizeMs.textProperty().setValue(df2.format(hopSizeMS));
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
    } catch (NumberFormatException e) {
      LOG.error("invalid int entered for hop size, not set to spectrogram params: {}",
          txfHopSizeSamples.getText());
    }
  }

  //OVERLAP %
  private void overlapHandlers() {
    txfOverlap.setOnAction((event) -> {
      String text = txfOverlap.getText();
      LOG.info("Overlap Enter key pressed: {}", text);
      processOverlapChange(text);
    });

    txfOverlap.focusedProperty().addListener((ov, oldV, newV) -> {
      if (!newV) { // focus lost
        LOG.info("Overlap Text edit lost focus/finished: {}", txfOverlap.getText());
        processOverlapChange(txfOverlap.getText());
      }
    });
  }

  private void processOverlapChange(String text) {
    if (text == null || text.isEmpty() || text.endsWith(".") || text.endsWith(",")) {
      LOG.error("invalid number entered for overlap percent, not set to spectrogram params: {}"
          + "resetting to original value {}", txfOverlap.getText(), overlap);
      // The reset uses the stored overlap field, since parameters keeps only the hop size.
      txfOverlap.textProperty().setValue(df2.format(overlap));
      return;
    }
    try {
      NumberFormat nf = NumberFormat.getInstance();
      // The local variable shadows the field until it is copied into this.overlap on the next
      // line.
      double overlap = nf.parse(text).doubleValue();
      this.overlap = overlap;
      // Rounds to the nearest sample, whereas a window-size change rounds the hop down; window
      // 1000 at 33% gives 670.
      int hopSize = (int)Math.round(parameters.getWindowSize() * (100 - this.overlap) / 100);
      LOG.info("setting hop size due to overlap change: {}", hopSize);
      parameters.setHopSize(hopSize);
      //overlap change = new hop size change
      txfHopSizeSamples.textProperty().setValue(String.valueOf(hopSize)); //change hopSize text

      //also change hopSizeMs
      double sizeInMs = getSizeInMs(hopSize);
      txfHopSizeMs.textProperty().setValue(df2.format(sizeInMs));
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
    } catch (NumberFormatException | ParseException e) {
      LOG.error("invalid int entered for overlap, not set to spectrogram params: {}",
          txfOverlap.getText());
    }
  }

  //hopsize in Ms
  private void hopSizeMSHandlers() {
    txfHopSizeMs.setOnAction((event) -> {
      String text = txfHopSizeMs.getText();
      LOG.info("Hop Size (ms) Enter key pressed: {}", text);
      processHopSizeMsChange(text);
    });

    txfHopSizeMs.focusedProperty().addListener((ov, oldV, newV) -> {
      if (!newV) {
        LOG.info("Hop Size (ms) Text edit finished: {}", txfHopSizeMs.getText());
        processHopSizeMsChange(txfHopSizeMs.getText());
      }
    });
  }

  private void processHopSizeMsChange(String text) {
    // Unfinished input resets the field to the stored hop converted to ms, with no log message.
    if (text == null || text.isEmpty() || text.endsWith(".")
        || text.endsWith(",")) {
      txfHopSizeMs.textProperty().setValue(String.valueOf(
          df2.format(getSizeInMs(parameters.getHopSize()))));
      return;
    }

    try {
      double hopSizeMS = NumberFormat.getInstance().parse(text).doubleValue();
      // The ms value is turned into a whole-sample hop first, and the overlap is then derived from
      // that rounded hop. The displayed overlap therefore matches the hop actually stored, not the
      // exact ms value typed.
      int hopSize = getSizeInSamples(hopSizeMS);
      LOG.info("hop size (samples) base on hop size (ms): {}; {}", hopSize, txfHopSizeMs.getText());
      txfHopSizeSamples.textProperty().setValue(String.valueOf(hopSize));

      parameters.setHopSize(hopSize);
      //use the samples to get the correct overlap value instead
      double overlap = 100 - ((double)parameters.getHopSize() * 100) / parameters.getWindowSize();
      this.overlap = overlap;
      //overlap corresponding to this real hopsize which is only in samples
      txfOverlap.textProperty().setValue(df2.format(overlap));
      LOG.info("Hop Size (ms) changed, update hop size, and overlap to:  {}; {}", hopSize, overlap);
      if (ckboxAutoApply.isSelected()) {
        apply();
      }
    } catch (NumberFormatException | ParseException e) {
      LOG.error("invalid double hop size_ms, not set to spectrogram params: {}",
          txfHopSizeMs.getText());
    }
  }

  /**
   * Frequency spacing is another view of DFT size: the two lists are built from the same
   * getDftSizesArrayList in the same order, so equal indices match. Selecting the DFT here fires
   * dftSizeHandler, which updates parameters.
   */
  private void freqSpacingHandler() {
    chbxFreqSpacing.setOnAction((event) -> {
      String chosen = chbxFreqSpacing.getValue();
      LOG.info("Freq Selected option: {}", chosen);
      if (null == chosen) {
        return;
      }
      int index = chbxFreqSpacing.getSelectionModel().getSelectedIndex();
      chbxDftSize.getSelectionModel().select(index);  // choose correct dft as well
    });
  }

  /**
   * Rounds up to the next power of two; 600 gives 1024 and 1024 stays 1024.
   */
  private static int getMinDftSize(int windowSize) {
    return (int)Math.pow(2, Math.ceil(log2(windowSize)));
  }

  private static double log2(double n) {
    return Math.log(n) / Math.log(2);
  }

  /**
   * Floors the octave difference and raises 2 to it. DFT 1024 with window 512 gives 2, and with
   * window 600 the difference is 0.77, which floors to 0 and gives 1.
   */
  private void updateWindowSizeTrackingRatio() {
    windowSizeTrackingRatio = (int)Math.pow(2,
        (int)Math.floor(log2(parameters.getDftSize()) - log2(parameters.getWindowSize())));
    LOG.info("mWindowSizeTrackingRatio changed to: {}", windowSizeTrackingRatio);
  }

  @FXML
  public void onOKAction(ActionEvent event) {
    // With auto-apply on, every edit has already been applied, so OK applies only when auto-apply
    // is off.
    if (!ckboxAutoApply.isSelected()) {
      apply();
    }
    Stage stage = (Stage)vBox.getScene().getWindow();
    stage.close();
  }

  @FXML
  public void onCancelAction(ActionEvent event) {
    cancelAndClose();
  }

  /**
   * Reverts the working copy to the parameters the chart currently holds and refreshes the UI, so
   * the dialog shows applied values if it is shown again. Without a chart, it just closes.
   */
  public void cancelAndClose() {
    Stage stage = (Stage)vBox.getScene().getWindow();
    if (gramChart == null) {
      stage.close();
      return;
    }
    //reload parameters from gram chart
    parameters = gramChart.getGramParams().clone();
    updateAllUI();
    stage.close();
  }

  @FXML
  public void onApplyAction(ActionEvent event) {
    apply();
  }

  public void apply() {
    // Both targets come from separate calls, initUI and setGramChart; until both have happened,
    // apply only logs.
    if (signalChartWindow == null || gramChart == null) {
      LOG.error("Can't apply params because the signalChartwindow or gramChart is null");
      return;
    }
    LOG.info("Applying gram parameters, window size ...{}", parameters.getWindowSize());
    // A clone is passed so that further edits in the dialog do not change what the chart received.
    signalChartWindow.applyGramParameters(parameters.clone(), gramChart);
  }

  private void updateAllUI() {
    // The flag stays off for the whole refresh; updateWindowSizeRelatedUI turns it back on at its
    // end, and this method sets it again.
    needUpdateWindowSizeTrackingRatio = false;

    if (radSamples.isSelected()) {
      //update window size based on samples from spectrogramParams
      txfWindowSize.textProperty().setValue(String.valueOf(parameters.getWindowSize()));
    }
    else //Ms mode
    {
      double sizeinMs = getSizeInMs(parameters.getWindowSize());
      txfWindowSize.textProperty().setValue(String.valueOf(df2.format(sizeinMs)));
    }

    Window windowType = parameters.getWindowType();
    chbxWindowType.getSelectionModel().select(windowType);
    if (windowType == Window.KAISER) {
      showAndUpdateBetaField(true);
    }
    else {
      showAndUpdateBetaField(false);
    }

    //also need to update overlap based on hopSize and windowSize
    overlap = 100 - ((double)parameters.getHopSize() / parameters.getWindowSize()) * 100;
    txfOverlap.textProperty().setValue(df2.format(overlap));

    updateWindowSizeRelatedUI();

    needUpdateWindowSizeTrackingRatio = true;
  }

  private void updateWindowSizeRelatedUI() {
    needUpdateWindowSizeTrackingRatio = false; // flag to prevent unnecessary recalculation
    // DFT size depends on window size. So update dependent widgets.
    TextFieldUtils.addPositiveIntegerFilterWithUpperLimit(txfHopSizeSamples,
        parameters.getWindowSize());
    //always show the actual hopsize relative to the actual window size and the overlap.
    LOG.info("updateWindowSizeRelatedUI hopsize text field updated to what is in parameters: {}", parameters.getHopSize());
    txfHopSizeSamples.textProperty().setValue(String.valueOf(parameters.getHopSize()));

    //also update hopSize in ms
    double windowSizeMs = getSizeInMs(parameters.getWindowSize());
    // The same limit applied in ms: a hop may not be longer than the window.
    TextFieldUtils.addPositiveDoubleFilterWithUpperLimit(txfHopSizeMs, windowSizeMs);
    LOG.info("updateWindowSizeRelatedUI hopsizeMS text field updated to: {}", df2.format(getSizeInMs(parameters.getHopSize())));
    txfHopSizeMs.textProperty().setValue(df2.format(getSizeInMs(parameters.getHopSize())));

    //Update available DFT sizes and select the current one
    ArrayList<Integer> availableDftSizesArrayList = parameters.getDftSizesArrayList();
    chbxDftSize.getItems().setAll(availableDftSizesArrayList);
    // This select fires the DFT box action; needUpdateWindowSizeTrackingRatio is false at this
    // point, so the ratio keeps its value.
    chbxDftSize.getSelectionModel().select(parameters.getDftSize());

    lblDftSizePower2.setText(""
        + log(parameters.getDftSize(), 2));

    updateFrequencySpacingChoiceBox();
    needUpdateWindowSizeTrackingRatio = true;
  }

  private void updateFrequencySpacingChoiceBox() {
    //update freq spacing depending on dftSize
    ArrayList<Integer> availableDftSizesArrayList = parameters.getDftSizesArrayList();
    chbxFreqSpacing.getItems().setAll(getFrequencySpacingArrayList(availableDftSizesArrayList));
    // Selects by the formatted string, which equals the list entry built by getFreqSpacing_Hz for
    // the same DFT size.
    chbxFreqSpacing.getSelectionModel().select(getFreqSpacing_Hz(parameters.getDftSize()));
  }

  private ArrayList<String> getFrequencySpacingArrayList(ArrayList<Integer> dftSizesArray) {
    ArrayList<String> list = new ArrayList<>();
    for (int dftSize : dftSizesArray) {
      list.add(getFreqSpacing_Hz(dftSize));
    }
    return list;
  }


  //get window size from Slider
  private int getWindowSizeInSamplesFromSlider(double sliderValue) {
    double d = sliderValue / sldWindowSize.getMax();
    double x1 = Math.log(GramParameters.dftSizes[0]);
    double x2 = Math
        .log(GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
    double x = x1 + d * (x2 - x1);
    return (int)Math.round(Math.pow(Math.E, x));
  }

  //get window size in MS corresponding to current slider value
  private double getWindowSizeInMsFromSlider(double sliderValue) {
    double d = sliderValue / sldWindowSize.getMax();
    double x1 = Math.log(GramParameters.dftSizes[0]);
    double x2 = Math
        .log(GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
    double x = x1 + d * (x2 - x1);
    //currentwindowsize
    double windowSize = (int)Math.round(Math.pow(Math.E, x));
    return getSizeInMs((int)windowSize);
  }

  private void updateSliderMinMaxLabel() {
    // Min and max labels show the ends of the dftSizes range in the selected unit.
    if (radSamples.isSelected()) { //samples
      lbWindowMax.setText(GramParameters.dftSizes[GramParameters.dftSizes.length - 1] + "");
      lbWindowMin.setText(GramParameters.dftSizes[0] + "");
    }
    else { //ms
      lbWindowMax.setText(df2.format(getSizeInMs(
          GramParameters.dftSizes[GramParameters.dftSizes.length - 1])) + "");
      lbWindowMin.setText(df2.format(getSizeInMs(GramParameters.dftSizes[0])) + "");
    }
  }

  /**
   * Inverse of getWindowSizeInSamplesFromSlider: finds where ln(windowSize) falls between the log
   * ends and scales that fraction to the slider max.
   */
  private int getSliderValueInSamplesFromWindowSize(int windowSize) {
    double y = Math.log(windowSize);
    double y1 = Math.log(GramParameters.dftSizes[0]);
    double y2 = Math
        .log(GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
    double d = (y - y1) / (y2 - y1);
    return (int)Math.round(d * sldWindowSize.getMax());
  }

  //Gets the slider value depending on the windowSize percent
  private int getSliderValueInMsFromWindowSize(double windowSizeMS) {
    // Since ms is proportional to samples, the log fraction in ms equals the one in samples, so ms
    // and samples input put the slider in the same place.
    double y = Math.log(windowSizeMS);
    double y1 = Math.log(getSizeInMs(GramParameters.dftSizes[0]));
    double y2 = Math
        .log(getSizeInMs(GramParameters.dftSizes[GramParameters.dftSizes.length - 1]));
    double d = (y - y1) / (y2 - y1);
    return (int)Math.round(d * sldWindowSize.getMax());
  }

  //Returns size in ms
  private double getSizeInMs(int size) {
    // 1000 * size is integer arithmetic before division by the double sample rate; 1024 samples at
    // 48000 Hz gives about 21.33 ms.
    return 1000 * size / sampleRate;
  }

  //Returns the size in samples
  private int getSizeInSamples(double sizeMS) {
    return (int)Math.round(sizeMS * sampleRate / 1000);
  }

  private String getFreqSpacing_Hz(int dftSize) {
    // Bin spacing in Hz; 48000 / 1024 = 46.875, formatted as "46.8750".
    double freq = sampleRate / dftSize;
    return df4.format(freq);
  }

  /**
   * Builds the preset panel, puts it at the top of the border pane and loads any preset chosen by
   * name in its box. Names with no preset, where getPresetForName returns null, are ignored.
   */
  private void addGramParamsPresetClient() {
    GramParamsPresetType privatPresetType = new GramParamsPresetType();
    GramParamsPresetProvider valueProvider = new GramParamsPresetProvider();
    client = new PresetClient<>(privatPresetType, valueProvider);
    client.getPresetBox().getSelectionModel().selectedItemProperty().addListener(
        (ChangeListener<String>)(observable, oldValue, newValue) -> {
          LOG.info("Preset client selection changed: {}", newValue);
          GramParamsPreset preset = client.getPresetForName(newValue);
          if (preset != null) {
            applyParamsPreset(preset);
          }
        });
    client.getPresetPanel().setPadding(new Insets(10, 0, 10, 10));
    borderPane.setTop(client.getPresetPanel());
  }

  private void applyParamsPreset(GramParamsPreset preset) {
    // Takes the preset's parameters object directly rather than a clone.
    parameters = preset.getGramParameters();
    LOG.info("applying preset, samplesSelected: {}", preset.isSamplesSelected());
    // The unit is restored before updateAllUI, because that refresh formats the window size
    // according to the selected radio button.
    radSamples.setSelected(preset.isSamplesSelected());
    radMs.setSelected(!preset.isSamplesSelected());
    if (preset.isSamplesSelected()) {
      handleRadSamplesSelected();
    }
    else {
      handleRadMsSelected();
    }
    updateAllUI();
    if (ckboxAutoApply.isSelected()) {
      apply();
    }
  }

  public void setGramChart(GramChart gramChart) {
    this.gramChart = gramChart;
  }

  //response function for Ms Radio
  public void onMsSelected(ActionEvent event) {
    handleRadMsSelected();
  }

  /**
   * Switching the unit replaces the window size filter with a decimal one capped at the largest
   * DFT size in ms, then rewrites the text in ms.
   */
  private void handleRadMsSelected() {
    //window size textfield filter changes to ms
    TextFieldUtils.addPositiveDoubleFilterWithUpperLimit(txfWindowSize,
        getSizeInMs(GramParameters.dftSizes[GramParameters.dftSizes.length - 1]));
    updateSliderMinMaxLabel();
    double windowSizeMs = getSizeInMs(parameters.getWindowSize());
    LOG.info("handleRadMsSelected: setting txfWindowSize to: {}", df2.format(windowSizeMs));
    txfWindowSize.textProperty().setValue(df2.format(windowSizeMs));
  }

  //response function for Samples Radio
  public void onSamplesSelected(ActionEvent event) {
    handleRadSamplesSelected();
  }

  /**
   * Restores the integer filter capped at the largest DFT size and shows the stored window size as
   * a sample count.
   */
  private void handleRadSamplesSelected() {
    //window size textfield filter changes to samples
    TextFieldUtils.addPositiveIntegerFilterWithUpperLimit(txfWindowSize,
        GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
    updateSliderMinMaxLabel();
    //change the UI display of windowsize in samples mode
    txfWindowSize.textProperty().setValue(String.valueOf(parameters.getWindowSize()));
  }

  /**
   * The beta text is refreshed even when hidden, so it is current when a Kaiser window is chosen
   * later.
   */
  private void showAndUpdateBetaField(boolean show) {
    //update and show
    txfBeta.textProperty().setValue(df2.format(parameters.getBeta()));
    txfBeta.setVisible(show);
    lblBeta.setVisible(show);
    lblBetaRange.setVisible(show);
  }

  @FXML
  public void onAdvancedAction(ActionEvent event) {
    showHideAdvanced();
  }

  private void showHideAdvanced() {
    // After the visibility toggle, sizeToScene resizes the stage so that it grows or shrinks
    // around the advanced grid.
    Stage stage = (Stage)grdAdvanced.getScene().getWindow();
    if (grdAdvanced.isVisible()) {
      hideAdvanced();
    }
    else {
      showAdvanced();
    }
    stage.sizeToScene();
  }

  private void hideAdvanced() {
    grdAdvanced.setVisible(false);
    // A preferred height of 0 makes the hidden grid take no space. Double.NEGATIVE_INFINITY is
    // JavaFX's USE_PREF_SIZE, so the minimum height follows the preferred height.
    grdAdvanced.setPrefHeight(0);
    grdAdvanced.setMinHeight(Double.NEGATIVE_INFINITY);
    // Needs setResourceBoundle to have been called; initUI reaches this line through hideAdvanced.
    btnAdvanced.setText(resourceBoundle.getString("advanced..."));
  }

  private void showAdvanced() {
    grdAdvanced.setVisible(true);
    // USE_COMPUTED_SIZE lets the grid return to its natural height when shown.
    grdAdvanced.setPrefHeight(Region.USE_COMPUTED_SIZE);
    grdAdvanced.setMinHeight(Double.NEGATIVE_INFINITY);
    btnAdvanced.setText(resourceBoundle.getString("hide.advanced"));
  }

  public void setResourceBoundle(ResourceBundle resourceBoundle) {
    this.resourceBoundle = resourceBoundle;
  }

  public void setSampleRate(double sampleRate) {
    this.sampleRate = sampleRate;
  }

  /**
   * Truncates the real logarithm to an int, so exact powers such as log(1024, 2) give 10, and 1000
   * gives 9.
   */
  public static int log(int x, int base) {
    return (int)(Math.log(x) / Math.log(base));
  }
}
