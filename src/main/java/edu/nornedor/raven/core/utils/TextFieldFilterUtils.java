package edu.nornedor.raven.core.utils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*-----------------------------------------*
 * This class helps to filter text fields. *
 *-----------------------------------------*/
public class TextFieldFilterUtils {
    /*
     * Traditional logger.
     */
    private static final Logger sLog = LoggerFactory.getLogger(TextFieldFilterUtils.class);

    /**
     * Adds a key typed event filter and a text listener to filter out
     * non integers.
     * @param field integer TextField
     */
    public static void addIntegerFilters(TextField field) {
        // Only allow integers.
        field.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            // This tests the text as it stands before the typed character goes in. The text
            // listener below checks the result.
            if (!isInteger(field.getText()))
                event.consume();
        });

        // Only allow integers when copying and pasting.
        field.textProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the old text fires this listener once more, with that text as the new value,
            // which ends the revert there.
            if (!isInteger(newValue))
                field.setText(oldValue);
        });
    }

    /**
     * Adds a key typed event filter and a text listener to filter out
     * non numeric values.  Allows decimals.
     * @param field numeric TextField
     */
    public static void addDoubleFilters(TextField field) {
        // Only allow numbers.
        field.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            if (!isDouble(field.getText()))
                event.consume();
        });

        // Only allow numbers when copying and pasting.
        field.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!isDouble(newValue))
                field.setText(oldValue);
        });
    }

    /**
     *  Verifies that the parameter can be parsed into an integer.
     * @param s String representation of an integer
     * @return true if the string can be turned into a integer.
     */
    private static boolean isInteger(String s) {
        // Empty text passes so that the user can clear the field.
        if (s.isEmpty())
            return true;

        try {
            // parseInt rejects a lone "-" and anything outside int range, e.g. "2147483648".
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     *  Verifies that the parameter can be parsed into a double.
     * @param s String representation of a double
     * @return true if the string can be turned into a double.
     */
    private static boolean isDouble(String s) {
        if (s.isEmpty())
            return true;

        try {
            // Only whether this throws matters here. The answer comes from the whole-string checks
            // below.
            NumberFormat.getInstance().parse("0" + s).doubleValue();
            // "-" fails alone and as "0-" (parsing stops after the 0), but "-0" parses whole.
            // NumberFormat follows the default locale, so which of '.' and ',' is the decimal
            // point depends on it.
            return parsesWhole(s) || parsesWhole("0" + s) || parsesWhole(s + "0"); // or on its way to a number: "-", "1E"
        } catch (NumberFormatException nfe) {
            try {
                NumberFormat.getInstance().parse("0" + s).doubleValue();
                return true;
            } catch (NumberFormatException nfec) {
                return false;
            } catch (ParseException e) {
                sLog.error("Failed to parse to double " + s);
                sLog.error(e.toString());
                return false;
            }
        } catch (ParseException e) {
            sLog.error("Failed to parse to double " + s);
            sLog.error(e.toString());
            return false;
        }

    }

    /**
     * Checks that the whole string is consumed when parsed as a number.
     * @param t String to parse
     * @return true if every character of the string was parsed.
     */
    private static boolean parsesWhole(String t) {
        // parse(String, ParsePosition) does not throw. On failure the index stays at 0, so the
        // result is true only if every character was consumed.
        ParsePosition pos = new ParsePosition(0);
        NumberFormat.getInstance().parse(t, pos);
        return pos.getIndex() == t.length();
    }

    /**
     * Adds a text formatter of Double to the TextField that only allows
     * positive double values.
     * @param field TextField
     */
    public static void addPositiveDoubleFilter(TextField field) {
        // Edits are checked against the whole resulting text. Returning null refuses the edit and
        // the field keeps its text.
        UnaryOperator<TextFormatter.Change> doubleFilter = change -> {
            String newText = change.getControlNewText();
            // Digits with an optional separator and up to two decimals.
            String regex = "[\\d]*([\\.,]\\d{0,2})?";

            // Allow deletion of all characters.
            if (newText.isEmpty()) {
                return change;
            }

            Pattern regular = Pattern.compile(regex);

            Matcher m = regular.matcher(newText);
            if (m.matches()) {
                try {
                    // The regex accepts both separators, but the parse follows the default locale.
                    // In en-US ',' is grouping, so "1,5" parses as 15.
                    double val = NumberFormat.getInstance().parse(newText).doubleValue();
                    if (val >= 0)
                        return change;
                } catch (NumberFormatException e) {
                    // sometimes the double text is missing the leading 0, if so, add it.
                    try {
                        double val = NumberFormat.getInstance().parse("0" + newText).doubleValue();
                        sLog.info("passed parseDouble check after adding 0: " + "0" + newText);
                        return change;
                    } catch (NumberFormatException | ParseException e1) {
                        sLog.error("Failed to parse to double after adding 0: " + newText);
                        return null;
                    }
                } catch (ParseException e) {
                    sLog.error("Failed to parse to double " + newText);
                    sLog.error(e.toString());
                    return null;
                }

            }
            return null;
        };
        // With a filter and no converter, the formatter only vets edits and holds no Double value.
        TextFormatter<Double> formatter = new TextFormatter<>(doubleFilter);

        field.setTextFormatter(formatter);
    }

    /**
     * Same as addPositiveDoubleFilter, with the value limited to 0..limit inclusive. Example with
     * limit 10: "10" is accepted, "10.01" and "12" are refused. A ParseException falls through to
     * the log and null at the end.
     */
    public static void addPositiveDoubleFilterWithUpperLimit(TextField field, double limit) {
        UnaryOperator<TextFormatter.Change> doubleFilter = change -> {
            String newText = change.getControlNewText();
            // Digits with an optional separator and up to two decimals.
            String regex = "[\\d]*([\\.,]\\d{0,2})?";

            // Allow deletion of all characters.
            if (newText.isEmpty()) {
                return change;
            }

            Pattern regular = Pattern.compile(regex);

            Matcher m = regular.matcher(newText);
            if (m.matches()) {
                try {
                    double val = NumberFormat.getInstance().parse(newText).doubleValue();
                    // The check runs on every keystroke, so the text can never hold a value above
                    // limit, even for a moment.
                    if ((val >= 0) && (val <= limit))
                        return change;
                } catch (NumberFormatException e) {
                    // sometimes the double text is missing the leading 0, if so, add it.
                    try {
                        double val = NumberFormat.getInstance().parse("0" + newText).doubleValue();
                        sLog.info("passed parseDouble check after adding 0: " + "0" + newText);
                        return change;
                    } catch (NumberFormatException | ParseException e1) {
                        sLog.error("failed to parse double, return null " + newText + " " + e1);
                        return null;
                    }
                } catch (ParseException e) {
                    sLog.error("Failed to parse to double " + newText);
                    sLog.error(e.toString());
                }

            }
            sLog.info("Failed to match expression for double: " + newText);
            return null;
        };
        TextFormatter<Double> formatter = new TextFormatter<>(doubleFilter);

        field.setTextFormatter(formatter);
    }


    /**
     * Same as addPositiveDoubleFilter, limited to 0..100 inclusive. Example: "99.99" and "100" are
     * accepted, "100.01" is refused.
     */
    public static void addPositivePercentFilter(TextField field) {
        UnaryOperator<TextFormatter.Change> doubleFilter = change -> {
            String newText = change.getControlNewText();
            // Digits with an optional separator and up to two decimals.
            String regex = "[\\d]*([\\.,]\\d{0,2})?";

            // Allow deletion of all characters.
            if (newText.isEmpty()) {
                return change;
            }

            Pattern regular = Pattern.compile(regex);

            Matcher m = regular.matcher(newText);
            if (m.matches()) {
                try {
                    double val = NumberFormat.getInstance().parse(newText).doubleValue();
                    if ((val >= 0) && (val <= 100.0))
                        return change;
                } catch (NumberFormatException e) {
                    // sometimes the double text is missing the leading 0, if so, add it.
                    try {
                        double val = NumberFormat.getInstance().parse("0" + newText).doubleValue();
                        sLog.info("passed parseDouble check after adding 0: " + "0" + newText);
                        return change;
                    } catch (NumberFormatException | ParseException e1) {
                        sLog.error("Failed to parse to double " + newText);
                        sLog.error(e1.toString());
                        return null;
                    }
                } catch (ParseException e) {
                    sLog.error("Failed to parse to double " + newText);
                    sLog.error(e.toString());
                    return null;
                }

            }
            return null;
        };
        TextFormatter<Double> formatter = new TextFormatter<>(doubleFilter);

        field.setTextFormatter(formatter);
    }

    /**
     * Adds a text formatter of Integer to the TextField that only allows
     * positive integer values greater than 0.
     * @param field TextField
     */
    public static void addPositiveIntegerFilter(TextField field) {
        // UnaryOperator requires in and out to be same type.
        // TODO make a class and extend UnaryOperator and override the
        // incoming and return types.  Then this can be refactored with StringConverter.
        UnaryOperator<TextFormatter.Change> intFilter = change -> {
            String newText = change.getControlNewText();

            // Allow deletion of all characters.
            if (newText.isEmpty())
                return change;

            try {
                // Leading zeros parse, so "007" is accepted as 7.
                int val = Integer.parseInt(newText);
                // "0" and negatives are refused. Deleting the "1" from "10" would leave "0", so
                // the edit is refused and "10" stays.
                if (val > 0)
                    return change;
            } catch (NumberFormatException e) {
                sLog.error("Bad entry to text field" + e);
                return null;
            }

            return null;
        };

        TextFormatter<Integer> formatter = new TextFormatter<>(intFilter);

        field.setTextFormatter(formatter);
    }

    /**
     * Adds a text formatter of Integer to the TextField that only allows
     * positive integer values greater than 0 and up to the upperLimit.
     * @param field TextField
     * @param upperLimit Value that the field cannot pass.
     */
    public static void addPositiveIntegerFilterWithUpperLimit(TextField field, int upperLimit) {
        // UnaryOperator requires in and out to be same type.
        // TODO make a class and extend UnaryOperator and override the
        // incoming and return types.  Then this can be refactored with StringConverter.
        UnaryOperator<TextFormatter.Change> intFilter = change -> {
            String newText = change.getControlNewText();

            // Allow deletion of all characters.
            if (newText.isEmpty())
                return change;

            try {
                int val = Integer.parseInt(newText);
                // upperLimit is inclusive. With upperLimit below 1, only empty text is accepted.
                if (val > 0 && val <= upperLimit)
                    return change;
            } catch (NumberFormatException e) {
                sLog.error("bad entry" + e);
                return null;
            }

            return null;
        };

        TextFormatter<Integer> formatter = new TextFormatter<>(intFilter);

        field.setTextFormatter(formatter);
    }

    /**
     * Adds a text formatter of Integer to the TextField that only allows
     * non-negative integer values from 0 up to 'upperLimit'.
     *
     * @param field TextField
     * @param upperLimit Value that cannot be exceeded in field
     */
    public static void addNonNegativeIntegerFilterWithUpperLimit(TextField field, int upperLimit) {
        // UnaryOperator requires in and out to be same type.
        // TODO make a class and extend UnaryOperator and override the
        // incoming and return types.  Then this can be refactored with StringConverter.
        UnaryOperator<TextFormatter.Change> intFilter = change -> {
            String newText = change.getControlNewText();

            // Allow deletion of all characters.
            if (newText.isEmpty())
                return change;

            try {
                int val = Integer.parseInt(newText);
                // Unlike the positive filter, "0" and "00" pass here.
                if (val >= 0 && val <= upperLimit)
                    return change;
            } catch (NumberFormatException e) {
                sLog.error("bad entry" + e);
                return null;
            }

            return null;
        };

        TextFormatter<Integer> formatter = new TextFormatter<>(intFilter);

        field.setTextFormatter(formatter);
    }
}
