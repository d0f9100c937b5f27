/*
 * Shows a long-term spectral average for the signal source bound into the window, and lets the
 * user compute, navigate, select and export it. The constructor builds the chart and its time and
 * frequency axes, then listens for signal source changes to reset axis bounds and the visible
 * extents. Generating an LTSA turns the requested frequency and time resolution into a DFT size,
 * an averaging count and a bin count, and stores them in the shared LtsaParams. It then runs an
 * LtsaTask on a background thread behind a progress dialog and gives the result to the chart when
 * the task succeeds. The zoom methods edit the inherited visible sample and vertical extents, then
 * call updateVisibleRange to push them to the chart.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.ChartMouseHandler;
import edu.nornedor.raven.core.chart.ChartScrollHandler;
import edu.nornedor.raven.core.chart.FrequencyAxis;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.LTSAChart;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.colormap.JetColorMapFactory;
import edu.nornedor.raven.core.data.SignalSourceProperty;
import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.gram.LtsaTask;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;
import edu.nornedor.raven.core.utils.RavenAlert;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display window for the long-term spectral average (LTSA) chart.
 */
public class LTSAChartWindow extends ChartDisplayWindow {

    private static final Logger LOG = LoggerFactory.getLogger(LTSAChartWindow.class);

    /**
     * Static, so every window shares this map; setColorMap and invertColorMap replace it for all
     * later readers.
     */
    public static InterpolatedColorMap defaultColorMap = JetColorMapFactory.create();

    /**
     * Hosts the chart canvas and tracks the mouse; getSignalPane returns it and activateChartPane
     * focuses it.
     */
    private final BorderPane pane = new BorderPane();

    private final LTSAChart chart;

    // localized UI and error strings
    private final ResourceBundle rb;

    /**
     * The chart gets this instance in the constructor; generateLTSA fills in derived values and
     * passes the object again through updateGramParams on success.
     */
    private LtsaParams ltsaParams = new LtsaParams();

    /**
     * Stays 0 until generateLTSA runs, then holds the number of averaged frames expected from the
     * task.
     */
    private int totalFrames;


    static {
        // Runs once at class load, so the coefficients exist before setColorMap copies them to a
        // new map.
        defaultColorMap.setBrightnessAndContrast(-170, 150, 160, .5, .5);
    }

    /**
     * Replace the params before generating, because generateLTSA and the signal source listener
     * both read this field.
     */
    public void setLtsaParams(LtsaParams ltsaParams) {
        Objects.requireNonNull(ltsaParams, "LTSA parameters must not be null");
        this.ltsaParams = ltsaParams;
    }

    /**
     * Ctor.
     *
     * @param signalSourceProperty binding property that holds the signal source
     */
    public LTSAChartWindow(SignalSourceProperty signalSourceProperty) {

        // Binding makes this window follow the external property; the listener added below fires
        // on each change.
        this.signalSourceProperty().bind(signalSourceProperty);

        InstantAxis ia = new InstantAxis(Instant.EPOCH);
        FrequencyAxis fa = new FrequencyAxis();

        // The chart receives the params object that exists now, not any object passed later to
        // setLtsaParams.
        chart = new LTSAChart(this, 200, ltsaParams, ia, fa);
        chart.getStyleClass().add("raven-wave-chart");

        ChartScrollHandler.installHandlers(this, chart);
        ChartMouseHandler.installHandlers(this, chart);

        setSelectionsVisible(true);

        pane.setCenter(chart.getCanvasChartPane());
        pane.setOnMouseMoved(event -> setMouseLocation(new Point2D(event.getSceneX(), event.getSceneY())));
        pane.setOnMouseExited(event -> setMouseLocation(null));

        getSignalCharts().add(chart);

        rb = Application.getLanguageManager().getResourceBundle("raven-core");

        /* react to signal source changes */
        signalSourceProperty().addListener((observable, oldSource, ss) -> {
            SignalSource signalSource = (SignalSource) ss;

            // A null source skips the axis and extent updates, but the scrollbars are still
            // rebuilt below.
            if (ss != null) {
                // update anchor time
                chart.updateReferenceTime(getSignalReference());

                // since FFT is one sided y axis will be between 0 and sample freq/2
                ((ValueAxis<Double>)chart.getYAxis()).setLowerBound(0);
                ((ValueAxis<Double>) chart.getYAxis()).setUpperBound(signalSource.getSignalFormat().getSampleRate() / 2.0F);

                // set x axis
                ((InstantAxis)chart.getXAxis()).setLowerBound(0); // lower bound is always 0
                // The x axis counts nanoseconds from 0; a two-minute source gives an upper bound
                // of 120,000,000,000.
                long durationNanos = signalSource.getDurationComposite().toNanos();
                ((InstantAxis)chart.getXAxis()).setUpperBound(durationNanos);
                ((InstantAxis)chart.getXAxis()).setSignalSource(signalSource);
                ((FrequencyAxis)chart.getYAxis()).setSignalSource(signalSource);
                ((FrequencyAxis) chart.getYAxis()).setAxisMode(ltsaParams.isHybridMilliDecades()
                        ? FrequencyAxis.AxisMode.HYBRIDMILLIDECADE : FrequencyAxis.AxisMode.LINEAR);

                // update view extent after the axes have been set
                visibleSampleExtent.setStart(0);
                // The sample extent starts out covering the whole composite span. The vertical
                // extent of -1 to 1 matches what zoomAllY restores.
                visibleSampleExtent.setEnd(signalSource.getExtentComposite().getSpan());
                visibleVerticalExtent.setLow(-1);
                visibleVerticalExtent.setHigh(1);

                LOG.info(visibleSampleExtent.toString());
                LOG.info(visibleVerticalExtent.toString());

                // This must come after the axis bounds are set, so the chart maps the extents onto
                // the new axes.
                updateVisibleRange();

                chart.requestLayout();
            }
            // Update the scrollbars to reflect the current signal.
            setUpScrollbars();
        });
    }

    // set brightness
    public void setBrightness(double brightness) {
        // Changes the chart's current map in place, then relayouts so the gram is redrawn.
        chart.getColorMap().setBrightness(brightness);
        chart.updateGramChartLayout();
    }

    // set contrast
    public void setContrast(double contrast) {
        chart.getColorMap().setContrast(contrast);
        chart.updateGramChartLayout();
    }

    @Override
    protected long getMaxVisibleSamples() {
        return 630720000000000L;
    }

    /**
     * Copies the current default map's brightness offset, brightness range, contrast range,
     * brightness and contrast onto the new map, so switching maps keeps the display settings.
     */
    public void setColorMap(InterpolatedColorMap map) {

        // transfer coefficient values from another map
        map.setBrightnessAndContrast( defaultColorMap.getBrightnessOffset(), defaultColorMap.getBrightnessRange(),
                                      defaultColorMap.getContrastRange(), defaultColorMap.getBrightness(),
                                      defaultColorMap.getContrast()
                );

        defaultColorMap = map;
        chart.setColorMap(defaultColorMap);
        chart.updateGramChartLayout();
    }

    public void setColorBarVisible(Boolean visible) {
        chart.setColorBarVisible(visible);
    }

    public void invertColorMap() {
        // Builds an inverted copy of the current default and makes it both the new default and the
        // chart's map.
        defaultColorMap = InterpolatedColorMap.createInvertedColorMap(defaultColorMap);
        chart.setColorMap(defaultColorMap);
    }

    public BorderPane getSignalPane() {
        return pane;
    }

    public void setSignalSourceAndGenerateLTSA(SignalSource signal) {
        // The channel map must be set before generation, because the task reads the signal through
        // it.
        setChannelMap(ltsaParams.getChannelMap());

        // Catches only failures in the synchronous setup, including OutOfMemoryError. Failures
        // inside the background task reach the onFailed handler instead.
        try {
            generateLTSA();
        } catch (UnsupportedAudioFileException | IOException | ExecutionException | InterruptedException |
                 OutOfMemoryError e) {

            LOG.error("Error creating LTSA", e);
            RavenAlert.error(e.getClass().getSimpleName(),
                    rb.getString("error.calc.ltsa") + "\n" + e.getMessage()).showAndWait();
        }
    }

    @Override
    protected long getSampleSize() {
        // Without a source, the size is reported as 0 so callers can size scrollbars safely.
        if (getSignalSource() == null) {
            LOG.info("signal is null, return 0");
            return 0;
        }
        return getSignalSource().getExtentComposite().getSpan();
    }

    /**
      Generate the actual LTSA.
     */
    private void generateLTSA()
            throws UnsupportedAudioFileException, IOException, ExecutionException, InterruptedException, OutOfMemoryError
    {
        // for an LTSA we want freq resolution Y over sample rate X.
        // we are interested in frequencies from 0 - nyquist.

        var sampleRate = getSignalSource().getSignalFormat().getSampleRate();
        // Num FFT is made even.
        int numFFT = Math.round(sampleRate / ltsaParams.getFrequencyResolution());
        // The DFT size is forced even. At 48000 Hz and 7 Hz resolution, 6857.14 rounds to 6857 and
        // becomes 6858, giving about 7.0 Hz.
        if(numFFT % 2 != 0){
            numFFT++;
        }
        LOG.info("For frequency resolution of {}Hz, dft is {}", ltsaParams.getFrequencyResolution(), numFFT);
        // depending on the sample rate, we don't necessarily get the requested resolution. Just compute it
        LOG.info("Currently using DFT size of {}, giving a freq resolution of {}", numFFT, sampleRate / numFFT);

        LOG.info("we will infer window and averaging from that.");

        // numFFT / sampleRate is the length of one frame in seconds. With 4800 points at 48000 Hz
        // a frame is 0.1 s. A 1.05 s request gives ceil(10.5) = 11 averages, so the averaged span
        // never falls short of the request.
        int averaging = (int) Math.ceil(ltsaParams.getTimeResolution() / (numFFT / sampleRate));
        LOG.info("num averages: {}", averaging);

        // The window is the same length as the DFT, so there is no zero padding.
        int windowSize = numFFT;
        LOG.info("for a time of {}s, we need to average {} frames of size {}", ltsaParams.getTimeResolution(), averaging, windowSize);
        LOG.info("This gives us a final resolution of {} Hz, {} s.", (sampleRate / numFFT), ((float)windowSize / sampleRate) * averaging);
        // The task reads these values from ltsaParams, so they must be stored before it is built.
        ltsaParams.setNumAverages(averaging);
        ltsaParams.setDftSize(numFFT);
        ltsaParams.setWindowSize(windowSize);

        // Linear mode keeps the one-sided bins, so 4800 points give 2401. Hybrid mode uses one bin
        // per milli-decade band.
        int numBins = (ltsaParams.isHybridMilliDecades()) ? BandTable.getMilliDecadeBandTable(sampleRate).length : numFFT / 2 + 1;
        ltsaParams.setBins(numBins);
        LOG.info("num bins = {}", numBins);

        // Now that we've determined all our parameters, build the LtsaTask!

        DataWindow keys = new HannWindowType().createWindow(windowSize);

        LOG.info("total samples: {}", getSignalSource().getExtentComposite());
        LOG.info("total time: {}", getSignalSource().getDurationComposite());
        // When gaps are padded, the padded composite span counts; otherwise only the raw recorded
        // samples count.
        long data = getSignalSource().isPadGaps() ? getSignalSource().getExtentComposite().getSpan() : getSignalSource().getExtentRaw().getSpan();
        // Both divisions truncate, so a partial tail is dropped. One hour at 48000 Hz is
        // 172,800,000 samples, which gives 36,000 windows of 4800 and then 3,600 frames of 10.
        int dataLength = (int) ((double) data / windowSize);
        int maxFrames1 = (int) ((double) dataLength / averaging);

        LOG.info("number of frames: {}", maxFrames1);
        totalFrames = maxFrames1;
        // The estimate is frames × bins × 4 bytes; 3,600 × 2,401 gives 34,574,400 bytes.
        LOG.info("##### Total data size for LTSA: {} #####",
                FileUtils.byteCountToDisplaySize((long) totalFrames * numBins * Float.BYTES));

        LOG.debug("starting LtsaTask with ltsaParams channelMap: {}", Arrays.toString(ltsaParams.getChannelMap()));
        Task<LTSADataV2> task = new LtsaTask(getSignalSource(), keys, ltsaParams);

        // Running on its own named thread keeps the UI thread free while the dialog shows
        // progress.
        new Thread(task, "ltsa-calc").start();

        // The dialog is tied to the task so the user can cancel it.
        ProgressDialog progressDialog = new ProgressDialogWithCancel(task);
        progressDialog.setTitle(rb.getString("ltsa.calculation"));
        progressDialog.setHeaderText(rb.getString("averaging.data.for.ltsa.frames"));
        progressDialog.show();

        // The chart must get the frame count and params before the data arrives. task.get()
        // returns at once here because the task has already succeeded.
        task.setOnSucceeded(workerStateEvent -> {
            // update the chart params before setting the data
            chart.updateGramParams(totalFrames, ltsaParams);
            try {
                var results = task.get();
                setData(results);
                updateVisibleRange();
            } catch (InterruptedException | ExecutionException | OutOfMemoryError e) {
                LOG.error("Error getting data for LTSA: {}", e.getMessage());
                RavenAlert.error("Error generating LTSA", e.getMessage())
                        .showAndWait();
            }
        });
        task.setOnFailed(workerStateEvent ->
        {
            // The exception may be null, so the alert is shown only when one exists; the log line
            // runs either way.
            var ex = task.getException();

            LOG.error("Error in LTSA task", ex);
            if(ex != null) {
                LOG.error("Error getting data for LTSA: {}", ex.getMessage());
                RavenAlert.error("Error generating LTSA", ex.getMessage())
                        .showAndWait();
            }
        });
    }

    public void setData(LTSADataV2 data) {
        chart.setData(data);
        // Selections become editable only once data is loaded.
        getSelectionManager().setAllowEdit(true);
    }

    public void saveLTSA(Path filePath) throws IOException {
        // With no data, this logs and returns without throwing, so callers get no signal that
        // nothing was written.
        if (getLTSAData() == null) {
            LOG.error("Failed to saveLTSA, data is empty");
            return;
        }
        // Copies the data's backing file as it is and overwrites any existing file at the target.
        Files.copy(getLTSAData().getPath(), filePath, StandardCopyOption.REPLACE_EXISTING);
    }

    public void exportLTSAToCSV(Path filePath) throws IOException {
        if (getLTSAData() == null) {
            LOG.error("Failed to exportLTSAToCSV, data is empty");
            return;
        }
        getLTSAData().saveToCSV(filePath);

    }

    public void exportLTSAToPNG(Path filePath) throws IOException {
        if (getLTSAData() == null) {
            LOG.error("Failed to exportLTSAToPNG, data is empty");
            return;
        }
        // The PNG is rendered by the chart, so it reflects the current display rather than the raw
        // values.
        chart.exportToPNG(filePath);
    }

    private LTSADataV2 getLTSAData() {
        return chart.getData();
    }

    @Override
    public void updateVisibleRange() {
        chart.updateVisibleExtent(visibleSampleExtent, visibleVerticalExtent);
    }

    public void zoomAllX() {
        // robustness if we call this without a signal loaded
        if (getSignalSource() == null) {
            return;
        }
        // Spans from 0 to the composite end and centres the horizontal scrollbar on that range.
        visibleSampleExtent.setStart(0);
        visibleSampleExtent.setEnd(getSignalSource().getExtentComposite().getEnd());
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());
        updateVisibleRange();
    }


    public void zoomAllY() {
        visibleVerticalExtent.setLow(-1);
        visibleVerticalExtent.setHigh(1);
        setVerticalScrollPosition(0D);
        updateVisibleRange();
    }

    public void zoomToLocation(LocalDate date, LocalTime time, Duration windowDuration) {
        if (getSignalSource() != null) {
            // Date and time are read as UTC, and a target before the signal start is clamped to
            // the reference.
            Instant target = date.atTime(time).toInstant(ZoneOffset.UTC);
            if (target.isBefore(getSignalReference())) {
                target = getSignalReference();
            }

            long offsetNanos = Duration.between(getSignalReference(), target).toNanos();
            // At 48000 Hz, a target 90 s after the reference gives an offset of 4,320,000 samples.
            long offsetSamples = Math.round(offsetNanos / 1e9 * getSignalSource().getSignalFormat().getSampleRate());

            long durationSamples = Math.round(windowDuration.toNanos() / 1e9 *
                    getSignalSource().getSignalFormat().getSampleRate());

            offsetSamples = Math.max(0L, offsetSamples);
            // Clipped so the window never passes the composite end.
            long highBound = Math.min(offsetSamples + durationSamples, getSignalSource().getExtentComposite().getEnd());

            // When the window is not clipped, the two sides are equal and the offset stays the
            // same. If it is clipped, the start moves back to keep the full duration. With end
            // 10,000,000, offset 9,500,000 and duration 1,000,000, the start becomes 9,000,000.
            if (offsetSamples >= highBound - durationSamples) {
                offsetSamples = Math.max(0L, highBound - durationSamples);
            }

            visibleSampleExtent.setStart(offsetSamples);
            visibleSampleExtent.setEnd(highBound);

            updateVisibleRange();
        }
    }

    @Override
    public long getTotalSignalSpan() {
        return getSignalSource() == null ? 0 : getSignalSource().getExtentComposite().getSpan();
    }

    @Override
    public void activateChartPane() {
        pane.requestFocus();
    }

    @Override
    public void setSelectionsVisible(boolean visible) {
        // Toggles only the views of the chart's selection area; the selections themselves stay.
        chart.getChart().getSelectionArea().setViewsVisible(visible);
    }

    public void initializeAccelerators(Stage stage){
        // The stage must already have a scene, since the accelerators are added to it.
        Scene scene = stage.getScene();

        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER),
                getSelectionManager()::commitSelection);

        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE),
                getSelectionManager()::clearSelection);

        // Backspace and Delete both remove the active selection.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.BACK_SPACE),
                getSelectionManager()::deleteActiveSelection);

        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE),
                getSelectionManager()::deleteActiveSelection);

    }

    /**
     * Reads 0 until generateLTSA has run.
     */
    public int getTotalFrames() {
        return totalFrames;
    }

    public LTSAChart getChart() {
        return chart;
    }

    public LtsaParams getLtsaParams() {
        return ltsaParams;
    }
}
