package edu.nornedor.ornith.raven.prefs;

import org.controlsfx.control.PropertySheet;

/**
 * A preference whose value must lie between an inclusive lower and upper bound.
 *
 * @param <T> the type of the value and its bounds.
 */
public interface BoundedPreference<T> extends PropertySheet.Item {

    /**
     * @return true if the current value lies within the bounds.
     */
    boolean checkBounds();

    /**
     * Bounds are inclusive, and the dialog shows both in its out-of-range message.
     */
    T getLowerBound();

    T getUpperBound();
}
