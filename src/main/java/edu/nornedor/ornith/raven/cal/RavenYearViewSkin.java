/*
 * Lays out the twelve month views of a CalendarFX year view as a three-row, four-column grid
 * inside a scroll pane. Each month view gets its own skin and stylesheet, with arrows, today
 * marking, week numbers and usage colours turned off, and is bound to the year view. A listener on
 * the year view's date re-dates every month view to the first day of its month in the new year.
 * updateSelections spreads a list of dates over the month views by month and then asks each month
 * skin to refresh its selection colours.
 */
package edu.nornedor.ornith.raven.cal;

import com.calendarfx.view.YearMonthView;
import com.calendarfx.view.YearView;

import impl.com.calendarfx.view.DateControlSkin;

import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenYearViewSkin extends DateControlSkin<YearView> {
    private static final Logger sLog = LoggerFactory.getLogger(RavenYearViewSkin.class);
    public SimpleObjectProperty<LocalDate> clickedDate = new SimpleObjectProperty<>();

    public RavenYearViewSkin(YearView calendarView) {
        super(calendarView);

        // Fires on any date change, even within the same year, and moves all twelve month views to
        // the year of the new date.
        calendarView.dateProperty().addListener(it -> updateMonths());

        ScrollPane scrollPane = new ScrollPane();

        GridPane gridPane = new GridPane();
        gridPane.getStyleClass().add("container");
        gridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Three rows times four columns gives twelve cells, one per month; every row and column
        // may grow, so the months share extra space evenly.
        for (int i = 0; i < 3; i++) {
            RowConstraints rc = new RowConstraints();
            rc.setMinHeight(Region.USE_PREF_SIZE);
            rc.setPrefHeight(Region.USE_COMPUTED_SIZE);
            rc.setMaxHeight(Region.USE_COMPUTED_SIZE);
            rc.setVgrow(Priority.ALWAYS);
            rc.setValignment(VPos.CENTER);
            gridPane.getRowConstraints().add(rc);
        }

        for (int i = 0; i < 4; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setMinWidth(Region.USE_PREF_SIZE);
            cc.setPrefWidth(Region.USE_COMPUTED_SIZE);
            cc.setMaxWidth(Region.USE_COMPUTED_SIZE);
            cc.setHgrow(Priority.ALWAYS);
            cc.setHalignment(HPos.CENTER);
            gridPane.getColumnConstraints().add(cc);
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // Maps grid position to month in row-major order, for example row 1, column 2
                // gives 1*4+2+1 = 7, which is JULY.
                Month month = Month.of(row * 4 + col + 1);
                YearMonthView monthView = calendarView.getMonthView(month);
                // Sets the starting date from the year view's year; updateMonths later derives the
                // year from the view's date instead.
                monthView.setDate(YearMonth.of(getSkinnable().getYear().getValue(), month).atDay(1));
                // updateSelections casts each month view's skin to RavenYearMonthViewSkin, so this
                // skin must stay installed.
                monthView.setSkin(new RavenYearMonthViewSkin(monthView));
                monthView.setShowMonthArrows(false);
                monthView.setShowTodayButton(false);
                monthView.setShowToday(false);
                monthView.setShowWeekNumbers(false);
                monthView.setShowUsageColors(false);
                monthView.setClickBehaviour(YearMonthView.ClickBehaviour.PERFORM_SELECTION);
                monthView.getStylesheets().add(getClass().getResource("raven-calendar.css").toExternalForm());
                gridPane.add(monthView, col, row);

                // With bindDate false the month views share the year view's settings but not its
                // date, so each one can keep showing its own month.
                calendarView.bind(monthView, false);
            }
        }

        scrollPane.setContent(gridPane);
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        getChildren().add(scrollPane);

        // Aligns the months with the current date once at construction, because the date listener
        // only reacts to later changes.
        updateMonths();
    }

    void updateSelections(List<LocalDate> dates) {
        sLog.debug("Updating selections with " + dates.toString());
        // Grouping uses only the month and ignores the year, so dates in the same month of two
        // different years end up in the same month view.
        Map<Month, List<LocalDate>> datesByMonth = dates.stream()
                .collect(Collectors.groupingBy(LocalDate::getMonth));
        for (Month month : Month.values()) {
            YearMonthView monthView = getSkinnable().getMonthView(month);
            // Clearing every month first drops selections from months that are not in the new
            // list; an empty list clears all twelve.
            monthView.getSelectedDates().clear();
            if (datesByMonth.containsKey(month)) {
                monthView.getSelectedDates().addAll(datesByMonth.get(month));
            }
            // @TODO It would be nice to have this auto-update.
            ((RavenYearMonthViewSkin) monthView.getSkin()).updateSelectionColors();
        }
    }

    private void updateMonths() {
        YearView calendarView = getSkinnable();
        int year = calendarView.getDate().getYear();

        for (Month month : Month.values()) {
            YearMonth yearMonth = YearMonth.of(year, month);
            YearMonthView monthView = calendarView.getMonthView(month);
            // A zero minimum size lets the grid shrink a month view below its preferred size
            // instead of forcing scrolling.
            monthView.setMinSize(0, 0);
            monthView.setDate(yearMonth.atDay(1));
        }
    }
}
