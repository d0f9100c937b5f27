package edu.nornedor.raven.core.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.exception.FileIoException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import javafx.concurrent.Task;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

/** Signals built from WAV files through the real soxi, read back through sox, saved and loaded. */
public class SignalSourceTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() throws Exception {
        // Task.updateMessage/updateProgress post to the FX thread
        FxToolkit.registerPrimaryStage();
    }

    /** Writes a 16-bit mono WAV at 8 kHz holding the given samples. */
    public static Path writeWav(Path file, short[] samples) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            bytes.putShort(s);
        }
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, samples.length)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file.toFile());
        }
        return file;
    }

    public static short[] ramp(int n, int start) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) ((start + i * 37) % 30000 - 15000);
        }
        return s;
    }

    static float[] readAll(SignalSource signal, int n) throws Exception {
        float[][] data = new float[1][n];
        try (SignalReader reader = signal.getReader()) {
            int read = 0;
            while (read < n) {
                int r = reader.readData(n - read, new int[] {1}, data, read);
                if (r <= 0) {
                    break;
                }
                read += r;
            }
            assertEquals(n, read);
        }
        return data[0];
    }

    static float[] asFloats(short[]... parts) {
        int n = 0;
        for (short[] p : parts) {
            n += p.length;
        }
        float[] f = new float[n];
        int i = 0;
        for (short[] p : parts) {
            for (short s : p) {
                f[i++] = s / 32768f;
            }
        }
        return f;
    }

    static SignalSourceResult run(Task<SignalSourceResult> task) throws Exception {
        task.run();
        return task.get();
    }

    @Test
    void signalFromOneFileHasSoxiFormatAndReadsBackItsSamples() throws Exception {
        short[] samples = ramp(1000, 0);
        Path wav = writeWav(dir.resolve("one.wav"), samples);

        SignalSourceResult result = run(SignalSourceBuilder.taskForList(List.of(wav), null, false));

        SignalSource signal = result.signal();
        assertTrue(result.badFiles().isEmpty());
        RavenAudioFileFormat format = signal.getSignalFormat();
        assertEquals("wav", format.getType());
        assertEquals(8000f, format.getSampleRate());
        assertEquals(1, format.getNumChannels());
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(1000, format.getSampleLength());
        assertEquals(Duration.ofMillis(125), signal.getDurationRaw());
        assertEquals(Instant.EPOCH, signal.getReferenceTime());
        assertArrayEquals(asFloats(samples), readAll(signal, 1000));
    }

    /** A recording of more than 2^31 samples (a WAV header that says so is enough for soxi) keeps its length. */
    @Test
    void longRecordingKeepsItsSampleCount() throws Exception {
        long n = 3_000_000_000L;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + n)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt((int) n);
        Path wav = Files.write(dir.resolve("long.wav"), header.array());

        SignalSource signal = run(SignalSourceBuilder.taskForList(List.of(wav), null, false)).signal();
        assertEquals(n, signal.getSignalFormat().getSampleLength());
        assertEquals(Duration.ofHours(104).plusMinutes(10), signal.getDurationRaw());
    }

    @Test
    void signalFromFolderSkipsBadFilesAndReadsAcrossFiles() throws Exception {
        short[] first = ramp(800, 0);
        short[] second = ramp(600, 5);
        writeWav(dir.resolve("rec_20200131_120000.wav"), first);
        writeWav(dir.resolve("rec_20200131_120001.wav"), second);
        Files.writeString(dir.resolve("rec_20200131_120002.wav"), "not a sound file");

        SignalSourceResult result = run(SignalSourceBuilder.taskForPath(dir, null, false));

        SignalSource signal = result.signal();
        assertEquals(List.of(dir.resolve("rec_20200131_120002.wav")), result.badFiles());
        assertEquals(2, signal.getFileList().size());
        assertEquals(Instant.parse("2020-01-31T12:00:00Z"), signal.getReferenceTime());
        assertEquals(1400, signal.getExtentRaw().getSpan());
        assertEquals(Duration.ofMillis(175), signal.getDurationRaw());
        assertArrayEquals(asFloats(first, second), readAll(signal, 1400));

        // skip into the second file, then read the rest
        float[][] tail = new float[1][500];
        try (SignalReader reader = signal.getReader()) {
            assertEquals(900, reader.skip(900));
            assertEquals(500, reader.readData(500, new int[] {1}, tail, 0));
            assertEquals(-1, reader.readData(1, new int[] {1}, tail, 0));
        }
        float[] all = asFloats(first, second);
        assertArrayEquals(Arrays.copyOfRange(all, 900, 1400), tail[0]);
    }

    @Test
    void stereoFileReadsChannelOneAndSkipsWholeFrames() throws Exception {
        short[] left = ramp(1000, 0);
        short[] right = ramp(1000, 11000);
        writeWav(dir.resolve("left.wav"), left);
        writeWav(dir.resolve("right.wav"), right);
        Path stereo = dir.resolve("stereo.wav");
        Process sox = new ProcessBuilder("sox", "-M", dir.resolve("left.wav").toString(),
                dir.resolve("right.wav").toString(), stereo.toString()).inheritIO().start();
        assertEquals(0, sox.waitFor());

        SignalSource signal = run(SignalSourceBuilder.taskForList(List.of(stereo), null, false)).signal();

        assertEquals(2, signal.getSignalFormat().getNumChannels());
        assertArrayEquals(asFloats(left), readAll(signal, 1000));
        float[][] tail = new float[1][400];
        try (SignalReader reader = signal.getReader()) {
            assertEquals(600, reader.skip(600));
            assertEquals(400, reader.readData(400, new int[] {1}, tail, 0));
        }
        assertArrayEquals(Arrays.copyOfRange(asFloats(left), 600, 1000), tail[0]);
    }

    @Test
    void fileThatIsMissingOrNoSoundFails() throws Exception {
        Path text = Files.writeString(dir.resolve("text.wav"), "not a sound file");
        assertThrows(FileIoException.class, () -> AudioFileUtils.getFileFormat(dir.resolve("gone.wav").toFile()));
        assertThrows(FileIoException.class, () -> AudioFileUtils.getFileFormat(text.toFile()));
        assertFalse(AudioFileUtils.isAudioFile(text.toFile()));
    }

    @Test
    void savedSignalLoadsBackEqual() throws Exception {
        short[] samples = ramp(500, 3);
        writeWav(dir.resolve("a_20200131_120000.wav"), samples);
        SignalSource signal = run(SignalSourceBuilder.taskForPath(dir, null, false)).signal();
        signal.getCommonRootPath();
        Path saved = dir.resolve("signal" + SignalSource.EXT);

        signal.save(saved);
        SignalSource loaded = SignalSource.load(saved);

        assertEquals(signal, loaded);
        assertArrayEquals(asFloats(samples), readAll(loaded, 500));
    }

    @Test
    void movedSignalAsksForTheNewRoot() throws Exception {
        Path oldRoot = Files.createDirectory(dir.resolve("old"));
        short[] samples = ramp(400, 7);
        writeWav(oldRoot.resolve("x.wav"), samples);
        SignalSource signal = run(SignalSourceBuilder.taskForPath(oldRoot, null, false)).signal();
        assertEquals(oldRoot, signal.getCommonRootPath());
        Path saved = dir.resolve("moved" + SignalSource.EXT);
        signal.save(saved);
        Path newRoot = Files.move(oldRoot, dir.resolve("new"));

        SignalSource loaded = SignalSource.load(saved);
        assertFalse(SignalSource.validateRootPath(loaded, original -> null), "cancelled");

        Path[] asked = new Path[1];
        assertTrue(SignalSource.validateRootPath(loaded, original -> {
            asked[0] = original;
            return newRoot;
        }));
        assertEquals(oldRoot, asked[0]);
        assertEquals(newRoot, loaded.getRootPath());
        assertEquals(newRoot.resolve("x.wav"), loaded.getFileList().get(0).getFilePath());
        assertArrayEquals(asFloats(samples), readAll(loaded, 400));
    }
}
