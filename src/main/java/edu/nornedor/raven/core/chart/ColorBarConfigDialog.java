/*
 * Edits the two limits of a colour map in a dialog that shows the map's icon above two spinners,
 * and writes them back only when OK is pressed.
 */
package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;

import java.util.ResourceBundle;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

/**
 * Sets the lower and upper limits (the values shown by the ends of the colour bar) of a colour map.
 */
public class ColorBarConfigDialog extends Dialog<ButtonType> {

    public ColorBarConfigDialog(ResourceBundle coreBundle, InterpolatedColorMap colorMap) {
        setTitle(coreBundle.getString("color.bar.config"));
        // The spinners start at the map's current limits, allow -1000 to 1000 in steps of 1, and
        // are editable so values can be typed.
        final Spinner<Double> lower = new Spinner<>(-1000.0, 1000.0, colorMap.getLowerLimit(), 1.0);
        final Spinner<Double> upper = new Spinner<>(-1000.0, 1000.0, colorMap.getUpperLimit(), 1.0);
        lower.setEditable(true);
        upper.setEditable(true);
        final GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, colorMap.createIconFX(200, 16));
        grid.addRow(1, new Label(coreBundle.getString("low.color")), lower);
        grid.addRow(2, new Label(coreBundle.getString("high.color")), upper);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Any button other than OK, including Cancel, returns without touching the map; on OK both
        // spinner values are narrowed to float and set together.
        setResultConverter(button -> {
            if (button == ButtonType.OK) {
                colorMap.setLimits(lower.getValue().floatValue(), upper.getValue().floatValue());
            }
            return button;
        });
    }
}
