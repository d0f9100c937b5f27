package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;

import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;

public class ChartScrollHandler extends ChartPanHandler implements EventHandler<ScrollEvent> {

  // Distance to zoom when scrolling
  private static final double ZOOM_SPEED = 0.003;

  // Speed of horizontal scrolling as a proportion of visible range.
  private static final double SCROLL_SPEED_HORIZONTAL_PERCENT = 0.0007;

  // Ensure a minimum amount of horizontal scroll every pan.
  private static final int MIN_HORIZONTAL_SCROLL_SPEED = 1;

  // Speed of vertical scrolling as a proportion of visible range.
  private static final double SCROLL_SPEED_VERTICAL_PERCENT = 0.0003;

  // Ensure a minimum amount of vertical scrolling
  protected static final double MIN_VERTICAL_SCROLL_SPEED = 0.0025;

  private boolean touchpad;

  private ChartScrollHandler(ChartDisplayWindow chartDisplayWindow) {
    super(chartDisplayWindow);
  }

  public static void installHandlers(ChartDisplayWindow chartWindow,
                                     SignalChart<Long, Number> chartTimePlot) {
    final ChartScrollHandler chartScrollHandler = new ChartScrollHandler(chartWindow);
    // SCROLL_STARTED and SCROLL_FINISHED are only sent for touch gestures, so this flag marks
    // touchpad input; wheel scrolls leave it false.
    chartTimePlot.getChart().setOnScrollStarted(e -> chartScrollHandler.touchpad = true);
    chartTimePlot.getChart().setOnScrollFinished(e -> chartScrollHandler.touchpad = false);
    chartTimePlot.getChart().setOnScroll(chartScrollHandler);
  }

  /**
   * Method perform appropriate action for user scrolling mouse or touchpad gesture.
   *
   * @param event Scroll event to be handled.
   */
  @Override
  public void handle(ScrollEvent event) {
    event.consume();
    double deltaX;
    double deltaY;
    // Inertia events arrive after SCROLL_FINISHED has cleared the flag, so they are checked
    // separately to stay on the touchpad path.
    if (touchpad || event.isInertia()) {
      // Scroll was with trackpad
      deltaX = event.getDeltaX();
      deltaY = event.getDeltaY();
      // Only the dominant axis is kept, so a diagonal swipe pans or zooms along one axis only.
      if (Math.abs(deltaX) > Math.abs(deltaY)) {
        deltaY = 0;
      } else {
        deltaX = 0;
      }
    } else {
      // If scrolling was done with a scrollwheel
      deltaX = event.getDeltaY();
      deltaY = event.getDeltaX();
    }
    handleScroll(deltaX, deltaY, event.isShortcutDown());
  }

  private void handleScroll(double deltaX, double deltaY, boolean isShortcutDown) {
    // At least 1 sample per delta unit. For example, span 10000 gives 7 per unit and deltaX 40
    // gives 280; span 1000 falls back to 1 per unit, giving 40. The int cast truncates.
    final int horizontalUnit = (int) Math.abs( deltaX
      *  Math.max( MIN_HORIZONTAL_SCROLL_SPEED,
              SCROLL_SPEED_HORIZONTAL_PERCENT
                * chartWindow.getVisibleSampleExtent().getSpan())
    );

    final double verticalUnit = Math.abs( deltaY
    *  Math.max( MIN_VERTICAL_SCROLL_SPEED,
            SCROLL_SPEED_VERTICAL_PERCENT
              * chartWindow.getVisibleVerticalExtent().getSpan())
    );

    if (isShortcutDown) {
      // vertical zoom
      chartWindow.zoomY(1 + (deltaY * ZOOM_SPEED));
      // horizontal zoom
      chartWindow.zoomX(1 + (deltaX * ZOOM_SPEED));
    } else {
      panHorizontal(deltaX, horizontalUnit);
      panVertical(deltaY, verticalUnit);
      // Only the pan path refreshes the visible range here.
      chartWindow.updateVisibleRange();
    }
  }
}
