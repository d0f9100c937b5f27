/*
 * Pairs a float sample buffer with its start and end sample indices.
 */
package edu.nornedor.raven.core.data;

import java.nio.FloatBuffer;

import lombok.Data;

@Data
public class AudioSegment {
    long startSample;
    long endSample;
    FloatBuffer data;

}
