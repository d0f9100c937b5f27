package edu.nornedor.raven.core.utils;

import javafx.collections.ObservableFloatArray;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Gather all properties and utilities relevant in an FFT context.
 */
public class FftUtils {

    /**
     * In-place sample conversion. Convert an array of amplitude values
     * to decibels, 10 * log10(sample / reference).
     * Values less than or equal to 0.0 are converted to negative infinity.
     * The starting index and size are given to facilitate conversion of
     * sub-ranges of the array.
     *
     * @param samples array of samples to convert in-place
     * @param size the number of samples to process
     * @param start the starting index
     * @param reference reference intensity for the conversion
     * @param isHardLimit true if using a hard threshold when below ground
     * @param limit dB values below this limit are replaced
     * @param threshold the replacement value in dB for values below the limit
     */
    public static void convertLinearToDb(
            float[] samples,
            int size,
            int start,
            double reference,
            boolean isHardLimit,
            float limit,
            float threshold) {
        // Converts samples[start] through samples[start + size - 1] in place. The loop stops only
        // when j equals size, so size must not be negative.
        int index = start;
        for (int j = 0; j != size; j++) {
            if (samples[index] <= 0.0f) {
                samples[index] = Float.NEGATIVE_INFINITY;
            } else {
                // Power decibels: a sample of 100 with reference 1 gives 20 dB.
                samples[index] = (float) (10.0 * Math.log10(samples[index] / reference));
                // The limit is applied only to positive samples. Zero and negative samples stay at
                // negative infinity even with a hard limit.
                if ((isHardLimit) && (samples[index] < limit)) {
                    samples[index] = threshold;
                }
            }
            ++index;
        }
    }

    /**
     * Convert an amplitude value to decibels, 10 * log10(sample / reference).
     * Values less than or equal to 0.0 are converted to negative infinity.
     *
     * @param sample sample to convert
     * @param reference reference intensity for the conversion
     *
     * @return the dB value
     */
    public static float convertLinearToDb(final float sample, final double reference) {
        if (sample <= 0.0f) {
            return Float.NEGATIVE_INFINITY;
        } else {
            return (float) (10.0 * Math.log10(sample / reference));
        }
    }

    /**
     * In-place sample conversion. Convert an array of dB values
     * to amplitudes, 10^((sample / reference) / 10).
     * Values equal to {@link Float#NEGATIVE_INFINITY} are set as zero.
     *
     * @param samples array of samples to convert in-place
     * @param size the number of samples to process
     * @param start the starting index
     * @param reference reference intensity for the conversion
     */
    public static void convertDbToLinear(float[] samples, int size, int start, double reference) {
        int index = start;
        for (int j = 0; j != size; j++) {
            // Only exact negative infinity maps to zero. Every other value, NaN included, goes
            // through pow.
            if (samples[index] == Float.NEGATIVE_INFINITY) {
                samples[index] = 0.0f;
            } else {
                 // The reference divides the dB value, not the amplitude. This is therefore the
                 // inverse of convertLinearToDb only when reference is 1. With reference 1, 20 dB
                 // gives 100.
                 samples[index] = (float) Math.pow(10.0, (samples[index] / reference) / 10.0);
            }
            ++index;
        }
    }

    /**
     * Conversion. Convert a dB value
     * to an amplitude, 10^((sample / reference) / 10).
     * Values equal to {@link Float#NEGATIVE_INFINITY} are set as zero.
     *
     * @param sample sample to convert
     * @param reference reference intensity for the conversion
     * @return the linear value
     */
    public static float convertDbToLinear(float sample, double reference) {
        if (sample == Float.NEGATIVE_INFINITY ) {
            return 0.0f;
        } else {
            return (float) Math.pow(10.0, (sample / reference) / 10.0);
        }
    }

    /**
     * Run the Java-based FFT routine and compute the unscaled power spectrum.
     * This is for the Sandbox application.
     *
     * @param fft an instance of the fft
     * @param fftLen the size of the FFT
     * @param sampleRate sample rate in Hz
     * @param fftResult a scratch space of size fftLen
     * @param spectrum the spectrum
     */
    public static void sandboxFFT(FloatFFT_1D fft, int fftLen, float sampleRate, float[] fftResult,
                          float[] spectrum) {
        // JTransforms realForward packs the result in place. For even n, a[0] is Re[0], a[1] is
        // Re[n/2], and a[2k], a[2k+1] are Re[k], Im[k] for 0 < k < n/2.
        fft.realForward(fftResult);

        // Compute the power spectrum
        spectrum[0] = fftResult[0] * fftResult[0];

        // Reads pairs from index 2 and fills spectrum[1] through spectrum[fftLen/2 - 1]. reInd
        // steps by 2, so fftLen must be even for the loop to end.
        for (int reOut = 1, reInd = 2; reInd != fftLen; ) {
            float re = fftResult[reInd++];
            float im = fftResult[reInd++];
            float r2 = re * re + im * im;
            spectrum[reOut++] = Math.abs(r2);
        }

        // The Nyquist bin comes from the packed slot a[1], so spectrum needs fftLen/2 + 1 entries.
        // For example, fftLen 8 fills spectrum[0] through spectrum[4].
        spectrum[fftLen / 2] = fftResult[1] * fftResult[1];
    }

    /**
     * Power spectrum estimation.
     * Compute the PSD by calling the FFT and scaling each squared
     * magnitude by 1 / (sampleRate * fftLen) * (sampleRate / fftLen).
     *
     * @param fft an instance of the fft
     * @param fftLen the size of the FFT
     * @param sampleRate sample rate in Hz
     * @param fftResult a scratch space of size fftLen
     * @param spectrum the PSD
     */
    public static void sandboxPSD(FloatFFT_1D fft,int fftLen, float sampleRate,
                                  float[] fftResult, float[] spectrum) {
        fft.realForward(fftResult);

        // Compute the power spectrum
        final float sqrtAConst = 1.0f / ( sampleRate * fftLen) * (sampleRate / fftLen);

        // For reOut 0, the loop pairs DC with the packed Nyquist value. Both end bins are
        // overwritten below.
        for (int reOut = 0; reOut < fftLen / 2; reOut++) {
            final float re = fftResult[2 * reOut];
            final float im = fftResult[2 * reOut + 1];
            spectrum[reOut] = sqrtAConst * (re * re) + sqrtAConst * (im * im);
        }
        spectrum[0] =  fftResult[0] * fftResult[0] * sqrtAConst;
        spectrum[fftLen / 2] =  fftResult[1] * fftResult[1] * sqrtAConst;
    }


    /**
     * Computes the PSD per band by summing the FFT bins that fall in
     * each band, weighting the partial bins at the band edges.
     *
     * @param fft an instance of the fft
     * @param fftLen the size of the FFT
     * @param sampleRate sample rate in Hz
     * @param bandTable the table of (lowFreq, centerFreq, highFreq) values in Hz
     * @param fftResult a scratch space of size fftLen
     * @param spectrum the spectrum
     */
    public static void bandTablePSD(FloatFFT_1D fft, int fftLen, float sampleRate,
                                    double[][] bandTable, float[] fftResult, float[] spectrum) {
        // Holds the unscaled power of bins 0 through fftLen/2, as filled by sandboxFFT.
        float[] bins = new float[fftLen / 2 + 1];
        sandboxFFT( fft, fftLen, sampleRate, fftResult, bins );
        // The float division gives the bin spacing in Hz, for example 48000 / 1024 = 46.875.
        final double binBandwidth = sampleRate / fftLen;
        final double windowFactor = (sampleRate /fftLen);
        final double PSD_COEFF =  (1.0 / (( (double )sampleRate) * fftLen));
        // Equal to 1/fftLen², the same scale as sandboxPSD.
        final double baseScaleFactor = PSD_COEFF * windowFactor;

        for (int i = 0; i < bandTable.length; ++i) {
            double value = 0.0;
            // Only a band exactly 1 Hz wide counts as narrow. It takes the single bin nearest its
            // centre frequency.
            final boolean isNarrowBin = (bandTable[i][2] - bandTable[i][0]) == 1.0;
            int leftIndex =  Math.max( 0, (int) Math.floor(bandTable[i][0] / binBandwidth) );

            // The right index is not clamped. A band's high edge must not exceed sampleRate / 2,
            // or it reads past the last bin.
            int rightIndex = (int) Math.floor(bandTable[i][2] / binBandwidth);
            // With 46.875 Hz bins, a 100 to 200 Hz band spans 2.133 to 4.267 bins. That gives
            // 0.867 of bin 2, all of bin 3, and 0.267 of bin 4.
            final double leftFraction = 1.0 - (( bandTable[i][0] / binBandwidth - Math.floor(bandTable[i][0] / binBandwidth) ));
            final double rightFraction = bandTable[i][2] / binBandwidth - Math.floor(bandTable[i][2] / binBandwidth);

            double bandwidth = bandTable[i][2] - bandTable[i][0];
            if( isNarrowBin ) {
                spectrum[i] = (float) ( bins[(int) Math.round(bandTable[i][1] / binBandwidth)] * baseScaleFactor );

            } else {
                // When both edges fall in the same bin, that bin is weighted by both fractions
                // added together.
                value += leftFraction * bins[leftIndex] + rightFraction * bins[rightIndex];

                for( int j = leftIndex + 1; j < rightIndex ; ++j) {
                    value += bins[ j ];
                }
                // Equal to baseScaleFactor. Dividing by the band width in Hz below turns the band
                // sum into a density per Hz.
                final double scaleFactor = PSD_COEFF * binBandwidth;
                spectrum[i] = (float) ( value * scaleFactor ) / (float) bandwidth;
            }
        }
    }

    /**
     * Result rows are times and columns are bands firstBand through lastBand. Band numbers count
     * from 1 into bandLimits.
     */
    private static double[][] getBandMeanPowerSpectralDensity(final double[][] soundPressure,
                                                       final double minDf, final double minF,
                                                       int firstBand, int lastBand,
                                                       double[][] bandLimits) {
        // square soundpressure and mean by band width
        final double[][] bandSquaredSoundPressure = getBandSquaredSoundPressure(
                soundPressure, minDf, minF, firstBand, lastBand, bandLimits);

        final int nt = soundPressure.length;
        final double[] bandWidth = new double[bandLimits.length];
        // spectral band width
        for (int i = 0; i < bandLimits.length; i++)
            bandWidth[i] = bandLimits[i][2] - bandLimits[i][0];

        // Power Spectral Density: meanSquare / band width
        for (int i = 0; i < nt; i++) {
            for (int ns = 0; ns < bandSquaredSoundPressure[i].length; ns++) {
                // Column 0 holds band firstBand, whose limits are in row firstBand - 1.
                bandSquaredSoundPressure[i][ns] = bandSquaredSoundPressure[i][ns] / bandWidth[ns + firstBand - 1];
            }
        }

        return bandSquaredSoundPressure;
    }

    /**
     * Compute Sound Pressure level for bands as a function of the power spectral density.
     * bandSquaredSoundPressure[tT, bandFrequency] = (sum over the frequency of squared sound pressure in each band)
     * frequencyBin is defined as df = sampleRate / fftSize
     *
     * @param soundPressure the sound pressure
     * @param df bin width
     * @param fMin minimum frequency
     * @param firstBin first band index
     * @param lastBin last band index
     * @param bandLimits the table of (lowFreq, centerFreq, highFreq) values in Hz
     *
     * @return Sound Pressure Level for Band
     */
    private static double[][] getBandSquaredSoundPressure(
            final double[][] soundPressure, double df, double fMin,
            int firstBin, int lastBin, double bandLimits[][]) {
        final int nt = soundPressure.length;
        // One column per band, from firstBin through lastBin inclusive.
        final double[][] bandSquaredSoundPressure = new double[nt][lastBin - firstBin + 1];
        final double binHwidth = df / 2.0;
        final int ncol = soundPressure[0].length;
        final double[][] band = bandLimits;
        // The first column of soundPressure is bin floor(fMin / df), so the band limits are
        // shifted by this bin number.
        final int minF = (int)Math.floor(fMin/df); // Min frequency bin for sound pressure

        // Parcours des temps
        for (int i = 0; i < nt; i++) {
            // parcours des tranches
            for (int tranche = firstBin; tranche <= lastBin; tranche++) {
                // The limits are 1-based column numbers, which is why the array is read at limit -
                // 1.
                int limiteTrancheBasse = (int) Math.floor(band[tranche - 1][0] / df + binHwidth) + 1
                        - minF;
                int limiteTrancheHaute = (int) Math.floor(band[tranche - 1][2] / df + binHwidth) + 1
                        - minF;

                // In some cases, limiteTrancheHaute exceeds ncol : set to the max
                if (limiteTrancheHaute > ncol)
                    limiteTrancheHaute = ncol;
                // In some cases (for the first values), limiteTrancheBasse are < 1 : set to the first
                if (limiteTrancheBasse < 1)
                    limiteTrancheBasse = 1;


                // When a band lies within one column, that column is scaled by the band width over
                // df.
                if (limiteTrancheBasse == limiteTrancheHaute) {
                    // band lies within a single bin
                    bandSquaredSoundPressure[i][tranche - firstBin] =
                            soundPressure[i][limiteTrancheBasse - 1]
                                    * ((bandLimits[tranche - 1][2] - bandLimits[tranche - 1][0]) / df);
                }
                else {
                    double facteur = (limiteTrancheBasse - binHwidth) * df
                            - bandLimits[tranche - 1][0];
                    bandSquaredSoundPressure[i][tranche - firstBin] =
                            soundPressure[i][limiteTrancheBasse - 1] * facteur;

                    facteur = bandLimits[tranche - 1][2]
                            - (limiteTrancheHaute - 1.5 * df) * df;
                    bandSquaredSoundPressure[i][tranche - firstBin] +=
                            soundPressure[i][limiteTrancheHaute - 1] * facteur;

                    if (limiteTrancheHaute - limiteTrancheBasse > 1) {
                        // Adds the columns strictly between the two edge columns, that is 1-based
                        // columns lower + 1 through upper - 1.
                        for (int j = limiteTrancheBasse; j < limiteTrancheHaute - 1; j++) {
                            bandSquaredSoundPressure[i][tranche - firstBin] += soundPressure[i][j];
                        }
                    }
                }
            }
        }
        return bandSquaredSoundPressure;
    }

    /**
     * No longer used.
     * Nearest-neighbour resize of a row-major pixel array.
     *
     * @param p source image
     * @param xOffset horizontal offset into the source
     * @param yOffset vertical offset into the source
     * @param actualWidth width of the source region
     * @param actualHeight height of the source region
     * @param PST row stride of the source
     * @param NST new width
     * @param h new height
     * @return the resized image
     */
    @Deprecated
    public static int[] resizePixels_NN(int[] p,
                                              double xOffset,
                                              double yOffset,
                                              double actualWidth,
                                              double actualHeight,
                                              int PST,
                                              int NST,
                                              int h) {
        // The source is row-major with PST values per row. The output is NST wide and h high, also
        // row-major.
        int[] temp = new int[NST*h];

        // Source pixels per output pixel. For example, actualWidth 1000 with NST 250 gives 4.
        double xScale = actualWidth / NST;
        double yScale = actualHeight / h;

        double mX, nY;

        for(int j=0;j<h;j++)
            for(int k=0;k<NST;k++)
            {
                mX = Math.floor(k*xScale + xOffset);
                nY = Math.floor(j*yScale + yOffset);

                temp[j*NST+k]=p[(int) Math.floor(mX + nY*PST)];
            }

        return temp;
    }

    /**
     * Resizes the pixels and returns a column major array, where the
     * width and height arguments are the new dimensions after resampling.
     *
     * @param p source image
     * @param xOffset horizontal offset into the source
     * @param yOffset vertical offset into the source
     * @param actualWidth width of the source region
     * @param actualHeight height of the source region
     * @param PST column stride of the source
     * @param NST new width
     * @param h new height
     * @return the resized image
     */
    public static float[] resizePixels_NN_float_CM(ObservableFloatArray p,
                                        double xOffset,
                                        double yOffset,
                                        double actualWidth,
                                        double actualHeight,
                                        int PST,
                                        int NST,
                                        int h) {
        // The output is column-major with h values per column, so column j, row k sits at j*h + k.
        float[] temp = new float[NST*h];
        double xScale = actualWidth / NST;
        double yScale = actualHeight / h;

        double mX, nY;

        for(int j=0; j<NST; j++)
            for(int k=0; k<h; k++)
            {
                mX = Math.floor(j*xScale + xOffset);
                nY = Math.floor(k*yScale + yOffset);
                // The source is read column-major as well, with PST values per column.
                temp[j*h+k] = p.get((int)Math.round(mX*PST+nY));
            }

        return temp;
    }

}
