/*
 * Builds the Viridis color map from five control points spaced evenly 0.25 apart. They are joined
 * by a cubic spline into the default number of bins, and the map is named after VIRIDIS.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Viridis color map.
 */
public final class ViridisColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private ViridisColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#440154")),
                new ControlPoint(0.250, Color.web("#3b528b")),
                new ControlPoint(0.500, Color.web("#21918c")),
                new ControlPoint(0.750, Color.web("#5ec962")),
                new ControlPoint(1.000, Color.web("#fde725"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.VIRIDIS);
        // The name shown for the map comes from the ID's display name.
        map.setName(ColorMapID.VIRIDIS.displayName);
        return map;
    }
}
