/*
 * Exercises the conversion settings of the side panels against the real sox program. Each test
 * loads the format, options and rename panels from their FXML on the FX thread and joins them in a
 * RavenCompassDataModel. It applies the settings it needs, builds a SoxTaskConfiguration and a
 * SoxTask over generated sine-wave WAV files, and runs the task. The task runs on the test thread,
 * or on its own thread for cancelling. Outputs are checked through their bytes, through SoxUtils
 * and through the per-file results; every test gets a fresh temporary folder.
 */
package clo.brp.sox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clo.brp.sox.data.FormatPanelDataModel;
import clo.brp.sox.data.OptionsPanelDataModel;
import clo.brp.sox.data.RavenCompassDataModel;
import clo.brp.sox.data.RenamePanelDataModel;
import clo.brp.sox.ui.FormatsController;
import clo.brp.sox.ui.OptionsController;
import clo.brp.sox.ui.RenameController;
import clo.brp.sox.utils.SoxUtils;

import edu.nornedor.raven.core.comp.ComponentProvider;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Conversion settings of the Compass panels, run through SoxTaskConfiguration and SoxTask with the real sox.
 */
class SoxConversionTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() throws Exception {
        // Starts the JavaFX toolkit so that controls can be built from FXML; no application is
        // launched.
        FxToolkit.registerPrimaryStage();
    }

    /** The three side panels as the main window loads them, joined in the Compass data model. */
    private static final class Panels {
        FormatsController formats;
        OptionsController options;
        RenameController rename;
        RavenCompassDataModel model;
    }

    private static Panels load(Extension in, Extension out) throws Exception {
        // Runs on the FX thread and waits up to 10 s; get() rethrows any failure from the block.
        return WaitForAsyncUtils.asyncFx(() -> {
            ResourceBundle bundle = ResourceBundle.getBundle("compass");
            Panels p = new Panels();
            p.formats = new ComponentProvider<FormatsController>(
                    Panels.class.getResource("/clo/brp/sox/ui/FormatsPanel.fxml"), bundle).getController();
            p.options = new ComponentProvider<OptionsController>(
                    Panels.class.getResource("/clo/brp/sox/ui/OptionsPanel.fxml"), bundle).getController();
            p.rename = new ComponentProvider<RenameController>(
                    Panels.class.getResource("/clo/brp/sox/ui/RenamePanel.fxml"), bundle).getController();
            // Binds the options panel's output extension to the chosen output format, so it
            // follows every later change of that format.
            p.options.outputExtensionProperty().bind(p.formats.getModel().outputFormatProperty());
            // The model reads the controllers' settings, so the applyModel calls made after this
            // are seen by the tasks and configurations built later.
            p.model = new RavenCompassDataModel(p.formats, p.options, p.rename);
            FormatPanelDataModel formats = new FormatPanelDataModel();
            formats.inputFormatProperty().set(in);
            formats.outputFormatProperty().set(out);
            // Applied after the binding, so the options panel already sees the output format.
            p.formats.applyModel(formats);
            return p;
        }).get(10, TimeUnit.SECONDS);
    }

    /** Options as the panel shows them, changed by the given edit and applied to the panel. */
    private static void setOptions(Panels p, java.util.function.Consumer<OptionsPanelDataModel> edit)
            throws Exception {
        WaitForAsyncUtils.asyncFx(() -> {
            // copy carries over only the values, not the on/off flags, so each edit has to set
            // every flag it relies on.
            OptionsPanelDataModel o = copy(p.options.getModel());
            edit.accept(o);
            p.options.applyModel(o);
        }).get(10, TimeUnit.SECONDS);
    }

    private static OptionsPanelDataModel copy(OptionsPanelDataModel from) {
        OptionsPanelDataModel o = new OptionsPanelDataModel();
        o.threadsProperty().set(from.getThreads());
        o.flacCompressionProperty().set(from.getFlacCompression());
        o.qualityProperty().set(from.getQuality());
        o.bitsProperty().set(from.getBits());
        o.sampleRateProperty().set(from.getSampleRate());
        o.skipSizeProperty().set(from.getSkipSize());
        o.gainValueProperty().set(from.getGainValue());
        return o;
    }

    private static Path wav(Path folder, String name, int channels, float rate, double seconds) throws Exception {
        Files.createDirectories(folder);
        // The frame count is truncated: 8000 × 0.5 = 4000 frames, and with 2 channels of 2 bytes
        // that makes 16000 bytes.
        int frames = (int) (rate * seconds);
        byte[] data = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000, written as the same sample in every channel.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) {
                // Low byte first, matching the little-endian AudioFormat below.
                data[(i * channels + c) * 2] = (byte) s;
                data[(i * channels + c) * 2 + 1] = (byte) (s >> 8);
            }
        }
        Path file = folder.resolve(name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data),
                new AudioFormat(rate, 16, channels, true, false), frames), AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    private SoxTask task(List<Path> files, Path in, Path out, Panels p) {
        // Passes the task a mutable copy of the file list.
        return new SoxTask(new ArrayList<>(files), new SoxTaskConfiguration(in, out, p.model));
    }

    @Test
    void convertsWavToFlacAtAnotherRate() throws Exception {
        Path in = dir.resolve("in"), out = dir.resolve("out");
        List<Path> files = List.of(wav(in, "a.wav", 2, 8000, 0.5), wav(in, "b.wav", 2, 8000, 0.5));
        Files.createDirectories(out);
        Panels p = load(Extension.WAV, Extension.FLAC);
        setOptions(p, o -> {
            o.changeSampleRateProperty().set(true);
            // 4000 Hz is half the 8000 Hz of the generated input, which the check below reads back
            // from each output.
            o.sampleRateProperty().set("4000");
        });

        SoxTask task = task(files, in, out, p);
        // run() executes the task on this thread, so it has finished when it returns and get()
        // does not block.
        task.run();

        assertEquals(Errors.OK, task.get());
        assertEquals(2, task.getResults().size());
        for (String name : List.of("a.flac", "b.flac")) {
            Path flac = out.resolve(name);
            // Every FLAC stream starts with the four bytes fLaC.
            assertEquals("fLaC", new String(Files.readAllBytes(flac), 0, 4));
            assertEquals(4000.0, SoxUtils.getSampleRate(flac));
        }
        // An empty message marks a file that converted, and each input gives one output.
        assertTrue(task.getResults().stream().allMatch(r -> r.messageProperty().get().isEmpty()
                && r.getOutputFiles().size() == 1));
    }

    @Test
    void splitsChannelsAndKeepsTheFolders() throws Exception {
        Path in = dir.resolve("in"), out = dir.resolve("out");
        // The input sits in the day1 subfolder, which preserveFolders recreates below the output
        // folder.
        Path file = wav(in.resolve("day1"), "stereo.wav", 2, 8000, 0.2);
        Files.createDirectories(out);
        Panels p = load(Extension.WAV, Extension.WAV);
        setOptions(p, o -> {
            o.splitChannelsProperty().set(true);
            o.preserveFoldersProperty().set(true);
            o.changeGainProperty().set(true);
            o.gainValueProperty().set("-3");
        });

        SoxTask task = task(List.of(file), in, out, p);
        task.run();

        assertEquals(Errors.OK, task.get());
        // Splitting adds _CH01 and _CH02 to the base name, and each of the two files is mono.
        for (String name : List.of("stereo_CH01.wav", "stereo_CH02.wav")) {
            assertEquals(1, SoxUtils.getChannels(out.resolve("day1").resolve(name)));
        }
    }

    @Test
    void failedAndRefusedFilesGiveAnErrorCode() throws Exception {
        Path in = dir.resolve("in");
        Path broken = in.resolve("broken.wav");
        Path good = wav(in, "good.wav", 1, 8000, 0.2);
        // Text rather than audio, so sox fails on this file while the good one converts; results
        // follow the input order, with the broken file at index 0.
        Files.writeString(broken, "not a sound file");
        Panels p = load(Extension.WAV, Extension.FLAC);

        SoxTask task = task(List.of(broken, good), in, dir.resolve("out"), p);
        Files.createDirectories(dir.resolve("out"));
        task.run();
        // One failed file makes the whole run FILES_FAILED, even though the other file converted.
        assertEquals(Errors.FILES_FAILED, task.get());
        assertFalse(task.getResults().get(0).messageProperty().get().isEmpty());
        assertTrue(task.getResults().get(1).messageProperty().get().isEmpty());

        // writing into the input folder in the same format would overwrite the recording: refused
        Panels same = load(Extension.WAV, Extension.WAV);
        SoxTaskConfiguration config = new SoxTaskConfiguration(in, in, same.model);
        // With the same folder for input and output in the same format, getSoxForFile throws
        // IOException before anything is written.
        assertThrows(java.io.IOException.class,
                () -> config.getSoxForFile(good, 1, 1, new ConversionResult(good)));

        // nothing left after skipping small files
        setOptions(p, o -> {
            o.skipFilesProperty().set(true);
            // The small good file falls under this size limit, so no file is left to convert and
            // the run returns NO_FILES.
            o.skipSizeProperty().set("1");
        });
        SoxTask skipping = task(List.of(good), in, dir.resolve("out"), p);
        skipping.run();
        assertEquals(Errors.NO_FILES, skipping.get());
    }

    @Test
    void cancelStopsTheRun() throws Exception {
        Path in = dir.resolve("in"), out = dir.resolve("out");
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each file is 441000 frames of 16-bit mono, 882000 bytes of audio, so the run lasts
            // long enough to be cancelled partway.
            files.add(wav(in, "f" + i + ".wav", 1, 44100, 10));
        }
        Files.createDirectories(out);
        Panels p = load(Extension.WAV, Extension.FLAC);
        setOptions(p, o -> {
            // With one thread the files convert one at a time, starting with f0.
            o.threadsProperty().set(1);
            o.changeSampleRateProperty().set(true);
            o.sampleRateProperty().set("22050");
        });
        SoxTask task = task(files, in, out, p);
        Thread runner = new Thread(task);
        runner.start();
        // The interrupt comes once the first output exists, while later files are still waiting.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> Files.exists(out.resolve("f0.flac")));
        task.interruptExecutor();
        runner.join(10000);

        assertTrue(task.isCancelled());
        // At least one file is marked Cancelled, and the last file is never written.
        assertTrue(task.getResults().stream().anyMatch(r -> r.messageProperty().get().equals("Cancelled")));
        assertFalse(Files.exists(out.resolve("f7.flac")));
    }

    @Test
    void renamesByTheStampInTheName() throws Exception {
        Panels p = load(Extension.WAV, Extension.FLAC);
        RenamePanelDataModel rename = new RenamePanelDataModel();
        rename.renameProperty().set(true);
        rename.timeFormat1Property().set(true);
        rename.userDefinedFormatProperty().set(true);
        rename.prefixProperty().set("SITE_");
        rename.suffixProperty().set("_x");
        for (var text : List.of(rename.projectIdProperty(), rename.deploymentIdProperty(),
                rename.deploymentSiteProperty(), rename.recorderIdProperty())) {
            // The project, deployment, site and recorder fields are emptied before the
            // user-defined format is checked.
            text.set("");
        }
        WaitForAsyncUtils.asyncFx(() -> p.rename.applyModel(rename)).get(10, TimeUnit.SECONDS);
        RenamePanelDataModel model = p.model.getRenameModel();
        // The name is the prefix, then the stamp taken from the file name, then the suffix.
        assertEquals("SITE_20240131_235959_x", model.getFilename("rec_20240131_235959"));

        // SoundTrap names, and the time moved to UTC from the recorder's offset
        rename.timeFormat1Property().set(false);
        rename.timeFormat2Property().set(true);
        rename.adjustTimeProperty().set(true);
        rename.timeZoneProperty().set(ZoneOffset.ofHours(2));
        WaitForAsyncUtils.asyncFx(() -> p.rename.applyModel(rename)).get(10, TimeUnit.SECONDS);
        // The recorder's name carries its time after the dot; with the time adjusted from a +2
        // offset, hour 12 becomes hour 10 and gets a Z.
        assertEquals("SITE_20190501_100000Z_x", model.getFilename("5038.190501120000"));

        // project format with project, site and day folders
        rename.userDefinedFormatProperty().set(false);
        rename.brpFormatProperty().set(true);
        rename.createFoldersProperty().set(true);
        rename.projectIdProperty().set("P1");
        rename.deploymentIdProperty().set("D1");
        rename.deploymentSiteProperty().set("S1");
        rename.recorderIdProperty().set("R1");
        rename.timeFormat1Property().set(true);
        rename.timeFormat2Property().set(false);
        WaitForAsyncUtils.asyncFx(() -> p.rename.applyModel(rename)).get(10, TimeUnit.SECONDS);
        // With a 48000 Hz sample rate, the name carries 048K.
        model.sampleRateProperty().set(48000);
        Path in = dir.resolve("in");
        Path file = wav(in, "rec_20240131_235959.wav", 1, 8000, 0.1);
        ConversionResult result = new ConversionResult(file);
        new SoxTaskConfiguration(in, dir.resolve("out"), p.model).getSoxForFile(file, 1, 1, result);
        // The folders are project and deployment with the output format, then the four ids, then
        // ids plus the day. The time still moves two hours back, 23:59:59 to 21:59:59 Z, because
        // the offset and the adjustment are still set.
        assertEquals(dir.resolve("out/P1_D1_flac/P1_D1_S1_R1/P1D1_S1_R1_20240131/P1D1_048K_S1_R1_20240131_215959Z.flac"),
                result.getOutputFiles().get(0));
    }
}
