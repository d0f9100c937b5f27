package edu.nornedor.raven.core.utils;

import org.jtransforms.fft.FloatFFT_1D;

public class FftUtils {

    /**
     * Converts length values from offset in place to 10*log10(value/reference), e.g. 100 with
     * reference 1 gives 20 dB. Values of zero or less become negative infinity and are never
     * truncated. The != loop needs length of zero or more.
     */
    public static void convertLinearToDb(float[] quantity, int length, int offset,
                                         double reference, boolean truncate,
                                         float truncateAt, float truncateTo) {
        int q = offset;
        for(int i = 0; i != length; i++) {
            if(quantity[q] <= 0) {
                quantity[q] = Float.NEGATIVE_INFINITY;
            } else {
                quantity[q] = (float) (10 * Math.log10(quantity[q] / reference));
                if(truncate && quantity[q] < truncateAt) {
                    quantity[q] = truncateTo;
                }
            }
            q++;
        }
    }

    /**
     * Squared magnitude spectrum of a real FFT.
     *
     * @param transformer FFT instance for the sample count.
     * @param sampleCount number of samples in the input
     * @param samplingRate sampling rate (unused)
     * @param input samples, overwritten with the transform
     * @param output squared magnitudes
     */
    @Deprecated
    public static void sandboxFFT(FloatFFT_1D transformer, int sampleCount, float samplingRate,
                                  float[] input, float[] output) {
        // realForward packs Re[0] into input[0], Re[N/2] into input[1], then re/im pairs; the j !=
        // sampleCount loop needs an even sampleCount.
        transformer.realForward(input);
        output[0] = input[0] * input[0];   // DC COMPONENT
        for (int i = 1, j = 2; j != sampleCount; i++) {
            float re = input[j++];
            float im = input[j++];
            output[i] = Math.abs(re * re + im * im);
        }
        // Output needs sampleCount/2 + 1 entries.
        output[sampleCount / 2] = input[1] * input[1];   // NYQUIST FREQUENCY
    }


    /**
     * Power Spectral Density: FFT with amplitude normalization.
     * @param transformer FFT instance for the sample count.
     * @param sampleCount number of samples in the input
     * @param samplingRate sampling rate of the input
     * @param input samples, overwritten with the transform
     * @param output power spectral density
     */
    public static void sandboxPSD(FloatFFT_1D transformer, int sampleCount, float samplingRate,
                                  float[] input, float[] output) {
        // The product is 1/N², e.g. N = 1024 gives 1/1048576, independent of samplingRate.
        final float peakCounts = 1f / (samplingRate * sampleCount);
        final float coefficient = peakCounts * (samplingRate / sampleCount);
        transformer.realForward(input);
        // For i = 0 the pair read is (Re[0], Re[N/2]), so output[0] is overwritten below; that
        // line must follow the loop.
        for(int i = 0; i < sampleCount / 2; i++) {
            output[i] = coefficient * (input[2 * i] * input[2 * i]) +
                    coefficient * (input[2 * i + 1] * input[2 * i + 1]);
        }
        output[0] = input[0] * input[0] * coefficient;   // DC COMPONENT
        // Output needs sampleCount/2 + 1 entries.
        output[sampleCount / 2] = input[1] * input[1] * coefficient;   // NYQUIST FREQUENCY
    }

    public static double[][] getBandMeanPowerSpectralDensity(double[][] y, double binWidth, double historyOffset,
                                                        int bar1, int bar2, double[][] bands) {
        double[][] x = getBandSquaredSoundPressure(y, binWidth, historyOffset, bar1, bar2, bands);
        int len = y.length;
        double[] bWidth = new double[bands.length];
        for(int i = 0; i < bands.length; i++) {
            // Band width is column 2 minus column 0, so the result is the mean density per unit of
            // frequency.
            bWidth[i] = bands[i][2] - bands[i][0];
        }
        for(int ch = 0; ch < len; ch++) {
            for(int i = 0; i < x[ch].length; i++) {
                // Column i holds band i + bar1, and bands are 1-based.
                x[ch][i] /= bWidth[i + bar1 - 1];
            }
        }
        return x;
    }

    /**
     * Sums the spectrum bins that fall into each band.
     * @param y spectrum per channel
     * @param binWidth bin width for the y[] variable
     * @param historyOffset Lowest frequency to consider
     * @param bar1 The band number (= row of bands[][]) of the lowest frequency we want to examine
     * @param bar2 The band number (= row of bands[][]) of the highest frequency we want to examine
     * @param bands band limits, column 0 the lower and column 2 the upper edge
     * @return summed values per channel and band
     */
    public static double[][] getBandSquaredSoundPressure(double[][] y,
                                                         double binWidth,
                                                         double historyOffset,
                                                         int bar1,
                                                         int bar2,
                                                         double[][] bands) {
        // Band b reads row b-1 of bands; the result has bar2-bar1+1 columns per channel. Bins are
        // 1-based and clamped to [1, y[0].length]; y must be non-empty.
        int len = y.length;
        int bandLength = bar2 - bar1 + 1;
        double[][] bandSPLSum = new double[len][bandLength];
        double halfBinWidth = binWidth / 2d;
        int yLength = y[0].length;
        // Shifts bin numbers so y[ch][0] lines up with historyOffset, e.g. 25 over a bin width of
        // 10 gives 2.
        int historyOffsetAsBin = (int)Math.floor(historyOffset / binWidth);

        for(int ch = 0; ch < len; ch++) {
            for(int band = bar1; band <= bar2; band++) {
                int bin1 = (int) Math.floor((bands[band - 1][0] / binWidth) + halfBinWidth) + 1
                        - historyOffsetAsBin;
                int bin2 = (int) Math.floor((bands[band - 1][2] / binWidth) + halfBinWidth) + 1
                        - historyOffsetAsBin;
                if(bin2 > yLength) {
                    bin2 = yLength;
                }
                if(bin1 < 1) {
                    bin1 = 1;
                }
                if(bin1 == bin2) {
                    // A band inside one bin takes the part of that bin its width covers.
                    bandSPLSum[ch][band - bar1] = y[ch][bin1 - 1] * ((bands[band - 1][2] - bands[band - 1][0]) / binWidth);
                } else {
                    // partial first and last bins are weighted by their overlap with the band
                    double tempBinWidth = (bin1 - halfBinWidth) * binWidth - bands[band - 1][0];
                    bandSPLSum[ch][band - bar1] = y[ch][bin1 - 1] * tempBinWidth;
                    tempBinWidth = (bands[band - 1][2] - ((bin2 - 1.5d * binWidth) * binWidth));
                    bandSPLSum[ch][band - bar1] += y[ch][bin2 - 1] * tempBinWidth;
                    if ((bin2 - bin1) > 1) {
                        // Adds the whole inner bins bin1+1 to bin2-1, in 1-based numbering,
                        // unweighted.
                        for (int bin = bin1; bin < bin2 - 1; bin++) {
                            bandSPLSum[ch][band - bar1] += y[ch][bin];
                        }
                    }
                }
            }
        }
        return bandSPLSum;
    }

    /**
     * Resizes pixel content.
     * Version with Nearest Neighbor method
     * @param pixels array of values of src
     * @param x0 offset of src grid to read from
     * @param y0 offset of src grid to read from
     * @param w0 actual width in src
     * @param h0 actual height in src
     * @param scan width of src array
     * @param w1 width of dst array
     * @param h1 height of dst array
     * @return resized pixels, w1 * h1 values
     */
    public static int[] resizePixels_NN(int[] pixels, double x0, double y0, double w0, double h0, int scan, int w1, int h1) {
        // Row-major w1*h1 output. Each target pixel takes the source pixel at floor(y)*scan +
        // floor(x); for example w0 = 100 and w1 = 50 read every second column from x0. The caller
        // must keep the window inside pixels.
        int[] temp = new int[w1 * h1];
        double x_ratio = w0 / w1;
        double y_ratio = h0 / h1;
        for (int i = 0; i < h1; i++) {
            for (int j = 0; j < w1; j++) {
                double x_L = Math.floor(j * x_ratio + x0);
                double y_L = Math.floor(i * y_ratio + y0);
                temp[(i * w1) + j] = pixels[(int)((y_L * scan) + x_L)];
            }
        }
        return temp;
    }
}
