/*
 * FXML controller for a pane where the user either picks dates by clicking or enters a date and
 * time range. A radio button pair switches between the two modes, and a combo box chooses full
 * day, start and end, or time range, which decides whether the time fields are enabled. A change
 * to a date, time, mode or zone builds a SelectionEvent whose start and end are ZonedDateTimes in
 * the current zone. That event goes synchronously to each registered listener. setFileCalDataRange
 * records the span covered by the data, which limits the days that can be picked, and also loads
 * it into the fields.
 */
package edu.nornedor.ornith.raven.cal;

import com.calendarfx.view.TimeField;

import edu.nornedor.ornith.raven.product.Application;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls all settings in the calendar selection pane.
 */
public class SelectionPaneController {
    private static final Logger sLog = LoggerFactory.getLogger(SelectionPaneController.class);
    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
    private final ArrayList<SelectionEventListener> selectionEventListeners = new ArrayList<>();
    @FXML
    public Label timeStartLabel;
    @FXML
    public Label timeEndLabel;
    @FXML
    public RadioButton clickRadioButton;
    @FXML
    public RadioButton dateTimeRadioButton;
    @FXML
    public Label selectionSummaryLabel;
    @FXML
    protected Button saveSignalSourceButton;
    @FXML
    protected Button continueButton;
    @FXML
    private DatePicker startDatePicker;
    @FXML
    private DatePicker endDatePicker;
    @FXML
    private TimeField startTimeField;
    @FXML
    private TimeField endTimeField;
    @FXML
    private ComboBox<SelectionEvent.SelectionMode> selectionModeComboBox;
    /**
     * Mirrors whether the click radio button is selected; the toggle group listener updates it on
     * every change.
     */
    private final BooleanProperty isClickModeProperty = new SimpleBooleanProperty();
    /**
     * Bounds of the loaded data, set by setFileCalDataRange; they must be set before a date picker
     * renders its day cells, since isDateInFileCalRange reads them.
     */
    private ZonedDateTime dataStartDateTime;
    private ZonedDateTime dataEndDateTime;
    private final ObjectProperty<ZoneId> zoneIdProperty = new SimpleObjectProperty<>();

    public BooleanProperty isClickModeProperty() {
        return isClickModeProperty;
    }

    public ObjectProperty<ZoneId> zoneIdProperty() {
        return zoneIdProperty;
    }

    public void registerSelectionEventListener(SelectionEventListener listener) {
        selectionEventListeners.add(listener);
    }

    /**
     * Update the summary label with info about the current selection.
     */
    public void updateSelectionSummary(int selectedHourCount, Duration duration) {
        selectionSummaryLabel.setText(
                String.format(resourceBundle.getString("cal.selection.summary"),
                        selectedHourCount,
                        formatDuration(duration)));
    }

    /**
     * Splits whole seconds into hours, minutes and seconds and drops nanoseconds; 3725 s gives "1
     * hours, 2 minutes, 5 seconds", and days are folded into hours, so 90000 s gives 25 hours.
     */
    private static String formatDuration(Duration duration) {
        long seconds = duration.getSeconds();
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        return String.format("%d hours, %d minutes, %d seconds", hours, minutes, secs);
    }

    private void comboBoxChanged(SelectionEvent.SelectionMode newValue) {
        setFieldsDisabledFromComboBox(newValue);
        raiseControlSelectionEvent();
    }

    /**
     * Full-day mode disables the time fields because raiseControlSelectionEvent overrides their
     * values with the start and end of the day.
     */
    private void setFieldsDisabledFromComboBox(SelectionEvent.SelectionMode newValue) {
        switch (newValue) {
            case CONTROL_START_END:
            case CONTROL_TIME_RANGE:
                setTimeFieldDisabled(false);
                break;
            case CONTROL_FULL_DAY:
                setTimeFieldDisabled(true);
                break;
            default:
                break;
        }
    }

    private void setTimeFieldDisabled(boolean disabled) {
        timeStartLabel.setDisable(disabled);
        timeEndLabel.setDisable(disabled);
        startTimeField.setDisable(disabled);
        endTimeField.setDisable(disabled);
    }

    /**
     * Switch the buttons in the layout.
     */
    protected void setButtonConfig(CalendarMode config) {
        // Shows exactly one of the two buttons for either known mode and leaves visibility
        // unchanged for any other value.
        switch (config) {
            case CONTINUE:
                continueButton.setVisible(true);
                saveSignalSourceButton.setVisible(false);
                break;
            case SAVE_AND_CLOSE:
                continueButton.setVisible(false);
                saveSignalSourceButton.setVisible(true);
                break;
            default:
                break;
        }
    }

    @FXML
    private void initialize() {
        // Changes the JVM-wide default locale, affecting all later locale-sensitive formatting in
        // the process, not just this pane.
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());
        initSelectionControls();
        initProperties();
    }

    private void initProperties() {
        isClickModeProperty.setValue(clickRadioButton.isSelected());
        // This listener only logs the change.
        isClickModeProperty.addListener(((observable, oldValue, newValue) -> {
            sLog.debug("isClickModeProperty changed from " + oldValue + " to " + newValue);
        }));
        // A zone change re-raises the selection so listeners receive the same wall-clock range in
        // the new zone.
        zoneIdProperty.addListener(((observable, oldId, newId) -> {
            raiseControlSelectionEvent();
        }));
    }

    private void initSelectionControls() {
        selectionModeComboBox.getItems().setAll(
                SelectionEvent.SelectionMode.CONTROL_FULL_DAY,
                SelectionEvent.SelectionMode.CONTROL_START_END,
                SelectionEvent.SelectionMode.CONTROL_TIME_RANGE);
        // The default is set before the listener is attached, so it does not raise an event during
        // start-up.
        selectionModeComboBox.setValue(SelectionEvent.SelectionMode.CONTROL_FULL_DAY);
        selectionModeComboBox.valueProperty().addListener(
                (observable, oldValue, newValue) -> comboBoxChanged(newValue)
        );
        startDatePicker.setValue(LocalDate.now());
        startDatePicker.setDayCellFactory(datePicker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                // A day cannot be picked if it falls after the chosen end date or outside the
                // loaded data range; the end picker mirrors this against the start date.
                setDisable(date.isAfter(endDatePicker.getValue()) || !isDateInFileCalRange(date));
            }
        });
        endDatePicker.setValue(LocalDate.now());
        endDatePicker.setDayCellFactory(datePicker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                setDisable(date.isBefore(startDatePicker.getValue()) || !isDateInFileCalRange(date));
            }
        });
        // MIN and MAX cover the whole day, from midnight up to the last nanosecond before the next
        // midnight.
        startTimeField.setValue(LocalTime.MIN);
        endTimeField.setValue(LocalTime.MAX);

        // The value listeners are attached only after the initial values are set, so those values
        // raise no events.
        startDatePicker.valueProperty().addListener(this::onDateChanged);
        startTimeField.valueProperty().addListener(this::onTimeChanged);
        endDatePicker.valueProperty().addListener(this::onDateChanged);
        endTimeField.valueProperty().addListener(this::onTimeChanged);
        initRadioButtons();
    }

    private void initRadioButtons() {
        ToggleGroup group = new ToggleGroup();
        clickRadioButton.setToggleGroup(group);
        dateTimeRadioButton.setToggleGroup(group);
        group.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            isClickModeProperty.setValue(clickRadioButton.isSelected());
            // Entering click mode clears any range selection, while entering date/time mode
            // publishes the range currently in the fields.
            if (newToggle.equals(clickRadioButton)) {
                raiseClearSelectionEvent();
            } else if (newToggle.equals(dateTimeRadioButton)) {
                raiseControlSelectionEvent();
            }
            updateControlsDisabled((Toggle) newToggle);
        });
        // Selecting the click button fires the listener above, so the pane starts in click mode
        // with the range controls disabled.
        group.selectToggle(clickRadioButton);
    }

    private void updateControlsDisabled(Toggle newToggle) {
        if (newToggle.equals(clickRadioButton)) {
            selectionModeComboBox.setDisable(true);
            setDatePickersDisable(true);
            setTimeFieldDisabled(true);
        } else if (newToggle.equals(dateTimeRadioButton)) {
            selectionModeComboBox.setDisable(false);
            setDatePickersDisable(false);
            // Re-enables the time fields only when the current combo box mode uses them.
            setFieldsDisabledFromComboBox(selectionModeComboBox.getValue());
        }
    }

    private void setDatePickersDisable(boolean disabled) {
        startDatePicker.setDisable(disabled);
        endDatePicker.setDisable(disabled);
    }

    private void onDateChanged(ObservableValue<? extends LocalDate> observable,
                               LocalDate oldValue, LocalDate newValue) {
        // If the end date is earlier than the start, it is pulled up to the start. That setValue
        // re-enters this method through its listener and raises an event, and then the outer call
        // raises a second one.
        if (endDatePicker.getValue().isBefore(startDatePicker.getValue())) {
            endDatePicker.setValue(startDatePicker.getValue());
        }
        raiseControlSelectionEvent();
    }

    private void onTimeChanged(ObservableValue<? extends LocalTime> observable,
                               LocalTime oldValue, LocalTime newValue) {
        // Start and end are compared only as times of day, so start 14:00 with end 09:00 raises no
        // event even when the end date is a later day.
        if (endTimeField.getValue().isBefore(startTimeField.getValue())) {
            return;
        }
        raiseControlSelectionEvent();
    }

    private void raiseControlSelectionEvent() {
        LocalTime startTime = startTimeField.getValue();
        // In full-day mode the entered times are ignored; start day 2 and end day 4 yield day 2 at
        // 00:00 through day 4 at 23:59:59.999999999.
        if (selectionModeComboBox.getValue() != null
                && selectionModeComboBox.getValue().equals(SelectionEvent.SelectionMode.CONTROL_FULL_DAY)) {
            startTime = LocalTime.MIN;
        }
        // zoneIdProperty must hold a zone before any event is raised, since ZonedDateTime.of
        // rejects null.
        ZonedDateTime startDateTime = ZonedDateTime.of(
                startDatePicker.getValue(),
                startTime,
                getZoneId());
        LocalTime endTime = endTimeField.getValue();
        if (selectionModeComboBox.getValue() != null
                && selectionModeComboBox.getValue().equals(SelectionEvent.SelectionMode.CONTROL_FULL_DAY)) {
            endTime = LocalTime.MAX;
        }
        ZonedDateTime endDateTime = ZonedDateTime.of(
                endDatePicker.getValue(),
                endTime,
                getZoneId());
        raiseSelectionEvent(new SelectionEvent(SelectionEvent.SELECTION,
                selectionModeComboBox.getValue(), startDateTime, endDateTime));
    }

    private void raiseSelectionEvent(SelectionEvent event) {
        // Listeners run on the caller's thread in registration order, and a listener registered
        // twice receives each event twice.
        for (SelectionEventListener listener : selectionEventListeners) {
            listener.handleSelectionEvent(event);
        }
    }

    private void raiseClearSelectionEvent() {
        // A clear event carries only the CLEAR mode and no start or end time.
        raiseSelectionEvent(new SelectionEvent(SelectionEvent.ANY, SelectionEvent.SelectionMode.CLEAR));
    }

    public void setFileCalDataRange(ZonedDateTime startDateTime, ZonedDateTime endDateTime) {
        dataStartDateTime = startDateTime;
        dataEndDateTime = endDateTime;
        // The fields are stored at once, but the widget updates are deferred to the JavaFX thread,
        // so this may be called from another thread. Each setValue fires its listener, so one call
        // can raise several selection events.
        Platform.runLater(() -> {
            startDatePicker.setValue(
                    dataStartDateTime.withZoneSameInstant(getZoneId()).toLocalDate());
            endDatePicker.setValue(
                    endDateTime.withZoneSameInstant(getZoneId()).toLocalDate());
            startTimeField.setValue(
                    dataStartDateTime.withZoneSameInstant(getZoneId()).toLocalTime());
            endTimeField.setValue(
                    dataEndDateTime.withZoneSameInstant(getZoneId()).toLocalTime());
        });
    }

    private boolean isDateInFileCalRange(LocalDate date) {
        // Inclusive at both ends; the bounds are compared as local dates in their own stored
        // zones, not converted to the pane's zone.
        return (date.isAfter(dataStartDateTime.toLocalDate())
                && date.isBefore(dataEndDateTime.toLocalDate()))
                || date.equals(dataStartDateTime.toLocalDate())
                || date.equals(dataEndDateTime.toLocalDate());
    }

    public ZoneId getZoneId() {
        return zoneIdProperty.getValue();
    }

    /**
     * The two button configurations available.
     */
    enum ButtonConfig {
        CONTINUE,
        SAVE_AND_CLOSE
    }
}
