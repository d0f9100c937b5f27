package edu.nornedor.raven.core.toolbars;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The drop target that {@link ToolbarDock} keeps after each {@link DockableToolbar}: collapsed and hidden
 * until a toolbar is dragged over the dock, then sized to that toolbar and lit while the mouse is over it.
 */
public class ToolbarSpacer extends Rectangle {

    private static final Color HIGHLIGHT = Color.web("#0096c9", 0.4);

    public ToolbarSpacer() {
        // Starts with zero width and height and a transparent fill, so it takes no room until
        // sized for a dragged toolbar.
        super(0, 0, Color.TRANSPARENT);
        setVisible(false);
    }

    public void setHighlight(boolean highlight) {
        setFill(highlight ? HIGHLIGHT : Color.TRANSPARENT);
    }
}
