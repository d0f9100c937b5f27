/*
 * Attaches input restrictions to JavaFX TextFields and holds the predicates they use. Each
 * add...Filter method installs two guards with one predicate: a KEY_TYPED event filter that
 * consumes the keystroke when the field's current text already fails, and a text-property listener
 * that restores the previous text whenever any change, whether typed, pasted or set in code,
 * produces invalid text. Every predicate accepts the empty string, so a field can always be
 * cleared.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.utils.TextFieldFilterUtils;

import java.util.regex.Pattern;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class TextFields {

    /**
     * Must match the whole string with ASCII letters and digits only; CASE_INSENSITIVE lets
     * lowercase letters through.
     */
    private static final Pattern ALPHA_NUMERIC = Pattern.compile(
        "^[A-Z0-9]+$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Same as ALPHA_NUMERIC but also allows '-' and '_'.
     */
    private static final Pattern ALPHA_NUMERIC_DASH = Pattern.compile(
        "^[A-Z0-9\\-\\_]+$",
        Pattern.CASE_INSENSITIVE
    );

    // Any text that is deemed valid for a filename, e.g.:
    // Must not contain /, \, ?, <, >, :, *, |, ", ., %
    private static final Pattern VALID_FILENAME = Pattern.compile(
        "[^\\/\\\\\\<\\>\\:\\*\\\"\\|\\?\\.\\%]+" 
    );

    // Positive or negative doubles
    private static final Pattern DOUBLE_POS_NEG = Pattern.compile(
        "^[-+]|([-+]?\\d+\\.$)|([-+]?\\d+\\.\\d+$)|([-+]?\\.\\d+$)|([-+]?\\d+$)", 
        Pattern.CASE_INSENSITIVE
    );

    /**
     * The key filter tests the text before the typed character is applied, so the listener is what
     * actually rejects an invalid character.
     */
    public static void addIntegerFilters(TextField stf) {
        stf.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if(!isInteger(stf.getText())){
                e.consume();
            }
        });

        stf.textProperty().addListener((obs, s, s2) -> {
            if(!isInteger(s2)){
                // Restoring the previous value fires this listener again; when that value passes,
                // the second call changes nothing.
                stf.setText(s);
            }
        });
    }

    public static void addDoublePosNegFilters(TextField stf) {
        stf.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            // Only this key filter trims; the listener checks the untrimmed text, so leading or
            // trailing spaces are still reverted.
            if (!isDoublePosNeg(stf.getText().trim())) {
                e.consume();
            }
        });

        stf.textProperty().addListener((obs, s, s2) -> {
            if(!isDoublePosNeg(s2)){
                stf.setText(s);
            }
        });
    }

    public static void addAlphaNumericDashUnderscoreOnlyFilter(TextField stf) {
        stf.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if(!isAlphaNumericDashUnderscore(stf.getText())){
                e.consume();
            }
        });

        stf.textProperty().addListener((obs, s, s2) -> {
            if(!isAlphaNumericDashUnderscore(s2)){
                stf.setText(s);
            }
        });
    }

    public static void addAlphaNumericOnlyFilter(TextField stf) {
        stf.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if(!isAlphaNumeric(stf.getText())){
                e.consume();
            }
        });

        stf.textProperty().addListener((obs, s, s2) -> {
            if(!isAlphaNumeric(s2)){
                stf.setText(s);
            }
        });
    }

    public static void addValidFilenameFilter(TextField stf) {
        stf.addEventFilter(KeyEvent.KEY_TYPED, e -> {
            if(!isValidFilename(stf.getText())){
                e.consume();
            }
        });

        stf.textProperty().addListener((obs, s, s2) -> {
            if(!isValidFilename(s2)){
                stf.setText(s);
            }
        });
    }

    public static void addNonNegativeIntegerFilterWithUpperLimit(TextField stf, int upperLimit) {
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(stf, upperLimit);
    }

    /**
     * VALID_FILENAME needs at least one character, hence the separate empty-string case.
     */
    static boolean isValidFilename(String text) {
        if (text.equals("")) return true;
        return VALID_FILENAME.matcher(text).matches();
    }

    static boolean isAlphaNumeric(String text) {
        if (text.equals("")) return true;
        return ALPHA_NUMERIC.matcher(text).matches();
    }

    static boolean isAlphaNumericDashUnderscore(String text) {
        if (text.equals("")) return true;
        return ALPHA_NUMERIC_DASH.matcher(text).matches();
    }

    /**
     * parseInt decides validity: digits with an optional leading sign pass, while a lone '-' or
     * '+' and values outside int range, such as 2147483648, fail.
     */
    static boolean isInteger(String text) {
        if (text.length() == 0) return true;
        try{
            Integer.parseInt(text);
            return true;
        } catch(NumberFormatException e){
          return false;
        }
    }

    /**
     * DOUBLE_POS_NEG must match the whole text. Its alternatives admit the partial forms seen
     * while typing, such as a lone sign, "12." and ".5", as well as complete forms like "-3.25";
     * exponents fail, so "1e5" is reverted.
     */
    static boolean isDoublePosNeg(String text) {
        if (text.length() == 0) return true;
        try {
            return DOUBLE_POS_NEG.matcher(text).matches();
        } catch(Exception e) {
            return false;
        }
  }
}
