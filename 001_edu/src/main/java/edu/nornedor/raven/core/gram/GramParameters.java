package edu.nornedor.raven.core.gram;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the data needed to construct a spectrogram from audio data. This
 * is the set of parameters few which would ever be changed independent of
 * one another.
 *
 */

@Data
public class GramParameters implements Serializable, Cloneable {

    public static final double cMaxBeta = 20.0d;

    /**
     * Powers of two from 2^2 to 2^20. These are the only DFT sizes getDftSizesArrayList offers.
     */
    public static final int[] dftSizes = {4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576};

    private static final Logger sLog = LoggerFactory.getLogger(GramParameters.class);

    @Override
    public GramParameters clone() {
        try {
            // A shallow copy is enough because every instance field is a primitive or an enum
            // constant.
            return (GramParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(); // can't happen
        }
    }

    /** Creates a list of possible DFT sizes for a given window size
     * DFT must be >= window size, and a power of 2
     *
     * @return An arraylist of possible DFT sizes.
     */
    public ArrayList<Integer> getDftSizesArrayList() {

        // The list is empty when windowSize is larger than 1048576.
        ArrayList<Integer> outputArray = new ArrayList<>();

        // iterate through array
        for(int i = 0; i < dftSizes.length; i++) {
            // if DFT size is at least the window size, add it to the array
            if(dftSizes[i] >= this.getWindowSize()) {
                outputArray.add(dftSizes[i]);
            }
        }

        return outputArray;
    }

    /**
     * Get the number of bins in the final gram. The bins represent the number
     * values in the frequency domain.
     *
     * @return The number of bins which is the net length of the gram frequency
     * domain.
     */
    public final Integer getBins() {
        // A real input yields DC through Nyquist. For example, dftSize 1024 gives 1024 / 2 + 1 =
        // 513 bins.
        return this.dftSize / 2 + 1;
    }

    /**
     * Override of toString method
     *
     * @return GramParameters object converted to string
     */
    @Override
    public String toString() {
        // This replaces the toString that Lombok @Data would generate.
        return "[ dft: " + this.getDftSize() +
                ", win: " + this.getWindowSize() +
                ", type: " + this.getWindowType() +
                ", hop: " + this.getHopSize() +
                ", bins: " + this.getBins() +
                ", beta: " + this.getBeta() + " ]";
    }

    /**
     * toString returns the display text, such as "Hann", while valueOf still needs the constant
     * name HANN.
     */
    public enum Window {
        HANN("Hann"),
        HAMMING("Hamming"),
        KAISER("Kaiser"),
        RECTANGULAR("Rectangular"),
        TRIANGULAR("Triangular"),
        COSINE("Cosine"),
        BLACKMAN("Blackman");

        private final String value;

        private Window(String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
    /**
     * The size of the Discrete Fourier Transform. The parameter must be
     * a power of 2.
     */
    private int dftSize;

    /**
     * The size of the window in sample count.
     */
    private int windowSize;

    /**
     * The sampling period or time step between successive transforms in
     * samples.
     */
    private int hopSize;

    /**
     * The beta parameter for Kaiser-Bessel window function
     */
    private double beta;

    private Window windowType;

    {
        // The defaults are a 1024-point DFT, an equal-length window, a hop of 512 (50% overlap)
        // and Hann. Beta only matters for Kaiser.
        dftSize = 1024;
        windowSize = 1024;
        hopSize = 512;
        beta = 8.0;
        windowType = Window.HANN;
    }
}
