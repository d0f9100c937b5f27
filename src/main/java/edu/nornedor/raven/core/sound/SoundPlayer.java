package edu.nornedor.raven.core.sound;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;
import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for playing audio in the application.
 */
public class SoundPlayer {

    private static final Logger sLog = LoggerFactory.getLogger(SoundPlayer.class);

    public static final boolean DEFAULT_BIG_ENDIAN = false;

    /**
     * The update interval.
     */
    private static final long TIME_UPDATE_INTERVAL = 40;
    /**
     * Audio player for playing audio data.
     */
    private final Playback player;
    /**
     * Executor services for audio playback and time update service.
     */
    private final ExecutorService playExecutor = Executors.newFixedThreadPool(1,
            new DaemonThreadFactory("playback"));
    /**
     * One thread. A TimeUpdater submitted by play() queues behind an earlier updater run until
     * that run sees running == false.
     */
    private final ExecutorService timerExecutor = Executors.newFixedThreadPool(1,
            new DaemonThreadFactory("timer"));
    /**
     * Starting and stopping sample times for player, in nanoseconds.
     */
    private long startTime = 0, stopTime = 0;
    /**
     * Volume property setting for player.
     */
    private final SimpleFloatProperty volume = new SimpleFloatProperty(1.0f);
    /**
     * The waveform data to be played.
     */
    private SignalSource signal;
    /** A rate of speed for this {@code RavenMedia}, where 100% is
     * 1.0 and 200% is 2.0.
     */
    private final DoubleProperty  playbackRate
            = new SimpleDoubleProperty(1.0);
    /**
     * An <em>approximation</em> of the time relative to the beginning
     * of this {@code RavenMedia}, in microseconds. Approxiimate because values need
     * not be updated continuously; only after seeks and at certain
     * intervals during playback.
     */
    private final ReadOnlyObjectWrapper<Long> currentTime =
            new ReadOnlyObjectWrapper<Long>(this, "currentTime");

    public final Double getPlaybackRate() {
        return playbackRate.getValue();
    }

    public final void setPlaybackRate(final Double val) {
        playbackRate.set(val);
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
     * Init the player.
     */
    public SoundPlayer() {
        // Creates the status wrapper, so getStatus() reports UNKNOWN until a signal is set.
        setStatus(PlayStatus.UNKNOWN);
        player = new Playback();
    }

    /**
     * Play or resume.
     */
    public void play() {
        sLog.debug("player.play() " + getStatus());
        // PLAYING and UNKNOWN fall through and do nothing. UNKNOWN means no signal has been set
        // yet.
        switch (getStatus()) {
            case READY:
                // signal isn't being played. Start playing it
                player.play();
                break;
            case PAUSED:
                // resume playback from paused position
                player.resume();
                break;
            case STOPPED:
            case COMPLETE:
                // restart playing track from beginning
                try {
                    // The line was closed by stop() or by the end of run(), so it must be reopened
                    // before a fresh run is queued. prepare() leaves status READY, which makes
                    // that run wait until player.play() sets PLAYING.
                    player.prepare();
                    playExecutor.submit(player);
                } catch (Exception exception) {
                    sLog.error("Error in SoundPlayer.play()", exception);
                    // On failure the status stays STOPPED or COMPLETE and playback is not started.
                    break;
                }
                player.play();
                break;
        }
    }

    /**
     * Pause the player.
     */
    public void pause() {
        player.pause();
    }

    /**
     * Stop the player.
     */
    public void stop() {
        stop(false);
    }

    /**
     * Stop the player, and reload it for playback.
     */
    public void stopAndReload() {
        stop(true);
    }

    /**
     * Stop the player.
     */
    private void stop(boolean reload) {
        sLog.info("SoundPlayer.stop()  Status: " + getStatus());
        // stop may be called after start recording, so there's no
        // current play thread. In this case, getStatus() == PlayStatus.UNKNOWN

        if( getStatus() != null && getStatus() != PlayStatus.UNKNOWN ) {
            player.stop();
        }

        // Reloading needs a signal because prepare() reads its format. The new run waits in READY
        // until play().
        if( signal != null && reload) {
            try {
                player.prepare();
                playExecutor.submit(player);
            } catch (Exception exception) {
                sLog.error("Error in SoundPlayer.stop()", exception);
            }
        }
    }

    /**
     * Set the start sample time to begin plaback.
     * @param startTime Time of first sample in nanoseconds.
     *
     */
    public void setStartTime( long startTime ) {
        this.startTime = startTime;
    }

    /**
     * Set last sample time to end playback.
     * @param stopTime Time of last sample in nanoseconds.
     *
     */
    public void setStopTime( long stopTime ) {
        this.stopTime = stopTime;
    }

    public void setSignal(SignalSource signal)
            throws UnsupportedAudioFileException, LineUnavailableException, IOException {
        // The signal must be assigned before prepare(), which opens a line in the signal's sample
        // rate.
        this.signal = signal;
        player.prepare();
        playExecutor.submit(player);
    }


    /**
     * Sets the volume control division based on given value.
     * @param fraction Ths gain value as a percentage of total range.
     * @param control A reference to the appopriate control.
     */
    private void setControl(float fraction, FloatControl control) {
        // Maps a fraction in [0, 1] linearly onto the control's range. With a gain range of -80 to
        // 6 dB, a fraction of 0.5 gives -37 dB.
        if (fraction > 1.0f) {
            fraction = 1;
        }
        if (fraction < 0.0f) {
            fraction = 0;
        }
        float range = control.getMaximum() - control.getMinimum();
        control.setValue(control.getMinimum() + range * fraction);
    }

    /**
     * Audio player that plays Raven audio.
     */
    private class Playback implements Runnable {
        /**
         * <code>true</code> if player is currently playing, otherwise
         * <code>false</code>.
         */
        private boolean running;
        /**
         * <code>true</code> if player is paused, otherwise
         * <code>false</code>.
         */
        private boolean paused;
        /**
         * The thread lock used to pause player.
         */
        private final Object pauseLock = new Object();
        /**
         * The output line to play audio data.
         */
        private SourceDataLine outputLine;
        /**
         * The time update thread.
         */
        private final TimeUpdater timeUpdater = new TimeUpdater();

        /**
         * Initialize the player thread.
         */
        public Playback() {
            // add volume property listener
            SoundPlayer.this.volumeProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        // Clamped to [0, 1] as in setControl. A change while no line is open is
                        // picked up by prepareImpl from getVolume().
                        Number number = (Number) newValue;
                        float _value;
                        if (number.floatValue() < 0) {
                            _value = 0;
                        } else if (number.floatValue() > 1) {
                            _value = 1;
                        } else {
                            _value = number.floatValue();
                        }
                        // adjust volume of data line
                        if ((outputLine != null) && outputLine.isOpen()) {
                            if (outputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                                FloatControl control = (FloatControl) outputLine
                                        .getControl(FloatControl.Type.MASTER_GAIN);
                                setControl(_value, control);
                            }
                        }
                    });
        }

        /**
         * Set the source line and update volume of playback.
         *
         * @throws LineUnavailableException Data line cannot be opened.
         */
        private void prepareImpl() throws LineUnavailableException {
            paused = true;
            // open data line with audio format: one channel, as run() writes the first channel
            sLog.debug("preparing media " + signal);
            final RavenAudioFileFormat format = signal.getSignalFormat();
            // 16-bit signed mono, 2 bytes per frame, with one frame per sample. This matches the
            // two bytes float2Short returns and the byte order it uses.
            AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                    format.getSampleRate(), 16, 1, 2, format.getSampleRate(), DEFAULT_BIG_ENDIAN);
            DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);
            // set volume control of source data line
            if ((outputLine == null) || !outputLine.isOpen()) {
                outputLine = (SourceDataLine) AudioSystem.getLine(dataLineInfo);
                outputLine.open(audioFormat);
                if (outputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    FloatControl control = (FloatControl) outputLine
                            .getControl(FloatControl.Type.MASTER_GAIN);
                    setControl(SoundPlayer.this.getVolume(), control);
                }
            }
            // update TimeUpdater
            timeUpdater.setDataLine(outputLine);
            // READY keeps run() waiting until play() sets PLAYING.
            setStatus(PlayStatus.READY);
            paused = false;
        }

        /**
         * Writes the wave buffer data audio bytes to the audio line until finished
         * or stopped.
         */
        @Override
        public void run() {
            // write audio data to mixer
            running = true;
            // The line is captured so that this run keeps writing the line it was prepared with,
            // even if a later prepare replaces outputLine.
            final SourceDataLine line = outputLine; // the line prepared for this run
            try(final SignalReader reader = signal.getReader()) {
                // wait till player is ready
                while((getStatus() == PlayStatus.READY) || (getStatus() == PlayStatus.STOPPED)) {
                    // Polls every 100 ms, so the start of playback lags play() by up to that much.
                    Thread.sleep(100);
                }
                if (line != outputLine) {
                    return; // stopped and reloaded meanwhile: the run of the new line plays
                }
                // start playing
                line.start();
                // skip samples correctly lined up to start time
                int startSample = (int) Math.floor(signal.getSignalFormat().getSampleRate()
                        * ((double) startTime / 1000000000));
                long skipped = reader.skip(startSample);
                sLog.info("Skipped {} samples.", skipped);

                int stopSample = (int) Math.floor(signal.getSignalFormat().getSampleRate()
                        * ((double) stopTime / 1000000000));
                // The absolute value keeps the count positive when stopTime precedes startTime.
                // Samples are still read forward from startSample.
                int numberSamples = Math.abs(stopSample - startSample);
                float[][] waveBuffer;
                // double values to compute rate
                double i = 0;

                sLog.debug("playing from frame " + startSample + " to " + stopSample + ", index = " + i
                + ", running = " + running + ", paused = " + paused);

                // All channels are buffered for the whole span, which takes channels ×
                // numberSamples floats. Only channel 0 is played.
                waveBuffer = new float[signal.getSignalFormat().getNumChannels()][numberSamples];
                // read in waveBuffer without resizing channels
                int read = reader.readData(numberSamples, new int[]{1}, waveBuffer, 0);
                sLog.info("Read {} samples in buffer, {}s.", read, (float) read
                        / signal.getSignalFormat().getSampleRate());

                // i is a fractional read position. Stepping by playbackRate resamples: a rate of
                // 2.0 skips every other sample, and 0.5 plays each sample twice with interpolated
                // values. The condition keeps ceil(i) below numberSamples, so upperSample stays
                // inside the buffer.
                while (running && (Math.ceil(i) < numberSamples)) {
                    synchronized (pauseLock) {
                        if (!running) {
                            // may have changed while waiting to
                            // synchronize on pauseLock
                            break;
                        }
                        if (paused) {
                            try {
                                pauseLock.wait();
                                // will cause this Thread to block until
                                // another thread calls pauseLock.notifyAll()
                                // Note that calling wait() will
                                // relinquish the synchronized lock that this
                                // thread holds on pauseLock so another thread
                                // can acquire the lock to call notifyAll()
                            } catch (InterruptedException ex) {
                                break;
                            }
                            if (!running) {
                                // running might have changed since we paused
                                break;
                            }
                        }
                    }
                    // prevent reading outside array bounds when extrapolating
                    // between boundaries of sample buffer
                    // should only apply at the end of the file, if it does not end on a boundary
                    if (i == Math.floor(i) && (int) i > 0 && (int) i < numberSamples - 1) {
                        line.write(float2Short(waveBuffer[0][(int) i]), 0, 2);
                    } else {
                        // linear interpolation between neighbouring samples of the first channel
                        int lowerSample = (int) Math.floor(i);
                        int upperSample = (int) Math.ceil(i);
                        // With i = 2.25 and samples 0.2 at index 2 and 0.6 at index 3, the result
                        // is 0.2 + 0.4 × 0.25 = 0.3.
                        float interpolatedValue = (float) (waveBuffer[0][lowerSample]
                                + ((waveBuffer[0][upperSample] - waveBuffer[0][lowerSample])
                                    * ((i - lowerSample) / (upperSample - lowerSample))));
                        line.write(float2Short(interpolatedValue), 0, 2);
                    }
                    // The rate is read on every sample, so changing it takes effect during
                    // playback. With a rate of 0, i never advances and only stop() ends the loop.
                    i = i + playbackRate.get();

                }
                // Blocks until the queued bytes have been played.
                line.drain();
                sLog.debug("Played " + numberSamples + " bytes. Exiting run().");
                line.close();
                reader.close();
                // A run displaced by a reload must not overwrite the READY status of the run that
                // replaced it.
                if (line == outputLine) { // not stopped and reloaded meanwhile
                    timeUpdater.stop();
                    // if playback stopped before completion, set status flag
                    if (Math.ceil(i) < numberSamples) {
                        setStatus(PlayStatus.STOPPED);
                    } else {
                        setStatus(PlayStatus.COMPLETE);
                    }
                }

            } catch (Exception exception) {
                sLog.error("Error in Playback.run()", exception);
                line.close();
            }

        }

        /**
         * Stop the player.
         */
        void stop() {
            // running is cleared before paused waiters are woken below, so a paused run breaks out
            // instead of continuing.
            running = false;
            setStatus(PlayStatus.STOPPED);
            if (outputLine != null) {
                outputLine.stop();
                outputLine.close();
                // update current playing time
                SoundPlayer.this.currentTime.set((long) (outputLine.getMicrosecondPosition()
                        + startTime/1000.0));
            }
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notifyAll();
            }
            timeUpdater.stop();
        }

        /**
         * Pause the player.
         */
        void pause() {
            paused = true;
            setStatus(PlayStatus.PAUSED);
            // Needs a prepared line; outputLine is null until the first prepare().
            outputLine.stop();
            // pause the updater
            timeUpdater.pause();
        }

        /**
         * Start the player.
         */
        void play() {
            running = true;
            setStatus(PlayStatus.PLAYING);
            paused = false;

            // A fresh updater run is queued for each play(). start() clears any pause left from
            // before.
            timerExecutor.submit(timeUpdater);
            timeUpdater.start();
        }

        /**
         * Resume the player.
         */
        void resume() {
            synchronized (pauseLock) {
                // The line is restarted before run() is woken, so the next write goes to a started
                // line.
                outputLine.start();
                paused = false;
                setStatus(PlayStatus.PLAYING);
                pauseLock.notifyAll();
            }
            // resume the updater
            timeUpdater.start();
        }

        /**
         * Prepare the media for run() by calling prepareImpl().
         */
        void prepare() throws LineUnavailableException {
            prepareImpl();
        }
    }

    /**
     * This class updates the time property of current playing audio.
     */
    private class TimeUpdater implements Runnable {
        /**
         * The output data line.
         */
        SourceDataLine dataLine;
        /**
         * <code>true</code> if updater is running and it
         * has not been destroyed, otherwise <code>false</code>.
         */
        private boolean running = false;
        /**
         * The thread lock used to pause player.
         */
        private final Object pauseLock = new Object();
        /**
         * <code>true</code> if player is paused, otherwise
         * <code>false</code>.
         */
        private boolean paused;

        /**
         * Initialize the TimeUpdater object.
         */
        TimeUpdater() {
        }

        /**
         * Initialize the TimerUpdater with a given data line.
         *
         * @param dataLine The output data line for playback.
         */
        public void setDataLine(SourceDataLine dataLine) {
            this.dataLine = dataLine;
        }

        /**
         * Start updating playing time.
         */
        @Override
        public void run() {
            // set running flag
            running = true;
            try {
                while (running) {
                    synchronized (pauseLock) {
                        if (!running) {
                            // may have changed while waiting to
                            // synchronize on pauseLock
                            break;
                        }
                        if (paused) {
                            try {
                                pauseLock.wait();
                                // will cause this Thread to block until
                                // another thread calls pauseLock.notifyAll()
                                // Note that calling wait() will
                                // relinquish the synchronized lock that this
                                // thread holds on pauseLock so another thread
                                // can acquire the lock to call notifyAll()
                            } catch (InterruptedException ex) {
                                break;
                            }
                            if (!running) {
                                // running might have changed since we paused
                                break;
                            }
                        }
                    }
                    // 40 ms between updates, about 25 updates per second.
                    Thread.sleep(TIME_UPDATE_INTERVAL);
                    // update playing time
                    if (stopTime > startTime) {
                        currentTime.set((long) (dataLine.getMicrosecondPosition()
                                * SoundPlayer.this.playbackRate.get() + startTime / 1000.0));
                    } else {
                        currentTime.set((long) (startTime / 1000.0 - dataLine.getMicrosecondPosition()
                                                * SoundPlayer.this.playbackRate.get()));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        /**
         * Stop the updater.
         */
        public void stop() {
            running = false;
        }

        /**
         * Pause the updater.
         */
        public void pause() {
            paused = true;
        }

        /**
         * Start the updater.
         */
        public void start() {
            // must be called to resume playback from paused position

            // resume from suspended position
            synchronized (pauseLock) {
                // paused is cleared under the lock, and notifyAll wakes a run() blocked in wait().
                paused = false;

                pauseLock.notifyAll();
                // important to notify the thread that it
                // can wake up and continue execution
                // after the wait() call
            }
        }
    }

    /**
     * Returns the volume property.
     *
     * @return The volume property.
     */
    public final Float getVolume() {
        return volume.getValue();
    }

    /**
     * Sets the volume property's value.
     *
     * @param value The new value of the volume property.
     */
    public final void setVolume(final Float value) {
        volume.set(value);
    }

    /**
     * Returns the volume property.
     *
     * @return The volume property.
     */
    public final FloatProperty volumeProperty() {
        return volume;
    }

    /**
     * An enumeration for the status of PlayStatus.
     *
     */
    public enum PlayStatus {
        /**
         * Status flag for unknown status.
         */
        UNKNOWN,
        /**
         * Status flag for READY status.
         */
        READY,
        /**
         * Status flag for playing status.
         */
        PLAYING,
        /**
         * Status flag for complete status.
         */
        COMPLETE,
        /**
         * Status flag for stopped status.
         */
        STOPPED,
        /**
         * Status flag for paused status.
         */
        PAUSED
    }

    /**
     * The status of the player.
     */
    private ReadOnlyObjectWrapper<PlayStatus> status;

    /**
     * Utility for converting a float sample to little-endian 16-bit bytes.
     *
     * @param out Float sample to convert, clamped to [-1, 1].
     * @return Returns the converted short as two bytes.
     */
    private static byte[] float2Short(float out) {
        //convert float to short for PCM SIGNED data
        short data = (short) (32767f * Math.max(Math.min(out, 1.0f), -1.0f));

        // since number is little-endian, we tell the buffer to output it the same way
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(data).array();
    }

    /**
     * Sets the status of the audio player.
     *
     * @param value The player status.
     */
    private void setStatus(PlayStatus value) {
        statusPropertyImpl().set(value);
    }

    /**
     * Gets the Status of the media.
     *
     * @return The status of the media.
     */
    public final PlayStatus getStatus() {
        // status is null only until statusPropertyImpl() first runs. The constructor triggers that
        // through setStatus.
        return (status == null) ? PlayStatus.UNKNOWN : status.get();
    }

    /**
     * Status property.
     *
     * @return Returns the status property.
     */
    public ReadOnlyObjectProperty<PlayStatus> statusProperty() {
        return statusPropertyImpl().getReadOnlyProperty();
    }

    /**
     * Property implementation for the status of the player.
     *
     * @return A ReadOnlyObjectWrapper which contains the PlayStatus of the player.
     */
    private ReadOnlyObjectWrapper<PlayStatus> statusPropertyImpl() {
        if (status == null) {
            // Created lazily. getBean and getName let listeners identify this player and the
            // "status" property.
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

}
