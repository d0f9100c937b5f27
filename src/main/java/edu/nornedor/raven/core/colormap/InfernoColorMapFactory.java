/*
 * Builds the Inferno color map from five control points spaced evenly 0.25 apart. They are joined
 * by a cubic spline into the default number of bins, and the map is named after INFERNO.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Inferno color map.
 */
public final class InfernoColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private InfernoColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000004")),
                new ControlPoint(0.250, Color.web("#57106e")),
                new ControlPoint(0.500, Color.web("#bc3754")),
                new ControlPoint(0.750, Color.web("#f98e09")),
                new ControlPoint(1.000, Color.web("#fcffa4"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.INFERNO);
        // The name shown for the map comes from the ID's display name.
        map.setName(ColorMapID.INFERNO.displayName);
        return map;
    }
}
