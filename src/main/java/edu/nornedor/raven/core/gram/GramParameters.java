package edu.nornedor.raven.core.gram;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and provides access to GramChart parameters.
 */
@Getter
@Setter
@EqualsAndHashCode
public class GramParameters implements Serializable, Cloneable {

    /**
     * An array of the DFT sizes offered for gram calculations. These are in powers of 2.
     */
    public static final int[] dftSizes = {4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576};
    /**
     * Max window param for creating Kaiser windows.
     */
    public static final double cMaxBeta = 20.0;

    /**
     * Defaults: the 512 hop is half of the 1024 window, and the DFT size equals the window size.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GramParameters.class);

    // dft size
    private int dftSize = 1024;
    // window size
    private int windowSize = 1024;
    // hop size between windows
    private int hopSize = 512; // Note: 50%
    // Kaiser window parameter
    private double beta = 8.0;
    // Window type
    private Window windowType = Window.HANN;

    public GramParameters() {
    }
    /**
     * Provides a copy of this instance.
     */
    @Override
    public GramParameters clone() {
        try {
            // All fields are primitives or an enum, so the shallow copy shares no mutable state.
            return (GramParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError();
        }
    }

    /**
     * Offers only DFT sizes that can hold the window. For example, a window size of 1000 gives
     * 1024 through 1048576. A window larger than 1048576 gives an empty list.
     */
    public ArrayList<Integer> getDftSizesArrayList() {
        ArrayList<Integer> dftSizesAL = new ArrayList<Integer>();
        for (int i = 0; i < dftSizes.length; i++) {
            if (dftSizes[i] >= this.getWindowSize())
                dftSizesAL.add(dftSizes[i]);
        }
        return dftSizesAL;
    }
    /**
     * Helper to get dftSize/2 + 1.
     *
     * @return dftSize/2 + 1.
     */
    public final Integer getBins() {
        // A real input of N points has N/2 + 1 distinct frequency points, from DC up to Nyquist.
        // For example, 1024 gives 513.
        return (dftSize / 2) + 1; // for unique points
    }


    public String toString() {
        return "[ dft: " + getDftSize() +
                ", win: " + getWindowSize() +
                ", type: " + getWindowType() +
                ", hop: " + getHopSize() +
                ", bins: " + getBins() +
                ", beta: " + getBeta() +" ]";
    }


    /**
     * The window types that the app can create.
     */
    public enum Window {
        HANN ("Hann"),
        HAMMING ("Hamming"),
        KAISER ("Kaiser"),
        RECTANGULAR ("Rectangular"),
        TRIANGULAR ("Triangular"),
        COSINE ("Cosine"),
        BLACKMAN ("Blackman");

        private final String value;

        Window(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

}
