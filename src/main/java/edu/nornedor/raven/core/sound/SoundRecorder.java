/*
 * Records mono audio from a capture line into a temporary WAV file while streaming the same
 * samples to a chart window. start() prepares the Recorder (opens the line, creates the file,
 * clears the chart data), hands it to a single-thread executor and schedules a timer task that
 * stops it after the given duration. The Recorder's run loop and its synchronized stop() share the
 * running flag and the output file, and stop() finishes by asking the SoundPlayer to stop and
 * reload. Status changes go through a lazily created read-only JavaFX property.
 */
package edu.nornedor.raven.core.sound;

import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class uses java sound API to record sound using the
 * microphone.
 */
@Deprecated
public class SoundRecorder {

    private static final Logger sLog = LoggerFactory.getLogger(SoundRecorder.class);
    private static final int DEFAULT_NUMBER_BITS = 16;
    private static final float DEFAULT_RECORDING_RATE = 44100;
    private static final int DEFAULT_RECORDING_CHANNELS = 1;
    private static final String RECORD_NAME = "SoundRecorder Thread";
    AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
    public static final String REC_EXT = ".wav";
    private static final boolean RECORDING_BIG_ENDIAN = false;
    /**
     * Signed 16-bit little-endian PCM at 44100 Hz, one channel, so each frame is 2 bytes; run()
     * decodes bytes on this basis.
     */
    private static final AudioFormat RECORDING_FORMAT = new AudioFormat(DEFAULT_RECORDING_RATE,
            DEFAULT_NUMBER_BITS, DEFAULT_RECORDING_CHANNELS,
            true, RECORDING_BIG_ENDIAN);
    /**
     * One worker thread, so recordings submitted back to back run one after another, not at once.
     */
    ExecutorService recordRunner = Executors.newFixedThreadPool(1,
            new DaemonThreadFactory(RECORD_NAME));

    private Recorder recorder;
    private final SignalChartWindow signalChartWindow;
    private ReadOnlyObjectWrapper<RecordStatus> status;
    private final SoundPlayer soundPlayer;
    private TimerTask stopTask;
    private Timer timer;

    /**
     * Creating the Recorder here also sets the status to UNKNOWN through the lazily built status
     * property.
     */
    public SoundRecorder(SoundPlayer soundPlayer, SignalChartWindow signalChartWindow) {
        this.recorder = new Recorder();
        this.soundPlayer = soundPlayer;
        this.signalChartWindow = signalChartWindow;
        this.timer = new Timer(true);  // daemon thread to stop recording based on duration limit
    }

    /**
     * Begin audio recording.
     * @param duration The limit of how long to record in milliseconds.
     */
    public void start(long duration) throws Exception {

        // prepare() must finish before the Recorder is submitted, because run() starts the data
        // line and appends to the output file that prepare() creates.
        recorder.prepare();
        recordRunner.submit(recorder);
        stopTask = new TimerTask() {
            @Override
            public void run() {
                recorder.stop();
            }
        };
        // The task fires once after duration milliseconds; for example 5000 stops recording after
        // about five seconds unless stop() cancels it first.
        timer.schedule(stopTask, duration);
    }

    /**
     * Stop audio recording, reload audio into player.
     */
    public void stop() {
        // running only becomes true once run() has started on the executor thread, so a stop
        // before then skips the Recorder's stop.
        if(recorder.running) {
            recorder.stop();
        }
        if(stopTask != null) {
            stopTask.cancel();
        }

    }


    /**
     * Runnable object for recording thread.
     */
    private class Recorder implements Runnable {
        // Private Instance Fields

        boolean running = false;

        AppendableWavFile outputFile;

        TargetDataLine dataLine;
        AudioFormat format;

        private File tempFile;

        public Recorder() {
            setStatus(RecordStatus.UNKNOWN);
        }

        @Override
        public void run() {
            running = true;
            setStatus(RecordStatus.RECORDING);
            sLog.info("Start recording runnable");

            dataLine.start();
            sLog.debug("Start capturing...");
            AudioInputStream ais = new AudioInputStream(dataLine);

            // Get a thread-specific buffer size
            try {
                // 3000 frames per read; with 2-byte frames this is a 6000-byte buffer holding 3000
                // samples.
                byte[] buffer = new byte[3000*format.getFrameSize()];

                // Full-scale value for signed samples: 2^(16-1) = 32768, so a sample of 16384
                // becomes 0.5 and -32768 becomes -1.0.
                float divideBy = (float) Math.pow(2, format.getSampleSizeInBits() - 1);

                int index = 0;

                while(running) {
                    // TODO this needs to be modified to enforce buffer size limit.
                    // try to max out dataLine
                    // stop playback when buffer is full.

                    float[] sampleBuffer = new float[buffer.length / format.getFrameSize()];
                    int numBytesRead = 0;
                    // read() returns -1 at end of stream; only positive counts are handled, and
                    // the loop keeps polling while running is true.
                    if ((numBytesRead = ais.read(buffer)) > 0) {
                        // A copy is taken because buffer is reused on the next read while the copy
                        // goes to the file.
                        byte[] data = Arrays.copyOf(buffer, numBytesRead);
                        // Locks on the same Recorder as the synchronized stop(), so appending and
                        // closing the file never overlap; rechecking running after taking the lock
                        // keeps data from being appended once stop() has closed the file.
                        synchronized (this) {
                            if (!running) {
                                break;
                            }
                            outputFile.append(data);
                        }

                        // utility to copy bytes from buffer to floats
                        int c = 0;
                        // Reads the bytes as little-endian shorts to match RECORDING_FORMAT;
                        // capacity() is numBytesRead / 2, the number of samples read.
                        ShortBuffer sBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

                        for (int i = 0; i < sBuffer.capacity(); i++) {
                            // this assumes only mono is being recorded;
                            // assumption needs to be modified to accomodate other audio formats.
                            // After we get the float value, add it to the sample data list.
                            sampleBuffer[c++] = ((float) sBuffer.get(i)) / divideBy;
                        }
                        // The chart data is updated on the JavaFX application thread; sampleBuffer
                        // is a fresh array each pass, so the queued task is not disturbed by later
                        // reads.
                        Platform.runLater(() -> {
                            signalChartWindow.getSampleData().addAll(sampleBuffer, 0, sBuffer.capacity());
                        });
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                setStatus(RecordStatus.STOPPED);
            }
        }

        public void prepare() throws Exception {
            // Cleared here so that a stop before run() begins does not call the Recorder's stop().
            running = false;
            format = getRecordingFormat();

            // Gives the chart an empty observable array so the new recording does not append to
            // earlier sample data.
            Platform.runLater(() -> {
                signalChartWindow.setSampleData(
                        FXCollections.observableFloatArray());
            });
            //Get things set up for capture
            DataLine.Info dataLineInfo =
                    new DataLine.Info(TargetDataLine.class, format);
            // Lists the matching capture lines on standard output.
            Line.Info[] sourceInfo = AudioSystem.getTargetLineInfo(dataLineInfo);
            for(Line.Info info :sourceInfo) {

                System.out.println(info);
            }

            // This check only logs; getLine below is attempted either way.
            if (!AudioSystem.isLineSupported(dataLineInfo)) {
                sLog.error("Line not supported for " + dataLineInfo);
            } else {
                sLog.info("line is supported for " + dataLineInfo);
            }

            dataLine =
                    (TargetDataLine) AudioSystem.getLine(dataLineInfo);
            dataLine.open(format);
            sLog.info("created data recordLine.");
            try {
                // The temporary file is removed when the JVM exits.
                tempFile = Files.createTempFile("rvn-rec-", REC_EXT).toFile();
                tempFile.deleteOnExit();

                sLog.debug("------- writing to temp audio file " + tempFile.toString());

                outputFile = new AppendableWavFile(tempFile,
                        (int) DEFAULT_RECORDING_RATE,
                        DEFAULT_RECORDING_CHANNELS,
                        DEFAULT_NUMBER_BITS);
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(RecordStatus.READY);

        }

        /**
         * Synchronized with the append block in run(), so the file is closed only between appends.
         */
        public synchronized void stop() {
            sLog.info("Recording stopped.");
            running = false;
            dataLine.stop();
            dataLine.close();
            try {
                outputFile.close();
                // With reload set, SoundPlayer prepares a line for its current signal again if one
                // is set, and resubmits its playback.
                soundPlayer.stopAndReload();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                setStatus(RecordStatus.STOPPED);
            }
        }
    }


    /**
     * Every call returns the same shared AudioFormat constant.
     */
    public AudioFormat getRecordingFormat() {
        return RECORDING_FORMAT;
    }

    /**
     * Falls back to UNKNOWN while no status wrapper has been created.
     */
    public final RecordStatus getStatus() {
        return (status == null) ? RecordStatus.UNKNOWN : status.get();
    }

    public ReadOnlyObjectProperty<RecordStatus> statusProperty() {
        return statusPropertyImpl().getReadOnlyProperty();
    }

    /**
     * Sets the status of the recorder.
     *
     * @param value The recorder status.
     */
    private void setStatus(RecordStatus value) {
        statusPropertyImpl().set(value);
    }

    /**
     * Property implementation for the status of the recorder.
     *  @return A ReadOnlyObjectWrapper which contains the RecordStatus of the recorder.
     */
    private ReadOnlyObjectWrapper<RecordStatus> statusPropertyImpl() {
        // The wrapper is built on first use; getBean and getName identify it to listeners as this
        // recorder's status.
        if (status == null) {
            status = new ReadOnlyObjectWrapper<RecordStatus>() {
                @Override
                protected void invalidated() {
                }

                @Override
                public Object getBean() {
                    return SoundRecorder.this;
                }

                @Override
                public String getName() {
                    return "status";
                }
            };
        }
        return status;
    }

    /**
     * Recorder moves from UNKNOWN to READY in prepare(), to RECORDING in run(), and to STOPPED
     * when stop() or run() finishes.
     */
    public enum RecordStatus {
        UNKNOWN, READY, RECORDING, STOPPED;
    }
}
