/*
 * Builds windows whose coefficients are sums of cosines weighted by the configured alpha values;
 * createWindow casts the configuration to double[], and the inner window fills its inherited
 * coefficient array in its constructor.
 */
package edu.nornedor.raven.core.fft;

public class CosineWindowType extends ConfigurableDataWindowType {


    public static void makeCosineWindowCoefficients(int size,

                                                    double[] alpha,

                                                    float[] c) {

        int n = alpha.length;

        double nominalFrequency = 2.0 * Math.PI / size;

        // Coefficient i is the sum over k of alpha[k]·cos(2πki/size); c must hold at least size
        // entries. For example, alpha {0.5, -0.5} with size 4 gives 0, 0.5, 1 and 0.5.
        for (int i = 0; i != size; ++i) {

            double coefficient = 0.0;

            for (int k = 0; k != n; ++k)

                coefficient += alpha[k] * Math.cos(k * nominalFrequency * i);

            c[i] = (float) coefficient;

        }

    }



    /**

     * Constructor.

     */

    public CosineWindowType() {

        super("Cosine");

    }



    /**

     * {@inheritDoc}

     * <p>

     * The configuration provided should be an array of double values with

     * which to create the window coefficients.

     */

    @Override

    public DataWindow createWindow(int size, Object configuration) {

        return new CosineWindow(size, (double[]) configuration);

    }





    private class CosineWindow extends BasicDataWindow {

        public CosineWindow(int size, double[] alpha) {

            super(CosineWindowType.this, size);

            CosineWindowType.makeCosineWindowCoefficients(

                    size, alpha, mCoefficients);

        }

    }

}
