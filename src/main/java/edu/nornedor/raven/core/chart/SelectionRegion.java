/*
 * Draws one SelectionView rectangle per EventDefinition on top of a chart and turns primary-button
 * drags into selection edits. Press, drag and release map pointer positions through the axes into
 * absolute time offsets and frequencies, then send them to the window's
 * SelectionManager.updateActiveSelection. The manager's notifications and the selection list's
 * changes come back through SelectionListener and ListChangeListener calls that add, remove, place
 * and restyle the views. setSignalWindow must be called before any mouse event, since the handlers
 * dereference parentWindow.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.SelectionListener;

import java.time.Instant;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.CacheHint;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

public class SelectionRegion extends Region implements SelectionListener, ListChangeListener<EventDefinition> {

    /**
     * Set by a qualifying primary press and cleared on release; drag and release events are
     * ignored while it is false.
     */
    private boolean drawingSelection = false;

    /**
     * Press point in this region's local coordinates, the fixed corner of the rectangle being
     * dragged.
     */
    private Point2D start;

    private boolean isMouseEntered = false;

    private final AxisType yType;

    public final boolean getViewsVisible() {
        return viewsVisible.get();
    }

    public final void setViewsVisible(boolean value) {
        viewsVisible.set(value);
    }

    public final BooleanProperty getViewsVisibleProperty() {
        return viewsVisible;
    }

    /**
     * Set to true in the constructor; its listener pushes the value to every view.
     */
    private final BooleanProperty viewsVisible = new SimpleBooleanProperty();

    public enum AxisType {
        AMPLITUDE,
        FREQUENCY
    }

    /**
     * Layout requests are suppressed because updateView places each child explicitly.
     */
    private final Group selectionArea = new Group() {
        // Suppresses layout requests; children are laid out explicitly
        @Override
        public void requestLayout() {
        }
    };
    private final InstantAxis xa;
    private final Axis<Number> ya;
    private ChartDisplayWindow parentWindow;

    /**
     * The x axis must be an InstantAxis, or the cast throws; the y axis is cast unchecked to a
     * Number axis.
     */
    public SelectionRegion(Axis<? extends Number> xLabel, Axis<? extends Number> yLabel, AxisType yAxisType) {
        super();
        // Unmanaged, so the chart's layout neither sizes nor positions this region or its group.
        this.setManaged(false);
        selectionArea.setManaged(false);
        selectionArea.setAutoSizeChildren(false);
        selectionArea.setCache(true);
        selectionArea.setCacheHint(CacheHint.SPEED);
        getChildren().add(selectionArea);

        this.xa = (InstantAxis) xLabel;
        this.ya = (Axis<Number>) yLabel;
        this.yType = yAxisType;

        viewsVisible.set(true);
        // Each SelectionView child takes the new visibility value.
        viewsVisible.addListener((observableValue, oldValue, newValue) -> selectionArea.getChildrenUnmodifiable().forEach(node -> {
            if (node instanceof SelectionView sv) {
                System.out.println("setting view to " + newValue);
                if (!newValue && !sv.isActive()) {
                    sv.setVisible(newValue);
                } else
                sv.setVisible(newValue);
            }
        }));


        // Only a real primary press outside pan mode starts drawing; touch-synthesized events and
        // other buttons only take focus. The first update has equal begin and end offsets, a
        // zero-width draft at the press point.
        this.addEventHandler(MouseEvent.MOUSE_PRESSED, (MouseEvent me) -> {
            this.requestFocus();
            if (me.getButton().equals(MouseButton.PRIMARY) && !me.isSynthesized() && !parentWindow.isPanMode()) {
                drawingSelection = true;
                start = sceneToLocal(me.getSceneX(), me.getSceneY());

                long beginOffset = xa.getAbsoluteOffsetForDisplay(start.getX());
                long endOffset = beginOffset;

                Number y = ya.getValueForDisplay(start.getY());

                double minFreq = 0;
                double maxFreq = 0;
                // On an amplitude chart a selection always spans 0 to Nyquist. On a frequency
                // chart both bounds start at the pressed frequency, truncated to a whole number.
                if (getYAxisType() == AxisType.AMPLITUDE) {
                    minFreq = 0;
                    maxFreq = parentWindow.getSelectionManager().getNyquist();
                } else if (getYAxisType() == AxisType.FREQUENCY) {
                    minFreq = y.longValue();
                    maxFreq = y.longValue();
                }
                parentWindow.getSelectionManager().updateActiveSelection(beginOffset, endOffset, minFreq, maxFreq, false);
            }
        });


        this.addEventHandler(MouseEvent.MOUSE_DRAGGED, me -> {
            if (me.getButton().equals(MouseButton.PRIMARY) && drawingSelection && !parentWindow.isPanMode()) {
                Point2D current = sceneToLocal(me.getSceneX(), me.getSceneY());

                // Taking the min and max of the x positions lets the drag go left as well as
                // right.
                long beginOffset = xa.getAbsoluteOffsetForDisplay(Math.min(start.getX(), current.getX()));
                long endOffset = xa.getAbsoluteOffsetForDisplay(Math.max(start.getX(), current.getX()));

                double minFreq = 0D;
                double maxFreq = 0D;
                if (getYAxisType() == AxisType.AMPLITUDE) {
                    minFreq = 0;
                    maxFreq = parentWindow.getSelectionManager().getNyquist();
                } else if (getYAxisType() == AxisType.FREQUENCY) {
                    // Display y grows downward, so the larger pixel y gives the lower frequency.
                    minFreq = ya.getValueForDisplay(Math.max(start.getY(), current.getY())).doubleValue();
                    maxFreq = ya.getValueForDisplay(Math.min(start.getY(), current.getY())).doubleValue();
                }

                parentWindow.getSelectionManager().updateActiveSelection(beginOffset, endOffset, minFreq, maxFreq, false);
                // Consumed so the drag does not also reach handlers further up.
                me.consume();
            }

        });


        // Gives the draft its final bounds and ends drawing. The draft stays uncommitted in the
        // manager until some other call commits it.
        this.addEventHandler(MouseEvent.MOUSE_RELEASED, me -> {
            if (drawingSelection && !me.isSynthesized() && !parentWindow.isPanMode()) {
                Point2D current = sceneToLocal(me.getSceneX(), me.getSceneY());

                long startTime = xa.getAbsoluteOffsetForDisplay(Math.min(start.getX(), current.getX()));
                long endTime = xa.getAbsoluteOffsetForDisplay(Math.max(start.getX(), current.getX()));

                double minFreq = 0D;
                double maxFreq = 0D;
                if (getYAxisType() == AxisType.AMPLITUDE) {
                    minFreq = 0;
                    maxFreq = parentWindow.getSelectionManager().getNyquist();
                } else if (getYAxisType() == AxisType.FREQUENCY) {
                    minFreq = ya.getValueForDisplay(Math.max(start.getY(), current.getY())).doubleValue();
                    maxFreq = ya.getValueForDisplay(Math.min(start.getY(), current.getY())).doubleValue();
                }
                parentWindow.getSelectionManager().updateActiveSelection(startTime, endTime, minFreq, maxFreq, false);
                drawingSelection = false;
                me.consume();
            }
        });

        this.addEventHandler(MouseEvent.MOUSE_ENTERED, me -> {
            isMouseEntered = true;
            // An open-hand cursor shows pan mode while the pointer is over the chart; leaving
            // restores the default.
            if (parentWindow.isPanMode())
                this.getScene().setCursor(Cursor.OPEN_HAND);
        });

        this.addEventHandler(MouseEvent.MOUSE_EXITED, me -> {
            isMouseEntered = false;
            this.getScene().setCursor(Cursor.DEFAULT);
        });
    }

    ///// for selectionListener

    @Override
    public void selectionAdded(EventDefinition newEvent) {
        SelectionView newView = new SelectionView( this, newEvent, false);
        updateView(newView);
    }


    /**
     * Re-places every view from its definition, e.g. after the axes change scale or size.
     */
    public void layoutRegionChildren() {
        selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView sv) {
                updateView(sv);
            }
        });
    }

    /**
     * The x extent comes from the definition's time bounds. On an amplitude chart the rectangle
     * spans the axis from -1 to 1, otherwise its frequency bounds. The top edge is y_end, because
     * the higher value sits at the smaller pixel. Example: a 200 px axis over 0-100 Hz with 20-60
     * Hz gives y_begin 160 and y_end 80, so y is 80 and h is 80.
     */
    private void updateView(SelectionView v) {
        EventDefinition def = v.getDefinition();
        double x_begin = xa.getDisplayPositionForAbsoluteOffset(def.getMinTime());
        double x_end = xa.getDisplayPositionForAbsoluteOffset(def.getMaxTime());

        double y_begin;
        double y_end;
        if (yType.equals(AxisType.AMPLITUDE)) {
            y_begin = ya.getDisplayPosition(-1D);
            y_end = ya.getDisplayPosition(1D);
        } else {
            y_begin = ya.getDisplayPosition(def.getMinFreq());
            y_end = ya.getDisplayPosition(def.getMaxFreq());
        }
        double x = x_begin;
        double y = y_end;
        double w = Math.max(x_begin, x_end) - Math.min(x_begin, x_end);
        double h = Math.max(y_begin, y_end) - Math.min(y_begin, y_end);

        v.setX(x);
        v.setY(y);
        v.setWidth(w);
        v.setHeight(h);
    }
    public void setSignalWindow(ChartDisplayWindow win) {
        this.parentWindow = win;
    }

    @Override
    public void selectionDefinitionChanged(EventDefinition updatedEvent) {
        // The matching view is re-placed and every other view is made inactive; then all views are
        // laid out again.
        selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView sv) {

                if (sv.getDefinition().equals(updatedEvent)) {
                    updateView(sv);
                } else {
                    sv.setInactive();
                }
            }
        });
        layoutRegionChildren();
    }

    @Override
    public void onChanged(Change<? extends EventDefinition> c) {
        // Permutation and update changes are skipped, since they add or remove no definitions.
        while (c.next()) {
        if (!(c.wasPermutated() || c.wasUpdated())) {
            // For each removed definition, the view whose definition equals it is dropped; if
            // several match, the last one found is removed.
            for (EventDefinition toRemove : c.getRemoved()) {
                SelectionView target = null;
//                Todo: use a map to get this faster
                for (Node child :  selectionArea.getChildren()) {
                    if (child instanceof SelectionView sv) {
                        if (sv.getDefinition().equals(toRemove))
                            target = sv;
                    }
                }
                if (target != null)
                    selectionArea.getChildren().remove(target);
            }
            // Each added definition gets a new, inactive view. A commit in the manager is a
            // removal plus an addition, so a committed definition gets a fresh view.
            for (EventDefinition newAdd : c.getAddedSubList()) {
                SelectionView newView = new SelectionView(this, newAdd, false);
                selectionArea.getChildren().add(newView);
            }
        }
        }
        // New views have no position yet, so everything is laid out after the change.
        layoutRegionChildren();
    }
    @Override
    public void selectionActivated(EventDefinition newEvent) {
        // Exactly the views equal to the given definition become active and all others inactive;
        // passing null makes every view inactive.
        selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView sv) {

                if (sv.getDefinition().equals(newEvent)) {
                    sv.setActive();
                } else {
                    sv.setInactive();
                }
            }
        });
    }

    @Override
    public void selectionUpdated(EventDefinition updatedEvent) {
        // Only the views showing this definition are re-placed; their active state is left alone.
        selectionArea.getChildrenUnmodifiable().stream()
                .filter(child -> child instanceof SelectionView)
                .map(child -> (SelectionView) child)
                .filter(sv -> sv.getDefinition().equals(updatedEvent))
                .forEach(this::updateView);
    }

    @Override
    public void selectionCommitted(EventDefinition updatedEvent) {
        // Marks the matching views committed without re-placing them.
        selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView sv) {

                if (sv.getDefinition().equals(updatedEvent)) {
                    sv.setCommitted();
                }

            }
        });
    }

    public Instant getReference() {
        return parentWindow.getSignalReference();
    }

    public AxisType getYAxisType() {
        return yType;
    }

    public InstantAxis getXAxis() {
        return xa;
    }

    public Axis<Number> getYAxis() {
        return ya;
    }

    public boolean isMouseEntered() {
        return isMouseEntered;
    }

    @Override
    public ChartDisplayWindow getParentWindow() {
        return parentWindow;
    }
}
