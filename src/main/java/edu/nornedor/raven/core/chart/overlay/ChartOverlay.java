package edu.nornedor.raven.core.chart.overlay;

import javafx.scene.layout.VBox;

/**
 * A box of information drawn over a chart.
 */
public abstract class ChartOverlay extends VBox {

    /** Redraws the overlay's content from its data. */
    public abstract void refreshOverlay();
}
