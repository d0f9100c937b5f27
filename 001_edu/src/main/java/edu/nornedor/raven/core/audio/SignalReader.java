/*
 * Contract for reading samples per channel into float arrays, and for skipping and closing.
 */
package edu.nornedor.raven.core.audio;

import java.io.IOException;

public interface SignalReader extends AutoCloseable {
	public int readData(int size, int[] channels, float[][] samples, int offset) throws IOException;
	public int skip(int size) throws IOException;
}
