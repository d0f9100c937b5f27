/*
 * Shows one "name: value" label for each chosen annotation name of the current event, stacked in a
 * half-transparent box over a chart. setCurrentEvent stores the event and rebuilds the box at
 * once. setLabelVisible only changes the shared set of chosen names, so the labels change on the
 * next rebuildOverlay or refreshOverlay. A rebuild finds the event's row in the controller's table
 * by comparing each row's definition with the current event, then reads the chosen names from that
 * row's annotations in the set's order.
 */
package edu.nornedor.raven.core.chart.overlay;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.table.EventTableEntry;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import lombok.Setter;

/**
 * Shows the values of the chosen annotation columns of the current event over the chart (or tile) it is placed in.
 */
public class AnnotationDataOverlay extends ChartOverlay {
    @Setter private EventTableController eventTableController;
    private EventDefinition currentEvent;
    /**
     * Keeps names in the order they were first made visible, which is the order of the labels;
     * adding a name that is already there keeps its place.
     */
    private final Set<String> visibleLabels = new LinkedHashSet<>();

    public AnnotationDataOverlay() {
        setId("annotationDataOverlay");
        // Lets clicks and drags pass through to the chart underneath.
        setMouseTransparent(true);
        // Holding the maximum at the preferred size stops a StackPane from stretching the box over
        // the whole chart, so the alignment can place it in a corner.
        setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setPadding(new Insets(3));
        setStyle("-fx-background-color: rgba(255,255,255,0.75);");
    }

    /** Moves the overlay into the stack pane holding the given region, at the given position. */
    public void setPositionWithin(Pos pos, Region owner) {
        // Does nothing when there is no owner or the owner's parent is not a StackPane.
        if (owner == null || !(owner.getParent() instanceof StackPane stack)) return;
        if (getParent() != stack) {
            // A node can have only one parent, so the overlay leaves its old pane before it joins
            // the new stack.
            if (getParent() instanceof Pane old) old.getChildren().remove(this);
            stack.getChildren().add(this);
        }
        StackPane.setAlignment(this, pos);
    }

    public void setCurrentEvent(EventDefinition def) {
        currentEvent = def;
        rebuildOverlay();
    }

    public void setLabelVisible(String labelName, boolean visible) {
        // The labels shown do not change until the next rebuild.
        if (visible) visibleLabels.add(labelName);
        else visibleLabels.remove(labelName);
    }

    public void rebuildOverlay() {
        // The box is cleared first, so with no controller, no event or no matching row it is left
        // empty.
        getChildren().clear();
        if (eventTableController == null || currentEvent == null) return;
        EventTableEntry entry = eventTableController.getEvents().stream()
                .filter(e -> e.getDefinition().equals(currentEvent)).findFirst().orElse(null);
        if (entry == null) return;
        for (String name : visibleLabels) {
            String value = entry.getAnnotations().get(name);
            // An annotation the row lacks still gets a label, such as "Species: " with nothing
            // after it.
            getChildren().add(new Label(name + ": " + (value == null ? "" : value)));
        }
    }

    @Override
    public void refreshOverlay() {
        rebuildOverlay();
    }
}
