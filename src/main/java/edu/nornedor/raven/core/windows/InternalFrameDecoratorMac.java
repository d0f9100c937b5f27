package edu.nornedor.raven.core.windows;

import javafx.geometry.Pos;

/**
 * Mac-style title bar: close, minimize and maximize buttons on the left, title centred.
 */
public class InternalFrameDecoratorMac extends InternalFrameDecorator {

    public InternalFrameDecoratorMac() {
        // All three buttons show the same dot and are told apart only by their order: close,
        // minimize, maximize.
        closeButton.setText("\u25CF");
        minimizeButton.setText("\u25CF");
        maximizeButton.setText("\u25CF");
        // Centred within the width the growing label takes after the buttons.
        titleLabel.setAlignment(Pos.CENTER);
        titleBar.getChildren().addAll(closeButton, minimizeButton, maximizeButton, titleLabel);
    }

    @Override
    public String getFrameClass() {
        return "internal-frame-mac";
    }
}
