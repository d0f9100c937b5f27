/*
 * Defines the selectable color maps, each with a label for display, and turns text into one of
 * them, falling back to JET when the text names no constant.
 */
package edu.nornedor.raven.core.colormap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An enum class defining the names of the color maps.
 */
public enum ColorMapID {
    BONE("Bone"),
    COOL("Cool"),
    COPPER("Copper"),
    GRAYSCALE("Grayscale"),
    INFERNO("Inferno"),
    JET("Jet"),
    JET_BLACK("Jet Black"),
    MAGMA("Magma"),
    PLASMA("Plasma"),
    STANDARD_GAMMA_II("Standard Gamma II"),
    TURBO("Turbo"),
    VIRIDIS("Viridis");

    private static final Logger LOG = LoggerFactory.getLogger(ColorMapID.class);

    public final String displayName;

    ColorMapID(String displayName) {
        this.displayName = displayName;
    }

    public static ColorMapID fromString(String s) {
        try {
            // Upper-casing lets "jet" or "Jet" match JET, but a display name with a space, such as
            // "Jet Black", becomes "JET BLACK", matches no constant and falls back to JET.
            return ColorMapID.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOG.error("No enum constant " + ColorMapID.class.getCanonicalName() + "." + s);
            LOG.debug("Using default value JET as color map");
            return JET;
        }
    }
}
