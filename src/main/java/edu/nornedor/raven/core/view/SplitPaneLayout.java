/*
 * Keeps three parallel lists with one entry per view: the view, whether it is shown, and the
 * position of the divider after it. The split pane changes only when applyToParent runs.
 */
package edu.nornedor.raven.core.view;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;

/**
 * A layout of the views of a split pane: which views it holds, which are visible and the
 * divider positions, applied to the split pane on demand.
 */
public class SplitPaneLayout {

    private final SplitPane parent;
    private final List<Node> views = new ArrayList<>();
    private final List<Boolean> visible = new ArrayList<>();
    private final List<Double> positions = new ArrayList<>();

    public SplitPaneLayout(SplitPane parent) {
        this.parent = parent;
        final double[] dividers = parent.getDividerPositions();
        for (int i = 0; i < parent.getItems().size(); i++) {
            views.add(parent.getItems().get(i));
            visible.add(true);
            // A pane with n items has n-1 dividers, so the last view gets 1.0; for example,
            // dividers [0.3, 0.7] over three items give positions 0.3, 0.7 and 1.0.
            positions.add(i < dividers.length ? dividers[i] : 1.0);
        }
    }

    /**
     * Inserts at index in all three lists together, shifting the later views; the pane shows the
     * change only after the next applyToParent.
     */
    public void addView(int index, Node view, double position) {
        views.add(index, view);
        visible.add(index, true);
        positions.add(index, position);
    }

    /**
     * Only records the flag; call applyToParent, or use toggleView, to show the change.
     */
    public void setViewVisibility(int index, boolean isVisible) {
        visible.set(index, isVisible);
    }

    public void toggleView(int index) {
        setViewVisibility(index, !visible.get(index));
        applyToParent();
    }

    /**
     * Hidden views take their positions out with them: views A(0.3), hidden B(0.7) and C(1.0) give
     * items A and C, with divider 0 at 0.3. The dividers are set after setAll.
     */
    public void applyToParent() {
        final List<Node> shown = new ArrayList<>();
        final List<Double> dividers = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            if (visible.get(i)) {
                shown.add(views.get(i));
                dividers.add(positions.get(i));
            }
        }
        parent.getItems().setAll(shown);
        for (int i = 0; i < shown.size() - 1; i++) {
            parent.setDividerPosition(i, dividers.get(i));
        }
    }
}
