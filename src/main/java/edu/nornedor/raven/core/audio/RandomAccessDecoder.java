package edu.nornedor.raven.core.audio;

import java.io.IOException;

/*
 * In the java Sound API, there is an AudioInputStream class which is sequential only.
 * This means that a lot of seeking back and forth re-opens the stream which is
 * inefficient and slow. This RandomAccessDecoder interface is meant to do
 * this more efficiently. The decoding can still be done using SoX or really anything,
 * but that is hidden behind this interface.
 * 
 * The idea is to create one of these decoders, then ask for samples by sample number.
 * Seek will automatically take place efficiently underneath the interface. The
 * samples are output as float arrays, and the conversion to float is already done (or,
 * if the file really is float, then nothing is done at all).
 * 
 * This interface makes no restrictions on the number of channels and is not fixed
 * on any particular bit depth or sample type
 */
public interface RandomAccessDecoder extends AutoCloseable {
	/**
	 * Callers ask by sample number in any order; any seeking this needs happens inside the
	 * implementation.
	 */
	public int decodeRandom(int startSample, int size, int[] channels, float[][] samples, int offset) 
			throws IOException;

	/**
	 * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs no
	 * catch for closing.
	 */
	public void close();
}
