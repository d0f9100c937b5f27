/*
 * Drives a JavaFX pane where the user picks either by clicking or by a date and time range, and
 * turns the pane's state into SelectionEvent objects for registered listeners. FXML injects the
 * controls and calls initialize, which fills the mode combo box, pickers and time fields, attaches
 * their listeners and finally selects the click radio button. Changes to dates, times, the mode or
 * the zone id rebuild a start and end ZonedDateTime and send a SELECTION event.
 * setFileCalDataRange stores the data's range, which limits the pickable days, and moves the
 * controls onto it.
 */
package edu.nornedor.ornith.raven.cal;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.data.ZoneIdProperty;
import edu.nornedor.raven.core.ui.TimeInputHourMinute;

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
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionPaneController {
    private final static Logger LOG = LoggerFactory.getLogger(SelectionPaneController.class);
    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
    /**
     * Listeners are never removed and are called in the order added; adding one twice makes it run
     * twice per event.
     */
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
    public BorderPane mainBorderPane;
    @FXML
    protected Button saveSignalSourceButton, continueButton;
    @FXML
    private DatePicker startDatePicker, endDatePicker;
    @FXML
    private TimeInputHourMinute startTimeField, endTimeField;
    @FXML
    private ComboBox<SelectionEvent.SelectionMode> selectionModeComboBox;
    /**
     * Mirrors whether the click radio button is selected; it is written once in initProperties and
     * again on every toggle change.
     */
    private final BooleanProperty isClickModeProperty = new SimpleBooleanProperty();
    /**
     * Set only by setFileCalDataRange and read by the day-cell factories through
     * isDateInFileCalRange.
     */
    private ZonedDateTime dataStartDateTime, dataEndDateTime;
    private final ZoneIdProperty zoneIdProperty = new ZoneIdProperty();

    public BooleanProperty isClickModeProperty() {
        return isClickModeProperty;
    }

    public ZoneIdProperty zoneIdProperty() {
        return zoneIdProperty;
    }

    public void registerSelectionEventListener(SelectionEventListener l) {
        selectionEventListeners.add(l);
    }

    /**
     * The format string comes from the resource bundle and receives the detection count, then the
     * duration text.
     */
    public void updateSelectionSummary(int nDetections, Duration d) {
        String format = resourceBundle.getString("cal.selection.summary");
        selectionSummaryLabel.setText(String.format(format, nDetections, formatDuration(d)));
    }

    /**
     * Fractions of a second are dropped and the unit words are fixed English, not taken from the
     * bundle. Example: 3725 s gives 3725/3600 = 1 hour, 125/60 = 2 minutes, 125%60 = 5 seconds.
     */
    private static String formatDuration(Duration duration) {
        long seconds = duration.getSeconds();
        return String.format("%d hours, %d minutes, %d seconds", seconds / (60 * 60), seconds % (60 * 60) / 60,
                seconds % (60 * 60) % 60);
    }

    private void comboBoxChanged(SelectionEvent.SelectionMode newValue) {
        setFieldsDisabledFromComboBox(newValue);
        raiseControlSelectionEvent();
    }

    private void setFieldsDisabledFromComboBox(SelectionEvent.SelectionMode newValue) {
        switch (newValue) {
            case CONTROL_START_END:
            case CONTROL_TIME_RANGE:
                setTimeFieldDisabled(false);
                break;
            // Falls through into default, which only breaks; any mode not listed leaves the time
            // fields as they are.
            case CONTROL_FULL_DAY:
                setTimeFieldDisabled(true);
            default:
                break;
        }
    }

    private void setTimeFieldDisabled(boolean disable) {
        timeStartLabel.setDisable(disable);
        timeEndLabel.setDisable(disable);
        startTimeField.setDisable(disable);
        endTimeField.setDisable(disable);
    }

    /**
     * Shows exactly one of the two buttons; any other mode leaves their visibility unchanged.
     */
    protected void setButtonConfig(CalendarMode calendarMode) {
        switch (calendarMode) {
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
        // Changes the default locale of the whole JVM, not just this pane.
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());
        initSelectionControls();
        // Must run after initSelectionControls, whose radio setup has already selected the click
        // button that is read here.
        initProperties();
    }

    private void initProperties() {
        isClickModeProperty.setValue(clickRadioButton.isSelected());
        isClickModeProperty.addListener((v, o, n) -> LOG.debug("isClickModeProperty changed from {} to {}", o, n));

        // A new zone re-emits the range, since the same dates and times now mean different
        // instants.
        zoneIdProperty.addListener((v, o, n) -> raiseControlSelectionEvent());
    }

    private void initSelectionControls() {
        //combo box
        selectionModeComboBox.getItems().setAll(SelectionEvent.SelectionMode.CONTROL_FULL_DAY, SelectionEvent.SelectionMode
                .CONTROL_START_END, SelectionEvent.SelectionMode.CONTROL_TIME_RANGE);
        // The default is set before the listener is attached, so startup raises no selection event
        // here.
        selectionModeComboBox.setValue(SelectionEvent.SelectionMode.CONTROL_FULL_DAY);
        selectionModeComboBox.valueProperty().addListener((v, o, n) -> comboBoxChanged(n));

        //date picker
        startDatePicker.setValue(LocalDate.now());
        startDatePicker.setDayCellFactory(dp -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                // A start day is pickable only if it is not after the end date and lies inside the
                // data range.
                setDisable(date.isAfter(endDatePicker.getValue()) || !isDateInFileCalRange(date));
            }
        });
        endDatePicker.setValue(LocalDate.now());
        endDatePicker.setDayCellFactory(dp -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                setDisable(date.isBefore(startDatePicker.getValue()) || !isDateInFileCalRange(date));
            }
        });

        //time field
        startTimeField.setValue(LocalTime.MIN.getHour(), LocalTime.MIN.getMinute());
        endTimeField.setValue(LocalTime.MAX.getHour(), LocalTime.MAX.getMinute());

        //listeners
        startDatePicker.valueProperty().addListener((v, o, n) -> onDateChanged(v, o, n));
        endDatePicker.valueProperty().addListener((v, o, n) -> onDateChanged(v, o, n));
        startTimeField.setOnApply(a -> onTimeChanged(a));
        endTimeField.setOnApply(a -> onTimeChanged(a));
        startTimeField.setCommitOnFocusLost(true);
        endTimeField.setCommitOnFocusLost(true);
        // Runs last because selecting the click toggle calls updateControlsDisabled, which reads
        // the combo box value set above.
        initRadioButtons();
    }

    private void onTimeChanged(ActionEvent a) {
        // An end time before the start is pulled up to the start, and this branch raises nothing
        // itself. Example: start 10:30, end 09:00 gives end 10:30.
        if (endTimeField.getTime().isBefore(startTimeField.getTime())) {
            endTimeField.setValue(startTimeField.getTime().getHour(), startTimeField.getTime().getMinute());
        } else {
            raiseControlSelectionEvent();
        }
    }

    private void initRadioButtons() {
        ToggleGroup toggleGroup = new ToggleGroup();
        clickRadioButton.setToggleGroup(toggleGroup);
        dateTimeRadioButton.setToggleGroup(toggleGroup);
        toggleGroup.selectedToggleProperty().addListener((v, o, n) -> {
            isClickModeProperty.setValue(clickRadioButton.isSelected());
            if (n.equals(clickRadioButton)) {
                raiseClearSelectionEvent();
            } else if (n.equals(dateTimeRadioButton)) {
                raiseControlSelectionEvent();
            }
            updateControlsDisabled(n);
        });
        // The group starts with no selection, so this fires the listener: range controls are
        // disabled and a clear event goes to any listener registered by then.
        toggleGroup.selectToggle(clickRadioButton);
    }

    private void updateControlsDisabled(Toggle toggle) {
        if (toggle.equals(clickRadioButton)) {
            selectionModeComboBox.setDisable(true);
            setDatePickersDisable(true);
            setTimeFieldDisabled(true);
        } else if (toggle.equals(dateTimeRadioButton)) {
            selectionModeComboBox.setDisable(false);
            setDatePickersDisable(false);
            // The time fields are not simply enabled; their state again depends on the mode in the
            // combo box.
            setFieldsDisabledFromComboBox(selectionModeComboBox.getValue());
        }
    }

    private void setDatePickersDisable(boolean b) {
        startDatePicker.setDisable(b);
        endDatePicker.setDisable(b);
    }

    private void onDateChanged(ObservableValue<? extends LocalDate> v, LocalDate o, LocalDate n) {
        // Setting the end date re-enters this method through the end picker's listener before the
        // raise below.
        if (endDatePicker.getValue().isBefore(startDatePicker.getValue())) {
            endDatePicker.setValue(startDatePicker.getValue());
        }
        raiseControlSelectionEvent();
    }

    private void raiseControlSelectionEvent() {
        LocalTime startTime = startTimeField.getTime();
        // In full-day mode the typed times are ignored: dates 3 to 5 give 3 at 00:00 through 5 at
        // 23:59:59.999999999 in the pane's zone.
        if (selectionModeComboBox.getValue() != null && selectionModeComboBox.getValue().equals(SelectionEvent.SelectionMode
                .CONTROL_FULL_DAY))
            startTime = LocalTime.MIN;
        // ZonedDateTime.of moves a local time that falls in a daylight-saving gap forward by the
        // gap's length.
        ZonedDateTime startDateTime = ZonedDateTime.of(startDatePicker.getValue(), startTime, getZoneId());
        LocalTime endTime = endTimeField.getTime();
        if (selectionModeComboBox.getValue() != null && selectionModeComboBox.getValue().equals(SelectionEvent.SelectionMode
                .CONTROL_FULL_DAY))
            endTime = LocalTime.MAX;
        ZonedDateTime endDateTime = ZonedDateTime.of(endDatePicker.getValue(), endTime, getZoneId());
        raiseSelectionEvent(new SelectionEvent(SelectionEvent.SELECTION, selectionModeComboBox.getValue(),
                startDateTime, endDateTime));
    }

    private void raiseSelectionEvent(SelectionEvent selectionEvent) {
        // Listeners run synchronously on the caller's thread; an exception from one stops the
        // later ones.
        for (SelectionEventListener l : selectionEventListeners) {
            l.handleSelectionEvent(selectionEvent);
        }
    }

    private void raiseClearSelectionEvent() {
        // A clear event carries a mode but no start or end date-time.
        raiseSelectionEvent(new SelectionEvent(SelectionEvent.ANY, SelectionEvent.SelectionMode.CLEAR));
    }

    public void setFileCalDataRange(ZonedDateTime start, ZonedDateTime end) {
        this.dataStartDateTime = start;
        this.dataEndDateTime = end;

        // The fields are stored at once, but the controls change later on the FX thread, using the
        // zone current at that moment; each setValue fires its listener and so may raise selection
        // events.
        Platform.runLater(() -> {
            startDatePicker.setValue(dataStartDateTime.withZoneSameInstant(getZoneId()).toLocalDate());
            endDatePicker.setValue(end.withZoneSameInstant(getZoneId()).toLocalDate());

            LocalTime startTime = dataStartDateTime.withZoneSameInstant(getZoneId()).toLocalTime();
            startTimeField.setValue(startTime.getHour(), startTime.getMinute());

            LocalTime endTime = dataEndDateTime.withZoneSameInstant(getZoneId()).toLocalTime();
            endTimeField.setValue(endTime.getHour(), endTime.getMinute());
        });
    }

    private boolean isDateInFileCalRange(LocalDate date) {
        // Both end dates are included, and dates are taken in the data's own zone without
        // conversion. Example: data from the 5th to the 7th enables the 5th, 6th and 7th.
        return (date.isAfter(dataStartDateTime.toLocalDate()) && date.isBefore(dataEndDateTime.toLocalDate())) || date
                .equals(dataStartDateTime.toLocalDate()) || date.equals(dataEndDateTime.toLocalDate());
    }

    public ZoneId getZoneId() {
        return zoneIdProperty.getValue();
    }
}
