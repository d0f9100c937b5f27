/*
 * Builds the Jet color map from six control points joined by a cubic spline into the default
 * number of bins, and names it after JET.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Jet color map.
 */
public final class JetColorMapFactory {

    /**
     * No instances; each create call returns a new map.
     */
    private JetColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        // The points are not spaced evenly: the four inner steps are 0.25 wide, and the end steps
        // from 0.0 to 0.125 and from 0.875 to 1.0 are each half that.
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000080")),
                new ControlPoint(0.125, Color.web("#0000ff")),
                new ControlPoint(0.375, Color.web("#00ffff")),
                new ControlPoint(0.625, Color.web("#ffff00")),
                new ControlPoint(0.875, Color.web("#ff0000")),
                new ControlPoint(1.000, Color.web("#800000"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.JET);
        map.setName(ColorMapID.JET.displayName);
        return map;
    }
}
