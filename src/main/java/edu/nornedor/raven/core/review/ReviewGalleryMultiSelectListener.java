/*
 * Keeps track of which gallery tiles are selected, driven by selection events from the parent
 * window's selection manager. A single selection highlights one tile and reduces the
 * selected-events map to that event; in multi-select mode each activation toggles an event in or
 * out of the map and marks its tile with the multi-select border. If the activated event is not on
 * the current page, the listener switches pages, falls back to single selection and queues a
 * layout and label refresh. The map is keyed by event id number and reaches ReviewWindow as a
 * fresh list through setSelectedEventList.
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

import javafx.application.Platform;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReviewGalleryMultiSelectListener implements SelectionListener {
    @Getter
    private final ReviewWindow parent;
    /**
     * selectedTile is the tile of the most recently handled event; lastTile keeps the one before
     * it, and lastEvent is the event of the last single selection.
     */
    private GramTile selectedTile;
    private GramTile lastTile;  // Last tile selected
    private EventDefinition lastEvent;
    @Getter
    private final HashMap<Integer, EventDefinition> selectedEvents;

    // Remember the last event definition
    private EventDefinition lastEventDef = null;

    public ReviewGalleryMultiSelectListener(ReviewWindow parent) {
        this.parent = parent;
        selectedEvents = new HashMap<>();
        lastTile = null;
        selectedTile = null;
    }

    @Override
    public void selectionActivated(EventDefinition def) {
        if (def==null) return;
                
        // If it's the same item as last time, then skip
        if (def.equals(lastEventDef)) return;
        
        // Only this method updates lastEventDef, so activating an equal definition twice in a row
        // is handled once.
        lastEventDef = def;
        log.info("Selection activated: " + def.getIdNum());
        handleTileSelection(def, parent.getParentWindow().getSelectionManager().isMultiSelectMode());
        // Keyboard focus goes back to the review pane after each handled activation.
        parent.getPane().requestFocus();
    }

    @Override
    public ChartDisplayWindow getParentWindow() {
        return parent.getParentWindow();
    }

    @Override
    public void selectionUpdated(EventDefinition def) {
        if (null != def) {
            parent.refreshTileLabel(def);
        }
    }

    @Override
    public void selectionDefinitionChanged(EventDefinition def) {

    }

    @Override
    public void selectionAdded(EventDefinition def) {

    }

    @Override
    public void selectionCommitted(EventDefinition def) {

    }

    /**
     * Ignores null definitions and ids of 0 or less. idx is the event's position in the parent's
     * event list (-1 if absent) and is used for both the page check and scrolling.
     */
    void handleTileSelection(EventDefinition def, boolean multiSelect) {
        // Saved before selectedTile is overwritten, so the previous tile can be deselected or
        // turned into a multi-selection member.
        lastTile = selectedTile;
        if (def!=null && def.getIdNum()>0) {
            boolean pageChanged = false;
            int idx=findDefinition(def);
            selectedTile = parent.getGramTileMap().get(def);
            // If we can't find it on this page (or we never found it in the map)
            if (selectedTile == null || !parent.isEventOnCurrentPage(idx)) {
                multiSelect=false; // Disable multi-select on a page switch
                pageChanged=parent.gotoPageWithEvent(idx);
                selectedTile = parent.getGramTileMap().get(def);
            }
            if (selectedTile == null) return;
            if (multiSelect) {
                // Turns an existing single selection into the first member of the multi set.
                // Example: select A, then multi-activate B: A loses its single highlight, is added
                // to the map with the multi border, then B is toggled in, leaving {A, B}.
                if (lastTile!=null && lastTile.isSelected()) {
                    lastTile.setSelected(false);
                    addTileToSelections(
                            lastEvent,lastEvent.getIdNum(),lastTile);
                }
                handleTileMultiSelect(
                        def);
            } else {
                // Multi-select borders are cleared first, then the previous single highlight,
                // before the new tile is selected.
                clearOutMultiSelectTileList();
                if (lastTile!=null) {
                    lastTile.setSelected(false);
                }
                handleSingleTileSelection(
                        def);
            }
            // Scroll if needed
            parent.selectEvent(def, idx);
            
            // Only after a page switch; deferring with runLater lets the new page's tiles settle
            // before layouts and then labels are refreshed.
            if (pageChanged) {
            	Platform.runLater(()-> {
            		// Get charts working
            		parent.refreshTileLayouts();
            		
            		// Get annotations drawn
            		parent.refreshAllTileLabels();
            	});
            }
        }
    }

    private void handleSingleTileSelection(EventDefinition def) {
        lastEvent = def;
        selectedTile.setSelected(true);
        selectedEvents.clear();
        // After this the map holds exactly one entry, and the window gets an unmodifiable snapshot
        // list from stream().toList().
        selectedEvents.put(def.getIdNum(),def);
        parent.setSelectedEventList(selectedEvents.values().stream().toList());
        parent.selectTile(def, selectedTile.getChart());
    }

    private void clearOutMultiSelectTileList() {
        // Events whose tiles are not in the current gram tile map are skipped for clearing, but
        // the map clear below still drops them.
        for (Integer idNum:selectedEvents.keySet()) {
            EventDefinition ed = selectedEvents.get(idNum);
            GramTile t = parent.getGramTileMap().get(ed);
            if (t!=null) {
                t.clearSelection();
            }
        }
        selectedEvents.clear();
        parent.setSelectedEventList(new ArrayList<>());
    }

    private void handleTileMultiSelect(
                                       EventDefinition def) {
        // Membership is toggled by id number: a second multi activation of the same id removes it
        // and resets its border.
        Integer idNum = def.getIdNum();
        GramTile currentTile = parent.getGramTileMap().get(def);
        if (currentTile == null) return;

        // Toggle this tile's membership in the selection map
        if (!selectedEvents.containsKey(idNum)) {
            addTileToSelections(
                    def, idNum, currentTile);
        } else {
            // Remove from selected items
            removeTileFromSelections(idNum, currentTile);
        }
        // Place any updates to the table here...
        parent.setSelectedEventList(selectedEvents.values().stream().toList());
    }

    private void removeTileFromSelections(Integer idNum, GramTile currentTile) {
        selectedEvents.remove(idNum);
        // Removing an entry only resets the border; the tile's own selected flag is not changed
        // here.
        currentTile.getChart().setBorderStyle(BaseChart.SelectBorderStyle.NOT_SELECTED);
    }

    private void addTileToSelections(
            EventDefinition def, Integer idNum, GramTile currentTile) {
        selectedEvents.put(idNum, def);
        currentTile.getChart().setBorderStyle(BaseChart.SelectBorderStyle.MULTI_SELECTED_TILE_BORDER);
    }

    /**
     * Adds every given pair without toggling; an entry with the same id is overwritten, and the
     * window's selected-event list is not pushed from here.
     */
    public void selectTiles(HashMap<EventDefinition, GramTile> tiles) {
        for (EventDefinition definition : tiles.keySet()) {
            GramTile currentTile = tiles.get(definition);
            addTileToSelections(
                    definition,definition.getIdNum(), currentTile);
        }
    }

    /**
     * Flips each given event's membership by id number, setting the border to match.
     */
    public void invertTileSelections(HashMap<EventDefinition, GramTile> tiles) {
        for (EventDefinition definition : tiles.keySet()) {
            if (selectedEvents.containsKey(definition.getIdNum())) {
                removeTileFromSelections(definition.getIdNum(), tiles.get(definition));
            } else {
                addTileToSelections(
                        definition, definition.getIdNum(), tiles.get(definition));
            }
        }
    }

    /**
     * Linear search using equals over the parent's event list; returns the first matching index or
     * -1.
     */
    private int findDefinition(EventDefinition def) {
        List<EventTableEntry> l=parent.getEventList();
        for (int i=0; i<l.size(); i++) {
            if (l.get(i).getDefinition().equals(def)) return i;
        }
        return -1;
    }

    /**
     * Requires both a current tile and an event from a single selection; it reapplies selectTile
     * with that event and the current tile's chart.
     */
    public void refreshCurrentlySelectedTile() {
        if (selectedTile!=null && lastEvent!=null) {
            parent.selectTile(
                    lastEvent, selectedTile.getChart());
        }
    }
}
