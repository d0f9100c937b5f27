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

public class FXUtils {

    /**
     * Disables and colors the days of the datepicker outside the allowed range
     * @param picker the datepicker control to operate on
     * @param minDate days before this date are blocked
     * @param maxDate days after this date are blocked
     */
    public static void restrictDatePicker(DatePicker picker, final LocalDate minDate, final LocalDate maxDate) {

        // Bounds are exclusive: minDate and maxDate themselves stay selectable.
        picker.setDayCellFactory(new Callback<DatePicker, DateCell>() {
            public DateCell call(DatePicker param) {
                return new DateCell() {
                    @Override
                    public void updateItem(LocalDate item, boolean empty) {
                        // Must run first so the base cell sets its text and state before disable
                        // and style are applied.
                        super.updateItem(item, empty);
                        if (item.isBefore(minDate)) {
                            this.setDisable(true);
                            this.setStyle("-fx-background-color: #ffc0cb;");
                        } else if (item.isAfter(maxDate)) {
                            this.setDisable(true);
                            this.setStyle("-fx-background-color: #ffc0cb;");
                        }
                    }
                };
            }
        });
    }

    /**
     * Generalized animation for changing property values.
     *
     * @param property   Property to be animated.
     * @param finalValue Final value to be attained.
     * @param durationMs The time of transition, in milliseconds.
     * @param <T>        Type.
     * @return Timeline to be executed for the animation.
     */
    public static <T> Timeline simpleValueAnimation(WritableValue<T> property, T finalValue, int durationMs) {
        // The Timeline moves from the property's value at play time to finalValue.
        final KeyValue kv = new KeyValue(property, finalValue);
        final KeyFrame kf = new KeyFrame(Duration.millis(durationMs), "simpleValueAnimation", kv);
        // Returned unstarted; the caller must call play().
        return new Timeline(kf);
    }
}
