/*
 * Lays out a JavaFX chart axis whose values are nanosecond offsets, held as longs, from a
 * reference Instant. Tick spacing comes from a fixed ladder of time units, and tick labels use a
 * date-time pattern matched to that spacing. getRange calls recalculateTicks, which picks the
 * smallest ladder unit whose labels fit along the axis and stores its index in
 * currentRangeIndexProperty. setRange, calculateTickValues and measureTickMarkSize unpack the
 * resulting array {lower, upper, tick unit, scale, index} by position. The nested formatter
 * listens to that index and swaps its pattern, and auto-ranging takes its bounds from the smallest
 * and largest values passed to invalidateRange.
 */
package edu.nornedor.raven.core.chart;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.geometry.Dimension2D;
import javafx.geometry.Side;
import javafx.scene.chart.Axis;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Display mapping is linear, with the lower bound at the start of the axis and the zero position
 * fixed at 0; values pass to and from double unchanged apart from truncation.
 */
public class InstantAxis extends Axis<Long> {
    private static final Logger sLog = LoggerFactory.getLogger(InstantAxis.class);

    /**
     * Ascending ladder of 25 candidate tick spacings in nanoseconds. recalculateTicks takes the
     * first entry strictly greater than its ideal spacing, and that entry's index also selects the
     * label pattern in TICK_UNIT_FORMATTER_DEFAULTS.
     */
    private static final long[] TICK_UNIT_DEFAULTS = {
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.NANOSECONDS),
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.MICROSECONDS),
            TimeUnit.NANOSECONDS.convert(10, TimeUnit.MICROSECONDS),
            TimeUnit.NANOSECONDS.convert(100, TimeUnit.MICROSECONDS),
            TimeUnit.NANOSECONDS.convert(500, TimeUnit.MICROSECONDS),
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.MILLISECONDS),
            TimeUnit.NANOSECONDS.convert(5, TimeUnit.MILLISECONDS),
            TimeUnit.NANOSECONDS.convert(10, TimeUnit.MILLISECONDS),
            TimeUnit.NANOSECONDS.convert(100, TimeUnit.MILLISECONDS),
            TimeUnit.NANOSECONDS.convert(500, TimeUnit.MILLISECONDS),
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS),
            TimeUnit.NANOSECONDS.convert(2500, TimeUnit.MILLISECONDS),
            TimeUnit.NANOSECONDS.convert(5, TimeUnit.SECONDS),
            TimeUnit.NANOSECONDS.convert(10, TimeUnit.SECONDS),
            TimeUnit.NANOSECONDS.convert(100, TimeUnit.SECONDS),
            TimeUnit.NANOSECONDS.convert(500, TimeUnit.SECONDS),
            TimeUnit.NANOSECONDS.convert(5, TimeUnit.MINUTES),
            TimeUnit.NANOSECONDS.convert(15, TimeUnit.MINUTES),
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.HOURS),
            TimeUnit.NANOSECONDS.convert(5, TimeUnit.HOURS),
            TimeUnit.NANOSECONDS.convert(10, TimeUnit.HOURS),
            TimeUnit.NANOSECONDS.convert(1, TimeUnit.DAYS),
            TimeUnit.NANOSECONDS.convert(5, TimeUnit.DAYS),
            TimeUnit.NANOSECONDS.convert(10, TimeUnit.DAYS),
            TimeUnit.NANOSECONDS.convert(100, TimeUnit.DAYS),
    };

    /**
     * Also 25 entries, aligned with TICK_UNIT_DEFAULTS so that entry i formats labels when the
     * spacing is TICK_UNIT_DEFAULTS[i]. For example, index 8 (100 ms) uses "s.SSS 's'", so offset
     * 250,000,000 from EPOCH prints "0.250 s". Patterns containing a newline put the date on a
     * second label line.
     */
    private static final String[] TICK_UNIT_FORMATTER_DEFAULTS = {
            "n 'ns'",
            "n 'ns'",
            "n 'ns'",
            "n 'ns'",
            "n 'ns'",
            "SSS 'ms'",
            "SSS 'ms'",
            "s.SSS 's'",
            "s.SSS 's'",
            "s.SS 's'",
            "s.S 's'",
            "s.S 's'",
            "s.S 's'",
            "s.S 's'",
            "mm:ss.S 'm'",
            "mm:ss 'm'",
            "HH:mm 'h'",
            "HH:mm 'h'",
            "HH:mm 'h'",
            "HH:mm 'h'",
            "HH:mm\ndd-MMM 'h'",
            "HH:mm\ndd-MMM 'h'",
            "HH:mm\ndd-MMM 'h'",
            "HH:mm\ndd-MMM",
            "HH:mm\ndd-MMM",
    };

    /**
     * -1 means no spacing has been chosen yet, and the formatter then falls back to a localized
     * short date-time. recalculateTicks and setRange write this index, and every DefaultFormatter
     * listens to it.
     */
    private final IntegerProperty currentRangeIndexProperty = new SimpleIntegerProperty(InstantAxis.this, "currentRangeIndex", -1);

    /**
     * Creates a new time axis whose values are offsets in nanoseconds from the
     * given reference instant. Both bounds start at zero.
     */
    public InstantAxis(Instant reference) {
        this.reference = reference;
        // Field initializers, including currentRangeIndexProperty at -1, have already run, so this
        // formatter starts with the short localized pattern and copies the reference assigned just
        // above.
        this.tickLabelFormatter = new InstantAxis.DefaultFormatter(this, null, null);
        // Setting the bound properties runs their invalidated hooks, which invalidate the range
        // and request a layout only when auto-ranging is off.
        this.lowerBound.set(0L);
        this.upperBound.set(0L);
    }

    /**
     * Creates a new time axis whose values are offsets in nanoseconds from the
     * given reference instant, with the given bounds and tick unit.
     */
    public InstantAxis(Instant reference, long lower, long upper, double unit) {
        this.reference = reference;
        this.tickLabelFormatter = new InstantAxis.DefaultFormatter(this, null, null);
        setTickUnit(unit);
        setLowerBound(lower);
        setUpperBound(upper);
        // Only this constructor sets an axis label.
        setLabel("Time (s)");
    }

    @Override
    protected String getTickMarkLabel(Long value) {
        StringConverter tickLabelFormatter = getTickLabelFormatter();
        if (tickLabelFormatter == null) {
            tickLabelFormatter = defaultFormatter;
        }

        // A tick that matches firstTickValue under == gets the absolute UTC date and time of
        // reference plus its offset. An EPOCH reference skips this, so that every tick uses the
        // spacing-based pattern.
        if (value == firstTickValue && ! reference.equals(Instant.EPOCH)) {
            return firstFormatter.format(reference.plusNanos(value));
        } else {
            return tickLabelFormatter.toString(value);
        }
    }

    public final double getScale() { return scale.get(); }
    protected final void setScale(double value) { scale.set(value); }
    public final ReadOnlyDoubleProperty scaleProperty() { return scale.getReadOnlyProperty(); }
    ReadOnlyDoubleWrapper scalePropertyImpl() { return scale; }
    /**
     * Within this class the scale only round-trips: getRange copies the current value into the
     * range array and setRange writes it back. Any change to it requests a new axis layout.
     */
    private ReadOnlyDoubleWrapper scale = new ReadOnlyDoubleWrapper(InstantAxis.this, "scale", 0) {
        @Override protected void invalidated() { requestAxisLayout(); }
    };

    @Override
    protected Object getRange() {
        // Besides returning the tick unit, this call sets currentRangeIndexProperty, so asking for
        // the range can also change the formatter's pattern.
        long recalculateTicks = recalculateTicks();

        // The element order here is what setRange, calculateTickValues and measureTickMarkSize
        // rely on when they index the array.
        return new Object[]{
                lowerBound.get(),
                upperBound.get(),
                recalculateTicks,
                getScale(),
                currentRangeIndexProperty.get()
        };
    }

    /**
     * Returns the chosen spacing in nanoseconds. For example, a 1 s range on a 600 px horizontal
     * axis with a 12 pt font gives labelSize 24, maxTicks 25 and an ideal spacing of 40,000,000.
     * The first larger ladder entry is 100 ms (index 8), which gives 11 ticks. With 40 px labels,
     * size is 20+6+20 = 46 and the total is 10*46 = 460, which is at most 600 with no more than 12
     * ticks, so the loop stops at index 8.
     */
    private long recalculateTicks() {
        final Side side;
        side = getSide();
        // Left and right axes lay out along their height, and top and bottom axes along their
        // width.
        int vertical = (Side.LEFT.equals(side) || Side.RIGHT.equals(side)) ? 1 : 0 /* false */;
        final double axisLength = (vertical != 0) ? getHeight() : getWidth();

        // Twice the font size is a rough per-label footprint, used only to estimate how many ticks
        // fit.
        final double labelSize = getTickLabelFont().getSize() * 2;

        final int maxTicks1 = (int) Math.floor(Math.abs(axisLength) / labelSize);
        // At least 2 ticks are assumed, so a zero or tiny axis length still yields a finite ideal
        // spacing.
        final int maxTicks = (maxTicks1 < 2) ? 2 : maxTicks1;

        long tickUnit = 0;
        int indexOfTickUnitDefaults = 10;

        long size = Long.MAX_VALUE;
        int noOfTicks = 0;
        final long range = getUpperBound() - getLowerBound();
        // A zero range gives an ideal spacing of 0, which selects the 1 ns entry and produces a
        // single tick with size 0, so the loop ends at once.
        long idealTickUnit = range / Math.max(maxTicks, 2);

        // size starts at Long.MAX_VALUE to force a first pass. Each pass moves to a larger ladder
        // unit until the estimated label length fits and at most 12 ticks remain.
        while (size > axisLength || noOfTicks > 12) {
            for (int i = 0; i < TICK_UNIT_DEFAULTS.length; i++) {
                final long next = TICK_UNIT_DEFAULTS[i];
                // If no entry is larger, the last one is taken, so every pass assigns a nonzero
                // unit.
                if (next > idealTickUnit || i == TICK_UNIT_DEFAULTS.length - 1) {
                    tickUnit = next;
                    indexOfTickUnitDefaults = i;
                    break;
                }
            }

            noOfTicks = 0;
            long previousSize = 0;
            size = 0;
            long increasedSize = 0;

            // Measures each label that the candidate spacing would produce, from the lower to the
            // upper bound inclusive.
            for (long i = getLowerBound(); i <= getUpperBound(); i += tickUnit) {
                final long m;
                if (vertical != 0) {
                    m = (long) measureTickMarkSize(
                            i,
                            getTickLabelRotation(),
                            indexOfTickUnitDefaults).getHeight();
                } else {
                    m = (long) measureTickMarkSize(
                            i,
                            getTickLabelRotation(),
                            indexOfTickUnitDefaults).getWidth();
                }
                if (i == getLowerBound()) {
                    previousSize = m / 2;
                } else {
                    // previousSize stays at half the first label's size, so size ends as the
                    // largest value of that half plus a 6 px gap plus half of any later label.
                    increasedSize = previousSize + 6 + (m / 2); // <= Add some space between tick marks
                    size = Math.max(size, increasedSize);
                }
                noOfTicks++;
            }

            // Estimated total length is the number of gaps times the widest label-to-label
            // spacing.
            size = (noOfTicks - 1) * size;
            // Feeding the chosen unit back as the ideal makes the next pass pick a strictly larger
            // entry.
            idealTickUnit = tickUnit;
            // Stops at the largest entry even if the labels still do not fit, which bounds the
            // loop to at most 25 passes.
            if (tickUnit == TICK_UNIT_DEFAULTS[TICK_UNIT_DEFAULTS.length - 1]) {
                break;
            }
        }

        // Publishing the index triggers the formatter listeners to switch to the matching pattern.
        currentRangeIndexProperty.set(indexOfTickUnitDefaults);
        return tickUnit;
    }

    /**
     * The field is final and both constructors assign a DefaultFormatter, so this returns that
     * formatter for the axis' whole life.
     */
    public final StringConverter<Long> getTickLabelFormatter() { return tickLabelFormatter; }
    private final StringConverter<Long> tickLabelFormatter;

    /**
     * Fallback used by getTickMarkLabel and measureTickMarkSize when getTickLabelFormatter returns
     * null.
     */
    private final DefaultFormatter defaultFormatter = new DefaultFormatter(this, null, null);

    private final String FIRST_TICK_UNIT_FORMATTER = "HH:mm:ss O\ndd-MMM-YYYY";
    /**
     * Labels the first tick with an absolute UTC time and date in US conventions, independent of
     * the current spacing.
     */
    DateTimeFormatter firstFormatter = DateTimeFormatter
            .ofPattern(FIRST_TICK_UNIT_FORMATTER)
            .withLocale(Locale.US)
            .withZone(ZoneId.of("UTC"));

    /**
     * The value representing the units between major tick marks.
     */
    public final double getTickUnit() { return tickUnit.get(); }
    public final void setTickUnit(double value) { tickUnit.set(value); }
    public final DoubleProperty tickUnitProperty() { return tickUnit; }
    /**
     * Defaults to 10. setRange writes the unit chosen by recalculateTicks here, and the tick value
     * and minor tick calculations check it. A change relayouts only when auto-ranging is off.
     */
    private SimpleDoubleProperty tickUnit = new SimpleDoubleProperty(InstantAxis.this, "tickUnit", 10) {
        @Override protected void invalidated() {
            if (!isAutoRanging()) {
                invalidateRange();
                requestAxisLayout();
            }
        }
    };

    /**
     * Number of divisions between any two major ticks used for the minor tick
     * marks. Set this to 0 to disable minor ticks.
     */
    public final int getMinorTickCount() { return minorTickCount.get(); }
    public final void setMinorTickCount(int value) { minorTickCount.set(value); }
    public final IntegerProperty minorTickCountProperty() { return minorTickCount; }
    /**
     * Defaults to 5. A change always invalidates the range. A count of 0 makes the minor unit
     * infinite in double arithmetic, so calculateMinorTickMarks adds no minor ticks.
     */
    private IntegerProperty minorTickCount = new SimpleIntegerProperty(InstantAxis.this, "minorTickCount", 5) {
        @Override protected void invalidated() {
            invalidateRange();
            requestAxisLayout();
        }
    };

    /**
     * Smallest and largest data values from the last invalidateRange(list) call, both 0 for an
     * empty list; autoRange copies them into the bounds.
     */
    long minTime;
    long maxTime;
    private Instant reference;

    @Override
    public void invalidateRange(List<Long> list) {
        super.invalidateRange(list);

        // Sorting is done in place, so the caller's list is reordered; after sorting, the first
        // and last elements are the extremes.
        Collections.sort(list);

        if (list.isEmpty()) {
            minTime = maxTime = 0;
        } else if (list.size() == 1) {
            minTime = maxTime = list.get(0);
        } else if (list.size() > 1) {
            minTime = list.get(0);
            maxTime = list.get(list.size() - 1);
        }
    }

    /**
     * Marks the range invalid, copies the data extremes into the bounds and then computes the
     * range array from them. While auto-ranging, the bound hooks do not request a layout
     * themselves.
     */
    @Override protected Object autoRange(double length) {
        invalidateRange();

        setLowerBound(minTime);
        setUpperBound(maxTime);

        return getRange();
    }

    /**
     * Same hook as upperBound: manual bound changes invalidate the range and relayout, while
     * auto-ranging leaves that to the axis.
     */
    private ObjectProperty<Long> lowerBound = new ObjectPropertyBase<Long>() {
        @Override protected void invalidated() {
            if (!isAutoRanging()) {
                invalidateRange();
                requestAxisLayout();
            }
        }

        @Override public Object getBean() {
            return InstantAxis.this;
        }

        @Override public String getName() {
            return "lowerBound";
        }
    };

    public final ObjectProperty<Long> lowerBoundProperty() { return lowerBound; }
    public final Long getLowerBound() { return lowerBound.get(); }
    public final void setLowerBound(long value) { lowerBound.set(value); }

    private ObjectProperty<Long> upperBound = new ObjectPropertyBase<Long>() {
        @Override protected void invalidated() {
            if (!isAutoRanging()) {
                invalidateRange();
                requestAxisLayout();
            }
        }

        @Override public Object getBean() {
            return InstantAxis.this;
        }

        @Override public String getName() {
            return "upperBound";
        }
    };
    public final ObjectProperty<Long> upperBoundProperty() { return upperBound; }
    public final Long getUpperBound() { return upperBound.get(); }
    public final void setUpperBound(long value) { upperBound.set(value); }

    /**
     * The index is published before the bounds and unit change, so the formatter already matches
     * the new spacing when the bound hooks request a layout. The scale is set last.
     */
    @Override protected void setRange(Object range, boolean b) {
        final Object list[] = (Object[]) range;
        final long lower = (Long) list[0];
        final long upper= (Long) list[1];
        final long tickUnit = (Long) list[2];
        final double scale = (Double) list[3];
        final double index = (Integer) list[4];

        currentRangeIndexProperty.set((int) index);

        setLowerBound(lower);
        setUpperBound(upper);
        setTickUnit(tickUnit);
        setScale(scale);
    }

    /**
     * Ticks run from the lower bound in steps of the range's tick unit, including the upper bound
     * when a step lands on it exactly.
     */
    @Override protected List<Long> calculateTickValues(double length, Object range) {
        final Object list[] = (Object[]) range;
        final long lowerBound = (long) list[0];
        final long upperBound = (long) list[1];
        final long tickUnit = (long) list[2];

        List<Long> ticks = new ArrayList<>();
        // A non-positive unit or an empty range yields a single tick at the lower bound.
        if (tickUnit <= 0 || lowerBound == upperBound) {
            ticks.add(lowerBound);
        } else {
            // Uses the tickUnit property, not the array's unit, as the guard; if the property is
            // not positive, the list stays empty and the warning below is logged.
            if (getTickUnit() > 0) {
                double major_tick = lowerBound;
                while (major_tick <= upperBound) {
                    ticks.add((long) major_tick);
                    major_tick += tickUnit;
                    // Stops after 2001 ticks so that a tiny unit over a huge range cannot grow the
                    // list without limit.
                    if (ticks.size() > 2000) {
                        sLog.error("Warning we tried to create more than 2000 major tick marks on a NumberAxis. "
                                + "Lower Bound=" + this.lowerBound + ", Upper Bound=" + upperBound
                                + ", Tick Unit=" + tickUnit);
                        break;
                    }
                }
            }
        }

        // Stored so that getTickMarkLabel can give the first tick its absolute date label.
        if (ticks.size() > 0) {
            firstTickValue = ticks.get(0);
        } else {
            sLog.warn("No tick marks!");
        }

        return ticks;
    }

    /**
     * First major tick from the latest calculateTickValues call; 0 until that method first
     * produces ticks.
     */
    private Long firstTickValue = 0L;

    /**
     * Returns the positions between major ticks, each truncated to long. For example, a major unit
     * of 100,000,000 and a count of 5 give minor ticks at +20, +40, +60 and +80 million within
     * each major interval.
     */
    protected List<Long> calculateMinorTickMarks() {
        final List<Long> minorTicks = new ArrayList<>();
        final double lowerBound = getLowerBound();
        final double upperBound = getUpperBound();
        final double majorUnit = getTickUnit();
        final double minorUnit = majorUnit / getMinorTickCount();

        if (getTickUnit() > 0) {
            double major_tick = lowerBound;
            while (major_tick < upperBound) {
                double minor_tick = major_tick + minorUnit;

                // The strict comparison keeps a minor tick from landing on the next major tick.
                while (minor_tick < (major_tick + majorUnit)) {
                    minorTicks.add((long) minor_tick);
                    minor_tick += minorUnit;
                    // Caps the list at about 10,001 entries, and the break exits only the inner
                    // loop for the current major interval.
                    if (minorTicks.size() > 10000) {
                        System.err.println("Warning we tried to create more than 10000 minor tick marks on a NumberAxis. "
                                + "Lower Bound=" + getLowerBound() + ", Upper Bound=" + getUpperBound()
                                + ", Tick Unit=" + majorUnit);
                        break;
                    }
                }

                major_tick += majorUnit;
            }
        }

        return minorTicks;
    }

    /**
     * The range's index element is read by position, so this relies on the array layout built in
     * getRange.
     */
    @Override protected Dimension2D measureTickMarkSize(Long value, Object range) {
        final Object list[] = (Object[]) range;
        final int rangeIndex = (Integer) list[4];
        return measureTickMarkSize(value, getTickLabelRotation(), rangeIndex);
    }

    /**
     * Builds the label text a tick would show and returns its measured size after rotation.
     * DefaultFormatter text uses the pattern for the axis' current range index.
     */
    private Dimension2D measureTickMarkSize(Long value, double rotation, int rangeIndex) {
        final StringConverter<Long> formatter = getTickLabelFormatter();
        final String labelText;
        // A foreign converter supplied elsewhere is used through its plain toString.
        if (formatter == null) {
            labelText = defaultFormatter.toString(value, this);
        } else {
            if (formatter instanceof DefaultFormatter) {
                labelText = ((DefaultFormatter) formatter).toString(value, this);
            } else {
                labelText = formatter.toString(value);
            }
        }

        return measureTickMarkLabelSize(labelText, rotation);
    }

    @Override public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    @Override public double getZeroPosition() {
        return 0;
    }

    /**
     * Returns a pixel position. For example, width 600, bounds 0 to 1,000,000,000 and value
     * 250,000,000 give 150 px. On a vertical axis of height 400, a fraction of 0.25 gives 400 -
     * 100 = 300, so larger values sit higher. Equal bounds make the division by zero produce
     * infinity or NaN instead of throwing.
     */
    @Override public double getDisplayPosition(Long value) {
        final double length = getSide().isHorizontal() ? getWidth() : getHeight();

        final long currentRange = upperBound.get() - lowerBound.get();
        final double scale1 = length - getZeroPosition();

        final double lowestValueOffset = (double) (value - lowerBound.get()) / currentRange;

        if (getSide().isVertical()) {
            return getHeight() - (lowestValueOffset * scale1) + getZeroPosition();
        }

        return (lowestValueOffset * scale1) + getZeroPosition();
    }

    /**
     * Inverts getDisplayPosition. For example, on a vertical axis of height 400 with bounds 0 to
     * 1,000,000,000, position 300 gives (300-400)/-400 = 0.25 and so 250,000,000. The cast
     * truncates toward zero.
     */
    @Override public Long getValueForDisplay(double displayPosition) {
        final double length = getSide().isHorizontal() ? getWidth() : getHeight();

        final long lowerBound = this.lowerBound.get();
        final long upperBound = this.upperBound.get();
        final long range = upperBound - lowerBound;
        final double scale = length - getZeroPosition();

        if (getSide().isVertical()) {
            return (long) ((((displayPosition - getZeroPosition() - getHeight()) / -scale) * range) + lowerBound);
        } else {
            return (long) ((((displayPosition - getZeroPosition()) / scale) * range) + lowerBound);
        }
    }

    /**
     * Both bounds count as on the axis.
     */
    @Override public boolean isValueOnAxis(Long value) {
        return (value >= lowerBound.get() && value <= upperBound.get());
    }

    @Override public double toNumericValue(Long value) {
        return value;
    }

    /**
     * Drops any fractional nanoseconds by truncating toward zero.
     */
    @Override public Long toRealValue(double value) {
        return (long) value;
    }

    public Instant getReference() {
        return reference;
    }

    /**
     * Both formatters keep their own copy of the reference, so all three must be updated together.
     * The cast always succeeds because the constructors assign a DefaultFormatter to this final
     * field.
     */
    public void setReference(Instant reference) {
        this.reference = reference;
        ((DefaultFormatter) tickLabelFormatter).reference = reference;
        defaultFormatter.reference = reference;
    }

    /**
     * Converts nanosecond offsets to text by adding them to its reference and formatting in UTC.
     * An optional prefix and suffix wrap the result.
     */
    private static class DefaultFormatter extends StringConverter<Long> {
        private DateTimeFormatter dtFormatter;
        private String prefix = null;
        private String suffix = null;
        private Instant tempDate;
        private Instant reference;
        private DefaultFormatter(final InstantAxis axis, final String prefix, final String suffix) {
            dtFormatter = getFormatter(axis);
            // Because the formatter string is determined by the tick spacing,
            // and the tick spacing is determined by the current axis range, we
            // should listen to changes on the current axis range in order to
            // determine when to refresh the formatter
            ChangeListener<Object> rangeChangeListener = (property, oldValue, newValue) -> {
                // Rebuilding the formatter here keeps toString in step with the spacing chosen by
                // recalculateTicks.
                dtFormatter = getFormatter(axis);
            };

            // The listeners are attached to the axis' own properties and never removed, so they
            // last as long as the axis.
            axis.currentRangeIndexProperty.addListener(rangeChangeListener);
            axis.autoRangingProperty().addListener(rangeChangeListener);

            this.prefix = prefix;
            this.suffix = suffix;
            this.reference = axis.getReference();
        }

        /**
         * Every pattern returned uses the US locale and the UTC zone, so labels do not depend on
         * the machine's settings.
         */
        private static DateTimeFormatter getFormatter(final InstantAxis axis) {
            // current range unknown
            if (axis.currentRangeIndexProperty.get() < 0) {
                return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                        .withLocale(Locale.US)
                        .withZone(ZoneId.of("UTC"));
            }

            // larger than the largest unit defined, use the largest defined
            // formatter
            if (axis.currentRangeIndexProperty.get() >= TICK_UNIT_FORMATTER_DEFAULTS.length) {
                return DateTimeFormatter.ofPattern(TICK_UNIT_FORMATTER_DEFAULTS[TICK_UNIT_FORMATTER_DEFAULTS.length - 1])
                        .withLocale(Locale.US)
                        .withZone(ZoneId.of("UTC"));
            }

            // Because the tick unit formatters are listed in the same order as
            // the tick unit defaults, the index of the range should also be the
            // index of the formatter corresponding to that range
            return DateTimeFormatter.ofPattern(TICK_UNIT_FORMATTER_DEFAULTS[axis.currentRangeIndexProperty.get()])
                    .withLocale(Locale.US)
                    .withZone(ZoneId.of("UTC"));
        }

        /**
         * Uses the cached pattern, which is refreshed only by the listeners.
         */
        @Override public String toString(final Long object) {
            return toString(object, dtFormatter);
        }

        /**
         * Converts a nanosecond offset into a string, using the formatter for
         * the axis' current range.
         *
         * @param  object the offset in nanoseconds from the reference instant
         * @param  axis the axis whose current range selects the formatter
         * @return the offset formatted as a string
         */
        private String toString(final Long object, final InstantAxis axis) {
            // Builds the pattern afresh from the axis' index, so the result does not depend on
            // whether a listener has already fired.
            return toString(object, getFormatter(axis));
        }

        private String toString(final Long object, final DateTimeFormatter formatter) {
            // The offset is added to the reference, so a reference of EPOCH shows offsets as UTC
            // times counted from 1970.
            tempDate = reference.plusNanos(object);

            if (prefix != null && suffix != null) {
                return prefix + formatter.format(tempDate) + suffix;
            } else if (prefix != null) {
                return prefix + formatter.format(tempDate);
            } else if (suffix != null) {
                return formatter.format(tempDate) + suffix;
            } else {
                return formatter.format(tempDate);
            }
        }

        /**
         * Converts a formatted string into nanoseconds since the epoch.
         *
         * @param  s String formatted as per the current formatter, with the
         *           optional prefix and suffix
         * @return the parsed instant in nanoseconds since the epoch
         */
        @Override public Long fromString(String s) {
            final int prefixLength  = prefix == null ? 0 : prefix.length();
            final int suffixLength  = suffix == null ? 0 : suffix.length();
            // Strips the prefix and suffix by length alone and parses the rest with the current
            // pattern. Instant.from throws DateTimeException when the parsed fields do not fix a
            // full date and time.
            final Instant instant = dtFormatter.parse(s.substring(prefixLength, s.length() - suffixLength)).query(Instant::from);
            // The result counts from the epoch, not from reference, and the multiplication
            // overflows for instants more than about 292 years from the epoch.
            return instant.getEpochSecond() * 1_000_000_000L + instant.getNano();
        }
    }
}
