package edu.nornedor.raven.core.colormap;

/**
 * How an {@link InterpolatedColorMap} fills its color bins from its control points.
 */
public enum InterpolationType {
    /** One bin per control point, holding the control point's color. */
    NONE,
    /** Bin colors follow a cubic spline through the control points. */
    CUBIC_SPLINE
}
