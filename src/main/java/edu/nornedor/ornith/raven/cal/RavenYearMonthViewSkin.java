package edu.nornedor.ornith.raven.cal;

import com.calendarfx.view.YearMonthView;

import impl.com.calendarfx.view.YearMonthViewSkin;

import java.time.LocalDate;
import java.time.LocalTime;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Skin of one month on the calendar's year page. A click on a day raises a
 * {@link SelectionEvent#DATE_SELECTION} for that full day (handled by the dialog's
 * selection listeners); the selected days are shown with the "raven-selected-date" style.
 */
public class RavenYearMonthViewSkin extends YearMonthViewSkin {
    private static final String SELECTED_DATE = "raven-selected-date";

    public RavenYearMonthViewSkin(YearMonthView view) {
        super(view);
        // Primary presses on a date cell become DATE_SELECTION events and are consumed.
        view.addEventFilter(MouseEvent.MOUSE_PRESSED, this::onDatePressed);
        view.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (getDateCell(event) != null) event.consume(); // selection is done by the listeners
        });
        // Recomputed when the shown month changes, since the cells then carry other dates.
        view.yearMonthProperty().addListener(it -> updateSelectionColors());
    }

    private void onDatePressed(MouseEvent event) {
        YearMonthView.DateCell cell = getDateCell(event);
        // Presses outside a cell, on cells without a date, or with a non-primary button are left
        // to CalendarFX.
        if (cell == null || cell.getDate() == null || event.getButton() != MouseButton.PRIMARY) return;
        LocalDate date = cell.getDate();
        YearMonthView view = getSkinnable();
        view.fireEvent(new SelectionEvent(SelectionEvent.DATE_SELECTION,
                CalSelectionManager.getCursorSelectionMode(event),
                date.atStartOfDay(view.getZoneId()),
                date.atTime(LocalTime.MAX).atZone(view.getZoneId())));
        event.consume();
    }

    private YearMonthView.DateCell getDateCell(MouseEvent event) {
        // Walks from the event target up to the view itself. A press on a cell's child still finds
        // the cell; anything outside a cell gives null.
        Node node = event.getTarget() instanceof Node n ? n : null;
        while (node != null && node != getSkinnable()) {
            if (node instanceof YearMonthView.DateCell cell) return cell;
            node = node.getParent();
        }
        return null;
    }

    /**
     * Marks the day cells whose dates are in the view's selected dates.
     */
    void updateSelectionColors() {
        for (Node node : getSkinnable().lookupAll(".month-day")) {
            if (node instanceof YearMonthView.DateCell cell) {
                // Removed first so a cell now showing another date loses its old mark.
                cell.getStyleClass().remove(SELECTED_DATE);
                if (cell.getDate() != null && getSkinnable().getSelectedDates().contains(cell.getDate())) {
                    cell.getStyleClass().add(SELECTED_DATE);
                }
            }
        }
    }
}
