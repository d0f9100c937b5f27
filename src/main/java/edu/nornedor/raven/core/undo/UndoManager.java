package edu.nornedor.raven.core.undo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the groups of edits done in the application, so that the last can be undone and redone.
 */
public class UndoManager {

    private final Deque<UndoableEditGroup> undoStack = new ArrayDeque<>();
    private final Deque<UndoableEditGroup> redoStack = new ArrayDeque<>();

    /**
     * Does the edits of the group, and keeps it to be undone.
     */
    public void executeEditGroup(UndoableEditGroup group) {
        // Edits are applied in list order before the group is recorded.
        group.getEdits().forEach(UndoableEdit::redo);
        undoStack.push(group);
        // A new group makes the undone groups obsolete, so they can no longer be redone.
        redoStack.clear();
        group.getController().refresh();
    }

    /**
     * Undoes the last group of edits, last edit first.
     */
    public void undo() {
        // With nothing to undo, nothing changes and no view is refreshed.
        if (!undoStack.isEmpty()) {
            UndoableEditGroup group = undoStack.pop();
            List<UndoableEdit<?, ?>> edits = group.getEdits();
            // Edits are undone in reverse order. When several edits change one property, the first
            // edit's old value is the one left in place.
            for (int i = edits.size() - 1; i >= 0; i--) {
                edits.get(i).undo();
            }
            redoStack.push(group);
            group.getController().refresh();
        }
    }

    /**
     * Does again the last group of edits undone.
     */
    public void redo() {
        if (!redoStack.isEmpty()) {
            UndoableEditGroup group = redoStack.pop();
            group.getEdits().forEach(UndoableEdit::redo);
            undoStack.push(group);
            group.getController().refresh();
        }
    }
}
