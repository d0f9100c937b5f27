/*
 * Resolves the application stylesheet beside this class and loads fonts once, on class
 * initialization.
 */
package edu.nornedor.ornith.raven.util;

import edu.nornedor.ornith.raven.fonts.Fonts;

import java.net.URL;

public class StyleUtils {

    public static URL getRavenCss() {
        return StyleUtils.class.getResource("ravenapplication.css");
    }


    static {
        Fonts.loadFonts();
    }
}
