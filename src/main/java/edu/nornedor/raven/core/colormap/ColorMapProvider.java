package edu.nornedor.raven.core.colormap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the color maps that will be available for use on an image.
 */
public class ColorMapProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ColorMapProvider.class);

    /**
     * Filled once in the static block with one entry per ColorMapID. A new constant needs its own
     * put, or getColorMap returns null for it.
     */
    private static final HashMap<ColorMapID, InterpolatedColorMap> maps = new HashMap<>();

    static {
        maps.put(ColorMapID.GRAYSCALE, GrayscaleColorMapFactory.create());
        maps.put(ColorMapID.BONE, BoneColorMapFactory.create());
        maps.put(ColorMapID.COPPER, CopperColorMapFactory.create());
        maps.put(ColorMapID.VIRIDIS, ViridisColorMapFactory.create());
        maps.put(ColorMapID.JET_BLACK, JetBlackColorMapFactory.create());
        maps.put(ColorMapID.JET, JetColorMapFactory.create());
        maps.put(ColorMapID.STANDARD_GAMMA_II, StandardGammaIIColorMapFactory.create());
        maps.put(ColorMapID.TURBO, TurboColorMapFactory.create());
        maps.put(ColorMapID.COOL, CoolColorMapFactory.create());
        maps.put(ColorMapID.MAGMA, MagmaColorMapFactory.create());
        maps.put(ColorMapID.PLASMA, PlasmaColorMapFactory.create());
        maps.put(ColorMapID.INFERNO, InfernoColorMapFactory.create());
    }

    /**
     * Returns a list of available color maps.
     *
     * @return A list of available color maps.
     */
    public static List<InterpolatedColorMap> getAllColorMaps() {
        // HashMap iteration order is unspecified, so sorting by displayName gives a stable
        // alphabetical list, e.g. "Jet" before "Jet Black". The returned list is unmodifiable.
        return maps.values().stream()
            .sorted(Comparator.comparing(v -> v.getId().displayName)).toList();
    }

    /**
     * Returns the color map with the corresponding name.
     *
     * @param s String representation of the color map.
     * @return The color map with the corresponding name.
     */
    public static InterpolatedColorMap getColorMap(String s) {
        // Unknown names resolve to JET, so a non-null name always yields a map.
        return maps.get(ColorMapID.fromString(s));
    }
}
