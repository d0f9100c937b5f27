package edu.nornedor.raven.core.chart;

import javafx.beans.NamedArg;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Canvas based chart with a selection region and a playback bar in its plot area.
 *
 * @param <X> chart x axis requires widen class type argument definition
 * @param <Y> chart y axis requires widen class type argument definition
 * @param <T> the type of data
 */
@SuppressWarnings({"CheckedExceptionClass", "RedundantThrows"})
public abstract class SelectionCanvasChart<X extends Number, Y extends Number, T> extends BaseCanvasChart<X, Y, T> {

    public static final double PLAYBACK_WIDTH = 4.0;
    private final SelectionRegion selectionRegion;
    private final Rectangle selectionRegionClip = new Rectangle();
    private final Rectangle playbackBar;

    /**
     * Constructs a chart given the two axes, adding the selection region and the playback bar to the plot.
     * @param xAxis         The x axis to use
     * @param yAxis         The y axis to use
     * @param axisType      The axis type associated with the current view
     */
    public SelectionCanvasChart(@NamedArg("xAxis") Axis<X> xAxis, @NamedArg("yAxis") Axis<Y> yAxis, SelectionRegion.AxisType axisType) {
        super(xAxis, yAxis);
        selectionRegion = new SelectionRegion(xAxis, yAxis, axisType);
        selectionRegion.getStyleClass().setAll("selection-area");
        playbackBar = new Rectangle();
        playbackBar.setFill(new Color(0.5,1,0,0.6));
        getPlotChildren().addAll(selectionRegion, playbackBar);
        // Cache the playback bar for faster rendering.
        playbackBar.setCache(true);
        // SPEED favors fast redraws of the cached bitmap over exact rendering when the bar is
        // transformed.
        playbackBar.setCacheHint(CacheHint.SPEED);
    }

    /**
     * Called to update and layout the content for the plot
     */
    @Override
    protected void layoutPlotChildren() {
        selectionRegion.resizeRelocate(0, 0, getXAxis().getWidth(), getYAxis().getHeight());
        selectionRegionClip.setX(0);
        selectionRegionClip.setY(0);
        selectionRegionClip.setWidth(getXAxis().getWidth());
        selectionRegionClip.setHeight(getYAxis().getHeight());
        // Brought to the front on every layout so the selection stays above the playback bar,
        // which was added after it.
        selectionRegion.toFront();
        selectionRegionClip.setSmooth(false);
        selectionRegion.layoutRegionChildren();
        // The clip matches the axis area, so selection outlines that extend past the axes are not
        // drawn outside the plot.
        selectionRegion.setClip(selectionRegionClip);
        playbackBar.setY(0);
        playbackBar.setWidth(PLAYBACK_WIDTH);
        // Only Y, width and height are set here. The bar's X position is left unchanged by layout.
        playbackBar.setHeight(getYAxis().getHeight());
    }

    /**
     * Gets the selection region of the plot
     * @return the selection region
     */
    @Override
    public SelectionRegion getSelectionArea() {
        return selectionRegion;
    }

    public Rectangle getPlaybackBar() {
        return playbackBar;
    }
}
