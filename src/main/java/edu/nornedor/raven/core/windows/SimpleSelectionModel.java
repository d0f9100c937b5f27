/*
 * Keeps one selected item from an observable list, publishes it as a read-only property and calls
 * the subclass hook onSelected on each selection. Selection starts at the first item when the list
 * is not empty, and selectNext steps through the list, wrapping to the start.
 */
package edu.nornedor.raven.core.windows;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;

public abstract class SimpleSelectionModel<T> {
    private final ObservableList<T> items;
    private ReadOnlyObjectWrapper<T> selectedItem = new ReadOnlyObjectWrapper<>(null);

    public SimpleSelectionModel(ObservableList<T> items) {
        this.items = items;
        // An empty list leaves the selection null.
        if (getItemCount() > 0) setselectedItem(items.get(0));
    }

    public final T getselectedItem() { return selectedItem.getValue(); }
    /**
     * onSelected runs even when the same item is chosen again.
     */
    private final void setselectedItem(T item) { selectedItem.set(item); onSelected(item); }
    protected abstract void onSelected(T item);

    public final ReadOnlyObjectProperty<T> selectedItemProperty() { return selectedItem.getReadOnlyProperty(); }

    /**
     * An item that is not in the list is ignored, and the selection is left as it was.
     */
    public void select(T item) { if (items.contains(item)) setselectedItem(item); }

    public final int getItemCount() { return items.size(); }

    public final void selectNext() {
        if (getItemCount() == 0) return;
        // With three items and index 2 selected, the selection wraps to index 0. If the selected
        // item is no longer in the list, indexOf returns -1 and the first item is chosen.
        int indexOf = items.indexOf(getselectedItem());
        if (indexOf >= 0 && indexOf < getItemCount() - 1) setselectedItem(items.get(indexOf + 1));
        else setselectedItem(items.get(0));
    }
}
