/*
 * Static JavaFX helpers: one installs a day-cell factory on a DatePicker that disables and tints
 * every day outside the min..max range, and the other builds a single-keyframe Timeline that moves
 * a writable value to a target over a given number of milliseconds and is returned without being
 * played.
 */
package edu.nornedor.raven.core.utils;

import java.time.LocalDate;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.WritableValue;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * Utility methods for JavaFX.
 */
public class FXUtils {

    /**
     * Restricts the available dates for a {@link DatePicker}.
     * @param picker the {@link DatePicker}
     * @param minDate minimum valid date
     * @param maxDate maximum valid date
     */
    public static void restrictDatePicker(DatePicker picker, final LocalDate minDate,
                                          final LocalDate maxDate){
        picker.setDayCellFactory(new Callback<DatePicker, DateCell>() {
            @Override
            public DateCell call(final DatePicker datePicker) {
                return new DateCell() {
                    @Override
                    public void updateItem(LocalDate item, boolean empty) {
                        // The superclass update runs first so the cell shows the new date before
                        // it is disabled and restyled.
                        super.updateItem(item, empty);
                        // Both bounds are inclusive: a day equal to minDate or maxDate fails both
                        // tests and stays enabled.
                        if (item.isBefore(minDate)) {
                            setDisable(true);
                            setStyle("-fx-background-color: #ffa0ab;");
                        } else if (item.isAfter(maxDate)) {
                            setDisable(true);
                            setStyle("-fx-background-color: #ffa0ab;");
                        }
                    }
                };
            }
        });
    }

    /**
     * A one-shot animation
     */
    public static <T> Timeline simpleValueAnimation(final WritableValue<T> value,
                                                    final T endValue, int ms) {
        final KeyValue kv = new KeyValue(value, endValue);
        // With ms = 250 the value reaches endValue a quarter second after the timeline is played.
        final KeyFrame kf = new KeyFrame(Duration.millis(ms), "simpleValueAnimation", kv);
        return new Timeline(kf);
    }

}
