package edu.nornedor.ornith.raven.cal;

/**
 * Receives the selection events raised by the calendar dialog (entry and date clicks)
 * and by the selection pane (date/time controls).
 */
public interface SelectionEventListener {

    /**
     * Called in registration order, once per raised event, by each source.
     */
    void handleSelectionEvent(SelectionEvent event);
}
