/*
 * Gathers undoable edits, in the order they are added, under one UndoController; getEdits returns
 * the live list itself, not a copy.
 */
package edu.nornedor.raven.core.undo;

import java.util.ArrayList;
import java.util.List;

public class UndoableEditGroup {
    private final List<UndoableEdit<?, ?>> edits = new ArrayList<>();
    private UndoController controller;

    public UndoableEditGroup(UndoController controller) {
        this.controller = controller;
    }

    public UndoableEditGroup(UndoController controller, UndoableEdit<?, ?> edit) {
        // Delegates first so the controller is set before the initial edit is appended.
        this(controller);
        addEdit(edit);
    }

    public void addEdit(UndoableEdit<?,?> edit) { edits.add(edit); }

    public List<UndoableEdit<?,?>> getEdits() { return edits; }

    public UndoController getController() { return controller; }

}
