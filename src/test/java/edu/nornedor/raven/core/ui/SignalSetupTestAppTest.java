/*
 * Launches the test application SignalSetupTest through FxToolkit rather than
 * ApplicationExtension, then checks that the program's preference manager exists and that the
 * first menu lists its item texts in order. The primary stage is registered before
 * setupApplication, and after each test the application and every stage are cleaned up.
 */
package edu.nornedor.raven.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import edu.nornedor.ornith.raven.product.Application;

import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/** The test app SignalSetupTest starts the program's Application and shows its File menu. */
class SignalSetupTestAppTest {

    private javafx.application.Application app;

    @AfterEach
    void close() throws Exception {
        FxToolkit.cleanupApplication(app);
        FxToolkit.cleanupStages();
    }

    @Test
    void startsWithNewAndOpenSignal() throws Exception {
        FxToolkit.registerPrimaryStage();
        app = FxToolkit.setupApplication(SignalSetupTest.class);
        FxRobot robot = new FxRobot();

        assertNotNull(Application.getPreferenceManager());
        MenuBar bar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        List<String> items = bar.getMenus().get(0).getItems().stream().map(MenuItem::getText).toList();
        // getText returns the raw labels, so the mnemonic underscores are part of the expected
        // strings.
        assertEquals(List.of("_New Signal...", "_Open Signal", "Open _File"), items);
    }
}
