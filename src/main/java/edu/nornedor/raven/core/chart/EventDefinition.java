package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalFile;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * Class that defines an event within a set of signal files.  Times are nanosecond offsets
 * relative to a reference instant.
 */
public class EventDefinition {

  private LongProperty minTimeProperty;
  private LongProperty maxTimeProperty;
  private DoubleProperty minFreqProperty;
  private DoubleProperty maxFreqProperty;
  private Instant reference;
  /**
   * Stored as passed, with no copy, so the caller's list and this event share one instance.
   */
  private final List<SignalFile> signalFileList;
  /**
   * Boxed Integer, so setIdNum may store null; equals and hashCode handle that case.
   */
  private Integer idNum;

  /**
   * Constructs an event definition from a reference instant, time and frequency bounds, an
   * identification number and the signal files it belongs to.
   */
  public EventDefinition(Instant reference,
                         long minTime, long maxTime,
                         double minFreq, double maxFreq,
                         int idNum,
                         List<SignalFile> signalFiles) {
    // The properties must exist before the setters below write into them.
    this.minTimeProperty = new SimpleLongProperty(0);
    this.maxTimeProperty = new SimpleLongProperty(0);
    this.minFreqProperty = new SimpleDoubleProperty(0);
    this.maxFreqProperty = new SimpleDoubleProperty(0);
    this.reference = reference;
    setMinTime(minTime);
    setMaxTime(maxTime);
    setMinFreq(minFreq);
    setMaxFreq(maxFreq);
    this.idNum = idNum;
    this.signalFileList = signalFiles;
  }

  public void adjustToReference(Instant adjustRef) {
    // Positive when adjustRef is later. Duration.toNanos throws ArithmeticException if the gap
    // overflows a long.
    final long offset = Duration.between(this.reference, adjustRef).toNanos();
    this.reference = adjustRef;
    // Subtracting the offset keeps the absolute instants unchanged. For example, minTime 5e9 with
    // a reference moved 2 s later becomes 3e9. Frequencies are not touched.
    this.setMinTime(this.getMinTime() - offset);
    this.setMaxTime(this.getMaxTime() - offset);
  }

  /**
   * The copy gets fresh properties, so editing its bounds leaves the source unchanged. The
   * reference and the signal file list are shared instances.
   */
  public EventDefinition(EventDefinition eventDefinition, int newIdNum) {
    this(eventDefinition.getReference(),
            eventDefinition.getMinTime(),
            eventDefinition.getMaxTime(),
            eventDefinition.minFreqProperty.getValue(),
            eventDefinition.maxFreqProperty.getValue(),
            newIdNum,
            eventDefinition.getSignalFileList());
  }

  /**
   * Throws NullPointerException when reference is null.
   */
  public String toString() {
    return getMinTime() + "->" + getMaxTime() + "ns"
      + ", " + minFreqProperty.getValue() + "->" + maxFreqProperty.getValue() + "hZ"
      + "  @ " + getReference().toString();
  }

  public long getMinTime() {
    return minTimeProperty.get();
  }

  public void setMinTime(long minTime) {
    this.minTimeProperty.set(minTime);
  }

  public long getMaxTime() {
    return maxTimeProperty.get();
  }

  public void setMaxTime(long maxTime) {
    this.maxTimeProperty.set(maxTime);
  }

  public double getMinFreq() {
    return minFreqProperty.get();
  }

  public void setMinFreq(double minFreq) {
    this.minFreqProperty.set(minFreq);
  }

  public double getMaxFreq() {
    return maxFreqProperty.get();
  }

  public void setMaxFreq(double maxFreq) {
    this.maxFreqProperty.set(maxFreq);
  }

  /**
   * Method that determines if the given class is an equivalent event definition to this event
   * definition object.
   *
   * @param o Object to be compared with this instance.
   * @return True if the objects are the same, false otherwise
   */
  @Override
  public boolean equals(Object o) {
    // Check to see if we are the same objects
    if (this == o) { return true; }

    // Check that the other object is of the same class
    if (o == null || getClass() != o.getClass()) { return false; }

    final EventDefinition that = (EventDefinition) o;

    // Compares current property values, so any edit to a bound changes both equality and hashCode.
    // Do not mutate an event while it is held in a hash-based collection.
    if (getMinTime()        !=  that.getMinTime()) { return false; }
    if (getMaxTime()        !=  that.getMaxTime()) { return false; }
    // Double.compare treats NaN as equal to NaN and 0.0 as differing from -0.0, which matches how
    // Objects.hash boxes these values.
    if (Double.compare(that.getMinFreq(), getMinFreq()) != 0) { return false; }
    if (Double.compare(that.getMaxFreq(), getMaxFreq()) != 0) { return false; }
    if (getReference()        != null ? !getReference().equals(that.getReference())
      : that.getReference()   != null) { return false; }
    if (getSignalFileList()   != null ? !getSignalFileList().equals(that.getSignalFileList())
      : that.getSignalFileList() != null) { return false; }
    return Objects.equals(idNum, that.idNum);
  }

  /**
   * Method that is used to define some hash code that is based of the properties of the object.
   * For the EventDefinition, it is simply an aggregate of all the property's hash codes.
   *
   * @return The combined/aggregate hashcode of the object.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getMinTime(), getMaxTime(),
      getMinFreq(), getMaxFreq(), getReference(), getSignalFileList(), idNum);
  }


  /// Block of bindable properties /////////////////////////////////////////////////////////////////


  /**
   * Method for accessing the long property which specifies the minimum event time.  Note that
   * this is an alias of the actual property, so changes can be made through this object.
   *
   * @return The long property that represents the event's minimum time.
   */
  public LongProperty getMinTimeProperty() {
    // The live property is returned, so bindings and sets act on this event directly.
    return minTimeProperty;
  }

  /**
   * Method for accessing the long property which specifies the maximum event time.  Note that
   * this is an alias of the actual property, so changes can be made through this object.
   *
   * @return The long property that represents the event's maximum time.
   */
  public LongProperty getMaxTimeProperty() {
    return maxTimeProperty;
  }

  /**
   * Method for accessing the double property which specifies the frequency for the minimum event
   * frequency.  Note that this is an alias of the actual property, so changes can be made through
   * this object.
   *
   * @return The double property that represents the event's minimum frequency.
   */
  public DoubleProperty getMinFreqProperty() {
    return minFreqProperty;
  }

  /**
   * Method for accessing the double property which specifies the frequency for the maximum event
   * frequency.  Note that this is an alias of the actual property, so changes can be made through
   * this object.
   *
   * @return The double property that represents the event's maximum frequency.
   */
  public DoubleProperty getMaxFreqProperty() {
    return maxFreqProperty;
  }


  /// Block of properties executed via standard calls //////////////////////////////////////////////


  /**
   * Method that retrieves the reference epoch using for this event definition.
   *
   * @return The reference epoch for this event definition.
   */
  public Instant getReference() {
    return reference;
  }

  /**
   * Method that retrieves the identification number associated with this event definition.
   *
   * @return The identification number associated with the said event.
   */
  public Integer getIdNum() {
    return idNum;
  }

  /**
   * This replaces the property object. Listeners or bindings on the old property stay attached to
   * it and no longer affect this event.
   */
  public void setMinTimeProperty(LongProperty minTimeProperty) {
    this.minTimeProperty = minTimeProperty;
  }

  public void setMaxTimeProperty(LongProperty maxTimeProperty) {
    this.maxTimeProperty = maxTimeProperty;
  }

  public void setMinFreqProperty(DoubleProperty minFreqProperty) {
    this.minFreqProperty = minFreqProperty;
  }

  public void setMaxFreqProperty(DoubleProperty maxFreqProperty) {
    this.maxFreqProperty = maxFreqProperty;
  }

  public void setIdNum(Integer idNum) {
    this.idNum = idNum;
  }

  public List<SignalFile> getSignalFileList() {
    return signalFileList;
  }
}
