/*
 * Holds a frame's position and size as fractions of the desktop's width and height, built by
 * forFrame. Lombok's @Data adds getters, equals and hashCode.
 */
package edu.nornedor.raven.core.windows;

import lombok.Data;

@Data
public class RelativeFramePosition {
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public RelativeFramePosition(final double x, final double y, final double width, final double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A frame at layoutX 200 and 400 wide on a desktop 800 wide gives x 0.25 and width 0.5. A
     * desktop of zero width or height gives Infinity or NaN.
     */
    public static RelativeFramePosition forFrame(final DesktopPane desktopPane, final InternalFrame frame) {
        return new RelativeFramePosition(
                frame.getLayoutX() / desktopPane.getDesktop().getWidth(),
                frame.getLayoutY() / desktopPane.getDesktop().getHeight(),
                frame.getWidth() / desktopPane.getDesktop().getWidth(),
                frame.getHeight() / desktopPane.getDesktop().getHeight()
        );
    }

    @Override public String toString() {
        // Output looks like "0.2500, 0.1000  [0.5000 x 0.4000]", with the default locale's decimal
        // separator.
        return String.format("%.4f, %.4f  [%.4f x %.4f]", x, y, width, height);
    }
}
