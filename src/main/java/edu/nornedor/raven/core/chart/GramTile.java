/*
 * Draws one gallery tile: a spectrogram of the parent window's samples over a padded time and
 * frequency window around one event, with the padding dimmed. Setting the extents stores that
 * window in startTime, endTime, minFreq and maxFreq. computeGram then runs a GramTask on the
 * calling thread and keeps its frames. The inner chart reads those outer fields and frames when it
 * repaints during layout. A colour map change only repaints, while a gram parameter change
 * recomputes the frames.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.prefs.Preference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.gram.GramTask;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableFloatArray;
import javafx.geometry.Pos;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import lombok.Getter;

/**
 * One tile of the Review Gallery: the spectrogram of one event with some padding around it, computed from
 * the sample data of the parent window with the given gram parameters and colour map. A click activates the
 * event (Shortcut+click adds it to the multi-selection).
 */
public class GramTile extends StackPane {
    /**
     * Fraction of the event's size added on each side; a 2 s event is shown over 2 × 1.5 = 3 s,
     * that is 0.5 s before and 0.5 s after.
     */
    private static final double PADDING = 0.25;
    private final SignalChartWindow parent;
    private final EventDefinition def;
    private final ObjectProperty<InterpolatedColorMap> colorMap;
    private final ObjectProperty<GramParameters> gramParams;
    @Getter private final TileChart chart = new TileChart();
    private final Label label = new Label();
    @Getter private boolean selected;
    /**
     * Shown time window in nanoseconds, set by setExtents and read by computeGram.
     */
    private long startTime, endTime;
    /**
     * Shown frequency range in Hz, clamped to 0 and half the sample rate; the y axis shows it in
     * kHz.
     */
    private double minFreq, maxFreq;
    /**
     * Spectrogram frames, one buffer of bins per time step, replaced by each computeGram and
     * painted left to right.
     */
    private List<FloatBuffer> frames = new ArrayList<>();

    public GramTile(SignalChartWindow parent, EventDefinition def, ObjectProperty<InterpolatedColorMap> colorMap,
                    ObjectProperty<GramParameters> gramParams) {
        this.parent = parent;
        this.def = def;
        this.colorMap = colorMap;
        this.gramParams = gramParams;
        setPrefSize(260, 180);
        label.setStyle("-fx-background-color: rgba(255,255,255,0.8); -fx-padding: 1 4 1 4;");
        label.setMouseTransparent(true);
        StackPane.setAlignment(label, Pos.TOP_RIGHT);
        getChildren().addAll(chart, label);
        setLabel(String.valueOf(def.getIdNum()));
        chart.setBorderStyle(BaseChart.SelectBorderStyle.NOT_SELECTED);
        chart.setOnMousePressed(e -> {
            // Multi-select mode is set before activation so that Shortcut+click adds the event to
            // the multi-selection.
            parent.getSelectionManager().setMultiSelectMode(e.isShortcutDown());
            parent.getSelectionManager().activateSelection(def);
            e.consume(); // the gallery keeps the keyboard focus it takes for the tile keys
        });
        colorMap.addListener(o -> chart.requestChartLayout()); // the canvas is drawn again in the chart layout
        gramParams.addListener(o -> computeGram());
        buildExtents(def);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        chart.setBorderStyle(selected ? BaseChart.SelectBorderStyle.SELECTED_TILE_BORDER
                : BaseChart.SelectBorderStyle.NOT_SELECTED);
    }

    public void clearSelection() {
        setSelected(false);
    }

    /** Shows the event with padding around it, and all of its frequency range. */
    public void buildExtents(EventDefinition eventDef) {
        double duration = eventDef.getMaxTime() - eventDef.getMinTime();
        double freqRange = eventDef.getMaxFreq() - eventDef.getMinFreq();
        setExtents(eventDef, duration * (1 + 2 * PADDING), freqRange * (1 + 2 * PADDING));
    }

    /** Shows the event centred in the given duration (ns) and frequency range (Hz), as its neighbours of like size. */
    public void rescaleExtents(EventDefinition eventDef, double duration, double freqRange) {
        // Taking the larger of the given size and the event's own size keeps the whole event
        // inside the tile.
        setExtents(eventDef, Math.max(duration, eventDef.getMaxTime() - eventDef.getMinTime()) * (1 + 2 * PADDING),
                Math.max(freqRange, eventDef.getMaxFreq() - eventDef.getMinFreq()) * (1 + 2 * PADDING));
    }

    private void setExtents(EventDefinition eventDef, double duration, double freqRange) {
        double midTime = (eventDef.getMinTime() + eventDef.getMaxTime()) / 2.0;
        double midFreq = (eventDef.getMinFreq() + eventDef.getMaxFreq()) / 2.0;
        // The start is clamped at 0 for events nearer the signal start than half the window; the
        // end is bounded later by the sample count in computeGram.
        startTime = Math.max(0, (long) (midTime - duration / 2));
        endTime = (long) (midTime + duration / 2);
        minFreq = Math.max(0, midFreq - freqRange / 2);
        // Example: an event from 1000 to 3000 Hz pads to a 3000 Hz range around 2000 Hz, so 500 to
        // 3500 Hz, shown on the axis as 0.5 to 3.5 kHz.
        maxFreq = Math.min(parent.getSampleRate() / 2, midFreq + freqRange / 2);
        chart.xAxis.setLowerBound(startTime / 1e9);
        chart.xAxis.setUpperBound(endTime / 1e9);
        chart.yAxis.setLowerBound(minFreq / 1000);
        chart.yAxis.setUpperBound(maxFreq / 1000);
        computeGram();
    }

    private void computeGram() {
        ObservableFloatArray samples = parent.getSampleData();
        // Falls back to default parameters when none are set; with no samples loaded, the old
        // frames are kept and nothing is redrawn.
        GramParameters params = gramParams.get() == null ? new GramParameters() : gramParams.get();
        if (samples == null || samples.size() == 0) return;
        int hop = params.getHopSize();
        long startSample = Math.min(samples.size() - 1, parent.nanosecondsToSamples(startTime));
        long endSample = Math.min(samples.size(), parent.nanosecondsToSamples(endTime));
        int startFrame = (int) (startSample / hop);
        // Example: hop 256, window 512 and samples 1024 to 4096 give startFrame 4 and endFrame
        // (3584 / 256) + 1 = 15. The floor of startFrame + 1 keeps at least one frame for events
        // shorter than a window.
        int endFrame = Math.max(startFrame + 1, (int) ((endSample - params.getWindowSize()) / hop) + 1);
        GramTask task = new GramTask(samples, startFrame, endFrame, params, (float) parent.getSampleRate());
        // run executes the task on the calling thread, so the frames are complete when they are
        // copied into a new list below.
        task.run();
        frames = new ArrayList<>(task.getDataQueue());
        chart.requestChartLayout();
    }

    private double paddingOpacity() {
        Preference<?> p = Application.getPreferenceManager().getPreference("tilePaddingOpacity");
        // The preference holds a percentage, so 40 gives opacity 0.4; without it, the padding is
        // dimmed at 0.5.
        return p == null || p.getValue() == null ? 0.5 : ((Number) p.getValue()).doubleValue() / 100.0;
    }

    /** The chart of a tile: time (s) and frequency (kHz) axes and the spectrogram drawn on a canvas. */
    public class TileChart extends BaseCanvasChart<Number, Number, List<FloatBuffer>> {
        final NumberAxis xAxis;
        final NumberAxis yAxis;
        private final ObjectProperty<List<FloatBuffer>> data = new SimpleObjectProperty<>();

        TileChart() {
            this(new NumberAxis(), new NumberAxis());
        }

        private TileChart(NumberAxis xAxis, NumberAxis yAxis) {
            super(xAxis, yAxis);
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            xAxis.setAutoRanging(false);
            yAxis.setAutoRanging(false);
            xAxis.setTickLabelsVisible(false);
            yAxis.setTickLabelsVisible(false);
            setAnimated(false);
            setHorizontalGridLinesVisible(false);
            setVerticalGridLinesVisible(false);
        }

        @Override
        public SelectionRegion getSelectionArea() {
            return null;
        }

        @Override
        public List<FloatBuffer> getData() {
            return frames;
        }

        @Override
        protected void setData(List<FloatBuffer> data) {
            frames = data;
        }

        @Override
        public ObjectProperty<List<FloatBuffer>> dataProperty() {
            return data;
        }

        @Override
        protected void layoutPlotChildren() {
        }

        @Override
        protected void onLayoutChartChildren() {
            var gc = getGraphicsContext();
            double w = getCanvasWidth(), h = getCanvasHeight();
            gc.setFill(Color.BLACK);
            // The black fill is what shows when there are no frames or no colour map.
            gc.fillRect(0, 0, w, h);
            InterpolatedColorMap cmap = colorMap.get();
            if (frames.isEmpty() || cmap == null || w < 1 || h < 1) return;
            int bins = frames.get(0).capacity();
            // Bins span 0 to half the sample rate; for example, 48000 Hz with 513 bins gives 24000
            // / 512 = 46.875 Hz per bin.
            double binHz = parent.getSampleRate() / 2 / (bins - 1);
            // Rounding the low bin down and the high bin up covers the whole shown range; the high
            // bin is clamped to the last one.
            int lowBin = (int) (minFreq / binHz), highBin = Math.min(bins - 1, (int) Math.ceil(maxFreq / binHz));
            double fw = w / frames.size(), bh = h / Math.max(1, highBin - lowBin + 1);
            for (int f = 0; f < frames.size(); ++f) {
                for (int b = lowBin; b <= highBin; ++b) {
                    gc.setFill(cmap.getColor(frames.get(f).get(b)));
                    // Bins are drawn upward from the bottom, and the extra pixel in width and
                    // height closes the gaps between neighbouring cells.
                    gc.fillRect(f * fw, h - (b - lowBin + 1) * bh, fw + 1, bh + 1);
                }
            }
            // dim the padding around the event
            double x0 = xAxis.getDisplayPosition(def.getMinTime() / 1e9), x1 = xAxis.getDisplayPosition(def.getMaxTime() / 1e9);
            // The higher frequency gives the smaller y, because display positions grow downward.
            double y0 = yAxis.getDisplayPosition(def.getMaxFreq() / 1000), y1 = yAxis.getDisplayPosition(def.getMinFreq() / 1000);
            gc.setFill(Color.gray(0, paddingOpacity()));
            // Four rectangles, to the left, right, above and below the event box, dim the padding
            // and leave the event itself at full colour.
            gc.fillRect(0, 0, x0, h);
            gc.fillRect(x1, 0, w - x1, h);
            gc.fillRect(x0, 0, x1 - x0, y0);
            gc.fillRect(x0, y1, x1 - x0, h - y1);
        }
    }
}
