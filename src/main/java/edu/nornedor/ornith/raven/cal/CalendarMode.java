package edu.nornedor.ornith.raven.cal;

/**
 * What the calendar dialog offers at its bottom: continue with the selected signal,
 * or save the selected signal to a file and close.
 */
public enum CalendarMode {
    /**
     * SelectionPaneController.setButtonConfig shows only the button matching this mode.
     */
    CONTINUE,
    SAVE_AND_CLOSE
}
