package edu.nornedor.raven.core.controls;

/**
 * Decides whether a value entered in an editable table cell is taken. The process applies the
 * value to the row's data when it accepts it.
 *
 * @param <T> type of the cell's value
 */
@FunctionalInterface
public interface CommitProcess<T> {

    /**
     * @param value the value entered in the cell
     * @return true if the value was accepted and the edit is committed, false to refuse it
     */
    boolean commit(T value);
}
