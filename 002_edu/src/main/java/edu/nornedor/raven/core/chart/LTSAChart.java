package edu.nornedor.raven.core.chart;

import com.google.common.util.concurrent.RateLimiter;

import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.data.Calibrated;
import edu.nornedor.raven.core.data.SpectrumCalibration;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.LTSADataV2;
import edu.nornedor.raven.core.view.LtsaParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.ValueAxis;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class LTSAChart extends SpectrumCanvasChart<LTSADataV2>
        implements PreferenceChangeListener, Calibrated<SpectrumCalibration> {

    private static final Logger LOG = LoggerFactory.getLogger(LTSAChart.class);
    /**
     * Static, so every LTSAChart instance shares one budget of ten layout requests per second.
     */
    private static final RateLimiter RATE_LIMITER = RateLimiter.create(10);

    // Put references to the data pertinent to displaying LTSA
    private final ChartDisplayWindow window;
    // Keep references to these axes so that we don't have to cast the superclass ones.
    private final InstantAxis xAxis;
    private final ValueAxis<Number> yAxis;

    // Added control variable for vertical viewing extent
    private double visibleLowF;
    private double visibleHighF;
    private final HorizontalExtent visibleExtent = new HorizontalExtent();
    private int totalFrames;
    private LtsaParams params;
    private final SimpleObjectProperty<LTSADataV2> data = new SimpleObjectProperty<>();
    /**
     * Wraps the data property itself, so it always refers to the same observable while the data
     * inside it changes.
     */
    private final SimpleObjectProperty<ObservableValue<LTSADataV2>> dataProperty = new SimpleObjectProperty<>(
            LTSAChart.this.data);

    public LTSAChart(ChartDisplayWindow window, int totalFrames, LtsaParams params, InstantAxis xAxis,
            FrequencyAxis yAxis) {

        super(xAxis, yAxis, SelectionRegion.AxisType.FREQUENCY);

        final ResourceBundle bundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        getPlaybackBar().setVisible(false);

        // Store the gram parameters and set the frequency axis mode
        updateGramParams(totalFrames, params);
        // Save references to the window and the axes
        this.window = window;
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        // Chart view gridlines are not used.
        setHorizontalGridLinesVisible(false);
        setVerticalGridLinesVisible(false);

        // Change Y axis tick mark values to be kilo Hertz
        LTSAChart.this.yAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number value) {
                // Tick labels show kHz with one decimal, so 12500 becomes "12.5". fromString
                // reverses this.
                return String.format("%2.1f", value.doubleValue() / 1000.0);
            }

            @Override
            public Number fromString(String s) {
                return Double.parseDouble(s) * 1000.0;
            }
        });
        LTSAChart.this.xAxis.setTickLabelFont(Font.font("Arial", 12));
        LTSAChart.this.yAxis.setTickLabelFont(Font.font("Arial", 12));
        LTSAChart.this.xAxis.setAutoRanging(false);
        LTSAChart.this.yAxis.setAutoRanging(false);
        LTSAChart.this.yAxis.setAnimated(false);
        LTSAChart.this.xAxis.setAnimated(false);

        // Fix the width of the y axis
        LTSAChart.this.yAxis.setMinWidth(70);
        // A fixed 70 px width stops the plot area from shifting when tick label widths change.
        LTSAChart.this.yAxis.setMaxWidth(70);
        LTSAChart.this.yAxis.setPrefWidth(70);

        // Resource bundle this label
        LTSAChart.this.xAxis.setLabel(bundle.getString("time"));
        LTSAChart.this.xAxis.setVisible(true);
        // Uncalibrated starting levels. setCalibration later shifts the -170 lower level by the
        // calibration midpoint.
        colorMap.setBrightnessAndContrast(-170, 150, 150, 0.5, 0.5);
        LOG.info("lower limit: {}", colorMap.getLowerLimit());
        LOG.info("upper limit: {}", colorMap.getUpperLimit());
        LOG.info("dynamic range: {}", colorMap.getDynamicRange());

        // Watchers for events of interest
        Application.getPreferenceManager().getPreference("show.file.boundaries").addPreferenceChangeListener(this);
        // Reads the current values so the chart matches the preferences before any change event
        // arrives.
        setVerticalFileLinesVisible((Boolean)Application.getPreferenceManager()
                .getPreference("show.file.boundaries").getValue());
        Application.getPreferenceManager()
                .getPreference("file.boundaries.color").addPreferenceChangeListener(this);
        verticalFileLines.setStroke((Color)Application.getPreferenceManager()
                .getPreference("file.boundaries.color").getValue());
        Application.getPreferenceManager()
                .getPreference("file.boundaries.number").addPreferenceChangeListener(this);
        getSelectionArea().setSignalWindow(this.window);
    }

    @Override
    public List<Double> getFileBoundaryPositions() {
        return xAxis.getFileBoundaries();
    }

    /**
     * Requests a layout of the color bar and the gram chart, at most ten times per second.
     */
    public void updateGramChartLayout() {
        // tryAcquire does not block. Requests over the limit are dropped, not queued, so a burst
        // of data changes may leave the final one undrawn until a later call.
        if (RATE_LIMITER.tryAcquire()) {
            colorBar.requestLayout();
            requestChartLayout();
        }
    }

    /**
     * When operations result in the calculation of a gram with different parameters from the LTSA gram, those new
     * parameters should be updated to this LTSA gram.
     */
    public synchronized void updateGramParams(int totalFrames, LtsaParams params) {
        LOG.debug("update gram params {}, {}", totalFrames, params.getBins());
        this.totalFrames = totalFrames;
        this.params = params;
        // The axis mode must follow the params so the frequency labels match how the bins are
        // spaced.
        if (params.isHybridMilliDecades()) {
            ((FrequencyAxis) (Object) getYAxis()).setAxisMode(FrequencyAxis.AxisMode.HYBRIDMILLIDECADE);
        } else {
            ((FrequencyAxis) (Object) getYAxis()).setAxisMode(FrequencyAxis.AxisMode.LINEAR);
        }
    }

    @Override
    public LTSADataV2 getData() {
        return data.get();
    }

    @Override
    public void setData(LTSADataV2 data) {
        this.data.set(data);
        updateGramChartLayout();
    }

    @Override
    protected void onLayoutChartChildren() {
        try {
            // Errors are logged instead of thrown so a failed cache read can't abort the layout
            // pass.
            updateImageOnCanvas();
        } catch (Exception e) {
            LOG.error("Could not update chart image", e);
        }
    }

    /**
     * Updates the image of the gram on the canvas: retrieves the visible intensity data from the cache, maps it to colors
     * and writes the pixels onto the canvas.
     * @throws IOException if the cache can't load the image source
     */
    private void updateImageOnCanvas() throws IOException {

        // max holds the first visible frame and min the last visible frame
        double min;
        double max;
        double lowBin;
        double highBin;

        // With nothing to draw, the canvas is cleared so an earlier gram doesn't linger.
        if (getData() == null || getData().getNumFrames() == 0) {
            getGraphicsContext().clearRect(0.0, 0.0, getCanvasWidth(), getCanvasHeight());
            return;
        }

        // Converts the first visible sample to a frame index, where each frame covers hopSize *
        // numAverages samples. With a hop of 512 and 4 averages, sample 4096 is frame 2.0. Clamped
        // at 0 so a negative start never asks for frames before the gram.
        max = Math.max((double) visibleExtent.getStart() / (params.getHopSize() * params.getNumAverages()), 0.0);
        // The last visible frame is capped at totalFrames so the cache is never asked for frames
        // past the end of the gram.
        min = Math
                .min((double) visibleExtent.getEnd() / (params.getHopSize() * params.getNumAverages()),
                        totalFrames);

        // extract parameters
        highBin = visibleHighF * params.getBins();
        lowBin = visibleLowF * params.getBins();
        // A zero-width or zero-height source range can't be resized onto the canvas. Returning
        // here also skips the clear below, so the canvas keeps its last image.
        if (highBin - lowBin == 0 || min - max == 0) {
            LOG.debug("Invalid source image dimensions for resize. Skipping resizing.");
            return;
        }

        // Typecast the chart canvas width which could be fractional. Integer conversion will round down.
        final int width = (int) getCanvasWidth();

        // Get a pixel format object for use with pixel writing.
        final WritablePixelFormat<IntBuffer> pixelFormat = PixelFormat.getIntArgbPreInstance();

        // Get the graphics context of this canvas and clear it
        GraphicsContext gc = getGraphicsContext();
        gc.clearRect(0, 0, getCanvasWidth(), getCanvasHeight());

        // Get the pixel writer for this canvas
        PixelWriter pixelWriter = gc.getPixelWriter();

        // Fewer frames than totalFrames means the data was built for older gram params. The canvas
        // is left cleared rather than showing a mismatched image.
        if (getData().getNumFrames() < totalFrames) {
            LOG.error("Data not resized for new gram parameters. Not updating Canvas.");
        } else {
            // Get the raw intensity data.
            float[] rawData = getData().getCache()
                    .getSubImage((long) max, (long) min, (int) lowBin, (int) highBin, width, getCanvasHeight());

            // We'll need an int array to store our colors
            IntBuffer args = IntBuffer.allocate(width * (int) getCanvasHeight());

            // setPixels below reads this buffer with a scanline stride of width, so colors must
            // fill rows of exactly width entries.
            colorMap.getColors(rawData, width, (int) getCanvasHeight(), args);

            // Converts the visible start sample to nanoseconds of offset, the unit the x axis
            // works in. Sample 96000 at 48000 Hz gives 2E9. A negative start is treated as 0.
            long location = Math.round(Math.max(0L, visibleExtent.getStart()) / window.getSampleRate() * 1E9);
            // Use the pixel writer to put the colors onto the canvas.
            pixelWriter
                    .setPixels((int) xAxis.getDisplayPositionForContinuousOffset(location), 0, width,
                            (int) getCanvasHeight(), pixelFormat, args.array(), 0, width);
        }
    }

    @Override
    public void updateVisibleExtent(HorizontalExtent horizontalExtent, VerticalExtent verticalExtent) {
        // Simply stash values for use in display drawing
        visibleExtent.setStart(horizontalExtent.getStart());
        visibleExtent.setEnd(horizontalExtent.getEnd());
        // The vertical extent is normalized to between -1 and +1; map it to between 0 and 1
        visibleLowF = (verticalExtent.getLow() + Math.abs(-1.0)) / 2.0;
        visibleHighF = (verticalExtent.getHigh() + Math.abs(-1.0)) / 2.0;
        ((FrequencyAxis) yAxis).setVisibleLowF(visibleLowF, window.getNyquist());
        ((FrequencyAxis) yAxis).setVisibleHighF(visibleHighF, window.getNyquist());
        xAxis.setLowerBound(Math.round(visibleExtent.getStart() / window.getSampleRate() * 1E9));
        // The upper bound is the last visible sample (end - 1), so the end of the extent is
        // treated as exclusive.
        xAxis.setUpperBound(Math.round((visibleExtent.getEnd() - 1) / window.getSampleRate() * 1E9));
    }

    @Override
    public BaseChart getChart() {
        return this;
    }

    @Override
    public void setXAxisVisible(boolean state) {
        LOG.warn("Not implemented.");
    }

    @Override
    public void setYAxisVisible(boolean state) {
        LOG.warn("Not implemented.");
    }

    @Override
    public String getViewName() {
        return "LTSA";
    }

    @Override
    public void updateReferenceTime(Instant newTime) {
        xAxis.setReference(newTime);
    }

    // For preference event handling
    @Override
    public void changed(PreferenceChangeEvent pce) {

        switch (pce.getKey()) {
            case "show.file.boundaries":
                setVerticalFileLinesVisible((Boolean) pce.getValue());
                break;
            case "file.boundaries.color":
                super.verticalFileLines
                        .setStroke((Color) Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());
                requestChartLayout();
                break;
            case "file.boundaries.number":
                requestChartLayout();
                break;
            default:
                break;
        }
    }

    @Override
    public void setCalibration(SpectrumCalibration calibration) {
        getData().getCache().setCalibration(calibration);
        Path calibrationPath = RavenFileUtils.replaceExtension(getData().getPath(), ".ravencalibration");
        final float min;
        final float max;
        // The cache has already been given the original value, possibly null. The default only
        // supplies min, max and the JSON written below.
        if (calibration == null) {
            calibration = new SpectrumCalibration();
        }
        min = calibration.getMin();
        max = calibration.getMax();
        double vmin;
        // Centers the color map's lower level on the calibration midpoint. min 20 and max 40 give
        // -170 - 30 = -200.
        vmin = -170.0 - (min + max) / 2.0f;
        if ((min == 0) && (max == 0)) {
            vmin = -170.0;
            colorMap.setBrightnessAndContrast(vmin, 150, 150, 0.5, 0.5);

        }
        colorMap.setBrightnessAndContrast(vmin, 150, 150, 0.5, 0.5);
        // Redraws right away so the new color levels show without waiting for a layout.
        onLayoutChartChildren();
        try {
            try (FileChannel os = FileChannel.open(calibrationPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                // CREATE and WRITE keep an existing file's contents, so truncating stops old
                // trailing bytes from surviving a shorter JSON.
                os.truncate(0);
                String json = RavenGson.getGson().toJson(calibration);
                if (os.write(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8))) != json.length()) {
                    LOG.error("Error writing calibration file {}. Output length does not match.", calibrationPath.toAbsolutePath());
                }
            }
        } catch (Exception t) {
            // Write failures reach the caller unchecked, after the cache and color levels have
            // already changed.
            throw new RuntimeException(t);
        }
    }

    @Override
    public SpectrumCalibration getCalibration() {
        return getData().getCache().getCalibration();
    }

    public void unloadData() {
        if (data.get() != null) {
            LOG.info("Invalidating LTSA cache");
            // Only the cached intensity data is dropped. The data property keeps its value.
            data.get().getCache().invalidateAll();
        }
    }
}
