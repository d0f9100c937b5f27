/*
 * Lombok-generated data holder for an audio file's format, with matches telling whether two files
 * share a compatible format.
 */
package edu.nornedor.raven.core.audio;

import java.time.Duration;

import lombok.Data;

@Data
public class RavenAudioFileFormat {
    protected long sampleLength;
    protected int numChannels;
    protected String type;
    protected String encoding;
    protected float sampleRate;
    protected int sampleSizeInBits;
    protected Duration duration;

    /**
     * Compares type, encoding, channel count, sample rate and sample size; length and duration are
     * ignored, so files of different lengths still match.
     */
    public boolean matches(RavenAudioFileFormat other){
        if (other == this) return true;
        if (!getType().equals(other.getType())) return false;
        if (!getEncoding().equals(other.getEncoding())) return false;
        if (numChannels != other.getNumChannels()) return false;
        if (Float.compare(sampleRate,other.getSampleRate()) != 0) return false;
        if (sampleSizeInBits != other.getSampleSizeInBits()) return false;
        return true;
    }
}
