/*
 * Plays the mono 16-bit signal of a bound signal source through a javax.sound output line, between
 * a start and a stop time, at a variable rate and volume. Whenever a source arrives or playback is
 * restarted, Playback opens a line, sets status READY and is queued on a single playback thread.
 * There its run method waits until the status leaves READY and STOPPED, reads the whole span into
 * memory and writes it one sample at a time. The public play, pause and stop calls change shared
 * flags and the status property, and wake the playback loop through its lock. A TimeUpdater on its
 * own thread publishes the position in microseconds every 40 ms.
 */
package edu.nornedor.raven.core.sound;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;
import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.chart.SignalPossessor;
import edu.nornedor.raven.core.data.SignalSourceProperty;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SoundPlayer plays raw mono 16-bit PCM little-endian signed sound.
 *
 */
public class SoundPlayer extends SignalPossessor {
    private static final Logger LOG = LoggerFactory.getLogger(SoundPlayer.class);

    public static final boolean DEFAULT_BIG_ENDIAN = false;


    private static final long TIME_UPDATE_INTERVAL = 40;     // 40 ms, 25 Hz
    private final Playback player;
    /**
     * A single thread means a newly queued run begins only after the previous run has returned.
     */
    private final ExecutorService playExecutor = Executors.newFixedThreadPool(1,
            new DaemonThreadFactory("playback"));
    private final ExecutorService timerExecutor = Executors.newFixedThreadPool(1,
            new DaemonThreadFactory("timer"));

    /**
     * Start and stop positions in nanoseconds, since run divides them by 1e9 to get seconds; a
     * stop at or before the start makes TimeUpdater count the position downward.
     */
    private long startTime = 0;
    private long stopTime = 0;

    private final SimpleFloatProperty volume = new SimpleFloatProperty(1f);

    /**
     * Channel selection handed to the reader; a null map, or one longer than the source's channel
     * count, makes run fall back to the first channel only.
     */
    private int[] channelMap;

    /**
     * Source samples advanced per written sample: 2.0 skips every other sample, and 0.5
     * interpolates one extra sample between each pair.
     */
    private final DoubleProperty playbackRate = new SimpleDoubleProperty(1.0);
    /**
     * Playback position in microseconds, set by TimeUpdater and once more by stop.
     */
    private final ReadOnlyObjectWrapper<Long> currentTime = new ReadOnlyObjectWrapper<>(this, "currentTime");


    public SoundPlayer(SignalSourceProperty signalProp) {
        super();
        setStatus(PlayStatus.UNKNOWN);
        player = new Playback();

        signalSourceProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                try {
                    player.prepare();
                    playExecutor.submit(player);
                } catch (LineUnavailableException e) {
                    LOG.error("Error preparing playback", e);
                }
            }
        });
        // The bind comes after the listener is added, so a non-null source already held by
        // signalProp fires the listener and is prepared and queued at once.
        signalSourceProperty().bind(signalProp);

    }

    public final Double getPlaybackRate() {
        return playbackRate.getValue();
    }

    public final void setPlaybackRate(Double rate) {
        playbackRate.set(rate);
    }

    public final DoubleProperty playbackRateProperty() {
        return playbackRate;
    }

    public ReadOnlyObjectProperty<Long> currentTimeProperty() {
        return currentTimePropertyImpl().getReadOnlyProperty();
    }

    private ReadOnlyObjectWrapper<Long> currentTimePropertyImpl() {
        return currentTime;
    }

    /**
     * Only PAUSED, READY, STOPPED and COMPLETE act; in UNKNOWN (no source prepared yet) or PLAYING
     * the call does nothing. STOPPED and COMPLETE need a fresh prepare because the finished run
     * closed its line.
     */
    public void play() {
        LOG.debug("player.play() {}", getStatus());
            switch (getStatus()) {
                case PAUSED:
                    player.resume();
                    break;
                case READY:
                    player.play();
                    break;
                case STOPPED:
                case COMPLETE:
                    try {
                        player.prepare();
                        playExecutor.submit(player);
                        player.play();
                    } catch (LineUnavailableException e) {
                        LOG.error("Error preparing playback", e);
                    }
            }
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        stop(false);
    }

    public void stopAndReload() {
        stop(true);
    }

    /**
     * With reload, a new line is opened and a new run is queued, leaving status READY so that the
     * next play starts again from startTime.
     */
    private void stop(boolean reload) {
        LOG.info("SoundPlayer.stop()  Status: {}", getStatus());
        if(getStatus() != null && getStatus() != PlayStatus.UNKNOWN)
            player.stop();
        if(getSignalSource() != null && reload) {
            try{
                player.prepare();
                playExecutor.submit(player);
            } catch(Exception e) {
                LOG.error("Error in SoundPlayer.stop()", e);
            }

        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }


    /**
     * Clamps percent into 0..1 and maps it linearly onto the control's range; for MASTER_GAIN,
     * which is in decibels, a range of -80 to 6 with 0.5 gives -37.
     */
    private void setControl(float percent, FloatControl gainControl) {
        if (percent > 1) {
            percent = 1;
        }
        if (percent < 0) {
            percent = 0;
        }
        float min = gainControl.getMinimum();
        float max = gainControl.getMaximum();
        float range = max - min;
        gainControl.setValue(min + range * percent);
    }

    public final Float getVolume() {
        return volume.getValue();
    }

    public final void setVolume(Float volume) {
        this.volume.set(volume);
    }

    public final FloatProperty volumeProperty() {
        return this.volume;
    }

    public enum PlayStatus {
        UNKNOWN,
        READY,
        PLAYING,
        COMPLETE,
        STOPPED,
        PAUSED
    }

    private void setStatus(PlayStatus status) {
        statusPropertyImpl().set(status);
    }

    /**
     * Status of the player.
     */
    private ReadOnlyObjectWrapper<PlayStatus> status;

    /**
     * Reads UNKNOWN until the wrapper is created lazily by the first setStatus or statusProperty
     * call.
     */
    public final PlayStatus getStatus() {
        return status == null ? PlayStatus.UNKNOWN : status.get();
    }

    public ReadOnlyObjectProperty<PlayStatus> statusProperty() {
        return statusPropertyImpl().getReadOnlyProperty();
    }

    private ReadOnlyObjectWrapper<PlayStatus> statusPropertyImpl() {
        if (status == null) {
            status = new ReadOnlyObjectWrapper<PlayStatus>() {
                @Override
                protected void invalidated() {
                }

                @Override
                public Object getBean() {
                    return SoundPlayer.this;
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
     * Clamps to -1..1, scales by 32767, truncates toward zero and packs the result little-endian
     * to match the line format: 0.5 becomes 16383, written as bytes 0xFF then 0x3F.
     */
    private static byte[] float2Short(float samp) {
        short sample = (short) ((Math.max(Math.min(samp, 1f), -1f)) * Short.MAX_VALUE);
        return ByteBuffer.allocate(2)
                         .order(ByteOrder.LITTLE_ENDIAN)
                         .putShort(sample)
                         .array();
    }

    public int[] getChannelMap() {
        return channelMap;
    }

    public void setChannelMap(int[] channelMap) {
        this.channelMap = channelMap;
    }

    /**
     * prepare, play, pause, resume and stop run on the caller's thread, while run executes on the
     * playback thread; they share running, paused and outputLine, and pauseLock guards waking a
     * paused run.
     */
    private class Playback implements Runnable {
        public Playback() {
            // A volume change reaches the line at once only while the line is open and has a
            // master gain; otherwise prepareImpl applies the current volume when it next opens a
            // line.
            volumeProperty().addListener((observable, oldValue, newValue) -> {
                float vol;
                if (newValue.floatValue() < 0) {
                    vol = 0;
                } else if (newValue.floatValue() > 1) {
                    vol = 1;
                } else {
                    vol = newValue.floatValue();
                }
                if (outputLine != null && outputLine.isOpen() &&
                    outputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    FloatControl gainControl = (FloatControl) outputLine
                            .getControl(FloatControl.Type.MASTER_GAIN);
                    setControl(vol, gainControl);
                }
            });
        }

        private boolean running;
        private boolean paused;
        private final Object pauseLock = new Object();
        private SourceDataLine outputLine;
        private final TimeUpdater timeUpdater = new TimeUpdater();

        /**
         * Opens the output line if needed and marks the player ready.
         *
         * @throws LineUnavailableException if the output line cannot be obtained or opened
         */
        private void prepareImpl() throws LineUnavailableException {
            paused = true;
            LOG.debug("preparing media {}", getSignalSource().getDurationComposite());

            RavenAudioFileFormat ff = getSignalSource().getSignalFormat();

            // A frame size of 2 bytes and a frame rate equal to the sample rate follow from 16-bit
            // mono; false selects little-endian, matching float2Short.
            AudioFormat desiredFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    ff.getSampleRate(),
                    16,     // 16-bit samples
                    1,  // Only mono
                    2,
                    ff.getSampleRate(),
                    false);

            DataLine.Info info = new DataLine.Info(SourceDataLine.class, desiredFormat);


            // An open line is reused. A line closed by stop or by a finished run is replaced, and
            // that replacement is what lets an older run detect a reload.
            if (outputLine == null || !outputLine.isOpen()) {
                outputLine = (SourceDataLine) AudioSystem.getLine(info);
                outputLine.open(desiredFormat);
                if (outputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    FloatControl gainControl = (FloatControl) outputLine
                            .getControl(FloatControl.Type.MASTER_GAIN);
                    setControl(getVolume(), gainControl);
                }

            }
            timeUpdater.setDataLine(outputLine);
            setStatus(PlayStatus.READY);
            paused = false;
        }

        @Override
        public void run() {
            running = true;
            // Captures the line this run was prepared for, so a later prepare that replaces
            // outputLine can be recognised.
            SourceDataLine line = outputLine;
            try (SignalReader reader = getSignalSource().getReader()) {

                // Polls every 100 ms until play sets PLAYING; after a stop without reload this run
                // keeps waiting here until the next play replaces its line.
                while (getStatus() == PlayStatus.READY || getStatus() == PlayStatus.STOPPED) {
                    Thread.sleep(100);
                }
                if (line != outputLine) {
                    return; // stopped and reloaded meanwhile: the run of the new line plays
                }
                line.start();

                LOG.debug("playback startTime, stopTime {}, {}", startTime, stopTime);
                // Example: at 44100 Hz a startTime of 0.5e9 ns gives frame 22050 and a stopTime of
                // 1.5e9 gives 66150, so 44100 samples play; abs keeps the count positive when stop
                // lies before start.
                long startFrame = (int) Math.floor(getSignalSource().getSignalFormat().getSampleRate() * (startTime / 1e9));
                long skipped = reader.skip(startFrame);
                LOG.info("Skipped {} samples.", skipped);
                long stopFrame = (int) Math.floor(getSignalSource().getSignalFormat().getSampleRate() * (stopTime / 1e9));
                long numPlaybackSamples = Math.abs(stopFrame - startFrame);
                if (numPlaybackSamples > Integer.MAX_VALUE) {
                    LOG.error("Requested number of playback samples {} exceeds int max value.", numPlaybackSamples);
                    numPlaybackSamples = Integer.MAX_VALUE;
                }

                /*
                 * Get playback data
                 */
                double idx = 0;

                LOG.debug("playing from frame {} to {}, index = {}, running = {}, paused = {}",
                        startFrame, stopFrame, idx, running, paused);
                // The whole span is read at once into a single-channel buffer of at most
                // Integer.MAX_VALUE samples, after the clamp above.
                float[][] playbackBuffer = new float[1][(int) numPlaybackSamples];
                int[] channelMap = getChannelMap();
                // For a stereo source the fallback map becomes {1, 0}, selecting the first
                // channel.
                if (channelMap == null || channelMap.length > getSignalSource().getSignalFormat().getNumChannels()) {
                    LOG.info("Channel Map is null.  Set play first channel");
                    channelMap = new int[getSignalSource().getSignalFormat().getNumChannels()];
                    channelMap[0] = 1;
                }
                LOG.debug("SoundPlayer Channel Map: {}", Arrays.toString(channelMap));
                int len = reader.readData((int) numPlaybackSamples, channelMap, playbackBuffer, 0);
                LOG.info("Read {} samples in buffer, {}s.",len,len/getSignalSource().getSignalFormat().getSampleRate());

                // The loop ends at the end of the span, on stop, or on an interrupted pause wait.
                // Keeping ceil(idx) below the count also keeps the interpolation's upper neighbour
                // inside the buffer.
                while ((running) && (Math.ceil(idx) < numPlaybackSamples)) {
                    // running is checked under the lock and again after wait, so stop, which
                    // clears running before notifyAll, ends a paused run without a further write.
                    synchronized (pauseLock) {
                        if (!running) { break; }
                        if (paused) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                            if (!running) { break; }
                        }
                    }
                    // Check if integer value
                    if (idx == Math.floor(idx) && (int) idx >= 0 && (int) idx < numPlaybackSamples - 1) {
                        // write blocks while the line's buffer is full, so the line's sample rate
                        // sets the output pace, and a line stopped by pause holds the loop here.
                        line.write(float2Short(playbackBuffer[0][(int) idx]), 0, 2);
                    } else {
                        // Linear interpolation between neighbouring samples
                        int indexFloor = (int) Math.floor(idx);
                        int indexCeil = (int) Math.ceil(idx);
                        float valueFloor = playbackBuffer[0][indexFloor];
                        float valueCeil = playbackBuffer[0][indexCeil];
                        // Example at rate 1.5: idx 1.5 takes samples 1 and 2 and yields their
                        // midpoint.
                        float value = (float) (valueFloor + (valueCeil - valueFloor) * ((idx - indexFloor) /
                                (indexCeil - indexFloor)));
                        line.write(float2Short(value), 0, 2);
                    }

                    // The rate is read on every iteration, so a change takes effect during
                    // playback.
                    idx += playbackRate.get();
                }
                // drain waits for the buffered audio to finish before the line is closed.
                line.drain();
                LOG.debug("Played {} bytes. Exiting run().", numPlaybackSamples);
                line.close();
                reader.close();
                // Status and timer are touched only if no reload has replaced the line; an index
                // short of the end means the loop was stopped, otherwise playback is COMPLETE.
                if (line == outputLine) {
                    // stop timer
                    timeUpdater.stop();
                    if (Math.ceil(idx) < numPlaybackSamples) {
                        setStatus(PlayStatus.STOPPED);
                    } else {
                        setStatus(PlayStatus.COMPLETE);
                    }
                }
            } catch (Exception e) {
                LOG.error("Error in Playback.run()", e);
                line.close();
            }
        }


        /**
         * running is cleared and status set before notifyAll, so a paused run wakes and exits
         * instead of writing again. The reported time is the line's position plus startTime
         * converted from nanoseconds to microseconds.
         */
        void stop() {
            running = false;
            setStatus(PlayStatus.STOPPED);
            if (outputLine != null) {
                outputLine.stop();
                outputLine.close();
                currentTime.set((long) (outputLine.getMicrosecondPosition() + startTime / 1e3));
            }
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notifyAll();
            }
            timeUpdater.stop();
        }

        /**
         * Requires a prepared line; stopping it blocks the pending write, and the run loop waits
         * on pauseLock at its next check.
         */
        void pause() {
            paused = true;
            setStatus(PlayStatus.PAUSED);
            outputLine.stop();
            timeUpdater.pause();
        }

        /**
         * Setting PLAYING releases run from its polling wait. The timer is queued on its own
         * single thread, so it starts only after an earlier timer run has ended; start clears any
         * leftover pause.
         */
        void play() {
            running = true;
            setStatus(PlayStatus.PLAYING);
            paused = false;
            timerExecutor.submit(timeUpdater);
            timeUpdater.start();
        }

        /**
         * The line is restarted and paused cleared inside the lock before notifyAll, so the
         * waiting loop resumes with a running line.
         */
        void resume() {
            synchronized (pauseLock) {
                outputLine.start();
                paused = false;
                setStatus(PlayStatus.PLAYING);
                pauseLock.notifyAll();
            }
            timeUpdater.start();
        }

        void prepare() throws LineUnavailableException {
            prepareImpl();
        }

    }

    /**
     * Loops until stop, sleeping 40 ms between updates and waiting on its own lock while paused;
     * prepareImpl must have set dataLine before it runs.
     */
    private class TimeUpdater implements Runnable {
        SourceDataLine dataLine;
        private boolean running = false;
        private final Object pauseLock = new Object();
        private boolean paused;

        public void setDataLine(SourceDataLine dataLine) {
            this.dataLine = dataLine;
        }

        @Override
        public void run() {
            // running is set on entry, so a run queued by play starts live even after an earlier
            // stop.
            running = true;
            try {
                while (running) {
                    synchronized (pauseLock) {
                        if (!running) { return; }
                        if (paused) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                            if (!running) { return; }
                        }
                    }
                    Thread.sleep(TIME_UPDATE_INTERVAL);
                    // The line position counts output frames, so multiplying by the rate gives
                    // source time: at rate 2, 500000 µs played from a startTime of 2e9 ns reports
                    // 3000000 µs. With stopTime not above startTime, the time counts down from the
                    // start.
                    if (stopTime > startTime) {
                        currentTime.set((long) (dataLine.getMicrosecondPosition() *
                                playbackRate.get() + startTime / 1e3));
                    } else {
                        currentTime.set((long) (startTime / 1e3 - dataLine.getMicrosecondPosition() *
                                playbackRate.get()));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        public void stop() {
            running = false;
        }

        public void pause() {
            paused = true;
        }

        public void start() {
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notifyAll();
            }
        }
    }
}
