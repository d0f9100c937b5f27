/*
 * Loads WaveView.fxml into a new 1300 by 900 scene before each test and keeps its controller, the
 * spectrogram and waveform charts and the SignalChartWindow behind them. A three-second WAV
 * generated here is fed to the view through open. Tests click toolbar buttons by fx:id or fill
 * dialogs, then read the effect from swin's visible extents, the chart's parameters and colour
 * map, the status labels or pixel snapshots. Snapshots run on the FX thread through asyncFx, and
 * WaitForAsyncUtils waits cover the spectrogram's computation off the FX thread. The export test
 * drives the system save dialog through SystemFileDialog.
 */
package edu.nornedor.raven.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.raven.core.audio.AudioFileUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.ColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.ui.SystemFileDialog;
import edu.nornedor.raven.core.utils.TestInjector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The jobs of the wave/spectrogram view, run through WaveView.fxml and its controller on a sound
 * file made here: open, zoom and page, selections, spectrogram parameters, colour maps, playback
 * and image export.
 */
@ExtendWith(ApplicationExtension.class)
class WaveViewTest {

    /**
     * The sample rate of the generated file; it also turns nanoseconds into samples and a window
     * size into milliseconds.
     */
    private static final float RATE = 8000f;
    /**
     * 3 * 8000 = 24000 samples, three seconds; the tone changes at sample 12000, 1.5 s in.
     */
    private static final int SAMPLES = 3 * (int) RATE;

    /**
     * Shared by all tests: it is user.home and holds the WAV file and the exported PNG.
     */
    @TempDir
    static Path tmp;

    private WaveViewController controller;
    private SignalChartWindow swin;
    private GramChart gram;
    private WaveChart wave;

    @BeforeAll
    static void injectApplication() {
        // Set before TestInjector runs and before any view is loaded.
        System.setProperty("user.home", tmp.toString());
        TestInjector.inject();
    }

    @Start
    void start(Stage stage) throws Exception {
        // The controller exists only after load, so getController is called once the scene is
        // built.
        FXMLLoader loader = WaveViewController.getFxmlLoader();
        Scene scene = new Scene(loader.load(), 1300, 900);
        scene.getStylesheets().add("/edu/nornedor/raven/core/view/ravencharts.css");
        stage.setScene(scene);
        stage.show();
        controller = loader.getController();
        // Accelerators go onto the stage once it holds the scene.
        controller.initializeAccelerators(stage);
        // Both charts carry the style class raven-wave-chart, so each is picked out by its type.
        gram = (GramChart) scene.getRoot().lookupAll(".raven-wave-chart").stream()
                .filter(n -> n instanceof GramChart).findFirst().orElseThrow();
        wave = (WaveChart) scene.getRoot().lookupAll(".raven-wave-chart").stream()
                .filter(n -> n instanceof WaveChart).findFirst().orElseThrow();
        // swin is the parent window of the spectrogram's selection area; the tests read extents,
        // the selection and the player from it.
        swin = (SignalChartWindow) gram.getSelectionArea().getParentWindow();
    }

    /** A mono 16 bit WAV file: 1 kHz for the first half, 3 kHz for the second. */
    private static File makeWav(String name) throws Exception {
        // Two bytes per sample, little-endian to match the format's bigEndian false, so 48000
        // bytes in all.
        ByteBuffer bytes = ByteBuffer.allocate(SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLES; i++) {
            // Both tones lie below 4000 Hz, half of RATE, so both fit on the spectrogram.
            double f = i < SAMPLES / 2 ? 1000 : 3000;
            // An amplitude of 12000 stays within the signed 16-bit range.
            bytes.putShort((short) (12000 * Math.sin(2 * Math.PI * f * i / RATE)));
        }
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        File file = tmp.resolve(name).toFile();
        // The length is given in frames; a mono 16-bit frame is one sample, so the length is
        // SAMPLES.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, SAMPLES),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Opens the file the way the view's Open action does, and waits for the spectrogram. */
    private void open(FxRobot robot) throws Exception {
        File file = makeWav("tones.wav");
        SignalSource source = new SignalSource(null, true);
        // The file starts at Instant.EPOCH, so the view's times are plain offsets from the Unix
        // epoch.
        source.addSignalFile(new SignalFile(file.toPath(), AudioFileUtils.getFileFormat(file), Instant.EPOCH, null));
        // The view takes the signal on the FX thread; the spectrogram data then arrives while the
        // code below waits.
        robot.interact(() -> controller.setSignalSource(source));
        GramParameters p = gram.getGramParams();
        // This counts full windows stepped by the hop, (N - W + H) / H; with W = 256 and H = 64 it
        // gives (24000 - 256 + 64) / 64 = 372.
        int frames = (SAMPLES - p.getWindowSize() + p.getHopSize()) / p.getHopSize();
        // The data counts as complete once it holds frames times bins values, with a limit of 20
        // seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> gram.getData().size() >= frames * p.getBins());
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Counts distinct ARGB values over every third pixel in each direction, to show that something
     * varied was drawn.
     */
    private static int colours(Node node) throws Exception {
        // snapshot must run on the FX thread; get blocks this thread until it is done.
        WritableImage image = WaitForAsyncUtils.asyncFx(() -> node.snapshot(null, null)).get();
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < image.getWidth(); x += 3) {
            for (int y = 0; y < image.getHeight(); y += 3) {
                colours.add(image.getPixelReader().getArgb(x, y));
            }
        }
        return colours.size();
    }

    /** How far the spectrogram near the given time (ns) and frequency stands out from the colour of silence. */
    private double contrast(long time, double hz) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            WritableImage image = gram.snapshot(null, null);
            // The map's colour for negative infinity stands for silence.
            javafx.scene.paint.Color silence = gram.getColorMap().getColor(Float.NEGATIVE_INFINITY);
            // Axis display positions are in the selection area's coordinates, so they are mapped
            // through the scene into the chart's own coordinates, which the snapshot's pixels
            // follow.
            Point2D p = gram.sceneToLocal(gram.getSelectionArea().localToScene(
                    gram.getXAxis().getDisplayPosition(time), gram.getYAxis().getDisplayPosition(hz)));
            double most = 0;
            // Seven pixels in a column around the point are checked, and the largest summed RGB
            // difference is kept, from 0 for silence up to 3.
            for (int dy = -3; dy <= 3; dy++) {
                javafx.scene.paint.Color c = image.getPixelReader().getColor((int) p.getX(), (int) p.getY() + dy);
                most = Math.max(most, Math.abs(c.getRed() - silence.getRed())
                        + Math.abs(c.getGreen() - silence.getGreen()) + Math.abs(c.getBlue() - silence.getBlue()));
            }
            return most;
        }).get();
    }

    /**
     * fx and fy are fractions of the node's screen bounds: 0, 0 is the top-left corner and 0.5,
     * 0.5 the centre.
     */
    private static Point2D at(Node area, double fx, double fy) {
        Bounds b = area.localToScreen(area.getBoundsInLocal());
        return new Point2D(b.getMinX() + b.getWidth() * fx, b.getMinY() + b.getHeight() * fy);
    }

    @Test
    void openSoundFileShowsWaveformAndSpectrogram(FxRobot robot) throws Exception {
        open(robot);
        // After open the visible range is the whole signal, samples 0 to 24000.
        assertEquals(SAMPLES, swin.getSampleData().size());
        assertEquals(0, swin.getVisibleSampleExtent().getStart());
        assertEquals(SAMPLES, swin.getVisibleSampleExtent().getEnd());
        // the spectrogram shows the 1 kHz tone of the first half, and nothing at 2 kHz
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> contrast(750_000_000L, 1000) > 0.5 && contrast(750_000_000L, 2000) < 0.1);
        // The probe at 750_000_000 ns is 0.75 s, inside the 1 kHz half; the waveform's snapshot
        // must also hold more than ten colours.
        assertTrue(colours(wave) > 10);
        // The frequency axis tops out at 4000 Hz, half of RATE, within 10 Hz.
        assertEquals(RATE / 2, ((javafx.scene.chart.NumberAxis) gram.getYAxis()).getUpperBound(), 10);
    }

    @Test
    void zoomAndPageBothAxes(FxRobot robot) throws Exception {
        open(robot);
        robot.clickOn("#btnHPlus");
        long zoomed = swin.getVisibleSampleExtent().getSpan();
        // One zoom step must leave less than 70 % of 24000 samples visible, that is fewer than
        // 16800.
        assertTrue(zoomed < SAMPLES * 0.7, "zoomed in: " + zoomed);
        robot.clickOn("#btnVPlus");
        // 2.0 is the full vertical span, as the zoom-all checks below show.
        assertTrue(swin.getVisibleVerticalExtent().getSpan() < 2.0);
        // the spectrogram is drawn again for the zoomed range at once: the 1 kHz tone lies where the axes put it
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> contrast(750_000_000L, 1000) > 0.5 && contrast(750_000_000L, 2000) < 0.1);

        // paging keeps the span and stops at the ends of the signal
        robot.clickOn("#btnPageForward");
        // Paging forward from the start stops at the last sample and keeps the span; paging back
        // stops at 0.
        assertEquals(SAMPLES, swin.getVisibleSampleExtent().getEnd());
        assertEquals(zoomed, swin.getVisibleSampleExtent().getSpan());
        robot.clickOn("#btnPageBackward");
        assertEquals(0, swin.getVisibleSampleExtent().getStart());
        assertEquals(zoomed, swin.getVisibleSampleExtent().getSpan());

        robot.clickOn("#btnHMinus");
        // Zooming out widens the span again, and zoom all shows all 24000 samples.
        assertTrue(swin.getVisibleSampleExtent().getSpan() > zoomed);
        robot.clickOn("#btnHZoomAll");
        assertEquals(SAMPLES, swin.getVisibleSampleExtent().getSpan());
        robot.clickOn("#btnVMinus");
        robot.clickOn("#btnVZoomAll");
        assertEquals(2.0, swin.getVisibleVerticalExtent().getSpan(), 1e-9);

        // Fit all undoes a zoom on both axes at once.
        robot.clickOn("#btnHPlus").clickOn("#btnVPlus").clickOn("#btnFitAll");
        assertEquals(SAMPLES, swin.getVisibleSampleExtent().getSpan());
        assertEquals(2.0, swin.getVisibleVerticalExtent().getSpan(), 1e-9);
    }

    @Test
    void drawSelectionZoomToItAndStatusBar(FxRobot robot) throws Exception {
        open(robot);
        Node area = gram.getSelectionArea();
        // Drags from a quarter across and 30 % down to halfway across and 70 % down, which gives a
        // box with nonzero time and frequency ranges.
        robot.drag(at(area, 0.25, 0.3)).dropTo(at(area, 0.5, 0.7));
        EventDefinition selection = swin.getActiveSelection();
        assertNotNull(selection);
        assertTrue(selection.getMaxTime() > selection.getMinTime());
        assertTrue(selection.getMaxFreq() > selection.getMinFreq());

        robot.clickOn("#btnZoomToSelection");
        // Selection times are in nanoseconds, so samples = ns * 8000 / 1e9 and 0.75 s maps to
        // sample 6000; the 2-sample tolerance covers rounding.
        long startSample = Math.round(selection.getMinTime() * RATE / 1e9);
        long endSample = Math.round(selection.getMaxTime() * RATE / 1e9);
        assertEquals(startSample, swin.getVisibleSampleExtent().getStart(), 2);
        assertEquals(endSample, swin.getVisibleSampleExtent().getEnd(), 2);
        // Zooming to the selection narrows the frequency range as well.
        assertTrue(swin.getVisibleVerticalExtent().getSpan() < 2.0);

        // the status bar follows the mouse: at the middle of the zoomed spectrogram
        robot.moveTo(at(area, 0.5, 0.5));
        // The time label holds an ISO instant, and the frequency label a number followed by Hz.
        String time = robot.lookup("#lblXAxisValue").queryAs(Label.class).getText();
        String frequency = robot.lookup("#lblYAxisValue").queryAs(Label.class).getText();
        long middle = (selection.getMinTime() + selection.getMaxTime()) / 2;
        // The file starts at the epoch, so the middle time in nanoseconds is also the expected
        // instant; the two must agree within 20 ms.
        assertEquals(Instant.EPOCH.plusNanos(middle).toEpochMilli(), Instant.parse(time).toEpochMilli(), 20);
        assertTrue(frequency.endsWith(" Hz"), frequency);
        double hz = Double.parseDouble(frequency.replace(" Hz", ""));
        // The centre of the zoomed view is the centre of the selection, within 100 Hz.
        assertEquals((selection.getMinFreq() + selection.getMaxFreq()) / 2, hz, 100);
        assertEquals("tones.wav", robot.lookup("#lblFile").queryAs(Label.class).getText());
    }

    @SuppressWarnings("unchecked")
    @Test
    void gramParametersDialogRecomputesSpectrogramAndKeepsPresets(FxRobot robot) throws Exception {
        open(robot);
        // Opens the spectrogram parameter dialog; its fields are then found by id.
        robot.clickOn("#btnSettings");
        TextField size = robot.lookup("#txfWindowSize").queryAs(TextField.class);
        ChoiceBox<GramParameters.Window> type = robot.lookup("#chbxWindowType").queryAs(ChoiceBox.class);

        // an invalid size is refused, the field goes back to the current size
        robot.doubleClickOn(size).eraseText(size.getText().length()).write("0x").type(KeyCode.ENTER);
        // 1024 is the window size in effect when the dialog opened.
        assertEquals("1024", size.getText());
        // in milliseconds, a cleared field goes back to the size in milliseconds
        robot.clickOn("#radMs");
        robot.doubleClickOn(size).eraseText(size.getText().length()).type(KeyCode.ENTER);
        // 1024 * 1000 / 8000 = 128, shown as 128.00.
        assertEquals(new java.text.DecimalFormat("0.00").format(1024 * 1000 / RATE), size.getText());
        robot.clickOn("#radSamples");

        robot.doubleClickOn(size).eraseText(size.getText().length()).write("256").type(KeyCode.ENTER);
        robot.interact(() -> type.getSelectionModel().select(GramParameters.Window.HAMMING));
        TextField overlap = robot.lookup("#txfOverlap").queryAs(TextField.class);
        // With a 256-sample window, an overlap of 75 gives the hop of 256 * 0.25 = 64 that is
        // checked after Apply.
        robot.doubleClickOn(overlap).eraseText(overlap.getText().length()).write("75").type(KeyCode.ENTER);
        // The DFT size chooser is looked up only after Advanced has been clicked.
        robot.clickOn("#btnAdvanced");
        ChoiceBox<Integer> dft = robot.lookup("#chbxDftSize").queryAs(ChoiceBox.class);
        robot.interact(() -> dft.getSelectionModel().select(Integer.valueOf(512)));

        // save the parameters as a preset
        ChoiceBox<String> presets = (ChoiceBox<String>) robot.lookup(n -> n instanceof ChoiceBox<?> c
                && c.getItems().contains(PresetClient.SAVE_PRESET)).query();
        // The selection is posted with runLater instead of interact, which would wait for it to
        // finish; the preset name is then typed and confirmed with Enter.
        javafx.application.Platform.runLater(() -> presets.getSelectionModel().select(PresetClient.SAVE_PRESET));
        WaitForAsyncUtils.waitForFxEvents();
        robot.write("hamming256").type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();

        // Apply hands the edited parameters to the chart, whose data is then computed again.
        robot.clickOn("Apply");
        GramParameters p = gram.getGramParams();
        assertEquals(256, p.getWindowSize());
        assertEquals(512, p.getDftSize());
        assertEquals(64, p.getHopSize());
        assertEquals(GramParameters.Window.HAMMING, p.getWindowType());
        // (24000 - 256 + 64) / 64 = 372 frames; unlike in open, the wait here is for exactly that
        // many frames of bins.
        int frames = (SAMPLES - 256 + 64) / 64;
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> gram.getData().size() == frames * p.getBins());

        // picking the preset brings its parameters back
        robot.doubleClickOn(size).eraseText(size.getText().length()).write("2048").type(KeyCode.ENTER);
        // 2048 is accepted, so the field differs from the preset before the preset is picked.
        assertEquals("2048", size.getText());
        robot.clickOn(presets);
        // The popup opened by the click is hidden, and the selection is cleared first so that
        // picking hamming256 counts as a change even if it was already selected.
        robot.interact(() -> {
            presets.hide();
            presets.getSelectionModel().clearSelection();
            presets.getSelectionModel().select("hamming256");
        });
        // Picking the preset brings back its window size and window type in the dialog's fields.
        assertEquals("256", size.getText());
        assertEquals(GramParameters.Window.HAMMING, type.getValue());
        robot.clickOn("OK");
    }

    @SuppressWarnings("unchecked")
    @Test
    void colourMapInvertBrightnessAndContrast(FxRobot robot) throws Exception {
        open(robot);
        ComboBox<ColorMap> maps = robot.lookup("#cboxColor").queryAs(ComboBox.class);
        // Viridis is taken from the combo box's own items.
        ColorMap viridis = maps.getItems().stream().filter(m -> m.getName().equals("Viridis")).findFirst().orElseThrow();
        robot.interact(() -> maps.getSelectionModel().select(viridis));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Viridis", gram.getColorMap().getName());
        // The colour Viridis gives the lowest value is kept to compare with the inverted map.
        javafx.scene.paint.Color low = gram.getColorMap().getColor(Float.NEGATIVE_INFINITY);

        // The first toggle button in a tool bar is the invert switch, as the new map name shows.
        robot.clickOn(".tool-bar .toggle-button");
        assertEquals("Inverted Viridis", gram.getColorMap().getName());
        // Inversion swaps the ends: the inverted map's colour at positive infinity matches the
        // original's at negative infinity in red and blue within 0.01.
        javafx.scene.paint.Color high = gram.getColorMap().getColor(Float.POSITIVE_INFINITY);
        assertEquals(low.getRed(), high.getRed(), 0.01);
        assertEquals(low.getBlue(), high.getBlue(), 0.01);

        Slider brightness = robot.lookup("#sliderBrightness").queryAs(Slider.class);
        Slider contrast = robot.lookup("#sliderContrast").queryAs(Slider.class);
        // Slider values are percentages: 80 and 30 become 0.8 and 0.3 on the colour map.
        robot.interact(() -> brightness.setValue(80));
        robot.interact(() -> contrast.setValue(30));
        assertEquals(0.8, gram.getColorMap().getBrightness(), 1e-6);
        assertEquals(0.3, gram.getColorMap().getContrast(), 1e-6);
        // The brightness text field follows its slider.
        assertEquals("80", robot.lookup("#txfdBrightness").queryAs(TextField.class).getText());
        // typing a value moves the slider too
        TextField contrastText = robot.lookup("#txfdContrast").queryAs(TextField.class);
        robot.interact(() -> {
            contrastText.setText("60");
            // setText fires no action event, so the field's handler is called directly, as Enter
            // would call it.
            contrastText.getOnAction().handle(new javafx.event.ActionEvent());
        });
        assertEquals(60, contrast.getValue(), 1e-9);
        assertEquals(0.6, gram.getColorMap().getContrast(), 1e-6);
    }

    @Test
    void playPauseAndStop(FxRobot robot) throws Exception {
        open(robot);
        // The player belongs to swin; its status and current time are polled while the buttons are
        // used.
        SoundPlayer player = swin.getSoundPlayer();
        robot.clickOn("#btnPlay");
        // Waits until the player reports PLAYING and its current time has passed 200_000.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> player.getStatus() == SoundPlayer.PlayStatus.PLAYING
                && player.currentTimeProperty().get() != null && player.currentTimeProperty().get() > 200_000);
        // Playback makes the spectrogram's playback bar visible, and the bar's x position is kept
        // to check later.
        assertTrue(gram.getPlaybackBarVisibleProperty().get());
        double bar = gram.getPlaybackBar().getX();

        // Pause is fired on the FX thread and awaited, so the status can be read at once.
        robot.interact(robot.lookup("#btnPause").queryButton()::fire);
        assertEquals(SoundPlayer.PlayStatus.PAUSED, player.getStatus());
        long paused = player.currentTimeProperty().get();
        Thread.sleep(300);
        // Across 300 ms of sleep, the paused time may drift by no more than 50_000.
        assertEquals(paused, player.currentTimeProperty().get(), 50_000);
        assertTrue(paused < 3_000_000, "played at real rate: " + paused);

        robot.clickOn("#btnStop");
        // Either READY or STOPPED counts as stopped, and the playback bar must then be hidden.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> player.getStatus() == SoundPlayer.PlayStatus.READY
                || player.getStatus() == SoundPlayer.PlayStatus.STOPPED);
        assertFalse(gram.getPlaybackBarVisibleProperty().get());
        assertTrue(bar > 0, "playback bar moved to " + bar);
    }

    @Test
    void exportChartImageToPng(FxRobot robot) throws Exception {
        open(robot);
        Menu file = robot.lookup(".menu-bar").queryAs(javafx.scene.control.MenuBar.class).getMenus().get(0);
        robot.interact(file::show);
        // The export submenu is the first item of the File menu that is itself a Menu; its first
        // entry is Waveform and its second Spectrogram.
        Menu export = (Menu) file.getItems().stream().filter(i -> i instanceof Menu).findFirst().orElseThrow();
        assertEquals("Waveform", export.getItems().get(0).getText());
        assertEquals("Spectrogram", export.getItems().get(1).getText());
        // The menu is hidden again before the export item is fired.
        robot.interact(file::hide);

        File png = tmp.resolve("gram.png").toFile();
        // The item is fired with runLater and not awaited, and SystemFileDialog then fills in the
        // system save dialog from this thread.
        javafx.application.Platform.runLater(export.getItems().get(1)::fire);
        SystemFileDialog.saveAs(png.toPath());
        WaitForAsyncUtils.waitForFxEvents(); // the export writes the file on the FX thread
        Image image = new Image(png.toURI().toString());
        // The PNG has the chart's width and height within one pixel, and ImageIO can read it back.
        assertEquals(gram.getWidth(), image.getWidth(), 1);
        assertEquals(gram.getHeight(), image.getHeight(), 1);
        assertNotNull(ImageIO.read(png));
    }
}
