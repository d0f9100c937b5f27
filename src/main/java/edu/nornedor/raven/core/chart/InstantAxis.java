/*
 * Maps nanosecond offsets from a reference instant onto chart coordinates and tick labels, in one
 * of two modes chosen by the "axis.use.duty.cycle" preference. In LINEAR mode ticks fall every
 * tick unit between the bounds, and labels show times relative to the reference, with the first
 * tick showing a full timestamp. In DUTY_CYCLE mode each file of the signal source takes its
 * expected duration on the axis, back to back. File starts are labelled with full timestamps and
 * ticks inside a file with wall-clock times, and labels that would overlap are dropped.
 * setSignalSource sets the reference and bounds and fills the fileTicks and clockTicks maps.
 * Labels, positions and value conversions read those maps, and layoutChildren rebuilds them on
 * every pass.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.animation.FadeTransition;
import javafx.beans.binding.DoubleExpression;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.StringPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.geometry.Bounds;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A special-case axis to be used as a datetime axis
 *
 */
public class InstantAxis extends RavenAxis<Long> implements PreferenceChangeListener {

    /**
     * Fixed axis heights that setAxisType applies: the short one in LINEAR mode and the tall one
     * in DUTY_CYCLE mode, whose timestamp labels span two lines.
     */
    public static final int X_AXIS_HEIGHT_SHORT = 40;
    public static final int X_AXIS_HEIGHT_TALL = 60;

    /**
     * LINEAR spaces offsets evenly along one continuous scale. DUTY_CYCLE also places files back
     * to back, but converts values through each file's real start time and labels ticks with file
     * starts and clock times.
     */
    private enum AxisType {
        LINEAR,
        DUTY_CYCLE,
    }

    /** Tick values are in nanoseconds*/
    private static final Long[] TICK_UNIT_DEFAULTS = {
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
            TimeUnit.NANOSECONDS.convert(100, TimeUnit.DAYS)
    };

    /**
     * Index-parallel to TICK_UNIT_DEFAULTS; both arrays hold 25 entries. DefaultFormatter picks
     * the entry at the current range index, so the pattern matches the size of the tick unit. The
     * patterns are DateTimeFormatter patterns applied to reference plus offset, where 'n' is
     * nano-of-second and 'S' digits are fractions of a second. If the two arrays are changed, they
     * must keep the same length and order.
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
            "HH:mm\ndd-MMM"
    };

    /** Instant from which we measure the offset*/
    private Instant reference;

    /**
     * Null until setSignalSource is called; while it is null, calculateTickValues returns no ticks
     * and leaves both tick maps as they are.
     */
    private SignalSource signalSource;

    private static final Logger LOG = LoggerFactory.getLogger(InstantAxis.class);

    /**
     * When set, it overrides a side that disagrees with it; see getEffectiveSide.
     */
    private Orientation effectiveOrientation;

    /** The time zone the labels show the times in: UTC until {@link #setZone} is given another. */
    private final ObjectProperty<ZoneId> zone = new SimpleObjectProperty<>(ZoneId.of("UTC"));

    /**
     * Formats LINEAR labels and serves as the fallback when no tick label formatter is set. It is
     * built while the axis's reference field is still null, so its own reference starts at EPOCH,
     * and only setReference changes it.
     */
    private final DefaultFormatter defaultFormatter = new DefaultFormatter(this, null, null);
    private final StringConverter<Long> tickLabelFormatter;

    /**
     * Full timestamp on two lines with a localized zone offset ('O'). For a zero offset, 'O'
     * prints "GMT", which getTickMarkLabel rewrites to "UTC".
     */
    private final String TIMESTAMP_FORMATTER = "HH:mm:ss O\ndd-MMM-yyyy";
    private final String CLOCK_TIME_FORMATTER = "HH:mm:ss";
    /**
     * Formats the first LINEAR tick and DUTY_CYCLE file-start labels. It uses UTC until setZone
     * replaces both this formatter and clockTimeFormatter.
     */
    DateTimeFormatter timeStampFormatter = DateTimeFormatter.ofPattern(TIMESTAMP_FORMATTER)
                                                            .withLocale(Locale.US)
                                                            .withZone(ZoneId.of("UTC"));

    /**
     * Formats DUTY_CYCLE clock ticks as time of day only, in the same zone as timeStampFormatter.
     */
    DateTimeFormatter clockTimeFormatter = DateTimeFormatter.ofPattern(CLOCK_TIME_FORMATTER)
                                                            .withLocale(Locale.US)
                                                            .withZone(ZoneId.of("UTC"));

    /**
     * Continuous axis offset, in ns, at which each file starts, mapped to that file's real start
     * instant. It is a TreeMap so that lowerKey, lowerEntry and higherEntry can find the boundary
     * on either side of an offset. calculateTickValues rebuilds it on every call.
     */
    private final TreeMap<Long, Instant> fileTicks = new TreeMap<>();
    /**
     * Continuous axis offset of each clock tick inside a visible file, mapped to its wall-clock
     * instant. Only DUTY_CYCLE mode fills it; because it is a HashMap, its iteration order is
     * unspecified.
     */
    private final HashMap<Long, Instant> clockTicks = new HashMap<>();

    /**
     * Tick marks rebuilt on every DUTY_CYCLE layout pass and placed by updateTickMarks.
     * layoutChildren empties both lists first, so marks never carry over between passes.
     */
    private final ObservableList<InstantTickMark<Long>> fileTickMarks = FXCollections.observableArrayList();
    private final ObservableList<InstantTickMark<Long>> clockTickMarks = FXCollections.observableArrayList();

    /**
     * Length of each tick line across the axis. updateTickMarks also uses it, plus the tick label
     * gap, to push labels clear of the line.
     */
    private double fileTickMarkLength = 10.0d;
    private double clockTickMarkLength = 10.0d;

    /**
     * Each path draws all lines of one tick kind. File boundaries are 2 wide in the preference
     * colour, and clock ticks are 1 wide in black. The paths are added as children once, and each
     * layout only replaces their elements.
     */
    private final Path fileTicksPath = new Path();
    private final Path clockTicksPath = new Path();

    private AxisType axisType = AxisType.LINEAR;
    /**
     * Set by setAxisType so that the next layoutChildren removes Line and Text children left over
     * from the previous mode before the superclass lays out again.
     */
    private boolean axisTypeChanged = false;

    Text measure = new Text();

    /**
     * Smallest and largest values from the last invalidateRange(data) call; both are 0 when that
     * list was empty.
     */
    long minTime;
    long maxTime;
    /**
     * First tick from the last calculateTickValues call. LINEAR mode gives this tick the full
     * timestamp label.
     */
    private Long firstTickValue = 0L;

    private final Label axisLabel = new Label();
    /**
     * NaN means no rotation has been computed, so getEffectiveTickLabelRotation falls back to the
     * configured tick label rotation.
     */
    private double effectiveTickLabelRotation = Double.NaN;

    /**
     * The source must not be null, since its reference time and composite duration are read at
     * once. Bounds become 0 to the composite duration in ns.
     */
    public void setSignalSource(SignalSource signalSource) {
        this.signalSource = signalSource;
        setReference(signalSource.getReferenceTime());
        setLowerBound(0);
        setUpperBound(signalSource.getDurationComposite().toNanos());

        // The result is discarded; the call runs for its side effect of filling fileTicks and
        // clockTicks, which labels and position conversions read before the first layout.
        Side side = getEffectiveSide();
        double width = side.isVertical() ? getHeight() : getWidth();
        calculateTickValues(width, getRange());
    }

    @Override
    protected Long[] getTickUnitList() {
        return TICK_UNIT_DEFAULTS;
    }

    @Override
    protected String[] getTickUnitFormatterList() {
        return TICK_UNIT_FORMATTER_DEFAULTS;
    }

    /**
     * Truncates the double toward zero and uses the Long overload, so fractional nanoseconds never
     * reach the formatters.
     */
    @Override
    protected String getTickMarkLabel(double tickValue) {
        return getTickMarkLabel(Long.valueOf((long) tickValue));
    }

    /**
     * A null reference becomes EPOCH. EPOCH turns off the first-tick timestamp in LINEAR mode and
     * makes DefaultFormatter format in UTC. The axis starts with a zero-width range, adds its tick
     * paths, listens to both preferences and then takes its mode from the duty-cycle preference.
     * It needs the application's preference manager to be available.
     */
    public InstantAxis(Instant reference) {
        this.reference = Objects.requireNonNullElse(reference, Instant.EPOCH);
        tickLabelFormatter = new DefaultFormatter(this, null, null);
        measure.setFont(getTickLabelFont());
        setLowerBound(0);
        setUpperBound(0);

        initTickPaths();

        Application.getPreferenceManager().getPreference("axis.use.duty.cycle").addPreferenceChangeListener(this);
        Application.getPreferenceManager().getPreference("file.boundaries.color").addPreferenceChangeListener(this);

        setAxisType();
    }

    /**
     * This constructor neither adds the tick paths nor listens for preference changes, so axisType
     * stays LINEAR unless setAxisType is called. The reference is used as given, without a null
     * check.
     */
    public InstantAxis(Instant reference, long lowerBound, long upperBound, double tickUnit) {
        super();
        this.reference = reference;
        tickLabelFormatter = new DefaultFormatter(this, null, null);
        setTickUnit(tickUnit);
        setLowerBound(lowerBound);
        setUpperBound(upperBound);
        setLabel("Time (s)");
    }

    private void initTickPaths() {
        fileTicksPath.setStrokeWidth(2);
        // The preference value is cast to Color, so the stored value must be a Color. The same
        // cast is made in changed().
        fileTicksPath.setStroke((Color) Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());
        fileTicksPath.setStrokeLineCap(StrokeLineCap.ROUND);
        fileTickMarkLength = 10.0d;


        getChildren().add(fileTicksPath);

        clockTicksPath.setStrokeWidth(1);
        clockTicksPath.setStroke(Color.BLACK);
        getChildren().add(clockTicksPath);

        clockTickMarkLength = 10.0d;
    }

    @Override
    protected String getTickMarkLabel(Long value) {
        // The custom formatter is only consulted in DUTY_CYCLE mode, for ticks found in neither
        // map. LINEAR labels always go through defaultFormatter.
        StringConverter<Long> formatter = getTickLabelFormatter();
        if (formatter == null) {
            formatter = defaultFormatter;
        }

        return switch (axisType) {
            case LINEAR -> {
                // Only the first tick, and only with a real reference, shows an absolute
                // timestamp. The other ticks show the range-index pattern applied to reference
                // plus value.
                if (value.equals(firstTickValue) && !reference.equals(Instant.EPOCH)) {
                    Instant firstTickInstant = reference.plusNanos(value);
                    // Rewrites the "GMT" prefix that the 'O' pattern prints, so a zone two hours
                    // ahead appears as "UTC+2".
                    yield timeStampFormatter.format(firstTickInstant).replace("GMT", "UTC");
                } else {
                    yield defaultFormatter.toString(value);
                }
            }
            case DUTY_CYCLE -> {
                // File boundaries take priority over clock ticks; calculateTickValues never puts
                // one offset in both maps, because clock ticks start strictly after their file's
                // start.
                if (fileTicks.containsKey(value)) {
                    Instant fileStart = fileTicks.get(value);

                    yield timeStampFormatter.format(fileStart).replace("GMT", "UTC");
                } else if (clockTicks.containsKey(value)) {
                    Instant clockTime = clockTicks.get(value);

                    yield clockTimeFormatter.format(clockTime);
                }
                yield formatter.toString(value);
            }
        };
    }

    @Override
    protected Object getRange() {
        // Packs [lower, upper, tickUnit, scale, rangeIndex] as Long, Long, Long, Double and
        // Integer. setRange, calculateTickValues and measureTickMarkSize unpack it by index and
        // cast, so the order and boxed types must not change. The casts truncate fractional
        // bounds.
        long tickUnit = (long) calculateBestTickUnit();
        // Cast these to longs to avoid precision errors later on.
        long lowerBound = (long) getLowerBound();
        long upperBound = (long) getUpperBound();
        return new Object[]{lowerBound, upperBound, tickUnit, getScale(), currentRangeIndexProperty.get()};
    }

    public double getAxisTypeAwareUpperBound() {
        // Axis length in display units. Because getZeroPosition is 0, this is the full width or
        // height.
        double length = (getSide().isHorizontal() ? getWidth() : getHeight()) - getZeroPosition();

        return switch (axisType) {
            case LINEAR -> getUpperBound();
            // Converts the far end of the axis through the file mapping into an offset from the
            // reference. When files' real start times are not back to back, this differs from the
            // upper bound.
            case DUTY_CYCLE -> getAbsoluteOffsetForDisplay(length);
        };
    }

    final void setEffectiveOrientation(Orientation orientation) {
        this.effectiveOrientation = orientation;
    }

    /**
     * If the side is null or disagrees with effectiveOrientation, it becomes LEFT for VERTICAL and
     * BOTTOM otherwise. For example, TOP with VERTICAL gives LEFT. When effectiveOrientation is
     * null, a non-null side is kept.
     */
    final Side getEffectiveSide() {
        Side side = getSide();
        if (side == null || (side.isVertical() && effectiveOrientation == Orientation.HORIZONTAL) ||
                (side.isHorizontal() && effectiveOrientation == Orientation.VERTICAL)) {
            if (effectiveOrientation == Orientation.VERTICAL) {
                side = Side.LEFT;
            } else {
                side = Side.BOTTOM;
            }
        }
        return side;
    }

    @Override
    protected void layoutChildren() {
        // Cleared before the superclass layout, so marks and path segments from the last pass
        // never remain when the mode or range has changed.
        fileTickMarks.clear();
        clockTickMarks.clear();

        clockTicksPath.getElements().clear();
        fileTicksPath.getElements().clear();

        if (axisTypeChanged) {
            // Only after a mode switch: it drops the previous mode's tick lines and labels. The
            // two Paths survive, because they are neither Line nor Text.
            getChildren().removeIf(node -> node instanceof Line || node instanceof Text);
            axisTypeChanged = false;
        }

        super.layoutChildren();

        if (axisType.equals(AxisType.DUTY_CYCLE)) {
            // In DUTY_CYCLE mode the tick lines and labels the superclass just made are discarded.
            // This axis draws its own labels, and its lines go through the two paths.
            getChildren().removeIf(node -> node instanceof Line || node instanceof Text);

            Side side = getEffectiveSide();
            double axisLength = side.isVertical() ? getHeight() : getWidth();

            Object range = getRange();
            // Place the tick marks.
            Side effectiveSide = getEffectiveSide();
            double length = effectiveSide.isVertical() ? getHeight() : getWidth();
            // Recomputing the ticks here also rebuilds fileTicks and clockTicks for the current
            // range, and getTickMarkLabel below depends on them.
            List<Long> tickValues = calculateTickValues(length, range);
            for (Long tickValue : tickValues) {
                InstantTickMark<Long> tickMark = new InstantTickMark<>();
                tickMark.setValue(tickValue);
                // Tick values are continuous axis offsets, not offsets from the reference, so they
                // are placed without the file mapping.
                tickMark.setPosition(getDisplayPositionForContinuousOffset(tickMark.getValue()));

                tickMark.textNode.setText(getTickMarkLabel(tickValue));
                tickMark.textNode.setFont(getTickLabelFont());
                tickMark.textNode.setFill(getTickLabelFill());
                tickMark.setTextVisible(isTickLabelsVisible());

                if (shouldAnimate()) {
                    tickMark.textNode.setOpacity(0);
                }

                getChildren().add(tickMark.textNode);

                // A tick found in neither map, such as the lower-bound fallback tick, still gets a
                // label but no line.
                if (fileTicks.containsKey(tickValue)) {
                    fileTickMarks.add(tickMark);
                } else if (clockTicks.containsKey(tickValue)) {
                    clockTickMarks.add(tickMark);
                }

                // add text fade in animation
                if (shouldAnimate()) {
                    final FadeTransition ft = new FadeTransition(Duration.millis(750), tickMark.textNode);
                    ft.setFromValue(0);
                    ft.setToValue(1);
                    ft.play();
                }
            }
            tickMarksUpdated();
            // Lines and labels can only be placed after both mark lists are complete.
            updateTickMarks(effectiveSide, axisLength);
        }
    }

    /**
     * Reads the boolean preference each time it is called; both the constructor and preference
     * changes call it. DUTY_CYCLE hides the superclass tick marks, because this axis draws its
     * own. Afterwards the range is invalidated and the cleanup flag is set for the next layout.
     */
    public void setAxisType() {
        if (((BooleanPreference) Application.getPreferenceManager().getPreference("axis.use.duty.cycle")).getValue()) {
            axisType = AxisType.DUTY_CYCLE;
            setTickMarkVisible(false);
            setPrefHeight(X_AXIS_HEIGHT_TALL);
            setMaxHeight(X_AXIS_HEIGHT_TALL);
            setMinHeight(X_AXIS_HEIGHT_TALL);
        } else {
            axisType = AxisType.LINEAR;
            setTickMarkVisible(true);
            setPrefHeight(X_AXIS_HEIGHT_SHORT);
            setMaxHeight(X_AXIS_HEIGHT_SHORT);
            setMinHeight(X_AXIS_HEIGHT_SHORT);
        }

        invalidateRange();
        axisTypeChanged = true;
    }

    final double getEffectiveTickLabelRotation() {
        // The computed rotation only wins while auto-ranging and once it is set; otherwise the
        // configured rotation is used.
        return isAutoRanging() && !Double.isNaN(effectiveTickLabelRotation) ? effectiveTickLabelRotation
                : getTickLabelRotation();
    }

    /**
     * Aligns a label to its anchor using its rotated bounds: LEFT right-aligns and centres
     * vertically, RIGHT left-aligns, TOP puts its bottom on the anchor and BOTTOM its top, both
     * centred horizontally. Subtracting minX and minY cancels the node's own origin. For example,
     * on BOTTOM with width 40, minX 0 and xPos 100, layoutX is 80.
     */
    private void positionTextNode(Text textNode, double xPos, double yPos, double angle, Side side) {
        // Layout is reset before the bounds are read, so they reflect only the text and rotation
        // and not where the last pass left the node.
        textNode.setLayoutX(0);
        textNode.setLayoutY(0);
        textNode.setRotate(angle);

        Bounds bounds = textNode.getBoundsInParent();
        if (Side.LEFT.equals(side)) {
            double x = xPos - bounds.getWidth() - bounds.getMinX();
            double y = yPos - bounds.getHeight() / 2.0 - bounds.getMinY();
            textNode.setLayoutX(x);
            textNode.setLayoutY(y);
        } else if (Side.RIGHT.equals(side)) {
            double x = xPos - bounds.getMinX();
            double y = yPos - bounds.getHeight() / 2.0 - bounds.getMinY();
            textNode.setLayoutX(x);
            textNode.setLayoutY(y);
        } else if (Side.TOP.equals(side)) {
            double x = xPos - bounds.getWidth() / 2.0 - bounds.getMinX();
            double y = yPos - bounds.getHeight() - bounds.getMinY();
            textNode.setLayoutX(x);
            textNode.setLayoutY(y);
        } else {
            double x = xPos - bounds.getWidth() / 2.0 - bounds.getMinX();
            double y = yPos - bounds.getMinY();
            textNode.setLayoutX(x);
            textNode.setLayoutY(y);
        }
    }

    /**
     * For each side it shifts both paths by half a unit so thin strokes land on pixel centres,
     * lays out the axis label, and places every mark's line at the edge next to the plot with its
     * text beyond line length plus gap. On BOTTOM, for example, a file tick runs from y 0 to 10
     * and its label starts at 10 plus the gap.
     */
    private void updateTickMarks(Side side, double axisLength) {
        // Position the tick mark labels and lines on the correct side of
        // the axis.
        double width = getWidth();
        double height = getHeight();

        double tickLabelRotation = getEffectiveTickLabelRotation();

        // position the file ticks and clock ticks
        ObservableList<InstantTickMark<Long>> fileTickMarks = getFileTickMarks();
        ObservableList<InstantTickMark<Long>> clockTickMarks = getClockTickMarks();

        if (Side.LEFT.equals(side)) {
            fileTicksPath.setLayoutX(-0.5);
            fileTicksPath.setLayoutY(0.5);

            clockTicksPath.setLayoutX(-0.5);
            clockTicksPath.setLayoutY(0.5);

            // rotate the axis label along the axis
            if (getLabel() != null) {
                // Translating by the height and rotating -90 makes the label read bottom-to-top
                // along a vertical axis. It is sized height by its preferred height, since its
                // width now runs down the axis.
                axisLabel.getTransforms().setAll(new Translate(0, height),
                        new Rotate(-90));
                axisLabel.setLayoutX(0);
                axisLabel.setLayoutY(0);
                axisLabel.resize(height, Math.ceil(axisLabel.prefHeight(width)));
            }

            for (InstantTickMark<Long> mark : fileTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, width - getTickLabelGap() - fileTickMarkLength, mark.getPosition(),
                        tickLabelRotation, side);

                // position tick mark line
                updateTickMark(mark, axisLength, width - fileTickMarkLength, mark.getPosition(),
                              width, mark.getPosition(), fileTicksPath);
            }

            for (InstantTickMark<Long> mark : clockTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, width - getTickLabelGap() - clockTickMarkLength, mark.getPosition(),
                        tickLabelRotation, side);

                // position tick mark line
                updateTickMark(mark, axisLength, width - clockTickMarkLength, mark.getPosition(),
                               width, mark.getPosition(), clockTicksPath);
            }
        } else if (Side.RIGHT.equals(side)) {
            fileTicksPath.setLayoutX(0.5);
            fileTicksPath.setLayoutY(0.5);

            clockTicksPath.setLayoutX(0.5);
            clockTicksPath.setLayoutY(0.5);

            // rotate the axis label along the axis
            if (getLabel() != null) {
                double labelWidth = Math.ceil(axisLabel.prefHeight(width));
                axisLabel.getTransforms().setAll(new Translate(0, height),
                        new Rotate(-90));
                // On RIGHT the label is kept against the far edge, and the tick lines start at 0,
                // next to the plot.
                axisLabel.setLayoutX(width - labelWidth);
                axisLabel.setLayoutY(0);
                axisLabel.resize(height, labelWidth);
            }

            for (InstantTickMark<Long> mark : fileTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, getTickLabelGap() + fileTickMarkLength, mark.getPosition(),
                        tickLabelRotation, side);

                // position tick mark line
                updateTickMark(mark, axisLength, 0, mark.getPosition(),
                             fileTickMarkLength, mark.getPosition(), fileTicksPath);
            }

            for (InstantTickMark<Long> mark : clockTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, getTickLabelGap() + clockTickMarkLength, mark.getPosition(),
                        tickLabelRotation, side);

                // position tick mark line
                updateTickMark(mark, axisLength, 0, mark.getPosition(),
                        clockTickMarkLength, mark.getPosition(), clockTicksPath);
            }
        } else if (Side.TOP.equals(side)) {
            fileTicksPath.setLayoutX(0.5);
            fileTicksPath.setLayoutY(-0.5);

            clockTicksPath.setLayoutX(0.5);
            clockTicksPath.setLayoutY(-0.5);

            // make sure rotation transform is removed
            if (getLabel() != null) {
                // Horizontal sides clear any rotation left from an earlier vertical layout.
                axisLabel.getTransforms().clear();
                axisLabel.setLayoutX(0);
                axisLabel.setLayoutY(0);
                axisLabel.resize(width, Math.ceil(axisLabel.prefHeight(width)));
            }

            for (InstantTickMark<Long> mark : fileTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, mark.getPosition(),
                        height - fileTickMarkLength - getTickLabelGap(), tickLabelRotation, side);
                // position tick mark line
                updateTickMark(mark, axisLength, mark.getPosition(), height,
                             mark.getPosition(), height - fileTickMarkLength, fileTicksPath);
            }

            for (InstantTickMark<Long> mark : clockTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, mark.getPosition(),
                        height - clockTickMarkLength - getTickLabelGap(), tickLabelRotation, side);
                // position tick mark line
                updateTickMark(mark, axisLength, mark.getPosition(), height,
                        mark.getPosition(), height - clockTickMarkLength, clockTicksPath);
            }
        } else {
            fileTicksPath.setLayoutX(0.5);
            fileTicksPath.setLayoutY(0.5);

            clockTicksPath.setLayoutX(0.5);
            clockTicksPath.setLayoutY(0.5);

            // make sure rotation transform is removed
            if (getLabel() != null) {
                axisLabel.getTransforms().clear();
                final double prefHeight = Math.ceil(axisLabel.prefHeight(width));
                axisLabel.setLayoutX(0);
                // On BOTTOM the axis label is pinned to the bottom edge, under the tick labels.
                axisLabel.setLayoutY(height - prefHeight);
                axisLabel.resize(width, prefHeight);
            }

            for (InstantTickMark<Long> mark : fileTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, mark.getPosition(),
                        fileTickMarkLength + getTickLabelGap(), tickLabelRotation, side);
                // position tick mark line
                updateTickMark(mark, axisLength, mark.getPosition(), 0,
                             mark.getPosition(), fileTickMarkLength, fileTicksPath);
            }

            for (InstantTickMark<Long> mark : clockTickMarks) {
                // position textNode
                positionTextNode(mark.textNode, mark.getPosition(),
                        clockTickMarkLength + getTickLabelGap(), tickLabelRotation, side);
                // position tick mark line
                updateTickMark(mark, axisLength, mark.getPosition(), 0,
                        mark.getPosition(), clockTickMarkLength, clockTicksPath);
            }
        }
    }

    /**
     * A line is added only when the mark lies within 0 to the ceiling of the given length. Marks
     * outside it get no line, though their text is still positioned. The axis length is what
     * callers pass as axisBreadth.
     */
    private void updateTickMark(InstantTickMark<Long> mark, double axisBreadth, double startX, double startY, double endX, double endY, Path path) {
        if (mark.getPosition() >= 0 && mark.getPosition() <= Math.ceil(axisBreadth)) {
            ObservableList<PathElement> elements = path.getElements();
            elements.addAll(new MoveTo(startX, startY),
                            new LineTo(endX, endY));
        }
    }

    /**
     * Unit length/distance between major tick marks. This is automatically set
     * when {@link #autoRangingProperty() auto-ranging} is on.
     */
    private final SimpleDoubleProperty tickUnit = new SimpleDoubleProperty(10) {
        @Override
        protected void invalidated() {
            // don't do extra layout if range is already auto-ranged
            if (! isAutoRanging()) {
                // With auto-ranging the range computation supplies the tick unit through setRange,
                // so it would redo this work.
                invalidateRange();
                requestAxisLayout();
            }
        }

        @Override
        public Object getBean() {
            return InstantAxis.this;
        }

        @Override
        public String getName() {
            return "tickUnit";
        }
    };

    public final double getTickUnit() {
        return tickUnit.get();
    }


    public final void setTickUnit(double value) {
        tickUnit.set(value);
    }

    public final DoubleProperty tickUnitProperty() {
        return tickUnit;
    }

    private final ReadOnlyDoubleWrapper scale = new ReadOnlyDoubleWrapper(this, "scale", 0) {
        @Override
        protected void invalidated() {
            requestAxisLayout();
        }
    };

    /**
     * The formatter is rebuilt as well, because getFormatter picks UTC whenever the reference is
     * EPOCH. The new reference is not null-checked.
     */
    public void setReference(Instant ref) {
        reference = ref;
        defaultFormatter.reference = ref;
        defaultFormatter.dtFormatter = DefaultFormatter.getFormatter(this);
    }

    /**
     * Display positions of the file starts within the bounds, from the fileTicks of the last
     * calculateTickValues call, mapped without the file mapping. Stream.toList returns an
     * unmodifiable list.
     */
    public List<Double> getFileBoundaries() {
        return fileTicks.keySet().stream()
                .filter(f -> (f >= getLowerBound() && f <= getUpperBound()))
                .map(this::getDisplayPositionForContinuousOffset)
                .toList();
    }

    @Override
    public void changed(PreferenceChangeEvent evt) {
        // Other preference keys are ignored. A new colour only restrokes the file path, while a
        // mode change needs a full re-layout.
        switch (evt.getKey()) {
            case "axis.use.duty.cycle" -> {
                setAxisType();
            }
            case "file.boundaries.color" -> {
                fileTicksPath.setStroke((Color) evt.getValue());
            }
            default -> {
            }
        }
    }
    /**
     * Pairs a tick value with its display position and the Text node that shows it. Setting the
     * label pushes the text straight into that node.
     */
    public static final class InstantTickMark<T> {
        private final StringProperty label = new StringPropertyBase() {
            @Override
            protected void invalidated() {
                textNode.setText(getValue());
            }

            @Override
            public Object getBean() {
                return InstantTickMark.this;
            }

            @Override
            public String getName() {
                return "label";
            }
        };

        public String getLabel() {
            return label.get();
        }

        public void setLabel(String value) {
            label.set(value);
        }

        public StringExpression labelProperty() {
            return label;
        }

        /**
         * The point on the axis of a major tick mark
         */
        private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");

        public T getValue() {
            return value.get();
        }

        public void setValue(T value) {
            this.value.set(value);
        }

        public ObjectExpression<T> valueProperty() {
            return value;
        }

        /**
         * Position on the axis in the display coordinates
         */
        private final DoubleProperty position = new SimpleDoubleProperty(this, "position");

        public double getPosition() {
            return position.get();
        }

        public void setPosition(double value) {
            position.set(value);
        }

        public DoubleExpression positionProperty() {
            return position;
        }

        Text textNode = new Text();

        /**
         * Defines if this tick mark's text is visible or not on the axis
         */
        private final BooleanProperty textVisible = new BooleanPropertyBase(true) {
            @Override
            protected void invalidated() {
                // Only the switch to false acts here, hiding the node at once; switching back to
                // true does not show it again from here.
                if (!get()) {
                    // property has been switched off, need to turn off text node immediately
                    textNode.setVisible(false);
                }
            }

            @Override
            public Object getBean() {
                return InstantTickMark.this;
            }

            @Override
            public String getName() {
                return "textVisible";
            }
        };

        public boolean isTextVisible() {
            return textVisible.get();
        }

        public void setTextVisible(boolean value) {
            textVisible.set(value);
        }

        @Override
        public String toString() {
            // The value must be set first; a null value would fail here.
            return value.get().toString();
        }
    }

    @Override
    public double getZeroPosition() {
        // No padding: conversions map the lower bound to coordinate 0 and use the full axis
        // length.
        return 0;
    }

    public ObservableList<InstantTickMark<Long>> getFileTickMarks() {
        return fileTickMarks;
    }

    public ObservableList<InstantTickMark<Long>> getClockTickMarks() {
        return clockTickMarks;
    }

    @Override
    public void invalidateRange(List<Long> data) {
        super.invalidateRange(data);
        Collections.sort(data);
        if (data.isEmpty()) {
            maxTime = 0;
            minTime = 0;
        } else if (data.size() == 1) {
            maxTime = minTime = data.get(0);
        } else {
            minTime = data.get(0);
            maxTime = data.get(data.size() - 1);
        }
    }

    @Override
    protected List<Long> calculateMinorTickMarks() {
        // This axis never draws minor ticks.
        return new ArrayList<>();
    }

    // Counterpart of getRange: applies a range produced by it to this axis
    protected void setRange(Object range, boolean aboutZero) {
        Object[] ranges = (Object[]) range;

        //Cast ranges as longs to avoid precision errors.
        long lowerBound = (long) ranges[0];
        long upperBound = (long) ranges[1];
        long tickUnit = (long) ranges[2];
        double scale = (double) ranges[3];
        double rangeIndex = (int) ranges[4];

        currentRangeIndexProperty.set((int) rangeIndex);
        setLowerBound(lowerBound);
        setUpperBound(upperBound);
        setTickUnit(tickUnit);
        setScale(scale);
    }

    /**
     * DUTY_CYCLE places each file over its expected duration, records its start, and for files
     * that overlap the visible range adds clock ticks at multiples of the tick unit. File ticks,
     * then clock ticks, are kept only where their labels fit. LINEAR spaces ticks evenly and
     * records file starts using raw durations. An empty range or a non-positive tick unit gives
     * the single tick lowerBound. The length argument is not read.
     */
    @Override
    protected List<Long> calculateTickValues(double length, Object range) {
        if (signalSource == null) {
            return new ArrayList<>();
        }

        // Cleared on every call, so both maps always describe the current range and file list.
        fileTicks.clear();
        clockTicks.clear();

        Object[] ranges = (Object[]) range;
        //Cast to long for smaller margin of error.
        long lowerBound = (long) ranges[0];
        long upperBound = (long) ranges[1];
        long tickUnit = (long) ranges[2];
        List<Long> ticks = new ArrayList<>();

        switch (axisType) {
            case DUTY_CYCLE -> {
                long startTime = 0;
                TreeMap<Long, List<Double>> placedTicks = new TreeMap<>();

                if (tickUnit > 0 && lowerBound != upperBound) {
                    // The range's tick unit was already checked; this also checks the property,
                    // which drives the DUTY_CYCLE loop's step only through the range.
                    if (getTickUnit() > 0) { // guard so we can not have infinite loop

                        for (SignalFile file : signalSource.getFileList()) {

                            // set file tick mark
                            fileTicks.put(startTime, file.getStartTime());

                            // check if the file is in the visible range
                            if (startTime + file.getDurationExpected().toNanos() < lowerBound ||
                                    startTime > upperBound) {
                                startTime += file.getDurationExpected().toNanos();
                                continue;
                            }

                            // reference point for current file
                            long fileStartTime = startTime;

                            // align the first tick to the tick unit
                            startTime -= (startTime % tickUnit);
                            startTime += tickUnit; // first clock tick lies after the file start

                            // Clock ticks stop at the end of the recorded data (raw duration),
                            // while the next file starts after the expected duration. For example,
                            // with raw 12 s and expected 15 s, a file at 0 gets ticks at 5 and 10
                            // s, and the next file begins at 15 s.
                            for (long i = startTime; i < fileStartTime + file.getDurationRaw().toNanos(); i += tickUnit) {
                                // check if the tick is in the visible range
                                if (i < lowerBound || i > upperBound) {
                                    continue;
                                }

                                // convert the time lapse to an instant
                                Instant tickTime = file.getStartTime().plus(i - fileStartTime, ChronoUnit.NANOS);

                                clockTicks.put(i, tickTime);
                            }

                            // The alignment above moved startTime, so the next file's start is
                            // taken again from the saved file start.
                            startTime = fileStartTime + file.getDurationExpected().toNanos();
                        }

                        // File ticks are placed first, so a clock label that would overlap a file
                        // label is the one dropped.
                        addNonOverlappingTicks(placedTicks, ticks, fileTicks);
                        addNonOverlappingTicks(placedTicks, ticks, clockTicks);
                    }
                } else {
                    ticks.add(lowerBound);
                }
            }
            default -> {

                if (tickUnit > 0 && lowerBound != upperBound) {
                    if (getTickUnit() > 0) { // guard so we can not have infinite loop
                        long startTime = 0;

                        for (SignalFile file : signalSource.getFileList()) {
                            fileTicks.put(startTime, file.getStartTime());
                            startTime += file.getDurationRaw().toNanos();
                        }

                        for (double i = lowerBound; i <= upperBound; i += tickUnit) {
                            ticks.add((long) i);
                            // Stops past 2000 ticks, which keeps a tiny unit over a long range
                            // from flooding the layout. For example, bounds 0 to 10 s with a 2.5 s
                            // unit give 5 ticks.
                            if (ticks.size() > 2000) {
                                LOG.error("Warning we tried to create more than 2000 major tick marks on a NumberAxis. Lower Bound={}, Upper Bound={}, Tick Unit={}",
                                        getLowerBound(), upperBound, tickUnit);
                                break;
                            }
                        }
                    }
                } else {
                    ticks.add(lowerBound);
                }
            }
        }

        if (!ticks.isEmpty()) {
            // Only non-empty results replace firstTickValue; otherwise the previous value stays.
            firstTickValue = ticks.get(0);
        } else {
            LOG.warn("No tick marks!");
        }
        List<Double> measureTicks = ticks.stream()
                .map(tick -> tick / Math.pow(10, 9))
                .toList();

        return ticks;
    }

    /**
     * Greedily keeps each tick whose centred label, [centre − w/2, centre + w/2], lies strictly
     * between the right edge of the nearest kept tick to the left (or 0) and the left edge of the
     * nearest to the right (or the width). Touching labels are rejected. For example, a 60-wide
     * label at 100 spans 70 to 130 and is dropped if the left neighbour ends at 75. For clockTicks
     * the HashMap order decides which of two clashing labels survives.
     */
    private void addNonOverlappingTicks(TreeMap<Long, List<Double>> placedTicks, List<Long> ticks, Map<Long, Instant> tickMap) {
        for (Long tick : tickMap.keySet()) {
            List<Double> tickBounds = new ArrayList<>();

            double left, right, center;

            // center
            center = getDisplayPositionForContinuousOffset(tick);
            // The bounds list is stored as [centre, left, right]; the neighbour checks below read
            // it by index 1 and 2.
            tickBounds.add(center);

            // left
            double tickMarkLabelWidth = measureTickMarkLabelSize(
                    this.getTickMarkLabel(tick),
                    this.getTickLabelRotation()
            ).getWidth();

            left = center - tickMarkLabelWidth / 2;
            tickBounds.add(left);

            // right
            right = center + tickMarkLabelWidth / 2;
            tickBounds.add(right);

            Map.Entry<Long, List<Double>> lower = placedTicks.lowerEntry(tick);
            double chartLeft;
            if (lower == null) {
                chartLeft = 0;
            } else {
                chartLeft = lower.getValue().get(2);
            }

            Map.Entry<Long, List<Double>> upper = placedTicks.higherEntry(tick);
            double chartRight;

            if (upper == null) {
                chartRight = getWidth();
            } else {
                chartRight = upper.getValue().get(1);
            }

            if (chartLeft < left && chartRight > right) {
                ticks.add(tick);
                placedTicks.put(tick, tickBounds);
            }
        }

        // The map order may leave ticks unsorted, and callers expect them in ascending order.
        ticks.sort(Long::compare);
    }

    @Override
    protected Dimension2D measureTickMarkSize(Long value, Object range) {
        // Index 4 of the array from getRange is the range index, passed to the superclass
        // measurement.
        int rangeIndex = (int) ((Object[]) range)[4];
        return measureTickMarkSize((long) value, getTickLabelRotation(), rangeIndex);
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    @Override
    public Node getStyleableNode() {
        return super.getStyleableNode();
    }

    @Override
    public double getDisplayPosition(Long value) {
        return switch (axisType) {
            case LINEAR -> getDisplayPositionForContinuousOffset(value);
            // In DUTY_CYCLE mode, data values are offsets from the reference, not continuous axis
            // offsets, so they go through the file mapping.
            case DUTY_CYCLE -> getDisplayPositionForAbsoluteOffset(value);
        };
    }

    /**
     * Finds the file with the latest real start at or before reference plus value, with a linear
     * scan because fileTicks is keyed by axis offset, not by instant. The position is that file's
     * axis offset plus the time since its start. For example, a file at axis offset 15 s that
     * starts 60 s after the reference maps value 70 s to continuous 25 s. Instants before every
     * file use the value unchanged.
     */
    double getDisplayPositionForAbsoluteOffset(Long offsetFromRef) {
        Instant instant = reference.plus(offsetFromRef, ChronoUnit.NANOS);

        Map.Entry<Long, Instant> fileTick = null;

        for (Map.Entry<Long, Instant> entry : fileTicks.entrySet()) {
            if (entry.getValue().compareTo(instant) <= 0) {
                if (fileTick == null || entry.getValue().compareTo(fileTick.getValue()) > 0) {
                    fileTick = entry;
                }
            }
        }

        long offset = 0;
        long startTime = 0;

        if (fileTick != null) {
            // we have to handle this separately because you can't add a long to a null long.
            offset = fileTick.getValue().until(instant, ChronoUnit.NANOS);
            startTime = fileTick.getKey();

            return getDisplayPositionForContinuousOffset(startTime + offset);
        } else {
            return getDisplayPositionForContinuousOffset(offsetFromRef);
        }
    }

    /**
     * Linear interpolation from the lower bound; vertical axes are flipped so the lower bound sits
     * at the bottom. For example, width 1000, bounds 0 to 20 s and an offset of 5 s give ratio
     * 0.25 and position 250.
     */
    double getDisplayPositionForContinuousOffset(Long offsetFromRef) {
        double length = getSide().isHorizontal() ? getWidth() : getHeight();
        long range = (long) (getUpperBound() - getLowerBound());
        double paddedLength = length - getZeroPosition();

        double ratio = (offsetFromRef - getLowerBound()) / range;
        if (getSide().isVertical()) {
            return (getHeight() - (ratio * paddedLength)) + getZeroPosition();
        }
        return (ratio * paddedLength) + getZeroPosition();
    }

    @Override
    public Long getValueForDisplay(double position) {
        return switch (axisType) {
            case LINEAR -> getContinuousOffsetForDisplay(position);
            case DUTY_CYCLE -> getAbsoluteOffsetForDisplay(position);
        };
    }

    /**
     * Inverts the continuous mapping on a coordinate clamped to the axis, then maps it through the
     * nearest file start strictly below the offset. With no start below, it uses key 0, whose
     * instant is the first file's start or, if absent, the reference. For example, continuous 25 s
     * with starts at 0 and 15 s uses the 15 s file: 10 s past its start, so 70 s from the
     * reference in the example above.
     */
    public long getAbsoluteOffsetForDisplay(double coord) {
        double clampedCoord = limitDisplayPositionToAxis(coord);
        double length = getSide().isHorizontal() ? getWidth() : getHeight();
        long range = (long)(getUpperBound() - getLowerBound());
        double paddedLength = length - getZeroPosition();
        long clockOffset = 0;

        if (getSide().isVertical()) {
            // The vertical case undoes the flip in getDisplayPositionForContinuousOffset.
            clockOffset = (long) (-(clampedCoord - getZeroPosition() - getHeight()) / paddedLength * range + getLowerBound());
        } else {
            clockOffset = (long) ((clampedCoord - getZeroPosition()) / paddedLength * range + getLowerBound());
        }

        long keyOffset = 0;
        // lowerKey is strict, so an offset that lands exactly on a file start still uses the
        // previous file.
        if (fileTicks.lowerKey(clockOffset) != null) {
            keyOffset = fileTicks.lowerKey(clockOffset);
        }

        long fileOffset = clockOffset - keyOffset;

        Instant instant = fileTicks.get(keyOffset);
        if (instant == null) {
            instant = reference;
        }
        instant = instant.plusNanos(fileOffset);

        return reference.until(instant, ChronoUnit.NANOS);
    }

    /**
     * The unclamped inverse of getDisplayPositionForContinuousOffset, truncated toward zero;
     * coordinate 250 in the example above gives 5_000_000_000.
     */
    public Long getContinuousOffsetForDisplay(double coord) {
        double length = getSide().isHorizontal() ? getWidth() : getHeight();
        long range = (long)(getUpperBound() - getLowerBound());
        double paddedLength = length - getZeroPosition();

        long offset;
        if (getSide().isVertical()) {
            offset = (long) (-(coord - getZeroPosition() - getHeight()) / paddedLength * range + getLowerBound());
        } else {
            offset =  (long) ((coord - getZeroPosition()) / paddedLength * range + getLowerBound());
        }

        return offset;
    }

    public Long getContinuousOffsetForAbsoluteOffset(Long offset) {
        // Converts through a display coordinate. This direction is unclamped, while the reverse
        // one below is clamped to the axis by getAbsoluteOffsetForDisplay.
        return getContinuousOffsetForDisplay(getDisplayPositionForAbsoluteOffset(offset));
    }

    public Long getAbsoluteOffsetForContinuousOffset(Long offset) {
        return getAbsoluteOffsetForDisplay(getDisplayPositionForContinuousOffset(offset));
    }


    @Override
    public boolean isValueOnAxis(Long value) {
        // Inclusive on both ends and in continuous offsets, not offsets from the reference.
        return value >= getLowerBound() && value <= getUpperBound();
    }

    @Override
    public double toNumericValue(Long value) {
        return value;
    }

    @Override
    public Long toRealValue(double value) {
        return (long)value;
    }

    private double limitDisplayPositionToAxis(double coord) {
        // limit the coordinate to the start or end of the axis.
        return Math.min(Math.max(coord, getZeroPosition()), getWidth());
    }

    public Instant getReference() {
        return reference;
    }

    /** Shows the labels' times in the given time zone. */
    public void setZone(ZoneId zone) {
        // Setting the property fires DefaultFormatter's listener, which rebuilds its pattern for
        // the new zone. The two timestamp formatters are swapped here, and a re-layout redraws
        // every label.
        this.zone.set(zone);
        timeStampFormatter = timeStampFormatter.withZone(zone);
        clockTimeFormatter = clockTimeFormatter.withZone(zone);
        invalidateRange();
        requestAxisLayout();
    }

    /**
     * Turns a nanosecond offset into text by formatting reference plus offset with the pattern for
     * the current range index, between an optional prefix and suffix. Listeners on the range
     * index, auto-ranging and zone rebuild the formatter whenever any of them changes.
     */
    private static class DefaultFormatter extends StringConverter<Long> {

        private DateTimeFormatter dtFormatter;
        private final String prefix;
        private final String suffix;
        private Instant reference;

        private DefaultFormatter(final InstantAxis axis, final String prefix, final String suffix) {
            dtFormatter = getFormatter(axis);
            // These listeners are added on construction and never removed, so each formatter stays
            // tied to the axis that built it.
            axis.currentRangeIndexProperty.addListener((v, o, n) -> dtFormatter = getFormatter(axis));
            axis.autoRangingProperty().addListener((a, b, c) -> dtFormatter = getFormatter(axis));
            axis.zone.addListener((a, b, c) -> dtFormatter = getFormatter(axis));
            this.prefix = prefix;
            this.suffix = suffix;
            this.reference = Objects.requireNonNullElse(axis.getReference(), Instant.EPOCH);
        }

        private static DateTimeFormatter getFormatter(InstantAxis axis) {
            // offsets from the epoch are times from the signal's start, which has no time zone
            ZoneId zone = Instant.EPOCH.equals(axis.getReference()) ? ZoneId.of("UTC") : axis.zone.get();
            // A negative range index falls back to a localized short date-time. An index past the
            // end clamps to the last pattern, so an index of 30 gives "HH:mm\ndd-MMM". Index 10,
            // the 1 s unit, gives "s.S 's'".
            if (axis.currentRangeIndexProperty.get() < 0) {
                return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(Locale.US).withZone(zone);
            } else {
                if (axis.currentRangeIndexProperty.get() >= TICK_UNIT_FORMATTER_DEFAULTS.length) {
                    return DateTimeFormatter
                            .ofPattern(TICK_UNIT_FORMATTER_DEFAULTS[TICK_UNIT_FORMATTER_DEFAULTS.length - 1])
                            .withLocale(Locale.US).withZone(zone);
                }
                return DateTimeFormatter
                        .ofPattern(TICK_UNIT_FORMATTER_DEFAULTS[axis.currentRangeIndexProperty.get()])
                        .withLocale(Locale.US).withZone(zone);
            }
        }

        @Override
        public String toString(Long object) {
            return toString(object, dtFormatter);
        }

        private String toString(Long object, InstantAxis axis) { return toString(object, getFormatter(axis)); }

        /**
         * Adds the prefix and suffix only when set, so null means nothing is added rather than the
         * text "null".
         */
        private String toString(Long object, DateTimeFormatter fmt) {
            Instant objectInstant = reference.plusNanos(object);
            if (prefix != null && suffix != null) {
                return prefix + fmt.format(objectInstant) + suffix;
            } else if (prefix != null) {
                return prefix + fmt.format(objectInstant);
            } else if (suffix != null) {
                return fmt.format(objectInstant) + suffix;
            } else {
                return fmt.format(objectInstant);
            }
        }

        @Override
        public Long fromString(String string) {
            // Strips the prefix and suffix by length alone, without checking their text, and
            // parses the rest with the current pattern.
            int prefixLen = (prefix == null) ? 0 : prefix.length();
            int suffixLen = (suffix == null) ? 0 : suffix.length();

            Instant clock = (Instant) dtFormatter.parse(string.substring(prefixLen, string.length() - suffixLen));

            // convert back to long
            return (clock.getEpochSecond()) * 1_000_000_000 + clock.getNano();
        }
    }
}
