package edu.nornedor.raven.core.chart;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * Class for defining a horizontal (x-axis) extent bound by start and end times.
 *
 */
public class HorizontalExtent {
    private LongProperty start = new SimpleLongProperty(0);
    private LongProperty end = new SimpleLongProperty(0);
    private LongProperty span = new SimpleLongProperty(0);
    private LongProperty center = new SimpleLongProperty(0);

    /**
     * Create an extent object with start and end at zero.
     * Span is calculated; Center is calculated
     */
    public HorizontalExtent()
    {
        // Span and center are bound, so they follow start and end and have no setters.
        span.bind(end.subtract(start));
        // Center uses long division, so start 3 and end 6 give 4.
        center.bind(end.add(start).divide(2));
    }

    public final long getStart(){
        return start.get();
    }
    public final void setStart(long start){
        this.start.set(start);
    }
    public final LongProperty startProperty(){
        return start;
    }

    public final long getEnd(){
        return end.get();
    }
    public final void setEnd(long end){
        this.end.set(end);
    }
    public final LongProperty endProperty(){
        return end;
    }

    public final long getSpan(){
        return span.get();
    }
    public final LongProperty spanProperty(){
        return span;
    }

    public final long getCenter(){
        return center.get();
    }
    public final LongProperty centerProperty(){
        return center;
    }

    /**
     * @return the start of the extent followed by the end and the span
     */
    @Override
    public String toString() {
        // intValue truncates values outside the int range.
        return new String("extent: " + start.intValue() + " -> " + end.intValue() + " (" + span.intValue() + ")");
    }

    /**
     * Check if caller falls withing extent.
     */
    public boolean contains(long caller) {
        // Both ends are inclusive.
        return caller >= start.get() && caller <= end.get();
    }

}
