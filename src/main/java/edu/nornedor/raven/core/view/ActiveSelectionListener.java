package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.EventDefinition;

/** Implemented by classes which listen for events on a currently active selection.  
 * 
 */
public interface ActiveSelectionListener {
	/** Executed when the activated selection definition begins, ends, or otherwise changes.
	 * 
	 *  @param def The newly changed event definition.
	 */
	public void selectionDefinitionChanged(EventDefinition def);
	
	/** Executed when an active selection event has occurred.
	 * 
	 *  @param def The event definition that triggered the event.
	 */
	public void selectionActivated(EventDefinition def);
	
	/** Gets the parent window for this instance, if any.
	 *  
	 *  @return Parent display window, if any, or null.
	 */
	public SelectionDisplayHandler getParentWindow();
}
