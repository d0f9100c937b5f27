package edu.nornedor.raven.core.annotation;

import edu.nornedor.raven.core.table.EventTableController;

/**
 * A tab of a toolbox that is told when it is selected and when the events of the current table change.
 */
public interface ToolPanelInterface {

    /** The tool panel's tab was selected. */
    void onToolPanelSelected();

    /** Events were added to or removed from the current table (or the current table changed). */
    void onEventTableChange(EventTableController eventTableController);
}
