/*
 * Builds the Turbo color map from six control points spaced evenly 0.2 apart. They are joined by a
 * cubic spline into the default number of bins, and the map is tagged TURBO and named after it.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Turbo color map.
 */
public final class TurboColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private TurboColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#30123b")),
                new ControlPoint(0.200, Color.web("#4686fb")),
                new ControlPoint(0.400, Color.web("#1ae4b6")),
                new ControlPoint(0.600, Color.web("#a2fc3c")),
                new ControlPoint(0.800, Color.web("#fb8022")),
                new ControlPoint(1.000, Color.web("#7a0403"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.TURBO);
        // The name shown for the map comes from the ID's display name.
        map.setName(ColorMapID.TURBO.displayName);
        return map;
    }
}
