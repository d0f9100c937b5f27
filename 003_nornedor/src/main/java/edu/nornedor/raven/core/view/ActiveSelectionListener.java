package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.EventDefinition;

/**
 * Listeners hear of a change to the selection definition, then get a separate call to recalculate
 * region data.
 */
public interface ActiveSelectionListener {
  /**
   * Gives the selection manager a chance to respond when the
   * active selected event's range changes in some way.
   */
  public void selectionDefinitionChanged(EventDefinition edef);

  /**
   * A chart display, usually the only one in the currently active window,
   * has given this class a chance to recalculate region data
   * after the selection definition has been changed.
   */
  public void selectionActivated(EventDefinition edef);

  public ChartDisplayWindow getParentWindow();
}
