/*
 * Builds the Bone color map: four control points at 0.0, 0.365, 0.746 and 1.0, joined by a cubic
 * spline into the default number of bins and tagged and named as BONE.
 */
package edu.nornedor.raven.core.colormap;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * Creates the Bone color map.
 */
public final class BoneColorMapFactory {

    /**
     * No instances; only the static create is used, and each call returns a new map.
     */
    private BoneColorMapFactory() {
    }

    public static InterpolatedColorMap create() {
        InterpolatedColorMap map = new InterpolatedColorMap(List.of(
                new ControlPoint(0.000, Color.web("#000000")),
                new ControlPoint(0.365, Color.web("#515174")),
                new ControlPoint(0.746, Color.web("#a6c7c7")),
                new ControlPoint(1.000, Color.web("#ffffff"))),
                InterpolationType.CUBIC_SPLINE, InterpolatedColorMap.DEFAULT_NUM_BINS, ColorMapID.BONE);
        // The map's name is the display name of its ID.
        map.setName(ColorMapID.BONE.displayName);
        return map;
    }
}
