/*
 * Builds the single calendar window used to pick recordings and returns a SignalSource as the
 * dialog result. A CalendarView with day, week, month and year pages is placed in a border pane,
 * and that pane becomes the scene of the dialog's own stage. Mouse presses on entry views and date
 * selections from the year page become SelectionEvents passed to every registered listener. Event
 * filters block dragging and most clicks on the pages, and allow presses only while click mode is
 * on. The result itself comes from a callback that must be set before the dialog closes or
 * continues.
 */
package edu.nornedor.ornith.raven.cal;

import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.DayEntryView;
import com.calendarfx.view.EntryViewBase;
import com.calendarfx.view.MonthEntryView;
import com.calendarfx.view.WeekDayView;
import com.calendarfx.view.YearView;
import com.calendarfx.view.page.DayPage;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.ui.SignalSetupController;
import edu.nornedor.raven.core.ui.WindowProvider;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

public class CalendarDialog extends Dialog<edu.nornedor.raven.core.audio.SignalSource> 
    implements WindowProvider{
    private static CalendarDialog instance;
    /**
     * Only these four pages are offered in the view.
     */
    private final CalendarView calendarView
        = new CalendarView(
            CalendarView.Page.DAY, CalendarView.Page.WEEK,
            CalendarView.Page.MONTH, CalendarView.Page.YEAR);
    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
    /**
     * Listeners are called in the order they were registered.
     */
    private final ArrayList<SelectionEventListener> selectionEventListeners = new ArrayList<>();

    private final BorderPane borderPane = new BorderPane();
    private final BooleanProperty isClickModeProperty = new SimpleBooleanProperty();
    public BooleanProperty isClickModeProperty() {
        return isClickModeProperty;
    }
    private final ObjectProperty<ZoneId> zoneIdProperty = new SimpleObjectProperty<>();
    public ObjectProperty<ZoneId> zoneIdProperty() {
        return zoneIdProperty;
    }

    /**
     * Supplies the result each time returnSignalSource runs.
     */
    private ResultCallback<edu.nornedor.raven.core.audio.SignalSource> resultCallback;

    /**
     * InitStage runs last because it puts the border pane, already filled by InitCalendarView,
     * into a new scene.
     */
    private CalendarDialog() {
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());
        InitDialog();
        InitCalendarView();
        InitStage();
    }

    public static CalendarDialog getInstance(){
        // Sets the JVM default locale to the active language's locale on every call, before the
        // first instance builds its views.
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());
        if(instance == null) instance = new CalendarDialog();
        return instance;
    }

    public void setBottomPane(Region script){
        borderPane.setBottom(script);
    }

    public void registerSelectionEventListener(SelectionEventListener listener){
        this.selectionEventListeners.add(listener);
    }

    @Override
    public Window getWindow(){
        // Valid once InitStage has set the border pane's scene, which the constructor does.
        return borderPane.getScene().getWindow();
    }

    private void InitDialog(){
        // A close request returns the callback's result; resultCallback must be set by then, which
        // CalendarController does in its initDialog.
        setOnCloseRequest(event -> returnSignalSource());
    }

    private void InitCalendarView(){
        calendarView.setSkin(new RavenCalendarViewSkin(calendarView));
        calendarView.setShowPrintButton(false);
        calendarView.setShowAddCalendarButton(false);

        calendarView.setShowSourceTrayButton(false);
        calendarView.setShowSourceTray(false);
        calendarView.setShowToday(false);
        calendarView.showDateTime(LocalDateTime.now());
        calendarView.showWeekPage();
        // Replaces the view's context menu with RavenContextMenuProvider.
        calendarView.setContextMenuCallback(new RavenContextMenuProvider());
        // Run before the page set-up below, so the pages start in the current system offset.
        setZoneIdOptions();

        calendarView.getDayPage().setShowDayPageLayoutControls(false);
        calendarView.getDayPage().setShowLayoutButton(false); // Removes horizontal layout button
        calendarView.getDayPage().setEnableTimeZoneSupport(true);
        calendarView.getDayPage().getDetailedDayView().setEnableCurrentTimeMarker(false);
        calendarView.getDayPage().getDetailedDayView().setEnableCurrentTimeCircle(false);
        calendarView.getDayPage().setDayPageLayout(DayPage.DayPageLayout.DAY_ONLY);
        calendarView.getDayPage().getDetailedDayView().getDayView().setVisibleHours(24); // Show all 24 hours of the day

        calendarView.getWeekPage().setShowLayoutButton(false);
        calendarView.getWeekPage().getDetailedWeekView().setEnableCurrentTimeCircle(false);
        calendarView.getWeekPage().getDetailedWeekView().setEnableCurrentTimeMarker(false);

        calendarView.getMonthPage().getMonthView().setShowCurrentWeek(false);
   
        YearView yearView = calendarView.getYearPage().getYearView();
        yearView.setSkin(new RavenYearViewSkin(yearView));

        // Day and week entry views are built by the factory so each one reports presses as
        // selection events.
        calendarView.getDayPage().getDetailedDayView().getDayView().setEntryViewFactory(CreateDayEntryViewCallback());
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setWeekDayViewFactory(param -> {
            WeekDayView weekDayView = new WeekDayView();
            weekDayView.setEntryViewFactory(CreateDayEntryViewCallback());
            return weekDayView;
        });
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setVisibleHours(24);
        calendarView.getMonthPage().getMonthView().setEntryViewFactory(CreateMonthEntryViewCallback());
        // These filters sit on the date controls, which are ancestors of the entry views, so when
        // click mode is off a press is consumed before the entry filters see it and no entry
        // selection happens.
        filterClicksForDateTimeMode(calendarView.getDayPage().getDetailedDayView().getDayView());
        filterClicksForDateTimeMode(calendarView.getWeekPage().getDetailedWeekView().getWeekView());
        filterClicksForDateTimeMode(calendarView.getMonthPage().getMonthView());
        filterClicksForDateTimeMode(calendarView.getYearPage().getYearView());
        // disable time adjustment controls for days ranges
        calendarView.getDayPage().addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        calendarView.getDayPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
        calendarView.getWeekPage().addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        calendarView.getWeekPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
        calendarView.getMonthPage().addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
        calendarView.getMonthPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
        // Year page clicks are not consumed, so whole-day selection there still produces
        // DATE_SELECTION events.
        calendarView.getYearPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
        // full days clicked on the year page (RavenYearMonthViewSkin)
        calendarView.addEventHandler(SelectionEvent.DATE_SELECTION,
                event -> selectionEventListeners.forEach(l -> l.handleSelectionEvent(event)));
        borderPane.setCenter(calendarView);
    }

    /**
     * Allows the mouse to be used to manipulate the view and not the selections
     * @param dateControl The DateControl this filter will be applied to
     */
    private void filterClicksForDateTimeMode(DateControl dateControl){
        dateControl.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // Consumes the press when click mode is off, so the mouse only changes the view.
            if(!isClickModeProperty().getValue()) event.consume();
        });
    }

    private void setZoneIdOptions(){
        // The offered zones become exactly the ids in ZONE_OFFSETS.
        calendarView.getAvailableZoneIds().clear();
        String[] tz_ids = SignalSetupController.ZONE_OFFSETS;
        for (String z : tz_ids) {
            calendarView.getAvailableZoneIds().add(ZoneId.of(z));
        }
        // Starts at the machine's current fixed offset, e.g. a zone now at +02:00 gives ZoneId
        // "+02:00", so a daylight-saving zone is fixed at today's offset.
        calendarView.setZoneId(ZoneId.of(String.valueOf(ZoneId.systemDefault().getRules().getOffset(Instant.now()))));
        // Links this property to the view's zone; CalendarController binds the view's zone to its
        // own property as well.
        zoneIdProperty.bindBidirectional(calendarView.zoneIdProperty());
    }

    private Callback<Entry<?>, DayEntryView> CreateDayEntryViewCallback(){
        return param -> {
            DayEntryView entryView = new DayEntryView(param);
            entryView.addEventFilter(MouseEvent.MOUSE_PRESSED, this::OnEntrySelectionChanged);
            return entryView;
        };
    }

    private Callback<Entry<?>, MonthEntryView> CreateMonthEntryViewCallback(){
        return param -> {
            MonthEntryView entryView = new MonthEntryView(param);
            entryView.addEventFilter(MouseEvent.MOUSE_PRESSED, this::OnEntrySelectionChanged);
            return entryView;
        };
    }

    private void OnEntrySelectionChanged(MouseEvent mouseEvent){
        // Only the primary button selects; other buttons pass through unchanged.
        if(mouseEvent.getButton() != MouseButton.PRIMARY) return;
        // The selection mode is taken from the mouse event, and the entry comes from the entry
        // view the filter is attached to.
        SelectionEvent selectionEvent = new SelectionEvent(SelectionEvent.ENTRY_SELECTION,
                CalSelectionManager.getCursorSelectionMode(mouseEvent),
                ((EntryViewBase<?>)mouseEvent.getSource()).getEntry());
        for(SelectionEventListener l : this.selectionEventListeners){
            l.handleSelectionEvent(selectionEvent);
        }
        // Consumed so the press goes no further once the listeners have handled it.
        mouseEvent.consume();
    }

    protected CalendarView getCalendarView(){
        return calendarView;
    }

    private void InitStage(){
        Stage dialogStage = ((Stage) getDialogPane().getScene().getWindow());
        // The dialog's own pane is not shown; the stage displays the border pane instead.
        Scene dialogScene = new Scene(borderPane);

        dialogStage.setTitle(resourceBundle.getString("cal"));
        dialogStage.setResizable(true);
        dialogStage.setScene(dialogScene);
        dialogStage.setOnCloseRequest(event -> {
            setResult(null); // the title-bar button cancels: no signal, nor the one an earlier Continue left
            dialogStage.close();
        });
        // Sized after layout to 67% of the primary screen's visual bounds, e.g. 1920 by 1040 gives
        // 1286.4 by 696.8, then centred.
        Platform.runLater(() -> {
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            dialogStage.setWidth(screenBounds.getWidth() * 0.67);
            dialogStage.setHeight(screenBounds.getHeight() * 0.67);
            dialogStage.centerOnScreen();
        });
    }

    public void returnSignalSource()
    {
        // The result may be null when the callback finds nothing selected.
        this.setResult(resultCallback.getResult());
        close();
    }

    protected void refreshViewData(){
        calendarView.refreshData();
    }
    /**
     * Sets the callback that supplies the result signal source
     * @param callback CallbackFunction for returning the result
     */
    public void setResultCallback(ResultCallback<edu.nornedor.raven.core.audio.SignalSource> callback)
    {
        resultCallback = callback;
    }

    @FunctionalInterface
    public interface ResultCallback<SignalSource> {
        SignalSource getResult();
    }

}
