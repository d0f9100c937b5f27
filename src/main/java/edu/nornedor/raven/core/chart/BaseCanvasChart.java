package edu.nornedor.raven.core.chart;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.Axis;

/**
 * A {@link BaseChart} that draws its data on a canvas covering the plot area.
 *
 * @param <X> x axis value type
 * @param <Y> y axis value type
 * @param <T> type of the chart data
 */
public abstract class BaseCanvasChart<X, Y, T> extends BaseChart<X, Y, T> {

    private final Canvas canvas = new Canvas();

    protected BaseCanvasChart(Axis<X> xAxis, Axis<Y> yAxis) {
        super(xAxis, yAxis);
        // The canvas lets mouse events through to the nodes beneath it. Selections and handlers on
        // the plot still receive presses and drags.
        canvas.setMouseTransparent(true);
        // the canvas lies just above the plot background
        getChartChildren().add(getChartChildren().indexOf(plotBackground) + 1, canvas);
    }

    @Override
    protected void layoutPlotArea(double left, double top, double width, double height) {
        // The canvas covers exactly the plot area, so drawing coordinates start at the plot's top
        // left corner and stop at its size.
        canvas.relocate(left, top);
        canvas.setWidth(width);
        canvas.setHeight(height);
    }

    public double getCanvasWidth() {
        return canvas.getWidth();
    }

    public double getCanvasHeight() {
        return canvas.getHeight();
    }

    public GraphicsContext getGraphicsContext() {
        return canvas.getGraphicsContext2D();
    }
}
