package edu.nornedor.raven.core.undo;

/**
 * The view (table column, table) whose values an {@link UndoableEditGroup} edits; refreshed after
 * the group is done, undone or redone.
 */
public interface UndoController {

    /**
     * Called once per group after it is executed, undone or redone, not once per edit.
     */
    void refresh();
}
