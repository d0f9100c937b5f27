package edu.nornedor.raven.core.chart;

import java.time.Instant;

/**
 * Abstract class implementing an interface for any window that displays a signal
 */
public abstract class SignalWindow extends SignalPossessor {
  private int[] channelMap;

  /**
   * Returns the absolute or elapsed time reference used for grid and axes rendering
   */
  public Instant getSignalReference() {
    // Reads straight from the current signal source, so a source must be set first.
    return getSignalSource().getReferenceTime();
  }

  public void setChannelMap(int[] channelMap) {
    // The array is kept by reference, not copied.
    this.channelMap = channelMap;
  }

  public int[] getChannelMap() {
    return channelMap;
  }

}
