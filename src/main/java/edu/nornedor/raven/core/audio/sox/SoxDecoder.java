package edu.nornedor.raven.core.audio.sox;

import edu.nornedor.raven.core.audio.SequentialDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that decodes an audio file using SoX.
 * Implements SequentialDecoder.
 */
public class SoxDecoder implements SequentialDecoder {

    private static final Logger LOG = LoggerFactory.getLogger(SoxDecoder.class);

    private final static String shell = SoxUtils.getShell();
    private final static String shellCommand = SoxUtils.getShellCommand();

    private final SampleFormat format;
    private final int numChannels;
    private final InputStream is;
    private final String soxExe;
    private final String name;

    private Process process;

    /**
     * Reads SoX's stderr line by line into the log on its own thread, so the child does not stall
     * on a full error pipe.
     */
    private static class StreamLogger extends Thread {
        private final InputStream is;
        private final Logger logger;

        private StreamLogger(final InputStream is, final Logger logger) {
            this.is = is;
            this.logger = logger;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logger.info("SoX: {}", line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a new decoder stream using SoX that reads the given file at the given sample rate,
     * producing buffers in the given sample format.
     * @param file Path to the file to decode.
     * @param numChannels Number of channels of the file: each frame holds one sample of each.
     * @param sampleRate Sample rate to use.
     * @param format Sample format to use.
     */
    public SoxDecoder(final File file, final int numChannels, final float sampleRate, final SampleFormat format) {
        this.format = format;
        this.numChannels = numChannels;
        name = file.getName();

        // soxExe must be assigned before getStream runs, because getStream puts it first in the
        // command.
        soxExe = SoxDeployment.getInstance()
                .getSoxPath()
                .toString();
        is = getStream(file.getAbsolutePath(), sampleRate, format);
    }

    /**
     * Builds "sox <input> -b N -e E -t T - [rate -v -I R]" and returns SoX's stdout. For SIGNED_24
     * at 22050 the tail is "-b 24 -e signed-integer -t s24 - rate -v -I 22050.0".
     */
    private InputStream getStream(
            final String input, final float sampleRate, final SampleFormat format) {
        final List<String> cmd = new ArrayList<>();
        cmd.add(soxExe);
        cmd.add(input);
        // Output is requested in the width and encoding of the sample format.
        cmd.add("-b");
        // 16 bits for SIGNED_16, 24 for SIGNED_24, and 32 for both FLOAT_32 and SIGNED_32.
        cmd.add(format == SampleFormat.SIGNED_16 ? "16" : format == SampleFormat.SIGNED_24 ? "24" : "32");
        cmd.add("-e");
        cmd.add(format == SampleFormat.FLOAT_32 ? "floating-point" : "signed-integer");
        cmd.add("-t");
        cmd.add(format.toString());
        // "-" as the output file makes SoX write to standard output, which is the stream read by
        // this decoder.
        cmd.add("-");

        // A rate of zero or less adds no rate effect, so the file's own rate is kept.
        if (sampleRate > 0) {
            cmd.add("rate");
            cmd.add("-v");
            cmd.add("-I");
            cmd.add(String.valueOf(sampleRate));
        }

        try {
            process = new ProcessBuilder(cmd).start();

            final InputStream inputStream = process.getInputStream();

            StreamLogger streamLogger = new StreamLogger(process.getErrorStream(), LOG);
            streamLogger.start();

            // Only waits for the exit value so it can be logged; the caller reads the stream
            // meanwhile.
            Thread finishThread = new Thread(() -> {
                try {
                    int result = process.waitFor();
                    LOG.debug("Finished piped decoding process with exit value {}", result);
                } catch (InterruptedException e) {
                    LOG.error("Interrupted while waiting for decoding sub process exit.");
                    e.printStackTrace();
                }
            }, "Decoding Pipe");
            finishThread.start();
            return inputStream;
        } catch (IOException e) {
            LOG.error("Error decoding audio. ", e);
        }
        return null;
    }

    @Override
    public int skip(final int samples) throws IOException {
        // Bytes per sample of one channel in the chosen format.
        int byteSize = 4;
        switch (format) {
            case FLOAT_32:
                byteSize = 4;
                break;
            case SIGNED_32:
                byteSize = 4;
                break;
            case SIGNED_16:
                byteSize = 2;
                break;
            case SIGNED_24:
                byteSize = 3;
                break;
        }
        // a pipe may skip less than asked: go on to the end of the last whole frame
        final long bytes = (long) samples * byteSize * numChannels;
        long skipped = 0;
        // Stops as soon as skip returns 0 or less, so the result may be short at the end of the
        // stream.
        for (long n; skipped < bytes && (n = is.skip(bytes - skipped)) > 0; ) {
            skipped += n;
        }
        // The count rounds down to whole frames: 598 bytes at 6 bytes per frame reports 99.
        return (int) (skipped / byteSize / numChannels);
    }


    /**
     * Main decoder method that decodes a specific number of frames.
     * Handles byte-to-float conversion depending on the sample format.
     * Each frame is read whole; its first indices.length channels go to the buffers.
     */
    @Override
    public int decodeSequential(final int frames, final int[] indices,
                                final float[][] buffers,
                                final int offset)
            throws IOException {
        // Buffers are picked by channel position x; channels at or beyond indCount are still read
        // so each frame is consumed whole.
        final int indCount = indices.length;
        int framesRead = 0;

        switch (format) {
            case FLOAT_32: {
                final byte[] frame = new byte[4];
                boolean eof = false;
                for (int i = 0; i < frames; i++) {
                    for (int x = 0; x < numChannels; x++) {
                        // A short read means the stream ended; the frame in progress is not
                        // counted in framesRead.
                        if (is.readNBytes(frame, 0, frame.length) < frame.length) {
                            LOG.debug("EOF for {}", name);
                            eof = true;
                            break;
                        }
                        // The four bytes are taken as a little-endian IEEE float.
                        final float f = ByteBuffer.wrap(frame)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .getFloat();
                        if (x < indCount) buffers[x][i+offset] = f;
                    }

                    if (eof) {
                        break;
                    }

                    framesRead++;
                }
                break;
            }
            case SIGNED_32: {
                final byte[] frame = new byte[4];
                for (int i = 0; i < frames; i++) {
                    for (int x = 0; x < numChannels; x++) {
                        if (is.readNBytes(frame, 0, frame.length) < frame.length) {
                            return framesRead;
                        }
                        // Little-endian assembly; shifting the top byte by 24 puts its sign in bit
                        // 31, so no sign extension is needed.
                        final int b0 = frame[0] & 0xFF;
                        final int b1 = (frame[1] & 0xFF) << 8;
                        final int b2 = (frame[2] & 0xFF) << 16;
                        final int b3 = (frame[3] & 0xFF) << 24;
                        // Stored unscaled, so values span the full int range, about ±2.1e9.
                        if (x < indCount) buffers[x][i+offset] = (b0 + b1 + b2 + b3);
                    }
                    framesRead++;
                }
                break;
            }
            case SIGNED_16: {
                boolean eof = false;
                final byte[] frame = new byte[2];
                for (int i = 0; i < frames; i++) {
                    for (int x = 0; x < numChannels; x++) {
                        if (is.readNBytes(frame, 0, frame.length) < frame.length) {
                            eof = true;
                            break;
                        }
                        int sample = frame[0] & 0xFF;
                        sample += (frame[1] & 0xFF) << 8;
                        /* Check to see if the most significant bit, i.e. the sign, is set. */
                        if ((sample & 0x8000) == 0x8000) {
                            // For bytes 0xFF 0xFF the sum is 0xFFFF; after this OR it is -1.
                            sample |= 0xFFFF0000;
                        }
                        // Stored unscaled, in the range -32768 to 32767.
                        if (x < indCount) buffers[x][i+offset] = sample;
                    }
                    if (eof) {
                        break;
                    }

                    framesRead++;
                }
                break;
            }
            case SIGNED_24: {
                final byte[] frame = new byte[3];
                for (int i = 0; i < frames; i++) {
                    for (int x = 0; x < numChannels; x++) {
                        if (is.readNBytes(frame, 0, frame.length) < frame.length) {
                            return framesRead;
                        }
                        int sample = frame[0] & 0xFF;
                        sample += (frame[1] & 0xFF) << 8;
                        sample += (frame[2] & 0xFF) << 16;
                        /* Check to see if the most significant bit, i.e. the sign,
                         * is set. If so, extend the sign too full 32 bits so negative
                         * values work correctly.
                         */
                        if ((sample & 0x00800000) == 0x00800000) {
                            // For bytes 0x00 0x00 0x80 the sample 0x800000 becomes -8388608.
                            sample |= 0xFF000000;
                        }
                        // Stored unscaled, in the range -8388608 to 8388607.
                        if (x < indCount) buffers[x][i+offset] = sample;
                    }
                    framesRead++;
                }
                break;
            }
        }
        return framesRead;
    }

    @Override
    public void close() {
        try {
            LOG.debug("Closing process and stream.");
            // The SoX process is stopped before its output pipe is closed.
            process.destroy();
            is.close();
        } catch (IOException ioe) {
            LOG.error("Error closing decoder InputStream.");
        }
    }
}
