/*
 * Builds the Copper color map from three control points and joins them with a cubic spline into
 * the default number of bins. The point at 0.8 gives the first segment 80% of the range.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Copper color map.
 */
public final class CopperColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private CopperColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000000")),
                new ControlPoint(0.800, Color.web("#ffa166")),
                new ControlPoint(1.000, Color.web("#ffc77f"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.COPPER);
        map.setName(ColorMapID.COPPER.displayName);
        return map;
    }
}
