package edu.nornedor.raven.core.table;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.data.InstantProperty;

import java.time.Instant;
import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Class describing the basic attributes of a single row in a table of events
 * for use in a JavaFX TableView. 
 */
public class EventTableEntry {

    /**
     * Annotations for this row, keyed by column name. Each row keeps its own map, so the same key
     * can hold different values in different rows.
     */
    private final HashMap<String, String> annotationMap = new HashMap<>();

    /** Nanoseconds to seconds */
    public static double nanosToSec(long nanos) {
        // Example: 1500000000 ns gives 1.5 s.
        return nanos / 1e9;
    }

    /** Seconds to nanos */
    public static long secToNanos(double s) {
        // Rounds to the nearest nanosecond. Example: 1.2345678904 s gives 1234567890 ns.
        return Math.round(s * 1e9);
    }

    // underlying selection; time edits are written back to it
    private final EventDefinition definition;

    //note that all of these things are properties
    private IntegerProperty id;
    private IntegerProperty channel;
    private transient DoubleProperty beginTime;
    private transient DoubleProperty endTime;
    private transient DoubleProperty lowFreq;
    private transient DoubleProperty highFreq;

    /**
     * Create a table event entry from a given selection.
     */
    public EventTableEntry(EventDefinition ed) {
        // Must be assigned first, because the setters below write into the definition and the
        // properties take their first value from it.
        definition = ed;
        setBeginTime(definition.getMinTime() / 1.0e9);
        setEndTime(definition.getMaxTime() / 1.0e9);
        setLowFreq(definition.getMinFreq());
        setHighFreq(definition.getMaxFreq());
        // Every new entry starts on channel 1.
        setChannel(1);
        setId(ed.getIdNum());
    }

    /**
     * Access to the annotation map for a single row, which allows a particular key to
     * map to different values from row to row
     * @return the annotations of this row
     */
    public HashMap<String, String> getAnnotations() {
        return annotationMap;
    }

    /** The value of an annotation of this row; setting it sets the annotation, and a null value removes it */
    public StringProperty annotationProperty(String column) {
        // Each call returns a new property seeded from the map. Edits write back to the map, and a
        // null value removes the key through compute. A property returned earlier does not follow
        // later map changes.
        StringProperty value = new SimpleStringProperty(annotationMap.get(column));
        value.addListener((observable, oldValue, newValue) -> annotationMap.compute(column, (k, v) -> newValue));
        return value;
    }
    
    /**
     * Return the selection backing this entry.
     * @return the event definition
     */
    public EventDefinition getDefinition() {
        return definition;
    }
    
    /**
     * Copy the time and frequency bounds of the given selection into this entry.
     * @param ed the selection to copy from
     */
    public void updateEntry(EventDefinition ed) {
        setBeginTime(ed.getMinTime() / 1e9);
        setEndTime(ed.getMaxTime() / 1e9);
        setLowFreq(ed.getMinFreq());
        setHighFreq(ed.getMaxFreq());
    }

    // Property Methods
    public void setId(Integer id) {
        // The Integer is unboxed, so a null id throws NullPointerException. The same holds for the
        // other Integer and Double setters.
        this.idProperty().set(id);
    }

    public Integer getId() {
        return idProperty().get();
    }

    public IntegerProperty idProperty() {
        if (id == null) {
            id = new SimpleIntegerProperty(this, "id", definition.getIdNum());
        }
        return id;
    }

    public void setChannel(Integer id) {
        this.channelProperty().set(id);
    }

    public Integer getChannel() {
        return channelProperty().get();
    }

    public IntegerProperty channelProperty() {
        if (channel == null) {
            channel = new SimpleIntegerProperty(this, "channel");
        }
        return channel;
    }

    public void setBeginTime(Double beg) {
        // The definition is updated before the property, so listeners on the begin time see a
        // definition that already matches. Example: 1.0000000004 s is stored as 1000000000 ns and
        // shown as 1.0 s.
        long bnanos = Math.round(beg * 1.0e9);
        definition.setMinTime(bnanos);
        beginTimeProperty().set(bnanos / 1.0e9); // Rounded to nanoseconds
    }

    public Double getBeginTime() {
        return beginTimeProperty().get();
    }

    public DoubleProperty beginTimeProperty() {
        if (beginTime == null) {
            beginTime = new SimpleDoubleProperty(this, "beginTime",
                    nanosToSec(definition.getMinTime()));
        }
        return beginTime;
    }

    /**
     * Nothing here checks that the end time is at or after the begin time.
     */
    public void setEndTime(Double end) {
        long enanos = Math.round(end * 1.0e9);
        definition.setMaxTime(enanos);
        endTimeProperty().set(enanos / 1.0e9);
    }

    public Double getEndTime() {
        return endTimeProperty().get();
    }

    public DoubleProperty endTimeProperty() {
        if (endTime == null) {
            endTime = new SimpleDoubleProperty(this, "endTime",
                    nanosToSec(definition.getMaxTime()));
        }
        return endTime;
    }

    public void setLowFreq(Double lf) {
        // Unlike the time setters, this changes only the property and leaves the definition's
        // frequency as it was.
        lowFreqProperty().set(lf);
    }

    public Double getLowFreq() {
        return lowFreqProperty().get();
    }

    public DoubleProperty lowFreqProperty() {
        if (lowFreq == null) {
            lowFreq = new SimpleDoubleProperty(this, "lowFreq",
                    definition.getMinFreq());
        }
        return lowFreq;
    }

    public void setHighFreq(Double hf) {
        highFreqProperty().set(hf);
    }

    public Double getHighFreq() {
        return highFreqProperty().get();
    }

    public DoubleProperty highFreqProperty() {
        if (highFreq == null) {
            highFreq = new SimpleDoubleProperty(this, "highFreq",
                    definition.getMaxFreq());
        }
        return highFreq;
    }

    /** The instant that the begin and end times count from */
    public Instant getReferenceInstant() {
        return definition.getReference();
    }

    /** The begin time in seconds from the reference instant; setting it sets the begin time */
    public DoubleProperty startAbsoluteProperty() {
        // Not bound to the begin time, so later changes to the begin time do not show in a
        // property already returned.
        DoubleProperty startAbsolute = new SimpleDoubleProperty(getBeginTime());
        startAbsolute.addListener((observable, oldValue, newValue) -> setBeginTime(newValue.doubleValue()));
        return startAbsolute;
    }

    public Double getStartAbsolute() {
        return getBeginTime();
    }

    /** The begin time as an instant */
    public InstantProperty startInstantProperty() {
        InstantProperty startInstant = new InstantProperty();
        startInstant.bind(Bindings.createObjectBinding(
                () -> getReferenceInstant().plusNanos(secToNanos(getBeginTime())), beginTimeProperty()));
        return startInstant;
    }

    // textual output only - use RavenGson to save, load
    public String toText() {
        StringBuffer str = new StringBuffer();
        // The id and channel fields are read directly. The constructor always creates both, so
        // they are never null here.
        str.append(id.getValue()).append(", ")
                .append(channel.getValue()).append(", ")
                .append(getBeginTime()).append(", ")
                .append(getEndTime()).append(", ")
                .append(getLowFreq()).append(", ")
                .append(getHighFreq()).append(", ");
        // HashMap order is unspecified, so the order of annotations can vary. Every field is
        // followed by ", ", including the last.
        for (String key : annotationMap.keySet()) {
            str.append(key).append(":").append(annotationMap.get(key)).append(", ");
        }
        return str.toString();
    }
}
