/*
 * Tracks which event tiles are selected in a review window and keeps tile visuals, the id map and
 * the parent's selected-event list in step. An activation arrives at selectionActivated, which
 * asks the top window's selection manager whether multi-select mode is on and passes that to
 * handleTileSelection. Single mode clears earlier picks and marks one tile selected, while multi
 * mode toggles the event in the map and changes its chart border. Both paths end by telling the
 * parent the chosen event and its table row.
 */
package edu.nornedor.raven.core.review;

import edu.nornedor.raven.core.chart.BaseChart;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramTile;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.SelectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReviewSelectionManager implements SelectionListener {
    @Getter
    private final ReviewWindow parent;
    private GramTile selectedTile;
    private GramTile lastTile;
    /**
     * The event from the last single selection, needed when multi mode later carries that tile
     * into the map.
     */
    private EventDefinition lastEvent;
    /**
     * Keyed by event id number, so a second pick of the same id finds the entry and toggles it
     * off.
     */
    private final HashMap<Integer, EventDefinition> selectedEvents;

    public ReviewSelectionManager(ReviewWindow parent) {
        this.parent = parent;
        selectedEvents = new HashMap<>();
        lastTile = null;
        selectedTile = null;
    }

    // <editor-fold defaultstate="collapsed" desc="Selection Action Handionlers">
    @Override
    public void selectionActivated(EventDefinition definition) {
        log.info("Selection activated: {}", definition.getIdNum() + "");
        handleTileSelection(definition, parent.getParentWindow().getSelectionManager().isMultiSelectMode());
        parent.getPane().requestFocus();
    }

    @Override
    public ChartDisplayWindow getParentWindow() {
        return parent.getParentWindow();
    }

    @Override
    public void selectionDefinitionChanged(EventDefinition eventDefinition) {

    }

    @Override
    public void selectionUpdated(EventDefinition eventDefinition) {

    }

    @Override
    public void selectionAdded(EventDefinition eventDefinition) {

    }

    @Override
    public void selectionCommitted(EventDefinition eventDefinition) {

    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Selection Handlers">

    void handleTileSelection(EventDefinition definition, boolean addSelections) {
        // Saved before the lookup, so when the definition has no tile the method returns with
        // selectedTile null and the next call sees no previous tile.
        lastTile = selectedTile;
        int eventRow = findDefinition(definition);
        selectedTile = parent.getGramTileMap().get(definition);
        if (selectedTile == null) {
            return;
        }

        if (addSelections) {
            // A tile still flagged as single-selected loses the flag and joins the map with the
            // multi-select border, so the first extra pick keeps the earlier one.
            if (lastTile != null && lastTile.isSelected()) {
                lastTile.setSelected(false);
                addTileToSelections(lastEvent, lastEvent.getIdNum(), lastTile);
            }
            handleTileMultiSelect(definition);
        } else {
            clearOutMultiSelectTileList();

            if (lastTile != null) {
                lastTile.setSelected(false);
            }

            handleSingleTileSelection(definition);
        }

        // The row is -1 when the event is not in the parent's list, and it is passed on unchanged.
        parent.selectEvent(definition, eventRow);
    }

    private void handleSingleTileSelection(EventDefinition lastEvent) {
        this.lastEvent = lastEvent;
        selectedTile.setSelected(true);
        selectedEvents.clear();
        selectedEvents.put(lastEvent.getIdNum(), lastEvent);
        // Stream.toList returns an unmodifiable copy, so later map changes don't reach the list
        // the parent holds.
        parent.setSelectedEventList(selectedEvents.values().stream().toList());
        parent.selectTile(lastEvent, selectedTile.getChart());
    }

    private void clearOutMultiSelectTileList() {
        // Each stored event's tile is looked up again; events without a mapped tile are skipped
        // but still dropped when the map is cleared.
        for (Integer id : selectedEvents.keySet()) {
            EventDefinition ed = selectedEvents.get(id);
            GramTile t = parent.getGramTileMap().get(ed);
            if (t != null) {
                t.clearSelection();
            }
        }

        selectedEvents.clear();
        parent.setSelectedEventList(new ArrayList<>());
    }

    private void handleTileMultiSelect(EventDefinition definition) {
        Integer idNum = definition.getIdNum();
        GramTile t = parent.getGramTileMap().get(definition);

        if (t == null) {
            return;
        }

        // Toggle by id: with {3} selected, picking 5 gives {3, 5}, and picking 3 again gives {5}.
        boolean added = !selectedEvents.containsKey(idNum);
        if (added) {
            addTileToSelections(definition, idNum, t);
        } else {
            removeTileFromSelections(idNum, t);
        }

        parent.setSelectedEventList(selectedEvents.values().stream().toList());
    }

    private void removeTileFromSelections(Integer idNum, GramTile t) {
        selectedEvents.remove(idNum);
        t.getChart().setBorderStyle(BaseChart.SelectBorderStyle.NOT_SELECTED);
    }

    private void addTileToSelections(EventDefinition definition, Integer idNum, GramTile t) {
        selectedEvents.put(idNum, definition);
        t.getChart().setBorderStyle(BaseChart.SelectBorderStyle.MULTI_SELECTED_TILE_BORDER);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Helper Methods">

    private int findDefinition(EventDefinition definition) {
        List<EventTableEntry> eventList = parent.getEventList();

        // Linear search with equals; the first matching row index is returned.
        for (int i = 0; i < eventList.size(); i++) {
            EventTableEntry entry = eventList.get(i);
            if (entry.getDefinition().equals(definition)) {
                return i;
            }
        }

        return -1;
    }
    // </editor-fold>
}
