/*
 * Builds the Magma color map from five control points spaced evenly 0.25 apart. They are joined by
 * a cubic spline into the default number of bins, and the map is named after MAGMA.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Magma color map.
 */
public final class MagmaColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private MagmaColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000004")),
                new ControlPoint(0.250, Color.web("#51127c")),
                new ControlPoint(0.500, Color.web("#b73779")),
                new ControlPoint(0.750, Color.web("#fc8961")),
                new ControlPoint(1.000, Color.web("#fcfdbf"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.MAGMA);
        // The name shown for the map comes from the ID's display name.
        map.setName(ColorMapID.MAGMA.displayName);
        return map;
    }
}
