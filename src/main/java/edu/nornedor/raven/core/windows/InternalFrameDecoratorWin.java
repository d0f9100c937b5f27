package edu.nornedor.raven.core.windows;

/**
 * Windows-style title bar: title on the left, minimize, maximize and close buttons on the right.
 */
public class InternalFrameDecoratorWin extends InternalFrameDecorator {

    public InternalFrameDecoratorWin() {
        minimizeButton.setText("\u2013");
        maximizeButton.setText("\u25A1");
        closeButton.setText("\u2715");
        // The label comes first, so its growth pushes the three buttons to the right edge.
        titleBar.getChildren().addAll(titleLabel, minimizeButton, maximizeButton, closeButton);
    }

    @Override
    public String getFrameClass() {
        return "internal-frame-win";
    }
}
