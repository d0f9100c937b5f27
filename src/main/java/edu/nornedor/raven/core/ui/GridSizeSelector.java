/*
 * A menu button whose single item is a label above a grid of small squares. Hovering fills the
 * block from the top-left square to the hovered one. Clicking stores that size, updates the button
 * text, closes the menu and runs the optional callback. Opening the menu shows the stored size
 * again.
 */
package edu.nornedor.raven.core.ui;

import javafx.geometry.Insets;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import lombok.Getter;
import lombok.Setter;

/**
 * A drop-down grid to pick a number of rows and columns: hovering a cell shows "rows x columns",
 * clicking it selects that size.
 */
public class GridSizeSelector extends MenuButton {
    @Getter private int selectedRows;
    @Getter private int selectedColumns;
    @Setter private Runnable onSizeSelected;
    private final Rectangle[][] cells;
    private final Label sizeLabel = new Label();

    public GridSizeSelector(int rows, int columns, int maxRows, int maxColumns) {
        setId("gridSizeSelector");
        selectedRows = rows;
        selectedColumns = columns;
        // Kept so that highlight can repaint every square; its dimensions set the largest size
        // that can be picked.
        cells = new Rectangle[maxRows][maxColumns];
        GridPane grid = new GridPane();
        grid.setHgap(2);
        grid.setVgap(2);
        for (int r = 0; r < maxRows; ++r) {
            for (int c = 0; c < maxColumns; ++c) {
                Rectangle cell = new Rectangle(12, 12);
                cell.setStroke(Color.GRAY);
                // These are one-based counts: the square at row index 1 and column index 2 stands
                // for 2 x 3.
                final int nr = r + 1, nc = c + 1;
                cell.setOnMouseEntered(e -> highlight(nr, nc));
                cell.setOnMouseClicked(e -> {
                    selectedRows = nr;
                    selectedColumns = nc;
                    setText(nr + " x " + nc);
                    hide();
                    // The callback runs after the size and the text are set, so it can read
                    // getSelectedRows and getSelectedColumns.
                    if (onSizeSelected != null) onSizeSelected.run();
                });
                cells[r][c] = cell;
                grid.add(cell, c, r);
            }
        }
        VBox box = new VBox(5, sizeLabel, grid);
        box.setPadding(new Insets(5));
        // false keeps the menu open when the grid is clicked; the cell handler closes it with hide
        // instead.
        CustomMenuItem item = new CustomMenuItem(box, false);
        getItems().add(item);
        setText(rows + " x " + columns);
        // Reopening the menu shows the stored size rather than the last hovered square.
        setOnShowing(e -> highlight(selectedRows, selectedColumns));
    }

    private void highlight(int rows, int columns) {
        sizeLabel.setText(rows + " x " + columns);
        for (int r = 0; r < cells.length; ++r) {
            for (int c = 0; c < cells[r].length; ++c) {
                // Hovering the 2 x 3 square fills 6 squares blue and turns the rest white; a size
                // larger than the grid fills every square.
                cells[r][c].setFill(r < rows && c < columns ? Color.CORNFLOWERBLUE : Color.WHITE);
            }
        }
    }
}
