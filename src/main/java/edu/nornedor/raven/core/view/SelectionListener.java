package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.EventDefinition;

/**
 * Implemented by classes that follow the selections of a {@link edu.nornedor.raven.core.chart.SelectionManager}.
 */
public interface SelectionListener {

    /** A selection was added without being drawn, e.g. a generated one. */
    void selectionAdded(EventDefinition definition);

    /** The active selection begins, ends or otherwise changes. */
    void selectionDefinitionChanged(EventDefinition definition);

    /** A selection became the active one (null when none is active). */
    void selectionActivated(EventDefinition definition);

    /** The bounds of a selection were updated. */
    void selectionUpdated(EventDefinition definition);

    /** A selection was committed to its table. */
    void selectionCommitted(EventDefinition definition);

    /** @return the window this listener belongs to, if any, or null */
    ChartDisplayWindow getParentWindow();
}
