package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.ChartMouseHandler;
import edu.nornedor.raven.core.chart.ChartScrollHandler;
import edu.nornedor.raven.core.chart.ChartSelectionModel;
import edu.nornedor.raven.core.chart.ChartTouchHandler;
import edu.nornedor.raven.core.chart.DefaultChartSelectionModel;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.FrequencyAxis;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.PlaybackViewer;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.SpectrumCanvasChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.colormap.JetColorMapFactory;
import edu.nornedor.raven.core.data.Calibrated;
import edu.nornedor.raven.core.data.SignalSourceProperty;
import edu.nornedor.raven.core.data.SpectrumCalibration;
import edu.nornedor.raven.core.data.WaveDataCache;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.ui.RavenProgressDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.SplitPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A window showing a signal in a collection of one or more charts.
 */
public class SignalChartWindow extends ChartDisplayWindow implements Calibrated<SpectrumCalibration> {
    public enum ViewType {
        /**
         * The spectrogram view.
         */
        CANVAS_GRAM,
        /**
         * The waveform view.
         */
        CANVAS_WAVE,
        /**
         * The LTSA view.
         */
        CANVAS_LTSA
    }
    static ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
    /**
     * The name given to a view that only shows the waveform.
     */
    public static final String WAVEFORM_VIEW_NAME = resourceBundle.getString("waveform");
    /**
     * The name given to a view that only shows the gram.
     */
    public static final String SPECTROGRAM_VIEW_NAME = resourceBundle.getString("spectrogram");

    /**
     * The name given to a view that only shows the LTSA.
     */
    public static final String LTSA_VIEW_NAME = "LTSA";

    private static final long MAX_VISIBLE_SAMPLES = (long)1e8;

    private static final Logger LOG
            = LoggerFactory.getLogger(SignalChartWindow.class);

    // Counter for naming the windows.
    private static final AtomicInteger NUMBER = new AtomicInteger(1);

    // A static color map shared by all charts belonging to windows in the software.
    static public InterpolatedColorMap defaultColorMap = JetColorMapFactory.create();
    // Initialize as underexposed
    static {
        defaultColorMap.setBrightnessAndContrast(-200, 150, 150, 0.5, 0.5);
    }

    // Manages the wave cache of the signal.
    private final WaveDataCache waveCache;

    // Fullsignalview property
    private final ReadOnlyBooleanWrapper fullSignalView;

    private final ArrayList<PlaybackViewer> playbackCharts = new ArrayList<>(2);
    private final SplitPane splitPane = new SplitPane();

    private final SoundPlayer soundPlayer;

    private GramParameters params = new GramParameters();

    // Whether scrolling playback is enabled.
    private final BooleanProperty scrollingPlayback =
            new SimpleBooleanProperty(false);

    // The length of the current signal, in samples
    private final LongProperty numSamples = new SimpleLongProperty(0);

    /**
     * @return The length of the current signal, or zero if it isn't initialized
     * *yet*.
     */
    public final Long getNumSamples() {return numSamples.get();}
    public final LongProperty numSamplesProperty() {return numSamples;}

    private final String name;

    private ChartSelectionModel chartSelectionModel = new DefaultChartSelectionModel(getSignalCharts());


    private ChartSelectionModel getChartSelectionModel() {
        return chartSelectionModel;
    }

    public void setChartSelectionModel(ChartSelectionModel model) {
        this.chartSelectionModel = model;
    }

    private int nextRow = 0;
    private Color playbackBarColor = new Color(0.5, 1, 0, 0.6);
    private int trimStart;

    // Calibrated interface


    private SpectrumCalibration calibration = new SpectrumCalibration();



    /**
     * Create an empty window.
     * @param source a SignalSourceProperty to manage the sound.
     */
    public SignalChartWindow(SignalSourceProperty source) {
        super();

        fullSignalView = new ReadOnlyBooleanWrapper();

        waveCache = new WaveDataCache(signalSourceProperty());

        // listen before binding, so that a signal the source already holds is loaded too
        signalSourceProperty().addListener((obs, oldSrc, newSrc) -> {
            if (newSrc != null) {
                numSamples.set(newSrc.getExtentComposite().getSpan());

                visibleVerticalExtent.setHigh(1.0);
                visibleVerticalExtent.setLow(-1.0);
                visibleSampleExtent.setStart(0);
                visibleSampleExtent.setEnd(0);

                // Reset all the charts time references
                for (SignalChart chart : getSignalCharts())
                    chart.updateReferenceTime(getSignalReference());

                // Load in the cached levels
                var prefetchTask = waveCache.prefetchWave(getMaxVisibleSamples());
                var progressDialog = new RavenProgressDialog(prefetchTask);
                progressDialog.setTitle("Loading audio data");
                progressDialog.setHeaderText("Loading audio data");
                progressDialog.show();

                new Thread(prefetchTask).start();
                setUpScrollbars();
                updateVisibleRange();
                getSelectionManager().setAllowEdit(true);
            } else {
                numSamples.set(0);
                visibleSampleExtent.setStart(0);
                visibleSampleExtent.setEnd(0);

                updateVisibleRange();
                getSelectionManager().setAllowEdit(false);
            }
        });
        signalSourceProperty().bind(source);

        soundPlayer = new SoundPlayer(signalSourceProperty());

        name = "Chart " + NUMBER.getAndIncrement();
        // set the visible extent to the previously set maximum
        visibleSampleExtent.setEnd(
                Math.min(getMaxVisibleSamples(), getSampleSize()));
        setUpScrollbars();  // Note: After the above adjustment of visExtent.
        splitPane.getStyleClass().add("signal-chart-window");
        splitPane.setOrientation(Orientation.VERTICAL);
        splitPane.setDividerPosition(0, 0.25);

        // Keep track of the mouse's location for when a chart is created.
        splitPane.setOnMouseMoved(e -> setMouseLocation(new Point2D(e.getSceneX(), e.getSceneY())));
        splitPane.setOnMouseExited(e -> setMouseLocation(null));

        fullSignalView.bind(visibleSampleExtent.spanProperty()
                .isEqualTo(numSamplesProperty())
                .not());
    }

    public Window getParent() {
        Scene parentScene = splitPane.getParent().getScene();
        return (parentScene == null ? null : parentScene.getWindow());
    }

    /**
     * Get whether scrolling playback is enabled.
     *
     * @return the value of the scrollingPlayback property
     */
    final public Boolean getScrollingPlayback() {
        return scrollingPlayback.getValue();
    }

    final public void setScrollingPlayback(boolean value) {
        scrollingPlayback.set(value);
    }

    /**
     * Get reference to scrollingPlayback property.
     *
     * @return reference to the scrollingPlayback property
     */
    final public BooleanProperty scrollingPlaybackProperty() {
        return scrollingPlayback;
    }

    @Override
    public void activateChartPane() {
        splitPane.requestFocus();
    }

    /**
     * Set the view channels and duration to those provided
     *
     * @param eventDefinition definition for the event to be displayed (see
     *                        {@link EventDefinition})
     * @param channels        the indices of the channels to be displayed
     */
    public void setView(EventDefinition eventDefinition, int[] channels) {
        // Use the given channels, or only the first channel if none are given.
        if (channels != null && channels.length > 0) {
            setChannelMap(channels);
        } else {
            int[] chans =
                    new int[getSignalSource().getSignalFormat().getNumChannels()];
            chans[0] = 1;
            setChannelMap(chans);
        }

        setVisibleExtentToSelection(eventDefinition);
    }

    /**
     * Samples trimmed from the start of the parent file to create the present
     * window's signal.
     *
     * @return the real-sample location of the start of any trim
     */
    public int getTrimStartSample() {
        return trimStart;
    }

    /**
     * Starting time of the area of the parent waveform visible within this view.
     *
     * @return the viewing field start time, in nanoseconds,
     * from the beginning of the parent file
     * @see #getVisibleStartSample()
     */
    public long getVisibleStartTime() {
        return samplesToNanoseconds(getVisibleStartSample());
    }

    /**
     * Starting sample index of the area of the parent waveform that is visible
     * within this view.
     *
     * @return The sample from the beginning of the parent file that is displayed
     * at the visible area's leftmost location.
     * @see #getVisibleStartTime()
     */
    public long getVisibleStartSample() {
        return visibleSampleExtent.getStart();
    }

    public void setVisibleStartSample(long value) {
        visibleSampleExtent.setStart(value);
        updateVisibleRange();
    }

    /**
     * Ending time in the parent waveform of this chart's displayed region.
     *
     * @return the chart's end time from the start of the original parent file,
     * in nanoseconds
     * @see #getVisibleEndSample()
     */
    public long getVisibleEndTime() {
        return samplesToNanoseconds(getVisibleEndSample());
    }

    /**
     * Ending sample of the area of the parent waveform that is visible on the
     * chart.
     *
     * @return The sample from the beginning of the parent file that is displayed
     * at the visible area's rightmost location.
     * @see #getVisibleEndTime()
     */
    public long getVisibleEndSample() {
        return visibleSampleExtent.getEnd();
    }

    public void setVisibleEndSample(long value) {
        visibleSampleExtent.setEnd(value);
        updateVisibleRange();
    }

    public long getEndTime() {
        return samplesToNanoseconds(getNumSamples());
    }


    // ========================================================================

    /**
     * Create a GramChart to add to this window.
     *
     * @param xL  x label
     * @param yL  y label
     *
     * @return A ready-to-display GramChart
     */
    public GramChart createGramChart(InterpolatedColorMap map, String xL, String yL) {
        if (map == null) {
            map = SignalChartWindow.defaultColorMap;
        }
        InstantAxis xAxis = new InstantAxis(getSignalReference());
        FrequencyAxis yAxis = new FrequencyAxis();
        yAxis.setLabel(yL);
        xAxis.setLabel(xL);

        GramChart chart = new GramChart(this, params, xAxis, yAxis);
        chart.setHorizontalGridLinesVisible(false);
        chart.setColorMap(map);

        chart.getStyleClass().add("raven-wave-chart");
        chart.setMaxHeight(Double.MAX_VALUE);
        chart.setMinHeight(Double.MIN_VALUE);

        addChart(chart);
        return chart;
    }

    /**
     * Create a WaveChart to add to this window.
     *
     * @param xL  x label
     * @param yL  y label
     *
     * @return A ready-to-display waveform chart
     */
    public WaveChart createWaveChart(InterpolatedColorMap map,String xL, String yL) {
        if (map == null) {
            map = SignalChartWindow.defaultColorMap;
        }

        InstantAxis xAxis = new InstantAxis(getSignalReference());
        NumberAxis yAxis = new NumberAxis(-1, 1, 0.2);
        yAxis.setLabel(yL);
        xAxis.setLabel(xL);
        xAxis.setSnapToPixel(false);
        yAxis.setSnapToPixel(false);

        WaveChart chart = new WaveChart(this, xAxis, yAxis);

        chart.setColorMap(map);

        chart.getStyleClass().add("raven-wave-chart");
        chart.setMaxHeight(Double.MAX_VALUE);
        chart.setMaxHeight(Double.MAX_VALUE);
        chart.setMinHeight(Double.MIN_VALUE);
        chart.setXAxisVisible(false);

        addChart(chart);
        return chart;
    }

    // ========================================================================

    /**
     * Add a signal chart to the window.
     *
     * @param chart the chart to add
     */
    private void addChart(SignalChart<Long, Number> chart) {

        // Add the chart to the container
        getSignalCharts().add(chart);

        if (chart instanceof PlaybackViewer) {
            playbackCharts.add((PlaybackViewer) chart);
            ((PlaybackViewer) chart).setPlaybackBarColor(playbackBarColor);
            ((PlaybackViewer) chart).setPlaybackBarPositionProperty(soundPlayer.currentTimeProperty());

            ((PlaybackViewer) chart).getPlaybackBarVisibleProperty().bind(
                    soundPlayer.statusProperty().isEqualTo(SoundPlayer.PlayStatus.PLAYING).or(
                            soundPlayer.statusProperty().isEqualTo(SoundPlayer.PlayStatus.PAUSED))
            );
        }
        if (chart instanceof SpectrumCanvasChart spectrumChart) {
            splitPane.getItems().add(spectrumChart.getCanvasChartPane());
        } else {
            splitPane.getItems().add(chart.getChart());
        }

        // Make sure something is out there to select when the chart is added
        if (getChartSelectionModel().getSelected() == null) {
            getChartSelectionModel().select(chart);
        }

        chart.getChart().lookup(".chart-content").addEventHandler(
            MouseEvent.MOUSE_PRESSED,
            t -> {
                getChartSelectionModel().select(chart);
                splitPane.requestFocus();
            }
        );

        // Install the scroll, mouse and touch handlers
        ChartScrollHandler.installHandlers(this, chart);
        ChartMouseHandler.installHandlers(this, chart);
        var touchHandler = new ChartTouchHandler(this);
        chart.getChart().setOnTouchPressed(touchHandler);
        chart.getChart().setOnTouchReleased(touchHandler);
        chart.getChart().setOnTouchMoved(touchHandler);

        chart.getChart().getSelectionArea().addEventHandler(
                MouseEvent.MOUSE_PRESSED, t -> {
                    chartSelectionModel.select(chart);
                    splitPane.requestFocus();
                }
        );

        // update the charts after adding
        updateVisibleRange();

        getSelectionManager().addSelectionListListener(chart.getChart().getSelectionArea());
        getSelectionManager().addActiveSelectionListener(chart.getChart().getSelectionArea());
    }

    /**
     * Update the views of the spectrograms and waveforms to match the new
     * visible extent properties of the window.
     */
    @Override
    public void updateVisibleRange() {
        for (SignalChart c : getSignalCharts()) {
            c.updateVisibleExtent(visibleSampleExtent, visibleVerticalExtent);
        }
    }

    @Override
    protected long getMaxVisibleSamples() {
        return MAX_VISIBLE_SAMPLES;
    }

    // ========================================================================

    /**
     * Convert a sample count to an elapsed time.
     *
     * @param samples sample count
     * @return duration in nanoseconds
     */
    public long samplesToNanoseconds(long samples) {
        return Math.round(samples / getSampleRate() * 1e9);
    }

    /**
     * Convert an elapsed time to a sample count.
     *
     * @param elapsed a whole-integer number of nanoseconds
     * @return sample count
     */
    public long nanosecondsToSamples(long elapsed) {
        return Math.round(elapsed * (getSampleRate() / 1e9));
    }

    @Override
    public long getTotalSignalSpan() {
        return getSignalSource() == null ? 0 : getSignalSource().getExtentComposite().getSpan();
    }

    /**
     * Zoom horizontally to show the whole signal, or as much of it as the
     * view maximum allows, centered on the middle of the signal.
     */
    public void zoomAllX() {
        // If the signal is small enough to fit the view maximum, make a visible extent to cover all of it.
        if (getSampleSize() <= getMaxVisibleSamples()) {
            visibleSampleExtent.setStart(0);
            visibleSampleExtent.setEnd(Math.min(getMaxVisibleSamples(), getSampleSize()));
        } else {
            // But if the parent signal is too large to fit in the requested view, just display the maximum size,
            // and position it at the middle of the signal.
            long middle = getSampleSize()/2;
            visibleSampleExtent.setStart( middle - getMaxVisibleSamples()/2);
            visibleSampleExtent.setEnd( middle + getMaxVisibleSamples()/2);
        }

        // set the scrollbar and axes
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());

        updateVisibleRange();
    }

    public void zoomAllY() {
        visibleVerticalExtent.setLow(-1.0);
        visibleVerticalExtent.setHigh(1.0);
        setVerticalScrollPosition(0);
        updateVisibleRange();
    }

    /**
     * Retrieve the window's view pane.
     *
     * @return the pane on which the charts comprising this window are displayed.
     */
    public SplitPane getSignalPane() {
        return splitPane;
    }

    public ReadOnlyBooleanProperty fullSignalVisibleProperty() {
        return fullSignalView.getReadOnlyProperty();
    }

    public void setPlaybackBarColor(Color playbackBarColor) {
        this.playbackBarColor = playbackBarColor;
        for (PlaybackViewer chart : playbackCharts) {
            chart.setPlaybackBarColor(playbackBarColor);
        }
    }

    public void setColorMap(InterpolatedColorMap colorMap) {

        // Carry the current brightness and contrast settings over to the new map.
        colorMap.setBrightnessAndContrast(defaultColorMap.getBrightnessOffset(),
                defaultColorMap.getBrightnessRange(),
                defaultColorMap.getContrastRange(),
                defaultColorMap.getBrightness(),
                defaultColorMap.getContrast());
        defaultColorMap = colorMap;

        for (SignalChart chart : getSignalCharts()) {
            chart.setColorMap(defaultColorMap);
        }
    }

    public void invertColorMap() {
        defaultColorMap = InterpolatedColorMap.createInvertedColorMap(defaultColorMap);
        for (SignalChart chart : getSignalCharts()) {
            chart.setColorMap(defaultColorMap);
        }
    }

    public void setColorBarVisible(Boolean visible) {
        for (SignalChart chart : getSignalCharts()) {
            if (chart instanceof SpectrumCanvasChart) {
                ((SpectrumCanvasChart) chart).setColorBarVisible(visible);
            }
        }
    }


    @Override
    public void setSelectionsVisible(boolean selectionsVisible) {
        getSignalCharts().forEach(chart ->
                chart.getChart().getSelectionArea().setViewsVisible(selectionsVisible));
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public String getName() {
        return name;
    }

    // calibrated interface

    @Override
    public SpectrumCalibration getCalibration() {
        return calibration;
    }

    @Override
    public void setCalibration(SpectrumCalibration calibration) {
        this.calibration = calibration;
        getSignalCharts().stream()
                .filter(chart -> chart instanceof GramChart)
                .forEach(chart -> ((GramChart) chart).setCalibration(calibration));
    }

    public GramParameters getGramParameters() {
        return params;
    }

    public void applyGramParameters(GramParameters newParams, GramChart chart) {
        LOG.debug("chart params {}", chart.getGramParams());
        LOG.debug("   newParams {}", newParams);
        if (newParams.equals(chart.getGramParams())) {
            LOG.info("newParams is equivalent to what is on chart, no need to reprocess");
        } else {
            // set global params
            this.params = newParams;
            chart.updateGramParams(this.params);
        }
    }

    /**
     * Set the brightness of all the charts.
     *
     * @param newBrightness the new brightness
     */
    public void setBrightness(double newBrightness) {
        for (SignalChart chart : getSignalCharts()) {
            chart.getColorMap().setBrightness(newBrightness);
            chart.getChart().requestChartLayout();
        }
    }

    /**
     * Set the contrast of all the charts.
     * @param newContrast the new contrast
     */
    public void setContrast(double newContrast) {
        for (SignalChart chart : getSignalCharts()) {
            chart.getColorMap().setContrast(newContrast);
            chart.getChart().requestChartLayout();
        }
    }

    public void exportSignalPaneToPNG(Path targetFile) {
        Platform.runLater(() -> {
            // -1 when no chart is selected
            var currentSelectedChartIndex = -1;
            var allCharts = getSignalCharts();
            for (int i = 0; i < allCharts.size(); i++) {
                if (allCharts.get(i).getChart().isSelected()) {
                    currentSelectedChartIndex = i;
                    LOG.info("setting chart to be unselected for exporting to png: {}", i);
                    allCharts.get(i).getChart().setSelected(false);
                    break;
                }
            }

            WritableImage image = this.getSignalPane().snapshot(null, null);

            File file = targetFile.toFile();

            try {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                LOG.info("Image saved successfully.");
            } catch (IOException e) {
                LOG.error("Failed to export image from SignalChartWindow's splitPane{}", String.valueOf(e));
            }

            if (currentSelectedChartIndex >= 0) {
                LOG.info("Make the chart selected again after exporting to image, chart index: {}", currentSelectedChartIndex);
                allCharts.get(currentSelectedChartIndex).getChart().setSelected(true);
            }
        });
    }

    @Override
    protected long getSampleSize() {
        return getNumSamples();
    }

    public WaveDataCache getWaveCache() {
        return waveCache;
    }
}
