package edu.nornedor.raven.core.chart;

import java.util.List;

/**
 * Single selection among the charts of a window.
 *
 * @param <T> the chart type
 */
public class DefaultChartSelectionModel<T> implements ChartSelectionModel<T> {

    private final List<T> charts;
    private T selected;

    /**
     * @param charts the (live) list of charts that can be selected
     */
    public DefaultChartSelectionModel(List<T> charts) {
        // The list is not copied, so charts added to it later become selectable.
        this.charts = charts;
    }

    @Override
    public T getSelected() {
        return selected;
    }

    @Override
    public void select(T chart) {
        // Passing null clears the selection. A chart not in the list at call time is ignored, and
        // the previous selection stays.
        if (chart == null || charts.contains(chart)) {
            selected = chart;
        }
    }
}
