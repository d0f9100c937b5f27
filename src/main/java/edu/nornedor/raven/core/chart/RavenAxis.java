package edu.nornedor.raven.core.chart;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Dimension2D;
import javafx.geometry.Side;
import javafx.scene.chart.ValueAxis;

/**
 * Value axis whose tick unit is picked from a fixed, increasing list of candidate units, and which
 * records the index of the chosen unit.
 */
public abstract class RavenAxis<T extends Number> extends ValueAxis<T> {

    /**
     * Index into getTickUnitList of the unit last picked by calculateBestTickUnit; -1 until that
     * method has run once.
     */
    protected final IntegerProperty currentRangeIndexProperty = new SimpleIntegerProperty(this, "currentRangeIndex", -1);

    /**
     * Get the array containing all possible units for this axis implementation. This should be in increasing order.
     * @return an array with all possible values for this axis
     */
    protected abstract T[] getTickUnitList();

    protected abstract String[] getTickUnitFormatterList();

    /**
     * Calculates the size needed to display a tick mark for the given value as used by
     * {@link #calculateBestTickUnit()}.
     *
     * @param value         the value the tick mark should display
     * @param labelRotation the rotation of the tick mark label
     * @param rangeIndex    the current range index
     * @return the dimension needed to display the tick mark as a label
     */
    protected Dimension2D measureTickMarkSize(double value, double labelRotation, int rangeIndex) {
        // Note that rangeIndex is ignored in current implementation
        return measureTickMarkLabelSize(getTickMarkLabel(value), labelRotation);
    }

    /**
     * Get a textual representation of the given value that will be used to label this axis.
     * @param value    an instantaneous value of a data point or ui coordinate space converted back to the data's value
     * @return a String representing the axis label
     */
    protected abstract String getTickMarkLabel(double value);

    /**
     * Calculate a better tick unit for the currently set range and upper/lower bounds on this axis mode.
     *
     * @return new tick unit to use
     */
    protected double calculateBestTickUnit() {
        // Start off with a guess based on the axis length and the tick label font size
        final Side axisSide = getSide();
        final boolean isVertical =
                Side.LEFT.equals(axisSide) || Side.RIGHT.equals(axisSide);
        final double axisLength = isVertical ? getHeight() : getWidth();
        final double idealTickSpacing = getTickLabelFont().getSize() * 2;
        // The first guess splits the range into as many ideal-spacing slots as fit, with at least
        // two. Example: range 10, axis height 300 and a 12 pt font give spacing 24, 12 slots and a
        // guess of about 0.83.
        double startGuess = (getUpperBound() - getLowerBound()) /
                Math.max((int) Math.floor(Math.abs(axisLength) / idealTickSpacing), 2);

        // Our first guess will always be the next largest value to the current set of bounds.
        double calculatedTickUnitGuess = 0;
        int currentTickUnitIndexGuess = 10;

        int numTicksGuess = 0;
        // Long.MAX_VALUE forces at least one pass through the loop.
        long tickBlockSize = Long.MAX_VALUE;

        // If tickBlockSize is longer than the axis length or the number of guessed ticks is above 20,
        // keep trying for a better estimate
        while ((tickBlockSize > axisLength) || (numTicksGuess > 20)) {
            // Determine which of our tick units is the next highest from the last guess
            T[] tickUnits = getTickUnitList();
            for (int i = 0; i < tickUnits.length; i++) {
                final double currentValue = tickUnits[i].doubleValue();
                // Takes the smallest unit strictly larger than the previous guess, which is the
                // next step up only if the list is ascending.
                if (currentValue > startGuess) {
                    calculatedTickUnitGuess = currentValue;
                    currentTickUnitIndexGuess = i;
                    break;
                }
            }
            if (calculatedTickUnitGuess <= startGuess) {
                // No larger unit exists, so fall back to the largest configured unit
                currentTickUnitIndexGuess = tickUnits.length - 1;
                calculatedTickUnitGuess = tickUnits[currentTickUnitIndexGuess].doubleValue();
            }
            // Perform estimation of tick block size and corresponding number of ticks needed for this new guess
            numTicksGuess = 0;
            // The half size of the first tick mark label block size
            long firstHalfSize = 0L;
            double currentValue = getLowerBound();
            // The maximum measured space needed for two tick mark labels and the spacing between them
            long maxTickBlockSize = 0L;

            while (currentValue <= getUpperBound()) {
                final long markLabelSize =
                        (long) (isVertical ?
                                measureTickMarkSize(currentValue, getTickLabelRotation(),
                                        currentTickUnitIndexGuess).getHeight() :
                                measureTickMarkSize(currentValue, getTickLabelRotation(),
                                        currentTickUnitIndexGuess).getWidth());
                // Exact equality holds here because currentValue starts at the lower bound, so
                // only the first label sets firstHalfSize.
                if (currentValue == getLowerBound()) {
                    firstHalfSize = markLabelSize / 2;
                } else {
                    // Tick block sizes need to encompass the right half of one tick label and the left half of the next
                    // along with the tick label spacing
                    final long currentBlockTickLabelSize =
                            firstHalfSize + 6L + markLabelSize / 2;
                    // Every block adds a fixed 6 px gap to the first label's half size, not the
                    // previous label's, and the widest block counts.
                    maxTickBlockSize = Math.max(maxTickBlockSize, currentBlockTickLabelSize);
                }
                currentValue += calculatedTickUnitGuess;
                numTicksGuess += 1;
            }
            // Set the tick block size that will be checked against the axis length.
            tickBlockSize = (numTicksGuess - 1) * maxTickBlockSize;
            // The next pass starts from this unit, so each retry moves at least one step up the
            // list.
            startGuess = calculatedTickUnitGuess;
            // Ensure that we don't keep trying forever
            T[] lastTickUnits = getTickUnitList();
            // Stops once the largest unit has been tried, even if labels still overlap or more
            // than 20 ticks remain.
            if (calculatedTickUnitGuess == lastTickUnits[lastTickUnits.length - 1].doubleValue()) {
                break;
            }
        }
        // The recorded index matches the returned unit, also when falling back to the largest
        // unit.
        currentRangeIndexProperty.set(currentTickUnitIndexGuess);
        return startGuess;
    }
}
