package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.HorizontalExtent;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.SignalWindow;
import edu.nornedor.raven.core.chart.VerticalExtent;

import java.util.ArrayList;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.control.ScrollBar;

/** Extends SignalWindow to support signal chart windows. This class exposes parameters common to
 *  all signal charts, as well as common methods for manipulating those parameters. Derived
 *  classes then add the specifics for each chart type. 
 *
 */
public abstract class ChartDisplayWindow extends SignalWindow {
	
	//  ============================================================================================
	//
	//  Instance variables.
	//
	//  ============================================================================================
	
	private boolean                          ignoreSbChange;
	
	protected static final double            SCALE_LIMIT_LOW = 0.001;
	
	/** The list of charts associated with this window. */
	private final ArrayList<SignalChart<Long, Number>>    signalCharts;
	
	/** The currently visible x-axis extent of the chart window. */
	protected final HorizontalExtent         visibleSampleExtent;
	
	/** The currently visible y-axis (amplitude or frequency) extent of the chart window. */
	protected final VerticalExtent           visibleVerticalExtent;
	
	/** The most recent mouse location. */
	protected Point2D                         mouseLocation;
	
	/** The minimum number of samples that may be zoomed down into. */
	protected static final int               MIN_SAMPLES_ZOOM = 50;
	
	/** The maximum y-axis value in samples. */
	public static final double               MAX_AMPLITUDE_VALUE = 1.0;
	
	/** The minimum y-axis value in samples. */
	public static final double               MIN_AMPLITUDE_VALUE = -1.0;
	
	/** The lowest frequency the y-axis may be zoomed in to. */
	protected double                         minVisibleFrequency;
	
	private final ScrollBar                  hsb;
	private final ScrollBar                  vsb;
	
	//  ============================================================================================
	//
	//  Constructors.
	//
	//  ============================================================================================
	
	public ChartDisplayWindow() {
		// Set while the window moves a slider itself, so the listener does not recenter the extent
		// in response.
		ignoreSbChange = false;
		signalCharts = new ArrayList<>(1);
		visibleSampleExtent = new HorizontalExtent();
		visibleVerticalExtent = new VerticalExtent();
		mouseLocation = null;
		// Default lower bound used by zoomY's zoom-in limit.
		minVisibleFrequency = 50.0;
		
		hsb = new ScrollBar();
		// Set up horizontal scroll bar listener (we need to adjust the horizontal extent when the
		// horizontal scroll bar changes position).
		hsb.valueProperty().addListener(
	        (a, b, newValue) -> {
		        // Recenters the extent on the slider value while keeping the span. Halving
		        // truncates, so a span of 101 becomes 100. Ends are not clamped here.
		        if (!ignoreSbChange)
		        {
		            final long span = visibleSampleExtent.getSpan();
		                    
		            visibleSampleExtent.setStart(newValue.intValue() - span / 2L);
		            visibleSampleExtent.setEnd(newValue.intValue() + span / 2L);
		                    
		            updateVisibleRange();
		        }
	        });
		
		vsb = new ScrollBar();
		// Only the horizontal bar gets a value listener in this class.
		vsb.setOrientation(Orientation.VERTICAL);
	}
	
	//  ============================================================================================
	//
	//  Abstract methods.
	//
	//  ============================================================================================

	/** Updates this chart window to draw the new visible range, probably because the user has
	 *  changed the visible range. <br><br> 
	 *  
	 *  By the time this is called, visibleSampleExtent and visibleVerticalExtent 
	 *  variables have already been updated. It is up to the derived class to redraw everything 
	 *  using the new parameters.
	 */
	public abstract void updateVisibleRange();
	
	//  ============================================================================================
	//
	//  Methods.
	//
	//  ============================================================================================
	
	/** Gets the sample extent currently represented by the x-axis. Note that derived classes 
	 *  constructed from ChartDisplayWindow may represent things in addition to samples (for 
	 *  example, time) along the x-axis. Thus, do not assume that the units of the
	 *  HorizontalExtent are samples. */ 
	public final HorizontalExtent getVisibleSampleExtent() { 
		return visibleSampleExtent; 
	}
	
	/** Get the y-axis value extent currently represented by the chart. In this class, the units
	 *  can represent really anything, including frequency or samples. But be sure to consult the
	 *  documentation of each derived class on what the y-extent values represent. */
	public final VerticalExtent getVisibleVerticalExtent() {
		return visibleVerticalExtent; 
	}
	
	/** Zooms the x-axis of the chart by the given zoom amount. <br><br>
	 * 
	 *  If zoom is less than one, the x-axis zooms out, and the length of the visible range grows.
	 *  The zoom factor cannot go below SCALE_LIMIT_LOW.<br><br> 
	 *  
	 *  If zoom is greater than one, the x-axis zooms in and the length of the visible range shrinks.
	 *  This cannot be less than the minimum number of samples we want to ever be able to see, 
	 *  MIN_SAMPLES_ZOOM.<br><br>
	 *  
	 *  The zoom factor is always expressed in terms of how the zoom range size
	 *  differs from the total range, whatever it currently is. For example, suppose the
	 *  range is 4 and the user wants to zoom by a factor of two to half the signal contents
	 *  are visible. We would pass a zoom parameter equal to 2.<br><br>
	 *  
	 *  @param zoom The zoom factor. */
	public void zoomX(double zoom) {
		// The floor keeps the later division by zoom finite and bounds how far one call can zoom
		// out.
		if (zoom < SCALE_LIMIT_LOW) {
			zoom = SCALE_LIMIT_LOW;
		}
		
		// Check that we haven't reached our (magic number) limit on how far we can zoom in; if we
		// are displaying only MIN_SAMPLES_ZOOM samples or lower, just get out.
		if (zoom > 1.0 && visibleSampleExtent.getSpan() <= MIN_SAMPLES_ZOOM) {
			// Only zooming in is blocked at the limit; zooming out is still allowed.
			return;
		}
		
		// If the mouse is currently hovering over the signal provide this location to use as
		// the zoom start location.
		double anchor = 0.5;
		if (mouseLocation != null) {
			// Check if the mouse is currently hovering over the signal display.
			for (SignalChart<Long, Number> sc : this.getSignalCharts())
			{
				if (sc.getChart().getSelectionArea().contains(
					sc.getChart().getSelectionArea().sceneToLocal(mouseLocation)))
				{
					// The anchor is the fraction of chart width under the mouse, and the first
					// chart containing the mouse wins. Without one the zoom stays centered at 0.5.
					anchor = sc.getChart().getSelectionArea().sceneToLocal(mouseLocation).getX() /
							 sc.getXAxis().getWidth();
					
					break;
				}
			}
		}
		
		final long        center;
		
		// Get the anchor point within the visible range.
		center = visibleSampleExtent.getStart() + (long) (visibleSampleExtent.getSpan() * anchor);
		
		// Compute the actual extent range.		
		long start = (long) (center - visibleSampleExtent.getSpan() * anchor / zoom);
		// The span on each side of the anchor is divided by zoom, so the sample under the anchor
		// stays fixed. For example, start 0, span 1000, anchor 0.25 and zoom 2 give center 250,
		// start 125 and end 625.
		long end = (long) (center + visibleSampleExtent.getSpan() * (1.0 - anchor) / zoom);
		
		// Snap the new sample extents to multiples of MIN_SAMPLES_ZOOM.
		start = (start / MIN_SAMPLES_ZOOM) * MIN_SAMPLES_ZOOM;
		end = (end / MIN_SAMPLES_ZOOM) * MIN_SAMPLES_ZOOM;
		
		// Avoid the divide by zero error.
		if (end == start) {
			return;
		}
		
		// Each end is clamped independently to [0, total span], so zooming near an edge shrinks
		// the span instead of shifting it.
		visibleSampleExtent.setStart(start < 0 ? 0 : start);		
		visibleSampleExtent.setEnd(end > getSignalSource().getExtentComposite().getSpan() ? 
		 						   getSignalSource().getExtentComposite().getSpan() : end);
				
		// Move the scrollbar slider so it's centered.
		this.setHorizontalScrollPosition(visibleSampleExtent.getCenter());
		
		this.updateVisibleRange();
	}
	
	/** Adjusts the zoom in the y (amplitude or frequency) axis. (Note: This method doesn't
	 *  actually know or care which axis is being plotted and thus what is being displayed; it's
	 *  just whatever is on the y-axis.) The zooming is relative to the current zoom level of
	 *  the y-axis. If zoom is less than one, the y-axis zooms out, and the vertical range
	 *  grows. If zoom is greater than one, the y-axis zooms in and the length of the vertical 
	 *  range size shrinks. <br><br> 
	 *  
	 *  The method enforces the current maximum amplitude
	 *  value defined in MAX_AMPLITUDE_VALUE and the minimum in MIN_AMPLITUDE_VALUE.
	 *  <br><br>
	 *  
	 *  The zoom factor is always expressed in terms of how the zoom range size differs
	 *  from the total range, for example: Suppose the range is 2 and the user wants to halve 
	 *  the range size by a factor of two to 1. We would pass a zoom parameter equal to 2.
	 *  
	 * @param zoom The zoom factor. */
	public void zoomY(double zoom) {
		if (zoom < SCALE_LIMIT_LOW) {
			zoom = SCALE_LIMIT_LOW;
		}
		
		// Check that we haven't reached our limit on how far we can zoom in; that
		// is, if we are displaying only down to minVisibleFrequency frequencies get out.
		if (zoom > 1.0 && ((visibleVerticalExtent.getSpan() / 2.0) *
					    this.getSignalSource().getSignalFormat().getSampleRate()) / 2.0
				       < minVisibleFrequency)
		{
			return;
		}
		
		// If the mouse is currently hovering over the signal provide this location to use as
		// the zoom start location.
		double anchor = 0.5;
		if (mouseLocation != null) {
			// Check if the mouse is currently hovering over the signal display.
			for (SignalChart<Long, Number> sc : this.getSignalCharts())
			{
				if (sc.getChart().getSelectionArea().contains(
					sc.getChart().getSelectionArea().sceneToLocal(mouseLocation)))
				{
					// Y grows downward, so the anchor is measured from the top; hence the center
					// is computed from getHigh.
					anchor = sc.getChart().getSelectionArea().sceneToLocal(mouseLocation).getY() /
							 sc.getYAxis().getHeight();
					break;
				}
			}
		}
		
		// Get the anchor point within the visible range.
		final double center = visibleVerticalExtent.getHigh() -
							  (visibleVerticalExtent.getSpan() * anchor);
		
		// Compute the actual extent range.
		double low = center - visibleVerticalExtent.getSpan() * (1.0 - anchor) / zoom;
		// The part above the center shrinks by anchor/zoom and the part below by (1 -
		// anchor)/zoom, keeping the anchored value in place. There is no snapping on this axis.
		double high = center + visibleVerticalExtent.getSpan() * anchor / zoom;
		
		// Avoid the divide by zero error.
		if (high == low) {
			return;
		}
		
		// Don't let the zoom go past the limit -1.0/+1.0.
		visibleVerticalExtent.setLow(low < MIN_AMPLITUDE_VALUE ? MIN_AMPLITUDE_VALUE : low);		
		// Each end is clamped independently to [MIN_AMPLITUDE_VALUE, MAX_AMPLITUDE_VALUE].
		visibleVerticalExtent.setHigh(high > MAX_AMPLITUDE_VALUE ? MAX_AMPLITUDE_VALUE : high);
		
		// Move the scrollbar slider so it's centered.
		this.setVerticalScrollPosition(visibleVerticalExtent.getCenter());
		
		this.updateVisibleRange();
	}
	
	/** Set the horizontal scrollbar slider to a specific location. The resulting scrollbar
	 *  change is ignored, as it is just the slider following the visible range. <br>
	 *  
	 *  @param newLocation The location to set the horizontal slider. */
	public final void setHorizontalScrollPosition(double newLocation) {
		// Set the flag to ignore this scrollbar update.
		ignoreSbChange = true;
		// The listener fires during setValue, so the flag must be reset afterwards. If the value
		// is unchanged, no event fires.
		getHorizontalScrollbar().setValue(newLocation);
		ignoreSbChange = false;
	}
	
	/** Set the vertical scrollbar slider to a specific location. The resulting scrollbar
	 *  change is ignored, as it is just the slider following the visible range. <br><br>
	 *  
	 *  @param newLocation The location to set the vertical slider. */
	public final void setVerticalScrollPosition(double newLocation) {
		// Set the flag to ignore this scrollbar update.
		ignoreSbChange = true;
		this.getVerticalScrollbar().setValue(newLocation);        
		ignoreSbChange = false;
	}
	
	//--------------------------------- Scroll Bar Access Methods ----------------------------------
	
	public ScrollBar getHorizontalScrollbar() {
		return hsb;
	}
	
	public ScrollBar getVerticalScrollbar() {
		return vsb;
	}
	
	public abstract long getTotalSignalSpan(); 
	
	public void setMouseLocation(Point2D location) {
		mouseLocation = location;
	}
	
	public Point2D getMouseLocation() {
		return mouseLocation;
	}
	
	/**
	 * Returns the live list, so callers add and remove charts directly.
	 */
	public ArrayList<SignalChart<Long, Number>> getSignalCharts() { 
		return signalCharts;
	}
}
