package edu.nornedor.raven.core.chart;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Class for defining a vertical (y-axis) extent bound by a low and a high value on the
 * normalised scale -1 .. 1 that the charts map to amplitude or frequency.
 */
public class VerticalExtent {
    private final DoubleProperty low = new SimpleDoubleProperty(-1.0);
    private final DoubleProperty high = new SimpleDoubleProperty(1.0);
    /**
     * Span and center are bound to low and high, so they are never set directly. For low -1 and
     * high 1, span is 2 and center is 0.
     */
    private final DoubleProperty span = new SimpleDoubleProperty();
    private final DoubleProperty center = new SimpleDoubleProperty();

    /**
     * Create an extent covering the whole scale, -1 to 1.
     * Span and center are calculated.
     */
    public VerticalExtent() {
        span.bind(high.subtract(low));
        center.bind(high.add(low).divide(2.0));
    }

    public final double getLow() {
        return low.get();
    }

    /**
     * Nothing keeps low at or below high. If low goes above high, span turns negative.
     */
    public final void setLow(double low) {
        this.low.set(low);
    }

    public final double getHigh() {
        return high.get();
    }

    public final void setHigh(double high) {
        this.high.set(high);
    }

    public final double getSpan() {
        return span.get();
    }

    public final DoubleProperty spanProperty() {
        return span;
    }

    public final double getCenter() {
        return center.get();
    }

    @Override
    public String toString() {
        return "extent: " + getLow() + " -> " + getHigh() + " (" + getSpan() + ")";
    }
}
