/*
 * Carries one calendar selection as a JavaFX event: a selection mode plus either a pressed entry
 * or a start and end date-time, depending on which constructor built it. Three event types are
 * defined, and CalendarDialog raises ENTRY_SELECTION with the entry under the press. The localized
 * text of each SelectionMode is read from the raven-core bundle once, when the enum is first used.
 * It therefore keeps the language active at that moment.
 */
package edu.nornedor.ornith.raven.cal;

import com.calendarfx.model.Entry;

import edu.nornedor.ornith.raven.product.Application;

import java.time.ZonedDateTime;
import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

public class SelectionEvent extends Event
{
   private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
   /**
    * All three types are direct children of Event.ANY, so a handler registered for one type
    * receives none of the others.
    */
   public static final EventType<SelectionEvent> SELECTION =
         new EventType(Event.ANY, "SELECTION");

   public static final EventType<SelectionEvent> ENTRY_SELECTION =
         new EventType(Event.ANY, "ENTRY_SELECTION");

   public static final EventType<SelectionEvent> DATE_SELECTION =
         new EventType(Event.ANY, "CONTROL_SELECTION");

   /**
    * Each mode's toString gives its localized label, so the modes can be shown directly in list or
    * choice controls.
    */
   public enum SelectionMode
   {
      CLEAR(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.clear.selections")),
      CLICK_SINGLE(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.single.click")),
      CLICK_SHORTCUT(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.shortcut.click")),
      CLICK_SHIFT(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.shift.click")),

      CONTROL_FULL_DAY(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.full.day")),
      CONTROL_START_END(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.start.end")),
      CONTROL_TIME_RANGE(Application.getLanguageManager().getResourceBundle("raven-core").getString("cal.recurring"));

      private final String description;

      SelectionMode(String description)
      {
         this.description = description;
      }

      @Override
      public String toString() { return description; }
   }

   /**
    * Both stay null unless the date-time constructor sets them; likewise entry stays null unless
    * the entry constructor sets it. A listener should read only the fields that its event type
    * fills in.
    */
   private ZonedDateTime startDateTime = null, endDateTime = null;

   /**
    * Lombok generates getSelectionMode here and getEntry below.
    */
   @Getter
   private final SelectionMode selectionMode;

   @Getter
   private Entry<?> entry;

   public SelectionEvent(EventType<? extends Event> eventType, SelectionMode selectionMode)
   {
      super(eventType);
      this.selectionMode = selectionMode;
   }

   public SelectionEvent(EventType<? extends Event> eventType, SelectionMode selectionMode, Entry<?> entry)
   {
      super(eventType);
      this.selectionMode = selectionMode;
      this.entry = entry;
   }

   public SelectionEvent(EventType<? extends Event> eventType, SelectionMode selectionMode, ZonedDateTime startDateTime, ZonedDateTime endDateTime)
   {
      super(eventType);
      this.selectionMode = selectionMode;
      this.startDateTime = startDateTime;
      this.endDateTime = endDateTime;
   }

   public ZonedDateTime getStartDateTime() { return startDateTime; }

   public ZonedDateTime getEndDateTime() { return endDateTime; }
}
