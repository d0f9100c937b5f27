/*
 * Keeps one SelectionView per event definition and sizes each view as a rectangle in axis
 * coordinates. As a list listener, onChanged removes the view matching each removed definition and
 * creates a view for each added one, then lays out all views. As an active-selection listener, it
 * marks the view whose definition equals the given one as active and all others as committed.
 * updateView converts a definition's time range to pixels on the x axis, and either its frequency
 * range or a fixed -1 to 1 band to pixels on the y axis. The viewsVisible property shows or hides
 * every view, and setSignalWindow supplies the handler used by getReference.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.view.ActiveSelectionListener;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.time.Instant;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.layout.Region;

public class SelectionRegion extends Region implements ActiveSelectionListener,
        ListChangeListener<EventDefinition> {
    /**
     * AMPLITUDE gives every view the full -1 to 1 vertical span; FREQUENCY uses each definition's
     * minimum and maximum frequency.
     */
    public enum AxisType {
        AMPLITUDE, FREQUENCY
    }
    private AxisType yType;
    /**
     * Layout requests from child views are dropped, so adding or resizing a view triggers no
     * layout pass. Positions change only when layoutRegionChildren or updateView runs.
     */
    private final Group selectionArea = new Group() {
        @Override
        public void requestLayout() {
            // squelch layout requests from children.
        }
    };
    /**
     * Both axes are stored through an unchecked cast in the constructor, and getDisplayPosition is
     * called on them with the definition's time and frequency values.
     */
    private Axis<Number> xa;
    private Axis<Number> ya;
    private SelectionDisplayHandler parentWindow;
    private final BooleanProperty viewsVisible = new SimpleBooleanProperty();

    public final boolean getViewsVisible(){
        return this.viewsVisible.get();
    }

    public final void setViewsVisible(boolean state){
        this.viewsVisible.set(state);
    }

    public final BooleanProperty getViewsVisibleProperty(){
        return viewsVisible;
    }

    /**
     * Positions selections
     */
    public void layoutRegionChildren() {
        // Children that are not SelectionView instances are skipped.
        selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView selectionView) {
                updateView(selectionView);
            }
        });
    }

    private void updateView(SelectionView view) {
        EventDefinition selection = view.getDefinition();
        double xStart = xa.getDisplayPosition(selection.getMinTime());
        double xEnd = xa.getDisplayPosition(selection.getMaxTime());
        double yStart;
        double yEnd;
        if (yType.equals(AxisType.AMPLITUDE)) {
            yStart = ya.getDisplayPosition(-1.0);
            yEnd = ya.getDisplayPosition(1.0);
        } else {
            yStart = ya.getDisplayPosition(selection.getMinFreq());
            yEnd = ya.getDisplayPosition(selection.getMaxFreq());
        }

        // Set X and Y positions
        view.setX(xStart);
        // Screen y grows downward, so the higher value (max frequency, or 1.0) maps to the smaller
        // pixel y and gives the top edge.
        view.setY(yEnd);

        // Set the width and height to match the division.
        view.setWidth(Math.max(xStart, xEnd) - Math.min(xStart, xEnd));
        view.setHeight(Math.max(yStart, yEnd) - Math.min(yStart, yEnd));
    }

    public SelectionRegion(Axis<?> xAxis, Axis<?> yAxis, AxisType yType) {
        // Unmanaged, so the parent's layout neither sizes nor positions the region;
        // SelectionCanvasChart calls resizeRelocate on it explicitly.
        setManaged(false);
        selectionArea.setManaged(false);
        selectionArea.setAutoSizeChildren(false);
        selectionArea.setCache(true);
        selectionArea.setCacheHint(CacheHint.SPEED);

        getChildren().add(selectionArea);

        xa = (Axis<Number>) xAxis;
        ya = (Axis<Number>) yAxis;
        this.yType = yType;

        viewsVisible.set(true);
        // Every SelectionView child takes the new visibility value, whether it is active or not.
        viewsVisible.addListener((observable, oldVal, newVal) -> {

            this.selectionArea.getChildrenUnmodifiable().forEach((child) -> {
                if (child instanceof SelectionView view) {
                    System.out.println("setting view to " + newVal);
                    if (!newVal && !view.isActive()) {
                        view.setVisible(newVal);
                    } else {
                        view.setVisible(newVal);
                    }
                }
            });
        });
    }

    public void setSignalWindow(SelectionDisplayHandler signalWindow) {
        this.parentWindow = signalWindow;
    }

    @Override
    public void selectionDefinitionChanged(EventDefinition selection) {
        this.selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView view) {
                // Matches views by equals on the definition. The matching view is repositioned at
                // once, and then all views are laid out again after the loop.
                if (view.getDefinition().equals(selection)) {
                    view.setActive();
                    updateView((SelectionView) child);
                } else {
                    view.setCommitted();
                }
            }
        });
        layoutRegionChildren();
    }

    @Override
    public void onChanged(Change<? extends EventDefinition> change) {
        // Permutations and in-place updates leave the set of definitions unchanged, so only
        // removals and additions touch the views.
        while (change.next()) {
        if (!change.wasPermutated() && !change.wasUpdated()) {
            for (EventDefinition removedSel : change.getRemoved()) {
                // If several views equal the removed definition, the last one found is removed;
                // only one view is removed per removed entry.
                SelectionView viewToRemove = null;
                for (Node child : this.selectionArea.getChildren()) {
                    if (child instanceof SelectionView view) {
                        if (view.getDefinition().equals(removedSel)) {
                            viewToRemove = view;
                        }
                    }
                }

                if (viewToRemove != null) {
                    this.selectionArea.getChildren().remove(viewToRemove);
                }
            }

            for (EventDefinition addedSel : change.getAddedSubList()) {
                // New views are appended without geometry. The layoutRegionChildren call after all
                // change batches positions them.
                final SelectionView node = new SelectionView(this, addedSel, false);
                this.selectionArea.getChildren().add(node);
            }
        }
        }

        // Runs once after all batches of the change have been processed.
        layoutRegionChildren();
    }

    @Override
    public void selectionActivated(EventDefinition selection) {
        this.selectionArea.getChildrenUnmodifiable().forEach(child -> {
            if (child instanceof SelectionView view) {
                if (view.getDefinition().equals(selection)) {
                    view.setActive();
                } else {
                    view.setCommitted();
                }
            }
        });
    }

    /**
     * Requires setSignalWindow to have been called first; until then parentWindow is null.
     */
    public Instant getReference() {
        return parentWindow.getReference();
    }

    @Override
    public SelectionDisplayHandler getParentWindow() {
        return this.parentWindow;
    }

    public AxisType getYAxisType() {
        return yType;
    }

    public Axis<Number> getXAxis() {
        return xa;
    }
    public Axis<Number> getYAxis() {
        return ya;
    }

}
