/*
 * STAND-IN FOR A SOUND CARD, for runs and tests on machines without an audio output device.
 * Not part of the program: it goes on the class path of tests and development runs only.
 *
 * A javax.sound MixerProvider (registered in META-INF/services) with one mixer whose
 * SourceDataLine takes the bytes written to it at the real rate of the line's audio format
 * (a write blocks while the line's buffer is full, as with a sound card) and discards them.
 * Its frame and microsecond positions advance with the played bytes, so playback code that
 * follows the line's position works as with a real device.
 */
package stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Null Output", "Raven stubs",
            "Takes audio at its real rate and discards it", "1.0") {
    };

    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
            new AudioFormat[] {
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private final NullMixer mixer = new NullMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || INFO.equals(info)) {
            return mixer;
        }
        throw new IllegalArgumentException("Unknown mixer " + info);
    }

    /** The mixer: hands out any number of null source lines. */
    static class NullMixer implements Mixer {
        private boolean open;

        @Override
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {LINE_INFO} : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            AudioFormat format = null;
            if (info instanceof DataLine.Info dataInfo && dataInfo.getFormats().length > 0) {
                format = dataInfo.getFormats()[0];
            }
            return new NullSourceDataLine(format);
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * This list stays empty even while lines handed out by getLine are open, whereas a Mixer's
         * getSourceLines lists the source lines currently open on that mixer.
         */
        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization not supported");
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        /**
         * Listeners added here are dropped, and open and close on this mixer send no events,
         * unlike the Line contract, under which listeners hear of OPEN and CLOSE status changes.
         */
        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** A source line that consumes its bytes at the format's frame rate. */
    static class NullSourceDataLine implements SourceDataLine {
        private static final double DEFAULT_BUFFER_SECONDS = 0.25;

        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        /** Bytes written since the line was opened. */
        private long bytesWritten;
        /** Frames played up to the last start, stop or under-run. */
        private long playedBase;
        /** When the line was last started (or resumed after an under-run). */
        private long startNanos;
        private final List<LineListener> listeners = new ArrayList<>();

        NullSourceDataLine(AudioFormat format) {
            this.format = format;
        }

        private long framesWritten() {
            return bytesWritten / Math.max(1, format.getFrameSize());
        }

        private long framesPlayed() {
            if (!running) {
                return playedBase;
            }
            long elapsed = (long) ((System.nanoTime() - startNanos) * (double) format.getFrameRate() / 1e9);
            return Math.min(framesWritten(), playedBase + elapsed);
        }

        private long bufferedBytes() {
            return bytesWritten - framesPlayed() * format.getFrameSize();
        }

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (format.getFrameRate() <= 0 || format.getFrameSize() <= 0) {
                throw new IllegalArgumentException("Format needs a frame rate and a frame size: " + format);
            }
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize
                    : (int) (format.getFrameRate() * DEFAULT_BUFFER_SECONDS) * format.getFrameSize();
            bytesWritten = 0;
            playedBase = 0;
            running = false;
            open = true;
            notifyListeners(LineEvent.Type.OPEN);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() throws LineUnavailableException {
            open(format != null && format.getFrameRate() > 0 ? format : new AudioFormat(44100f, 16, 1, true, false));
        }

        @Override
        public synchronized int write(byte[] b, int off, int len) {
            if (!open) {
                return 0;
            }
            if (running && framesPlayed() >= framesWritten()) {
                // under-run: the new bytes start playing now
                playedBase = framesWritten();
                startNanos = System.nanoTime();
            }
            bytesWritten += len;
            try {
                while (open && bufferedBytes() > bufferSize) {
                    long waitMs = running
                            ? Math.max(1, (long) ((bufferedBytes() - bufferSize) / (double) format.getFrameSize()
                                    / format.getFrameRate() * 1000))
                            : 20;
                    wait(waitMs);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        @Override
        public synchronized void drain() {
            try {
                // On a stopped line this returns at once, even with bytes still queued, whereas
                // DataLine.drain on a stopped line with queued data blocks until the line is
                // started and its queue empties.
                while (open && running && framesPlayed() < framesWritten()) {
                    wait(5);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public synchronized void flush() {
            bytesWritten = framesPlayed() * format.getFrameSize();
            notifyAll();
        }

        @Override
        public synchronized void start() {
            if (open && !running) {
                startNanos = System.nanoTime();
                running = true;
                notifyListeners(LineEvent.Type.START);
                notifyAll();
            }
        }

        @Override
        public synchronized void stop() {
            if (running) {
                playedBase = framesPlayed();
                running = false;
                notifyListeners(LineEvent.Type.STOP);
                notifyAll();
            }
        }

        @Override
        public synchronized void close() {
            if (open) {
                stop();
                open = false;
                notifyListeners(LineEvent.Type.CLOSE);
                notifyAll();
            }
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        @Override
        public synchronized boolean isActive() {
            return running && bufferedBytes() > 0;
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public synchronized int available() {
            return open ? (int) Math.max(0, bufferSize - bufferedBytes()) : 0;
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public synchronized long getLongFramePosition() {
            return framesPlayed();
        }

        @Override
        public synchronized long getMicrosecondPosition() {
            return format == null ? 0 : (long) (framesPlayed() * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        @Override
        public synchronized void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        @Override
        public synchronized void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }

        private void notifyListeners(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, framesPlayed());
            new ArrayList<>(listeners).forEach(l -> l.update(event));
        }
    }
}
