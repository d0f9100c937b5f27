package edu.nornedor.ornith.raven.cal;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;

import edu.nornedor.raven.core.data.ZoneIdProperty;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.input.MouseEvent;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles selection logic for both clicking and dragging in the calendar view
 * Updates both year view and day/week/month view
 */
public class CalSelectionManager implements SelectionEventListener {

    /**
     * Click and drag selections land in entrySelections or dateSelections, then are pushed to the
     * views. The year view always rebuilds dateSelections from entrySelections.
     */
    private final static Logger LOG = LoggerFactory.getLogger(CalSelectionManager.class);
    private final CalendarView calendarView;
    private final CalendarController calController;
    private final ArrayList<Entry<?>> entrySelections; // entry selections from clicking and dragging in day/week/month view
    private ArrayList<LocalDate> dateSelections; // date selections from clicking and dragging in year view
    /**
     * Bound both ways, so setting this zone also changes the calendar view's zone.
     */
    private final ZoneIdProperty zoneIdProperty; // bound to the calendar view's ZoneId

    private final BooleanProperty isClickModeProperty; // bound to the controller's click mode property

    /**
     * @param calendarView the calendar view
     */
    public CalSelectionManager(CalendarController calController, CalendarView calendarView) {
        entrySelections = new ArrayList<>();
        dateSelections = new ArrayList<>();
        zoneIdProperty = new ZoneIdProperty();

        isClickModeProperty = new SimpleBooleanProperty();

        this.calController = calController;
        this.calendarView = calendarView;
        initProperties();
    }

    /**
     * Initializes properties
     */
    private void initProperties() {
        zoneIdProperty.bindBidirectional(calendarView.zoneIdProperty());

        isClickModeProperty.bind((ObservableValue) calController.clickModeProperty());
    }

    @Override
    public void handleSelectionEvent(SelectionEvent event) {
        // Click modes go to the click handlers. Drag modes are ignored while the controller is in
        // click mode.
        switch(event.getSelectionMode()) {
            case CLEAR -> clearAllSelections();
            case CLICK_SINGLE, CLICK_SHIFT, CLICK_SHORTCUT -> handleClickSelection(event);
            case CONTROL_FULL_DAY, CONTROL_START_END -> handleControlStartEndSelection(event);
            case CONTROL_TIME_RANGE -> handleControlTimeRangeSelection(event);
            default -> LOG.debug("Unexpected SelectionMode");
        }
    }

    private void handleClickSelection(SelectionEvent event) {
        if (event.getEventType().equals(SelectionEvent.ENTRY_SELECTION)) {
            handleEntryClick(event);
        } else if (event.getEventType().equals(SelectionEvent.DATE_SELECTION)) {
            handleDateClick(event);
        }
    }

    /**
     * Shift wins when shift and shortcut are both held.
     */
    public static SelectionEvent.SelectionMode getCursorSelectionMode(MouseEvent event) {
        SelectionEvent.SelectionMode selectionMode = SelectionEvent.SelectionMode.CLICK_SINGLE;
        if (event.isShiftDown()) {
            selectionMode = SelectionEvent.SelectionMode.CLICK_SHIFT;
        } else if (event.isShortcutDown()) {
            selectionMode = SelectionEvent.SelectionMode.CLICK_SHORTCUT;
        }

        return selectionMode;
    }

    /**
     * Handles selection logic for entry clicking
     */
    public void handleEntryClick(SelectionEvent event) {
        Entry<?> entry = event.getEntry();

        // An entry click drops date selections. A shortcut click keeps the other entry selections
        // so it can toggle one entry in or out.
        dateSelections.clear();
        if (event.getSelectionMode() != SelectionEvent.SelectionMode.CLICK_SHORTCUT) {
            entrySelections.clear();
        }

        switch (event.getSelectionMode()) {
            case CLICK_SINGLE, CLICK_SHORTCUT -> toggleEntrySelection(entry); // single or shortcut click
            case CLICK_SHIFT -> handleEntryShiftClick(entry); // shift click
        }

        syncEntrySelections();
    }

    /**
     * Selects all entries between the earliest other selected entry and the clicked entry
     */
    private void handleEntryShiftClick(Entry<?> entry) {
        // The anchor comes from the view's selections, which still hold the previous state because
        // syncEntrySelections has not run yet. With no other selection the result is empty and the
        // sync clears the view.
        List<Entry<?>> selections = new ArrayList<>(calendarView.getSelections());
        selections.remove(entry);
        if (selections.isEmpty()) { return; }

        selections.sort(compareEntryStart());
        Entry<?> selection = selections.get(0);
        ZonedDateTime selectionStart = selection.getStartAsZonedDateTime();
        ZonedDateTime selectionEnd = selection.getEndAsZonedDateTime();
        ArrayList<Entry<?>> newEntrySelections;
        // Example: anchor 10:00-10:30, clicked 14:00-14:45, selects every entry lying fully within
        // 10:00-14:45.
        if (compareEntryStart().compare(entry, selection) > 0) { // new entry starts after the original entry
            newEntrySelections = getEntriesInRange(selectionStart, entry.getEndAsZonedDateTime());
        } else { // new entry starts before the original entry
            newEntrySelections = getEntriesInRange(entry.getStartAsZonedDateTime(), selectionEnd);
        }
        entrySelections.addAll(newEntrySelections);
    }

    /**
     * Handles selection logic for date clicking. Updates dateSelections.
     */
    public void handleDateClick(SelectionEvent event) {
        LocalDate date = event.getStartDateTime().toLocalDate();
        SelectionEvent.SelectionMode selectionMode = event.getSelectionMode();
        // Taken before dateSelections is cleared below. It is the earliest selected date, or the
        // clicked date if none is selected.
        LocalDate shiftClickStartDate = getLastSelectionStartDate(date);

        entrySelections.clear();
        if (selectionMode != SelectionEvent.SelectionMode.CLICK_SHORTCUT) {
            dateSelections.clear();
        }

        switch (event.getSelectionMode()) {
            case CLICK_SINGLE, CLICK_SHORTCUT -> toggleDateSelection(date); // single or shortcut click
            case CLICK_SHIFT -> handleDateShiftClick(date, shiftClickStartDate); // shift click
        }

        syncDateSelections();
    }

    private void handleDateShiftClick(LocalDate date, LocalDate shiftClickStartDate) {
        // The range is inclusive at both ends. Only dates that have entries are added.
        if (date.isBefore(shiftClickStartDate) || date.equals(shiftClickStartDate)) {
            selectDateRangeWithData(dateSelections, date, shiftClickStartDate);

        } else if (date.isAfter(shiftClickStartDate)) {
            selectDateRangeWithData(dateSelections, shiftClickStartDate, date);
        }
    }

    /**
     * To handle selections with a startTime and endTime
     * @param event CONTROL_TIME_RANGE SelectionEvent
     */
    private void handleControlTimeRangeSelection(SelectionEvent event) {
        if (isClickModeProperty.get()) { return; }

        entrySelections.clear();

        // create list of Pairs of ZonedDateTimes with startTime and endTime
        List<Pair<ZonedDateTime, ZonedDateTime>> timeRanges = new ArrayList<>();
        ZonedDateTime startTime = event.getStartDateTime();
        ZonedDateTime endTime = event.getEndDateTime();
        LocalDate date1 = startTime.toLocalDate();
        LocalDate date2 = event.getEndDateTime().toLocalDate();
        // Builds one range per day with the same clock times. Example: drag from day 1 09:00 to
        // day 3 17:00 gives three ranges of 09:00-17:00.
        while (!(date1.isAfter(date2))) {
            ZonedDateTime newZonedDateTime1 = ZonedDateTime.of(date1, startTime.toLocalTime(), startTime.getZone());
            ZonedDateTime newZonedDateTime2 = ZonedDateTime.of(date1, endTime.toLocalTime(), endTime.getZone());
            timeRanges.add(new Pair<>(newZonedDateTime1, newZonedDateTime2));
            date1 = date1.plusDays(1L);
        }

        // add entries to selections
        for (Pair<ZonedDateTime, ZonedDateTime> timeRange : timeRanges) {
            ArrayList<Entry<?>> selectedEntries = getEntriesInRange(timeRange.getKey(), timeRange.getValue());
            entrySelections.addAll(selectedEntries);
        }

        syncEntrySelections();
    }

    /**
     * To handle bulk resetting of entrySelections
     * Converts local zoned date times to UTC
     */
    private void handleControlStartEndSelection(SelectionEvent event) {
        // Ignored in click mode, like the time range drag.
        if (isClickModeProperty.get()) { return; }

        entrySelections.clear();

        // one range from start to end (each entry once, not once per day of the range)
        entrySelections.addAll(getEntriesInRange(event.getStartDateTime(), event.getEndDateTime()));

        syncEntrySelections();
    }

    /**
     * Gives dateSelections precedence over entry selections
     */
    private void selectFullDates(List<LocalDate> dateList) {
        entrySelections.clear();

        // Uses the calendar at index 1, as getEntriesInRange and dateHasFiles do.
        Calendar<?> calendar = calendarView.getCalendars().get(1);
        for (LocalDate date : dateList) {
            List<Entry<?>> selectedEntries = getEntriesInDateRange(date, date, zoneIdProperty.get(), calendar);
            // An entry crossing midnight is found under both dates, so it is added once.
            selectedEntries.stream().filter(e -> !entrySelections.contains(e)).forEach(entrySelections::add);
        }

        updateDayWeekMonthSelections();
    }

    private LocalDate getLastSelectionStartDate(LocalDate date) {
        if (dateSelections.isEmpty()) {
            return date;
        } else {
            return dateSelections.stream().sorted().toList().get(0);
        }
    }

    /**
     * Used to get dates from entry selections for YearView time range selection
     */
    private ArrayList<LocalDate> getDatesFromEntrySelections() {
        // An entry crossing midnight adds both its start date and its end date.
        ArrayList<LocalDate> dates = new ArrayList<>();
        for (Entry<?> entry : entrySelections) { // add all start and end dates into dates, without duplicates
            if (!dates.contains(entry.getStartDate())) dates.add(entry.getStartDate());
            if (!dates.contains(entry.getEndDate())) dates.add(entry.getEndDate());
        }

        for (LocalDate date : dates) {
            ZonedDateTime zonedDateTime = ZonedDateTime.of(date, LocalTime.MIDNIGHT, ZoneId.of("UTC"));
            date = zonedDateTime.withZoneSameInstant(zoneIdProperty.get()).toLocalDate();
        }

        return dates;
    }

    /**
     * Generic method to do the basics of selecting and deselecting entries
     * @param entry target Entry
     */
    private void toggleEntrySelection(Entry<?> entry) {
        // Membership is read from the view, so this must run before updateDayWeekMonthSelections
        // rewrites it.
        if (calendarView.getSelections().contains(entry)) {
            entrySelections.remove(entry);
        } else {
            entrySelections.add(entry);
        }
    }

    private void toggleDateSelection(LocalDate date) {
        if (dateSelections.contains(date)) {
            dateSelections.remove(date);
        } else {
            // A date with no entries can't be selected.
            if (dateHasFiles(date)) { dateSelections.add(date); }
        }
    }

    private void selectDateRangeWithData(ArrayList<LocalDate> dateList, LocalDate startDate, LocalDate endDate) {
        // The start date is always checked once, even when endDate is before it. Example: Mar 1 to
        // Mar 3 checks days 1, 2 and 3.
        do {
            if (dateHasFiles(startDate)) { dateList.add(startDate); }
            startDate = startDate.plusDays(1);
        } while (!(endDate.isBefore(startDate)));
    }

    /**
     * Clears dateSelections and then syncs dateSelections with other views
     */
    private void clearAllSelections() {
        // syncDateSelections with an empty list also clears the entry selections and the view.
        dateSelections.clear();

        syncDateSelections();
    }

    public static ZonedDateTime setToUTC(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));
    }

    /**
     * Inclusive list with at least one element. Example: (Mar 1, Mar 3) gives [Mar 1, Mar 2, Mar
     * 3]. An end before the start gives [start].
     */
    private ArrayList<LocalDate> createDateRangeList(LocalDate startDate, LocalDate endDate) {
        ArrayList<LocalDate> dates = new ArrayList<>();
        do {
            dates.add(startDate);
            startDate = startDate.plusDays(1);
        } while (!(endDate.isBefore(startDate)));

        return dates;
    }

    public ArrayList<Entry<?>> getEntrySelections() { return entrySelections; }

    // checks the calendar at index 1 for entries on the given date
    private boolean dateHasFiles(LocalDate date) {
        // The lookup uses the view's current zone, so the same entry can fall on a different date
        // after a zone change.
        Map<LocalDate, List<Entry<?>>> entries = calendarView.getCalendars().get(1).findEntries(date, date, zoneIdProperty.get());

        return !(entries.isEmpty());
    }

    private static Comparator<Entry<?>> compareEntryStart() {
        // Orders by wall-clock start in each entry's own zone, not by instant.
        return Comparator.comparing(Entry::getStartAsLocalDateTime);
    }

    /**
     * Gets Entries between two ZonedDateTimes (inclusive) that are not just sharing a date
     * The date lookup is done in UTC
     * @return ArrayList of Entries
     */
    ArrayList<Entry<?>> getEntriesInRange(ZonedDateTime startDateTime, ZonedDateTime endDateTime) {
        // Dates are looked up in UTC so that entries are found even when their UTC date differs
        // from the local date. Example: 23:30 at UTC-7 on Mar 3 is 06:30 UTC on Mar 4.
        ZonedDateTime startDateTimeUTC = setToUTC(startDateTime);
        ZonedDateTime endDateTimeUTC = setToUTC(endDateTime);

        Calendar<?> calendar = calendarView.getCalendars().get(1);
        List<Entry<?>> entries = getEntriesInDateRange(startDateTimeUTC.toLocalDate(),
                endDateTimeUTC.toLocalDate(), ZoneId.of("UTC"), calendar);

        ArrayList<Entry<?>> equalZoneEntries = new ArrayList<>(); // entries fully within the start/end times

        // keep entries that start no earlier than startDateTime and end no later than endDateTime
        for (Entry<?> entry : entries) {
            // ZonedDateTime comparisons are by instant, so the zones of the entry and the bounds
            // don't have to match.
            if (!(entry.getStartAsZonedDateTime().isBefore(startDateTime)) && !(entry.getEndAsZonedDateTime().isAfter(endDateTime))) {
                equalZoneEntries.add(entry);
            }
        }

        return equalZoneEntries;
    }

    /**
     * Gets Entries within a date range
     * @return List of Entries
     */
    private static List<Entry<?>> getEntriesInDateRange(LocalDate first, LocalDate second, ZoneId fieldZone, Calendar<?> calendar) {
        // distinct() is needed because a multi-day entry is returned once per date it covers.
        return calendar.findEntries(first, second, fieldZone).values().stream().flatMap(Collection::stream).distinct().toList();
    }

    /**
     * updateYearViewSelections replaces dateSelections, so it runs last.
     */
    private void syncEntrySelections() {
        updateSelectionSummary();
        updateDayWeekMonthSelections();
        updateYearViewSelections();
    }

    private void syncDateSelections() {
        // Entries are derived from the dates first. The year view then recomputes dateSelections
        // from those entries.
        selectFullDates(dateSelections);
        updateYearViewSelections();
        updateSelectionSummary();
    }

    private void updateDayWeekMonthSelections() {
        calendarView.getSelections().clear();
        for (Entry<?> entry : entrySelections) {
            calendarView.getSelections().add(entry);
        }
    }

    private void updateYearViewSelections() {
        // Swaps in a new list, so earlier references to the old list no longer track the
        // selection.
        this.dateSelections = getDatesFromEntrySelections();
        calController.updateYearViewSelections(dateSelections);
    }

    /**
     * Durations are summed per entry, so overlapping entries are each counted in full.
     */
    private void updateSelectionSummary() {
        Duration totalDuration = Duration.ZERO;
        for (Entry<?> entry : getEntrySelections()) {
            totalDuration = totalDuration.plus(entry.getDuration());
        }
        calController.updateSelectionSummary(getEntrySelections().size(), totalDuration);
    }

}
