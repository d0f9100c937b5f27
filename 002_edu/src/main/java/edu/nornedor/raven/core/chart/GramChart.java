package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.data.Calibrated;
import edu.nornedor.raven.core.data.GramDataCache;
import edu.nornedor.raven.core.data.SpectrumCalibration;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.nio.IntBuffer;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays a vertical plot of a sound's frequency spectrum across some
 * period of time.
 */
public class GramChart extends SpectrumCanvasChart<GramDataCache>
        implements SignalChart<Long, Number>,
                   PlaybackViewer,
                   PreferenceChangeListener,
                   Calibrated<SpectrumCalibration> {

    private static final Logger LOG = LoggerFactory.getLogger(GramChart.class);

    // Axes
    private final InstantAxis xAxis;
    private final FrequencyAxis yAxis;

    // Properties / info specific to state of chart
    private final SignalChartWindow window;

    private final HorizontalExtent visibleExtent = new HorizontalExtent();
    private double visibleLowF;
    private double visibleHighF;

    private final String yAxisLabel;

    private static final String X_UNITS = null;

    private GramParameters params;

    // Needed for correctly calibrating gram data
    private SpectrumCalibration calibration = null;

    /**
     * Whole-image passes and the per-column callbacks share these five threads. Daemon threads do
     * not keep the JVM alive on exit.
     */
    private final ExecutorService calcPool = Executors.newFixedThreadPool(
            5,
            new DaemonThreadFactory("gramCalc")
    );

    // Schedule a separate thread to redraw image every 25ms
    private final ScheduledExecutorService drawPool = Executors.newScheduledThreadPool(
            1,
            new DaemonThreadFactory("gramRedraw")
    );

    private final SimpleObjectProperty<GramDataCache> data = new SimpleObjectProperty<>();

    // Used for drawing our image in a performant fashion
    private IntBuffer imageData; // Raw image data in ARGB format
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * Create a new {@code GramChart} displaying data from a
     * {@link javafx.scene.Scene Scene} graph. This object should
     * be used to display data for a specific
     * {@link SignalChartWindow SignalChartWindow}.
     *
     * @param window the SignalChartWindow displayed in the chart
     * @param params parameters to define how we construct our gram
     * @param xAxis an axis capable of displaying instants
     * @param yAxis an axis capable of displaying frequencies
     */
    public GramChart(final SignalChartWindow window,
                     final GramParameters params,
                     final InstantAxis xAxis,
                     final FrequencyAxis yAxis) {
        super(xAxis, yAxis, SelectionRegion.AxisType.FREQUENCY);
        this.params = params;
        this.setPadding(new Insets(0));

        LOG.info("Creating GramChart");

        // Keep track of window frame
        this.window = window;

        // Reference of x/y axes
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        // Hide grid lines by default
        this.setHorizontalGridLinesVisible(false);
        this.setVerticalGridLinesVisible(false);

        // Display frequency in kHz
        this.yAxis.setTickLabelFormatter(
            new StringConverter<>() {
                @Override
                public String toString(final Number object) {
                    // Hertz are shown as kHz with one decimal. For example, 22050 shows as "22.1".
                    // fromString multiplies by 1000 to undo this.
                    return String.format("%2.1f", (object.doubleValue() / 1000.0));
                }

                @Override
                public Number fromString(final String string) {
                    return Double.parseDouble(string) * 1000;
                }
            }
        );

        // Store separately in case we toggle vertical axis off and back on
        this.yAxisLabel = this.yAxis.getLabel();


        // Disable auto-ranging on both axes
        this.xAxis.setAutoRanging(false);
        this.yAxis.setAutoRanging(false);

        // Performance
        this.yAxis.setAnimated(false);
        this.xAxis.setAnimated(false);

        // Fix width
        this.yAxis.setMinWidth(70);
        this.yAxis.setMaxWidth(70);
        this.yAxis.setPrefWidth(70);

        // Set color map initially
        this.colorMap.setBrightnessAndContrast(-170, 150, 150, 0.5, 0.5);

        // Add show file boundaries preference
        Application.getPreferenceManager().
                getPreference("show.file.boundaries").addPreferenceChangeListener(this);
        setVerticalFileLinesVisible((boolean) Application.getPreferenceManager().
                getPreference("show.file.boundaries").getValue());

        // Add color of file boundaries preference
        Application.getPreferenceManager().
                getPreference("file.boundaries.color").addPreferenceChangeListener(this);
        verticalFileLines.setStroke((Color) Application.getPreferenceManager().
                getPreference("file.boundaries.color").getValue());

        // The plot background uses the colour for negative infinity, so undrawn areas match the
        // lowest value in the colour map.
        this.plotBackground.setBackground(
                new Background(
                        new BackgroundFill(
                                this.colorMap.getColor(Float.NEGATIVE_INFINITY),
                                null,
                                null
                        )
                )
        );

        // Pass our frame reference to the SelectionArea for use with audio playback
        this.getSelectionArea().setSignalWindow(this.window);

        // Begin flushing the image every 25 ms.
        drawPool.scheduleAtFixedRate(this::redraw, 150L, 25L, TimeUnit.MILLISECONDS);

        // When our signal source changes, update axis, cache, etc.
        this.window.signalSourceProperty().addListener((value, oldSource, newSource) -> {
            // A null source keeps the existing cache, but the image is still marked dirty.
            if (newSource != null) {
                // newSource is now ready to use in the gram
                this.xAxis.setSignalSource(newSource);
                // A new cache is built for each source so the sample rate and the current
                // calibration match that source.
                this.data.set(new GramDataCache(
                        this.window.signalSourceProperty(),
                        this.window.getWaveCache(),
                        this.params,
                        newSource.getSignalFormat().getSampleRate(),
                        false,
                        this.calibration
                ));
            }
            dirty.set(true);
        });
    }

    /**
     * Updates the params for this {@code GramChart} and kicks off the angry task of redrawing the image.
     *
     * @param params the updated params
     */
    public synchronized void updateGramParams(final GramParameters params) {
        this.params = params;
        // The cache is rebuilt from the current source and calibration. This throws if the window
        // has no signal source yet.
        this.data.set(new GramDataCache(
            this.window.signalSourceProperty(),
            this.window.getWaveCache(),
            this.params,
            this.window.getSignalSource().getSignalFormat().getSampleRate(),
            false,
            this.calibration
        ));
        // Recalculation runs off the FX thread. Pixels reach the canvas only through redraw.
        calcPool.submit(this::updateImageOnCanvas);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final GramDataCache getData() {
        return data.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void setData(GramDataCache gramDataCache) {
        data.set(gramDataCache);
        // Layout triggers onLayoutChartChildren, which recalculates the image for the new data.
        requestChartLayout();
    }

    /**
     * Called when one of the preferences this class ListenesFor
     * is changed within the application.
     *
     * @param evt the change event
     * @see PreferenceChangeListener
     */
    @Override
    public void changed(PreferenceChangeEvent evt) {
        if (evt.getKey().equals("show.file.boundaries")) {
            setVerticalFileLinesVisible((boolean) evt.getValue());
        }
        else if (evt.getKey().equals("file.boundaries.color")) {
            // The colour is read back from the preference manager rather than from the event
            // value.
            super.verticalFileLines.setStroke((Color) Application.getPreferenceManager().
                    getPreference("file.boundaries.color").getValue());
            requestChartLayout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpectrumCalibration getCalibration() {
        return this.calibration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCalibration(SpectrumCalibration calibration) {
        this.calibration = calibration;
        if (getData() != null) {
            // The existing cache is recalibrated in place. Caches built later pick up
            // this.calibration.
            getData().setCalibration(calibration);
            dirty.set(true);
            requestChartLayout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateVisibleExtent(HorizontalExtent domain, VerticalExtent range) {
        this.visibleExtent.setStart(domain.getStart());
        this.visibleExtent.setEnd(domain.getEnd());
        // Map the vertical range from [-1, 1] onto [0, 1]
        this.visibleLowF = (range.getLow() + Math.abs(-1.0)) / 2;
        this.visibleHighF = (range.getHigh() + Math.abs(-1.0)) / 2;

        // We must update the y-axis with our current visible low/high f.
        this.yAxis.setVisibleLowF(visibleLowF, window.getNyquist());
        this.yAxis.setVisibleHighF(visibleHighF, window.getNyquist());

        // Update the visible domain/extent information of the x-axis
        this.xAxis.setLowerBound(Math.round(((double) this.visibleExtent.getStart() / (double) this.window.getSampleRate()) * 1e9));
        // The upper bound uses end - 1 so the axis ends at the last visible sample. For example,
        // at 48000 Hz an extent of 0..48000 gives bounds of 0 and about 999,979,167 ns.
        this.xAxis.setUpperBound(Math.round((((double) this.visibleExtent.getEnd() - 1) / (double) this.window.getSampleRate()) * 1e9));

        // Any scroll or zoom marks the image dirty and requests layout, which schedules a full
        // recalculation.
        dirty.set(true);
        requestChartLayout();
    }

    /**
     * Gets the total number of frames in the underlying SignalSource.
     *
     * @return the total number of frames in the underlying SignalSource
     */
    private long getTotalFrames() {
        long totalFrames = 0;
        if (window.getSignalSource() != null) {
            // This rounds up so a trailing partial hop still counts as a frame. For example, a
            // span of 1000 with a hop of 256 gives 4 frames.
            totalFrames = (long) Math.ceil((double) window.getSignalSource()
                    .getExtentComposite().getSpan() / params.getHopSize());
        }
        return totalFrames;
    }

    /**
     * Calculates the pixels of the image to display on the canvas.
     * Normally invoked through calcPool and __NOT__ on the main thread.
     */
    private void updateImageOnCanvas() {
        // If getData() is null the canvas is cleared. If not, gradually
        // calculate the image and store it in the internal imageData buffer.

        // Make sure the color bar is redrawn when we are too.
        colorBar.requestLayout();

        if (getData() != null) {
            // First and last visible frame indices
            double highVal = (double) visibleExtent.getStart() / params.getHopSize();
            // highVal holds the first visible frame index. It is clamped to 0 so a start scrolled
            // before the signal still reads from frame 0.
            highVal = Math.max(highVal, 0.0);
            double lowVal = (double) visibleExtent.getEnd() / params.getHopSize();
            // lowVal holds the end frame index. It is capped at the frame count so columns past
            // the end never ask the cache for frames that do not exist.
            lowVal = Math.min(lowVal, getTotalFrames());

            // Maximum and minimum y values (FFT bins)
            final double maxY = visibleHighF * params.getBins();
            final double minY = visibleLowF * params.getBins();
            final double ySpan = maxY - minY;

            // Range of x values and y values to map to board size.
            double xValRange = lowVal - highVal - 1;
            double yValRange = maxY - minY - 1;

            int canvasWidth = (int) getCanvasWidth();
            // When the extent runs past either end of the signal, only the overlapping share of
            // the canvas is filled. For example, an extent of 0..2000 over 1000 samples draws half
            // the canvas width.
            if (visibleExtent.getEnd() > window.getNumSamples() || visibleExtent.getStart() < 0) {
                // We need to deal with edge case where we are scrolled so part off the canvas is drawn
                canvasWidth = (int) ((double) (Math.min(visibleExtent.getEnd(), window.getNumSamples()) -
                        Math.max(visibleExtent.getStart(), 0)) / visibleExtent.getSpan() * getCanvasWidth());
            }
            final int canvasHeight = (int) getCanvasHeight();

            allocateImageBuffer();
            final IntBuffer buffer = imageData;
            // The stride stays at the full canvas width even when canvasWidth is reduced, so row
            // indexing matches the buffer size set in allocateImageBuffer.
            final int rowStride = (int) getCanvasWidth();

            // Time (in nanoseconds) at which the image starts on the canvas
            final long offsetSamples =
                    Math.round(Math.max(params.getWindowSize(), visibleExtent.getStart()) *
                            1000000000L / (double) window.getSampleRate());

            double offset = xAxis.getDisplayPositionForContinuousOffset(offsetSamples);

            xValRange /= getCanvasWidth();
            // These scale both ranges to frames per pixel and bins per pixel. For example, 201
            // frames over 800 pixels, minus one, gives 0.25 frames per pixel.
            yValRange /= getCanvasHeight();

            // Take samples / internal bins and convert them to the visible range
            for (int xPos = 0; xPos < canvasWidth; xPos++) {
                final double alteredX = Math.floor((xPos * xValRange) + highVal);
                final int finalXPos = xPos;
                final double finalYValRange = yValRange;
                // Each column is filled asynchronously on calcPool and can finish in any order.
                // Setting dirty per column lets redraw show partial progress.
                getData().getCalibratedFrame((int) alteredX).thenAcceptAsync(
                        frame -> {
                            for (int yPos = 0; yPos < canvasHeight; yPos++) {
                                // Counting from canvasHeight downward puts the highest visible bin
                                // in row 0 and the lowest at the bottom.
                                final double alteredY = Math.floor((canvasHeight - yPos) * finalYValRange + minY);
                                // Row-major index into the image buffer
                                final int index = (yPos * rowStride) + finalXPos;
                                // The per-bin calibration value is subtracted before colour
                                // lookup, using the same bin index as the frame.
                                final Color c = colorMap.getColor(frame.get((int) alteredY) -
                                        getData().getCalArray()[(int) alteredY]);
                                buffer.put(index, GramDataCache.intForColor(c));
                            }
                            dirty.set(true);
                        },
                        calcPool
                ).exceptionally(e -> {
                    LOG.error("Error getting gram cache values", e);
                    return null;
                });
            }
        }
        else {
            Platform.runLater(() -> getGraphicsContext().clearRect(0, 0, getCanvasWidth(), getCanvasHeight()));
        }
    }

    /**
     * While not strictly necessary, using the same buffer for each pass gets around allocating
     * getCanvasWidth() * getCanvasHeight() every redraw.
     */
    private void allocateImageBuffer() {
        // The buffer is reused across passes and replaced only when the canvas pixel count
        // changes.
        if (imageData == null ||
                imageData.limit() != (int) getCanvasWidth() * (int) getCanvasHeight()) {
            // Allocate at least two pixels even if zero width or height
            imageData = IntBuffer.allocate(
                    Math.max(2, (int) getCanvasWidth() * (int) getCanvasHeight())
            );
        }
    }

    /**
     * "Flush" the image data we've assembled from
     * {@link GramChart#updateImageOnCanvas() updateImageOnCanvas()}
     * to the canvas so we see it updated in realtime by the user.
     */
    private void redraw() {
        // redraw starts 150 ms after construction, which can be before any layout has allocated
        // imageData, so a null buffer is skipped.
        if (dirty.get() && imageData != null) {
            // Ensure canvas modifications happen on the main thread!
            Platform.runLater(() -> {
                final int canvasWidth = (int) getCanvasWidth();

                // Time (in nanoseconds) at which the image starts on the canvas
                final long offsetSamples = Math.round(
                        Math.max(params.getWindowSize(), visibleExtent.getStart()) *
                        1000000000L / (double) window.getSampleRate()
                );

                // The image starts no earlier than one window size into the signal. For example, a
                // 512-sample window at 48000 Hz gives an offset of about 10,666,667 ns.
                final double offset = xAxis.getDisplayPositionForContinuousOffset(offsetSamples);

                final WritablePixelFormat<IntBuffer> format = PixelFormat.getIntArgbPreInstance();
                final GraphicsContext gc = getGraphicsContext();
                gc.clearRect(0, 0, getCanvasWidth(), getCanvasHeight());
                final PixelWriter writer = gc.getPixelWriter();
                // dirty is cleared before the copy, so a column that completes during setPixels
                // sets it again and is flushed on the next 25 ms tick.
                dirty.set(false);
                // The scanline stride is the current canvas width. It matches the buffer layout
                // only while the canvas has not been resized since the last allocateImageBuffer.
                writer.setPixels((int) offset, 0, canvasWidth, (int) getCanvasHeight(), format, imageData.array(), 0, canvasWidth);
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseChart getChart() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setXAxisVisible(final boolean visible) {
        if (!visible) {
            this.xAxis.setMinHeight(5);
            this.xAxis.setMaxHeight(5);
            this.xAxis.setPrefHeight(5);
            this.xAxis.setLabel(null);
        }
        else {
            // Restores the axis height that was collapsed to 5 pixels when hidden.
            this.xAxis.setAxisType();
            this.xAxis.setLabel(GramChart.X_UNITS);
        }
        this.xAxis.setTickMarkVisible(visible);
        this.xAxis.setTickLabelsVisible(visible);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setYAxisVisible(final boolean visible) {
        if (!visible) {
            this.yAxis.setMinWidth(5);
            this.yAxis.setMaxWidth(5);
            this.yAxis.setPrefWidth(5);
            this.yAxis.setLabel(null);
        }
        else {
            this.yAxis.setMinWidth(70);
            this.yAxis.setMaxWidth(70);
            this.yAxis.setPrefWidth(70);
            this.yAxis.setLabel(yAxisLabel);
        }
        this.yAxis.setTickMarkVisible(visible);
        this.yAxis.setMinorTickVisible(visible);
        this.yAxis.setTickLabelsVisible(visible);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Double> getFileBoundaryPositions() {
        return this.xAxis.getFileBoundaries();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPlaybackBarPositionProperty(final ReadOnlyObjectProperty<Long> playbackBarPositionProperty) {
        playbackBarPositionProperty.addListener(
            (value, oldPosition, newPosition) -> {
                // The position is treated as microseconds. Times 1000 gives nanoseconds, and times
                // sampleRate / 1e6 gives samples. For example, 500000 at 44100 Hz gives 5e8 ns and
                // 22050 samples.
                final long newVal = (long) (newPosition * 1000.0);

                // Playback position in samples
                final long newValSamples = (long)  (newPosition * (window.getSampleRate() / 1e6));

                // Are we scrolling playback
                if (window.getScrollingPlayback()) {
                    final long visibleSpan = visibleExtent.getSpan();
                    // At position 0 the view starts at the playback point instead of centring on
                    // it, which would push the start negative.
                    if (newVal == 0) {
                        visibleExtent.setStart(newValSamples);
                        visibleExtent.setEnd(newValSamples + visibleSpan);
                    }
                    else {
                        // Otherwise the view is centred on the playback position while keeping the
                        // same span.
                        visibleExtent.setStart(newValSamples - (visibleSpan / 2));
                        visibleExtent.setEnd(newValSamples + (visibleSpan / 2));
                    }
                    this.xAxis.setLowerBound(Math.round(((double) this.visibleExtent.getStart() / (double) this.window.getSampleRate()) * 1e9));
                    this.xAxis.setUpperBound(Math.round((((double) this.visibleExtent.getEnd() - 1) / (double) this.window.getSampleRate()) * 1e9));
                }
                // The trim start is subtracted so the bar lines up with the trimmed axis. The -2
                // pixel shift moves it left.
                this.getPlaybackBar().setX(this.xAxis.getDisplayPosition(newVal - this.window.samplesToNanoseconds(this.window.getTrimStartSample())) - 2);
            }
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BooleanProperty getPlaybackBarVisibleProperty() {
        return this.getPlaybackBar().visibleProperty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPlaybackBarVisible(final boolean visible) {
        this.getPlaybackBar().setVisible(visible);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getViewName() {
        return SignalChartWindow.SPECTROGRAM_VIEW_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateReferenceTime(final Instant reference) {
        this.xAxis.setReference(reference);
    }

    /**
     * Update, in turn, the calculation and display of the spectrogram image on the canvas.
     * We must "invalidate" our current rendition of the image so it is updated.
     */
    @Override
    protected void onLayoutChartChildren() {
        // Every layout pass queues a full recomputation on calcPool.
        this.calcPool.submit(this::updateImageOnCanvas);
    }

    /**
     * Sets the color used to display the playback bar in the chart.
     *
     * @param color the color to use for the playback bar
     */
    @Override
    public void setPlaybackBarColor(final Color color) {
        this.getPlaybackBar().setFill(color);
    }

    public GramParameters getGramParams() {
        return this.params;
    }
}
