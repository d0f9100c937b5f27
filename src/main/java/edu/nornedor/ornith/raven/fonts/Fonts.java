package edu.nornedor.ornith.raven.fonts;

import java.net.URL;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the fonts that Raven's style sheet and controls use from the font files in this package.
 * A font whose file is not shipped falls back to the default font of the same size.
 */
public class Fonts {

    private static final Logger LOG = LoggerFactory.getLogger(Fonts.class);

    /** The font files that {@link #loadFonts()} registers, so that the style sheet can name their families. */
    private static final String[] FONT_FILES = {"Gibson-Medium.ttf"};

    private Fonts() {
    }

    /**
     * Registers the font files of this package with JavaFX.
     */
    public static void loadFonts() {
        for (String file : FONT_FILES) {
            // The size only shapes the returned Font; loading registers the family, which style
            // sheets can then use at any size.
            loadFont(file, Font.getDefault().getSize());
        }
    }

    /**
     * Loads a font file of this package in the given size.
     *
     * @param file the name of the font file, e.g. Gibson-Medium.ttf
     * @param size the font size in points
     * @return the font, or the default font in that size if the file cannot be loaded
     */
    public static Font loadFont(String file, double size) {
        // Resolved relative to this class's package; a missing file gives null and skips loading.
        URL url = Fonts.class.getResource(file);
        Font font = url == null ? null : Font.loadFont(url.toExternalForm(), size);
        if (font == null) {
            LOG.warn("Font {} not found, using the default font.", file);
            // Callers always get a usable font of the requested size.
            return Font.font(size);
        }
        return font;
    }
}
