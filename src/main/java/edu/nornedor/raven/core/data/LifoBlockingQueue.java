package edu.nornedor.raven.core.data;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded blocking queue that hands out the most recently added element first, so that a
 * thread pool works on the newest request (e.g. the part of the signal on screen now) before
 * older ones.
 *
 * @param <E> the element type
 */
public class LifoBlockingQueue<E> extends LinkedBlockingDeque<E> {

    /**
     * Offers, puts and adds fail or block at capacity, as in LinkedBlockingDeque.
     */
    public LifoBlockingQueue(int capacity) {
        super(capacity);
    }

    /**
     * Inserting at the head while take and poll also read the head makes the newest element come
     * out first.
     */
    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        putFirst(e);
    }

    /**
     * Throws IllegalStateException when full, as addFirst does.
     */
    @Override
    public boolean add(E e) {
        addFirst(e);
        return true;
    }
}
