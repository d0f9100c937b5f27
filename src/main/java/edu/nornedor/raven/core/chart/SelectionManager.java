/*
 * Keeps the selection lists of a chart window, one per table id, and tracks the single active
 * selection being drawn or edited. A draft starts in updateActiveSelection, which appends it
 * uncommitted to the current list. commitSelection then swaps the draft for a copy that carries
 * the next id from that table's SequenceGenerator. Every change is announced to the registered
 * SelectionListener objects, and every editing call returns silently unless setAllowEdit(true) was
 * called. createSelectionList must run before any edit, since it sets the current list, table id
 * and id provider that the other methods dereference.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.SelectionListener;
import edu.nornedor.raven.core.view.SequenceGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionManager extends SignalPossessor {

    private final static Logger LOG = LoggerFactory.getLogger(SelectionManager.class);

    private final ChartDisplayWindow parent;


    /**
     * Lists in creation order; each is also a value in selectionMap under its table id.
     */
    protected final List<ObservableList<EventDefinition>> selectionLists = new ArrayList<>();
    protected final HashMap<String, ObservableList<EventDefinition>> selectionMap = new HashMap<>();

    /**
     * Stays null until createSelectionList or setCurrentTableIdAndSelectionList assigns it; the
     * editing methods dereference it without a check.
     */
    protected ObservableList<EventDefinition> currentSelectionList = null;

    protected final ObservableSet<SelectionListener> selectionListeners = FXCollections.observableSet();
    private EventDefinition activeSelection;

    /**
     * False means activeSelection is a draft sitting in currentSelectionList, which
     * activateSelection and clearSelection remove again.
     */
    private boolean activeSelectionCommitted = false;
    /** True while selections are added to a multi-selection (Shortcut+click on a Review Gallery tile). */
    private boolean multiSelectMode = false;

    protected HashMap<String, SequenceGenerator> idProviderMap = new HashMap<>();
    /**
     * Starts false, so every editing method is a no-op until setAllowEdit(true).
     */
    private final BooleanProperty allowEdit = new SimpleBooleanProperty(false);
    private String currentTableId;

    public SelectionManager(ChartDisplayWindow parentView) {
        this.parent = parentView;
        // The binding makes getSignalSource follow whatever source the parent window holds.
        signalSourceProperty().bind(parent.signalSourceProperty());
    }

    public void setAllowEdit(boolean allow) {
        this.allowEdit.set(allow);
    }

    /**
     * Half the sample rate, truncated to an int, e.g. 44100 Hz gives 22050; 0 while no signal
     * source is bound.
     */
    public int getNyquist() {
        return
                getSignalSource() != null ? (int) (getSignalSource().getSignalFormat().getSampleRate() / 2) : 0;
    }

    /**
     * Requires a current list, so it fails before createSelectionList has run.
     */
    public final void addCurrentSelectionListListener(ListChangeListener<EventDefinition> listener) {
        currentSelectionList.addListener(listener);
    }

    public double getSampleRate() {
        return getSignalSource() != null ? getSignalSource().getSignalFormat().getSampleRate() : 0;
    }

    /**
     * Committing removes the draft and adds a new EventDefinition built from it plus the next id,
     * so list listeners see a removal followed by an addition. Listeners then get
     * selectionCommitted, followed by the activation calls. The id provider is looked up by
     * currentTableId and must have been registered for that table.
     */
    public void commitSelection() {
        if (!allowEdit.get()) {
            return;
        }
        if (currentSelectionList == null || activeSelection == null || activeSelectionCommitted) return;
        LOG.info("committing: {}", activeSelection);

        currentSelectionList.remove(activeSelection);
        SequenceGenerator idProvider = idProviderMap.get(currentTableId);
        // From here activeSelection is a different instance than the draft, so callers holding the
        // draft must re-read getActiveSelection.
        activeSelection = new EventDefinition(activeSelection, idProvider.getNext());

        currentSelectionList.add(activeSelection);
        activeSelectionCommitted = true;

        notifySelectionCommitted(activeSelection);
        notifySelectionActivated(activeSelection);
    }

    private void notifySelectionAdded(EventDefinition definition) {
        for (final SelectionListener sl :
                selectionListeners) {
            sl.selectionAdded(definition);
        }
    }

    private void notifySelectionCommitted(EventDefinition definition) {
        for (final SelectionListener sl :
                selectionListeners) {
            sl.selectionCommitted(definition);
        }
    }

    /**
     * Listeners get selectionAdded first; the definition then becomes the uncommitted draft and is
     * committed at once, which gives it an id and puts it in the current list.
     */
    public void addEventDefinition(EventDefinition def) {
        if (!allowEdit.get()) {
            return;
        }
        notifySelectionAdded(def);
        activeSelection = def;
        activeSelectionCommitted = false;
        commitSelection();
    }

    /**
     * Tiles the interval from start to end (seconds) with windows of durationS separated by
     * timeGapS, all sharing one frequency band. Example: start 0, end 10, duration 3, gap 1 gives
     * windows 0-3, 4-7 and 8-10.
     */
    public void generateSelections(double startTimeS, double endTimeS,
                                   double durationS, double loFreq,
                                   double highFreq, double timeGapS) {
        if (!allowEdit.get()) {
            return;
        }
        // Convert user inputs from seconds to nanoseconds (long)
        long startTimeNanos = (long) (startTimeS * 1e9);  // Convert seconds to nanoseconds
        long endTimeNanos = (long) (endTimeS * 1e9);      // Convert seconds to nanoseconds
        long durationNanos = (long) (durationS * 1e9);    // Convert seconds to nanoseconds
        long timeGapNanos = (long) (timeGapS * 1e9);      // Convert seconds to nanoseconds

        // Get signal start and end times (in seconds), and convert to nanoseconds
        long signalStartTimeNanos = 0;
        // The span divided by the sample rate is truncated to whole seconds before scaling, so for
        // a 10.7 s signal an end time above 10 s is rejected.
        long signalEndTimeNanos = ((long) (getTotalSignalSpan() / getSampleRate())) * 1000000000L;

        // Log each value individually
        LOG.info("Start Time (ns): {}", startTimeNanos);
        LOG.info("End Time (ns): {}", endTimeNanos);
        LOG.info("Signal Start Time (ns): {}", signalStartTimeNanos);
        LOG.info("Signal End Time (ns): {}", signalEndTimeNanos);

        // Validate the time inputs
        if (startTimeNanos < signalStartTimeNanos || endTimeNanos > signalEndTimeNanos || startTimeNanos >= endTimeNanos ||
                durationNanos <= 0 || timeGapNanos < 0) {
            // Rejected inputs are only logged; nothing is added.
            LOG.error("Invalid start time, end time, duration, or time gap.");
            return;  // Exit if the input is invalid
        }

        // Calculate the total time span and number of selections
        long totalTimespanNanos = endTimeNanos - startTimeNanos;
        // A window plus its gap forms one step; this division counts the whole steps. For the 0-10
        // s, 3 s, 1 s example this is 10e9 / 4e9 = 2.
        long numberOfSelections = totalTimespanNanos / (durationNanos + timeGapNanos);

        // Adjust for the remainder if gaps extend beyond endTime
        if (totalTimespanNanos % (durationNanos + timeGapNanos) != 0) {
            // A partial last step still gets its own window, giving the ceiling: remainder 2e9
            // raises the count to 3.
            numberOfSelections++;
        }

        // Log frequency values
        LOG.info("LoFreq: {}", loFreq);
        LOG.info("HighFreq: {}", highFreq);

        var ret = new ArrayList<EventDefinition>();

        for (long i = 0; i < numberOfSelections; i++) {
            long selectionStartTime = startTimeNanos + i * (durationNanos + timeGapNanos);
            // Window i starts i steps after the start time, e.g. i = 2 starts at 8e9 ns and would
            // end at 11e9.
            long selectionEndTime = selectionStartTime + durationNanos;

            // Truncate the end time if it goes beyond the specified end time
            if (selectionEndTime > endTimeNanos) {
                // The 11e9 end from that example is cut back to 10e9.
                selectionEndTime = endTimeNanos;  // Truncate the last selection
            }

            // Debugging logs for each selection
            LOG.debug("Interval {}: Start Time (ns): {}, End Time (ns): {}", i, selectionStartTime, selectionEndTime);

            // Convert the relative start and end offsets to absolute offsets
            final long absoluteStartTime = this.getAbsoluteOffsetForRelativeOffset(selectionStartTime);
            // Start and end are continuous offsets from the signal start; the last chart's x axis
            // maps them to the absolute offsets that EventDefinition stores.
            final long absoluteEndTime = this.getAbsoluteOffsetForRelativeOffset(selectionEndTime);
            // Add the new selection to the list
            ret.add(new EventDefinition(
                    getSignalSource().getReferenceTime(),
                    absoluteStartTime,
                    absoluteEndTime,
                    loFreq,
                    highFreq,
                    0,
                    Collections.emptyList()
            ));
        }
        // The whole batch is built before any is added; each then goes through addEventDefinition,
        // so each is committed with its own id.
        for (EventDefinition def :
                ret) {
            this.addEventDefinition(def);
        }
    }


    /**
     * Each listener gets selectionUpdated before selectionActivated; clearSelection passes null
     * here.
     */
    private void notifySelectionActivated(EventDefinition definition) {
        for (final SelectionListener sl :
                selectionListeners) {
            sl.selectionUpdated(definition);
            sl.selectionActivated(definition);
        }
    }

    /**
     * An uncommitted draft is dropped from the list; a committed one stays listed but stops being
     * active.
     */
    public void clearSelection() {
        if (!allowEdit.get()) {
            return;
        }
        if (!activeSelectionCommitted) {
            currentSelectionList.remove(activeSelection);
        }
        activeSelection = null;
        activeSelectionCommitted = false;
        notifySelectionActivated(null);
    }

    /**
     * Any pending draft is discarded first. The given definition, or null, is then treated as
     * committed, listeners are told, and the parent pans its view to it.
     */
    public void activateSelection(EventDefinition definition) {
        LOG.debug("activateSelection()");
        if (!allowEdit.get()) {
            return;
        }
        if (activeSelection != null && !activeSelectionCommitted) {
            LOG.info("removing uncommitted selection");
            currentSelectionList.remove(activeSelection);
        }
        LOG.info("activating selection {}. {}", definition == null ? "none" : definition.hashCode(), currentSelectionList.size());

        activeSelection = definition;
        activeSelectionCommitted = true;
        notifySelectionActivated(definition);
        if (activeSelection != null)
            parent.panVisibleExtentToSelection(activeSelection);
    }

    /**
     * Lower bound used by yLimit; the upper bound is the Nyquist frequency.
     */
    public static final double Y_AXIS_LIMIT_LOW = 0D;

    /**
     * Recomputes which signal files cover the time span, measured from the source's reference
     * time. Frequencies are clamped with yLimit, and the new values and file list are written into
     * the definition in place before listeners are told.
     */
    public void updateDefinition(EventDefinition def, long beginTime, long endTime, double minFreq, double maxFreq) {
        if (!allowEdit.get()) {
            return;
        }
        var selectionFileList = SignalSource.getFileListOfTime(getSignalSource(),
                getSignalSource().getReferenceTime().plusNanos(beginTime),
                getSignalSource().getReferenceTime().plusNanos(endTime));
        def.setMaxFreq(yLimit(maxFreq));
        def.getMinFreqProperty().set(yLimit(minFreq));
        def.setMaxTime(endTime);
        def.setMinTime(beginTime);
        def.getSignalFileList().clear();
        def.getSignalFileList().addAll(selectionFileList);
        notifySelectionUpdated(def);
    }

    public void updateDefinition(EventDefinition def) {
        // Reapplies the definition's own values, so its frequency clamp and file list are
        // recomputed against the current signal source.
        updateDefinition(def, def.getMinTime(), def.getMaxTime(), def.getMinFreq(), def.getMaxFreq());
    }

    /**
     * A draft, or any active selection when forceUpdate is true, is reshaped in place with clamped
     * frequencies. Otherwise a new uncommitted draft is created with the frequencies as given and
     * appended to the current list. In both cases listeners receive the activation calls.
     */
    public void updateActiveSelection(long beginTime, long endTime, double minFreq, double maxFreq, boolean forceUpdate) {
        if (!allowEdit.get()) {
            return;
        }
        var selectionFileList = SignalSource.getFileListOfTime(getSignalSource(),
                getSignalSource().getReferenceTime().plusNanos(beginTime),
                getSignalSource().getReferenceTime().plusNanos(endTime));


        if ((activeSelection != null) && (!activeSelectionCommitted || forceUpdate)) {
            activeSelection.setMaxFreq(yLimit(maxFreq));
            activeSelection.getMinFreqProperty().set(yLimit(minFreq));
            activeSelection.setMaxTime(endTime);
            activeSelection.setMinTime(beginTime);
            activeSelection.getSignalFileList().clear();
            activeSelection.getSignalFileList().addAll(selectionFileList);
        } else {
            LOG.info("Adding new selection");
            LOG.debug("minFreq; maxFreq {}; {}", minFreq, maxFreq);
            activeSelection = new EventDefinition(
                    getSignalSource().getReferenceTime(),
                    beginTime, endTime, minFreq, maxFreq, 0,
                    selectionFileList);
            activeSelectionCommitted = false;
            currentSelectionList.add(activeSelection);
        }

        notifySelectionActivated(activeSelection);
    }


    public void notifySelectionUpdated(EventDefinition definition) {
        for (final SelectionListener sl :
                selectionListeners) {
            sl.selectionUpdated(definition);
        }
    }

    /**
     * Clamps to the range from 0 to Nyquist, e.g. with Nyquist 22050, -5 gives 0 and 30000 gives
     * 22050.
     */
    protected double yLimit(double value) {
        if (value < Y_AXIS_LIMIT_LOW)
            value = Y_AXIS_LIMIT_LOW;
        if (value > getNyquist())
            value = getNyquist();
        return value;
    }


    public long getTotalSignalSpan() {
        // generateSelections divides this by the sample rate to get seconds, so it is treated
        // there as a sample count; 0 without a source.
        return getSignalSource() == null ? 0 : getSignalSource().getExtentComposite().getSpan();
    }

    /**
     * Removes the active selection whatever its commit state; listeners are not notified and the
     * commit flag is left unchanged.
     */
    public final void deleteActiveSelection() {
        if (!allowEdit.get()) {
            return;
        }
        currentSelectionList.remove(activeSelection);
        activeSelection = null;
    }

    /**
     * The new list is registered under tableId, together with its id provider, and becomes the
     * current table and list. Each chart's selection area listens to it, so its drawn views follow
     * additions and removals, and the given listeners are attached.
     */
    public final void createSelectionList(String tableId, SequenceGenerator idProvider, ListChangeListener<EventDefinition> listener, SelectionListener selListener) {
        var selectionList = FXCollections.<EventDefinition>observableArrayList();
        selectionLists.add(selectionList);
        selectionMap.put(tableId, selectionList);
        this.currentTableId = tableId;
        idProviderMap.put(tableId, idProvider);
        parent.getSignalCharts().forEach(c ->
                selectionList.addListener(c.getChart().getSelectionArea())
        );
        currentSelectionList = selectionList;
        addCurrentSelectionListListener(listener);
        addActiveSelectionListener(selListener);
    }

    /**
     * The list is cleared after the listener is removed, so that listener gets no removal events
     * while other listeners do. The map and id-provider entries go away, but selectionLists and
     * currentSelectionList are left untouched.
     */
    public void clearSelectionList(String tableId, ListChangeListener<EventDefinition> listener) {
        var selectionList = selectionMap.get(tableId);
        selectionList.removeListener(listener);
        selectionList.clear();
        selectionMap.remove(tableId);
        idProviderMap.remove(tableId);

    }

    public void addActiveSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void addSelectionListListener(ListChangeListener<EventDefinition> listener) {
        // Only lists that already exist get the listener; lists created later do not.
        selectionLists.forEach(l -> l.addListener(listener));
    }

    public void setCurrentTableIdAndSelectionList(String tableId) {
        this.currentTableId = tableId;
        // An unknown table id leaves the current list null.
        currentSelectionList = selectionMap.get(tableId);
    }

    public Long getContinuousOffsetForAbsoluteOffset(Long absoluteOffset) {
        // Delegates to the x axis of the last chart in the parent's list, which must be an
        // InstantAxis; an empty chart list throws.
        return (((InstantAxis) parent.getSignalCharts().get(parent.getSignalCharts().size() - 1).getXAxis()).getContinuousOffsetForAbsoluteOffset(absoluteOffset));
    }

    public Long getAbsoluteOffsetForRelativeOffset(Long continuousOffset) {
        return (((InstantAxis) parent.getSignalCharts().get(parent.getSignalCharts().size() - 1).getXAxis()).getAbsoluteOffsetForContinuousOffset(continuousOffset));
    }

    public List<ObservableList<EventDefinition>> getSelectionLists() {
        return selectionLists;
    }

    public HashMap<String, ObservableList<EventDefinition>> getSelectionMap() {
        return selectionMap;
    }

    public ObservableList<EventDefinition> getCurrentSelectionList() {
        return currentSelectionList;
    }

    public EventDefinition getActiveSelection() {
        return activeSelection;
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    public void setMultiSelectMode(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
    }

    public boolean isActiveSelectionCommitted() {
        return activeSelectionCommitted;
    }

    public HashMap<String, SequenceGenerator> getIdProviderMap() {
        return idProviderMap;
    }
}
