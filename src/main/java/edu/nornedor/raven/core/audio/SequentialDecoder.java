package edu.nornedor.raven.core.audio;

import java.io.IOException;

/*
 * A decoder that reads samples sequentially from a stream, optionally skipping
 * ahead. The decoding can still be done using SoX or really anything,
 * but that is hidden behind this interface.
 * 
 * The samples are output as float arrays, and the conversion to float is already done (or,
 * if the file really is float, then nothing is done at all).
 * 
 * This interface makes no restrictions on the number of channels and is not fixed
 * on any particular bit depth or sample type
 */
public interface SequentialDecoder extends AutoCloseable {
	public int decodeSequential(int size, int[] channels, float[][] samples, int offset) 
			throws IOException;
	
	/**
	 * Moves forward without producing samples; a sequential decoder cannot go back.
	 */
	public int skip(int size) throws IOException;
	
	/**
	 * Throws no checked exception, unlike AutoCloseable.close.
	 */
	public void close();
}
