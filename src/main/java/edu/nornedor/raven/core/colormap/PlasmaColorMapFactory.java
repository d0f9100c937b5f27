/*
 * Builds the Plasma color map from five control points spaced evenly 0.25 apart. They are joined
 * by a cubic spline into the default number of bins, and the map is named after PLASMA.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Plasma color map.
 */
public final class PlasmaColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private PlasmaColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#0d0887")),
                new ControlPoint(0.250, Color.web("#7e03a8")),
                new ControlPoint(0.500, Color.web("#cc4778")),
                new ControlPoint(0.750, Color.web("#f89540")),
                new ControlPoint(1.000, Color.web("#f0f921"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.PLASMA);
        // The name shown for the map comes from the ID's display name.
        map.setName(ColorMapID.PLASMA.displayName);
        return map;
    }
}
