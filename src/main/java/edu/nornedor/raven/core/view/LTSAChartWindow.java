/*
 * Displays an LTSA of a SignalSource in a chart that can be zoomed and scrolled, and saves or
 * loads the computed data. setSignalSource sets up the axes, the visible extents and the scroll
 * bar bindings. generateLTSA then derives the DFT size, averaging and frame count from the
 * LtsaParams, runs LtsaTask on its own thread and, on success, flattens the frames into the chart.
 * loadLTSA takes the same route from a file, applying setSignalSource, updateGramParams, setData
 * and updateVisibleRange in that order on the FX thread. Horizontal extents are counted in
 * samples, while the vertical extent is normalized to the range -1..1.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.ChartScrollHandler;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.LTSAChart;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.exception.DataVersionException;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.gram.LtsaTask;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LTSAChartWindow extends SelectionDisplayHandler {
    private static final Logger sLog = LoggerFactory.getLogger(LTSAChartWindow.class);
    private final BorderPane pane = new BorderPane();
    private final LTSAChart chart;
    /**
     * Scene coordinates of the pointer over the pane, or null once it leaves.
     */
    private Point2D mouseLocation;
    private SignalSource signal;
    public void setLtsaParams(LtsaParams ltsaParams) {
        Objects.requireNonNull(ltsaParams, "LTSA parameters must not be null");
        // The next generateLTSA uses the new object, and the chart receives it through
        // updateGramParams.
        this.ltsaParams = ltsaParams;
    }

    private LtsaParams ltsaParams = new LtsaParams();
    private int totalFrames;

    /**
     * Because the field is static, one color map and its brightness settings are shared by every
     * window of this class; setColorMap and invertColorMap update only the calling window's chart.
     */
    public static InterpolatedColorMap defaultColorMap = InterpolatedColorMap.createJetBlackColorMap();

    static {
        // Applied once when the class loads; setColorMap later copies these five values onto each
        // new map.
        defaultColorMap.setBrightnessAndContrast(-170, 150, 160, .5, .5);
    }
    public LTSAChartWindow() {
        InstantAxis xAxis = new InstantAxis(Instant.EPOCH);
        // Initial frequency range, which setSignalSource replaces with 0 to Nyquist once a signal
        // is given.
        NumberAxis yAxis = new NumberAxis(0, 22050, 4410);
        chart = new LTSAChart(this, 200, ltsaParams, xAxis, yAxis);
        setUpScrollbars(); // the built ChartDisplayWindow no longer sets the scroll bars up in its constructor
        // With no signal, this only sets an epoch reference and places the chart in the pane; the
        // scroll bar bindings wait for a real signal.
        setSignalSource(null);
        ChartScrollHandler.installHandlers(this, chart);
        setSelectionsVisible(true);
        pane.setOnMouseMoved(mouseEvent -> mouseLocation =
                new Point2D(mouseEvent.getSceneX(), mouseEvent.getSceneY()));
        pane.setOnMouseExited(mouseEvent -> mouseLocation = null);

        // Adds the chart to the list of signal charts that this handler manages.
        getSignalCharts().add(chart);

    }

    public void setBrightness(double brightness) {
        chart.getColorMap().setBrightness(brightness);
        // The color map is changed in place, so the chart is laid out again to redraw with it.
        chart.updateGramChartLayout();
    }

    public void setContrast(double contrast) {
        chart.getColorMap().setContrast(contrast);
        chart.updateGramChartLayout();
    }

    public void setColorMap(InterpolatedColorMap newMap) {
        // Carries the current brightness and contrast over to the new map, so switching maps keeps
        // the user's settings.
        newMap.setBrightnessAndContrast(defaultColorMap.getBrightnessOffset(), defaultColorMap.getBrightnessRange(),
                defaultColorMap.getContrastRange(), defaultColorMap.getBrightness(), defaultColorMap.getContrast());
        defaultColorMap = newMap;
        chart.setColorMap(defaultColorMap);
    }

    public void invertColorMap() {
        defaultColorMap = InterpolatedColorMap.createInvertedColorMap(defaultColorMap);
        chart.setColorMap(defaultColorMap);
    }
    @Override
    public int getNyquist() {
        // Half the sample rate, truncated to an int: 44100 Hz gives 22050, and the result is 0
        // when there is no signal.
        return signal != null ? (int) (signal.getSignalFormat().getSampleRate() / 2.f) : 0;
    }

    @Override
    public double getSampleRate() {
        return signal != null ? signal.getSignalFormat().getSampleRate() : 0;
    }


    public BorderPane getSignalPane() {
        return pane;
    }

    @Override
    public void setSignalSource(SignalSource signal) {
        this.signal = signal;
        Instant referenceTime = Instant.EPOCH;
        if (signal != null) {
            referenceTime = signal.getReferenceTime();
        }
        setSignalReference(referenceTime);
        pane.setCenter(chart.getChart());
        if(signal != null) {
            setAllowEdit(true); // the built SelectionDisplayHandler starts with editing off
            // The frequency axis runs from 0 to Nyquist, and the time axis from 0 to the composite
            // span in samples.
            chart.updateReferenceTime(this.signal.getReferenceTime());
            ((NumberAxis) chart.getYAxis()).setLowerBound(0);
            ((NumberAxis) chart.getYAxis()).setUpperBound(this.signal.getSignalFormat().getSampleRate() / 2f);
            ((InstantAxis) chart.getXAxis()).setLowerBound(0);
            ((InstantAxis) chart.getXAxis()).setUpperBound(this.signal.getExtentComposite().getSpan());
            // the time axis ticks and labels by the signal's files; it measures its labels, so on the FX thread (loadLTSA runs in a task)
            InstantAxis timeAxis = (InstantAxis) chart.getXAxis();
            if (Platform.isFxApplicationThread()) {
                timeAxis.setSignalSource(signal);
            } else {
                Platform.runLater(() -> timeAxis.setSignalSource(signal));
            }
            // The whole signal becomes visible; the vertical extent takes the normalized range
            // -1..1, which setupScrollbars and zoomAllY also assume.
            visibleSampleExtent.setStart(0);
            visibleSampleExtent.setEnd(this.signal.getExtentComposite().getSpan());
            visibleVerticalExtent.setLow(-1.0);
            visibleVerticalExtent.setHigh(1.0);
            sLog.info(visibleSampleExtent.toString());
            sLog.info(visibleVerticalExtent.toString());
        }
        // Rebuilds the bindings from the new signal's span; without a signal it logs an error and
        // returns.
        setupScrollbars();
    }

    public void setSignalSourceAndGenerateLTSA(SignalSource signal) {
        setSignalSource(signal);
        try {
            generateLTSA();
        } catch (UnsupportedAudioFileException | IOException | ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void setupScrollbars() {
        if (signal == null) {
            sLog.error("Cannot set scroll bars, signal is null.");
            return;
        }
        ScrollBar hbar = getHorizontalScrollbar();
        ScrollBar vbar = getVerticalScrollbar();

        // Both bars track the center of the visible extent, so the horizontal value runs from half
        // the visible span up to the total span minus that half. For a 1000-sample signal showing
        // 200 samples, min is 100, max is 900, and the thumb is 200 * 800 / 1000 = 160 wide.
        hbar.minProperty().bind(visibleSampleExtent.spanProperty().divide(2.0));

        // The vertical center ranges over plus or minus (2 - span) / 2 inside -1..1: a span of 1
        // gives -0.5..0.5, and the full span of 2 pins both min and max at 0.
        vbar.minProperty().bind(visibleVerticalExtent.spanProperty().negate().add(2.0).divide(2.0).negate());
        vbar.maxProperty().bind(visibleVerticalExtent.spanProperty().negate().add(2.0).divide(2.0));

        // The thumb size is span * (max - min) / 2, so a span of 1 gives 0.5.
        vbar.visibleAmountProperty().bind(visibleVerticalExtent.spanProperty()
                .multiply(vbar.maxProperty().subtract(vbar.minProperty()))
                .divide(2.0));

        // The new value is taken as the vertical center, and the extent is clamped to -1..1: a
        // value of 0.5 with a span of 1 gives 0..1.
        vbar.valueProperty().addListener((observableValue, number, newValue) -> {
            double halfSpan = visibleVerticalExtent.getSpan() / 2.0;
            visibleVerticalExtent.setLow(Math.max(-1.0, newValue.doubleValue() - halfSpan));
            visibleVerticalExtent.setHigh(Math.min(1.0, newValue.doubleValue() + halfSpan));
            updateVisibleRange();
        });

        hbar.maxProperty().bind(visibleSampleExtent.spanProperty().divide(2.0)
                .negate().add(signal.getExtentComposite().getSpan()));
        hbar.visibleAmountProperty().bind(visibleSampleExtent.spanProperty()
                .multiply(hbar.maxProperty().subtract(hbar.minProperty()))
                .divide(signal.getExtentComposite().getSpan()));
    }
    private void generateLTSA() throws UnsupportedAudioFileException, IOException, ExecutionException, InterruptedException {
        float sampleRate = signal.getSignalFormat().getSampleRate();
        // The DFT length that gives the requested frequency resolution, raised by one when odd:
        // 44100 Hz at 100 Hz gives 441, which becomes 442.
        int dftSize = Math.round(sampleRate / ltsaParams.getFrequencyResolution());
        if (dftSize % 2 != 0) {
            dftSize += 1;
        }
        sLog.info("For frequency resolution of {}Hz, dft is {}", ltsaParams.getFrequencyResolution(), dftSize);

        //we will infer an FFT size and averaging from the time resolution
        sLog.info("Currently using DFT size of {}, giving a freq resolution of {}", dftSize, sampleRate / dftSize);
        sLog.info("we will infer window and averaging from that.");

        //dft size in samples, divide by rate to get length of window in seconds
        float secondsPerWindow = dftSize /sampleRate;
        // Averages enough DFT windows to cover at least the requested time resolution. At 32000 Hz
        // and a 16 Hz resolution the DFT is 2000 samples, or 0.0625 s, so 10 s needs 160 averages.
        int numAverages = (int) Math.ceil(ltsaParams.getTimeResolution() / secondsPerWindow);
        sLog.info("num averages: {}", numAverages);
        int windowSize = dftSize;
        sLog.info("for a time of {}s, we need to average {} frames of size {}",
                ltsaParams.getTimeResolution(), numAverages, windowSize);
        sLog.info("This gives us a final resolution of {} Hz, {} s.", sampleRate / dftSize,
                (windowSize / sampleRate) * numAverages);
        // The one-sided spectrum of an even-length DFT: 2000 gives 1001 bins.
        int bins = dftSize / 2 + 1;
        sLog.info("num bins = {}", bins);

        // The params object is filled in here, before LtsaTask is built from it.
        ltsaParams.setNumAverages(numAverages);
        ltsaParams.setDftSize(dftSize);
        ltsaParams.setBins(bins); // LtsaTask and LTSAChart size each frame by getBins()
        ltsaParams.setWindowSize(windowSize);
        DataWindow window = new HannWindowType().createWindow(windowSize);

        sLog.info("total samples: {}", signal.getExtentComposite());
        sLog.info("total time: {}", signal.getDurationComposite());
        // Counts frames over the padded extent only when gaps are padded, then divides twice with
        // truncation. For example, 32,000,000 samples / 2000 = 16000 windows, and / 160 = 100
        // frames; leftover samples make no frame.
        int totalFrames = (int) ((signal.isPadGaps() ? signal.getExtentComposite() : signal.getExtentRaw()).getSpan()
                / (double) windowSize);
        totalFrames = (int) (totalFrames / (double) numAverages);
        sLog.info("number of frames: {}", totalFrames);
        this.totalFrames = totalFrames;
        Task<float[][]> task = new LtsaTask(signal, window, ltsaParams);
        // The calculation runs off the FX thread, and the dialog follows the task's progress.
        new Thread(task, "ltsa-calc").start();

        ProgressDialog pD = new ProgressDialog(task);
        pD.setTitle("LTSA calculation");
        pD.setHeaderText("Averaging data for LTSA frames");
        pD.show();

        // Runs on the FX thread after success. The chart gets the frame count and params before
        // the data so it can size the frames, and the visible extent is applied last.
        task.setOnSucceeded(workerStateEvent -> {
            chart.updateGramParams(this.totalFrames, ltsaParams);
            try {
                setData(task.get());
                updateVisibleRange();
            } catch (InterruptedException | ExecutionException e) {
                // Failures are only logged, and the chart keeps its previous data.
                sLog.error("Error getting data for LTSA: {}", e.getMessage());
            }
        });
    }

    /**
     * Flattens the frames in time order with each frame's bins contiguous, which is the layout
     * getLTSAData reads back.
     */
    private void setData(float[][] data) {
        ObservableFloatArray frameData = FXCollections.observableFloatArray();
        for (float[] frame:  data) {
            frameData.addAll(frame);
        }
        chart.setData(frameData);
    }

    public void saveLTSA(Path out) throws IOException {
        LTSAData ltsa = getLTSAData();
        if (ltsa == null) {
            sLog.error("Failed to saveLTSA, data is empty");
            return;
        }
        ltsa.saveToBinary(out);
    }

    public void exportLTSAToCSV(Path out) throws IOException {
        LTSAData ltsa = getLTSAData();
        if (ltsa == null) {
            sLog.error("Failed to exportLTSAToCSV, data is empty");
            return;
        }
        ltsa.saveToCSV(out);
    }

    public void exportLTSAToPNG(Path out) throws IOException {
        LTSAData ltsa = getLTSAData();
        if (ltsa == null) {
            sLog.error("Failed to exportLTSAToPNG, data is empty");
            return;
        }
        // The data check only gates the export; the image itself comes from the chart.
        chart.exportToPNG(out);
    }

    private LTSAData getLTSAData() {
        ObservableFloatArray data = chart.getData();
        int bins = getLtsaParams().getBins();
        if (data == null || data.size() < 1 || bins < 1) {
            sLog.error("Chart data is empty, no data to save");
            return null;
        }
        // The frame count is the flat size divided by the bin count, truncated: 6 values with 3
        // bins give 2 frames of 3.
        int totalFrames = data.size() / bins;
        float[][] frameData = new float[totalFrames][bins];
        int globalIndex = 0;
        for (int timeIndex = 0; timeIndex < totalFrames; timeIndex ++) {
            for (int frameIndex =  0; frameIndex < data.size() / totalFrames; frameIndex ++) {
                frameData[timeIndex][frameIndex] = data.get(globalIndex);
                globalIndex++;
            }
        }
        // Passes the window's current signal and params objects themselves.
        LTSAData ltsa = new LTSAData(frameData, signal);
        ltsa.setParams(ltsaParams);
        return ltsa;
    }

    public SignalSource loadLTSA(Path input) throws IOException, DataVersionException {
        try {
            // The file is read on the calling thread; only the chart update is posted to the FX
            // thread.
            LTSAData ltsa = LTSAData.loadFromBinary(input);
            // the chart takes the LTSA on the FX thread (the open handler reads the file in a task): a layout between
            // the new frames and their visible extent fails, and the chart is not laid out again
            Platform.runLater(() -> {
                ltsaParams = ltsa.getParams();
                setSignalSource(ltsa.getSignal());
                totalFrames = ltsa.getData().length;
                chart.updateGramParams(totalFrames, ltsaParams);
                setData(ltsa.getData());
                updateVisibleRange();
            });
            // Returned before the posted update has run, so the window may still show the old data
            // when the caller receives this.
            return ltsa.getSignal();
        } catch (IOException | DataVersionException e) {
            sLog.error("Error loading LTSA file: " + input);
            throw e;
        }

    }


    @Override
    public SignalSource getSignalSource() {
        return signal;
    }
    @Override
    public void updateVisibleRange() {
        chart.updateVisibleExtent(visibleSampleExtent, visibleVerticalExtent);
    }
    public void zoomAllX() {
        visibleSampleExtent.setStart(0);
        // Requires a signal; the end is set to the composite extent's end value.
        visibleSampleExtent.setEnd(signal.getExtentComposite().getEnd());
        // The scroll position is the extent's center, matching the center-based scroll bars.
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());
        updateVisibleRange();
    }
    public void zoomAllY() {
        visibleVerticalExtent.setLow(-1.0);
        visibleVerticalExtent.setHigh(1.0);
        // A center of 0 is the middle of the normalized range -1..1.
        setVerticalScrollPosition(0);
        updateVisibleRange();
    }

    public void zoomToLocation(LocalDate triggerDay, Duration duration) {
        if (signal != null) {
            // The day starts at UTC midnight and is clamped to the signal start, so any earlier
            // day opens at sample 0.
            Instant triggerInstant = triggerDay.atStartOfDay().toInstant(ZoneOffset.UTC);
            if (triggerInstant.isBefore(signal.getReferenceTime())) {
                triggerInstant = signal.getReferenceTime();
            }
            Duration fromStart = Duration.between(signal.getReferenceTime(), triggerInstant);
            // Sample offsets are seconds times the sample rate, rounded: at 2000 Hz, a day
            // starting one hour after the reference gives 7,200,000, and one minute of duration
            // adds 120,000.
            long triggerSample = Math.round(Math.max(0, fromStart.toNanos()) / 1e9 * signal.getSignalFormat().getSampleRate());
            long endSample = triggerSample + Math.round(duration.toNanos() / 1e9 * signal.getSignalFormat().getSampleRate());
            visibleSampleExtent.setStart(triggerSample);
            visibleSampleExtent.setEnd(endSample);
            updateVisibleRange();
        }

    }
    @Override
    public long getTotalSignalSpan() {
        long span = 0;
        if (getSignalSource() != null) {
            // Zero when no signal is set.
            span = getSignalSource().getExtentComposite().getSpan();
        }
        return span;
    }


    @Override
    public void activateChartPane() {
        pane.requestFocus();
    }

    @Override
    public void setSelectionsVisible(boolean visible) {
        chart.getChart().getSelectionArea().setViewsVisible(visible);
    }
    public void initializeAccelerators(Stage stage) {
        Scene scene = stage.getScene();
        // The keys are registered on the scene rather than on this pane, so the stage must already
        // have a scene.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.ENTER),
                this::commitSelection);
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.ESCAPE),
                this::clearSelection);
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.BACK_SPACE),
                this::deleteActiveSelection);
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public LtsaParams getLtsaParams() {
        return ltsaParams;
    }
}
