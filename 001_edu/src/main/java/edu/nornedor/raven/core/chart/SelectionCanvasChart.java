/*
 * Adds two overlays to the plot area of a canvas chart: a selection region holding selection
 * views, and a thin translucent green playback bar. The constructor creates both and adds them to
 * the plot children. Each layoutPlotChildren pass resizes the region and its clip to the axis
 * extents and has the region recompute its views from the current axis mappings. The bar's height
 * and width are set here, but its horizontal position is left to whoever holds it through
 * getPlaybackBar.
 */
package edu.nornedor.raven.core.chart;

import java.util.List;

import javafx.beans.NamedArg;
import javafx.beans.Observable;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.scene.CacheHint;
import javafx.scene.chart.Axis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public abstract class SelectionCanvasChart<X, Y, T extends Observable> extends BaseCanvasChart<X, Y, T> {

    /**
     * Width of the playback bar in pixels, applied on every layout pass.
     */
    public static final double PLAYBACK_WIDTH = 4;
    private final SelectionRegion selectionRegion;
    private final Rectangle selectionRegionClip = new Rectangle();
    private Rectangle playbackBar;

    public SelectionCanvasChart(@NamedArg("xAxis") Axis<X> xAxis,
                                @NamedArg("yAxis") Axis<Y> yAxis,
                                SelectionRegion.AxisType yType) {

        super(xAxis, yAxis);
        this.selectionRegion = new SelectionRegion(xAxis, yAxis, yType);
        this.selectionRegion.getStyleClass().setAll("selection-area");

        playbackBar = new Rectangle();
        playbackBar.setFill(new Color(0.5, 1, 0, .6));
        // The bar is added after the region, so it starts above it; layoutPlotChildren later calls
        // toFront on the region, which moves the region above the bar.
        getPlotChildren().addAll(selectionRegion, playbackBar);

        playbackBar.setCache(true);
        playbackBar.setCacheHint(CacheHint.SPEED);
    }

    @Override
    protected void layoutPlotChildren() {

        // resize the region and its clipping rectangle
        selectionRegion.resizeRelocate(0, 0, getXAxis().getWidth(), getYAxis().getHeight());
        // The clip matches the region's bounds, so a selection that runs past the visible axis
        // range is cut off at the plot edge.
        selectionRegionClip.setX(0);
        selectionRegionClip.setY(0);
        selectionRegionClip.setWidth(getXAxis().getWidth());
        selectionRegionClip.setHeight(getYAxis().getHeight());
        selectionRegion.toFront();
        selectionRegionClip.setSmooth(false);
        // Recomputes every selection view from the axes' current ranges, so the views follow any
        // zoom or pan on each chart layout.
        selectionRegion.layoutRegionChildren();
        selectionRegion.setClip(selectionRegionClip);

        // Only the vertical extent and width are set here; the bar's X stays wherever other code
        // last put it.
        playbackBar.setY(0);
        playbackBar.setWidth(PLAYBACK_WIDTH);
        playbackBar.setHeight(getYAxis().getHeight());
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    @Override
    public SelectionRegion getSelectionArea() {
        return selectionRegion;
    }

    public Rectangle getPlaybackBar() {
        return playbackBar;
    }
}
