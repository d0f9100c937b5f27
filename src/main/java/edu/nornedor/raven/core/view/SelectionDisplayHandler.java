package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.SelectionManager;
import edu.nornedor.raven.core.table.EventTabPaneController;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modifies the ChartDisplayWindow with functionality
 * to handle selections of signals.
 */
public abstract class SelectionDisplayHandler extends ChartDisplayWindow {

    /******* Logger   *******/
    private static final Logger sLog = LoggerFactory.getLogger(SelectionDisplayHandler.class);

    /**
     * Lists, maps and id providers are keyed by tab id. currentSelectionList stays null until
     * createSelectionList runs, and the methods that use it fail before then.
     */
    protected ArrayList<ObservableList<EventDefinition>> selectionLists = new ArrayList<>();
    protected HashMap<String, ObservableList<EventDefinition>> selectionMap = new HashMap<>();
    protected HashMap<String, SequenceGenerator> idProviderMap = new HashMap<>();
    protected ObservableList<EventDefinition> currentSelectionList = null;
    protected ObservableSet<ActiveSelectionListener> activeSelectionListeners =
            FXCollections.observableSet();
    protected SignalSource signal;
    /**
     * A committed active selection is one already in its list with an id. An uncommitted one was
     * just drawn, carries id 0 and is dropped when something else becomes active.
     */
    private EventDefinition activeSelection;
    private boolean activeSelectionCommitted = false;
    private String currentTabId;
    private Instant reference = Instant.EPOCH;

    public static final double Y_AXIS_LIMIT_LOW = 0.0;

    private final BooleanProperty allowEdit = new SimpleBooleanProperty(false);

    private final WindowSelectionManager selectionManager = new WindowSelectionManager();

    {
        // This initializer runs before any constructor body, so the manager already hears active
        // selection changes by the time subclasses are built.
        activeSelectionListeners.add(selectionManager);
    }

    /**
     * The SelectionManager that the charts' selection views, the Review Gallery and the annotation tools
     * reach through getSelectionManager(): it works on this window's selections, and passes their changes
     * on to its SelectionListeners.
     */
    private class WindowSelectionManager extends SelectionManager implements ActiveSelectionListener {
        WindowSelectionManager() {
            super(SelectionDisplayHandler.this);
        }

        @Override
        public void activateSelection(EventDefinition definition) {
            SelectionDisplayHandler.this.activateSelection(definition);
        }

        @Override
        public void updateActiveSelection(long beginTime, long endTime, double minFreq, double maxFreq, boolean forceUpdate) {
            SelectionDisplayHandler.this.updateActiveSelection(beginTime, endTime, minFreq, maxFreq, forceUpdate);
        }

        /** As in SelectionManager, the committed selection becomes the active one. */
        @Override
        public void commitSelection() {
            final var list = SelectionDisplayHandler.this.currentSelectionList;
            // Read before delegating, because commitSelection clears activeSelection and the
            // committed flag.
            boolean commit = list != null && activeSelection != null && !activeSelectionCommitted;
            SelectionDisplayHandler.this.commitSelection();
            if (commit && allowEdit.get()) {
                // commitSelection appends the committed copy, so the last element is the selection
                // that was just committed.
                SelectionDisplayHandler.this.activateSelection(list.get(list.size() - 1));
            }
        }

        @Override
        public void clearSelection() {
            SelectionDisplayHandler.this.clearSelection();
        }

        @Override
        public EventDefinition getActiveSelection() {
            return activeSelection;
        }

        @Override
        public boolean isActiveSelectionCommitted() {
            return activeSelectionCommitted;
        }

        @Override
        public ObservableList<EventDefinition> getCurrentSelectionList() {
            return SelectionDisplayHandler.this.currentSelectionList;
        }

        @Override
        public int getNyquist() {
            return SelectionDisplayHandler.this.getNyquist();
        }

        @Override
        public double getSampleRate() {
            return SelectionDisplayHandler.this.getSampleRate();
        }

        @Override
        public long getTotalSignalSpan() {
            return SelectionDisplayHandler.this.getTotalSignalSpan();
        }

        @Override
        public void selectionDefinitionChanged(EventDefinition def) {
            selectionListeners.forEach(l -> l.selectionDefinitionChanged(def));
        }

        @Override
        public void selectionActivated(EventDefinition def) {
            selectionListeners.forEach(l -> l.selectionActivated(def));
        }

        @Override
        public SelectionDisplayHandler getParentWindow() {
            return SelectionDisplayHandler.this;
        }
    }

    @Override
    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * Create a new selection to signal chart area.
     * @param selectionTimeStart time in nanoseconds
     * @param selectionTimeEnd time in nanoseconds
     * @param lowFreq the low Y
     * @param highFreq the high Y
     */
    public void createSelection(long selectionTimeStart, long selectionTimeEnd,
                                double lowFreq, double highFreq) {
        sLog.info("CreateSelection is called");
        // A tab must be current with an id provider registered; the new selection takes its next
        // id.
        currentSelectionList.add(new EventDefinition(
                getReference(),
                selectionTimeStart, selectionTimeEnd, lowFreq, highFreq, idProviderMap.get(currentTabId).getNext(), new ArrayList<>())
        );
    }

    /**
     * Get the Nyquist for the current signal.
     * @return the nyquist
     */
    abstract public int getNyquist();

    /**
     * Set the selection event tab pane (the selection list view)
     * as a listener to selection changes.
     */
    final public void setSelectionController(EventTabPaneController selController) {
        currentSelectionList.addListener(selController);
        activeSelectionListeners.add(selController);
    }

    public abstract double getSampleRate();

    /**
     * Commit the selection, ensuring that it won't get purged when
     * it's no longer active; add identifying data.
     */
    public void commitSelection() {
        // With editing off, every mutator here does nothing.
        if (!allowEdit.get()) {
            return;
        }

        if (currentSelectionList != null && activeSelection != null && !activeSelectionCommitted) {
            sLog.info("committing: " + activeSelection);
            // The pending selection is replaced by a copy with a fresh id. Listeners then receive
            // null because activeSelection is cleared before the loop.
            currentSelectionList.remove(activeSelection);
            SequenceGenerator idProvider = idProviderMap.get(currentTabId);
            currentSelectionList.add(new EventDefinition(activeSelection, idProvider.getNext()));
            activeSelection = null;
            activeSelectionCommitted = false;
            for (ActiveSelectionListener listener : activeSelectionListeners) {
                listener.selectionDefinitionChanged(activeSelection);
            }
        }
    }

    /**
     * Clear any existing active selection.
     */
    public void clearSelection() {
        if (!allowEdit.get()) {
            return;
        }

        // Only an uncommitted selection is removed; committed ones stay in the list.
        if (!activeSelectionCommitted) {
            currentSelectionList.remove(activeSelection);
        }
        activeSelection = null;
        activeSelectionCommitted = false;
        for (ActiveSelectionListener listener : activeSelectionListeners) {
            listener.selectionDefinitionChanged(null);
        }
    }

    /**
     * Make a selection the "active" one.
     */
    public void activateSelection(EventDefinition theSelection) {
        sLog.debug("activateSelection()");
        if (!allowEdit.get()) {
            return;
        }

        // Activating a different selection discards a pending uncommitted one.
        if (activeSelection != null) {
            if (!activeSelectionCommitted) {
                sLog.info("removing uncommitted selection");
                currentSelectionList.remove(activeSelection);
            }
        }
        sLog.info("activating selection " + (theSelection == null ? "none" : theSelection.hashCode()) + ". "
                + currentSelectionList.size());
        activeSelection = theSelection;
        // The activated selection counts as committed. updateActiveSelection then edits it only
        // when called with commit true, and otherwise starts a new selection.
        activeSelectionCommitted = true;
        for (ActiveSelectionListener listener : activeSelectionListeners) {
            listener.selectionActivated(activeSelection);
        }
        if (activeSelection != null) {
            panVisibleExtentToSelection(activeSelection);
        }
    }

    /**
     * Returns the value for Y if greater than zero,
     * otherwise defaults to zero and if greater than the Nyquist,
     * defaults to Nyquist.  Use this when creating a new Selection.
     * @param y the selection y start postion
     * @return the limited Y
     */
    protected double yLimit(double y) {
        // Clamps to [0, Nyquist]. For example, -5 becomes 0, and 30000 with a Nyquist of 24000
        // becomes 24000.
        if (y < Y_AXIS_LIMIT_LOW)
            return Y_AXIS_LIMIT_LOW;
        if (y > getNyquist())
            return getNyquist();

        return y;
    }

    /**
     * Returns the value for X limited to the range from start
     * to the end of the signal in nanoseconds.
     * Use this when creating a new Selection.
     * @param x the selection x start postion
     * @return the limited x
     */
    protected long xLimit(long x) {
        final long start = 0;
        // Converts the total span from samples to nanoseconds. For example, 96000 samples at 48000
        // Hz gives 2 s, which is 2e9 ns.
        final long udpVisibleTimeEnd = start + (long) (getTotalSignalSpan() / getSampleRate() * 1E09);

        if (x < start) {
            return start;
        }
        if (x > udpVisibleTimeEnd) {
            return udpVisibleTimeEnd;
        }
        return x;
    }

    public abstract void activateChartPane();

    public void updateActiveSelection(long xStart, long xEnd, double yStart, double yEnd, boolean commit) {
        if (!allowEdit.get()) {
            return;
        }

        // Edits go to a pending selection, or to a committed one when commit is true. Only this
        // branch clamps the values; a new selection keeps them raw.
        if (activeSelection != null && (!activeSelectionCommitted || commit)) {
            //Check to make sure that within limits
            activeSelection.setMaxFreq(yLimit(yEnd));
            activeSelection.setMinFreq(yLimit(yStart));
            activeSelection.setMaxTime(xLimit(xEnd));
            activeSelection.setMinTime(xLimit(xStart));


        } else {
            sLog.info("Adding new selection");
            sLog.debug("minFreq; maxFreq " + yStart + "; " + yEnd);
            activeSelection = new EventDefinition(getReference(), xStart, xEnd, yStart, yEnd, 0, new ArrayList<>());
            activeSelectionCommitted = false;
            currentSelectionList.add(activeSelection);
        }
        for (ActiveSelectionListener listener : activeSelectionListeners) {
            listener.selectionDefinitionChanged(activeSelection);
        }
    }

    public final void deleteActiveSelection() {
        if (!allowEdit.get()) {
            return;
        }

        // The committed flag is not reset and listeners are not told.
        currentSelectionList.remove(activeSelection);
        activeSelection = null;
    }

    /**
     * The new list becomes current, and every chart's selection area listens to it.
     */
    final public void createSelectionList(String tabId, SequenceGenerator idProvider,
                                          ListChangeListener<EventDefinition> listener,
                                          ActiveSelectionListener activeListener ) {
        ObservableList<EventDefinition> listToAdd = FXCollections.observableArrayList();
        selectionLists.add(listToAdd);
        selectionMap.put(tabId, listToAdd);
        currentTabId = tabId;
        idProviderMap.put(tabId, idProvider);
        this.getSignalCharts().forEach(chart -> listToAdd.addListener(chart.getChart().getSelectionArea()));
        currentSelectionList = listToAdd;
        currentSelectionList.addListener(listener);
        activeSelectionListeners.add(activeListener);
    }

    /**
     * Clears the selection list
     * @param tabId the tab id associated with the list
     * @param listener the listener for the selection window
     */
    public void clearSelectionList(String tabId, ListChangeListener<EventDefinition> listener) {
        // NOTE:  assumed to also get rid of associated selections.
        ObservableList<EventDefinition> list = selectionMap.get(tabId);
        // tabId must be in selectionMap. The list stays in selectionLists, and the current tab and
        // list are left unchanged.
        list.removeListener(listener);
        list.clear();
        selectionMap.remove(tabId);
        idProviderMap.remove(tabId);
    }

    public void setAllowEdit(boolean allow) {
        allowEdit.set(allow);
    }

    public BooleanProperty getAllowEditProperty() {
        return allowEdit;
    }

    public boolean getAllowEdit() {
        return allowEdit.get();
    }

    public void setCurrentTabIdAndSelectionList(String tabId) {
        currentTabId = tabId;
        // An unknown tabId makes currentSelectionList null.
        currentSelectionList = selectionMap.get(tabId);
    }

    /**
     * Add as a listener that will be notified when a different selection
     * is regarded as the active one.
     */
    public void addSelectionListener(ActiveSelectionListener listener) {
        activeSelectionListeners.add(listener);
    }


    /**
     * Set the selections as invisible or visible
     * @param visible flag to set the visible value
     */
    abstract public void setSelectionsVisible(boolean visible);

    @Override
    protected void setVisibleExtentToSelection(EventDefinition selection) {
        if (selection == null) {
            sLog.info("Can't set visible extent to selection.  Selection is null");
            return;
        }
        long negativeTimeOffSetNs = 0;
        float nyquist = signal.getSignalFormat().getSampleRate() / 2f;
        // This is the offset from the signal reference to the selection's reference. Adding it
        // makes the selection times count from the signal reference.
        Duration np = Duration.between(signal.getReferenceTime(), selection.getReference());
        Duration selStartD = Duration.ofNanos(selection.getMinTime() + np.toNanos());
        Duration selEndD = Duration.ofNanos(selection.getMaxTime() + np.toNanos());

        // Converts nanoseconds to samples. For example, at 48000 Hz, 2e9 ns gives 96000 samples.
        long xStart =
                (long)(signal.getSignalFormat().getSampleRate() / 1_000_000_000. * selStartD.toNanos())
                - negativeTimeOffSetNs;
        long xEnd =
                (long)(signal.getSignalFormat().getSampleRate() / 1_000_000_000. * selEndD.toNanos())
                - negativeTimeOffSetNs;

        // Map the frequencies to the vertical range -1 .. 1 centred at half the Nyquist.
        double yEndPcnt = selection.getMaxFreq() - nyquist / 2f;
        double yStartPcnt = selection.getMinFreq() - nyquist / 2f;
        // For example, with a Nyquist of 24000 the centre is 12000: a maxFreq of 18000 gives 0.5
        // and a minFreq of 0 gives -1. Only the top is capped at 1 and only the bottom at -1.
        yEndPcnt = yEndPcnt / (nyquist / 2f);
        yEndPcnt = Math.min(1., yEndPcnt);
        yStartPcnt = yStartPcnt / (nyquist / 2f);
        yStartPcnt = Math.max(-1., yStartPcnt);

        sLog.info("setting high F {} to {}", selection.getMaxFreq(), yEndPcnt);
        sLog.info("setting low F {} to {}", selection.getMinFreq(), yStartPcnt);

        visibleVerticalExtent.setHigh(yEndPcnt);
        visibleVerticalExtent.setLow(yStartPcnt);
        visibleSampleExtent.setStart(xStart);
        visibleSampleExtent.setEnd(xEnd);

        // Need the following lines because the scroll bar tracks the scrollPaneTranslation
        // so the program needs to set that as well as the bound;
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());
        sLog.debug("SetVerticalScrollPosition zoomToSelection:" + visibleVerticalExtent.getCenter());
        setVerticalScrollPosition(visibleVerticalExtent.getCenter());
        updateVisibleRange();
    }

    /**
     * This pans the visible extents so that it contains the given
     * selection.  Useful because when creating multiple selections
     * this allows you to see them all.
     *
     * @param selection The selection to pan to
     */
    public void panVisibleExtentToSelection(EventDefinition selection) {
        if (selection == null) {
            sLog.info("Can't pan visible extent to selection.  Selection is null");
            return;
        }

        Duration np = Duration.between(signal.getReferenceTime(), selection.getReference());
        Duration selStartD = Duration.ofNanos(selection.getMinTime() + np.toNanos());
        Duration selEndD = Duration.ofNanos(selection.getMaxTime() + np.toNanos());

        long startSamps = (long)(
                signal.getSignalFormat().getSampleRate() / 1_000_000_000. * selStartD.toNanos()
        );
        long endSamps = (long)(
                signal.getSignalFormat().getSampleRate() / 1_000_000_000. * selEndD.toNanos()
        );

        // If the selection is already fully visible, the view is left alone.
        if (startSamps >= visibleSampleExtent.getStart() &&
                startSamps <= visibleSampleExtent.getEnd() &&
                endSamps >= visibleSampleExtent.getStart() &&
                endSamps <= visibleSampleExtent.getEnd()) {
            return;
        }

        long visibleTimeMid = (long) ((startSamps + endSamps) * .5);

        long spans = visibleSampleExtent.getSpan();

        // Keeps the current span centred on the selection midpoint. Clamping at 0 or at the signal
        // end shortens the span instead of shifting it. For example, a span of 1000 around a
        // midpoint of 200 gives 0..700.
        long newStart = Math.max(0L, visibleTimeMid - (long) (spans * .5));
        long newEnd = Math.min(getSignalExtendEnd(), visibleTimeMid + (long) (spans * .5));

        visibleSampleExtent.setStart(newStart);
        visibleSampleExtent.setEnd(newEnd);
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());

        updateVisibleRange();
    }

    /**
     * Returns useful end of file time for file or composite file.
     * @return time in samples.
     */
    protected long getSignalExtendEnd(){
        long signalExtendEnd;

        // With padded gaps the composite extent is the end; otherwise the raw extent is.
        if(signal.isPadGaps()){
            signalExtendEnd = signal.getExtentComposite().getEnd();
        } else {
            signalExtendEnd = signal.getExtentRaw().getEnd();
        }

        return signalExtendEnd;
    }

    public HashMap<String, ObservableList<EventDefinition>> getSelectionMap() {
        return selectionMap;
    }

    public HashMap<String, SequenceGenerator> getIdProviderMap() {
        return idProviderMap;
    }

    public ObservableList<EventDefinition> getCurrentSelectionList() {
        return currentSelectionList;
    }

    public EventDefinition getActiveSelection() {
        return activeSelection;
    }

    /** @return the time that the offsets of the selections and the x axes count from */
    public Instant getReference() {
        return reference;
    }

    public void setSignalReference(Instant reference) {
        this.reference = reference;
    }

    @Override
    protected long getSampleSize() {
        // Both sizes are the whole signal span, so the view may show every sample.
        return getTotalSignalSpan();
    }

    @Override
    protected long getMaxVisibleSamples() {
        return getTotalSignalSpan();
    }
}
