/*
 * Points user.home at a temporary folder, starts WaveViewApplication in TestFX's stage and checks
 * the shown window. It checks the minimum width, the first style sheet, exactly one waveform chart
 * and one spectrogram chart, and the play button and colour box found by id.
 */
package edu.nornedor.raven.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.WaveChart;

import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/** The stand-alone wave view starts from WaveViewApplication with its charts, tool bar and style sheet. */
@ExtendWith(ApplicationExtension.class)
class WaveViewApplicationTest {

    @TempDir
    static Path home;

    private Stage stage;

    @BeforeAll
    static void home() {
        // Set in @BeforeAll, which runs before @Start, so the application sees only the temporary
        // folder as home.
        System.setProperty("user.home", home.toString());
    }

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        new WaveViewApplication().start(stage);
    }

    @Test
    void windowShowsWaveformAndSpectrogram(FxRobot robot) {
        // The scene comes from WaveViewApplication's static getter, not from the stage.
        Scene scene = WaveViewApplication.getScene();
        assertTrue(stage.isShowing());
        assertEquals(1300.0, stage.getMinWidth());
        assertTrue(scene.getStylesheets().get(0).endsWith("ravencharts.css"));
        // Predicate lookups count nodes of each chart type across the scene.
        assertEquals(1, robot.lookup(n -> n instanceof WaveChart).queryAll().size());
        assertEquals(1, robot.lookup(n -> n instanceof GramChart).queryAll().size());
        assertTrue(robot.lookup("#btnPlay").tryQuery().isPresent());
        assertTrue(robot.lookup("#cboxColor").tryQuery().isPresent());
    }
}
