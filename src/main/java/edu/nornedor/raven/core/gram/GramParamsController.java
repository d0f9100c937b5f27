package edu.nornedor.raven.core.gram;

import edu.nornedor.ornith.raven.preset.Preset;
import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetManager;
import edu.nornedor.ornith.raven.preset.PresetValueProvider;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.utils.TextFieldFilterUtils;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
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
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of gramParams.fxml. It edits a private clone of the parameters. Changes reach the
 * chart only through apply(): on Apply, on OK, or after each edit when auto-apply is checked.
 */
public class GramParamsController {
    private final static Logger sLog = LoggerFactory.getLogger(GramParamsController.class);

    @FXML
    public Button btnAdvanced;
    @FXML
    public ChoiceBox<GramParameters.Window> chbxWindowType;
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
    @FXML
    public RadioButton radSamples;
    @FXML
    public RadioButton radMs;
    @FXML
    public ToggleGroup winsize;


    private GramParameters parameters = null;   // always holding the latest parameters

    private final static DecimalFormat df2 = new DecimalFormat("0.00");
    private final static DecimalFormat df4 = new DecimalFormat("0.0000");

    /**
     * dftSize / windowSize rounded down to a power of two. When the window changes, the DFT size
     * keeps this ratio.
     */
    private int windowSizeTrackingRatio;
    /**
     * Cleared while code refreshes the UI, so programmatic DFT selections leave the tracking ratio
     * alone.
     */
    private boolean needUpdateWindowSizeTrackingRatio = true;

    /**
     * Used for every samples-to-ms conversion until setSampleRate is called.
     */
    private double sampleRate = 48000;
    private double overlap = 50;     // always hold the overlap in percentage


    /**
     * The object we're using to manage the presets user interface.
     */
    private PresetClient<GramParamsPreset> client = null;

    private SignalChartWindow signalChartWindow;


    private ResourceBundle resourceBoundle;

    // the chart associated with this parameter panel, if launched from chart, otherwise null
    // it is used to apply the parameters to the correct gram, never assumed to only have one gram
    private GramChart gramChart;


    /**
     * Called by FXMLLoader after field injection. Filters and bindings come before the handlers.
     * resourceBoundle is still unset here, so hideAdvanced cannot run yet.
     */
    @FXML
    public void initialize() {

        sLog.info("Gram Params Controller initialize() called");

        //set text field filters and sld, labels(sld min/max), ChoiceBox, etc binding
        setUIFiltersAndBinding();

        //add input event handlers for the UI (each text field etc in the parameter panel window)
        addUIInputEventHandlers();

        //add the Preset group, and its handlers
        addGramParamsPresetClient();

        // parameters here is only an algorithm parameter container, not parameter applied to any gram, and is
        // modified/updated until apply button pressed.
        parameters = new GramParameters();
    }


    private void setUIFiltersAndBinding() {

        TextFieldFilterUtils.addPositiveDoubleFilter(txfHopSizeMs);//allow only double input)

        // TODO: make these constant somewhere
        TextFieldFilterUtils.addPositivePercentFilter(txfOverlap);

        // The limit of 20 must match the range label on the next line.
        TextFieldFilterUtils.addPositiveDoubleFilterWithUpperLimit(txfBeta, 20.);
        lblBetaRange.setText("( 0.0 - 20.0 )");


        // Bind window_size slider and textField bi-directionally, this does not itself do checking of textfield input
        TextFieldFilterUtils.addPositiveIntegerFilterWithUpperLimit(txfWindowSize, GramParameters.dftSizes[GramParameters.dftSizes.length-1]);
        // This starting limit is the largest DFT size. updateWindowSizeRelatedUI later narrows it
        // to the window size.
        TextFieldFilterUtils.addPositiveIntegerFilterWithUpperLimit(txfHopSizeSamples, GramParameters.dftSizes[GramParameters.dftSizes.length-1]);

        updateSliderMinMaxLabel();

        bindWindowSizeTextFieldAndSlider();

        // Item order equals Window.values(), which windowTypeHandler relies on when it maps an
        // index back to a type.
        chbxWindowType.getItems().setAll(GramParameters.Window.values());
    }

    private void addUIInputEventHandlers() {
        //all text fields handlers: txfWindowSize, txfHopSizeSamples, txfOverlap, txfHopSizeMs, txfBeta
        windowSizeHandlers(); // txfWindowSize handlers

        windowSizeSliderHandler(); // sldWindowSize handler

        //-------------------  hop and overlap handlers --------------------------

        hopSizeHandlers(); // txfHopSize handlers

        overlapHandlers();

        hopSizeMSHandlers();

        windowTypeHandler();

        betaHandlers();

        //--------------------------end hop and overlap ------------------------------------

        dftSizeHandler();

        freqSpacingHandler();
    }


    /**
     * initialize UI with the given gram parameters
     * @param gramParams  gram parameters to use in initialization
     */
    public void initUI(GramParameters gramParams, SignalChartWindow signalChartWindow) {

        // parameters  is only a parameter container for this panel, used in update UI,
        // then pass changes to actual GramChart and re-calculate spectrogram when apply is clicked
        // clone is needed here, to avoid GramParameters held by chart changed, before apply is clicked
        parameters = gramParams.clone();
        this.signalChartWindow = signalChartWindow;

        // Computed from the incoming parameters before updateAllUI, which suppresses ratio
        // updates.
        updateWindowSizeTrackingRatio();

        // reason: when parameters cancelled, the chart's parameters will remain unchanged, so when reopen, need to use
        // an updated parameters
        updateAllUI();

        // parameters panel always start with advanced hidden
        hideAdvanced();
    }


    /**
     * bind the Window size slider and textField, bi-directionally so changing on slider updates textfield and
     * if enter pressed on textField change is reflected on slider.
     * (this does not itself do any filtering of the input, this is done by the handler)
     */
    private void bindWindowSizeTextFieldAndSlider() {

        // The slider is logarithmic between the smallest and largest DFT size. For instance, if
        // that range were 64 to 4096, the slider midpoint would give sqrt(64 * 4096) = 512
        // samples.
        txfWindowSize.textProperty().bindBidirectional(sldWindowSize.valueProperty(), new StringConverter<Number>(){

            final IntegerStringConverter isc = new IntegerStringConverter();

            /**
             * converts the slider value into the text shown in the window size text field, in samples or ms
             *
             * @param number slider value
             * @return window size text
             */
            @Override
            public String toString(Number number) {
                // The text follows whichever unit is selected at conversion time. Switching units
                // re-renders through handleRadMsSelected and handleRadSamplesSelected.
                if (radSamples.isSelected()) {
                    return Integer.valueOf(getWindowSizeInSamplesFromSlider(number.doubleValue())).toString();
                } else {
                    double valueMs = getWindowSizeInMsFromSlider(number.doubleValue());

                    return df2.format(valueMs);
                }
            }

            @Override
            public Number fromString(String s) {

                if (s==null || s.isEmpty()) {
                    return null;
                }

                // text field value is set to sldWindowSize value here
                if (radSamples.isSelected()) {

                    int windowSize = isc.fromString(s);

                    // convert the txfWindowSize value into the slider value, so slider knob can be moved accordingly
                    return getSliderValueInSamplesFromWindowSize(windowSize);
                } else {
                    // Parses in the default locale, so a comma decimal works where the locale uses
                    // it. Parsing stops at the first character that does not fit, e.g. "12abc"
                    // gives 12.
                    NumberFormat nf = NumberFormat.getInstance();
                    try {
                        double windowSizeMs = nf.parse(s).doubleValue();
                        // Samples and ms share one log scale, so the same window gives the same
                        // knob position in either unit.
                        return getSliderValueInMsFromWindowSize(windowSizeMs);
                    } catch (ParseException e) {
                        sLog.info("Error parsing string in Binding slider and text field: " + s + " " + e);
                        return null;
                    }
                }
            }
        });
    }


    private void dftSizeHandler() {

        // The window size stays. Only a user-driven change updates the ratio, so the next window
        // edit keeps the new DFT-to-window relation.
        chbxDftSize.setOnAction((event) -> {

            Integer dftSize = chbxDftSize.getValue();
            sLog.info("Dft Selected option: " + dftSize);
            if (dftSize == null) {
                return;
            }

            // set the mWindowSizeTrackingRatio only if ChangedHandler is called by user action not code
            parameters.setDftSize(dftSize);
            if (needUpdateWindowSizeTrackingRatio) {
                updateWindowSizeTrackingRatio();
            }
            // Integer log2, e.g. 1024 shows 10.
            lblDftSizePower2.setText("" + GramParamsController.log(parameters.getDftSize(), 2));

            updateFrequencySpacingChoiceBox();

            if (ckboxAutoApply.isSelected()) {
                apply();
            }
        });
    }

    /**
     * Process Window Size text field changes when either Enter key pressed or when focus is lost (lose focus means
     * : by tab or mouse clicked else where in the window).
     */
    private void windowSizeHandlers() {

        // Enter and focus loss both process the text. Running twice on the same text gives the
        // same parameters again.
        txfWindowSize.setOnAction((event) -> {

            String text = txfWindowSize.getText();
            sLog.info("Window Size Enter key pressed: " + text);
            processWindowSizeChange(text);
        });

        txfWindowSize.focusedProperty().addListener(( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {

                sLog.info("Window Size Text edit lost focus/finished: " + txfWindowSize.getText());
                processWindowSizeChange(txfWindowSize.getText());
            }
        });
    }


    /**
     * sets window size according to text in txfWindowSize in samples or ms depending on the current mode,
     * also updates UI in other text fields, choiceboxes, etc.
     */
    private void processWindowSizeChange(String s) {//update gram parameters window size

        if (s != null && !s.isEmpty()) {
            // A trailing separator is refused, and the field shows the current window size again.
            if (s.endsWith(".") || s.endsWith(",")) {
                /*
                 * In a very short period there is an intermediate state of invalid value, e.g. "7."
                 * before adding a digit, such as "7.4".
                 * the value will get reject by parseInt and parseDouble, is this how things are acceptable?
                 */
                sLog.error("invalid int entered for window size, not set to spectrogram params: " + txfWindowSize.getText()
                        + "reset to original value " + parameters.getWindowSize());

                resetWindowSizeText();
                return;
            }

            int wSizeSamples;
            try {
                // ms becomes samples rounded, e.g. 10.67 ms at 48000 Hz gives 512.16, so 512.
                if(radMs.isSelected()){
                    NumberFormat nf = NumberFormat.getInstance();
                    double wSizeMs = nf.parse(txfWindowSize.textProperty().getValue()).doubleValue();
                    sLog.info("Processing windowSizeChange. radMS selected.  txf textProeprty():  " + wSizeMs);
                    wSizeSamples = getSizeInSamples(wSizeMs);
                    sLog.info("Processing windowSizeChange. radMS selected.  txf textProeprty() in Samples:  " + wSizeSamples);
                }else {
                    wSizeSamples = Integer.parseInt(txfWindowSize.textProperty().getValue());
                }

                // Next power of two at or above window * ratio, e.g. window 600 and ratio 2 give
                // 1200, so 2048.
                int newDftSize = getMinDftSize(wSizeSamples * windowSizeTrackingRatio);

                // if newDftSize too big, use the largest allowed one
                if (newDftSize > GramParameters.dftSizes[GramParameters.dftSizes.length - 1]) {
                    newDftSize = GramParameters.dftSizes[GramParameters.dftSizes.length - 1];
                }

                parameters.setWindowSize(wSizeSamples);

                sLog.info("setting dft due to window change: " + newDftSize);
                parameters.setDftSize(newDftSize);
                // Hop follows the stored overlap and is floored, e.g. window 600 at 33.3% gives
                // 400.2, so 400.
                int newHopSize = (int)Math.floor((double)wSizeSamples*(100.-overlap)/100.);
                sLog.info("param hopsize is set to: " + newHopSize);

                parameters.setHopSize(newHopSize);

                // Must come after the parameters are set, since it redraws the hop fields, DFT
                // list and spacing from them.
                updateWindowSizeRelatedUI();

                if (ckboxAutoApply.isSelected()) {
                    apply();
                }

                sLog.info("spectrogram params window size set to: " + wSizeSamples);

            } catch (NumberFormatException | ParseException e) {

                // On a parse failure the text stays as typed and the parameters do not change.
                sLog.error("invalid int entered for window size, not set to spectrogram params: " + txfWindowSize.getText());
            }
        } else {
            sLog.error("invalid int entered for window size, not set to spectrogram params: " + txfWindowSize.getText()
                    + "reset to original value " + parameters.getWindowSize());

            resetWindowSizeText();
        }
    }

    /** Shows the current window size again, in the unit chosen (samples or ms). */
    private void resetWindowSizeText() {
        if (radMs.isSelected()) {
            txfWindowSize.textProperty().setValue(df2.format(getSizeInMs(parameters.getWindowSize())));
        } else {
            txfWindowSize.textProperty().setValue(String.valueOf(parameters.getWindowSize()));
        }
    }

    /**
     * process the window size once the slider thumb is released
     */
    private void windowSizeSliderHandler() {

        // Processed only on release, so a drag does not recompute or auto-apply at every step; the
        // text already follows the knob through the binding.
        sldWindowSize.setOnMouseReleased((event) -> {
            sLog.info("Window size Slider Thumb drag stopped. New value: " + sldWindowSize.getValue());
            sLog.info("the txfWindowsize textProperty() is: " + txfWindowSize.textProperty().getValue());

            processWindowSizeChange(txfWindowSize.textProperty().getValue());
        });
    }


    private void windowTypeHandler() {

        chbxWindowType.getSelectionModel().selectedIndexProperty().addListener(( ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {

            // The index maps into Window.values(), matching the item order set in
            // setUIFiltersAndBinding.
            GramParameters.Window type = GramParameters.Window.values()[(int) newValue];
            parameters.setWindowType(type);

            if (type == GramParameters.Window.KAISER) {
                // Hiding the beta field keeps its value for a later switch back to Kaiser.
                showAndUpdateBetaField(true);
            } else {
                // hide the beta field, this does not change the value of the actual beta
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
            sLog.info("Beta Enter key pressed: " + text);
            processBetaChange(text);
        });

        txfBeta.focusedProperty().addListener(( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {

                sLog.info("Beta Text edit lost focus/finished: " + txfBeta.getText());
                processBetaChange(txfBeta.getText());
            }
        });

    }

    private void processBetaChange(String s) {

        if (s != null && !s.isEmpty()) {
            if (s.endsWith(".") || s.endsWith(",")) {
                /*
                 * In a very short period there is an intermediate state of invalid value, e.g. "7."
                 * before adding a digit, such as "7.4".
                 * the value will get reject by parseInt and parseDouble, is this how things are acceptable?
                 */
                sLog.error("invalid double entered for Beta, not set to spectrogram params: " + txfBeta.getText()
                        + "resetting to original value " + parameters.getBeta());

                txfBeta.textProperty().setValue(df2.format(parameters.getBeta()));
                return;
            }

            try {
                NumberFormat nf = NumberFormat.getInstance();
                // The range up to 20 is enforced by the field filter, not here.
                double beta = nf.parse(s).doubleValue();
                parameters.setBeta(beta);

                if (ckboxAutoApply.isSelected()) {
                    apply();
                }

            } catch (NumberFormatException | ParseException e) {

                sLog.error("invalid int entered for Beta not set to spectrogram params: " + txfBeta.getText());
            }
        } else {
            sLog.error("invalid double entered for Beta, not set to spectrogram params: " + txfBeta.getText()
            + "resetting to original value " + parameters.getBeta());

            txfBeta.textProperty().setValue(df2.format(parameters.getBeta()));
        }
    }

    /**
     * configure events for hopsize samples field - when text is entered it should change gram params, and change
     * overlap and ms fields
     */
    private void hopSizeHandlers() {

        txfHopSizeSamples.setOnAction((event) -> {

            String text = txfHopSizeSamples.getText();
            sLog.info("Hop Size Enter key pressed: " + text);
            processHopSizeChange(text);
        });

        txfHopSizeSamples.focusedProperty().addListener(( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {

                sLog.info("Hop Size Text edit lost focus/finished: " + txfHopSizeSamples.getText());
                processHopSizeChange(txfHopSizeSamples.getText());
            }
        });
    }

    private void processHopSizeChange(String s) {

        if (s != null && !s.isEmpty()) {
            if (s.endsWith(".") || s.endsWith(",")) {
                /*
                 * In a very short period there is an intermediate state of invalid value, e.g. "7."
                 * before adding a digit, such as "7.4".
                 * the value will get reject by parseInt and parseDouble, is this how things are acceptable?
                 */
                sLog.error("invalid int entered for hop size, not set to spectrogram params: " + txfHopSizeSamples.getText()
                        + "reset to original value " + parameters.getHopSize());

                txfHopSizeSamples.textProperty().setValue(String.valueOf(parameters.getHopSize()));
                return;
            }

            try {
                int intSize = Integer.parseInt(s);

                parameters.setHopSize(intSize);

                // The factor 1.0 forces floating division, e.g. hop 384 and window 512 give 25%
                // overlap; int division would give 0.
                overlap = 100. - parameters.getHopSize() * 1.0 / parameters.getWindowSize() * 100.;

                sLog.info("setting overlap due to hop size change: " + overlap);
                txfOverlap.textProperty().setValue(df2.format(overlap));

                // The ms field shows the hop at the current sample rate, e.g. 384 samples at 48000
                // Hz give 8.00.
                double ms = getSizeInMs(intSize);

                txfHopSizeMs.textProperty().setValue(df2.format(ms));

                if (ckboxAutoApply.isSelected()) {
                    apply();
                }

            } catch (NumberFormatException e) {

                sLog.error("invalid int entered for hop size, not set to spectrogram params: " + txfHopSizeSamples.getText());
            }
        } else {
            sLog.error("invalid int entered for hop size, not set to spectrogram params: " + txfHopSizeSamples.getText()
                    + "reset to original value " + parameters.getHopSize());

            txfHopSizeSamples.textProperty().setValue(String.valueOf(parameters.getHopSize()));
        }
    }

    private void overlapHandlers() {

        txfOverlap.setOnAction((event) -> {

            String text = txfOverlap.getText();
            sLog.info("Overlap Enter key pressed: " + text);
            processOverlapChange(text);
        });

        txfOverlap.focusedProperty().addListener(( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {

                sLog.info("Overlap Text edit lost focus/finished: " + txfOverlap.getText());
                processOverlapChange(txfOverlap.getText());
            }
        });
    }

    /**
     * Overlap text field control
     * set the parameters hopSize integer value according to the text in overlap text field,
     * notice that set overlap only need updating parameters, for the value does not get directly used in gram
     * generation, updating overlap will trigger text update in hopSize fields (samples&ms)
     *
     */
    private void processOverlapChange(String s) {

        if (s != null && !s.isEmpty()) {
            if (s.endsWith(".") || s.endsWith(",")) {
                /*
                 * In a very short period there is an intermediate state of invalid value, e.g. "7."
                 * before adding a digit, such as "7.4".
                 * the value will get reject by parseInt and parseDouble, is this how things are acceptable?
                 */
                sLog.error("invalid number entered for overlap percent, not set to spectrogram params: " + txfOverlap.getText()
                + "resetting to original value " + overlap);

                txfOverlap.textProperty().setValue(df2.format(overlap));
                return;
            }

            try {
                NumberFormat nf = NumberFormat.getInstance();
                double dSize = nf.parse(s).doubleValue(); // overlap percentage
                // The typed percentage is stored, so later window changes keep it.
                overlap = dSize;

                // Rounded, whereas the window-change path floors, e.g. window 500 at 33% gives
                // 335.
                int intSize = (int) Math.round((parameters.getWindowSize()*(100. - dSize  )/ 100.));
                //set parameter values and update UI
                sLog.info("setting hop size due to overlap change: " + intSize);

                parameters.setHopSize(intSize);
                txfHopSizeSamples.textProperty().setValue(String.valueOf(intSize));

                double ms = getSizeInMs(intSize);

                txfHopSizeMs.textProperty().setValue(df2.format(ms));

                if (ckboxAutoApply.isSelected()) {
                    apply();
                }

            } catch (NumberFormatException |ParseException e) {

                sLog.error("invalid int entered for overlap, not set to spectrogram params: " + txfOverlap.getText());
            }
        } else {
            sLog.error("invalid number entered for overlap percent, not set to spectrogram params: " + txfOverlap.getText()
            + "resetting to original value " + overlap);

            txfOverlap.textProperty().setValue(df2.format(overlap));
        }
    }



    // hop size (ms) text field handlers
    private void hopSizeMSHandlers() {

        txfHopSizeMs.setOnAction((event) -> {

            String text = txfHopSizeMs.getText();
            sLog.info("Hop Size (ms) Enter key pressed: " + text);
            processHopSizeMsChange(text);
        });

        txfHopSizeMs.focusedProperty().addListener(( ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {

                sLog.info("Hop Size (ms) Text edit finished: " + txfHopSizeMs.getText());
                processHopSizeMsChange(txfHopSizeMs.getText());
            }
        });
    }

    private void processHopSizeMsChange(String s) {

        // text type check
        if (s == null || s.isEmpty()||s.endsWith(".")||s.endsWith(",")) {
            // Empty text and a trailing separator both just restore the current hop in ms.
            txfHopSizeMs.textProperty().setValue(String.valueOf(df2.format(getSizeInMs(parameters.getHopSize()))));
            return;
        }
        try {
            NumberFormat nf = NumberFormat.getInstance();
            double msInput = nf.parse(s).doubleValue();
            // Rounded to whole samples, e.g. 8 ms at 44100 Hz gives 352.8, so 353.
            int samples = getSizeInSamples(msInput);

            sLog.info("hop size (samples) base on hop size (ms): " + samples + "; " + txfHopSizeMs.getText());

            // sync the hop size in samples
            txfHopSizeSamples.textProperty().setValue(String.valueOf(samples));
            parameters.setHopSize(samples);

            // now that "Samples" changed, also need to update the overlap
            double dSize = 100. - 100. * parameters.getHopSize() / parameters.getWindowSize();

            overlap = dSize;
            txfOverlap.textProperty().setValue(df2.format(dSize));

            sLog.info("Hop Size (ms) changed, update hop size, and overlap to:  " + samples + "; " +  dSize);

            if (ckboxAutoApply.isSelected()) {
                apply();
            }

        } catch (NumberFormatException | ParseException e) {
            sLog.error("invalid double hop size_ms, not set to spectrogram params: " + txfHopSizeMs.getText());
        }
    }

    private void freqSpacingHandler() {
        chbxFreqSpacing.setOnAction( (event) -> {

            String freqSpacing = chbxFreqSpacing.getValue();
            sLog.info("Freq Selected option: " + freqSpacing);
            if (freqSpacing == null) {
                return;
            }

            // Spacing and DFT lists come from the same size list in the same order, so index i
            // names the same DFT size in both.
            int i = chbxFreqSpacing.getSelectionModel().getSelectedIndex();
            // Selecting fires chbxDftSize's action handler, which sets the DFT size and may
            // auto-apply.
            chbxDftSize.getSelectionModel().select(i);
        });
    }

    /**
     * get The minimum DFT size, the next power of 2 for the given window length (N)
     * @param windowLength
     */
    private static int getMinDftSize(int windowLength) {
        // Smallest power of two at or above the length, e.g. 600 gives 2^ceil(9.23) = 1024.
        return (int) Math.pow(2., Math.ceil(log2(windowLength)));
    }


    private static double log2(double x) {
        return Math.log(x) / Math.log(2.);
    }


    private void updateWindowSizeTrackingRatio() {

        // For example, DFT 2048 and window 600 give 11 - 9.23 = 1.77, so power 1 and ratio 2.
        int power = (int) Math.floor(log2(parameters.getDftSize()) - log2(parameters.getWindowSize())); //explicit type conversion truncated
        windowSizeTrackingRatio = (int) Math.pow(2., power);
        sLog.info("mWindowSizeTrackingRatio changed to: " + windowSizeTrackingRatio);
    }


    @FXML
    public void onOKAction(ActionEvent actionEvent) {

        // With auto-apply every edit was already applied, so OK only closes.
        if (!ckboxAutoApply.isSelected()) {
            apply();
        }

        Stage stage = (Stage) vBox.getScene().getWindow();
        stage.close();
    }

    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        cancelAndClose();
    }

    /**
     * discard the unapplied changes and close the dialog
     */
    public void cancelAndClose() {

        Stage stage = (Stage) vBox.getScene().getWindow();
        // Without a chart there is nothing to restore from, so the edited parameters stay for the
        // next opening.
        if (gramChart == null) {
            stage.close();
            return;
        }
        // restore the parameters, so if change are not applied in this dialog, next time open, it reflect what's at gram chart
        parameters = gramChart.getGramParams().clone();
        updateAllUI();
        stage.close();
    }

    @FXML
    public void onApplyAction(ActionEvent actionEvent) {
        apply();
    }

    /**
     * notify the gram chart the changed gram parameters, and re-generate the gram.
     */
    public void apply() {

        // cannot apply if either one of them null
        if (signalChartWindow == null || gramChart == null) {
            sLog.error("Can't apply params because the signalChartwindow or gramChart is null");
            return;
        }


        sLog.info("Applying gram parameters, window size ..." + parameters.getWindowSize());

        // A clone, so later edits in the dialog never change the applied object.
        signalChartWindow.applyGramParameters(parameters.clone(), gramChart);
    }

    /**
     * After user select a new/different preset for the GramParameter, call this method to update ui,
     * the parameters need to be set the correct reference and updated (window size, etc.) before this is called.
     */
    private void updateAllUI() {

        // Clear while fields are set from code, so the DFT handler triggered by selections keeps
        // the current ratio.
        needUpdateWindowSizeTrackingRatio = false;

        if (radSamples.isSelected()) {
            txfWindowSize.textProperty().setValue(String.valueOf(parameters.getWindowSize()));
        }
        else{
            double currentWSizeMs = getSizeInMs(parameters.getWindowSize());
            txfWindowSize.textProperty().setValue(String.valueOf(df2.format(currentWSizeMs)));
        }

        GramParameters.Window windowType = parameters.getWindowType();

        chbxWindowType.getSelectionModel().select(windowType);

        if (windowType == GramParameters.Window.KAISER) {
            showAndUpdateBetaField(true);
        } else {
            showAndUpdateBetaField(false);
        }

        // Recomputed because presets and initUI bring in new hop and window sizes, e.g. hop 256 on
        // window 1024 gives 75%.
        overlap =  100. - parameters.getHopSize() * 1.0 / parameters.getWindowSize() * 100.;

        txfOverlap.textProperty().setValue(df2.format(overlap));
        updateWindowSizeRelatedUI();
        needUpdateWindowSizeTrackingRatio = true;
    }

    /**
     * update the UI fields whose value are related to the window size here:
     *  freq spacing choice box
        dftSizeChoiceBox
        hopSizeText field
     */
    private void updateWindowSizeRelatedUI() {

        needUpdateWindowSizeTrackingRatio = false;

        // The hop may not exceed the window, in samples or in ms, so overlap stays at zero or
        // above.
        TextFieldFilterUtils.addPositiveIntegerFilterWithUpperLimit(txfHopSizeSamples, parameters.getWindowSize());
        sLog.info("updateWindowSizeRelatedUI hopsize text field updated to what is in parameters: " + parameters.getHopSize());
        txfHopSizeSamples.textProperty().setValue(String.valueOf(parameters.getHopSize()));

        double windowMs = getSizeInMs(parameters.getWindowSize());
        TextFieldFilterUtils.addPositiveDoubleFilterWithUpperLimit(txfHopSizeMs, windowMs);
        sLog.info("updateWindowSizeRelatedUI hopsizeMS text field updated to: " + df2.format(getSizeInMs(parameters.getHopSize())));
        txfHopSizeMs.textProperty().setValue(df2.format(getSizeInMs(parameters.getHopSize())));



        ArrayList<Integer> dftSizes = parameters.getDftSizesArrayList();
        chbxDftSize.getItems().setAll(dftSizes);

        chbxDftSize.getSelectionModel().select(parameters.getDftSize());
        lblDftSizePower2.setText("" + GramParamsController.log(parameters.getDftSize(), 2));

        updateFrequencySpacingChoiceBox();

        needUpdateWindowSizeTrackingRatio = true;
    }

    private void updateFrequencySpacingChoiceBox() {
        ArrayList<Integer> dftSizes;
        dftSizes = parameters.getDftSizesArrayList();

        chbxFreqSpacing.getItems().setAll(getFrequencySpacingArrayList(dftSizes));
        chbxFreqSpacing.getSelectionModel().select(getFreqSpacing_Hz(parameters.getDftSize()));
    }

    private ArrayList<String> getFrequencySpacingArrayList(ArrayList<Integer> dftSizes) {

        ArrayList<String> spacings = new ArrayList<>();

        for (Integer dftSize : dftSizes) {
            String spacing = getFreqSpacing_Hz(dftSize);
            spacings.add(spacing);
        }

        return spacings;
    }

    /**
     * Inverse of getSliderValueInSamplesFromWindowSize: exp(ln(min) + alpha * (ln(max) -
     * ln(min))), with alpha the slider's fraction of its maximum.
     */
    private int getWindowSizeInSamplesFromSlider(double sliderValue) {

        double alpha = sliderValue / sldWindowSize.getMax();//0 < alpha < 1 , dependency here

        double log2a = Math.log(GramParameters.dftSizes[0]);
        double b_log2a = Math.log(GramParameters.dftSizes[GramParameters.dftSizes.length-1]) - log2a;
        int newWindowSize = (int) Math.round(Math.pow(Math.E, log2a + alpha * b_log2a));

        return newWindowSize;
    }

    private double getWindowSizeInMsFromSlider(double sliderValue) {

        double alpha = sliderValue / sldWindowSize.getMax();//0 < alpha < 1 , dependency here

        double log2a = Math.log(GramParameters.dftSizes[0]);
        double b_log2a = Math.log(GramParameters.dftSizes[GramParameters.dftSizes.length-1]) - log2a;
        // size in samples
        int sizeInSamples = (int) Math.round(Math.pow(Math.E, log2a + alpha * b_log2a));
        double newWindowSizeMs =  getSizeInMs(sizeInSamples);
        return newWindowSizeMs;
    }

    /**
     * update the labels that display min and max value of the slider, when user decides to use Ms or Samples
     */
    private void updateSliderMinMaxLabel() {
        if (radSamples.isSelected()) {
            lbWindowMax.setText("" + GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
            lbWindowMin.setText("" + GramParameters.dftSizes[0]);
        } else {
            lbWindowMax.setText(""+df2.format(getSizeInMs(GramParameters.dftSizes[GramParameters.dftSizes.length - 1])));
            lbWindowMin.setText(""+df2.format(getSizeInMs(GramParameters.dftSizes[0])));
        }
    }

    private int getSliderValueInSamplesFromWindowSize(int samples) {
        double loga = Math.log(samples);

        //from loga = log2a + alpha * b_log2a we get
        double log2a = Math.log(GramParameters.dftSizes[0]);
        double b_log2a = Math.log(GramParameters.dftSizes[GramParameters.dftSizes.length-1]) - log2a;
        double alpha = (loga - log2a) / b_log2a;
        int sliderValue = (int) Math.round(alpha * sldWindowSize.getMax());
        return sliderValue;
    }

    /**
     * ms is samples times a constant, so the log differences, and with them the knob position,
     * match the samples version.
     */
    private int getSliderValueInMsFromWindowSize(double WindowSizeMs) {
        double loga = Math.log(WindowSizeMs);

        //from loga = log2a + alpha * b_log2a we get
        double log2a = Math.log(getSizeInMs(GramParameters.dftSizes[0]));
        double b_log2a = Math.log(getSizeInMs(GramParameters.dftSizes[GramParameters.dftSizes.length-1])) - log2a;
        double alpha = (loga - log2a) / b_log2a;
        int sliderValue = (int) Math.round(alpha * sldWindowSize.getMax());
        return sliderValue;
    }

    private double getSizeInMs(int sizeInSamples) {
        // For example, 512 samples at 48000 Hz give 10.667 ms.
        double sizeInMs = sizeInSamples * 1000 / sampleRate;

        return sizeInMs;
    }

    private int getSizeInSamples(double wSizeMs) {

        int samplesSize = (int) Math.round(wSizeMs * sampleRate / 1000.);

        return samplesSize;
    }

    private String getFreqSpacing_Hz(int fftSize){
        // Bin spacing in Hz, e.g. 48000 / 1024 shows as "46.8750".
        double freqSpacing_Hz =   sampleRate / fftSize;

        return df4.format(freqSpacing_Hz);
    }


    /**
     * Registers the type with the shared PresetManager and puts the preset panel at the top of the
     * dialog. Selecting a name loads that preset.
     */
    private void addGramParamsPresetClient() {

        GramParamsPresetType type = new GramParamsPresetType();
        PresetManager.getInstance().registerPresetType(type);
        GramParamsPresetProvider provider = new GramParamsPresetProvider();
        client = new PresetClient<>(type, provider);

        client.getPresetBox().getSelectionModel().selectedItemProperty()
                .addListener(( ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            sLog.info("Preset client selection changed: " + newValue);
            // Null when the name matches no preset; the selection is then ignored.
            GramParamsPreset preset = (GramParamsPreset)client.getPresetForName(newValue);
            if (preset != null) {
                applyParamsPreset(preset);
            }
        });

        client.getPresetPanel().setPadding(new Insets(10.,0., 10., 10.));
        borderPane.setTop(client.getPresetPanel());
    }


    private void applyParamsPreset(GramParamsPreset preset) {

        // Set first, because the unit handlers and updateAllUI read the preset's values.
        parameters = preset.getGramParameters().clone();

        sLog.info("applying preset, samplesSelected: " + preset.isSamplesSelected());
        // setSelected fires no action, so the matching unit handler is called by hand below.
        radSamples.setSelected(preset.isSamplesSelected());
        radMs.setSelected(!preset.isSamplesSelected());

        if (preset.isSamplesSelected()) {
            handleRadSamplesSelected();
        } else {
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

    public void onMsSelected(ActionEvent actionEvent) {
        handleRadMsSelected();
    }

    private void handleRadMsSelected() {
        double maxWindowSizeMS = getSizeInMs(GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
        // The limit is the largest DFT size in ms at the current sample rate.
        TextFieldFilterUtils.addPositiveDoubleFilterWithUpperLimit(txfWindowSize, maxWindowSizeMS);
        updateSliderMinMaxLabel();

        double currentWSizeMs = getSizeInMs(parameters.getWindowSize());
        sLog.info("handleRadMsSelected: setting txfWindowSize to: " + df2.format(currentWSizeMs));
        txfWindowSize.textProperty().setValue(df2.format(currentWSizeMs));

    }

    public void onSamplesSelected(ActionEvent actionEvent) {
        handleRadSamplesSelected();
    }

    private void handleRadSamplesSelected() {
        TextFieldFilterUtils.addPositiveIntegerFilterWithUpperLimit(txfWindowSize,
                GramParameters.dftSizes[GramParameters.dftSizes.length - 1]);
        updateSliderMinMaxLabel();
        txfWindowSize.textProperty().setValue(String.valueOf(parameters.getWindowSize()));
    }

    /**
     * when Kaiser window is selected, the beta text field will get visible, and the label,
     * and lblBetaRange.
     *
     * @param show
     */
    private void showAndUpdateBetaField(boolean show) {
        // Refreshed even when hidden, so the field is current once Kaiser is selected.
        txfBeta.textProperty().setValue(df2.format(parameters.getBeta()));
        txfBeta.setVisible(show);
        lblBeta.setVisible(show);
        lblBetaRange.setVisible(show);
    }

    @FXML
    public void onAdvancedAction(ActionEvent actionEvent) {

        showHideAdvanced();
    }

    private void showHideAdvanced() {
        Stage stage = (Stage) grdAdvanced.getScene().getWindow();

        if (grdAdvanced.isVisible()) {
            hideAdvanced();
        } else {
            showAdvanced();
        }

        stage.sizeToScene();
    }

    private void hideAdvanced() {
        grdAdvanced.setVisible(false);
        // A zero pref height lets sizeToScene shrink the window. -1 is the computed size and
        // NEGATIVE_INFINITY means use the pref size.
        grdAdvanced.setPrefHeight(0);
        grdAdvanced.setMinHeight(Double.NEGATIVE_INFINITY);
        // Needs setResourceBoundle to have run first.
        btnAdvanced.setText(resourceBoundle.getString("advanced..."));
    }

    private void showAdvanced() {
        grdAdvanced.setVisible(true);
        grdAdvanced.setPrefHeight(-1);
        grdAdvanced.setMinHeight(Double.NEGATIVE_INFINITY);
        btnAdvanced.setText(resourceBoundle.getString("hide.advanced"));
    }


    // integer part of the logarithm of x in the given base
    public static int log(int x, int base) {
        // Truncates toward zero, e.g. 1500 in base 2 gives 10.
        return (int) (Math.log(x) / Math.log(base));
    }


    /**
     * Set the ResourceBundle for localizing strings.
     *
     * @param resources  The new ResourceBundle.
     */
    public void setResourceBoundle(ResourceBundle resources) {
        resourceBoundle = resources;
    }


    public void setSampleRate(double mSampleRate) {
        // Must be called before initUI so the ms fields and frequency spacings use the signal's
        // rate.
        this.sampleRate = mSampleRate;
    }

    /*
     * Inner class needed for Preset implementation.
     */
    private class GramParamsPresetProvider implements PresetValueProvider {

        /**
         * Create a new GramParamsPreset holding this GramParamsController's
         * current parameters.
         * return GramParamsPreset to be added to the preset box.
         */
        @Override
        public Preset getValuesAsPreset() {
            // Stores a clone and the unit choice, so later edits do not alter the saved preset.
            GramParamsPreset p = new GramParamsPreset();
            p.setGramParameters(parameters.clone());
            p.setSamplesSelected(radSamples.isSelected());
            return p;
        }

    }


}
