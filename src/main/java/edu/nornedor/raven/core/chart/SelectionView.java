/*
 * Draws one event selection on a chart as a dashed rectangle with an ID label and nine square
 * handles, and turns mouse drags on those handles into new time and frequency bounds for the
 * active selection. Each handle drag converts the pointer to axis values through the owning
 * SelectionRegion's axes and calls the selection manager's updateActiveSelection. The drag
 * measures against resizeDefinition, an anchor rebuilt from the current definition on every handle
 * press and cleared on release. Pressing the body asks the selection manager to activate this
 * view's definition. setActive and setInactive switch colors and handle visibility, and
 * setCommitted turns the dashed outline solid.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.ornith.raven.fonts.Fonts;
import edu.nornedor.raven.core.view.ChartDisplayWindow;

import java.util.ArrayList;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.effect.BlendMode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The graphical representation of an {@link EventDefinition} instance.
 * Defined as a {@link javafx.scene.layout.Region} and as such has all of JavaFX
 * properties and behavior available.
 * </p><p>
 * The class maintains an active and inactive state, drawn with different colors and
 * stroke widths. While active, control points are shown that let the user move or
 * resize the selection through the owner {@link SelectionRegion}.
 * </p>
 */
public
class SelectionView extends Region {

    private static final Paint ACTIVE_STROKE = Color.RED;
    /**
     * deriveColor keeps hue, saturation and brightness and multiplies opacity by 0.12, so opaque
     * red becomes red at 12 percent opacity and the chart stays visible beneath; the cast is
     * needed because Paint has no deriveColor.
     */
    private static final Paint ACTIVE_FILL = ((Color) ACTIVE_STROKE).deriveColor(0.0, 1.0, 1.0, 0.12);
    private static final double ACTIVE_WIDTH = 1.0;

    /**
     * Inactive look: a light sky blue outline at half the active stroke width, with the fill
     * derived at the same 12 percent opacity.
     */
    private static final Paint COMMIT_STROKE = Color.LIGHTSKYBLUE;
    private static final Paint COMMIT_FILL = ((Color) COMMIT_STROKE).deriveColor(0.0, 1.0, 1.0, 0.12);
    private static final double COMMIT_WIDTH = 0.5;

    /**
     * Handles are 10 by 10 squares with corner arcs of 4, drawn as red outlines with a transparent
     * fill.
     */
    private static final double CONTROL_POINT_SIZE = 10.0;
    private static final double CONTROL_POINT_ARC = 4.0;
    private static final Paint CONTROL_POINT_FILL = Color.TRANSPARENT;
    private static final Paint CONTROL_POINT_STROKE = Color.RED;

    /**
     * Bound to the width and height of every handle, so setting this property resizes all nine at
     * once.
     */
    private final SimpleDoubleProperty controlPointSize = new SimpleDoubleProperty(CONTROL_POINT_SIZE);

    /**
     * The {@link SelectionRegion} that the {@code SelectionView} belongs to.
     */
    private final SelectionRegion region;

    /**
     * The core representation of SelectionView behavior implemented as a {@link javafx.scene.shape.Rectangle}.
     * Created empty at the local origin; its size follows {@link #setWidth} and {@link #setHeight}.
     */
    private final Rectangle selectionRectangle;

    /**
     * Just a small text label indicating the selection number stored in the internal {@link EventDefinition}.
     */
    private final Label lblID = new Label("-");

    /**
     * The internal definition for this SelectionView.
     */
    private final EventDefinition definition;

    /**
     * A copy of the definition taken when a control point is pressed, used as the anchor while resizing.
     */
    private EventDefinition resizeDefinition;

    /**
     * Cached active state of this view.
     */
    private boolean active = false;

    /**
     * The scene cursor in effect when the mouse entered a handle, put back when it leaves.
     */
    private Cursor savedCursor = Cursor.DEFAULT;

    /**
     * Parent window of the owning region, captured once at construction.
     */
    private final ChartDisplayWindow window;

    /**
     * The nine handles in the order nw, n, ne, w, center, e, sw, s, se; filled by
     * createControlPoints and shown or hidden as a group by setActive and setInactive.
     */
    private final ArrayList<Rectangle> controlPoints = new ArrayList<>();

    /**
     * The logger instance for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SelectionView.class);


    /**
     * Default constructor which requires a {@link SelectionRegion} and {@link EventDefinition}.
     *
     * @param region the {@code SelectionRegion} managing this {@code SelectionView}.
     */
    public SelectionView(final SelectionRegion region, final EventDefinition definition) {
        // Delegates with startInactive false, so a view made this way starts active with its
        // handles shown.
        this(region, definition, false);
    }

    /**
     * Children are added in paint order: rectangle, then label, then handles, so the handles draw
     * on top.
     */
    public SelectionView(final SelectionRegion region, final EventDefinition definition, final boolean startInactive) {
        super();
        this.definition = definition;
        selectionRectangle = new Rectangle(0.0d, 0.0d, 0.0d, 0.0d);
        getChildren().add(selectionRectangle);

        getChildren().add(lblID);

        // Handles bind to selectionRectangle's properties, so they must be created after it; their
        // handlers read region only when events fire, so region can be assigned afterwards.
        createControlPoints();

        setManaged(true);

        // region must be set before the setActive or setInactive call below, because setInactive
        // reads region.getViewsVisible().
        this.region = region;
        this.window = region.getParentWindow();
        // The label shows the definition's ID number as decimal text.
        lblID.setText(Integer.toString(definition.getIdNum()));

        lblID.setFont(Fonts.loadFont("Gibson-Medium.ttf", 14));

        // Start in the active state unless asked to start inactive
        if(startInactive) {
            setInactive();
        }
        else {
            setActive();
        }

        // Dashed outline; the dashes are removed once the selection is committed.
        selectionRectangle.getStrokeDashArray().add(10.0d);
        // The pattern alternates a 10-unit dash with a 5-unit gap.
        selectionRectangle.getStrokeDashArray().add(5.0d);
        // CENTERED puts half the stroke inside the rectangle's edge and half outside.
        selectionRectangle.setStrokeType(StrokeType.CENTERED);

        selectionRectangle.setOnMousePressed(event -> {
            // Middle-button presses and presses in pan mode return without consuming the event, so
            // it keeps bubbling up to the parent nodes.
            if(
                event.getButton() == MouseButton.MIDDLE ||
                region.getParentWindow().isPanMode())
            {
                return;
            }

            // Any other press makes this view's definition the active selection. Consuming the
            // event keeps the ancestors from also handling the press.
            region.getParentWindow().
                  getSelectionManager().
                  activateSelection(this.definition);
            LOG.debug("selection {}", definition.hashCode());
            event.consume();
        });

        // Blend mode affects the compositing of this block with everything below.
        // We want the normal behavior of simply drawing on top of whatever is below.
        setBlendMode(BlendMode.SRC_OVER);

        // Gives the drag handlers an anchor before the first handle press; the press handler
        // replaces it and release clears it.
        resizeDefinition = new EventDefinition(getDefinition(), 0);
    }

    /**
     * Creates the nine handles, places each by binding to selectionRectangle's x, y, width or
     * height, and wires their mouse handlers. Every drag maps the pointer into the parent's
     * coordinates with localToParent, converts it through the region's axes and sends new bounds
     * to updateActiveSelection. The edges opposite the dragged handle stay fixed at
     * resizeDefinition's values. Math.min and Math.max on each pair let a drag cross the fixed
     * edge: the bounds swap instead of inverting.
     */
    @SuppressWarnings("LawOfDemeter")
    private void createControlPoints() {
        final Rectangle nwPoint = new Rectangle();
        // Subtracting half the handle size puts the handle's middle on the top-left corner.
        nwPoint.xProperty().bind(selectionRectangle.xProperty().subtract(controlPointSize.getValue() / 2));
        nwPoint.yProperty().bind(selectionRectangle.yProperty().subtract(controlPointSize.getValue() / 2));
        // Entering remembers the current scene cursor and shows a resize cursor; the shared
        // MOUSE_EXITED handler added below restores it.
        nwPoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.NW_RESIZE);
        });
        nwPoint.setOnMouseDragged(event -> {
            // Event coordinates are in the handle's space, which matches this view's local space;
            // localToParent moves them into the parent's coordinates before the axis lookups.
            final Point2D point = this.localToParent(event.getX(), event.getY());
            // Example: with the anchor's max time at 500 and the pointer mapping to 200, the new
            // time range is 200 to 500; dragging on to 700 gives 500 to 700, so the fixed right
            // edge becomes the left one.
            final long absoluteOffsetForDisplay = region.getXAxis().getAbsoluteOffsetForDisplay(point.getX());
            // On an amplitude y axis only time changes, and the frequency bounds pass through from
            // the anchor.
            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      Math.max(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      resizeDefinition.getMinFreq(),
                      resizeDefinition.getMaxFreq(),
                      true);
            } else {
                final double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
                // Top-left holds the anchor's max time and min frequency, so the pointer sets the
                // start time and the upper frequency.
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      Math.max(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      Math.min(resizeDefinition.getMinFreq(), doubleValue),
                      Math.max(resizeDefinition.getMinFreq(), doubleValue),
                      true);
            }
            event.consume();
        });

        final Rectangle nPoint = new Rectangle();
        // Placed at half the rectangle's width, which lines up only because setX keeps the
        // rectangle at x 0.
        nPoint.xProperty().bind(selectionRectangle.widthProperty().divide(2).subtract(controlPointSize.getValue() / 2));
        nPoint.yProperty().bind(selectionRectangle.yProperty().subtract(controlPointSize.getValue() / 2));
        nPoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.N_RESIZE);
        });
        nPoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            // The y value is computed on every drag but used only off the amplitude axis; on an
            // amplitude axis the drag is just consumed.
            final double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
            // no north in amplitude
            if (region.getYAxisType() != SelectionRegion.AxisType.AMPLITUDE) {
                // Time passes through unchanged, and the fixed edge is the anchor's min frequency.
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                        resizeDefinition.getMinTime(),
                        resizeDefinition.getMaxTime(),
                        Math.min(resizeDefinition.getMinFreq(), doubleValue),
                        Math.max(resizeDefinition.getMinFreq(), doubleValue),
                        true);
            }
            event.consume();
        });

        final Rectangle nePoint = new Rectangle();
        // x follows only the rectangle's width, so this handle also relies on the rectangle
        // staying at x 0.
        nePoint.xProperty().bind(selectionRectangle.widthProperty().subtract(controlPointSize.getValue() / 2));
        nePoint.yProperty().bind(selectionRectangle.yProperty().subtract(controlPointSize.getValue() / 2));
        nePoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.NE_RESIZE);
        });
        nePoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            final long absoluteOffsetForDisplay = region.getXAxis().getAbsoluteOffsetForDisplay(point.getX());
            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                // Mirrors the top-left case: the anchor's min time stays fixed and the pointer
                // sets the end time.
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      Math.max(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      resizeDefinition.getMinFreq(),
                      resizeDefinition.getMaxFreq(),
                      true);
            } else {
                final double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      Math.max(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      Math.min(resizeDefinition.getMinFreq(), doubleValue),
                      Math.max(resizeDefinition.getMinFreq(), doubleValue),
                      true);
            }
            event.consume();
        });


        final Rectangle wPoint = new Rectangle();
        wPoint.xProperty().bind(selectionRectangle.xProperty().subtract(controlPointSize.getValue() / 2));
        // Vertically centered on the left edge.
        wPoint.yProperty().bind(selectionRectangle.heightProperty().divide(2).subtract(controlPointSize.getValue() / 2));
        wPoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.W_RESIZE);
        });
        wPoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            final long absoluteOffsetForDisplay = region.getXAxis().getAbsoluteOffsetForDisplay(point.getX());
            // Left-edge drags change only the start time on either axis type, with the anchor's
            // max time held.
            region.getParentWindow().getSelectionManager().updateActiveSelection(
                  Math.min(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                  Math.max(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                  resizeDefinition.getMinFreq(),
                  resizeDefinition.getMaxFreq(),
                  true);
            event.consume();
        });

        final Rectangle centerPoint = new Rectangle();
        // The middle handle moves the whole selection instead of resizing it.
        centerPoint.xProperty().bind(selectionRectangle.widthProperty().divide(2).subtract(controlPointSize.getValue() / 2));
        centerPoint.yProperty().bind(selectionRectangle.heightProperty().divide(2).subtract(controlPointSize.getValue() / 2));
        centerPoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.HAND);
        });
        centerPoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());

            // Anchor times become continuous offsets so the half-span and the pointer share one
            // scale; getAbsoluteOffsetForContinuousOffset converts the result back.
            final long lowOffset = region.getXAxis().getContinuousOffsetForAbsoluteOffset(resizeDefinition.getMinTime());
            final long highOffset = region.getXAxis().getContinuousOffsetForAbsoluteOffset(resizeDefinition.getMaxTime());
            // Half-width, truncated by long division: low 100 and high 301 give a span of 100, so
            // the moved range is 200 units wide, not 201.
            final long span = (highOffset - lowOffset) / 2;
            final long mouseOffset = region.getXAxis().getContinuousOffsetForDisplay(point.getX());
            final long minDataOffset = 0;
            // Upper limit of the move: the total signal span divided by the sample rate and
            // multiplied by 1_000_000_000, measured from minDataOffset of 0.
            final long maxDataOffset = minDataOffset + (long)((region.getParentWindow().getSelectionManager().getTotalSignalSpan() / region.getParentWindow().getSelectionManager().getSampleRate()) * 1_000_000_000);

            // keep the moved selection inside the signal bounds
            long effectiveOffset = mouseOffset;
            // Example: span 100 and pointer at 50; 50 - 100 falls below 0, so the center becomes
            // 100 and the range 0 to 200. The upper check runs second, so for a selection wider
            // than the signal the upper clamp wins.
            if(effectiveOffset - span < minDataOffset) {
                effectiveOffset = span;
            }
            if(effectiveOffset + span > maxDataOffset) {
                effectiveOffset = maxDataOffset - span;
            }

            final long min = region.getXAxis().getAbsoluteOffsetForContinuousOffset(effectiveOffset - span);
            final long max = region.getXAxis().getAbsoluteOffsetForContinuousOffset(effectiveOffset + span);
            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                        min,
                        max,
                        resizeDefinition.getMinFreq(),
                        resizeDefinition.getMaxFreq(),
                        true);
            } else {
                // Frequency moves the same way: the pointer gives the new center and freqSpan the
                // fixed half-height.
                double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
                final double freqSpan = (resizeDefinition.getMaxFreq() - resizeDefinition.getMinFreq()) / 2;
                // Example: frequencies 1000 to 3000 give a freqSpan of 1000; a pointer at 500
                // would put the low edge at -500, so the center becomes 1000 and the range 0 to
                // 2000. The next check keeps the high edge at or below the manager's Nyquist
                // value.
                if(doubleValue - freqSpan < 0) {
                    doubleValue = 0 + freqSpan;
                }
                if(doubleValue + freqSpan > region.getParentWindow().getSelectionManager().getNyquist()) {
                    doubleValue = region.getParentWindow().getSelectionManager().getNyquist() - freqSpan;
                }
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                        min,
                        max,
                        doubleValue - freqSpan,
                        doubleValue + freqSpan,
                        true);
            }
            event.consume();
        });

        final Rectangle ePoint = new Rectangle();
        // Sits on the right edge, vertically centered.
        ePoint.xProperty().bind(selectionRectangle.widthProperty().subtract(controlPointSize.getValue() / 2));
        ePoint.yProperty().bind(selectionRectangle.heightProperty().divide(2).subtract(controlPointSize.getValue() / 2));
        ePoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.E_RESIZE);
        });
        ePoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            final long absoluteOffsetForDisplay = region.getXAxis().getAbsoluteOffsetForDisplay(point.getX());
            // Right-edge drags change only the end time on either axis type, with the anchor's min
            // time held.
            region.getParentWindow().getSelectionManager().updateActiveSelection(
                  Math.min(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                  Math.max(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                  resizeDefinition.getMinFreq(),
                  resizeDefinition.getMaxFreq(),
                  true);
            event.consume();
        });

        final Rectangle swPoint = new Rectangle();
        swPoint.xProperty().bind(selectionRectangle.xProperty().subtract(controlPointSize.getValue() / 2));
        // y follows the rectangle's height, relying on setY keeping the rectangle at y 0.
        swPoint.yProperty().bind(selectionRectangle.heightProperty().subtract(controlPointSize.getValue() / 2));
        swPoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.SW_RESIZE);
        });
        swPoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            final long absoluteOffsetForDisplay = region.getXAxis().getAbsoluteOffsetForDisplay(point.getX());
            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      Math.max(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      resizeDefinition.getMinFreq(),
                      resizeDefinition.getMaxFreq(),
                      true);
            }
            else {
                final double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
                // Bottom-left holds the anchor's max time and max frequency, so the pointer sets
                // the start time and the lower frequency.
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      Math.max(absoluteOffsetForDisplay, resizeDefinition.getMaxTime()),
                      Math.min(doubleValue, resizeDefinition.getMaxFreq()),
                      Math.max(doubleValue, resizeDefinition.getMaxFreq()),
                      true);
            }
            event.consume();
        });

        final Rectangle sPoint = new Rectangle();
        sPoint.xProperty().bind(selectionRectangle.widthProperty().divide(2).subtract(controlPointSize.getValue() / 2));
        sPoint.yProperty().bind(selectionRectangle.heightProperty().subtract(controlPointSize.getValue() / 2));
        sPoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.S_RESIZE);
        });
        sPoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            // As with the top handle, the y value is read on every drag but applied only off the
            // amplitude axis, here against the anchor's max frequency.
            final double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
            if (region.getYAxisType() != SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                        resizeDefinition.getMinTime(),
                        resizeDefinition.getMaxTime(),
                        Math.min(doubleValue, resizeDefinition.getMaxFreq()),
                        Math.max(doubleValue, resizeDefinition.getMaxFreq()),
                        true);
            }
            event.consume();
        });

        final Rectangle sePoint = new Rectangle();
        sePoint.xProperty().bind(selectionRectangle.widthProperty().subtract(controlPointSize.getValue() / 2));
        sePoint.yProperty().bind(selectionRectangle.heightProperty().subtract(controlPointSize.getValue() / 2));
        sePoint.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> {
            savedCursor = getScene().getCursor();
            getScene().setCursor(Cursor.SE_RESIZE);
        });
        sePoint.setOnMouseDragged(event -> {
            final Point2D point = this.localToParent(event.getX(), event.getY());
            final long absoluteOffsetForDisplay = region.getXAxis().getAbsoluteOffsetForDisplay(point.getX());
            if (region.getYAxisType() == SelectionRegion.AxisType.AMPLITUDE) {
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      Math.max(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      resizeDefinition.getMinFreq(),
                      resizeDefinition.getMaxFreq(),
                      true);
            }
            else {
                final double doubleValue = region.getYAxis().getValueForDisplay(point.getY()).doubleValue();
                // Bottom-right holds the anchor's min time and max frequency, so the pointer sets
                // the end time and the lower frequency.
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                      Math.min(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      Math.max(resizeDefinition.getMinTime(), absoluteOffsetForDisplay),
                      Math.min(doubleValue, resizeDefinition.getMaxFreq()),
                      Math.max(doubleValue, resizeDefinition.getMaxFreq()),
                      true);
            }
            event.consume();
        });

        controlPoints.add(nwPoint);
        controlPoints.add(nPoint);
        controlPoints.add(nePoint);
        controlPoints.add(wPoint);
        controlPoints.add(centerPoint);
        controlPoints.add(ePoint);
        controlPoints.add(swPoint);
        controlPoints.add(sPoint);
        controlPoints.add(sePoint);
        // Setup shared by every handle: size bound to controlPointSize, the look, cursor restore
        // on exit, and the press and release handlers that manage the anchor.
        for(final Rectangle controlPoint : controlPoints) {
            controlPoint.widthProperty().bind(controlPointSize);
            controlPoint.heightProperty().bind(controlPointSize);
            controlPoint.setFill(CONTROL_POINT_FILL);
            controlPoint.setStroke(CONTROL_POINT_STROKE);
            controlPoint.setArcWidth(CONTROL_POINT_ARC);
            controlPoint.setArcHeight(CONTROL_POINT_ARC);
            controlPoint.setFocusTraversable(true);
            // Restores the cursor saved by the last MOUSE_ENTERED; savedCursor is a single field
            // shared by all nine handles.
            controlPoint.addEventHandler(MouseEvent.MOUSE_EXITED, event -> getScene().setCursor(savedCursor));
            controlPoint.setOnMousePressed(event -> {
                final Point2D point = new Point2D(event.getX(), event.getY());
                LOG.debug("press: {}", point);

                // A press first re-submits the definition's current bounds to
                // updateActiveSelection, then builds a new anchor from definition, so each drag
                // measures from the selection as it stood at the press.
                region.getParentWindow().getSelectionManager().updateActiveSelection(
                        definition.getMinTime(),
                        definition.getMaxTime(),
                        definition.getMinFreq(),
                        definition.getMaxFreq(),
                        true);

                resizeDefinition = new EventDefinition(definition, 0);
                event.consume();
            });
            controlPoint.setOnMouseReleased(event -> {
                LOG.debug(definition.toString());
                // Release drops the anchor, so the drag handlers depend on a press having rebuilt
                // it first.
                resizeDefinition = null;
                event.consume();
            });
            controlPoint.setMouseTransparent(false);
            controlPoint.toFront();
        }

        // Added last, the handles sit at the end of the children list, so they paint over the
        // outline and label.
        getChildren().addAll(controlPoints);
    }


    /**
     * Draws this SelectionView as the currently active selection and shows its control points.
     */
    public
    void setActive() {
        // Marks the view active for isActive. Unlike setInactive, this leaves the view's own
        // visibility unchanged.
        active = true;

        selectionRectangle.setFill(ACTIVE_FILL);
        selectionRectangle.setStroke(ACTIVE_STROKE);
        selectionRectangle.setStrokeWidth(ACTIVE_WIDTH);

        // All nine handles become visible and can be dragged.
        controlPoints.forEach(rectangle -> rectangle.setVisible(true));
    }

    /**
     * Switches to the committed colors at half the stroke width and hides every handle, so an
     * inactive view cannot be resized from its handles.
     */
    public
    void setInactive() {
        active = false;

        selectionRectangle.setFill(COMMIT_FILL);
        selectionRectangle.setStroke(COMMIT_STROKE);
        selectionRectangle.setStrokeWidth(COMMIT_WIDTH);

        controlPoints.forEach(rectangle -> rectangle.setVisible(false));

        // visibility follows the owning region's setting
        setVisible(region.getViewsVisible());
    }

    public
    void setCommitted() {
        // Only the dash pattern is cleared, making the outline solid; colors and the active state
        // stay as they are.
        selectionRectangle.getStrokeDashArray().clear();
    }

    /**
     * Positions this view in its parent through its layout X; the rectangle itself
     * stays at the local origin.
     *
     * @param x the new value of the x attribute for this {@code SelectionView}.
     */
    public
    void setX(final double x) {
        // The view moves through layoutX while the rectangle stays pinned at x 0, because the
        // handles' bindings assume the rectangle starts at the local origin.
        super.setLayoutX(x);
        selectionRectangle.setX(0d);
    }

    public
    void setY(final double y) {
        // The vertical counterpart of setX: layoutY moves the view and the rectangle stays at y 0.
        super.setLayoutY(y);
        selectionRectangle.setY(0d);
    }

    @Override
    public
    void setWidth(final double width) {
        // Region width and rectangle width are kept equal; handles bound to the rectangle's width
        // follow automatically.
        super.setWidth(width);

        selectionRectangle.setWidth(width);
    }

    @Override
    public
    void setHeight(final double height) {
        // Height is mirrored into the rectangle, which moves the w, center, e, sw, s and se
        // handles through their bindings.
        super.setHeight(height);

        selectionRectangle.setHeight(height);
    }

    public
    EventDefinition getDefinition() {
        // Returns the live definition, not the resize anchor.
        return definition;
    }

    public
    boolean isActive() {
        // Reflects the last setActive or setInactive call.
        return active;
    }
}
