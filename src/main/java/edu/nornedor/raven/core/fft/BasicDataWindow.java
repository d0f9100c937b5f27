package edu.nornedor.raven.core.fft;

/**
 * Holds mSize coefficients that subclass constructors fill in. getNormSquared caches its result,
 * so the coefficients must not change after it is first called.
 */
public class BasicDataWindow implements DataWindow {

    protected DataWindowType mType;

    protected int mSize;

    protected float[] mCoefficients;

    /**
     * -1 marks the norm as not yet computed.
     */
    protected float mNormSquared = -1.0f;

    /**
     * -1 disables the bandwidth approximation.
     */
    protected int m3DbBandwidthApproximationThreshold = -1;

    protected double m3DbBandwidthApproximationConstant;



    /**

     * Constructor.

     * @param type The window type.

     * @param size The window size.

     */

    public BasicDataWindow(DataWindowType type, int size) {

        mType = type;

        mSize = size;

        mCoefficients = new float[size];

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public DataWindowType getType() {

        return mType;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public Object getConfiguration() {

        return mType.getDefaultConfiguration();

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public int getSize() {

        return mSize;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public float[] getCoefficients() {

        // Returns a copy so callers cannot change the coefficients behind the cached norm.
        float[] coefficients = new float[mSize];

        System.arraycopy(mCoefficients, 0, coefficients, 0, mSize);

        return coefficients;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public float getNormSquared() {

        if (mNormSquared == -1.0f) {

            mNormSquared = 0.0f;

            for (int i = 0; i != mSize; ++i) {

                float ci = mCoefficients[i];

                mNormSquared += ci * ci;

            }

        }

        return mNormSquared;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public double getFrequencyResponseMagnitude(double frequency) {

        double realComponent = 0.0;

        double imaginaryComponent = 0.0;

        double cos = Math.cos(frequency);

        double msin = -Math.sin(frequency);

        int minus1 = mCoefficients.length - 1;

        // Horner evaluation of the sum of c[n]·e^(-i·frequency·n), starting from the last
        // coefficient; frequency is in radians per sample. E.g. all-ones coefficients at frequency
        // 0 give the window size.
        for (int i = 0; i <= minus1; ++i) {

            double real = realComponent * cos - imaginaryComponent * msin;

            double imaginary = realComponent * msin + imaginaryComponent * cos;

            realComponent = real + mCoefficients[minus1 - i];

            imaginaryComponent = imaginary;

        }

        return Math.sqrt(realComponent * realComponent

                + imaginaryComponent * imaginaryComponent);

    }



    /**

     * Configures the 3 dB bandwidth approximation.

     * <p>

     * Calculating the 3 dB bandwith requires making hundreds of calls to the

     * {@link #getFrequencyResponseMagnitude(double)} function, which can

     * be slow.  If the window size reaches a certain threshold, a simpler

     * method may be used to approximate the 3 dB bandwidth.  The 3 dB

     * bandwith of a wide class of windows goes asymptotically down at a

     * rate of 1 / N.  So subclasses may choose to call this function to

     * supply a length threshold from which to use the approximation method

     * instead of an exact calculation, as well as the constant C such that the

     * 3 dB bandwidth is approximately C/N as N gets large.

     * @param threshold The window length threshold.

     * @param constant The approximation constant.

     */

    public void configure3DbBandwidthApproximation(int threshold, double constant) {

        m3DbBandwidthApproximationThreshold = threshold;

        m3DbBandwidthApproximationConstant = constant;

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public double get3DbBandwidth() {

        // Used only when a threshold is set and the size has reached it.
        if (m3DbBandwidthApproximationThreshold != -1

                && m3DbBandwidthApproximationThreshold <= mSize)

            return m3DbBandwidthApproximationConstant / mSize;

        double frequencyResponseZero = getFrequencyResponseMagnitude(0.0);

        // Turns the natural log of a magnitude ratio into decibels.
        double scalingFactor = 20.0 / Math.log(10.0);

        // step of a tenth of pi per window sample

        double dFrequency = 0.3141592653589793 / getSize();

        double frequency = dFrequency;

        while (frequency <= Math.PI

                && !(scalingFactor * Math.log(

                        getFrequencyResponseMagnitude(frequency)

                        / frequencyResponseZero) < -3.0))

                frequency += dFrequency;

        // With no -3 dB crossing up to pi, the result is 2π.
        if (frequency > Math.PI)

            return 2.0 * Math.PI;

        double lo = frequency - dFrequency;

        double di = dFrequency;

        // Bisects between the last point above -3 dB and the first below, until halving the step
        // no longer changes lo in double precision.
        while (lo + di != lo) {

            di /= 2.0;

            frequency = lo + di;

            if (scalingFactor * Math.log(

                            getFrequencyResponseMagnitude(frequency)

                            / frequencyResponseZero) > -3.0)

                lo = frequency;

        }

        // Doubled to give the width across both sides of zero.
        return 2.0 * lo;

    }



    /**

     * {@inheritDoc}

     */

    @Override

     public void apply(float[] data) {

        // Touches only the first mSize elements; arrays must be at least that long.
        for (int i = 0; i != mSize; ++i)

            data[i] = data[i] * mCoefficients[i];

    }



    /**

     * {@inheritDoc}

     */

    @Override

    public void apply(float[] input, float[] output) {

        for (int i = 0; i != mSize; ++i)

            output[i] = input[i] * mCoefficients[i];

    }

}
