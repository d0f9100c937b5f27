package edu.nornedor.raven.core.utils;

import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Helpers for placing windows on the screens.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Shrinks the stage to fit the visual bounds of the screen that it is on (the primary screen if it is on none),
     * and moves it so that it lies wholly on that screen.
     */
    public static void adjustStageSizeAndPosition(Stage stage) {
        List<Screen> screens = Screen.getScreensForRectangle(
                stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // getScreensForRectangle returns the screens the stage overlaps, and an empty list when it
        // lies off every screen. In that case the primary screen is used. Otherwise the first
        // listed screen wins.
        Rectangle2D bounds = (screens.isEmpty() ? Screen.getPrimary() : screens.get(0)).getVisualBounds();
        stage.setWidth(Math.min(stage.getWidth(), bounds.getWidth()));
        stage.setHeight(Math.min(stage.getHeight(), bounds.getHeight()));
        // Width was clamped first, so maxX - width is never left of minX. Example: bounds 0..1920,
        // x 1800, width 400 gives min(1800, 1520) = 1520.
        stage.setX(Math.max(bounds.getMinX(), Math.min(stage.getX(), bounds.getMaxX() - stage.getWidth())));
        stage.setY(Math.max(bounds.getMinY(), Math.min(stage.getY(), bounds.getMaxY() - stage.getHeight())));
    }
}
