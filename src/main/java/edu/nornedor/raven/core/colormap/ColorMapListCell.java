package edu.nornedor.raven.core.colormap;

import javafx.scene.control.ListCell;

/**
 * List cell showing a color map as a gradient icon followed by its name.
 */
public class ColorMapListCell extends ListCell<ColorMap> {

    private static final int ICON_WIDTH = 60;
    private static final int ICON_HEIGHT = 14;

    @Override
    protected void updateItem(ColorMap item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            // Cells are reused for different items, so both text and icon must be cleared or a
            // previous map would still show.
            setText(null);
            setGraphic(null);
        } else {
            setText(item.getName());
            setGraphic(item.createIconFX(ICON_WIDTH, ICON_HEIGHT));
        }
    }
}
