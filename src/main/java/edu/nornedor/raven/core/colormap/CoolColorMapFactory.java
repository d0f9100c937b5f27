/*
 * Builds the Cool color map from only two control points, at 0.0 and 1.0, joined by a cubic spline
 * into the default number of bins, and names it after COOL.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Cool color map.
 */
public final class CoolColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private CoolColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#00ffff")),
                new ControlPoint(1.000, Color.web("#ff00ff"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.COOL);
        map.setName(ColorMapID.COOL.displayName);
        return map;
    }
}
