/*
 * Keeps a visible window over a signal, a horizontal extent in samples and a vertical extent in
 * the -1..1 amplitude range, and moves it in response to zoom, paging, panning, selection zoom and
 * scrollbar input. Each programmatic operation computes a new start/end or low/high, writes it to
 * the extents, syncs the matching scrollbar and calls updateVisibleRange, which subclasses
 * implement. Scrollbar listeners work the other way, rewriting the extents from the scroll value
 * unless ignoreSbChange is raised. The last mouse location, set from outside, picks the anchor
 * point for zooming, and the scrollbars get their listeners and bindings only when setUpScrollbars
 * is called.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.FrequencyAxis;
import edu.nornedor.raven.core.chart.HorizontalExtent;
import edu.nornedor.raven.core.chart.SelectionManager;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.SignalWindow;
import edu.nornedor.raven.core.chart.VerticalExtent;

import java.time.Duration;
import java.util.ArrayList;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.control.ScrollBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChartDisplayWindow extends SignalWindow {

  /**
   * Smallest zoom factor accepted; zoomX and zoomY raise smaller values to 0.001 so a zero or
   * negative scale never divides by zero or flips the extent.
   */
  protected static final double SCALE_LIMIT_LOW = 1.0e-3;
  protected final HorizontalExtent visibleSampleExtent;
  protected final VerticalExtent visibleVerticalExtent;
  private final SelectionManager selectionManager;
  /**
   * Raised by setHorizontalScrollPosition and setVerticalScrollPosition around their setValue
   * calls so the scrollbar listeners skip the change instead of feeding it back into the extents.
   */
  private boolean ignoreSbChange = false;
  private final ScrollBar hsb;
  private final ScrollBar vsb;
  protected boolean isPanMode = false;
  private final ArrayList<SignalChart<Long, Number>> signalCharts;
  /**
   * Span at or below which zoomX stops zooming in, and the grid that zoomX snaps new start and end
   * samples to.
   */
  protected static final int MIN_SAMPLES_ZOOM = 50;

  public static final double MAX_AMPLITUDE_VALUE = 1.0;
  public static final double MIN_AMPLITUDE_VALUE = -1.0;

  protected double minVisibleFrequency = 50.0;
 
  /**
   * Scene coordinates of the pointer; while null, or outside every chart's selection area, zooming
   * anchors on the center.
   */
  private Point2D mouseLocation;

  private static final Logger LOG =
      LoggerFactory.getLogger(ChartDisplayWindow.class);

  protected ChartDisplayWindow() {
    this.visibleSampleExtent = new HorizontalExtent();
    this.visibleVerticalExtent = new VerticalExtent();
    signalCharts = new ArrayList<>(1);
    selectionManager = new SelectionManager(this);

    hsb = new ScrollBar();
    vsb = new ScrollBar();
  }

  public abstract void updateVisibleRange();

  public final HorizontalExtent getVisibleSampleExtent() {
    return visibleSampleExtent;
  }

  public final VerticalExtent getVisibleVerticalExtent() {
    return visibleVerticalExtent;
  }

  /**
   * zoom in, that is apply a scale greater than 1.0 to zooming or zoom out, apply a scale lower
   * than 1.0
   *
   * @param scale the zoom factor
   */
  public void zoomX(double scale) {

    // A scale above 1.0 zooms in and a scale below 1.0 zooms out; 1.0 passes both sanity checks
    // and recomputes the same extent, snapped to the grid.
    if (scale < 1.0 * SCALE_LIMIT_LOW) {
      scale = 1.0 * SCALE_LIMIT_LOW;
    }

    // SOME SANITY CHECK FOR X AXIS
    if (scale > 1.0) {
      if (visibleSampleExtent.getSpan() <= MIN_SAMPLES_ZOOM) {
        return;
      }
    } else if (scale < 1.0) {
      if (visibleSampleExtent.getSpan() >= getMaxVisibleSamples()) {
        return;
      }
    }
    // Fraction of the plot width where the anchor sits, 0 at the left and 1 at the right. The
    // labeled break leaves the whole if block at the first chart whose selection area contains the
    // pointer.
    double mousePosition = 0.5;
    outerloop:
    if (mouseLocation != null) {
      for (SignalChart signalChart : getSignalCharts()) {
        if (signalChart.getChart().getSelectionArea().contains(
            signalChart.getChart().getSelectionArea().sceneToLocal(mouseLocation.getX(),
                mouseLocation.getY()))) {
          mousePosition = signalChart.getChart().getSelectionArea()
              .sceneToLocal(mouseLocation.getX(), mouseLocation.getY()).getX()
              / signalChart.getXAxis().getWidth();
          break outerloop;
        }
      }
    }

    // The anchor sample stays fixed while each side of it is divided by scale. Example: start
    // 1000, span 1000, position 0.25, scale 2 gives anchor 1250, newS 1250-125=1125, newE
    // 1250+375=1625.
    long mouseClickSample
        = visibleSampleExtent.getStart() + (long) (visibleSampleExtent.getSpan() * mousePosition);
    long newS
        = (long) (mouseClickSample - visibleSampleExtent.getSpan() * mousePosition / scale);
    long newE =
        (long) (mouseClickSample + visibleSampleExtent.getSpan() * (1.0 - mousePosition) / scale);

    // MAKE SURE IT IS A MULTIPLE OF MIN_SAMPLES_ZOOM SAMPLES.
    newS = (newS / MIN_SAMPLES_ZOOM) * MIN_SAMPLES_ZOOM;
    // Together with the line above, truncates both ends to a multiple of MIN_SAMPLES_ZOOM (toward
    // zero for negatives), so 1125 becomes 1100 and 1625 becomes 1600.
    newE = (newE / MIN_SAMPLES_ZOOM) * MIN_SAMPLES_ZOOM;

    // When the new span is too wide, it is recentered on its midpoint with a span of
    // getMaxVisibleSamples, rounded down to an even count.
    if (newE - newS > getMaxVisibleSamples()) {
      long middle = newS + (newE - newS) / 2;
      newS = middle - getMaxVisibleSamples() / 2;
      newE = middle + getMaxVisibleSamples() / 2;
    }
    // Equal ends mean the span collapsed to zero after snapping, so the view is left alone. Start
    // and end are clamped separately, so near an edge the span comes out shorter than computed.
    if (newE != newS) {
      visibleSampleExtent.setStart(Math.max(newS, 0));
      visibleSampleExtent.setEnd(Math.min(newE, getSignalSource().getExtentComposite().getSpan()));
      setHorizontalScrollPosition(visibleSampleExtent.getCenter());
      updateVisibleRange();
    }
  }

  abstract protected long getMaxVisibleSamples();

  /**
   * Same anchored zoom as zoomX but on the amplitude axis, without grid snapping or a zoom-out
   * limit; the result is clamped to MIN_AMPLITUDE_VALUE..MAX_AMPLITUDE_VALUE.
   */
  public void zoomY(double scale) {
    if (scale < 1.0 * SCALE_LIMIT_LOW) {
      scale = 1.0 * SCALE_LIMIT_LOW;
    }

    // SOME SANITY CHECK FOR Y AXIS
    if (scale > 1.0) {
      // Estimates the visible band in Hz as half the span times the Nyquist rate; at a 8000 Hz
      // sample rate a span of 0.01 gives 0.005*4000=20, below 50, so zooming in is refused.
      if ((visibleVerticalExtent.getSpan() / 2) * getSignalSource().getSignalFormat()
          .getSampleRate() / 2.0 < minVisibleFrequency) {
        return;
      }
    }

    double mousePosition = 0.5;
    outerloop:
    if (mouseLocation != null) {
      for (SignalChart signalChart : getSignalCharts()) {
        if (signalChart.getChart().getSelectionArea().contains(
            signalChart.getChart().getSelectionArea().sceneToLocal(mouseLocation.getX(),
                mouseLocation.getY()))) {
          mousePosition = signalChart.getChart().getSelectionArea()
              .sceneToLocal(mouseLocation.getX(), mouseLocation.getY()).getY()
              / signalChart.getYAxis().getHeight();
          break outerloop;
        }
      }
    }

    // The vertical fraction is measured from the top, so the anchor value counts down from
    // getHigh. Example: low -1, high 1, fraction 0.25, scale 2 gives t 0.5, newL 0.5-0.75=-0.25,
    // newH 0.5+0.25=0.75.
    double t = visibleVerticalExtent.getHigh() - visibleVerticalExtent.getSpan() * mousePosition;
    double newL = t - (visibleVerticalExtent.getSpan() * (1.0 - mousePosition) / scale);
    double newH = t + (visibleVerticalExtent.getSpan() * mousePosition / scale);

    if (newH != newL) {
      visibleVerticalExtent.setLow(Math.max(newL, MIN_AMPLITUDE_VALUE));
      visibleVerticalExtent.setHigh(Math.min(newH, MAX_AMPLITUDE_VALUE));
      setVerticalScrollPosition(visibleVerticalExtent.getCenter());
      updateVisibleRange();
    }
  }

  /**
   * A null selection is logged here and again in setVisibleExtentToSelection, which then returns
   * without changing the view.
   */
  public void zoomToSelection(EventDefinition eventDefinition) {
    if (null == eventDefinition) {
      LOG.info("Can't zoom to selection, selection is null");
    }

    setVisibleExtentToSelection(eventDefinition);
  }

  /**
   * Starts the view at the file's start sample while keeping the current span. The offset from the
   * source's reference time in nanoseconds times sampleRate/1e9 gives samples, e.g. 2 s at 48000
   * Hz gives 96000. Only the end is capped, so the span shrinks near the composite end.
   */
  public void zoomToSignalFile(SignalFile signalFile) {
    Duration d = Duration.between(getSignalSource().getReferenceTime(),
        signalFile.getStartTime());
    long ns = (long) ((getSignalSource().getSignalFormat().getSampleRate() / 1.0e9
        * d.toNanos()));
    long p1 = ns + visibleSampleExtent.getSpan();
    if (p1 > getSignalSource().getExtentComposite().getEnd()) {
      p1 = getSignalSource().getExtentComposite().getEnd();
    }
    visibleSampleExtent.setStart(ns);
    visibleSampleExtent.setEnd(p1);
    updateVisibleRange();
    setHorizontalScrollPosition(visibleSampleExtent.getCenter());
  }

  /**
   * percent is the overlap kept between old and new pages, clamped to 0..100: 0 advances a full
   * page, 100 does not move. Example: view 0..1000 with 10 gives 900..1900.
   */
  public void pageForward(double percent) {
    if (percent < 0) {
      percent = 0;
    }
    if (percent > 100) {
      percent = 100;
    }
    long secondToLastPage = getSignalSource().getExtentComposite().getEnd();
    LOG.debug("about to pageForward, current end, extentComposite.end: {}; {}",
        visibleSampleExtent.getEnd(), secondToLastPage);
    long span = visibleSampleExtent.getSpan();
    long newS = visibleSampleExtent.getEnd() - (long) (span * percent / 100.0);
    long newE = newS + span;

    // Once the page would pass the composite end, the view is pinned to the last full span ending
    // there.
    if (newS >= secondToLastPage || newE > secondToLastPage) {
      LOG.debug("newStart, newEnd, extentComposite.end: {}; {}; {}", newS, newE,
          secondToLastPage);
      newE = getSignalSource().getExtentComposite().getEnd();
      newS = newE - span;
    }
    visibleSampleExtent.setStart(newS);
    visibleSampleExtent.setEnd(newE);
    updateVisibleRange();
    setHorizontalScrollPosition(visibleSampleExtent.getCenter());
  }

  /**
   * Mirror of pageForward: the new end is placed percent of a span past the old start, and the
   * page is pinned to the composite start when it would begin before it.
   */
  public void pageBackward(double percent) {
    if (percent < 0) {
      percent = 0;
    }
    if (percent > 100) {
      percent = 100;
    }
    long span = visibleSampleExtent.getSpan();
    long newE = visibleSampleExtent.getStart() + (long) (span * percent / 100.0);
    long newS = newE - span;

    if (newS < getSignalSource().getExtentComposite().getStart()) {
      newS = getSignalSource().getExtentComposite().getStart();
      newE = newS + span;
    }
    visibleSampleExtent.setStart(newS);
    visibleSampleExtent.setEnd(newE);
    updateVisibleRange();
    setHorizontalScrollPosition(visibleSampleExtent.getCenter());
  }

  /**
   * Sets both axes from an event: times become samples through the selection manager, and
   * frequencies become -1..1 values through the y axis of the last chart, which must be a
   * FrequencyAxis.
   */
  protected void setVisibleExtentToSelection(EventDefinition eventDefinition) {

    // IF THE SIGNAL DOESN'T HAVE A SELECTED ITEM DO NOT ADJUST THE EXTENT
    if (null == eventDefinition) {
      LOG.info("Can't set visible extent to selection.  Selection is null");
      return;
    }

    // SET BOTH X AND Y AXES
    float nyquist = getSignalSource().getSignalFormat().getSampleRate() / 2.0f;

    long pixelStart = convertSelectionTimeToSamples(eventDefinition.getMinTime());
    long pixelEnd = convertSelectionTimeToSamples(eventDefinition.getMaxTime());

    FrequencyAxis fAxis = (FrequencyAxis) getSignalCharts()
        .get(getSignalCharts().size() - 1).getYAxis();
    double newAmplitudeHigh
        = fAxis.convertFreqToScale(eventDefinition.getMaxFreq(), -1.0, 1.0, nyquist);
    double newAmplitudeLow
        = fAxis.convertFreqToScale(eventDefinition.getMinFreq(), -1.0, 1.0, nyquist);

    LOG.info("setting high F {} to {}",
        eventDefinition.getMaxFreq(), newAmplitudeHigh);
    LOG.info("setting low F {} to {}",
        eventDefinition.getMinFreqProperty(), newAmplitudeLow);

    visibleVerticalExtent.setHigh(newAmplitudeHigh);
    visibleVerticalExtent.setLow(newAmplitudeLow);

    // CHECK IF WE HAVE THE TOO WIDE SELECTION AND THEN NEED TO LIMIT THE SELECTION
    if (pixelEnd - pixelStart > getMaxVisibleSamples()) {
      long middle = pixelStart + (pixelEnd - pixelStart) / 2;
      pixelStart = middle - getMaxVisibleSamples() / 2L;
      pixelEnd = middle + getMaxVisibleSamples() / 2L;
    }
    visibleSampleExtent.setStart(pixelStart);
    visibleSampleExtent.setEnd(pixelEnd);
    setHorizontalScrollPosition(visibleSampleExtent.getCenter());
    LOG.debug("SetVerticalScrollPosition zoomToSelection:{}",
        visibleVerticalExtent.getCenter());
    setVerticalScrollPosition(visibleVerticalExtent.getCenter());
    updateVisibleRange();
  }

  /**
   * JavaFX property listeners run synchronously inside setValue, so the listener sees the flag
   * raised and returns.
   */
  public final void setHorizontalScrollPosition(double pos) {
    ignoreSbChange = true;
    getHorizontalScrollbar().setValue(pos);
    ignoreSbChange = false;
  }

  public final void setVerticalScrollPosition(double pos) {
    ignoreSbChange = true;
    // The value is the negated center, because amplitude grows upward while the scrollbar value
    // grows downward; the listener negates it back.
    getVerticalScrollbar().setValue(pos * -1.0);
    ignoreSbChange = false;
  }

  public ScrollBar getHorizontalScrollbar() {
    return this.hsb;
  }

  public ScrollBar getVerticalScrollbar() {
    return this.vsb;
  }

  public abstract long getTotalSignalSpan();

  protected void setUpScrollbars() {
    setUpVerticalScrollbar();
    setUpHorizontalScrollBar();
  }

  private void setUpVerticalScrollbar() {
    ScrollBar vertical = vsb;
    vertical.setOrientation(Orientation.VERTICAL);
    // min is -(2-span)/2 and max is (2-span)/2, the range of centers that keep the extent inside
    // -1..1; a span of 0.5 gives -0.75..0.75. The thumb is span/2 of that range, its share of the
    // full height of 2.
    vertical.minProperty().bind(
        visibleVerticalExtent.spanProperty().negate().add(2.0).divide(2.0).negate());
    LOG.debug("vsb minProperty: {}", vertical.minProperty().get());
    vertical.maxProperty().bind(
        visibleVerticalExtent.spanProperty().negate().add(2.0).divide(2.0));
    LOG.debug("vsb maxProperty: {}", vertical.maxProperty().get());
    vertical.visibleAmountProperty()
        .bind(visibleVerticalExtent.spanProperty()
            .multiply(vertical.maxProperty().subtract(vertical.minProperty())).divide(2.0));
    LOG.debug("vsb visibleAmountProperty: {}", vertical.visibleAmountProperty().get());
    vertical.valueProperty().addListener((observable, oldValue, newValue) -> {
      double span = visibleVerticalExtent.getSpan();
      if (ignoreSbChange || span <= 0.0) {
        return;
      }
      // Converts the negated value back to a center and rebuilds low and high around it, each
      // clamped separately.
      visibleVerticalExtent.setLow(Math.max(MIN_AMPLITUDE_VALUE, -1.0 * newValue.doubleValue() - span / 2.0));
      visibleVerticalExtent.setHigh(Math.min(MAX_AMPLITUDE_VALUE, -1.0 * newValue.doubleValue() + span / 2.0));
      updateVisibleRange();
      LOG.debug("vsb value updated to: {}", vertical.valueProperty());
    });
  }

  private void setUpHorizontalScrollBar() {
    hsb.valueProperty().addListener((observable, oldValue, newValue) -> {
      // The value is treated as the center sample; span / 2 is integer division, and the new ends
      // are clamped to 0 and getSampleSize.
      if (ignoreSbChange || getSampleSize() <= 1) {
        return;
      }
      long span = visibleSampleExtent.getSpan();
      visibleSampleExtent.setStart(Math.max((long) (newValue.doubleValue() - span / 2), 0));
      visibleSampleExtent.setEnd(Math.min((long) (newValue.doubleValue() + span / 2), getSampleSize()));
      updateVisibleRange();
    });

    // The scrollbar range is only bound when there are samples.
    if (getSampleSize() < 1) {
      return;
    }
    // Center range runs from span/2 to sampleSize-span/2; sampleSize 10000 and span 1000 give
    // 500..9500 and a thumb of 1000*9000/10000=900. getSampleSize is read once here, so later
    // changes in sample count are not reflected.
    hsb.minProperty().bind(visibleSampleExtent.spanProperty().divide(2.0));
    hsb.maxProperty().bind(visibleSampleExtent.spanProperty().divide(2.0).negate().add(getSampleSize()));
    hsb.visibleAmountProperty()
        .bind(visibleSampleExtent.spanProperty().multiply(hsb.maxProperty().subtract(hsb.minProperty())).divide(getSampleSize()));
    hsb.unitIncrementProperty().bind(visibleSampleExtent.spanProperty().multiply(0.1));
  }

  protected abstract long getSampleSize();

  /**
   * Keeps the span and centers it on the selection's midpoint, unless both selection ends are
   * already visible.
   */
  public void panVisibleExtentToSelection(EventDefinition eventDefinition) {
    // CHECK IF WE HAD NOTHING TO ZOOM TO
    if (eventDefinition == null) {
      LOG.info("Can't pan visible extent to selection.  Selection is null");
      return;
    }

    // NOTHING TO DO IF BOTH END POINTS ARE INSIDE THE VISIBLE EXTENT
    long pixelStart = convertSelectionTimeToSamples(eventDefinition.getMinTime());
    long pixelEnd = convertSelectionTimeToSamples(eventDefinition.getMaxTime());

    if (pixelStart >= visibleSampleExtent.getStart()
        && pixelStart <= visibleSampleExtent.getEnd()
        && pixelEnd >= visibleSampleExtent.getStart()
        && pixelEnd <= visibleSampleExtent.getEnd()) {
      return;
    }

    // USE THE MID POINT BETWEEN START AND END TO PAN THE SELECTION TO
    long middle = (long) ((pixelStart + pixelEnd) * 0.5);
    long span = visibleSampleExtent.getSpan();
    // Each end is clamped separately, so near the signal's edges the panned span is shorter than
    // before.
    long newStart = Math.max(0, middle - (long) (span * 0.5));
    long newEnd = Math
        .min(getSignalSource().getExtentComposite().getEnd(), middle + (long) (span * 0.5));

    visibleSampleExtent.setStart(newStart);
    visibleSampleExtent.setEnd(newEnd);
    setHorizontalScrollPosition(visibleSampleExtent.getCenter());

    updateVisibleRange();

  }

  /**
   * The continuous offset from the selection manager is taken as nanoseconds and multiplied by
   * sampleRate/1e9; 0.5 s at 44100 Hz gives 22050.
   */
  private long convertSelectionTimeToSamples(long absOffset) {
    long exactOffset = selectionManager.getContinuousOffsetForAbsoluteOffset(absOffset);
    Duration d = Duration.ofNanos(exactOffset);
    long ns = (long) ((getSignalSource().getSignalFormat().getSampleRate() / 1.0e9
        * d.toNanos()));
    return ns;
  }

  /**
   * Half the sample rate truncated to int; 0 when there is no source or format.
   */
  public int getNyquist() {
    if (getSignalSource() == null
        || getSignalSource().getSignalFormat() == null) {
      return 0;
    } else {
      return (int) (getSignalSource().getSignalFormat().getSampleRate()
          / 2.0);
    }
  }

  public double getSampleRate() {
    if (getSignalSource() == null
        || getSignalSource().getSignalFormat() == null) {
      return 0.0;
    } else {
      return getSignalSource().getSignalFormat().getSampleRate();
    }
  }

  public abstract void activateChartPane();

  public abstract void setSelectionsVisible(boolean visible);

  public boolean isPanMode() {
    return isPanMode;
  }

  public void setPanMode(boolean panMode) {
    this.isPanMode = panMode;
  }

  /**
   * Returns the live list; zooming iterates it and setVisibleExtentToSelection reads its last
   * entry.
   */
  public ArrayList<SignalChart<Long, Number>> getSignalCharts() {
    return signalCharts;
  }

  public void setMouseLocation(Point2D mouseLocation) {
    this.mouseLocation = mouseLocation;
  }

  public Point2D getMouseLocation() {
    return mouseLocation;
  }

  public SelectionManager getSelectionManager() {
    return selectionManager;
  }
}
