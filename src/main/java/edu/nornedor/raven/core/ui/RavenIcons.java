/*
 * Loads small icon images from PNG resources resolved relative to this class's package. Each
 * getter builds a new Image on every call and gets null back when loading throws an Exception, so
 * callers must handle a null image.
 */
package edu.nornedor.raven.core.ui;

import javafx.scene.image.Image;

public class RavenIcons {

    private static Image imageFromFile(final String path) {
        try {
            final var in = RavenIcons.class.getResourceAsStream(path);
            assert in != null;
            return new Image(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static Image getBlue() {
        return imageFromFile("icon_simple_blue.png");
    }

    public static Image getGreen() {
        return imageFromFile("icon_simple_green.png");
    }

    public static Image getOrange() {
        return imageFromFile("icon_simple_orange.png");
    }

    public static Image getPurple() {
        return imageFromFile("icon_simple_purple.png");
    }

    public static Image getMulti() {
        return imageFromFile("icon_simple_multi.png");
    }

    public static Image getKKey() {
        return imageFromFile("k.png");
    }
}
