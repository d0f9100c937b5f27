package edu.nornedor.ornith.raven.cal;

import com.calendarfx.view.ContextMenuProvider;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.Messages;

import javafx.scene.control.ContextMenu;

/**
 * Context menu of the calendar dialog. The calendar shows recordings read from disk,
 * so the menu keeps the view settings and leaves out "add new event".
 */
public class RavenContextMenuProvider extends ContextMenuProvider {

    @Override
    public ContextMenu call(DateControl.ContextMenuParameter param) {
        ContextMenu menu = super.call(param);
        if (menu != null) {
            // Items are compared by their text in the current locale. Items with no text never
            // match, since equals is called on the message.
            String addNewEvent = Messages.getString("ContextMenuProvider.ADD_NEW_EVENT");
            menu.getItems().removeIf(item -> addNewEvent.equals(item.getText()));
        }
        return menu;
    }
}
