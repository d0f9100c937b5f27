package edu.nornedor.ornith.raven.cal;

import com.calendarfx.view.CalendarView;

import impl.com.calendarfx.view.CalendarViewSkin;

/**
 * Skin of the calendar dialog's CalendarView (day, week, month and year pages).
 */
public class RavenCalendarViewSkin extends CalendarViewSkin {

    /**
     * Adds nothing to CalendarViewSkin; the dialog installs it on its CalendarView.
     */
    public RavenCalendarViewSkin(CalendarView view) {
        super(view);
    }
}
