/*
 * Builds the Grayscale color map from two control points, at 0.0 and 1.0, joined by a cubic spline
 * into the default number of bins, and names it after GRAYSCALE.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Grayscale color map.
 */
public final class GrayscaleColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private GrayscaleColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000000")),
                new ControlPoint(1.000, Color.web("#ffffff"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.GRAYSCALE);
        map.setName(ColorMapID.GRAYSCALE.displayName);
        return map;
    }
}
