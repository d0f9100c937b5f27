package edu.nornedor.raven.core.fft;

/**
 * A fixed-size window of real coefficients. Frequencies are in radians per sample, so the response
 * repeats every 2π and is symmetric around zero. The apply methods multiply element by element
 * over the first getSize entries, so callers must pass arrays at least that long. The norm, the
 * response and the bandwidth depend only on the coefficients.
 */
public interface DataWindow {
    /**
     * Gets the window type.
     * @return The data window type that implements this window.
     */
    DataWindowType getType();

    /**
     * Gets the configuration for the window to be passed to its
     * type in order to generate a similar window.
     * @return An object encapsulating the configuration of the window.
     */
    Object getConfiguration();

    /**
     * Gets the window size.
     * @return The window size.
     */
    int getSize();

    /**
     * Gets the window coefficients.
     * @return An array containing the coefficients of the window.
     */
    float[] getCoefficients();

    /**
     * Gets the sum of the squared coefficients of the window.  A variety of
     * normalizations can be made to this value, such as dividing by the
     * square of the window size.
     * @return The squared norm of the window's coefficients.
     */
    float getNormSquared();

    /**
     * Computes the absolute value of the frequency response of the window
     * function at a specified value.  The result is a value between 0 and
     * the size the window.  Frequencies higher than pi can be used, but
     * will result in a periodically repeating graph of the frequency
     * response.
     * @param frequency The frequency at which to compute the response.
     * @return The absolute value of the frequency response of the window at
     *         the specified frequency.
     */
    double getFrequencyResponseMagnitude(double frequency);

    /**
     * Computes the smallest frequency above zero at which the frequency
     * response of the window drops by 3 dB from its value at DC.
     * @return The smallest frequency above 0 where the frequency response
     *         of the window falls by 3 dB from its value at DC.
     */
    double get3DbBandwidth();

    /**
     * Applies the window to an array of data by multiplying each element
     * by the corresponding coefficients.
     * @param data The data to window.
     */
    void apply(float[] data);

    /**
     * Applies the window to an array of data and places the result in a
     * separate array.
     * @param input The array to window.
     * @param output The array in which to place the result.
     */
    void apply(float[] input, float[] output);
}
