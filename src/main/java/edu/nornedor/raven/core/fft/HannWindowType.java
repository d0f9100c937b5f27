package edu.nornedor.raven.core.fft;

/**
 * Only the size-only factory works; the inherited configured variant throws
 * UnsupportedOperationException. Coefficients are 0.5 - 0.5·cos(2πi/N), e.g. size 4 gives 0, 0.5,
 * 1, 0.5.
 */
public class HannWindowType extends BasicDataWindowType {



    /**

     * Constructor.

     */

    public HannWindowType() {

        super("Hann");

    }



    /**

     * {@inheritDoc}

     * <p>

     * The user cannot pass additional configuration for this window type.

     */

    @Override

    public DataWindow createWindow(int size) {

        return new HannWindow(size);

    }





    private class HannWindow extends BasicDataWindow {

        public HannWindow(int size) {

            super(HannWindowType.this, size);

            CosineWindowType.makeCosineWindowCoefficients(

                    size, new double[] { 0.5, -0.5 }, mCoefficients);

            // Computing the 3 dB bandwidth of the Hann window is a

            // rather expensive process, and may take a while if the

            // window size is too big.  Instead, for window sizes

            // of 13 or more, we can approximate it as 9.037/N

            configure3DbBandwidthApproximation(13, 9.037);

        }

    }

}
