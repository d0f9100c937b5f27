package edu.nornedor.raven.core.annotation;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.SelectionManager;
import edu.nornedor.raven.core.review.ReviewGalleryMultiSelectListener;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.KeyEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Applies the annotation key-map ({@link AnnotationKeymapDialog#getCurrentData()}) to the selected events:
 * a key pressed writes the value of each key-map entry of that key into its annotation column.
 * The selected events are those of the Review Gallery's multi-selection if it holds the active selection,
 * else the active selection.
 */
@Slf4j
public class AnnotationKeyHandler {
    private final EventTabPaneController eventTabPaneController;
    private final SelectionManager selectionManager;
    private final ReviewGalleryMultiSelectListener multiSelectListener;

    public AnnotationKeyHandler(EventTabPaneController eventTabPaneController, SelectionManager selectionManager,
                                ReviewGalleryMultiSelectListener multiSelectListener) {
        this.eventTabPaneController = eventTabPaneController;
        this.selectionManager = selectionManager;
        this.multiSelectListener = multiSelectListener;
    }

    public void handleKeyPressed(KeyEvent event) {
        handleKeyPressed(event, eventTabPaneController.getCurrentTable());
    }

    /** Applies the key-map entries of the pressed key to the selected events of the given table. */
    public void handleKeyPressed(KeyEvent event, EventTableController table) {
        if (table == null) return;
        // getText is empty for keys that type no character, such as F1. Those fall back to the key
        // code name, e.g. "F1".
        String key = event.getText() == null || event.getText().isEmpty() ? event.getCode().getName() : event.getText();
        if (applyAnnotationKeyMap(table, key)) event.consume();
    }

    /**
     * Annotates the selected events of the table with each key-map entry of the given key.
     *
     * @return true if the key is mapped
     */
    public boolean applyAnnotationKeyMap(EventTableController table, String key) {
        // Keys match case-insensitively. Entries with no column are ignored, and every remaining
        // entry for the key is applied.
        List<AnnotationKeymapData> entries = AnnotationKeymapDialog.getInstance().getCurrentData().stream()
                .filter(d -> key.equalsIgnoreCase(d.getKey()) && d.getColumn() != null && !d.getColumn().isEmpty())
                .toList();
        // Returning false leaves the key event unconsumed, so other handlers still see it.
        if (entries.isEmpty()) return false;

        // a selection just drawn is committed to the table first
        if (selectionManager.getActiveSelection() != null && !selectionManager.isActiveSelectionCommitted()) {
            // Committing first puts the drawn selection into the table, so it can be matched among
            // the table's events below.
            selectionManager.commitSelection();
        }
        // the Review Gallery's multi-selection when it holds the active selection, else the active selection
        EventDefinition active = selectionManager.getActiveSelection();
        List<EventDefinition> targets = new ArrayList<>(multiSelectListener.getSelectedEvents().values());
        // If the active selection is outside the gallery's multi-selection, only it is annotated.
        // With no active selection, the whole multi-selection is annotated.
        if (active != null && !targets.contains(active)) {
            targets = List.of(active);
        }
        // one edit group, that Edit > Undo takes back at once
        UndoableEditGroup group = new UndoableEditGroup(table.getSelectionModel().getTableView()::refresh);
        for (AnnotationKeymapData entry : entries) {
            // A mapped column missing from the table is created before it is written.
            if (!table.getAnnotationColumns().contains(entry.getColumn())) table.addAnnotation(entry.getColumn());
            for (EventTableEntry e : table.getEvents()) {
                if (targets.contains(e.getDefinition())) {
                    log.info("Annotating event {}: {} = {}", e.getId(), entry.getColumn(), entry.getValue());
                    // Each edit records the current annotation as the old value, so undo restores
                    // it.
                    group.addEdit(new UndoableEdit<>(e.annotationProperty(entry.getColumn()),
                        e.getAnnotations().get(entry.getColumn()), entry.getValue()));
                }
            }
        }
        // The edits are applied through the undo manager; the group's callback refreshes the table
        // view.
        Application.getUndoManager().executeEditGroup(group);
        // The table is marked modified whenever the key is mapped, even if no event matched.
        table.setModified(true);
        return true;
    }
}
