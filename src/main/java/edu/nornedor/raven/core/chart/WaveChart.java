/*
 * Draws one sampled signal as a waveform on a canvas and turns mouse drags into time selections.
 * Sample data comes from the window. Whenever it or the visible span changes, envelopeData either
 * builds one peak point per block of samples or clears the list. The list change triggers a layout
 * pass, and updateImageOnCanvas then draws either the peak bars or the raw samples as a line.
 * visibleExtent is kept in sample indices and converted to nanoseconds for the x axis. A playback
 * listener moves the playback bar and, when scrolling, shifts that extent.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.time.Instant;
import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * X values of Data are nanosecond offsets computed as sample index * 1e9 / sample rate, and Y
 * values are sample amplitudes.
 */
public class WaveChart extends SelectionCanvasChart<Long, Number, ObservableList<WaveChart.Data<Long, Float>>>
        implements SignalChart<Long, Number>, PlaybackViewer {

    private static final Logger sLog = LoggerFactory.getLogger(WaveChart.class);

    InstantAxis xAxis;
    NumberAxis yAxis;

    private SignalChartWindow window;

    /**
     * True only between a primary, non-synthesized press and its release; the drag handler ignores
     * events while it is false.
     */
    boolean drawingSelection = false;

    InterpolatedColorMap colorMap = SignalChartWindow.defaultColorMap;

    /**
     * Press point in selection-area coordinates, kept so drag and release can order the two edges.
     */
    Point2D start;

    /**
     * Holds sample indices, not time; every x-axis bound is derived as index * 1e9 / sample rate.
     */
    private HorizontalExtent visibleExtent = new HorizontalExtent();

    /**
     * Always the negative of visibleHighAmplitude, because updateVisibleExtent keeps the y range
     * symmetric about zero.
     */
    private double visibleLowAmplitude;

    private double visibleHighAmplitude;

    private String yAxisLabel;

    /**
     * setXAxisVisible(true) assigns this as the label, so a shown x axis carries no label.
     */
    private final static String X_UNITS = null;

    /**
     * Envelope block size is the span divided by this; for example, a span of 60000 samples gives
     * 40 samples per drawn point.
     */
    private final static long MAX_DISPLAY_POINTS = 1500;

    /**
     * Spans at or below this many samples skip enveloping and draw every sample.
     */
    private final static long MAX_ENVELOPED_DATA_SIZE = 20000;

    /**
     * Serves as both the dot diameter in pixels and the gradient step count, which gives 11 stops.
     */
    private final static double SYMBOL_SIZE = 10.0;

    private static final boolean yAxisZoomEnabled = true;

    /**
     * Any replacement of the list invalidates the property and requests layout, which ends in
     * onLayoutChartChildren redrawing the canvas.
     */
    private ObjectProperty<ObservableList<Data<Long, Float>>> data = new SimpleObjectProperty<ObservableList<Data<Long, Float>>>() {

        @Override
        protected void invalidated() {
            requestChartLayout();
        }

        @Override
        public Object getBean() {
            return WaveChart.this;
        }

        @Override
        public String getName() {
            return "data";
        }
    };

    /**
     * Samples per envelope point; 0 selects the raw-sample branch of updateImageOnCanvas.
     */
    private long envelopePoints = 0;

    /**
     * Create a canvas chart.
     *
     * @param xAxis chart x axis
     * @param yAxis chart y axis
     */
    public WaveChart(SignalChartWindow window, InstantAxis xAxis, NumberAxis yAxis) {
        super(xAxis, yAxis, SelectionRegion.AxisType.AMPLITUDE);
        sLog.info("Creating WaveChart");
        this.window = window;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        yAxisLabel = yAxis.getLabel();

        // Auto-ranging is off because updateVisibleExtent and the playback listener set every
        // bound explicitly.
        this.xAxis.setAutoRanging(false);
        this.yAxis.setAutoRanging(false);
        this.yAxis.setAnimated(false);
        this.xAxis.setAnimated(false);
        this.yAxis.setMinWidth(60);
        this.yAxis.setMaxWidth(60);
        this.yAxis.setPrefWidth(60);
        this.xAxis.setMinHeight(30);
        this.xAxis.setMaxHeight(30);
        this.xAxis.setPrefHeight(30);

        // Each new sample array re-envelopes at once, and again on any change to that array.
        this.window.sampleDataProperty().addListener((
                (observable, oldSampleData, newSampleData) -> {
                    envelopeData();
                    ((ObservableFloatArray) newSampleData).addListener((array, sizeChanged, from, to) -> {
                        // TODO more surgical update of displayed data
                        envelopeData();
                    });
                }));
        getSelectionArea().addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            getSelectionArea().requestFocus();
            if ((event.getButton().equals(MouseButton.PRIMARY)) && (!event.isSynthesized())) {
                drawingSelection = true;

                // Both edges start at the press x, so the selection has zero width until a drag;
                // the frequency range passed is 0 to Nyquist, so it covers all frequencies.
                start = getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
                window.updateActiveSelection(xAxis.getValueForDisplay(start.getX()),
                        xAxis.getValueForDisplay(start.getX()),
                        0.0, window.getNyquist(), false);
            }
        });

        getSelectionArea().setSignalWindow(this.window);
        getSelectionArea().addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            if (drawingSelection) {
                // min and max keep the left edge at or before the right edge when the pointer
                // moves left of the start.
                Point2D point = getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
                // Swap if the new point isn't to the right of the start, so the selection does
                // not become negative width
                window.updateActiveSelection(xAxis.getValueForDisplay(Math.min(start.getX(), point.getX())),
                        xAxis.getValueForDisplay(Math.max(start.getX(), point.getX())),
                        0.0, window.getNyquist(), false);
            }
            // Drags are consumed even when no selection is being drawn.
            event.consume();
        });

        getSelectionArea().addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            if ((drawingSelection) && (!event.isSynthesized())) {
                Point2D point = getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());

                // The release sends the final edges and ends the drag.
                window.updateActiveSelection(xAxis.getValueForDisplay(Math.min(start.getX(), point.getX())),
                        xAxis.getValueForDisplay(Math.max(start.getX(), point.getX())),
                        0.0, window.getNyquist(), false);
                drawingSelection = false;
            }
            event.consume();
        });

    }

    public InterpolatedColorMap getColorMap() {
        return this.colorMap;
    }

    @Override
    public void setColorMap(InterpolatedColorMap c) {
        // The canvas is redrawn at once, since the gradient is built from the color map's limits.
        this.colorMap = c;
        updateImageOnCanvas();
    }

    /**
     * Get the data for this chart. The XY data in the list should be a single series to be plotted
     * in this chart.
     *
     * @return Data in this chart
     */
    @Override
    public final ObservableList<Data<Long, Float>> getData() {
        // A list is created lazily, so callers never get null.
        if (data.getValue() == null) {
            data.set(FXCollections.observableArrayList());
        }
        return data.getValue();
    }

    /**
     * Set the data to be used in this chart.
     *
     * @param value Data for this chart
     */
    @Override
    protected final void setData(final ObservableList<WaveChart.Data<Long, Float>> value) {
        // Setting the value already requests layout through invalidated. The listener added below
        // makes later edits to this list redraw as well.
        data.setValue(value);
        requestChartLayout();
        // listen for changes to the data
        data.get().addListener((ListChangeListener<WaveChart.Data<Long, Float>>)
                change -> requestChartLayout());
    }

    /**
     * Data to be plotted in this chart.
     *
     * @return data property
     */
    @Override
    public final ObjectProperty<ObservableList<Data<Long, Float>>> dataProperty() {
        return data;
    }

    @Override
    public void updateVisibleExtent(final HorizontalExtent horizontalExtent, final VerticalExtent verticalExtent) {
        // Only a span change re-envelopes, because the envelope covers the whole signal and its
        // block size depends only on the span; panning just moves the axis bounds.
        boolean spanChanged = horizontalExtent.getSpan() != this.visibleExtent.getSpan();
        this.visibleExtent.setStart(horizontalExtent.getStart());
        this.visibleExtent.setEnd(horizontalExtent.getEnd());
        // Averages the two magnitudes into one symmetric range; for example, low -0.4 and high 0.8
        // give an axis from -0.6 to 0.6.
        double amplitude = (Math.abs(verticalExtent.getLow()) + verticalExtent.getHigh()) / 2;
        visibleLowAmplitude = -amplitude;
        visibleHighAmplitude = amplitude;
        yAxis.setLowerBound(visibleLowAmplitude);
        yAxis.setUpperBound(visibleHighAmplitude);
        if (spanChanged) {
            envelopeData();
        }
        // With a 48000 Hz rate, a start index of 48000 gives a lower bound of 1e9 ns. The upper
        // bound uses end - 1, the last visible index.
        xAxis.setLowerBound(Math.round(visibleExtent.getStart() * 1_000_000_000L / window.getSampleRate()));
        xAxis.setUpperBound(Math.round((visibleExtent.getEnd() - 1) * 1_000_000_000L / window.getSampleRate()));
    }


    /**
     * Populates data envelope to plot
     * For speed
     */
    private void envelopeData() {
        // Only envelope when the visible span is large
        if ((visibleExtent.getSpan() > MAX_ENVELOPED_DATA_SIZE) && (window.getSampleData().size() > 1)) {
            // Integer division, so a span of 20001 to 21499 samples gives a delta of 13.
            long delta = visibleExtent.getSpan() / MAX_DISPLAY_POINTS;
            envelopePoints = delta;
            ObservableList<Data<Long, Float>> newData = FXCollections.observableArrayList();
            if (delta > 0) {
                // Blocks run over the whole recording, not just the visible part. A block is only
                // added when i + delta is below the data size, so the final block has no point.
                for (long i = 0; i < window.getNumSamples(); i += delta) {
                    float maxPoint = Float.NEGATIVE_INFINITY;
                    if (i + delta < window.getSampleData().size()) {
                        for (int j = 0; j < delta; j++) {
                            // Keeps the block's largest absolute value, which the drawing mirrors
                            // above and below zero.
                            float absSample = Math.abs(window.getSampleData().get((int) i + j));
                            if (absSample > maxPoint) {
                                maxPoint = absSample;
                            }
                        }
                        // Each point is stamped with the time of the first sample in its block.
                        long nanos = Math.round(i * 1_000_000_000L / window.getSampleRate());

                        newData.add(new Data(nanos, maxPoint));
                    }
                }
            }
            envelopePoints = delta;
            // Replacing the list triggers a layout pass, so the canvas redraws with the new
            // envelope.
            setData(newData);
        } else {
            // reset by removing any remaining points
            envelopePoints = 0;
            setData(FXCollections.observableArrayList());
        }
    }

    private void updateImageOnCanvas() {
        double canvasWidth = getCanvasWidth();
        double canvasHeight = getCanvasHeight();
        GraphicsContext gc = getGraphicsContext();
        gc.clearRect(0.0, 0.0, canvasWidth, canvasHeight);

        // At least two samples are needed before anything is drawn; otherwise the canvas is left
        // cleared.
        if (window.getSampleData().size() > 1) {
            ArrayList<Stop> stops = new ArrayList<>();
            double dStep = SYMBOL_SIZE;
            // loopvar runs 0 to 10, giving stop offsets 0.0 to 1.0. Each color is looked up at
            // lower limit + 5 plus that fraction of the map's range.
            for (double loopvar = 0.0; loopvar <= SYMBOL_SIZE; loopvar += 1.0) {
                stops.add(new Stop(loopvar / SYMBOL_SIZE, colorMap.getColor(
                        (colorMap.getLowerLimit() + 5.0f)
                                + ((float) loopvar / (float) dStep)
                                * (colorMap.getUpperLimit() - colorMap.getLowerLimit()))));
            }
            double colorLimit = colorMap.getLowerLimit();
            // The gradient runs from mid-height up to the top in pixel coordinates. REFLECT
            // mirrors it below the middle, so both halves of the waveform match.
            LinearGradient gradient = new LinearGradient(0.0, canvasHeight / 2.0, 0.0, 0.0,
                    false, CycleMethod.REFLECT, stops);
            gc.setStroke(gradient);
            gc.setLineWidth(2.0);
            gc.beginPath();
            int i = 0;
            int NUM_PLOTTED = 0;
            double numSamples = window.getNumSamples();
            if (envelopePoints > 0) {
                ObservableList<Data<Long, Float>> displayData = getData();
                // Include a point before and after so that the curve is not cut off at the edge of the screen
                int startIndex = Math.max(0, (int) (visibleExtent.getStart() / numSamples * displayData.size()) - 1);
                int endIndex = Math.min(displayData.size(), (int) ((visibleExtent.getEnd() / numSamples
                        * displayData.size()) + 1));
                for (i = startIndex; i < endIndex; i++) {
                    Data<Long, Float> datum = displayData.get(i);
                    // Pixel distance from the peak down to the zero line. Doubling it as the rect
                    // height gives a bar that runs from +peak to -peak.
                    double negativeYDelta = yAxis.getDisplayPosition(0.0f)
                            - yAxis.getDisplayPosition(datum.getY());
                    gc.strokeRect(xAxis.getDisplayPosition(datum.getX()),
                            yAxis.getDisplayPosition(datum.getY()), 1.0, negativeYDelta * 2.0);
                }
                NUM_PLOTTED = i;
            } else {
                System.out.println("canvas: " + canvasWidth + "  extent: " + visibleExtent.getSpan());
                // Dots are drawn only when each sample gets more than 10 pixels of canvas width.
                boolean drawDots = ((canvasWidth / visibleExtent.getSpan()) > 10.0);
                final ObservableFloatArray sampleData = window.getSampleData();
                int startIndex = Math.max(0, (int) visibleExtent.getStart());
                int endIndex = Math.min((int) numSamples, (int) visibleExtent.getEnd());
                for (i = startIndex; i < endIndex; i++) {
                    float sampleValue = sampleData.get(i);
                    // Equals i * 1e9 / rate, computed in doubles. For example, i = 480 at 48000 Hz
                    // gives 1e7 ns.
                    long approxNanos = (long) (i * 1E6 / (window.getSampleRate() / 1E3));
                    gc.lineTo(xAxis.getDisplayPosition(approxNanos),
                            yAxis.getDisplayPosition(sampleValue));
                    if (drawDots) {
                        // The dot is stroked right away in gray. The gradient is then restored
                        // because the path built by lineTo is stroked later with the current
                        // stroke.
                        gc.setStroke(Color.GRAY);
                        gc.strokeOval(xAxis.getDisplayPosition(approxNanos) - SYMBOL_SIZE / 2.0, yAxis.getDisplayPosition(
                                sampleValue) - SYMBOL_SIZE / 2.0, SYMBOL_SIZE, SYMBOL_SIZE);
                        gc.setStroke(gradient);
                    }
                }
                NUM_PLOTTED = i;
            }
            // Strokes the lineTo path in the raw branch; the envelope branch already drew its
            // rects directly.
            gc.stroke();
            gc.closePath();
        }
    }

    /** @return the node of this chart, to place in a signal pane */
    public BaseChart getCanvasChartPane() {
        return getChart();
    }

    @Override
    public BaseChart getChart() {
        return this;
    }

    @Override
    public void setXAxisVisible(boolean visible) {
        if (!visible) {
            // A hidden axis keeps a 5-pixel band and loses its label and ticks instead of
            // vanishing.
            xAxis.setMinHeight(5);
            xAxis.setMaxHeight(5);
            xAxis.setPrefHeight(5);
            xAxis.setLabel(null);
        } else {
            xAxis.setMinHeight(30);
            xAxis.setMaxHeight(30);
            xAxis.setPrefHeight(30);
            xAxis.setLabel(X_UNITS);
        }
        xAxis.setTickMarkVisible(visible);
        xAxis.setTickLabelsVisible(visible);
    }

    @Override
    public void setYAxisVisible(boolean visible) {
        if (!visible) {
            yAxis.setMinWidth(5);
            yAxis.setMaxWidth(5);
            yAxis.setPrefWidth(5);
            yAxis.setLabel(null);
        } else {
            // Restores the 60-pixel width set in the constructor and the label captured from the
            // axis there.
            yAxis.setMinWidth(60);
            yAxis.setMaxWidth(60);
            yAxis.setPrefWidth(60);
            yAxis.setLabel(yAxisLabel);
        }
        yAxis.setTickMarkVisible(visible);
        yAxis.setMinorTickVisible(visible);
        yAxis.setTickLabelsVisible(visible);
    }


    @Override
    public void setPlaybackBarPositionProperty(ReadOnlyObjectProperty<Long> microseconds) {
        microseconds.addListener(((observable, oldValue, newValue) -> {
            // New values are microseconds. At 48000 Hz, 500000 µs gives nanoTime 5e8 and
            // sampleIndex 24000.
            long newMicroTime = newValue;
            long nanoTime = (long) (newMicroTime * 1E3);
            long sampleIndex = (long) (newMicroTime * (window.getSampleRate() / 1E6));
            // Scrolling keeps the current span and centers it on the playback sample. At time zero
            // it starts at the left edge instead, so no negative start arises there. The span is
            // unchanged, so no re-enveloping happens.
            if (window.getScrollingPlayback()) {
                long step = this.visibleExtent.getSpan();
                if (nanoTime == 0) {
                    this.visibleExtent.setStart(sampleIndex);
                    this.visibleExtent.setEnd(sampleIndex + step);
                } else {
                    this.visibleExtent.setStart(sampleIndex - (step / 2));
                    this.visibleExtent.setEnd(sampleIndex + (step / 2));
                }
                this.xAxis.setLowerBound(Math.round(this.visibleExtent.getStart() * 1_000_000_000L / this.window.getSampleRate()));
                this.xAxis.setUpperBound(Math.round((this.visibleExtent.getEnd() - 1) * 1_000_000_000L / this.window.getSampleRate()));
            }
            // The bar is placed 2 pixels left of the playback time's x position.
            this.getPlaybackBar().setX(this.xAxis.getDisplayPosition(nanoTime) - 2.0);
        }));
    }


    @Override
    public BooleanProperty getPlaybackBarVisibleProperty() {
        return getPlaybackBar().visibleProperty();
    }

    @Override
    public void setPlaybackBarVisible(boolean visible) {
        this.getPlaybackBar().setVisible(visible);
    }

    @Override
    public String getViewName() {
        return "Waveform";
    }

    @Override
    public void updateReferenceTime(Instant instant) {
        // Only the axis reference changes; stored points keep their nanosecond offsets, so no
        // re-enveloping is needed.
        xAxis.setReference(instant);
    }

    @Override
    protected void onLayoutChartChildren() {
        // Every layout pass clears and redraws the whole canvas.
        updateImageOnCanvas();
    }

    @Override
    public void setPlaybackBarColor(Color color) {
        getPlaybackBar().setFill(color);
    }

    /**
     * An immutable x/y pair. It is an inner class, so each instance is tied to a WaveChart, and
     * envelopeData creates them inside this chart.
     */
    public class Data<X, Y> {

        private final X xVal;
        private final Y yVal;

        public Data(X xVal, Y yVal) {
            this.xVal = xVal;
            this.yVal = yVal;
        }

        public X getX() {
            return xVal;
        }

        public Y getY() {
            return yVal;
        }
    }

}
