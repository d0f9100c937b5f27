/*
 * Checks the colour rules behind the spectrograms. Values below the lower limit get the first
 * colour and values above the upper limit get the last, with the colours in between interpolated
 * along the control points. An inverted copy swaps the ends, and brightness and contrast set the
 * limits.
 */
package edu.nornedor.raven.core.colormap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

/** The rules the spectrogram colours rest on: interpolation, limits, inversion, brightness and contrast. */
class InterpolatedColorMapTest {

    /** The bins sample the spline from 0 to just below 1, so the top colour is within a bin of the last point. */
    private static void assertNear(Color expected, Color actual) {
        // The tolerance of 0.01 per channel covers the last bin, which lies just short of the
        // final control point.
        assertEquals(expected.getRed(), actual.getRed(), 0.01, actual.toString());
        assertEquals(expected.getGreen(), actual.getGreen(), 0.01, actual.toString());
        assertEquals(expected.getBlue(), actual.getBlue(), 0.01, actual.toString());
    }

    @Test
    void valuesMapThroughTheControlPointsBetweenTheLimits() {
        // Limits -100 to 0 make the grey ramp linear over 100 units: -50 is halfway (0.5) and -75
        // a quarter of the way (0.25). -150 clamps to black, and 10 clamps to nearly white.
        InterpolatedColorMap gray = GrayscaleColorMapFactory.create();
        gray.setLimits(-100f, 0f);
        assertEquals(Color.BLACK, gray.getColor(-150f));
        assertNear(Color.WHITE, gray.getColor(10f));
        assertEquals(0.5, gray.getColor(-50f).getRed(), 0.02);
        assertEquals(0.25, gray.getColor(-75f).getGreen(), 0.02);

        InterpolatedColorMap jetBlack = InterpolatedColorMap.createJetBlackColorMap();
        // Negative infinity still maps to the first colour rather than failing.
        assertEquals(Color.BLACK, jetBlack.getColor(Float.NEGATIVE_INFINITY));
        assertEquals("Jet Black", jetBlack.getName());
    }

    @Test
    void invertingACopyLeavesTheOriginalAlone() {
        InterpolatedColorMap viridis = ViridisColorMapFactory.create();
        Color low = viridis.getColor(Float.NEGATIVE_INFINITY);
        Color high = viridis.getColor(Float.POSITIVE_INFINITY);
        // The copy is named "Inverted " plus the original's name and swaps the original's end
        // colours.
        InterpolatedColorMap inverted = InterpolatedColorMap.createInvertedColorMap(viridis);
        assertEquals("Inverted Viridis", inverted.getName());
        assertNear(high, inverted.getColor(Float.NEGATIVE_INFINITY));
        assertNear(low, inverted.getColor(Float.POSITIVE_INFINITY));
        // the original keeps its colours when its tables are made again
        viridis.setBrightness(0.7);
        assertEquals(low, viridis.getColor(Float.NEGATIVE_INFINITY));
        assertEquals(high, viridis.getColor(Float.POSITIVE_INFINITY));
        assertEquals(0.0, viridis.getControlPoints().get(0).getPosition());
    }

    @Test
    void brightnessAndContrastSetTheLimits() {
        InterpolatedColorMap map = InterpolatedColorMap.createJetBlackColorMap();
        // With these arguments the results fit centre = -170 + 150·(1 − brightness) and width =
        // 150·(1 − contrast). Brightness 0.5 and contrast 0.5 give centre -95 and width 75, so the
        // limits are -132.5 to -57.5. Brightness 0.8 moves the centre to -140, giving -177.5 as
        // the lower limit. Contrast 0.9 narrows the width to 15.
        map.setBrightnessAndContrast(-170, 150, 150, 0.5, 0.5);
        assertEquals(-132.5f, map.getLowerLimit(), 1e-3);
        assertEquals(-57.5f, map.getUpperLimit(), 1e-3);
        map.setBrightness(0.8);
        // brighter: the limits move down, the range stays
        assertEquals(-177.5f, map.getLowerLimit(), 1e-3);
        assertEquals(75f, map.getUpperLimit() - map.getLowerLimit(), 1e-3);
        map.setContrast(0.9);
        assertEquals(15f, map.getUpperLimit() - map.getLowerLimit(), 1e-3);
        assertEquals(0.8, map.getBrightness(), 1e-6);
        assertEquals(0.9, map.getContrast(), 1e-6);
    }
}
