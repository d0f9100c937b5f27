package edu.nornedor.raven.core.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named after their pool ("name-1", "name-2", ...), so that background work
 * never keeps the application from exiting.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public DaemonThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Numbering starts at 1 and is shared by every thread from this factory. The AtomicInteger
        // keeps the numbers unique across callers.
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive, and they are stopped without finishing when it
        // exits.
        thread.setDaemon(true);
        return thread;
    }
}
