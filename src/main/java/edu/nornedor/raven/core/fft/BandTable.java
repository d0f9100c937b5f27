package edu.nornedor.raven.core.fft;

/**
 * Combining logarithmic and linear resolution for display bands, using double
 * values and keeping exact band center frequencies.
 *
 */
public class BandTable {

    /**
     * Get the default millidecade band table, assuming a 1 Hz resolution in the
     * linear bands (first part of table) and giving center and boundary
     * frequencies for each.
     *
     * @param sampleRate the signal sample rate in Hz
     * @return the default allocation table for bands, containing
     *         mininum frequency, center frequency, and maximum frequency
     *         for each band.
     */
    public static double[][] getMillidecadeBandTable(final double sampleRate) {
        // Uses 1 Hz linear bands up to the transition, then 1000 logarithmic bands per decade up
        // to Nyquist.
        return BandTable.getBandTable(1,
                0, sampleRate,
                10, 1000, 1,
                true);
    }

    /**
     * Computes a band table combining linear and logarithmic bands as specified
     * by the parameters.
     *
     * @param binWidth       the bin width
     * @param startFreq      (Hz)
     * @param sampleRate     ceiling (Hertz)
     * @param base           for logarithmic resolution
     * @param resolution     for logarithmic resolution
     * @param scale          for logarithmic resolution
     * @param linear         if false, only logarithmic bands are created
     * @return table of bands defined with minimum frequency, center frequency
     *         or center bin, and maximum frequency
     */
    public static double[][] getBandTable(final int binWidth,
                                          final double startFreq,
                                          final double sampleRate,
                                          final int base,
                                          final int resolution,
                                          final int scale,
                                          final boolean linear) {
        int upperLinear = 0;
        double freq = 0;
        int c = 0;
        final double halfRate = sampleRate / 2;
        double diff = 0;
        // Band edges are center × base^(∓1/(2·resolution)). For base 10 and resolution 1000 the
        // width is about 0.0023 × center.
        final double lcConst = Math.pow(base, -1.0 / (2 * resolution));
        final double ucConst = Math.pow(base, 1.0 / (2 * resolution));

        int intBands = 0;
        if (linear) {
            // there is a minimum bin width
            while (diff < binWidth) {
                // step up the linear/log transition until we are out of the linear bins
                c++;
                freq = BandTable.getCenterFreq(base, resolution, c, scale);
                diff = ucConst * freq - lcConst * freq;
            }
            // Moves the transition to the log band whose center lies closest to a multiple of
            // binWidth. The loop stops once the gap grows, and the two decrements below undo that
            // last step.
            freq = BandTable.getCenterFreq(base, resolution, c, scale);
            upperLinear = (int) Math.round(freq / binWidth);
            diff = Math.abs((upperLinear * binWidth) - freq) + 0.1;
            while (Math.abs((upperLinear * binWidth) - freq) < diff) {
                c++;
                diff = Math.abs((upperLinear * binWidth) - freq);
                upperLinear++;
                freq = BandTable.getCenterFreq(base, resolution, c, scale);
            }
            upperLinear--;
            c--;

            // round up to integral number of bins
            if (binWidth * upperLinear > halfRate) {
                upperLinear = (int) Math.round((halfRate/binWidth) + 1.0);
            }
        } else {
            // linear bands are skipped
            upperLinear = 0;
        }
        // we have the transition band to start from
        int baseBand = c;
        // Counts log bands until a band's lower edge reaches Nyquist, so the last band may
        // straddle it.
        while (halfRate > freq * lcConst) {
            c++;
            intBands++;
            freq = BandTable.getCenterFreq(base, resolution, c, scale);
        }
        // Each row holds {minimum, center, maximum} frequency.
        final double[][] bands = new double[intBands + upperLinear][3];
        for (int i = 0; i < upperLinear; i++) {
            // (Hz)
            bands[i][1] = startFreq + (i * binWidth);
            bands[i][0] = bands[i][1] - (binWidth / 2.0);
            bands[i][2] = bands[i][1] + (binWidth / 2.0);
        }
        int i = 0;
        for (int band = 0; band < intBands; band++) {
            i = upperLinear + band;
            bands[i][1] = BandTable.getCenterFreq(base, resolution, baseBand + band, scale);
            bands[i][0] = bands[i][1] * lcConst;
            bands[i][2] = bands[i][1] * ucConst;
        }
        // dealing with overlaps at end
        if (intBands > 0) {
            if (upperLinear > 0) {
                // Snaps the last linear band's top to the first log band's bottom, so there is
                // neither gap nor overlap.
                bands[upperLinear - 1][2] = bands[upperLinear][0];
            }
            // The last band is clipped to Nyquist, and so is its center if it lies beyond.
            bands[i][2] = halfRate;
            if (bands[i][1] > halfRate) {
                bands[i][1] = halfRate;
            }
        }
        return bands;
    }

    /**
     * Compute the center frequency of a band.
     *
     * @param base        the base of the logarithm
     * @param resolution  number of bands per factor of the base
     * @param band        notional band
     * @param scale       the frequency of the bottom of the display
     * @return            the band center frequency
    */
    private static double getCenterFreq(final int base, final int resolution, final int band, final int scale) {
        // (Hz)
        double freq = 0;
        // Resolution 10 or an odd resolution gives scale·base^((band−1)/resolution).
        if (resolution == 10 || resolution % 2 == 1) {
            freq = scale * Math.pow(base, (band - 1.0) / resolution);
        } else {
            // Other even resolutions reduce to base·10^((band−0.5)/resolution) and ignore scale.
            // For base 10, resolution 1000 and band 1 this gives about 10.01 Hz.
            final double base2 = 2 * (band - 1) + 1;
            freq = base * Math.pow(Math.pow(10.0, 0.3), base2 / (2.0 * (resolution * 0.3)));
        }
        return freq;
    }

    public static void main(final String[] args) {
        double[][] bandTable;
        final double sampleRate = 48000;
        bandTable = BandTable.getBandTable(1, 0, sampleRate, 10, 1000, 1, true);
        final int[][] binRanges = new int[bandTable.length][2];
        for (int i = 0; i < binRanges.length; i++) {
            // Rounds band edges to the nearest 1 Hz bin. The clamp keeps bin 0 (DC) out of every
            // range.
            int binMin = (int) Math.floor(bandTable[i][0] + 0.5);
            int binMax = (int) Math.floor(bandTable[i][2] + 0.5);
            if (binMin < 1) {
                binMin = 1;
            }
            binRanges[i][0] = (int) binMin;
            binRanges[i][1] = (int) binMax;
            System.out.println(String.format("Bin %5d : %6d -> %6d",
                    i, binRanges[i][0], binRanges[i][1]));
        }
    }
}
