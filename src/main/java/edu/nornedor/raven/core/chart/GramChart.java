/*
 * Renders a spectrogram of the window's sample array on a canvas and turns mouse drags on it into
 * time-frequency selections. When the window's sample array is replaced, processGramImage sizes
 * the frame count and image buffer, then updateGramImage runs a GramTask on one pool while a
 * GramDisplayUpdate on another moves the task's queued FloatBuffer frames into the data array.
 * Appended frames are colored into the imageData buffer, and a layout request ends in
 * updateImageOnCanvas, which crops that buffer to the visible samples and frequency band and
 * writes it to the canvas. When the sample array grows, the buffer is enlarged with processed
 * frames kept, and only the new frames are computed.
 */
package edu.nornedor.raven.core.chart;

import com.google.common.util.concurrent.RateLimiter;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.gram.GramTask;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ArrayChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chart data is one flat float array holding frames one after another, each of getBins() values,
 * and imageData is derived from it by the color map.
 */
public class GramChart extends SelectionCanvasChart<Long, Number, ObservableFloatArray> implements SignalChart<Long, Number>, PlaybackViewer {

	 private static final Logger sLog = LoggerFactory.getLogger(GramChart.class);

     InstantAxis xAxis;
     NumberAxis yAxis;

     private SignalChartWindow window;
     /**
      * drawingSelection is set by a primary-button press and cleared on release; start holds the
      * press point in selection-area coordinates, so drag and release can form the rectangle.
      */
     boolean drawingSelection = false;
     Point2D start;
     
     /**
      * Visible range in sample indexes, divided by the hop size for frames and by the sample rate
      * for time; visibleLowF and visibleHighF are fractions 0 to 1 of the Nyquist frequency, set
      * by updateVisibleExtent.
      */
     private HorizontalExtent visibleExtent = new HorizontalExtent();
     private double visibleLowF, visibleHighF;

     private String yAxisLabel;
     private static final String X_UNITS = null;
     
     /**
      * Static, so every GramChart shares one map and the brightness settings below, and
      * setColorMap on any chart replaces it for all of them.
      */
     static InterpolatedColorMap colorMap = SignalChartWindow.defaultColorMap;
     
     /**
      * totalFrames is the frame capacity imageData is laid out for, while processedFrames counts
      * frames actually appended to the data; processedFrames is atomic because the display task
      * increments it on its own thread while the FX thread reads it.
      */
     private int totalFrames = 0;
     private AtomicInteger processedFrames = new AtomicInteger(0);
     private int lastFrameColored = 0;
     
     /**
      * Tasks of the current image update; updateGramImage refuses to start another while either
      * one is incomplete.
      */
     private GramTask updateGramTask;
     private GramDisplayUpdate updateDisplayTask;
     
     private GramParameters params;
     private SignalChartWindow parent = null;
     
     /**
      * Single-thread pools, so calculations run one at a time in submission order, as do display
      * updates.
      */
     ExecutorService calcPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("gramcalc"));
     ExecutorService drawPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("display"));
     
     /**
      * Colored pixels stored bin by bin, each bin a row of totalFrames entries: frame f of bin b
      * sits at f + b * totalFrames.
      */
     private IntBuffer imageData;
     /**
      * Static, so all GramCharts share about ten colorize-and-layout passes per second through
      * updateGramChartLayout.
      */
     private static final RateLimiter RATE_LIMITER = RateLimiter.create(10.0);
     
     static{
    	 // initial color map settings
    	 colorMap.setBrightnessAndContrast(-170, 150, 150, 0.5, 0.5);
     }
     
     /**
      * Replacing the array sets totalFrames to the whole frames it holds, e.g. 5130 floats with
      * 513 bins gives 10, then refreshes the image.
      */
     private ObjectProperty<ObservableFloatArray> data = new ObjectPropertyBase<ObservableFloatArray>() {
         @Override protected void invalidated() {
         	@SuppressWarnings("unchecked")
 			ObservableFloatArray value = (ObservableFloatArray) getValue();
             sLog.debug("GramChart ObservableFloatArray data invalidated: " + (value == null));
             totalFrames = value.size() / params.getBins();
             updateGramChartLayout();
         }
         @Override public Object getBean() {
             return GramChart.this;
         }
         @Override public String getName() {
             return "data";
         }
     };

     /**
      * Construct a GramChart with the given axes.
      *
      * @param xAxis The x axis
      * @param yAxis The y axis
      */
     public GramChart(SignalChartWindow window, GramParameters params, InstantAxis xAxis, NumberAxis yAxis) {
    	 super(xAxis, yAxis, SelectionRegion.AxisType.FREQUENCY);

    	 this.params = params;
    	 setPadding(new Insets(0));
         sLog.info("Creating GramChart");
         this.window = window;
         this.xAxis = xAxis;
         this.yAxis = yAxis;
         // Tick values are in Hz and shown in kHz with one decimal, e.g. 11025 becomes "11.0";
         // fromString reverses the scaling.
         yAxis.setTickLabelFormatter(new StringConverter<Number>(){
        	 @Override
        	 public String toString(Number number) {
        		 return String.format("%2.1f", number.doubleValue() / 1000.0);
        	 }

        	 @Override
        	 public Number fromString(String s) {
        		 return Double.parseDouble(s) * 1000.0;
        	 }
         });
         // Kept so setYAxisVisible can restore the label after hiding it.
         yAxisLabel = yAxis.getLabel();

         // x bounds are set explicitly from the visible sample extent in updateVisibleExtent and
         // in scrolling playback, so auto-ranging stays off.
         this.xAxis.setAutoRanging(false);
         this.yAxis.setAnimated(false);
         this.xAxis.setAnimated(false);

         // These sizes match the visible sizes restored by setYAxisVisible and setXAxisVisible.
         yAxis.setMinWidth(60);
         yAxis.setMaxWidth(60);
         yAxis.setPrefWidth(60);
         xAxis.setMinHeight(30);
         xAxis.setMaxHeight(30);
         xAxis.setPrefHeight(30);

         // setup the background
         plotBackground.setBackground(new Background(new BackgroundFill(colorMap.getColor(-Float.POSITIVE_INFINITY), null, null)));
         
         // listen to window data sample array for updates
         this.window.sampleDataProperty().addListener((ChangeListener<ObservableFloatArray>) (observable, oldArray, newArray) -> {
        	 
      		// A new sample array starts a full recompute from frame zero, and a content listener
      		// is attached to it so later appends extend the gram.
      		ObservableFloatArray sampleData = ((ObservableFloatArray)newArray);
      		sLog.debug("sample data PROPERTY change: " + sampleData.size() + "   " + visibleExtent);
      		processGramImage(sampleData, this.params);
      		 
      		sampleData.addListener((ArrayChangeListener<ObservableFloatArray>) (array, sizeChanged, from, to) -> {
      			sLog.debug("sample data CONTENT change: " + from + " -> " + to);
      			// create one frame for every 'hopSize' number of new samples
      			int frames = (int) (Math.floor(to - this.params.getWindowSize() + this.params.getHopSize()) / this.params.getHopSize());
      				sLog.debug("totalFrames changing: " + totalFrames + " -> " + frames);
      				// The buffer is grown first with processed frames kept; this throws
      				// IllegalArgumentException if the count would drop below totalFrames. Only
      				// growth of the array then schedules computing the new frames.
      				updateGramParams(frames, this.params, true);
      				if (sizeChanged && to > from){
    					updateGramImage((ObservableFloatArray) array, frames, this.params);
      				}
      		});
      	});

         getSelectionArea().setSignalWindow(this.window);
         
         // mouse interaction for creating selections
         getSelectionArea().addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
        	 getSelectionArea().requestFocus();
        	 // Touch-synthesized presses are ignored. The selection starts as a zero-size
        	 // rectangle at the press point, converted from pixels to axis units: time on x, Hz on
        	 // y.
        	 if (e.getButton().equals(MouseButton.PRIMARY) && !e.isSynthesized()) {
        		 drawingSelection = true;
        		 start = getSelectionArea().sceneToLocal(e.getSceneX(), e.getSceneY());
        		 long posXinUnits = xAxis.getValueForDisplay(start.getX());
        		 long posYinUnits = yAxis.getValueForDisplay(start.getY()).longValue();
        		 window.updateActiveSelection(posXinUnits, posXinUnits, posYinUnits, posYinUnits, false);
        	 }
         });

         getSelectionArea().addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
        	 if(drawingSelection){
        		 Point2D current = getSelectionArea().sceneToLocal(e.getSceneX(), e.getSceneY());
        		 // min and max order the corners whichever way the drag goes; the larger screen y
        		 // gives the lower frequency, since pixels grow downward while frequency grows
        		 // upward.
        		 window.updateActiveSelection(
        				 xAxis.getValueForDisplay(Math.min(start.getX(), current.getX())), 
        				 xAxis.getValueForDisplay(Math.max(start.getX(), current.getX())), 
        				 yAxis.getValueForDisplay(Math.max(start.getY(), current.getY())).doubleValue(), 
        				 yAxis.getValueForDisplay(Math.min(start.getY(), current.getY())).doubleValue(), 
        				 false);
        	 }
        	 // Consumed even when no selection is being drawn, so drags never pass on to other
        	 // handlers.
        	 e.consume();
         });

         getSelectionArea().addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
        	 // Sends the final rectangle the same way as a drag and ends drawing; a synthesized
        	 // release leaves drawing on.
        	 if(drawingSelection && !e.isSynthesized()){
        		 Point2D current = getSelectionArea().sceneToLocal(e.getSceneX(), e.getSceneY());
        		 window.updateActiveSelection(
        				 xAxis.getValueForDisplay(Math.min(start.getX(), current.getX())), 
        				 xAxis.getValueForDisplay(Math.max(start.getX(), current.getX())), 
        				 yAxis.getValueForDisplay(Math.max(start.getY(), current.getY())).doubleValue(), 
        				 yAxis.getValueForDisplay(Math.min(start.getY(), current.getY())).doubleValue(), 
        				 false);
        		 drawingSelection = false;
        	 }
        	 e.consume();
         });
         
     }
     
     /**
      * Resizes imageData for newTotalFrames frames. With preserveExistingImageData each processed
      * frame's pixels are copied to the same frame and bin at the new row stride, e.g. frame 3 of
      * bin 2 moves from 3 + 2*10 = 23 to 3 + 2*12 = 27 when growing from 10 to 12 frames; without
      * it the data array is emptied and a fresh buffer allocated. Synchronized with colorizeData
      * and the display task's appends, so buffer and frame counts change together.
      */
     public synchronized void updateGramParams(int newTotalFrames, GramParameters newParams, boolean preserveExistingImageData)
     		throws IllegalArgumentException {
    	 
    	 // we can't disard existing image data or reduce the frame count of the gram
    	 if (preserveExistingImageData && newTotalFrames < totalFrames){
    		 throw new IllegalArgumentException(
    				 "Number of frames must increase if preserveImageData is true.");
    	 }
     
    	 if(preserveExistingImageData){
    		 IntBuffer newImageData = IntBuffer.allocate(newTotalFrames * newParams.getBins());    		 
    		 for (int frame = 0; frame < processedFrames.get(); frame++){
    			 // Reads use the old bin count and stride, since params and totalFrames are
    			 // replaced only after the copy.
    			 for( int bin = 0; bin < params.getBins(); bin++){
    				 int currentPos = frame + bin * totalFrames;
    				 newImageData.put(frame + bin * newTotalFrames, imageData.get(currentPos));
    			 }
    		 }
    		 totalFrames = newTotalFrames;
    		 this.params = newParams;
    		 imageData = newImageData;    		 
    	 }else{
    		 // clear first: a data array created here fires invalidated, which resets totalFrames
    		 getData().clear();
    		 totalFrames = newTotalFrames;
    		 params = newParams;
    		 imageData = IntBuffer.allocate(totalFrames * params.getBins());
    	 }
     }
     
    public InterpolatedColorMap getColorMap(){
		return colorMap;
	}
    
	// COLOR MAP
	@Override
	public void setColorMap(InterpolatedColorMap cmap){
    	// Only this chart is redrawn here, though the map changes for every chart.
    	this.colorMap = cmap;
    	updateGramChartLayout();
    }
	
	/**
	 * Maps the first processedFrames frames of the data through the color map into imageData, laid
	 * out for totalFrames frames of getBins() bins; empty data leaves the buffer untouched. An
	 * interrupt while coloring is logged and lastFrameColored is not advanced.
	 */
	protected synchronized void colorizeData(){
    	 if (getData() == null || getData().size() <= 0){ return; }
    	 try {
			// color the whole image data, with valid data starting at position 0
    		colorMap.getColors(getData(), 0, processedFrames.get(), totalFrames, params.getBins(), imageData);
			lastFrameColored = processedFrames.get();
		} catch (InterruptedException e) {
			sLog.error("Error getting colors for gram data.", e);
		}
	}

    // OVERRIDES
    /**
     * Get the data displayed in this chart
     *
     * @return The data displayed in this chart
     */
    @Override
    public final ObservableFloatArray getData() {
    	// An empty array is created on first use; setting it runs invalidated, which sets
    	// totalFrames to 0.
    	if(data.getValue() == null){
    		data.set(FXCollections.observableFloatArray());
    	}
        return data.getValue();
    }
    
    /**
     * Set the data displayed in this chart
     *
     * @param data The data to show in the chart
     */
    @Override
    protected final void setData(ObservableFloatArray data) {
        // The listener keeps totalFrames equal to the whole frames in the array after each content
        // change and redraws.
        this.data.setValue(data);
        ((ObservableFloatArray) this.data.get()).addListener((ArrayChangeListener<ObservableFloatArray>) (observable, sizeChanged, from, to) -> {
        	System.out.println("data changed to " + to);
        	totalFrames = to / params.getBins();
        	updateGramChartLayout();
        });
    }

    /**
     * Converts the visible sample range to frames by dividing by the hop size, then to float
     * offsets by multiplying by the bin count: start sample 2048 with hop 512 and 513 bins gives
     * offset 4 * 513 = 2052. The start is clamped at 0, the end at the array size.
     */
    public final float[] getVisibleData(){
    	if(data.getValue() == null){
    		return new float[0];
    	}
    	int start = (int) Math.max(0, (visibleExtent.getStart() / params.getHopSize() * params.getBins()));
    	int end = (int) Math.min(data.getValue().size(), (visibleExtent.getEnd() / params.getHopSize() * params.getBins()));
    	sLog.debug("START: " + start + ", END: " + end);
    	return data.getValue().toArray(start, null, end - start);
    }
    
    public final int getBinSize(){
    	return params.getBins();
    }
    
    @Override
	public final ObjectProperty<ObservableFloatArray> dataProperty(){
		return data;
	}

    /**
     * Computes frames from processedFrames up to newTotalFrames. While an earlier calc or display
     * task is unfinished it returns at once, so those frames wait for a later call. The calc task
     * runs on calcPool with a progress dialog bound to it; the display task is submitted to
     * drawPool only once the calc task is running, so it consumes that task's queue.
     */
    private synchronized void updateGramImage(ObservableFloatArray sampleData, int newTotalFrames, GramParameters params){
    	if((updateGramTask != null && !updateGramTask.isComplete()) 
     			|| updateDisplayTask != null && !updateDisplayTask.isComplete()){
    		sLog.info("update gram tasks are already running.");
    		return;
    	}
    	
    	int start = processedFrames.get();
    	// end is a count of new frames, not an index: start + end equals newTotalFrames.
    	int end = newTotalFrames - start;
    	
    	updateGramTask = new GramTask(sampleData, start, start + end, params, (float) window.getSampleRate());
     	ProgressDialog pBar = new ProgressDialog(updateGramTask);
     	pBar.show();
     	calcPool.submit(updateGramTask);
     	
     	// process the new frames into the imageData array
     	updateDisplayTask = new GramDisplayUpdate(start, start + end, updateGramTask.getDataQueue());
     	updateGramTask.setOnRunning(e -> {
     		drawPool.submit(updateDisplayTask);
     	});
     	
    }
    
    /**
     * Recomputes the whole gram: frames are (samples - window + hop) / hop, at least 1, e.g. 44100
     * samples with window 1024 and hop 512 give 43588 / 512 = 85; an array shorter than one window
     * still gets 1. processedFrames is reset so the new update starts at frame zero.
     */
    public void processGramImage(ObservableFloatArray data, GramParameters params){
    	
    	sLog.info("process gram data with params windowsize: " + params.getWindowSize());
    	
    	this.params = params;
    	int targetFrames = data.size() - (int) this.params.getWindowSize() + (int) this.params.getHopSize();
		targetFrames = (int) Math.max(1, (Math.floor(targetFrames) / this.params.getHopSize()));
		
		processedFrames.set(0);
		lastFrameColored = 0;
		updateGramParams(targetFrames, this.params, false);
		updateGramImage(data, targetFrames, this.params);
    }

    // VIEWPORT

    
	@Override
	public void updateVisibleExtent(HorizontalExtent xExtent, VerticalExtent yExtent) {
		// yExtent low and high are mapped to Nyquist fractions by (v + 1) / 2, so -1 gives 0, 0
		// gives 0.5 and 1 gives 1.
		visibleExtent.setStart(xExtent.getStart());
		visibleExtent.setEnd(xExtent.getEnd());
		visibleLowF = (yExtent.getLow() + Math.abs(-1)) / 2.0;
		visibleHighF = (yExtent.getHigh() + Math.abs(-1)) / 2.0;

		// Bounds are rounded down to a multiple of 10 Hz: Nyquist 22050 at fraction 0.5 gives
		// 11025, set as 11020.
		yAxis.setLowerBound( (int)(window.getNyquist() * visibleLowF) / 10 * 10 );
		yAxis.setUpperBound( (int)(window.getNyquist() * visibleHighF) / 10 * 10 );

		// Sample indexes become nanoseconds as sample * 1e9 / sampleRate, e.g. sample 44100 at
		// 44100 Hz is 1000000000; the upper bound uses end - 1, the last visible sample.
		xAxis.setLowerBound( Math.round(visibleExtent.getStart() * 1000000000L / window.getSampleRate()));
		xAxis.setUpperBound( Math.round( (visibleExtent.getEnd() - 1) * 1000000000L / window.getSampleRate()));
	}
	
    // CANVAS
	private void updateImageOnCanvas(){
		// Before samples or an image buffer exist there is nothing to draw, so the canvas is only
		// cleared.
		if (window.getNumSamples() <= 0 || imageData == null){
			getGraphicsContext().clearRect(0, 0, getCanvasWidth(), getCanvasHeight());
			return;
		}
		
		
    	// resize the image data according to view extents
    	
    		
		double visibleStartFrame = Math.max((double) visibleExtent.getStart() / params.getHopSize(), 0);
		double visibleEndFrame = Math.min((double) visibleExtent.getEnd() / params.getHopSize(), totalFrames);
		// The source row offset is bins - highEdge: with 513 bins and visibleHighF 0.5, highEdge
		// is 256.5, so rows are read from 256.5 for visibleBins rows.
		double highEdge = visibleHighF * params.getBins();
		double visibleBins = highEdge - visibleLowF * params.getBins();
		int fillWidth = (int) getCanvasWidth();
		
		// only fill the part of the canvas covered by samples when the view extends past the data
		if (visibleExtent.getEnd() > window.getNumSamples() || visibleExtent.getStart() < 0){
			// e.g. extent 0 to 88200 over 44100 samples on an 800 pixel canvas fills 44100 / 88200
			// * 800 = 400 pixels.
			fillWidth = (int) (((double) ( Math.min(visibleExtent.getEnd(), window.getNumSamples()) - Math.max(visibleExtent.getStart(), 0))) / visibleExtent.getSpan() * getCanvasWidth());
		}
		
		// Pixels are written as premultiplied ARGB ints, the form imageData is read in.
		WritablePixelFormat<IntBuffer> format = PixelFormat.getIntArgbPreInstance();
		GraphicsContext gc = getGraphicsContext();

		gc.clearRect(0, 0, getCanvasWidth(), getCanvasHeight());

		// draw image data; at no time should the fillWidth be less than the actual data or the image will be vertically compressed to fit
		PixelWriter pw = gc.getPixelWriter();
		// The buffer may still be laid out for fewer frames or bins than the current parameters;
		// drawing it would misread rows, so the canvas stays cleared.
		if(imageData.array().length < totalFrames * params.getBins()){ 
			sLog.error("Data not resized for new gram parameters. Not updating Canvas.");
			return;
		}
		int[] vals = FftUtils.resizePixels_NN(imageData.array(), 
				visibleStartFrame, 
				params.getBins() - highEdge, 
				visibleEndFrame - visibleStartFrame, 
				visibleBins, totalFrames, fillWidth,
				(int) getCanvasHeight());

		// The image's left edge is placed at the later of the window size in samples and the
		// visible start, converted to nanoseconds.
		double startTime = Math.max(params.getWindowSize(), visibleExtent.getStart());
		long nanoStart = Math.round( (startTime) * 1000000000L / window.getSampleRate());
		pw.setPixels(
				(int) xAxis.getDisplayPosition(nanoStart), 
				0, 
				fillWidth, 
				(int) getCanvasHeight(), 
				format, 
				vals, 
				0, 
				fillWidth);
	}


	@Override
	public BaseChart getChart() {
		return this;
	}
	
	@Override
    public void setXAxisVisible(boolean visible) {
        // Hidden, the axis collapses to a 5 pixel strip instead of 30.
        if (!visible) {
            xAxis.setMinHeight(5);
            xAxis.setMaxHeight(5);
            xAxis.setPrefHeight(5);
            xAxis.setLabel(null);
        } else {
            xAxis.setMinHeight(30);
            xAxis.setMaxHeight(30);
            xAxis.setPrefHeight(30);
            xAxis.setLabel(X_UNITS);
        }
        xAxis.setTickMarkVisible(visible);
        xAxis.setTickLabelsVisible(visible);
    }

	@Override
    public void setYAxisVisible(boolean visible) {
        if (!visible) {
            yAxis.setMinWidth(5);
            yAxis.setMaxWidth(5);
            yAxis.setPrefWidth(5);
            yAxis.setLabel(null);
        } else {
            yAxis.setMinWidth(60);
            yAxis.setMaxWidth(60);
            yAxis.setPrefWidth(60);
            yAxis.setLabel(yAxisLabel);
        }
        yAxis.setTickMarkVisible(visible);
        yAxis.setMinorTickVisible(visible);
        yAxis.setTickLabelsVisible(visible);
    }

	// PLAYBACK
	
	@Override
	public void setPlaybackBarPositionProperty(
			ReadOnlyObjectProperty<Long> timeProperty) {
		
		// newTime is in microseconds: times 1000 gives nanoseconds and times sampleRate / 1e6
		// gives samples, e.g. 500000 at 44100 Hz is sample 22050.
		timeProperty.addListener((ChangeListener<Long>) (observable, oldTime, newTime) -> {
			
			long currentTimeNanos = (long) (newTime * 1000.0);
            long currentTimeSamples = (long) (newTime * (window.getSampleRate() / 1000000.0));
            // With scrolling playback the view keeps its span: at time zero it starts at the
            // playhead, otherwise the playhead is centered, and the x bounds are reset as in
            // updateVisibleExtent.
            if (window.getScrollingPlayback()) {
                long span = visibleExtent.getSpan();
                if (currentTimeNanos == 0) {
                    visibleExtent.setStart(currentTimeSamples);
                    visibleExtent.setEnd(currentTimeSamples + span);
                } else {
                    visibleExtent.setStart(currentTimeSamples - span / 2);
                    visibleExtent.setEnd(currentTimeSamples + span / 2);
                }
                xAxis.setLowerBound( Math.round(visibleExtent.getStart() * 1000000000L / window.getSampleRate()));
                xAxis.setUpperBound( Math.round( (visibleExtent.getEnd() - 1) * 1000000000L / window.getSampleRate()));
			}
            // The bar is placed relative to the trim start and shifted 2 pixels left.
            double xPos = xAxis.getDisplayPosition(currentTimeNanos - window.samplesToNanoseconds(window.getTrimStartSample())) - 2;
            getPlaybackBar().setX(xPos);
		});
		
	}

	@Override
	public BooleanProperty getPlaybackBarVisibleProperty() {
		return getPlaybackBar().visibleProperty();
	}

	@Override
	public void setPlaybackBarVisible(boolean visible) {
		getPlaybackBar().setVisible(visible);
	}
	
	@Override
	public String getViewName() {
		return "Spectrogram";
	}
	
	@Override
	public void updateReferenceTime(Instant ref){
		this.xAxis.setReference(ref);
	}
	
	@Override
	protected void onLayoutChartChildren() {
		// Each layout pass redraws the canvas from imageData.
		updateImageOnCanvas();
	}

	@Override
	public void setPlaybackBarColor(Color color) {
		getPlaybackBar().setFill(color);
	}

	public GramParameters getGramParams() {
		return params;
	}
	
	/**
	 * Moves computed frames from the calc task's queue into the chart data on the drawPool thread
	 * until end - start frames have arrived, then colors and lays out once more. That final pass
	 * is needed because updateGramChartLayout drops calls beyond its rate. complete is set last,
	 * which lets updateGramImage start another update.
	 */
	class GramDisplayUpdate extends Task<Void> {
		private boolean complete = false;
		private final int updateFrames;
		private final ConcurrentLinkedQueue<FloatBuffer> gramDataQueue;

		public GramDisplayUpdate(int start, int end, ConcurrentLinkedQueue<FloatBuffer> queue){
			gramDataQueue = queue;
			updateFrames = end - start;
		}
		
		 @Override
		 protected Void call() throws Exception {
			 int processed = 0;
			 // One reusable buffer of getBins() floats; each queued FloatBuffer is read as one
			 // frame, and addAll copies it into the data.
			 float[] frame = new float[params.getBins()];
			 try{
				 while (processed < updateFrames){
						 // get all processed frames that are waiting in the queue
						 FloatBuffer f;
						 while ((f = gramDataQueue.poll()) != null){
							 f.get(frame);
							 // under the chart's lock, as colorizeData reads the data on the FX thread
							 synchronized (GramChart.this) {
								 getData().addAll(frame);
								 processedFrames.getAndAdd(1);
							 }
							 processed++;
						 }
						 // Redraws after each drain, subject to the rate limiter; the 1 ms sleep
						 // keeps the loop from spinning while the queue is empty.
						 updateGramChartLayout();
						 Thread.sleep(1);
				 }
			 }catch (Exception e){
				 // Any exception, an interrupted sleep included, ends the loop early, but the
				 // final coloring and completion flag below still run.
				 e.printStackTrace();
			 }
			 colorizeData();
			 requestChartLayout();
			 complete = true;
			 return null;
		 }
		 
		 public boolean isComplete(){
			 return complete;
		 }
	}
	
	/**
	 * tryAcquire does not wait: a call beyond ten per second is dropped, not queued, so frequent
	 * callers such as the display task redraw only at that rate.
	 */
	public void updateGramChartLayout(){
		if(RATE_LIMITER.tryAcquire()){
			colorizeData();
			// eventually calls onLayoutChartChildren()
			requestChartLayout();
		}
	}

}
