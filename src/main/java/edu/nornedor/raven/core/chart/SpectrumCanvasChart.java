package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.view.SignalChartWindow;

import javafx.geometry.Insets;
import javafx.scene.chart.Axis;
import javafx.scene.layout.BorderPane;

/**
 * <p>
 * This class serves as a superclass for all canvas charts which represent time frequency
 * information.
 * Because all Spectrum Charts need a ColorMap and ColorBar, this class provides a "Group" which
 * contains a BaseChart as the work area.
 * </p>
 *
 * @param <T> the type of the chart data
 */
public abstract class SpectrumCanvasChart<T> extends SelectionCanvasChart<Long, Number, T>
    implements SignalChart<Long, Number> {

  /**
   * The chart is placed in the centre of this pane in the constructor, so callers show
   * getCanvasChartPane() rather than the chart itself.
   */
  private final BorderPane canvasChartPane = new BorderPane();
  final ColorBar colorBar;
  InterpolatedColorMap colorMap = SignalChartWindow.defaultColorMap;

  public SpectrumCanvasChart(InstantAxis instantAxis,
      Axis<Number> valueAxis,
      SelectionRegion.AxisType selectionAxisType) {
    super(instantAxis, valueAxis, selectionAxisType);
    canvasChartPane.setCenter(this);

    // setup color bar
    colorBar = new ColorBar(colorMap);
    // The margins are top 10, right 10, bottom 30 and left 2 pixels around the color bar.
    BorderPane.setMargin(colorBar, new Insets(10, 10, 30, 2));
    setColorBarVisible(true);
  }

  /**
   * Hiding also empties the right slot of the pane, so the chart can take the freed width instead
   * of leaving a blank strip.
   */
  public void setColorBarVisible(boolean visible) {
    colorBar.setVisible(visible);
    if (visible) {
      canvasChartPane.setRight(colorBar);
    } else {
      canvasChartPane.setRight(null);
    }
  }

  public boolean isColorBarVisible() {
    return colorBar.isVisible();
  }

  @Override
  public final void setColorMap(InterpolatedColorMap colorMap) {
    // The field and the bar change together, so the drawn spectrum and its legend always use the
    // same map. The layout request triggers the redraw.
    this.colorMap = colorMap;
    colorBar.setColorMap(colorMap);
    requestChartLayout();
  }

  public BorderPane getCanvasChartPane() {
    return canvasChartPane;
  }
}
