package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;

import javafx.event.EventHandler;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TouchPoint;

/**
 * Pans the visible extent of a chart window when a finger is dragged over one of its charts.
 */
public class ChartTouchHandler extends ChartPanHandler implements EventHandler<TouchEvent> {

    private double lastX;
    private double lastY;

    public ChartTouchHandler(ChartDisplayWindow chartWindow) {
        super(chartWindow);
    }

    @Override
    public void handle(TouchEvent event) {
        // lastX and lastY are updated on every touch event, including the press. The first move is
        // therefore measured from where the finger went down.
        TouchPoint point = event.getTouchPoint();
        // Charts of zero size are skipped, so the divisions below never divide by zero.
        if (event.getEventType() == TouchEvent.TOUCH_MOVED && event.getSource() instanceof javafx.scene.layout.Region chart
                && chart.getWidth() > 0 && chart.getHeight() > 0) {
            double dx = point.getX() - lastX;
            double dy = point.getY() - lastY;
            // one chart width of drag moves the signal by one visible span
            long samples = (long) Math.abs(dx / chart.getWidth() * chartWindow.getVisibleSampleExtent().getSpan());
            double vertical = Math.abs(dy / chart.getHeight() * chartWindow.getVisibleVerticalExtent().getSpan());
            // The amounts are absolute values. The direction comes from the sign of dx and dy.
            panHorizontal(dx, samples);
            panVertical(dy, vertical);
            chartWindow.updateVisibleRange();
        }
        lastX = point.getX();
        lastY = point.getY();
        // The event is consumed, so the touch does not also reach the chart's parents.
        event.consume();
    }
}
