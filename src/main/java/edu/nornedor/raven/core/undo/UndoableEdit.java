package edu.nornedor.raven.core.undo;

import javafx.beans.value.WritableValue;

/**
 * One change of a property's value, from an old value to a new one, that can be undone and redone.
 *
 * @param <V> the type of the value.
 * @param <P> the type of the property.
 */
public class UndoableEdit<V, P extends WritableValue<V>> {

    private final P property;
    private final V oldValue;
    private final V newValue;

    /**
     * The values are kept as given. Undo and redo set them without reading the property, so other
     * changes made in between are overwritten.
     */
    public UndoableEdit(P property, V oldValue, V newValue) {
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** Sets the new value. */
    public void redo() {
        property.setValue(newValue);
    }

    /** Sets back the old value. */
    public void undo() {
        property.setValue(oldValue);
    }
}
