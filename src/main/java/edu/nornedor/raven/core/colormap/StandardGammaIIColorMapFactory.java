/*
 * Builds the Standard Gamma II color map from five control points spaced evenly 0.25 apart. They
 * are joined by a cubic spline into the default number of bins, and the map is tagged
 * STANDARD_GAMMA_II and named after it.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Standard Gamma Ii color map.
 */
public final class StandardGammaIIColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private StandardGammaIIColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000000")),
                new ControlPoint(0.250, Color.web("#0000ff")),
                new ControlPoint(0.500, Color.web("#ff0000")),
                new ControlPoint(0.750, Color.web("#ffff00")),
                new ControlPoint(1.000, Color.web("#ffffff"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.STANDARD_GAMMA_II);
        // The name shown for the map comes from the ID's display name.
        map.setName(ColorMapID.STANDARD_GAMMA_II.displayName);
        return map;
    }
}
