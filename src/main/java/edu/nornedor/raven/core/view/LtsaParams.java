/*
 * Holds the settings for computing a long-term spectral average; Lombok @Data supplies accessors,
 * equality and toString, and clone returns a copy with its own channel map array.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.gram.GramParameters;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Arrays;

import lombok.Data;

@Data
public class LtsaParams implements Serializable, Cloneable {

    private int timeResolution = 60;
    private int frequencyResolution = 10;
    private boolean hybridMilliDecades = false;
    private int dftSize = 1024;
    private int windowSize = 1024;
    private int numAverages = 1;
    /**
     * Being transient, the output path is left out of Java serialization.
     */
    private transient Path outputFile;
    private int[] channelMap = { 1 };
    private final GramParameters.Window window = GramParameters.Window.HANN;
    /**
     * Computed once from the default DFT size, giving 1024 / 2 + 1 = 513; a later setDftSize does
     * not change it, so bins must be set on its own.
     */
    private int bins = (dftSize / 2) + 1;

    @Override
    public LtsaParams clone() {
        new LtsaParams();
        final LtsaParams clone;
        try {
            clone = (LtsaParams) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        clone.setTimeResolution(this.timeResolution);
        clone.setFrequencyResolution(this.frequencyResolution);
        clone.setHybridMilliDecades(this.hybridMilliDecades);
        clone.setBins(this.bins);
        clone.setNumAverages(this.numAverages);
        clone.setDftSize(this.dftSize);
        clone.setWindowSize(this.windowSize);
        // The array is copied so the two objects' channel maps change independently, and going
        // through the setter reruns the sum check.
        clone.setChannelMap(this.channelMap.clone());
        clone.setOutputFile(this.outputFile);
        return clone;
    }

    public int getHopSize() {
        return this.dftSize;
    }

    public void setChannelMap(int[] channelMap) {
        // The entries must sum to exactly 1, so {0, 1} passes while {1, 1} or {0, 0} throws.
        if (Arrays.stream(channelMap)
            .sum() != 1) {
            throw new IllegalArgumentException("Channel map must have exactly one channel active.");
        }
        this.channelMap = channelMap;
    }
}
