package edu.nornedor.raven.core.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.audio.AudioFileUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramTile;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.utils.TestInjector;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** The Review Gallery on a table of 12 events of a sound file made here: tiles, pages, grid size, select all / invert. */
@ExtendWith(ApplicationExtension.class)
class ReviewGalleryTest {
    private static final float RATE = 8000f;
    private static final int SAMPLES = 13 * (int) RATE;

    @TempDir
    static Path tmp;

    private ReviewWindow review;

    @Start
    void start(Stage stage) throws Exception {
        TestInjector.inject();
        ByteBuffer bytes = ByteBuffer.allocate(SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLES; i++) {
            bytes.putShort((short) (12000 * Math.sin(2 * Math.PI * (500 + 200 * (i / (int) RATE)) * i / RATE)));
        }
        File file = tmp.resolve("tones.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()),
                new AudioFormat(RATE, 16, 1, true, false), SAMPLES), AudioFileFormat.Type.WAVE, file);
        SignalSource source = new SignalSource(null, true);
        source.addSignalFile(new SignalFile(file.toPath(), AudioFileUtils.getFileFormat(file), Instant.EPOCH, null));
        SignalChartWindow swin = new SignalChartWindow();
        swin.setSignalSource(source);
        ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        ComponentProvider<?> tables = new ComponentProvider<>(EventTabPaneController.class.getResource("EventTabPane.fxml"), rb);
        EventTabPaneController etp = (EventTabPaneController) tables.getController();
        etp.postInit(swin);
        for (int i = 0; i < 12; i++) {
            etp.getCurrentTable().addSelection(new EventDefinition(Instant.EPOCH, (long) ((i + 0.3) * 1e9),
                    (long) ((i + 0.7) * 1e9), 300 + 200 * i, 900 + 200 * i, i + 1, new ArrayList<>()));
        }
        review = new ReviewWindow(swin, etp);
        ReviewGalleryToolboxPanel toolbox = new ReviewGalleryToolboxPanel(review, etp);
        review.setGalleryToolbox(toolbox);
        BorderPane root = new BorderPane(review.getPane());
        root.setRight(toolbox.getToolboxPane());
        stage.setScene(new Scene(root, 1500, 950));
        stage.show();
    }

    @Test
    void pageTilesGridSizeSelectAllAndInvert(FxRobot robot) throws Exception {
        WaitForAsyncUtils.waitForFxEvents();
        // 4 x 5 grid: all 12 events on the first page, each tile a computed spectrogram
        assertEquals(12, review.getGramTileMap().size());
        GramTile first = review.getGramTileMap().values().iterator().next();
        assertTrue(first.getChart().getData().size() > 0);
        robot.interact(review::selectAll);
        assertEquals(12, review.getReviewGalleryMultiSelectListener().getSelectedEvents().size());
        robot.interact(review::invertSelections);
        assertEquals(0, review.getReviewGalleryMultiSelectListener().getSelectedEvents().size());
        if (System.getenv("REVIEW_SHOT") != null) {
            new ProcessBuilder("import", "-window", "root", System.getenv("REVIEW_SHOT")).start().waitFor();
        }
        // a 3 x 3 grid (third cell of the third row) shows nine events a page
        robot.clickOn("#gridSizeSelector");
        robot.clickOn(robot.lookup((javafx.scene.shape.Rectangle r) -> r.getParent() instanceof javafx.scene.layout.GridPane
                && Integer.valueOf(2).equals(javafx.scene.layout.GridPane.getRowIndex(r))
                && Integer.valueOf(2).equals(javafx.scene.layout.GridPane.getColumnIndex(r)))
                .queryAs(javafx.scene.shape.Rectangle.class));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(9, review.getGramTileMap().values().stream().filter(t -> t.getParent() != null).count());
    }
}
