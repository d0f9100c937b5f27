package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.fonts.Fonts;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

/**
 * This class provides a text field which only allows the entry of an integer with a specified
 * maximum number of digits. Missing digits are represented with leading
 * zeroes.
 */
public class IntegerInputField extends TextField {

    public static final Font FONT = Fonts.loadFont("Gibson-Medium.ttf", 14);
    private static final double DIGIT_H = 25;
    private static final double DIGIT_W = 18;
    private final int            numDigits;
    // Lower and upper bounds of the field, which are constant and immutable.
    private final int min, max;
    private final BooleanProperty wrap = new SimpleBooleanProperty(true);
    private       Runnable        onOverflow;
    private       Runnable        onUnderflow;
    // Another field which receives focus once this one has been filled in.
    private       IntegerInputField nextField = null;
    // The logic governing digit formatting and conversions.
    private final TextFormatter<Integer> FORMATTER;

    /**
     * Constructor for a new integer field.
     * @param max    The top number appearing in this field, a non-negative integer.
     * @param doWrap If this field should "wrap around"-cycle back to the minimum after
     *               exceeding the maximum, and vice versa.
     */
    public IntegerInputField(final int max, final boolean doWrap) {
        if (max < 0) {
            throw new IllegalArgumentException("Maximum must be a positive value");
        }
        // The minimum is always 0, so the field never holds a negative value.
        min = 0;
        this.max = max;
        wrap.set(doWrap);
        // The width comes from max, e.g. max 59 gives two digits, shown as "07".
        numDigits = Integer.toString(max).length();  // The number of digits in the maximum value.
        FORMATTER = new FieldFormatter(numDigits);   // The formatter for this field.
        setTextFormatter(FORMATTER);
        setText(String.valueOf(min));
        styleTextField(this);
        setOnScroll(event -> {
            // Scrolling up increments. A zero or downward delta decrements.
            if (event.getDeltaY() > 0) {
                increment();
            } else {
                decrement();
            }
        });
        focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (isFocused) {
                // Anchor at the end and caret at the start select every digit, so typing
                // overwrites from the left.
                selectRange(numDigits, 0);
            }
        });
    }


    public boolean isWrap() {
        return (wrap.getValue());
    }

    /** Increments the value in the field if it is below the maximum, or wraps around to the minimum if wrapping is enabled. */
    public void increment() {
        int value = Integer.parseInt(getText());
        // At max without wrap nothing changes. With wrap the text goes to min first, then
        // onOverflow runs.
        if (value == max && isWrap()) {
            setText(String.valueOf(min));
            overflow();
        } else if (value < max){
            value++;
            setText(String.valueOf(value));
        }
    }

    /** Decrements the value in the field if it is above the minimum, or wraps around to the maximum if wrapping is enabled. */
    public void decrement() {
        int value = Integer.parseInt(getText());
        // Mirror of increment: at 0 with wrap the text becomes max, then onUnderflow runs.
        if (value == min && isWrap()) {
            setText(String.valueOf(max));
            underflow();
        } else if (value > min){
            value--;
            setText(String.valueOf(value));
        }
    }

    /** Notifies the overflow handler if there is one. */
    private void overflow() {
        if (onOverflow != null) {
            onOverflow.run();
        }
    }

    /** Notifies the underflow handler if there is one. */
    private void underflow() {
        if (onUnderflow != null) {
            onUnderflow.run();
        }
    }

    /** Applies font, size and input handling to the field.
     * @param field The text field containing the input.
     */
    private void styleTextField(final TextField field) {
        field.setFont(FONT);
        field.setOnMouseClicked(event -> field.selectRange(2,0));
        // Dragging is swallowed so the mouse cannot reshape the selection.
        field.addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
        field.setMaxHeight(DIGIT_H);
        field.setMinHeight(DIGIT_H);
        field.setPrefHeight(DIGIT_H);
        field.setMaxWidth(DIGIT_W *numDigits);
        field.setMinWidth(DIGIT_W *numDigits);
        field.setPrefWidth(DIGIT_W *numDigits);
        setAlignment(Pos.CENTER);
        field.setPadding(new Insets(1));
        field.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            KeyCode code = event.getCode();
            switch (code) {
                // Arrow keys never move the caret. Up and down step the value instead.
                case LEFT -> event.consume();
                case RIGHT -> event.consume();
                case UP -> {
                    increment();
                    event.consume();
                }
                case DOWN -> {
                    decrement();
                    event.consume();
                }
            }
        });
        field.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            String s = event.getCharacter();
            // Any character that is not a digit is dropped.
            if (!TextFields.isInteger(s)) {
                event.consume();
                return;
            }

            String txt = field.getText();
            // Typing into a selection replaces one digit at a time. With two digits all selected,
            // the first key sets position 0 and the second sets position 1, and then focus moves
            // to nextField.
            if (field.getSelection().getLength() > 0) {      // If characters are selected, overwrite one.
                int anchor = field.getAnchor();
                int caret = field.getCaretPosition();
                int newVal = Integer.parseInt(s);
                // Overwrite the first selected character with the typed digit.
                char[] chars = txt.toCharArray();
                chars[field.getSelection().getStart()] = String.valueOf(newVal).charAt(0);
                // Clamped, e.g. with max 59, a 7 typed into the first place gives "70", which
                // becomes "59".
                txt = limitToMax(String.valueOf(chars));
                field.setText(txt);

                // Advance the cursor.
                anchor++;
                caret++;
                field.selectRange(anchor, caret);

                // Check if we should advance focus to another field.
                if (caret >= numDigits && nextField != null) {
                    nextField.requestFocus();
                }
            } else {
                // Without a selection the digit is appended and then clamped to max.
                txt += s;
                txt = limitToMax(txt);
                field.setText(txt);
            }
            // Consumed because the text has already been set here, so default handling must not
            // insert the character again.
            event.consume();
        });
    }

    /** Returns the input text if it does not exceed the maximum, or the formatted maximum otherwise.
     * @param input The string input to the field.
     * @return A string-representation of a valid integer not exceeding the max.
     */
    private String limitToMax(String input) {
        int converted = FORMATTER.getValueConverter().fromString(input);
        if (converted > max) {
            // Replaced by the zero-padded maximum.
            input = FORMATTER.getValueConverter().toString(max);
        }
        return input;
    }

    public int getValue() {
        return Integer.parseInt(getText());
    }

    public void setValue(int value) {
        // Pads to numDigits, e.g. 5 becomes "05" for a two-digit field.
        setText(FORMATTER.getValueConverter().toString(value));
    }

    public void setOnOverflow(Runnable onOverflow) {
        this.onOverflow = onOverflow;
    }

    public void setOnUnderflow(Runnable onUnderflow) {
        this.onUnderflow = onUnderflow;
    }

    public void setNextField(IntegerInputField next) {
        nextField = next;
    }

    /**
     * Fixes the number of digits in the field.
     */
    private static class FieldFormatter extends TextFormatter<Integer> {

        public FieldFormatter(final int numDigits) {
            super(new DigitFormatter(numDigits));
        }

        /**
         * The content converter that forces a number to have a set number of digits.
         */
        private static class DigitFormatter extends StringConverter<Integer> {
            private final String fmt;
            public DigitFormatter(final int numDigits) {
                // For example, two digits give "%02d".
                fmt = "%0" + numDigits + "d";
            }

            @Override
            public String toString(Integer integer) {
                return String.format(fmt, integer);
            }

            @Override
            public Integer fromString(String s) {
                return Integer.parseInt(s);
            }
        }
    }
}
