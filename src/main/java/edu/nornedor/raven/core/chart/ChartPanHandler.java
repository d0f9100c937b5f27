/*
 * Pans a ChartDisplayWindow by shifting its visible extents, then sets the window's scroll
 * position to the new extent center. Vertical panning keeps the extent between -1 and 1, and
 * horizontal panning keeps it between sample zero and the total signal span, with the visible
 * width kept in both.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;

/** Helper class for ChartDisplayWindow instances to control panning. */
public abstract class ChartPanHandler {
    /**
     * @name    Data Members
     * @{ */

    protected final ChartDisplayWindow chartWindow;

    /** @} */

    ChartPanHandler(ChartDisplayWindow chartWindow) {
        this.chartWindow = chartWindow;
    }

    /**
     * A positive scroll moves the extent up by scale and any other value moves it down. A move
     * that would cross a bound pins the extent to that bound with its span unchanged.
     */
    final void panVertical(double scroll, double scale) {
        double low = chartWindow.getVisibleVerticalExtent().getLow();
        double high = chartWindow.getVisibleVerticalExtent().getHigh();
        if (scroll > 0) {
            if (high + scale > 1) {
                high = 1;
                low = high - chartWindow.getVisibleVerticalExtent().getSpan();
            } else {
                low += scale;
                high += scale;
            }
        } else {
            if (low - scale < -1) {
                low = -1;
                high = low + chartWindow.getVisibleVerticalExtent().getSpan();
            } else {
                low -= scale;
                high -= scale;
            }
        }
        chartWindow.getVisibleVerticalExtent().setLow(low);
        chartWindow.getVisibleVerticalExtent().setHigh(high);
        chartWindow.setVerticalScrollPosition(chartWindow.getVisibleVerticalExtent().getCenter());
    }

    /**
     * A positive scroll here moves toward sample zero, the opposite of panVertical. For example,
     * with start 100, end 600 and scale 250, start would go negative, so end becomes 500 and start
     * becomes 0, which keeps the 500-sample width.
     */
    final void panHorizontal(double scroll, long scale) {
        long start = chartWindow.getVisibleSampleExtent().getStart();
        long end = chartWindow.getVisibleSampleExtent().getEnd();
        if (scroll > 0) {
            if (start - scale < 0) {
                end -= start;
                start = 0;
            } else {
                start -= scale;
                end -= scale;
            }
        } else {
            if (end + scale > chartWindow.getTotalSignalSpan()) {
                // Start moves by the same amount that end grows to reach the signal end, so the
                // visible width stays the same.
                start += (chartWindow.getTotalSignalSpan() - end);
                end = chartWindow.getTotalSignalSpan();

            } else {
                end += scale;
                start += scale;
            }
        }
        chartWindow.getVisibleSampleExtent().setStart(start);
        chartWindow.getVisibleSampleExtent().setEnd(end);
        chartWindow.setHorizontalScrollPosition(chartWindow.getVisibleSampleExtent().getCenter());
    }
}
