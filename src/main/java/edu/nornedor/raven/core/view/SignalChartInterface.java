package edu.nornedor.raven.core.view;

/**
 * The chart side of a workbench application, as the menus and the file handler see it.
 */
public interface SignalChartInterface {

    /**
     * This is the chart window that menus and file handling act on.
     */
    SignalChartWindow getChartWindow();

    void onFitAll();
}
