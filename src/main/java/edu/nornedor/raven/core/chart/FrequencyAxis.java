package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.fft.BandTable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FrequencyAxis class extends the RavenAxis class which in turn extends the JavaFX Axis
 * component, which is used to draw axes on charts. It specifies the upper and lower frequency
 * boundaries of the chart and draws tick marks and labels in either linear or hybrid
 * millidecade mode.
 */
public class FrequencyAxis extends RavenAxis<Number> {

  private AxisMode  axisMode          = AxisMode.LINEAR;
  ResourceBundle    resourceBundle    = ResourceBundle.getBundle("raven-core", Locale.getDefault());
  private static final Logger LOG     = LoggerFactory.getLogger(FrequencyAxis.class);

  /**
   * Each row holds a band's lower edge in column 0 and its upper edge in column 2. Lookups take
   * the first row whose upper edge reaches a frequency, so the rows must ascend.
   */
  private double[][] milliDecadeBandTable;
  private SignalSource signalSource;
  private Number tickUnit;

  // Properties for specifying key boundary markers
  private double visibleLowF      = 0;
  private double visibleHighF     = 0;

  public enum AxisMode { HYBRIDMILLIDECADE, LINEAR }

  /**
   * Method for obtaining the formatted string associated with the frequency.
   *
   * @param  hertzPerSecond  The frequency in hertz.
   * @param  lowerIndex      Index of the formatter to use.
   * @return                 Returns the frequency in a string format.
   */
  public static String formatFrequency(double hertzPerSecond, int lowerIndex) {
    if (lowerIndex < 0) {
      return new DecimalFormat(getFormatter(lowerIndex), DecimalFormatSymbols.getInstance(Locale.US)).format(hertzPerSecond);
    }
    // the other formatters only name the unit, as for the tick labels
    String unit = getUnitString(Math.min(lowerIndex, FREQUENCY_FORMATTER_DEFAULTS.length - 1));
    // Indices past the table use the last unit. For example, index 6 and 1500 Hz give "1.5 kHz". A
    // negative index instead gives the plain hertz pattern, so 1234.5 becomes "1,234.5 Hz".
    return String.format(Locale.US, "%,.1f %s", hertzPerSecond / getUnitDivisor(unit), unit);
  }

  /**
   * A negative index gives the hertz pattern, and an index past the table gives the last entry.
   */
  public static String getFormatter(int index) {
    if (index < 0) {
      return "###,###.## 'Hz'";
    }
    if (index >= FREQUENCY_FORMATTER_DEFAULTS.length) {
      return FREQUENCY_FORMATTER_DEFAULTS[FREQUENCY_FORMATTER_DEFAULTS.length - 1];
    }
    return FREQUENCY_FORMATTER_DEFAULTS[index];
  }

  /**
   * visibleLowF and visibleHighF are fractions of the full scale, from 0 at the bottom to 1 at the
   * top. The hybrid mapping divides by their difference, so visibleHighF must be greater than
   * visibleLowF there.
   */
  public void setVisibleLowF(double visibleLowF, double maxFrequency) {
    this.visibleLowF = visibleLowF;
    // In linear mode the bound is the fraction times the maximum, so 0.25 of 48000 gives 12000 Hz.
    this.setLowerBound(convertScaleToFreq(visibleLowF, maxFrequency));
  }

  public void setVisibleHighF(double visibleHighF, int range) {
    this.visibleHighF = visibleHighF;
    this.setUpperBound(convertScaleToFreq(visibleHighF, range));
  }

  /**
   * This list and FREQUENCY_FORMATTER_DEFAULTS are index-parallel. The current range index picks
   * both the tick unit and its unit name.
   */
  private static final Double[] FREQUENCY_TICK_UNIT_DEFAULTS = {
    0.001,    // mHz
    0.01,     // mHz
    0.1,      // mHz
    1.0,      // Hz
    10.0,     // Hz
    100.0,    // Hz
    1000.0,   // kHz
    10000.0,  // kHz
    100000.0, // kHz
    1000000.0,// MHz
  };

  private static final String[] FREQUENCY_FORMATTER_DEFAULTS = {
    "0.001 'mHz'",
    "0.01 'mHz'",
    "0.1 'mHz'",
    "1 'Hz'",
    "10 'Hz'",
    "100 'Hz'",
    "1 'kHz'",
    "10 'kHz'",
    "100 'kHz'",
    "1 'MHz'"
  };

  @Override protected Number[] getTickUnitList() {
    return FREQUENCY_TICK_UNIT_DEFAULTS;
  }
  @Override protected String[] getTickUnitFormatterList() {
    return FREQUENCY_FORMATTER_DEFAULTS;
  }

  protected String getTickMarkLabel(double frequency) {
    // format tick mark text to nearest unit
    Integer range = currentRangeIndexProperty.getValue();

    if (range >= 0 && range < FREQUENCY_FORMATTER_DEFAULTS.length) {
      // Tick labels hold only the number in the current unit, for example 2500 Hz in kHz gives
      // "2.5". The unit itself appears in the axis label. No Locale is passed, so the default
      // locale's separators are used.
      return String.format("%,.1f", frequency / getUnitDivisor(getUnitString(range)));
    }

    // Fallback format when the range index is out of bounds
    return String.format("%,.2f Hz", frequency);
  }

  /** The number of hertz in the unit. */
  private static double getUnitDivisor(String unit) {
    // Any unit other than mHz, kHz or MHz counts as hertz, with a divisor of 1.
    double divisor = 1;
    if (unit.equals("mHz")) {
      divisor = 0.001;
    } else if (unit.equals("kHz")) {
      divisor = 1000.0;
    } else if (unit.equals("MHz")) {
      divisor = 1000000.0;
    }
    return divisor;
  }

  private static String getUnitString(Integer range) {
    // This takes the text after the last space without its quotes, so "1 'kHz'" gives "kHz". An
    // index outside the table throws.
    String formatter = FREQUENCY_FORMATTER_DEFAULTS[range];
    return formatter.substring(formatter.lastIndexOf(' ') + 2, formatter.length() - 1);
  }

  /**
   * Creates a Frequency Axis object in linear mode with zero bounds.
   */
  public FrequencyAxis() {

    // override defaults for upper and lower bound
    setLowerBound(0);
    setUpperBound(0);
    updateAxisProperties();

    // No minor ticks on the frequency axis
    setMinorTickCount(0);

    // The axis label follows the range index, for example "... (kHz)".
    currentRangeIndexProperty.addListener((observable, oldValue, newValue) ->
      setLabel(resourceBundle.getString("frequency")
        + " (" + getUnitString(currentRangeIndexProperty.getValue()) + ")"));

  }

  protected List<Number> calculateMinorTickMarks() {
    return new ArrayList<>();
  }

  public void setSignalSource(SignalSource newSource) {
    // The band table depends on the source's sample rate. A null source leaves the old table in
    // place.
    signalSource = newSource;

    // Update band table
    loadBandTable();

    // Force recalculation of tick marks
    invalidateRange();
  }

  private void loadBandTable() {
    if (signalSource != null) {
      milliDecadeBandTable = BandTable.getMillidecadeBandTable(
        signalSource.getSignalFormat().getSampleRate());
    }
  }

  @Override
  protected void setRange(Object range, boolean animate) {
    // Accept range value
    if (range instanceof Range) {
      // Only a Range is accepted. Any other value leaves the bounds unchanged.
      Range<Number> r = (Range<Number>) range;
      setLowerBound(r.getLowerBound().doubleValue());
      setUpperBound(r.getUpperBound().doubleValue());
      setTickUnit(r.getTickUnit().doubleValue());
    }
  }

  @Override
  protected Object getRange() {
    // Compute the best tick unit for the current bounds
    final double tickUnit = calculateBestTickUnit();

    return new Range<>(getLowerBound(), getUpperBound(), tickUnit);
  }

  /**
   * Returns an empty list when there is no range yet.
   */
  protected List<Number> calculateTickValues(double length, Object range) {
    // Get range to render.
    List<Number> result = new ArrayList<>();
    if (range == null) {
      return result;
    }

    Range<Number> tickRange = (Range<Number>) range;

    final double lowerBound = tickRange.getLowerBound().doubleValue();
    final double upperBound = tickRange.getUpperBound().doubleValue();
    final double tickUnit = tickRange.getTickUnit().doubleValue();

    switch (axisMode) {
      case LINEAR:
        // This default frequency axis mode removed all minor ticks
        final List<Number> tickPositions = new ArrayList<>();
        if (lowerBound == upperBound) {
          // Single tick when the bounds coincide
          tickPositions.add(lowerBound);
        } else if (tickUnit <= 0) {
          // Just add the min and max bound ticks.
          tickPositions.add(lowerBound);
          tickPositions.add(upperBound);
        } else {
          if (tickUnit > 0) {
            final double minorUnit = tickUnit;
            tickPositions.add(lowerBound);
            // More than 2000 tick intervals only print a warning, leaving just the two bound
            // ticks.
            if ((upperBound - lowerBound) / minorUnit > 2000) {
              System.err.println("Warning we tried to create more than 2000 major tick marks on a NumberAxis. " +
                "Lower Bound=" + lowerBound + ", Upper Bound=" + upperBound + ", Tick Unit=" + minorUnit);
            } else if (lowerBound + minorUnit < upperBound) {
              // pick a start location which will result in the same tick positions regardless of the
              // position of the lowerBound.

              double firstTickPosition;
              // With a whole-number unit the ticks start at the next integer. For example, lower
              // 12.3, upper 50 and unit 10 give 12.3, 13, 23, 33, 43, 50.
              if (Math.rint(minorUnit) == minorUnit) {
                firstTickPosition = Math.ceil(lowerBound);
              } else {
                firstTickPosition = lowerBound + minorUnit;
              }

              // The count caps the loop, so accumulated floating point error cannot add an extra
              // tick.
              int count = (int) Math.ceil((upperBound - firstTickPosition) / minorUnit);

              double tickPosition = firstTickPosition;
              for (int i = 0; tickPosition < upperBound
                && i < count; tickPosition += minorUnit, i++) {
                // This skips a tick that equals the lower bound already added, for example
                // ceil(20.0) when the lower bound is 20.
                if (!tickPositions.contains(tickPosition)) {
                  tickPositions.add(tickPosition);
                }
              }
            }
            // No tick in the loop reaches upperBound, because of the strict comparison, so adding
            // it here does not duplicate it.
            tickPositions.add(upperBound);
          }
        }
        result = tickPositions;
        break;
      case HYBRIDMILLIDECADE:
        final double minFreq = lowerBound;
        final double maxFreq = upperBound;
        final double minFreqLog = Math.log10(minFreq);
        final double maxFreqLog = Math.log10(maxFreq);

        // Upper limit for the linearly spaced ticks
        final double freqOfDecadeThreeTicks = 435;

        // Spacing of the linearly spaced ticks
        final double secondThreeTick = 100;

        // Ticks go every 100 Hz from the lower bound while below 435 Hz, so a lower bound of 0
        // gives 0, 100, 200, 300 and 400. Then comes 1000 Hz, with nothing in between.
        for ( double sectionFreq = minFreq;
              sectionFreq < freqOfDecadeThreeTicks && sectionFreq <= maxFreq;
              sectionFreq += secondThreeTick) {
          result.add(sectionFreq);
        }

        // Ticks at 1..9 times each power of ten from the third decade upwards
        int decade = 3;
        // For example, a maximum of 24000 gives 1000 to 9000 in steps of 1000, then 10000 and
        // 20000.
        for (double decadeCount = decade; decadeCount <= maxFreqLog; decadeCount++) {
          for (double decIteration = 1; decIteration <= 9; decIteration++) {
            final double freq = decIteration * Math.pow(10, decadeCount);
            if (freq > maxFreq) {
              break;
            }
            result.add(freq);
          }
        }
        break;
    }

    return result;

  }

  protected String getTickMarkLabel(Number frequency) {
    return this.getTickMarkLabel(frequency.doubleValue());
  }

  private int getTickCount(double prefTicks, double length) {
    // Determine number of ticks based on prefTickSpacing attribute
    double prefTickSpacing = 50;
    return Math.max((int) Math.ceil(prefTicks / prefTickSpacing), 2);
  }

  private double calculateTickUnit(double range, int tickCount) {
    // Calculate tick spacing
    return range / (tickCount - 1);
  }

  public void setAxisMode(AxisMode mode) {
    this.axisMode = mode;

    updateAxisProperties();
  }

  public final Number getTickUnit() {
    // The tick unit is derived from the bounds on every call. For example, 0 to 24000 Hz gives
    // 2400.
    return (getUpperBound() - getLowerBound()) / 10D;
  }

  public final void setTickUnit(Number value) {
    this.tickUnit = value;
  }

  /**
   * Handle open axis updates.  Currently this is just
   * to invalidate ranges and repaint.
   */
  private void updateAxisProperties() {
    // Update based on execution mode
    switch (axisMode) {
      // Only the hybrid mode uses the band table.
      case HYBRIDMILLIDECADE:
        loadBandTable();
        break;
      default: break;
    }

    // Force recalculation of tick marks
    invalidateRange();
  }

  @Override
  public double getDisplayPosition(Number freq) {
    double pos = 0;
    final int rangeIndex;
    switch (axisMode) {
      case HYBRIDMILLIDECADE:
        // The table is loaded on first use. It comes from the signal source's sample rate.
        if (milliDecadeBandTable == null) {
          loadBandTable();
        }

        // This is the first row whose upper edge reaches the frequency. When no row does, it is 0.
        rangeIndex = getRowInBandTable(freq);

        final double scaleFactor = 1.0 / (visibleHighF - visibleLowF);

        final double rangeHigh = getHeight();

        final double row       = milliDecadeBandTable[rangeIndex][0];
        final double rangeWidth = milliDecadeBandTable[rangeIndex][2] - row;
        // The result is the row index plus the frequency's fraction of the way through that band.
        // For example, row 10 spanning 100 to 110 Hz at 105 Hz gives 10.5.
        final double magnitude = (freq.doubleValue() - row) / rangeWidth + rangeIndex;

        // Rows are spread evenly over the height, with row 0 at the bottom. The result is shifted
        // by the hidden top fraction and stretched by the visible span. For example, height 400,
        // 1000 rows, magnitude 500 and a visible span of 0 to 1 give 200.
        pos = (  rangeHigh
          - ( magnitude / milliDecadeBandTable.length * rangeHigh)
          - ((1.0 - visibleHighF) * rangeHigh))
          * scaleFactor;
        break;
      case LINEAR:
        // Pixel positions grow downwards, so the position is measured from the bottom edge, which
        // is at the height.
        pos = getHeight() + (freq.doubleValue() - this.currentLowerBound.get()) * getScale();
        break;
    }
    return pos;
  }

  private int getRowInBandTable(Number freq) {
    int rangeIndex = 0;
    for (int i = 0; i < milliDecadeBandTable.length; i++) {
      if (milliDecadeBandTable[i][2] >= freq.doubleValue()) {
        rangeIndex = i;
        break;
      }
    }
    return rangeIndex;
  }

  @Override
  public Number getValueForDisplay(double pos) {
    Number val = 0;
    switch (axisMode) {
      case HYBRIDMILLIDECADE:
        if (milliDecadeBandTable == null) {
          loadBandTable();
        }

        final double maxNum    = getHeight();
        final double scale     = 1 / (visibleHighF - visibleLowF);
        final double bottomVal = maxNum * (1 - visibleHighF);

        // Positions below the bottom edge are treated as the bottom edge.
        if (pos > maxNum) {
          pos = maxNum;
        }

        // This inverts getDisplayPosition: the height fraction above the bottom, in units of table
        // rows.
        double heightFactor = (maxNum - (pos / scale + bottomVal))
          / maxNum * milliDecadeBandTable.length;

        // The integer part selects the row and the fraction the place within its band. Past the
        // last row, the result is that row's upper edge.
        int magnitude = (int) heightFactor;
        double fracInRange = heightFactor % 1;
        if (magnitude >= milliDecadeBandTable.length) {
          magnitude = milliDecadeBandTable.length - 1;
          fracInRange = 1;
        }

        final double lower = milliDecadeBandTable[magnitude][0];

        val = lower + fracInRange * (milliDecadeBandTable[magnitude][2] - lower);

        break;
      case LINEAR:
        val = toRealValue(((pos - getHeight()) / getScale()) + this.currentLowerBound.get());
        break;
    }
    return val;
  }

  /**
   * In hybrid mode the row's index fraction is mapped into lower to upper. For example, row 250 of
   * 1000 with 0 to 1 gives 0.25.
   */
  public double convertFreqToScale(double freq, double lower, double upper, double range) {
    double scaled;
    switch (axisMode) {
      case HYBRIDMILLIDECADE:

        // Find the band table row holding the frequency.
        final int freqIdx = getRowInBandTable(freq);

        // Map the row's position in the band table onto the requested range
        // and add in the base range value.
        scaled = lower + (upper - lower) * (freqIdx * 1.0 / milliDecadeBandTable.length);
        // In linear mode, with a range of 48000, 36000 Hz gives 0.5. Frequencies below range/2
        // give negative values, since only the top is capped.
        break;
      case LINEAR:
        // Map range/2 Hz to zero and range Hz to one, capped at 1.0.
        scaled = Math.min(1.0, (freq - (range / 2)) / (range / 2));
        break;
      default:
        scaled = 0;
    }

    return scaled;
  }

  public double convertScaleToFreq(double pixelRate, double max) {
    double freq;
    switch (axisMode) {
      case HYBRIDMILLIDECADE:
        // A fraction of 0.5 with 1001 rows selects row 500. An index past the table gives 0 Hz.
        final int freqIdx = (int) (pixelRate *  (milliDecadeBandTable.length - 1));
        if (freqIdx < milliDecadeBandTable.length) {
          freq = milliDecadeBandTable[freqIdx][1];
        } else {
          freq = 0;
        }
        break;
      case LINEAR:
        // For example, 0.5 of 24000 gives 12000 Hz.
        freq = pixelRate * max * 10 / 10D;
        break;
      default:
        freq = 0;
    }
    return freq;
  }

  private double calculateTransitionFreq() {
    final int length = milliDecadeBandTable.length;
    double freq = 0;
    for (int i = 0; i < length; i++) {

      final double[] elem = milliDecadeBandTable[i];
      final double top = elem[2];
      final double bottom = elem[0];

      // Once the band becomes wider than one hertz
      if ((top - bottom) > 1) {
        freq = elem[1];
        LOG.debug("Transition frequency determined to be: {}", freq);
        break;
      }
    }

    return freq;
  }

  /**
   * A mutable holder for the bounds and tick unit, passed from getRange to setRange and
   * calculateTickValues.
   */
  public static class Range<T extends Number> {

    private T lowerBound;
    private T upperBound;
    private T tickUnit;

    /**
     * Constructs a range with the specified parameters.
     *
     * @param lowerBound The minimum value for this range
     * @param upperBound The maximum value for this range.
     * @param tickUnit The tick unit for this range.
     */
    public Range(T lowerBound, T upperBound, T tickUnit) {
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
      this.tickUnit = tickUnit;
    }

    public String toString() {
      return "Range{" +
        "lowerBound=" + lowerBound +
        ", upperBound=" + upperBound +
        ", tickUnit=" + tickUnit +
        '}';
    }

    public void setLowerBound(T lowerBound) {
      this.lowerBound = lowerBound;
    }

    public void setUpperBound(T upperBound) {
      this.upperBound = upperBound;
    }

    public void setTickUnit(T tickUnit) {
      this.tickUnit = tickUnit;
    }

    public T getLowerBound() {
      return lowerBound;
    }

    public T getUpperBound() {
      return upperBound;
    }

    public T getTickUnit() {
      return tickUnit;
    }
  }
}
