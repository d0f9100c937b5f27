package edu.nornedor.raven.core.utils;

import java.util.function.Consumer;

import net.synedra.validatorfx.Check;

/**
 * Checks that the text found under KEY in the check context is an integer from min to max (inclusive).
 */
public class IntegerRangeValidator implements Consumer<Check.Context> {

    public static final String KEY = "text";
    private final int min;
    private final int max;

    /**
     * Both bounds are inclusive; with min above max every number is rejected.
     */
    public IntegerRangeValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void accept(Check.Context context) {
        String text = context.get(KEY);
        try {
            // Surrounding spaces are accepted. Text beyond the int range fails parsing and gets
            // the whole-number message.
            int value = Integer.parseInt(text.trim());
            if (value < min || value > max) {
                context.error("Enter a number from " + min + " to " + max + ".");
            }
        } catch (NumberFormatException e) {
            context.error("Enter a whole number from " + min + " to " + max + ".");
        }
    }
}
