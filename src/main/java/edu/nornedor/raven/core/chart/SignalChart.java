package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;

import java.time.Instant;

import javafx.scene.chart.Axis;

/**
 * <p>
 * All signal chart views in Raven should implement    <code>SignalChart</code>. This is not a form of
 * Polymorphism,
 * but ensures that our charts can maintain a consistent API, ease in extensibility and ease in
 * implementation.
 * </p>
 */
public interface SignalChart<X, Y> {
  /**
   * Shared axis sizes in pixels. WaveChart sets min, pref and max width to these together, so the
   * y axis keeps that width whatever its labels need.
   */
  int Y_AXIS_WIDTH = 70;
  /**
   * Used for a hidden axis: a thin strip is kept rather than zero size.
   */
  int Y_AXIS_WIDTH_HIDDEN = 5;
  int X_AXIS_HEIGHT_HIDDEN = 5;

  /**
   * This method should be called by a controller or by the {@see SignalChartWindow} to move the view
   * window being graphed.
   * @param horizontalExtent The new horizontalExtent to be displayed in this chart.
   * @param vExtent The new vertical extent to be displayed in this chart.
   */
  void updateVisibleExtent(final HorizontalExtent horizontalExtent, final VerticalExtent vExtent);

  /**
   * Signal charts need to provide access to the underlying BaseChart
   *
   * @return this SignalChart's underlying BaseChart
   */
  BaseChart getChart();

  /**
   * Alters the visibility of the x axis
   */
  void setXAxisVisible(boolean visible);

  /**
   * Alters the visibility of the y axis
   */
  void setYAxisVisible(boolean visible);

  /**
   * Returns the view name for this class.
   */
  String getViewName();

  /**
   * Returns the xAxis object for this chart
   */
  Axis<X> getXAxis();

  /**
   * Returns the yAxis object for this chart
   */
  Axis<Y> getYAxis();

  /**
   * Sets the color map used to render this chart
   */
  void setColorMap(InterpolatedColorMap colorMap);

  /**
   * Returns the color map set by setColorMap, which WaveChart samples for its stroke gradient.
   */
  InterpolatedColorMap getColorMap();

  /**
   * Update the x axis with a new reference time along its scale. This amounts to translating
   * the ticks and their labels to refer to a new reference time. The axis will then show
   * its Xaxis values in relation that time.
   */
  void updateReferenceTime(Instant referenceTime);

}
