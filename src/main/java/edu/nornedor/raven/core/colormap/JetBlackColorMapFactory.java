/*
 * Builds the Jet Black color map from six control points spaced evenly 0.2 apart. They are joined
 * by a cubic spline into the default number of bins, and the map is tagged JET_BLACK and named
 * after it.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Jet Black color map.
 */
public final class JetBlackColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private JetBlackColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000000")),
                new ControlPoint(0.200, Color.web("#0000ff")),
                new ControlPoint(0.400, Color.web("#00ffff")),
                new ControlPoint(0.600, Color.web("#ffff00")),
                new ControlPoint(0.800, Color.web("#ff0000")),
                new ControlPoint(1.000, Color.web("#800000"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.JET_BLACK);
        map.setName(ColorMapID.JET_BLACK.displayName);
        return map;
    }
}
