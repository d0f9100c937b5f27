package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.ChartScrollHandler;
import edu.nornedor.raven.core.chart.ChartSelectionModel;
import edu.nornedor.raven.core.chart.ChartTouchHandler;
import edu.nornedor.raven.core.chart.DefaultChartSelectionModel;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.PlaybackViewer;
import edu.nornedor.raven.core.chart.SelectionRegion;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.sound.SoundPlayer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ArrayChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.geometry.Point2D;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

import javax.sound.sampled.AudioFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalChartWindow extends SelectionDisplayHandler {

     /** View type ID string. */
     public static final String WAVEFORM_VIEW_NAME     = "Waveform";
     /** View type ID string. */
     public static final String SPECTROGRAM_VIEW_NAME  = "Spectrogram";
     /** View type ID string. */
     public static final String LTSA_VIEW_NAME         = "LTSA";

    private static final Logger sLog = LoggerFactory.getLogger(SignalChartWindow.class);

    private static final double DEFAULT_RECORDING_LENGTH = 5.0; // seconds
    /** Number of new windows created. Used to enumerate them, e.g. "Chart 1" and "Chart 2". */
    private static final AtomicInteger NUMBER = new AtomicInteger(1);

    /** Default color map for all SignalCharts. */
    public static InterpolatedColorMap defaultColorMap = InterpolatedColorMap.createJetBlackColorMap();
    static {
        // This runs once per class load. The map it adjusts is shared by every window.
        defaultColorMap.setBrightnessAndContrast(-200, 150, 150,
                0.5, 0.5);
    }

    /** True whenever the visible extent differs from the full signal length. */
    private final ReadOnlyBooleanWrapper fullSignalView = new ReadOnlyBooleanWrapper();


    /** To allow us to set the visibility of all the charts' playback bars */
    private final ArrayList<PlaybackViewer> playbackCharts = new ArrayList<>(2);
    private final ArrayChangeListener<ObservableFloatArray> sampleDataChangeListener = new SampleDataSizeChangeListener();
    private final GridPane grid = new GridPane();
    /** The pane shown by the views: the grid of charts, or (workbench apps) the charts one above the other. */
    private final SplitPane signalPane = new SplitPane(grid);
    private WaveChart waveChart;
    private GramChart gramChart;
    private final SoundPlayer soundPlayer;
    /** Default options used to calculate the FFT for gram charts. */
    private GramParameters params = new GramParameters();
    /** The gram parameters and colour map in force, for the tools that follow or set them. */
    private final SimpleObjectProperty<GramParameters> gramParamsProperty = new SimpleObjectProperty<>(params);
    private final ObjectProperty<InterpolatedColorMap> colorMapProperty = new SimpleObjectProperty<>(defaultColorMap);
    /** The window dialogs of this chart window are owned by. */
    private javafx.stage.Window fxWindow;
    /** The annotation overlay of the Review Gallery. */
    private edu.nornedor.raven.core.chart.overlay.ChartOverlay reviewOverlay;
    /** true to advance visible interval during playback */
    private final BooleanProperty scrollingPlayback = new SimpleBooleanProperty(false);


    /** Current length of the sound in samples */
    private final LongProperty numSamples = new SimpleLongProperty(0);

    /** Name of this SignalChartWindow, e.g. "Chart 1" and "Chart 2" */
    private final String name;
    private ChartSelectionModel chartSelectionModel = new DefaultChartSelectionModel<>(getSignalCharts());

    /** Bit depth of sound sample values. */
    private int bitDepth;
    /** The maximum frequency any wave chart can show, in Hz */
    private int nyquist = 24000; // default until a source or recording sets it
    private int nextRow = 0;

    private Color playbackBarColor = new Color(0.5, 1.0, 0.0, 0.6); // little transparent green
    private int trimStart;
    private int[] channelMap = {1};

    /** The sample data the chart shows in the x timeline. */
    private ObjectPropertyBase<ObservableFloatArray> sampleData = new ObjectPropertyBase<ObservableFloatArray>() {
        @Override
        public void invalidated() {
            sLog.debug("Sample data invalidated.");
        }

        @Override
        public Object getBean() {
            return this;
        }

        @Override
        public String getName() {
            return "sampleData";
        }
    };
    private SignalSource source;

    public SignalChartWindow() {
        super();
        soundPlayer = new SoundPlayer();
        // The counter is shared by all windows and read atomically, so two windows never get the
        // same number.
        name = "Chart " + NUMBER.getAndIncrement();

        // initialize data array
        sampleDataProperty().set(FXCollections.observableFloatArray(new float[] {0.0f}));

        setSignalReference(Instant.EPOCH);
        // visible extent for initial position is only the data array extent
        visibleSampleExtent.setEnd(getSampleData().size());

        // tie the scroll bars to the visible extents
        ScrollBar hScroll = getHorizontalScrollbar();
        ScrollBar vScroll = getVerticalScrollbar();
        // The horizontal scroll value is the centre sample of the visible extent. Its range is
        // [span/2, size - span/2], so the view never runs past either end. For example, with size
        // 1000 and span 200 the range is 100..900 and the thumb is 200*800/1000 = 160.
        hScroll.minProperty().bind(visibleSampleExtent.spanProperty().divide(2.0));
        // The size is captured once, when the binding is made. setSampleData and
        // SampleDataSizeChangeListener therefore rebind max and visibleAmount whenever the data
        // changes.
        hScroll.maxProperty().bind(visibleSampleExtent.spanProperty().divide(2.0).negate().add(getSampleData().size()));
        hScroll.visibleAmountProperty()
                .bind(visibleSampleExtent.spanProperty()
                .multiply(hScroll.maxProperty().subtract(hScroll.minProperty())).divide(getSampleData().size()));
        // The vertical extent lives inside [-1, 1], a width of 2. The scroll value is its centre,
        // and the range is ±(2 - span)/2. With span 1 the range is -0.5..0.5 and the thumb is
        // 1*1/2 = 0.5.
        vScroll.minProperty().bind(visibleVerticalExtent.spanProperty().negate().add(2.0).divide(2.0).negate());
        vScroll.maxProperty().bind(visibleVerticalExtent.spanProperty().negate().add(2.0).divide(2.0));
        vScroll.visibleAmountProperty()
                .bind(visibleVerticalExtent.spanProperty()
                .multiply(vScroll.maxProperty().subtract(vScroll.minProperty())).divide(2.0));
        // moving the scroll bars recentres the visible extents
        setUpScrollbars();

        grid.getStyleClass().add("signal-chart-window");

        // keeps track of the location of the mouse in this window
        grid.setOnMouseMoved(e -> setMouseLocation(new Point2D(e.getSceneX(), e.getSceneY())));
        grid.setOnMouseExited(e -> setMouseLocation(null));

        /** fullSignalView read-only bound property is true whenever the visibleSampleExtent.spanProperty
         * differs from the numSamples property**/
        fullSignalView.bind(visibleSampleExtent.spanProperty().isEqualTo(numSamplesProperty()).not());
    }

    public final Boolean getScrollingPlayback() {
        return scrollingPlayback.getValue();
    }

    public final void setScrollingPlayback(boolean value) {
        scrollingPlayback.set(value);
    }

    public final BooleanProperty scrollingPlaybackProperty() {
        return scrollingPlayback; }

    /**
     * This reads the source's span, not the numSamples property. The two differ after
     * setSampleData, unloadSound or setRecording.
     */
    public final Long getNumSamples() { return source == null ? 0 :source.getExtentComposite().getSpan();}

    public final LongProperty numSamplesProperty(){ return numSamples; }

    @Override
    public void activateChartPane() {
        grid.requestFocus();
    }

    public static enum ViewType {
        CANVAS_GRAM, CANVAS_WAVE, CANVAS_LTSA;
    }

    @Override
    public void setSignalSource(SignalSource source) {
        // The source is stored both here and in the inherited signal field.
        this.source = signal = source;
        setAllowEdit(true);
        // For example, a 48000 Hz source gives a nyquist of 24000.
        nyquist = (int)(this.source.getSignalFormat().getSampleRate() / 2);
        // The reference must be set before the charts copy it below.
        setSignalReference(this.source.getReferenceTime());
        numSamples.set(this.source.getExtentComposite().getSpan());
        // reset visible extent
        visibleVerticalExtent.setHigh(1.0);
        visibleVerticalExtent.setLow(-1.0);
        visibleSampleExtent.setStart(0);
        visibleSampleExtent.setEnd(this.source.getExtentComposite().getSpan());
        // update subviews
        getSignalCharts().forEach(view -> view.updateReferenceTime(getReference()));
        getSignalCharts().forEach(view -> ((InstantAxis) view.getXAxis()).setSignalSource(source));
        // read the sample data directly
        float[][] buffer = new float[source.getSignalFormat().getNumChannels()][
                (int)source.getExtentComposite().getSpan()];
        try (SignalReader reader = source.getReader()) {
            // Every channel is read per channelMap, but only buffer[0] becomes the sample data.
            int numRead =reader.readData(buffer[0].length, channelMap, buffer, 0);
            sLog.info("sample data length "  + buffer[0].length);
            sLog.info("read {} samples", numRead);
            setSampleData(FXCollections.observableFloatArray(buffer[0]));
            updateVisibleRange();
        } catch (Exception e) {
            sLog.error("Error reading samples from signal. {}", e.getMessage());
        }
    }

    public void setSignalSourceView(SignalSource source, EventDefinition bounds) {
        this.source = signal = source;
        setAllowEdit(true);
        // srate holds half the sample rate, i.e. the Nyquist frequency.
        float srate = this.source.getSignalFormat().getSampleRate()/2;
        setSignalReference(this.source.getReferenceTime());
        Duration offset = Duration.between(this.source.getReferenceTime(), bounds.getReference());
        // Event times are relative to the event's own reference, so the offset between the two
        // references moves them onto the source's timeline.
        Duration start = Duration.ofNanos((long)(bounds.getMinTime() + offset.toNanos()));
        Duration end = Duration.ofNanos((long)(bounds.getMaxTime() + offset.toNanos()));
        // Nanoseconds become samples by multiplying by rate/1e9, truncating toward zero. For
        // example, at 48000 Hz, 2.5e9 ns gives sample 120000.
        long start_sample = (long)((this.source.getSignalFormat().getSampleRate()/1e9)
                * (double)start.toNanos());
        long end_sample = (long)((this.source.getSignalFormat().getSampleRate()/1e9)
                * (double)end.toNanos());
        long span = end_sample - start_sample;
        numSamples.set(this.source.getExtentComposite().getSpan());
        // This maps a frequency onto the vertical extent and clamps it to [-1, 1]. With a 48000 Hz
        // source, srate is 24000, and a max of 18000 Hz gives (18000 - 12000)/12000 = 0.5.
        double hi = Math.min(1,(bounds.getMaxFreq()-srate/2)/(srate/2));
        double low = Math.max(-1,(bounds.getMinFreq()-srate/2)/(srate/2));
        sLog.info("setting high F {} to {}", bounds.getMaxFreq(), hi);
        sLog.info("setting low F {} to {}", bounds.getMinFreq(), low);
        // reset visible extent
        visibleVerticalExtent.setHigh(hi);
        visibleVerticalExtent.setLow(low);
        visibleSampleExtent.setStart((start_sample));
        visibleSampleExtent.setEnd((end_sample));
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());
        // update subviews
        getSignalCharts().forEach(view -> view.updateReferenceTime(getReference()));
        getSignalCharts().forEach(view -> ((InstantAxis) view.getXAxis()).setSignalSource(source));
        // read the sample data directly
        float[][] buffer = new float[source.getSignalFormat().getNumChannels()][
                (int)source.getExtentComposite().getSpan()];
        try (SignalReader reader = source.getReader()) {
            int numRead =reader.readData(buffer[0].length, channelMap, buffer, 0);
            sLog.info("sample data length "  + buffer[0].length);
            sLog.info("read {} samples", numRead);
            setSampleData(FXCollections.observableFloatArray(buffer[0]));
            updateVisibleRange();
        } catch (Exception e) {
            sLog.error("Error reading samples from signal. {}", e.getMessage());
        }
    }

    public void unloadSound() {
        // Only the data is replaced. The source and extents stay as they are.
        setSampleData(FXCollections.observableFloatArray());
    }

    public int getTrimStartSample(){
        return trimStart;
    }

    public long getVisibleStartTime(){

        return samplesToNanoseconds(visibleSampleExtent.getStart());
    }

    public long getVisibleStartSample() {
        return visibleSampleExtent.getStart();
    }

    public void setVisibleStartSample(long value){
        visibleSampleExtent.setStart(value);
        updateVisibleRange();
    }

    public long getVisibleEndTime(){

        return samplesToNanoseconds(visibleSampleExtent.getEnd());
    }

    public long getVisibleEndSample() {
        return visibleSampleExtent.getEnd();
    }

    public void setVisibleEndSample(long value) {
        visibleSampleExtent.setEnd(value);
        updateVisibleRange();
    }

    public long getEndTime(){
        return samplesToNanoseconds(numSamples.getValue());
    }

    /**
     * Entire set of sample data
     * @return the sample data, or null if there is no sample data property
     */
    public final ObservableFloatArray getSampleData() { return sampleData == null ? null : sampleData.get(); }


    public final void setSampleData(ObservableFloatArray value) {
        // The listener moves from the old array to the new one, so later size changes of the old
        // array no longer touch numSamples or the scroll bar.
        getSampleData().removeListener(sampleDataChangeListener);
        sampleData.set(value);
        numSamples.set(sampleData.get().size());
        getSampleData().addListener(sampleDataChangeListener);
        ScrollBar hScroll = getHorizontalScrollbar();
        // These are rebound rather than left alone because the old bindings hold the previous size
        // as a constant.
        hScroll.maxProperty().unbind();
        hScroll.maxProperty().bind(visibleSampleExtent.spanProperty().divide(2.0).negate().add(getSampleData().size()));
        hScroll.visibleAmountProperty().unbind();
        hScroll.visibleAmountProperty()
                .bind(visibleSampleExtent.spanProperty()
                .multiply(hScroll.maxProperty().subtract(hScroll.minProperty())).divide(getSampleData().size()));
    }

    /**
     * Export the current visible selections  sample data into an array and return that.
     * <strong>Use with caution:</strong>this can be dangerous if a user has their visible range
     * set across a very large duration; such as whatever was saved to the currently open window.
     * @return array of sample points from 'visibleStartSample' to 'visibleEndSample'
     */
    public final float[] getVisibleSampleData() {
        if (sampleData == null) {return new float[0];} // no sample data property yet
        // The span is cast to int. For example, an extent of 1000..3000 returns 2000 floats
        // starting at index 1000.
        int size =  (int)(getVisibleEndSample() - getVisibleStartSample());
        return sampleData.getValue().toArray((int)getVisibleStartSample(),null, size);
    }

    public ObjectProperty<ObservableFloatArray> sampleDataProperty() {
        if (sampleData == null) {
            sampleData =  new SimpleObjectProperty<>(this, "sampleData");
        }
        return sampleData;
    }

    public void setRecording(final AudioFormat format){
        // For example, at 44100 Hz the default 5 s gives 220500 samples.
        setRecording(format,(long)(format.getSampleRate() * DEFAULT_RECORDING_LENGTH));
    }

    public void setRecording(final AudioFormat format,final long duration) {
        final float sampleRate = format.getSampleRate();//samples/second
        bitDepth = format.getSampleSizeInBits();
        nyquist = (int)(sampleRate / 2);
        sLog.debug("New Sample Rate: " + sampleRate);
        visibleVerticalExtent.setHigh(1.0);
        // The recording's timeline starts when this is called. Only the upper vertical bound is
        // reset.
        setSignalReference(Instant.now());

        visibleSampleExtent.setStart(0);
        visibleSampleExtent.setEnd(duration);

        // update subviews
        getSignalCharts().forEach(view -> view.updateReferenceTime(getReference()));
        updateVisibleRange();
    }

    /**
     * A window with a waveform and a spectrogram, one above the other in the signal pane, that shows the
     * signal source of the given property.
     */
    public SignalChartWindow(javafx.stage.Stage stage, edu.nornedor.raven.core.data.SignalSourceProperty source) {
        // this() runs first, so the scroll bindings and the initial data exist before the charts
        // are created.
        this();
        fxWindow = stage;
        waveChart = createWaveChart(null, null, null);
        gramChart = createGramChart(null, null, null);
        signalPane.setOrientation(javafx.geometry.Orientation.VERTICAL);
        // The grid leaves the signal pane. gramChart's node, which addChart put in the grid, moves
        // out of it, since a JavaFX node has only one parent.
        signalPane.getItems().setAll(waveChart.getCanvasChartPane(), gramChart.getChart());
        // A null new source is ignored, so the charts keep showing the previous one.
        source.addListener((obs, oldSource, newSource) -> {
            if (newSource != null) {
                setSignalSource(newSource);
            }
        });
        // The listener only fires on later changes, so a source already present is applied here
        // once.
        if (source.getValue() != null) {
            setSignalSource(source.getValue());
        }
    }

    public WaveChart getWaveChart() { return waveChart; }

    public GramChart getGramChart() { return gramChart; }

    public InterpolatedColorMap getColorMap() { return defaultColorMap; }

    /**
     * Sets which channels of the signal the charts show (1 shown, 0 hidden); the charts show the first shown one.
     */
    public void setChannelMap(int[] channelMap) {
        // The array is copied, so later changes to the caller's array do not affect reads.
        this.channelMap = channelMap.clone();
    }

    /**
     * View factory
     * @deprecated use the explicitly named createXXXXXChart() methods instead.
     */
    @Deprecated
    public SignalChart<Long,Number> createView(ViewType type, InterpolatedColorMap colorMap, String timeAxisLabel, String frequencyAxisLabel){
        SignalChart<Long,Number> view = null;
        // fall-back
        if (colorMap == null) {
            colorMap =defaultColorMap;
        }
        switch (type){
            case CANVAS_GRAM:
                // TODO provide editing parameters....
                final InstantAxis xa = new InstantAxis(getReference());
                // The axis runs from 0 to nyquist as it is when the chart is created, with ticks
                // every 1000 Hz.
                final NumberAxis ya = new NumberAxis(0,nyquist,1000);
                ya.setLabel(frequencyAxisLabel);
                xa.setLabel(timeAxisLabel);
                final GramChart gramChart = new GramChart( this, params,xa, ya);
                gramChart.setColorMap(colorMap);
                gramChart.getStyleClass().add("raven-wave-chart");
                view = gramChart;
                addChart(gramChart);
                break;
            case CANVAS_WAVE:
                final InstantAxis wxa = new InstantAxis(getReference());
                final NumberAxis wya = new NumberAxis(-1,1,0.2);
                wya.setLabel(frequencyAxisLabel);
                wxa.setLabel(timeAxisLabel);
                wxa.setSnapToPixel(false);
                wya.setSnapToPixel(false);
                final WaveChart wavechart = new WaveChart( this, wxa, wya);
                wavechart.setColorMap(colorMap);
                wavechart.getStyleClass().add("raven-wave-chart");
                view = wavechart;
                addChart(wavechart);
                break;
        }
        return view;
    }

    /** create and add a GramChart;
     * this will be the primary method upon adding a spectrogram to the display window.
     *
     *@param colorMap may be null to use default color map
     *@param timeAxisLabel, may be null
     *@param frequencyAxisLabel may be null
     */
    public GramChart createGramChart(InterpolatedColorMap colorMap, String timeAxisLabel, String frequencyAxisLabel) {
        GramChart view = null;
        // fall-back
        if (colorMap == null) {
            colorMap = defaultColorMap;
        }

        // TODO provide editing parameters....
        final InstantAxis xa = new InstantAxis(getReference());
        // The axis runs from 0 to nyquist as it is when the chart is created, with ticks every
        // 1000 Hz.
        final NumberAxis ya = new NumberAxis(0,nyquist,1000);
        ya.setLabel(frequencyAxisLabel);
        xa.setLabel(timeAxisLabel);
        final GramChart gramChart = new GramChart( this, params,xa, ya);
        gramChart.setHorizontalGridLinesVisible(false); // remove gray lines on a gram chart
        gramChart.setColorMap(colorMap);
        gramChart.getStyleClass().add("raven-wave-chart");
        view = gramChart;
        addChart(gramChart);
        return view;
    }

    /**
     * create and add a WaveChart;
     * this will be the primary method upon adding a waveform to the display window.
     *
     * @param colorMap may be null to use default color map
     * @param timeAxisLabel, may be null
     * @param frequencyAxisLabel may be null
     */
    public WaveChart createWaveChart(InterpolatedColorMap colorMap, String timeAxisLabel, String frequencyAxisLabel){
        WaveChart view = null;
        // fall-back on the default
        if (colorMap == null) {
            colorMap =defaultColorMap;
        }
        final InstantAxis wxa = new InstantAxis(getReference());
        // The amplitude axis spans -1..1, the same range zoomAllY restores.
        final NumberAxis wya = new NumberAxis(-1,1,0.2);
        wya.setLabel(frequencyAxisLabel);
        wxa.setLabel(timeAxisLabel);
        wxa.setSnapToPixel(false);
        wya.setSnapToPixel(false);
        final WaveChart wavechart = new WaveChart( this, wxa, wya);
        wavechart.setColorMap(colorMap);
        wavechart.getStyleClass().add("raven-wave-chart");
        view = wavechart;
        addChart(wavechart);
        return view;
    }

    /**
     * Add the given view chart to the scene.
     * <b>Call from the FX application thread.</b>
     * @param newChart the chart to add
     */
    private void addChart(SignalChart<Long, Number> newChart) {
        getSignalCharts().add(newChart);

        // Only the first chart adds a row constraint, so only row 0 gets 25% of the height.
        if (grid.getRowConstraints().size() == 0){
           RowConstraints rc = new RowConstraints();
           rc.setPercentHeight(25);
           grid.getRowConstraints().add(rc);
        }

        // if the user should be able to add a playback bar to this waveform/spectrogram, add here
        if (newChart instanceof PlaybackViewer) {
            // The bar shows only while the player is PLAYING and tracks its current time. Keeping
            // the chart in this list lets setPlaybackBarColor reach it later.
            playbackCharts.add((PlaybackViewer)newChart);
            ((PlaybackViewer) newChart).setPlaybackBarColor(playbackBarColor);
            ((PlaybackViewer) newChart).setPlaybackBarPositionProperty(soundPlayer.currentTimeProperty());
            ((PlaybackViewer) newChart).getPlaybackBarVisibleProperty().bind(soundPlayer.statusProperty().isEqualTo(SoundPlayer.PlayStatus.PLAYING));
        }

        // nextRow only ever grows, so charts stack down column 0 in the order they are added.
        grid.add(newChart.getChart(), 0, nextRow++);
        GridPane.setHgrow(newChart.getChart(), Priority.ALWAYS);
        GridPane.setVgrow(newChart.getChart(), Priority.ALWAYS);

        // if the first chart being added to this window, it is automatically selected
        if (getChartSelectionModel().getSelected() == null){
            getChartSelectionModel().select(newChart);
        }

        // clicking anywhere on a graph selects it, and focus is given to the grid so that actions work
        newChart.getChart().lookup(".chart-content").addEventHandler(MouseEvent.MOUSE_PRESSED, (e) -> {
            getChartSelectionModel().select(newChart);
            grid.requestFocus();
        });

        ChartScrollHandler.installHandlers(this, newChart);
        // make touch events work
        ChartTouchHandler handler = new ChartTouchHandler(this);
        newChart.getChart().setOnTouchPressed(handler);
        newChart.getChart().setOnTouchReleased(handler);
        newChart.getChart().setOnTouchMoved(handler);

        newChart.getChart().getSelectionArea().addEventHandler(MouseEvent.MOUSE_PRESSED, (e) -> {
            getChartSelectionModel().select(newChart); // select this clicked chart
            grid.requestFocus(); // move focus to the grid (so operations like the delete graph work)
        });

        // sync all charts to be at the same visible extent
        updateVisibleRange();
        // Each chart's selection area follows every selection list and the active selection.
        // Nothing here removes these registrations.
        selectionLists.forEach(selectionView -> selectionView.addListener(newChart.getChart().getSelectionArea()));
        SelectionRegion area = newChart.getChart().getSelectionArea();
        activeSelectionListeners.add(new ActiveSelectionListener() {
            @Override
            public void selectionDefinitionChanged(EventDefinition def) {
                area.selectionDefinitionChanged(def);
            }

            @Override
            public void selectionActivated(EventDefinition def) {
                area.selectionActivated(def);
            }

            @Override
            public SelectionDisplayHandler getParentWindow() {
                return SignalChartWindow.this;
            }
        });
    }

    private ChartSelectionModel getChartSelectionModel() {
       return chartSelectionModel;
    }
    public void setChartSelectionModel(ChartSelectionModel model) {
        chartSelectionModel = model;
    }



    /*
     * push the current visible sample and vertical extents to every chart
     */
    @Override
    public void updateVisibleRange() {
        getSignalCharts().forEach(
                (SignalChart view) -> view.updateVisibleExtent(visibleSampleExtent, visibleVerticalExtent)
        );
    }

    /**
     * Return the number of samples per second in the signal data being visualized.
     * This must match the sample rate used in processing the data for charting.
     */
    @Override
    public double getSampleRate() {
        // The 44 kHz fallback applies only while there is no source. setRecording does not change
        // it.
        return source == null ? 44e3 :source.getSignalFormat().getSampleRate();
    }

    /** Return the nanoseconds offset from zero the given sample number is at, according to {@link #getSampleRate}. */
    public long samplesToNanoseconds(long sample) {
        // For example, at 48000 Hz sample 24000 is 0.5 s, which is 500000000 ns. The result is
        // rounded to the nearest nanosecond.
        return Math.round(sample / getSampleRate() * 1e9);
    }

    /** Converts the given nanoseconds offset to the sample at that time according to {@link #getSampleRate}. */
    public long nanosecondsToSamples(long nanoseconds) {
        // This is the inverse of samplesToNanoseconds, also rounded to the nearest sample.
        return Math.round(nanoseconds * (getSampleRate() / 1e9));
    }

    /** sets the zoom multiple of the chart horizontally, centred on the middle of the sample data */
    public void setZoomX(double multiple) {
        // The zoom is centred on the middle of the data. For example, multiple 4 and size 10000
        // give ratio 0.375, left 3750 and right 6250, which is a span of 2500 = 10000/4. Multiple
        // 1 gives the full data. A multiple below 1 makes left negative, which is clamped below.
        double ratio = (1-(1/multiple)) / 2;
        long difference = getSampleData().size();

        long leftSide = (long) (difference*ratio);
        long rightSide = difference - leftSide;

        // round both ends down to a multiple of 50 samples

        long newlow = (leftSide/50) * 50;
        long newhigh = (rightSide/50) * 50;

        // When both ends round to the same value, the extent is left as it was. For example, size
        // 60 with multiple 2 gives left 15 and right 45, and both round to 0.
        if (newhigh != newlow) {
            visibleSampleExtent.setStart(Math.max(newlow, 0));
            visibleSampleExtent.setEnd(Math.min(newhigh, getSampleData().size()));
            setHorizontalScrollPosition(visibleSampleExtent.getCenter());
            updateVisibleRange();
        }
    }

    @Override
    public long getTotalSignalSpan() {
        return source == null ? 0 :source.getExtentComposite().getSpan();
    }

    /** Zoom all the charts in the channel to the maximum zoom out level. */
    public void zoomAllX(){
        visibleSampleExtent.setStart(0);
        // This zooms out to the size of the sample data, which may differ from the source's span.
        visibleSampleExtent.setEnd(getSampleData().size());
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());
        updateVisibleRange();
    }

    /** Zoom all the charts in the channel to the maximum zoom out level. */
    public void zoomAllY(){
        // This restores the full vertical range, centred at 0.
        visibleVerticalExtent.setLow(-1.0);
        visibleVerticalExtent.setHigh(1.0);
        setVerticalScrollPosition(0.0);
        updateVisibleRange();
    }

    /**
     * This pane holds all the SignalChart objects in a single channel.
     */
    public SplitPane getSignalPane(){
        return signalPane;
    }

    @Override
    public int getNyquist(){
        return nyquist;
    }
    public ReadOnlyBooleanProperty fullSignalVisibleProperty(){
        return fullSignalView.getReadOnlyProperty();
    }


    private class SampleDataSizeChangeListener implements ArrayChangeListener<ObservableFloatArray> {
        @Override
        public void onChanged(ObservableFloatArray samplesChange, boolean sizeChanged, int from, int to) {
            sLog.info("################# Array changed: " + sizeChanged + " from " + from + " to " + to);
            // `to` is taken as the new length of the data. numSamples, the visible end and the
            // scroll bar max all follow it.
            numSamples.set(to);
            // if the visible sample extent is at the end and a few samples were added, best to scroll to the new end
            if (visibleSampleExtent.getEnd() < to) {
                visibleSampleExtent.setEnd(to);
            }
            // adjust scroll bar range and scroll block size
            ScrollBar hScroll = getHorizontalScrollbar();
            hScroll.maxProperty().unbind();
            hScroll.maxProperty().bind(visibleSampleExtent.spanProperty().divide(2.0).negate().add(to));
            hScroll.visibleAmountProperty().unbind();
            hScroll.visibleAmountProperty().bind(visibleSampleExtent.spanProperty().multiply(hScroll.maxProperty().subtract(hScroll.minProperty())).divide(to));
            updateVisibleRange();
        }
    }


    public void setPlaybackBarColor(Color c){
        playbackBarColor = c;
        playbackCharts.forEach((chart) -> chart.setPlaybackBarColor(c));
    }

    public void setColorMap(final InterpolatedColorMap color_map) {
        // The new map takes over the brightness and contrast of the current default before
        // replacing it, so switching maps keeps those settings.
        color_map.setBrightnessAndContrast(defaultColorMap.getBrightnessOffset(),
                defaultColorMap.getBrightnessRange(), defaultColorMap.getContrastRange(),
                defaultColorMap.getBrightness(), defaultColorMap.getContrast());
        // defaultColorMap is static. Later charts in every window, and getColorMap, use the new
        // map, while existing charts of other windows keep theirs.
        defaultColorMap = color_map;
        colorMapProperty.set(color_map);
        // sets all SignalCharts in this channel to the default color map
        getSignalCharts().forEach((SignalChart wc) -> { wc.setColorMap(defaultColorMap);});
    }

    public void invertColorMap() {
        // Unlike setColorMap, this leaves colorMapProperty unchanged.
        defaultColorMap = InterpolatedColorMap.createInvertedColorMap(defaultColorMap);
        getSignalCharts().forEach((SignalChart wc) -> { wc.setColorMap(defaultColorMap); });
    }

    @Override
    public void setSelectionsVisible(boolean visible) {
        getSignalCharts().forEach((view) -> view.getChart().getSelectionArea().setViewsVisible(visible));
    }

    public SoundPlayer getSoundPlayer() { return soundPlayer; }
    /**
     * Get the name of this SignalChartWindow, such as "Chart 1".
     *
     * @return the name of this SignalChartWindow
     */
    public String getName() {
        return name;
    }

    /** @return the signal source currently used to fill this SignalChartWindow with data, or null if there is none. */
    @Override
    public SignalSource getSignalSource() { return source; }

    public GramParameters getGramParameters() {return params;}

    public SimpleObjectProperty<GramParameters> getGramParamsProperty() { return gramParamsProperty; }

    public ObjectProperty<InterpolatedColorMap> getColorMapProperty() { return colorMapProperty; }

    public javafx.stage.Window getFxWindow() { return fxWindow; }

    public void setFxWindow(javafx.stage.Window fxWindow) { this.fxWindow = fxWindow; }

    public void setReviewOverlay(edu.nornedor.raven.core.chart.overlay.ChartOverlay overlay) { reviewOverlay = overlay; }

    public void applyGramParameters(final GramParameters params, final GramChart chartToView) {
        sLog.debug("chart params {}", chartToView.getGramParams());
        sLog.debug("   newParams {}", params);
        // TODO create a deep equals to let the user know this is a no-op...
        if (params.equals(chartToView.getGramParams())) {
            sLog.info("newParams is equivalent to what is on chart, no need to reprocess");
            return;
        }

        // store the new parameters and reprocess the chart's gram image
        this.params = params;
        gramParamsProperty.set(params);
        chartToView.processGramImage(getSampleData(), this.params);
    }

    public void setBrightness(double val) {
        System.out.println("Setting brightness");
        getSignalCharts().forEach(view -> {
            // Only gram charts are changed. Charts created with a null map share the one default
            // map object, so the value reaches all of them.
            if (view instanceof GramChart) {
                ((GramChart) view).getColorMap().setBrightness(val);
                ((GramChart) view).updateGramChartLayout();
            }
        });
    }

    public void setContrast(double val) {
        getSignalCharts().forEach(chart -> {
            if (chart instanceof GramChart) {
                ((GramChart) chart).getColorMap().setContrast(val);
                ((GramChart) chart).updateGramChartLayout();
            }
        });
    }

}
