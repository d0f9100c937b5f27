/*
 * Draws a long-term spectral average as a colored image on the chart canvas, with time on an
 * instant x axis and frequency in kHz on the y axis. A flat float array of frames times bins
 * arrives through setData or getData. Its invalidation recomputes the frame count, and
 * colorizeData maps the values through a static color map into the imageData pixel buffer, with a
 * non-blocking rate limit. On layout, updateImageOnCanvas crops the visible frames and frequency
 * band from that buffer, scales it to the canvas and writes it at the x position of the visible
 * start. Mouse press, drag and release on the selection region report a time and frequency
 * rectangle to the SelectionDisplayHandler, and updateVisibleExtent turns sample-based extents
 * into axis bounds.
 */
package edu.nornedor.raven.core.chart;

import com.google.common.util.concurrent.RateLimiter;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.view.LtsaParams;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the LTSA image in the canvas of a SelectionCanvasChart.
 */
public class LTSAChart extends SelectionCanvasChart<Long, Number, ObservableFloatArray> implements SignalChart<Long, Number> {

    private static final Logger sLog = LoggerFactory.getLogger(LTSAChart.class);

    /**
     * Static, so every LTSAChart shares ten permits per second. tryAcquire does not wait, so an
     * update beyond that rate is dropped rather than queued.
     */
    private static final RateLimiter RATE_LIMITER = RateLimiter.create(10);

    private final SelectionDisplayHandler window;
    private final InstantAxis xAxis;
    private final NumberAxis yAxis;
    private final String yAxisLabel;
    /**
     * Static and shared by every instance; setColorMap on one chart replaces the map for all of
     * them.
     */
    private static InterpolatedColorMap colorMap;
    static {
        colorMap = InterpolatedColorMap.createJetBlackColorMap();

        // Adjusted once at class load; the limits logged after this call show the resulting
        // mapping range.
        colorMap.setBrightnessAndContrast(-170.0, 150.0, 150.0, .5, .5);

        sLog.info("lower limit: {}", colorMap.getLowerLimit());
        sLog.info("upper limit: {}", colorMap.getUpperLimit());
        sLog.info("dynamic range: {}", colorMap.getDynamicRange());
    }

    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());

    /**
     * Fractions from 0 to 1 of the Nyquist range, derived in updateVisibleExtent from a vertical
     * extent in -1 to 1.
     */
    private double visibleLowF;
    private double visibleHighF;
    /**
     * True from a real primary press until a real release; start holds the press point in
     * selection-region coordinates.
     */
    boolean drawingSelection = false;
    Point2D start;

    private final HorizontalExtent visibleExtent = new HorizontalExtent();

    /**
     * One ARGB int per frame and bin, sized totalFrames times bins by updateGramParams and filled
     * by colorizeData.
     */
    private IntBuffer imageData;

    private int totalFrames;
    private LtsaParams params;

    public LTSAChart(SelectionDisplayHandler window, int initStamps, LtsaParams params,
                     InstantAxis xAxis, NumberAxis yAxis) {
        super(xAxis, yAxis, SelectionRegion.AxisType.FREQUENCY);

        getPlaybackBar().setVisible(false);


        // Called before the data property is touched, because that property's invalidation divides
        // by params.getBins().
        updateGramParams(initStamps, params);

        this.window = window;
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        setHorizontalGridLinesVisible(false);
        setVerticalGridLinesVisible(false);

        // Tick labels are shown in kHz; for example, 12500 is displayed as 12.5, and fromString
        // multiplies back by 1000.
        this.yAxis.setTickLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Number n) {
                return String.format("%2.1f", n.doubleValue() / 1000.0);
            }

            @Override
            public Number fromString(String string) {
                return Double.parseDouble(string) * 1000.0;
            }
        });
        this.xAxis.setTickLabelFont(Font.font("Arial", 12));
        this.yAxis.setTickLabelFont(Font.font("Arial", 12));
        yAxisLabel = this.yAxis.getLabel();
        // The x range is set by hand in updateVisibleExtent.
        this.xAxis.setAutoRanging(false);
        this.yAxis.setAnimated(false);
        this.xAxis.setAnimated(false);
        // Min, preferred and max width are all fixed at 60 px, so the y axis keeps one width
        // whatever its tick labels are.
        this.yAxis.setMinWidth(60);
        this.yAxis.setMaxWidth(60);
        this.yAxis.setPrefWidth(60);
        this.yAxis.setLabel(resourceBundle.getString("frequency") + " (kHz)");

        this.xAxis.setLabel(resourceBundle.getString("time"));

        this.xAxis.setVisible(true);
        this.xAxis.setTickMarkVisible(true);
        this.xAxis.setTickLabelsVisible(true);

        // The region needs the window before getReference can be called on it.
        getSelectionArea().setSignalWindow(this.window);
        getSelectionArea().addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            SelectionRegion selectionArea = getSelectionArea();
            selectionArea.requestFocus();

            // Only primary-button presses that were not synthesized from touch start a selection.
            // A zero-size selection is reported at the press point.
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (!event.isSynthesized()) {
                    drawingSelection = true;
                    start = selectionArea.sceneToLocal(event.getSceneX(), event.getSceneY());
                    long startX = xAxis.getValueForDisplay(start.getX());
                    long startY = yAxis.getValueForDisplay(start.getY()).longValue();
                    window.updateActiveSelection(startX, startX, startY, startY, false);
                }
            }
        });

        getSelectionArea().addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            if (drawingSelection) {
                Point2D localPoint = getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());

                // Pixel y grows downward, so the larger pixel y gives the lower frequency. On a
                // 200 px axis from 0 to 20000 Hz, a drag from y 50 to y 150 gives minY 5000 and
                // maxY 15000.
                long minX = xAxis.getValueForDisplay(Math.min(start.getX(), localPoint.getX()));
                long maxX = xAxis.getValueForDisplay(Math.max(start.getX(), localPoint.getX()));
                double minY = yAxis.getValueForDisplay(Math.max(start.getY(), localPoint.getY())).doubleValue();
                double maxY = yAxis.getValueForDisplay(Math.min(start.getY(), localPoint.getY())).doubleValue();

                window.updateActiveSelection(minX, maxX, minY, maxY, false);
            }
            // Consumed even when no selection is being drawn, so drags on the region do not reach
            // its parents.
            event.consume();
        });

        getSelectionArea().addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if (drawingSelection) {
                // A synthesized release leaves drawingSelection set, so later drags keep updating
                // the selection.
                if (!event.isSynthesized()) {
                    Point2D localPoint = getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());

                    long minX = xAxis.getValueForDisplay(Math.min(start.getX(), localPoint.getX()));
                    long maxX = xAxis.getValueForDisplay(Math.max(start.getX(), localPoint.getX()));
                    double minY = yAxis.getValueForDisplay(Math.max(start.getY(), localPoint.getY())).doubleValue();
                    double maxY = yAxis.getValueForDisplay(Math.min(start.getY(), localPoint.getY())).doubleValue();

                    window.updateActiveSelection(minX, maxX, minY, maxY, false);
                    drawingSelection = false;
                }
            }
            event.consume();
        });
    }

    public InterpolatedColorMap getColorMap() {
        return colorMap;
    }

    @Override
    public void setColorMap(InterpolatedColorMap colorMap) {
        LTSAChart.colorMap = colorMap;
        updateGramChartLayout();
    }

    /**
     * Recolors the buffer and requests layout only if a permit is free; otherwise the canvas keeps
     * showing the previous colors until a later call gets through.
     */
    public void updateGramChartLayout() {
        if (RATE_LIMITER.tryAcquire()) {
            sLog.info("update ltsa chart layout");
            colorizeData();
            requestChartLayout();
        }
    }

    /**
     * Synchronized with colorizeData so the buffer is not replaced during colorizing. The buffer
     * gets initStamps times bins ints, and the current data array is emptied.
     */
    public synchronized void updateGramParams(int initStamps, LtsaParams params) {
        sLog.info("update gram params {}, {}", initStamps, params.getBins());

        this.totalFrames = initStamps;
        this.params = params;
        imageData = IntBuffer.allocate(totalFrames * params.getBins());

        getData().clear();
    }

    protected synchronized void colorizeData() {
        // Colorizing is skipped while the data array is empty.
        if (getData() != null && getData().size() > 0) {
            try {
                colorMap.getColors(getData(), 0, totalFrames, totalFrames,
                        params.getBins(), imageData);
            } catch (InterruptedException e) {
                sLog.error("Error getting colors for gram data.", e);
            }
        }
    }

    /**
     * Invalidation recomputes totalFrames from the array length; for example, 51200 floats with
     * 512 bins give 100 frames.
     */
    private final ObjectProperty<ObservableFloatArray> data = new ObjectPropertyBase<>() {
        @Override
        protected void invalidated() {
            ObservableFloatArray temp = get();
            sLog.debug("LTSAChart ObservableFloatArray data invalidated: " + (temp == null));

            totalFrames = temp.size() / params.getBins();
            updateGramChartLayout();
        }

        @Override
        public Object getBean() {
            return LTSAChart.this;
        }

        @Override
        public String getName() {
            return "data";
        }
    };
    @Override
    public ObservableFloatArray getData() {
        // Creates an empty array on first access, which fires invalidated and sets totalFrames to
        // 0.
        if (data.getValue() == null) {
            data.set(FXCollections.observableFloatArray());
        }
        return data.getValue();
    }

    @Override
    public void setData(ObservableFloatArray data) {
        this.data.setValue(data);
        updateGramChartLayout();
    }

    @Override
    public ObjectProperty<ObservableFloatArray> dataProperty() {
        return null;
    }

    @Override
    protected void onLayoutChartChildren() {
        updateImageOnCanvas();
    }

    private void updateImageOnCanvas() {
        if (imageData != null) {

            // The visible extent is in samples, and each frame covers hopSize times numAverages
            // samples. For example, with a hop of 256 and 100 averages, sample 512000 is frame 20.
            // The start is clamped at 0 and the end at totalFrames.
            double startPixel = Math.max((double) visibleExtent.getStart() /
                    (params.getHopSize() * params.getNumAverages()), 0.0);
            double endPixel = Math.min((double) visibleExtent.getEnd() /
                    (params.getHopSize() * params.getNumAverages()), totalFrames);

            // The crop is in bins. With 512 bins, low 0.25 and high 0.75, cropStartY is 384 and
            // cropHeight is 256, and the source rows start at 512 minus 384, which is 128.
            double cropStartY = params.getBins() * visibleHighF;
            double cropEndY = params.getBins() * visibleLowF;
            double cropHeight = cropStartY - cropEndY;

            int width = (int) getCanvasWidth();

            WritablePixelFormat<IntBuffer> format = PixelFormat.getIntArgbPreInstance();
            GraphicsContext gc = getGraphicsContext();
            gc.clearRect(0,0, getCanvasWidth(), getCanvasHeight());

            PixelWriter pixelWriter = gc.getPixelWriter();

            // Guards against params that changed after the buffer was filled with a smaller size.
            if (imageData.array().length < totalFrames * params.getBins()) {
                sLog.error("Data not resized for new gram parameters. Not updating Canvas.");
            } else {

                int[] resized = FftUtils.resizePixels_NN(imageData.array(), startPixel, params.getBins() - cropStartY,
                        endPixel - startPixel, cropHeight, totalFrames, width, (int) getCanvasHeight());

                // Converts the clamped start sample to nanoseconds; for example, sample 48000 at
                // 48 kHz gives 1e9. The x axis then maps that time to the pixel column where the
                // image starts.
                long min = Math.round(Math.max(0L, visibleExtent.getStart()) * 1_000_000_000L / window.getSampleRate());

                int w = (int) xAxis.getDisplayPosition(min);
                pixelWriter.setPixels(w, 0, width, (int) getCanvasHeight(), format,
                        resized, 0, width);
            }
        } else {
            getGraphicsContext().clearRect(0,0, getCanvasWidth(), getCanvasHeight());
        }
    }

    public void exportToPNG(Path pngPath) {
        // Runs on the FX thread, since JavaFX snapshots must be taken there. A write failure is
        // only logged.
        Platform.runLater(() -> {
            WritableImage image = getChartContent().snapshot(null, null);

            File file = pngPath.toFile();

            try {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
                sLog.info("LTSA Image saved successfully.");
            } catch (IOException e) {
                sLog.error("Failed to export image" + e);
            }
        });
    }

    @Override
    public void updateVisibleExtent(HorizontalExtent extent, VerticalExtent verticalExtent) {
        visibleExtent.setStart(extent.getStart());
        visibleExtent.setEnd(extent.getEnd());
        // Maps -1 to 0, 0 to 0.5 and 1 to 1.
        visibleLowF = (verticalExtent.getLow() + Math.abs(-1)) / 2.0;
        visibleHighF = (verticalExtent.getHigh() + Math.abs(-1)) / 2.0;

        // round the values to the tens place so the frequencies look ticked as intervals of 10s.
        yAxis.setLowerBound((int) (window.getNyquist() * visibleLowF) / 10 * 10);
        // For example, with a Nyquist of 24000 and visibleHighF 0.333, 7992 becomes 7990.
        yAxis.setUpperBound((int) (window.getNyquist() * visibleHighF) / 10 * 10);

        // Converts samples to nanoseconds from sample zero. The end uses end minus 1, the last
        // included sample: end 96000 at 48 kHz gives 1999979167.
        long startNano = Math.round(visibleExtent.getStart() * 1_000_000_000L / window.getSampleRate());
        xAxis.setLowerBound(startNano);
        long endNano = Math.round((visibleExtent.getEnd() - 1) * 1_000_000_000L / window.getSampleRate());
        xAxis.setUpperBound(endNano);
    }

    @Override
    public BaseChart getChart() {
        return this;
    }

    /**
     * Axis visibility cannot be changed here; the call only logs a warning.
     */
    @Override
    public void setXAxisVisible(boolean visible) {
        sLog.warn("Not implemented.");
    }

    @Override
    public void setYAxisVisible(boolean visible) {
        sLog.warn("Not implemented.");
    }

    @Override
    public String getViewName() {
        return "LTSA";
    }

    @Override
    public void updateReferenceTime(Instant instant) {
        // The x axis keeps this reference, while the bounds set in updateVisibleExtent remain
        // nanoseconds counted from sample zero.
        xAxis.setReference(instant);
    }
}
