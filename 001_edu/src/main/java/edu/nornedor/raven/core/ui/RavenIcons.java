/*
 * Loads one of four colored PNG icons stored as class-path resources beside this class, and builds
 * a new Image on every call. Exceptions are swallowed and the getter returns null, so callers must
 * handle a null image.
 */
package edu.nornedor.raven.core.ui;

import java.io.InputStream;

import javafx.scene.image.Image;

public class RavenIcons {

    public static Image getBlue() {
        try {
            InputStream ni = RavenIcons.class.getResourceAsStream("icon_simple_blue.png");
            // The assert runs only with assertions enabled; its AssertionError is an Error, not an
            // Exception, so it is not caught below.
            assert ni != null;
            return new Image(ni);
        } catch (Exception e) {
        }
        return null;
    }

    public static Image getGreen() {
        try {
            InputStream ni = RavenIcons.class.getResourceAsStream("icon_simple_green.png");
            assert ni != null;
            return new Image(ni);
        } catch (Exception e) {
        }
        return null;
    }

    public static Image getOrange() {
        try {
            InputStream ni = RavenIcons.class.getResourceAsStream("icon_simple_orange.png");
            assert ni != null;
            return new Image(ni);
        } catch (Exception e) {
        }
        return null;
    }

    public static Image getPurple() {
        try {
            InputStream ni = RavenIcons.class.getResourceAsStream("icon_simple_purple.png");
            assert ni != null;
            return new Image(ni);
        } catch (Exception e) {
        }
        return null;
    }
}
