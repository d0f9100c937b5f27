/*
 * A button whose graphic is an Ikonli font icon, 25 in size by default or the given size, with 1
 * px padding.
 */
package edu.nornedor.raven.core.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Button;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The base class for the Ikonli buttons.
 */
public class FontIconButton extends Button {

    private static final int DEFAULT_ICON_SIZE = 25;

    public FontIconButton(Ikon ikon) {
        this(ikon, DEFAULT_ICON_SIZE);
    }

    public FontIconButton(Ikon ikon, int size) {
        FontIcon icon = FontIcon.of(ikon, size);
        setPadding(new Insets(1));
        setGraphic(icon);
    }

}
