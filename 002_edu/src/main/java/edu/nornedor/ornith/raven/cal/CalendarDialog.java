/*
 * Wraps a CalendarFX calendar view in a single shared dialog. The view is set up for viewing only,
 * and presses on its entries become selection events for the registered listeners. The private
 * constructor runs dialog, view and stage setup in that order, and getInstance builds the dialog
 * only on its first call, so all callers share one set of listeners, bottom pane, click mode and
 * result callback. A primary-button press on an entry view goes through OnEntrySelectionChanged to
 * every listener, but only while click mode lets presses through the date controls. A dialog close
 * request stores the result callback's signal source, while the stage's own close request clears
 * the result.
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
import com.calendarfx.view.page.YearPage;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.data.ZoneIdProperty;
import edu.nornedor.raven.core.ui.RavenDialog;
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
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

public class CalendarDialog extends RavenDialog<SignalSource> implements WindowProvider

{
   /**
    * Created on the first getInstance call and then kept, so the setup below runs once for the
    * program's life.
    */
   private static CalendarDialog instance;

   /**
    * While false, the press filters from filterClicksForDateTimeMode consume presses in the
    * capture phase at the day, week, month and year controls, so the entry views inside them never
    * see the press either.
    */
   private final BooleanProperty isClickModeProperty = new SimpleBooleanProperty();

   public BooleanProperty isClickModeProperty() { return isClickModeProperty; }

   /**
    * Bound both ways to the calendar view's zone in setZoneIdOptions, so setting either one
    * changes both.
    */
   private final ZoneIdProperty zoneIdProperty = new ZoneIdProperty();

   public ZoneIdProperty zoneIdProperty() { return zoneIdProperty; }

   /**
    * Only these four pages are offered; InitCalendarView opens on the week page.
    */
   private final CalendarView calendarView = new CalendarView(
         CalendarView.Page.DAY,
         CalendarView.Page.WEEK,
         CalendarView.Page.MONTH,
         CalendarView.Page.YEAR);

   private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");

   /**
    * Called in insertion order; a listener added twice is kept twice and called twice, and nothing
    * here removes listeners.
    */
   private final ArrayList<SelectionEventListener> selectionEventListeners = new ArrayList<>();

   /**
    * The calendar view is placed in the center and callers set the bottom through setBottomPane;
    * InitStage makes this pane the dialog content.
    */
   final BorderPane borderPane = new BorderPane();

   /**
    * Asked by returnSignalSource for the value to store as the dialog result; set through
    * setResultCallback.
    */
   private ResultCallback<SignalSource> resultCallback;

   /**
    * The type parameter is named SignalSource, so inside this interface it hides the imported
    * class of that name, and getResult returns whatever type argument the caller supplies.
    */
   @FunctionalInterface
   public interface ResultCallback<SignalSource>
   {
      SignalSource getResult();
   }

   /**
    * Sets the JVM-wide default locale to the application's active one before any view is built,
    * and fills borderPane in InitCalendarView before InitStage puts it into the dialog pane.
    */
   private CalendarDialog()
   {
      Locale.setDefault(Application.getLanguageManager().getActiveLocale());

      InitDialog();
      InitCalendarView();
      InitStage();
   }

   /**
    * Resets the default locale on every call, but controls built on the first call are not
    * rebuilt, so their text keeps the locale that was active then.
    */
   public static CalendarDialog getInstance()
   {
      Locale.setDefault(Application.getLanguageManager().getActiveLocale());

      if (instance == null) { instance = new CalendarDialog(); }
      return instance;
   }

   /**
    * Replaces any earlier bottom region; because the dialog is shared, the last caller's region is
    * the one shown.
    */
   public void setBottomPane(Region region)
   {
      borderPane.setBottom(region);
   }

   public void registerSelectionEventListener(SelectionEventListener listener)
   {
      selectionEventListeners.add(listener);
   }

   @Override
   public Window getWindow()
   {
      // Returns the same window that InitStage casts to Stage and configures.
      return getDialogPane().getScene().getWindow();
   }

   private void InitDialog()
   {
      // On any dialog close request, the callback's signal source becomes the result before the
      // dialog closes.
      setOnCloseRequest(windowEvent -> returnSignalSource());
   }

   private void InitCalendarView()
   {
      calendarView.setSkin(new RavenCalendarViewSkin(calendarView));
      calendarView.setShowPrintButton(false);
      calendarView.setShowAddCalendarButton(false);
      calendarView.setShowSourceTrayButton(false);
      calendarView.setShowSourceTray(false);
      calendarView.setShowToday(false);
      // Opens at the current local date and time, then switches to the week page.
      calendarView.showDateTime(LocalDateTime.now());
      calendarView.showWeekPage();

      calendarView.setContextMenuCallback(new RavenContextMenuProvider());

      // Fills the zone choices and binds zoneIdProperty before the day page turns on time zone
      // support.
      setZoneIdOptions();

      calendarView.getDayPage().setShowDayPageLayoutControls(false);
      calendarView.getDayPage().setShowLayoutButton(false);
      calendarView.getDayPage().setEnableTimeZoneSupport(true);
      calendarView.getDayPage().getDetailedDayView().setEnableCurrentTimeMarker(false);
      calendarView.getDayPage().getDetailedDayView().setEnableCurrentTimeCircle(false);
      calendarView.getDayPage().setDayPageLayout(DayPage.DayPageLayout.DAY_ONLY);
      // With 24 visible hours, the whole day fits in the view's height.
      calendarView.getDayPage().getDetailedDayView().getDayView().setVisibleHours(24);

      calendarView.getWeekPage().setShowLayoutButton(false);
      calendarView.getWeekPage().getDetailedWeekView().setEnableCurrentTimeCircle(false);
      calendarView.getWeekPage().getDetailedWeekView().setEnableCurrentTimeMarker(false);

      calendarView.getMonthPage().getMonthView().setShowCurrentWeek(false);

      YearView yearView = calendarView.getYearPage().getYearView();
      yearView.setSkin(new RavenYearViewSkin(yearView));

      YearPage yearPage = calendarView.getYearPage();
      yearPage.setSkin(new RavenYearPageSkin(yearPage));

      // Day and week entries are built through CreateDayEntryViewCallback and month entries
      // through CreateMonthEntryViewCallback, so every entry view gets the press filter that
      // raises selection events.
      calendarView.getDayPage().getDetailedDayView().getDayView().setEntryViewFactory(CreateDayEntryViewCallback());

      // The week view builds each day column through this factory, so each new column must get the
      // entry view factory itself.
      calendarView.getWeekPage().getDetailedWeekView().getWeekView().
            setWeekDayViewFactory(parameter -> {
               var weekDayView = new WeekDayView();
               weekDayView.setEntryViewFactory(CreateDayEntryViewCallback());
               return weekDayView;
            });
      calendarView.getWeekPage().getDetailedWeekView().getWeekView().setVisibleHours(24);

      calendarView.getMonthPage().getMonthView().setEntryViewFactory(CreateMonthEntryViewCallback());

      // Gates presses on all four controls by click mode; see isClickModeProperty.
      filterClicksForDateTimeMode(calendarView.getDayPage().getDetailedDayView().getDayView());
      filterClicksForDateTimeMode(calendarView.getWeekPage().getDetailedWeekView().getWeekView());
      filterClicksForDateTimeMode(calendarView.getMonthPage().getMonthView());
      filterClicksForDateTimeMode(calendarView.getYearPage().getYearView());

      // Clicks and drags are consumed at the page level in the capture phase, before any control
      // or entry sees them. Presses still get through, so the entry press filters keep working.
      // The year page blocks only drags and lets clicks through.
      calendarView.getDayPage().addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
      calendarView.getDayPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
      calendarView.getWeekPage().addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
      calendarView.getWeekPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
      calendarView.getMonthPage().addEventFilter(MouseEvent.MOUSE_CLICKED, Event::consume);
      calendarView.getMonthPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);
      calendarView.getYearPage().addEventFilter(MouseEvent.MOUSE_DRAGGED, Event::consume);

      borderPane.setCenter(calendarView);
      BorderPane.setAlignment(calendarView, Pos.TOP_LEFT);
   }

   private void filterClicksForDateTimeMode(DateControl dateControl)
   {
      // Runs in the capture phase, ahead of the handlers of the control and its children.
      dateControl.addEventFilter(MouseEvent.MOUSE_PRESSED, Event -> {
         if (!isClickModeProperty().getValue()) { Event.consume(); }
      });
   }

   private void setZoneIdOptions()
   {
      // The list is cleared first, so the offsets from SignalSetupController are the only choices
      // offered.
      calendarView.getAvailableZoneIds().clear();
      for (String offset : SignalSetupController.ZONE_OFFSETS)
      {
         calendarView.getAvailableZoneIds().add(ZoneId.of(offset));
      }
      // The starting zone is the system zone's current offset used as a fixed zone, not its
      // region. For example, a system at +02:00 right now gets ZoneId.of("+02:00"), and one at UTC
      // gets the offset "Z".
      calendarView.setZoneId(ZoneId.of(String.valueOf(ZoneId.systemDefault().getRules().getOffset(Instant.now()))));
      // A bidirectional bind first copies the calendar view's value into zoneIdProperty, so
      // binding after setZoneId starts the shared property at the system offset.
      zoneIdProperty.bindBidirectional(calendarView.zoneIdProperty());
   }

   private Callback<Entry<?>, DayEntryView> CreateDayEntryViewCallback()
   {
      // The lambda parameter is the entry to display, not a callback.
      return callback -> {
         var entryView = new DayEntryView(callback);
         entryView.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> OnEntrySelectionChanged(mouseEvent));

         return entryView;
      };
   }

   private Callback<Entry<?>, MonthEntryView> CreateMonthEntryViewCallback()
   {
      return callback -> {
         var entryView = new MonthEntryView(callback);
         entryView.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> OnEntrySelectionChanged(mouseEvent));

         return entryView;
      };
   }

   private void OnEntrySelectionChanged(MouseEvent mouseEvent)
   {
      // Only primary-button presses produce a selection; any other button leaves the event alone.
      if (mouseEvent.getButton() != MouseButton.PRIMARY) { return; }

      // The event's source is the entry view that carries this filter, so its entry is the one
      // pressed. CalSelectionManager chooses the selection mode from the mouse event.
      var eventType = new SelectionEvent(SelectionEvent.ENTRY_SELECTION,
            CalSelectionManager.getCursorSelectionMode(mouseEvent), ((EntryViewBase) mouseEvent.getSource()).getEntry());

      for (SelectionEventListener listener : selectionEventListeners)
      {
         listener.handleSelectionEvent(eventType);
      }
      // Consumed only after every listener has run, so the press does not go on to the entry
      // view's own handlers.
      mouseEvent.consume();
   }

   protected CalendarView getCalendarView() { return calendarView; }

   private void InitStage()
   {
      // The cast assumes the dialog is hosted in a Stage.
      final Stage window = (Stage)getDialogPane().getScene().getWindow();

      setTitle(resourceBundle.getString("cal"));
      setResizable(true);
      getDialogPane().setContent(borderPane);

      window.setOnCloseRequest(event -> {
         setResult(null); // the title-bar button cancels: no signal, nor the one an earlier Continue left
         window.close();
      });

      // Sizing waits for a later turn of the FX thread. The window takes 0.67 of the primary
      // screen's usable area and is then centered; for example, a 1920 by 1040 visual area gives
      // 1286.4 by 696.8.
      Platform.runLater(() -> {
         final Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();

         double width = 0.67 * visualBounds.getWidth();
         double height = 0.67 * visualBounds.getHeight();

         window.setWidth(width);
         window.setHeight(height);

         window.centerOnScreen();
      });
   }

   /**
    * Takes the callback's current signal source as the result, then closes the dialog.
    */
   public void returnSignalSource() {
      setResult(resultCallback.getResult());
      close();
   }

   /**
    * Reloads the calendar view's data so that changed entries are redrawn.
    */
   protected void refreshViewData()
   {
      calendarView.refreshData();
   }

   public void setResultCallback(ResultCallback<SignalSource> resultCallback) { this.resultCallback = resultCallback; }
}
