package edu.nornedor.raven.core.chart;

/**
 * Keeps track of which chart of a window is the selected one, i.e. the one that actions apply to.
 *
 * @param <T> the chart type
 */
public interface ChartSelectionModel<T> {

    /** @return the selected chart, or null if none is selected */
    T getSelected();

    /** Make the given chart the selected one. */
    void select(T chart);
}
