/*
 * Starts the dockable toolbar demo in TestFX's stage, then drives its menus with the robot while
 * reading the ToolbarDock instance directly. getInstance is read only after the demo's start has
 * run, so dock is the one the demo filled. toolbars() rebuilds its list from the dock's children
 * on every call, so each assertion sees the dock as the last click left it. The single test is one
 * ordered sequence in which each step depends on the state the step before it left.
 */
package edu.nornedor.raven.core.toolbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** The dockable toolbar demo: rotate the dock, hide and show all toolbars and lock them from the Toolbars menu. */
@ExtendWith(ApplicationExtension.class)
class DockableTestApplicationTest {

    private ToolbarDock dock;

    @Start
    void start(Stage stage) throws Exception {
        new DockableTestApplication().start(stage);
        dock = ToolbarDock.getInstance();
    }

    private List<DockableToolbar> toolbars() {
        // Children that are not DockableToolbar are filtered out; a hidden toolbar is absent from
        // the children altogether, as the empty list at the hide step shows.
        return dock.getChildren().stream().filter(n -> n instanceof DockableToolbar)
                .map(n -> (DockableToolbar) n).toList();
    }

    @Test
    void rotateHideShowAndLockToolbars(FxRobot robot) {
        assertEquals(List.of("Save", "Open"), toolbars().stream().map(DockableToolbar::getName).toList());
        assertEquals(Orientation.HORIZONTAL, dock.getOrientation());

        // The rotate item is reached through a click on the Save toolbar; afterwards the dock and
        // every toolbar in it must be vertical.
        robot.clickOn("Save").clickOn("Rotate Toolbars");
        assertEquals(Orientation.VERTICAL, dock.getOrientation());
        toolbars().forEach(t -> assertEquals(Orientation.VERTICAL, t.getOrientation()));

        robot.clickOn("Toolbars").clickOn("Hide All Toolbars");
        assertTrue(toolbars().isEmpty());
        robot.clickOn("Toolbars").clickOn("Show All Toolbars");
        assertEquals(2, toolbars().size());
        // The rotation made before hiding still holds once the toolbars are shown again.
        assertEquals(Orientation.VERTICAL, toolbars().get(0).getOrientation());

        // Open also names a toolbar in the dock, so the lookup is narrowed to the context menu;
        // clicking that item removes the Open toolbar and leaves only Save.
        robot.clickOn("Toolbars").clickOn((Node) robot.lookup(".context-menu").lookup("Open").query());
        assertEquals(List.of("Save"), toolbars().stream().map(DockableToolbar::getName).toList());

        robot.clickOn("Toolbars").clickOn("Lock Toolbars");
        assertTrue(toolbars().get(0).getLocked());
        // Locking also hides the toolbar's top region.
        assertFalse(toolbars().get(0).getTop().isVisible());
    }
}
