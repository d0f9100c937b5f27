/*
 * A mutable position paired with a fixed color, for building color maps. Two points are equal when
 * both the position and the color match.
 */
package edu.nornedor.raven.core.colormap;

import java.util.Objects;

import javafx.scene.paint.Color;

/**
 * A color at a position between 0.0 (lower limit) and 1.0 (upper limit) of a color map.
 */
public class ControlPoint {
    private double position;
    private final Color color;

    public ControlPoint(double position, Color color) {
        this.position = position;
        this.color = color;
    }

    public double getPosition() {
        return position;
    }

    /**
     * Neither this setter nor the constructor checks the 0.0 to 1.0 range.
     */
    public void setPosition(double position) {
        this.position = position;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlPoint cp && cp.position == position && cp.color.equals(color);
    }

    @Override
    public int hashCode() {
        // The hash depends on position, so moving a point that is held in a hash set or map leaves
        // it under its old hash.
        return Objects.hash(position, color);
    }
}
