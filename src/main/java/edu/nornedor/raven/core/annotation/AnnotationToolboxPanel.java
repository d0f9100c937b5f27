/*
 * Shows, in the Selection Editor toolbox, the current annotation key-map (one label per entry) and
 * the annotations stored for the active selection's event in the current event table. All display
 * work goes through refresh, which rebuilds both boxes from scratch. It runs on construction, on
 * any change to the key-map dialog's current data, on focus gain, on selection activation, commit
 * and update, and after a key press. The only state kept between calls is the active selection,
 * set by selectionActivated and selectionCommitted.
 */
package edu.nornedor.raven.core.annotation;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.RavenToolboxInterface;
import edu.nornedor.raven.core.view.SelectionListener;
import edu.nornedor.raven.core.view.SignalChartWindow;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * The toolbox of the Selection Editor: the annotation key-map in force and the annotations of the active selection.
 */
public class AnnotationToolboxPanel implements RavenToolboxInterface, SelectionListener {
    private final SignalChartWindow chartWindow;
    private final EventTabPaneController eventTabPaneController;
    private final VBox pane = new VBox(8);
    private final VBox keymapBox = new VBox(4);
    private final VBox annotationBox = new VBox(4);
    private final Label selectionLabel = new Label("No selection");
    /**
     * Last activated or committed selection; while it is null, refresh shows "No selection".
     */
    private EventDefinition activeSelection;

    public AnnotationToolboxPanel(SignalChartWindow chartWindow, GramChart gramChart,
                                  EventTabPaneController eventTabPaneController) {
        this.chartWindow = chartWindow;
        this.eventTabPaneController = eventTabPaneController;
        Label keymapTitle = new Label("Annotation Keymap");
        keymapTitle.setUnderline(true);
        Label selectionTitle = new Label("Active Selection");
        selectionTitle.setUnderline(true);
        pane.setId("annotationToolbox");
        pane.setPadding(new Insets(10));
        pane.getChildren().addAll(keymapTitle, keymapBox, selectionTitle, selectionLabel, annotationBox);
        // The cast picks the invalidation overload of addListener, because a one-argument lambda
        // would otherwise fit both the invalidation and the list-change listener types.
        AnnotationKeymapDialog.getInstance().getCurrentData()
                .addListener((InvalidationListener) o -> refresh()); // the dialog's own list listener reads its change later
        refresh();
    }

    /** Shows the annotations once the key handler has applied the key. */
    public void handleKeyPressed(KeyEvent event) {
        Platform.runLater(this::refresh);
    }

    private void refresh() {
        // setAll replaces every key-map label at once, so entries removed from the dialog
        // disappear; each label reads as key, arrow, column = value.
        keymapBox.getChildren().setAll(AnnotationKeymapDialog.getInstance().getCurrentData().stream()
                .map(d -> new Label(d.getKey() + "  \u2192  " + d.getColumn() + " = " + d.getValue())).toList());
        annotationBox.getChildren().clear();
        EventTableController table = eventTabPaneController.getCurrentTable();
        // Both a selection and a current table are needed; otherwise the annotation box stays
        // empty after the clear above.
        if (activeSelection == null || table == null) {
            selectionLabel.setText("No selection");
            return;
        }
        selectionLabel.setText("Selection " + activeSelection.getIdNum());
        // The first table entry whose definition equals the active selection supplies its
        // annotation map, shown as one label per column. If no entry matches, the box stays empty
        // while the label still names the selection.
        table.getEvents().stream().filter(e -> e.getDefinition().equals(activeSelection)).findFirst()
                .map(EventTableEntry::getAnnotations)
                .ifPresent(m -> m.forEach((col, val) -> annotationBox.getChildren().add(new Label(col + ": " + val))));
    }

    @Override
    public Node getToolboxPane() {
        return pane;
    }

    @Override
    public void gainFocus() {
        refresh();
    }

    @Override
    public void lostFocus() {
    }

    @Override
    public void selectionActivated(EventDefinition definition) {
        activeSelection = definition;
        refresh();
    }

    @Override
    public void selectionUpdated(EventDefinition definition) {
        // The active selection is kept; only the shown values are rebuilt.
        refresh();
    }

    @Override
    public void selectionCommitted(EventDefinition definition) {
        // A committed selection becomes the active one, just as an activated one does.
        selectionActivated(definition);
    }

    @Override
    public void selectionAdded(EventDefinition definition) {
    }

    @Override
    public void selectionDefinitionChanged(EventDefinition definition) {
    }

    @Override
    public ChartDisplayWindow getParentWindow() {
        return chartWindow;
    }
}
