package edu.nornedor.raven.core.fft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The millidecade table that BandTable's main prints (1 Hz bins, 48 kHz, base 10, 1000 bands a decade). */
class BandTableTest {

    @Test
    void millidecadeTableAt48kHz() {
        // At 48000 Hz the Nyquist frequency is 24000 Hz, which is where the last band is closed.
        final double[][] bands = BandTable.getMillidecadeBandTable(48000);
        // linear 1 Hz bands up to 434 Hz, where a millidecade band grows wider than 1 Hz
        assertArrayEquals(new double[] {-0.5, 0, 0.5}, bands[0], 1e-12);
        // The upper edge is not 434.5 but the lower edge of the first log band, so no gap or
        // overlap opens where the two kinds meet.
        assertArrayEquals(new double[] {433.5, 434, 434.5102241715715}, bands[434], 1e-9);
        // log bands: centres 10^(1 + (2b - 1) / 2000), b = 1639 .. 3381, edges at 10^(-+1/2000) of the centre
        final double centre = Math.pow(10, 1 + (2 * 1639 - 1) / 2000.0);
        assertEquals(centre, bands[435][1], 1e-9);
        assertEquals(centre * Math.pow(10, -1 / 2000.0), bands[435][0], 1e-9);
        // Zero tolerance: both bands must share the very same double as their edge.
        assertEquals(bands[435][0], bands[434][2], 0);
        assertEquals(centre * Math.pow(10, 1 / 1000.0), bands[436][1], 1e-9);
        // 435 linear + 1743 log bands; the last one is closed at the Nyquist frequency
        assertEquals(435 + 1743, bands.length);
        assertArrayEquals(new double[] {23988.329190194883, 24000, 24000}, bands[bands.length - 1], 1e-6);
    }
}
