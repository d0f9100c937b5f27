/*
 * Draws audio as a time-domain waveform on a canvas, with a playback bar that can drag the visible
 * range along during playback. A change of visible range, signal source or scrolling playback
 * position submits envelopeData to a background executor. For spans above 30000 samples,
 * envelopeData reduces the range to per-chunk peaks and posts them to the FX thread as chart data.
 * Each layout pass then redraws the canvas from those peaks, or from individual cached samples
 * when no envelope is set. The shared envelopePoints field selects between the two drawing paths.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.data.WaveDataCache;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.nio.FloatBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This WaveChart extends the CanvasChart by providing a time domain waveform view
 * of audio.
 * The waveform is drawn onto a canvas, stroked with a gradient built from the color map.
 * Large visible ranges are reduced to an amplitude envelope in the background.
 * <p>
 * This chart provides a playback marker
 * which tracks the current recording play back head.
 * </p>
 */
public class WaveChart extends SpectrumCanvasChart<ObservableList<WaveChart.Data<Long, Float>>>
    implements PlaybackViewer {
  private static final Logger LOG = LoggerFactory.getLogger(WaveChart.class);
  /**
   * Headroom factor for the y axis: a peak of 0.5 gives bounds of ±0.575.
   */
  private static final float Y_AXIS_AUTO_SCALE = 1.15f;
  private final InstantAxis xAxis;
  private final ValueAxis<Number> yAxis;
  private final SignalChartWindow window;
  private WaveDataCache cache;
  private Point2D start;
  private final HorizontalExtent visibleExtent = new HorizontalExtent();
  private final String yAxisLabel;

  private static final String X_UNITS = null;
  /**
   * Target number of envelope points: a 480000-sample span is read in chunks of 240 samples.
   */
  private static final long MAX_DISPLAY_POINTS = 2000;
  /**
   * Visible spans up to this many samples are drawn sample by sample instead of being enveloped.
   */
  private static final long MAX_NON_ENVELOPED_DATA_SIZE = 30000;
  private static final double SYMBOL_SIZE = 10;
  private static final boolean yAxisAutoScale = true;
  /**
   * Because the work queue is unbounded, the pool stays at its single core thread and envelope
   * tasks run one after another.
   */
  private final ThreadPoolExecutor envelopePool = new ThreadPoolExecutor(1, 2,
      50L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(),
      new DaemonThreadFactory("waveChart"));

  public WaveChart(SignalChartWindow window, InstantAxis xAxis, NumberAxis yAxis) {
    super(xAxis, (Axis<Number>)yAxis, SelectionRegion.AxisType.AMPLITUDE);

    LOG.info("Creating WaveChart");
    this.window = window;
    this.xAxis = xAxis;
    this.yAxis = (ValueAxis<Number>)yAxis;
    yAxisLabel = this.yAxis.getLabel();
    this.xAxis.setAutoRanging(false);
    this.yAxis.setAutoRanging(false);
    this.yAxis.setAnimated(false);
    this.xAxis.setAnimated(false);
    this.yAxis.setMinWidth(Y_AXIS_WIDTH);
    this.yAxis.setMaxWidth(Y_AXIS_WIDTH);
    this.yAxis.setPrefWidth(Y_AXIS_WIDTH);
    this.getSelectionArea().setSignalWindow(this.window);

    // On a source change, switches to the window's cache, or to null once the source is gone, then
    // recomputes the envelope for the new data.
    this.window.signalSourceProperty().addListener((observable, oldSource, newSource) -> {
      if (newSource != null) {
        cache = window.getWaveCache();
      } else {
        cache = null;
      }
      envelopePool.submit(this::envelopeData);
    });
  }

  @Override
  public void setColorBarVisible(boolean visible) {
    super.setColorBarVisible(visible);
    // Opacity 0 keeps the color bar in the layout while it stays invisible on the waveform view.
    colorBar.setOpacity(0.0);
  }

  /**
   * Setting a new list invalidates the property, which requests a chart layout and therefore a
   * canvas redraw.
   */
  private ObjectProperty<ObservableList<Data<Long, Float>>> data = new SimpleObjectProperty<>() {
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
   * The data to display on the chart.
   */
  @Override
  public final ObservableList<Data<Long, Float>> getData() {
    // make sure we return a non null observableArrayList here so clients
    // can add listeners to be notified of changes immediately
    if (data.getValue() == null) {
      // Creates the list lazily, so callers never receive null.
      data.set(FXCollections.observableArrayList());
    }
    return data.getValue();
  }

  @Override
  protected final void setData(ObservableList<Data<Long, Float>> _data) {
    data.setValue(_data);
    requestChartLayout();
    // Listens to the new list, so later edits to it also trigger a redraw.
    data.get().addListener((ListChangeListener<Data<Long, Float>>)change -> requestChartLayout());
  }

  private long envelopePoints = 0;

  @SuppressWarnings("unchecked")
  @Override
  public void updateVisibleExtent(HorizontalExtent extent, VerticalExtent vExtent) {
    boolean isZoom = (extent.getSpan() != visibleExtent.getSpan());
    visibleExtent.setStart(extent.getStart());
    visibleExtent.setEnd(extent.getEnd());
    // Converts sample indices to the axis scale as start * 1e9 / rate: at 48000 Hz, sample 48000
    // maps to 1000000000.
    xAxis.setLowerBound(
        Math.round(visibleExtent.getStart() / window.getSampleRate() * 1000000000));
    // The end index is exclusive, so the last visible sample is end - 1.
    xAxis.setUpperBound(
        Math.round((visibleExtent.getEnd() - 1) / window.getSampleRate() * 1000000000));
    envelopePool.submit(this::envelopeData);
  }

  /**
   * Reduces large visible ranges to their per-chunk peak amplitudes and rescales the y axis.
   */
  private void envelopeData() {
    SignalSource source = window.signalSourceProperty().get();
    // With no cache or source, a short span, or a source of at most one sample, the envelope is
    // cleared. The zero envelopePoints value then makes the canvas draw raw samples.
    if (cache == null
        || visibleExtent.getSpan() <= MAX_NON_ENVELOPED_DATA_SIZE
        || source == null
        || source.getExtentComposite().getSpan() <= 1) {
      // the chart's data is shown on the FX thread: set it there
      Platform.runLater(() -> {
        envelopePoints = 0;
        setData(FXCollections.observableArrayList());
      });
      return;
    }

    // Integer division: spans under 2000 samples give 0 and skip the loop. That cannot happen
    // here, because this point is reached only for spans above 30000.
    long points = visibleExtent.getSpan() / MAX_DISPLAY_POINTS;
    ObservableList<Data<Long, Float>> dataEnvelope = FXCollections.observableArrayList();
    float max = 0;
    if (points > 0) {
      for (long i = visibleExtent.getStart(); i < visibleExtent.getEnd(); i += points) {
        float pointMax = 0;
        // A chunk is read only if it ends before the end of the source. A trailing partial chunk
        // adds no point and leaves its pointMax at 0.
        if (i + points < source.getExtentComposite().getSpan()) {
          FloatBuffer chunk = (FloatBuffer) cache.readSamples((int) points, i);

          for (int j = 0; j < points; j++) {
            float pointVal = Math.abs(chunk.get(j));
            if (pointVal > pointMax) {
              pointMax = pointVal;
            }
          }

          // The x value uses the same sample-to-axis scale as the bounds set in
          // updateVisibleExtent.
          long x = Math.round(i / window.getSampleRate() * 1000000000);

          // Peaks are floored at 1e-5, so silent chunks still get a point with a nonzero value.
          dataEnvelope.add(new Data(x, Math.max(1e-5f, pointMax)));

        }
        if (Math.abs(pointMax) > max) {
          max = Math.abs(pointMax);
        }
      }
    }
    final float peak = max;
    // Axis bounds and chart data are applied on the FX thread. The y range is symmetric around the
    // largest peak and capped at ±1: a peak of 0.9 gives 1.035, which becomes 1.0.
    Platform.runLater(() -> {
      envelopePoints = points;
      yAxis.setLowerBound(-Math.min(1.0f, peak * Y_AXIS_AUTO_SCALE));
      yAxis.setUpperBound(Math.min(1.0f, peak * Y_AXIS_AUTO_SCALE));
      setData(dataEnvelope);
    });
  }

  /**
   * Redraws the whole canvas. It strokes either a vertical bar per envelope point or a polyline
   * through each visible sample.
   */
  private void updateImageOnCanvas() throws ExecutionException, InterruptedException {

    double canvasWidth = getCanvasWidth();
    double canvasHeight = getCanvasHeight();

    GraphicsContext graphicsContext = getGraphicsContext();
    graphicsContext.clearRect(0, 0, canvasWidth, canvasHeight);
    if (window.signalSourceProperty().get() == null
        || window.signalSourceProperty().get().getExtentComposite().getSpan() <= 1) {
      return;
    }
    List<Stop> stops = new ArrayList<>();
    // Add a few of the more significant colors
    int numColorBins = colorMap.getNumColorBins();
    // Gradient colors are taken from the bins at one fifth and one half of the color map.
    stops.add(new Stop(0.0, colorMap.getBinColors()[numColorBins / 5]));
    stops.add(new Stop(1.0, colorMap.getBinColors()[numColorBins / 2]));

    // The gradient runs from mid-height to the top and is reflected, so the colors mirror around
    // the zero line.
    LinearGradient linearGradient = new LinearGradient(0, canvasHeight / 2.0, 0, 0, false,
        CycleMethod.REFLECT, stops);

    graphicsContext.setStroke(linearGradient);
    graphicsContext.setLineWidth(2);
    graphicsContext.beginPath();
    double maxSamples = window.getNumSamples();

    if (envelopePoints > 0) {
      for (Data<Long, Float> point : getData()) {
        // Height from the zero line to the peak, doubled so each bar spans from +peak down to
        // -peak.
        double renderedWaveHeight =
            yAxis.getDisplayPosition(0f) - yAxis.getDisplayPosition(point.getY());
        graphicsContext.strokeRect(xAxis.getDisplayPosition(point.getX()),
            yAxis.getDisplayPosition(point.getY()), 0.1, renderedWaveHeight * 2);
      }
    } else {
      // Circles are drawn only when each sample gets more than 10 pixels: 800 px over 50 samples
      // gives 16 px.
      final boolean drawPoints = canvasWidth / visibleExtent.getSpan() > SYMBOL_SIZE;

      int sampleIndex0 = Math.max(0, (int)visibleExtent.getStart());
      // Clamps the range to the cache's sample count, so an extent past the end of the recording
      // does not read past it.
      int sampleIndex1 = Math.min((int)maxSamples, (int)visibleExtent.getEnd());
      float maxSample = 0.f;

      for (int i = sampleIndex0; i < sampleIndex1; i++) {

        float sampleNormalizedDepth = cache.readSample(i);
        if (Math.abs(sampleNormalizedDepth) > maxSample) {
          maxSample = Math.abs(sampleNormalizedDepth);
        }
        // Equals i * 1e9 / rate, the same scale as the x axis bounds.
        long sampleTimeMicroSeconds = (long)(i * 1000000.0 / (window.getSampleRate() / 1000.));

        graphicsContext.lineTo(xAxis.getDisplayPosition(sampleTimeMicroSeconds),
            yAxis.getDisplayPosition(sampleNormalizedDepth));
        if (drawPoints) {
          // Each circle is stroked gray, and the gradient is restored before the polyline
          // continues.
          graphicsContext.setStroke(Color.GRAY);
          graphicsContext.strokeOval(xAxis.getDisplayPosition(sampleTimeMicroSeconds) - SYMBOL_SIZE/2,
              yAxis.getDisplayPosition(sampleNormalizedDepth) - SYMBOL_SIZE/2, SYMBOL_SIZE, SYMBOL_SIZE);
          graphicsContext.setStroke(linearGradient);
        }

        // The y bounds follow the largest magnitude seen so far in this pass.
        if (yAxisAutoScale) {
          yAxis.setUpperBound(maxSample * Y_AXIS_AUTO_SCALE);
          yAxis.setLowerBound(-maxSample * Y_AXIS_AUTO_SCALE);
        }
      }
    }
    // Strokes the path once it is fully built. In envelope mode the path holds no segments and
    // only the rectangles show.
    graphicsContext.stroke();
    graphicsContext.closePath();
  }

  @Override
  public BaseChart getChart() {
    return this;
  }

  /**
   * Alters the visibility of the xAxis
   */
  @Override
  public void setXAxisVisible(boolean visible) {
    if (!visible) {
      xAxis.setMinHeight(X_AXIS_HEIGHT_HIDDEN);
      xAxis.setMaxHeight(X_AXIS_HEIGHT_HIDDEN);
      xAxis.setPrefHeight(X_AXIS_HEIGHT_HIDDEN);
      xAxis.setLabel(null);
    } else {
      xAxis.setAxisType();
      xAxis.setLabel(X_UNITS);
    }

    xAxis.setTickMarkVisible(visible);
    xAxis.setTickLabelsVisible(visible);
  }

  @Override
  public void setYAxisVisible(boolean visible) {
    if (!visible) {
      yAxis.setMinWidth(Y_AXIS_WIDTH_HIDDEN);
      yAxis.setMaxWidth(Y_AXIS_WIDTH_HIDDEN);
      yAxis.setPrefWidth(Y_AXIS_WIDTH_HIDDEN);
      yAxis.setLabel(null);
    } else {
      yAxis.setMinWidth(Y_AXIS_WIDTH);
      yAxis.setMaxWidth(Y_AXIS_WIDTH);
      yAxis.setPrefWidth(Y_AXIS_WIDTH);
      yAxis.setLabel(yAxisLabel);
    }
    yAxis.setTickMarkVisible(visible);
    yAxis.setMinorTickVisible(visible);
    yAxis.setTickLabelsVisible(visible);
  }

  /**
   * Follows the given playback position property, moving the playback bar and, when scrolling
   * playback is enabled, the visible range.
   */
  @Override
  public void setPlaybackBarPositionProperty(ReadOnlyObjectProperty<Long> timeLabelProperty) {
    timeLabelProperty.addListener((observable, oldValue, newValue) -> {
      // Each new position is converted to the x-axis time scale for the bar and to a sample index
      // for the scrolled range.
      long microsecondsRelativeToRecordingStart = (long)(newValue * 1000.0);
      long samplesRelativeToRecordingStart = (long)(newValue * (window.getSampleRate() / 1000000.));

      if (window.getScrollingPlayback()) {
        long visibleSamples = visibleExtent.getSpan();
        // At position zero the range starts at the playhead. Otherwise it is centered on it: a
        // 1000-sample span at sample 5000 becomes 4500 to 5500.
        if (microsecondsRelativeToRecordingStart == 0) {
          visibleExtent.setStart(samplesRelativeToRecordingStart);
          visibleExtent.setEnd(samplesRelativeToRecordingStart + visibleSamples);
        } else {
          visibleExtent.setStart(samplesRelativeToRecordingStart - visibleSamples / 2);
          visibleExtent.setEnd(samplesRelativeToRecordingStart + visibleSamples / 2);
        }
        xAxis.setLowerBound(Math.round(
            visibleExtent.getStart() * 1000000000 / window.getSampleRate()));
        xAxis.setUpperBound(Math.round(
            (visibleExtent.getEnd() - 1) * 1000000000 / window.getSampleRate()));
        // The envelope is recomputed for the shifted range, as in updateVisibleExtent.
        envelopePool.submit(this::envelopeData);
      }

      // The bar's x is shifted 2 pixels left of the playhead's display position.
      getPlaybackBar()
          .setX(xAxis.getDisplayPosition(microsecondsRelativeToRecordingStart) - 2);
    });
  }

  @Override
  public BooleanProperty getPlaybackBarVisibleProperty() {
    return getPlaybackBar().visibleProperty();
  }

  @Override
  public void setPlaybackBarVisible(boolean visible) {
    getPlaybackBar().setVisible(visible);
  }

  /**
   * Returns the view name for this class.
   */
  @Override
  public String getViewName() {
    return SignalChartWindow.WAVEFORM_VIEW_NAME;
  }

  @Override
  public void updateReferenceTime(Instant referenceTime) {
    xAxis.setReference(referenceTime);
  }

  @Override
  protected void onLayoutChartChildren() {
    try {
      colorBar.requestLayout();
      // Each layout pass redraws the canvas. The checked exceptions declared by the redraw are
      // rethrown unchecked.
      updateImageOnCanvas();
    } catch (ExecutionException | InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Set the color of the playback position marker
   */
  @Override
  public void setPlaybackBarColor(Color color) {
    getPlaybackBar().setFill(color);
  }

  /**
   * An immutable x/y pair that holds one envelope point: its axis-scale time and its peak
   * amplitude.
   */
  public static class Data<X, Y> {

    private final X xVal;
    private final Y yVal;

    public Data(X x, Y y) {
      xVal = x;
      yVal = y;
    }

    public X getX() {
      return xVal;
    }

    public Y getY() {
      return yVal;
    }
  }

}
