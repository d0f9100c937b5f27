package edu.nornedor.raven.core.view;

/**
 * Hands out consecutive id numbers for the selections of an event table.
 */
public class SequenceGenerator {
    /**
     * This is an int, so it wraps past Integer.MAX_VALUE.
     */
    private int next;

    /**
     * @param first the first number handed out
     */
    public SequenceGenerator(int first) {
        this.next = first;
    }

    /**
     * @return the next number of the sequence
     */
    public synchronized int getNext() {
        // This returns the current number, then advances. With first = 1 it yields 1, 2, 3.
        return next++;
    }

    /**
     * Continue the sequence at the given number, e.g. after a table was loaded.
     */
    public synchronized void setNext(int next) {
        // Nothing checks this against numbers already issued, so a lower value repeats them.
        this.next = next;
    }
}
