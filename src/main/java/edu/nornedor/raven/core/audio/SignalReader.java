/*
 * Closable reader that fills float arrays from a signal, or skips ahead in it.
 */
package edu.nornedor.raven.core.audio;

import java.io.IOException;

public interface SignalReader extends AutoCloseable {
    int readData(int readSize, int[] channelMap, float[][] data, int offset) throws IOException;
    long skip(long skipSize) throws IOException;
}
