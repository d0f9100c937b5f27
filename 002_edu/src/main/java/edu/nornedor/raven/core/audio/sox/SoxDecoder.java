/*
 * Decodes an audio file by running the SoX executable as a child process and reading its raw
 * sample stream from stdout, splitting interleaved frames into per-channel float arrays. The
 * process starts lazily on the first skip or decodeSequential call and stays open between calls,
 * so each read continues where the last one stopped. For each started process, two tasks on a
 * shared thread pool log SoX's stderr and wait for it to exit. close ends the process and its
 * stream.
 */
package edu.nornedor.raven.core.audio.sox;

import edu.nornedor.raven.core.audio.SequentialDecoder;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoxDecoder implements SequentialDecoder {

    private static final Logger LOG = LoggerFactory.getLogger(SoxDecoder.class);
    /**
     * Both values come from SoxUtils once, when the class loads, and are used only off win_x64,
     * where the command string runs through a shell.
     */
    private static final String shell = SoxUtils.getShell();
    private static final String shellCommand = SoxUtils.getShellCommand();

    /**
     * Null until initStream opens the decoder, and left null if starting SoX failed, so the next
     * call tries again.
     */
    private InputStream is;

    private final SampleFormat format;
    private final int numChannels;
    private final String soxExe;
    private final String name;
    private final File file;
    private final float rate;
    /**
     * Set by getStream; the exit-monitor task and close both read it.
     */
    private Process process;

    /**
     * Shared by every decoder; each started stream submits two long-running tasks, and a cached
     * pool adds threads as needed and reuses idle ones.
     */
    private static final ExecutorService soxPool = Executors.newCachedThreadPool(
            new DaemonThreadFactory("soxMonitor"));

    /**
     * Constructs a {@link SoxDecoder}, which
     * provides InputStream access to SoX decoder.
     *
     * @param audioFile   audio file
     * @param numChannels number of channels of the audio file
     * @param rate        resample rate in Hz, not resampled if not positive
     * @param format      sample format of the decoded output
     */
    public SoxDecoder(File audioFile, int numChannels, float rate, SampleFormat format) {
        this.format = format;
        this.numChannels = numChannels;
        this.name = audioFile.getName();
        this.soxExe = SoxDeployment.getInstance().getSoxPath();
        this.file = audioFile;
        this.rate = rate;
    }


    /**
     * SoX starts only on first use, so constructing a decoder spawns no process.
     */
    private void initStream(){
        if( is == null ) {
            is = getStream(file.getAbsolutePath(), rate, format);
        }
    }
    /**
     * Start SoX decoding the file, resampling it if a resample rate is set,
     * and return the InputStream of the decoder.
     *
     * @param path       filepath
     * @param sampleRate Sample frequency in Hz.
     */
    private InputStream getStream(String path, float sampleRate, SampleFormat format) {
        // Quote the path so the shell does not interpret any part of it.
        String quotedPath = OsUtils.getPlatform().equals(Platform.win_x64)
                ? "\"" + path + "\""
                : "'" + path.replace("'", "'\\''") + "'";
        // Off Windows each single quote becomes '\'' (close the quote, add an escaped quote,
        // reopen), so /a/it's.wav becomes '/a/it'\''s.wav'.
        String quotedExe = OsUtils.getPlatform().equals(Platform.win_x64)
                ? "\"" + soxExe + "\""
                : "'" + soxExe.replace("'", "'\\''") + "'";
        // Maps the requested format to SoX output bits and encoding; any format not listed,
        // FLOAT_32 included, gets 32-bit float, which the FLOAT_32 reader expects.
        String encoding = switch (format) {
            case SIGNED_32 -> " -b 32 -e signed-integer ";
            case SIGNED_16 -> " -b 16 -e signed-integer ";
            case SIGNED_24 -> " -b 24 -e signed-integer ";
            default -> " -b 32 -e floating-point ";
        };
        // Construct a string to call the SoX decoder.
        StringBuilder sb = new StringBuilder();
        // The command is the executable, the input path, the encoding, -t with the format's string
        // form, and - so that SoX writes to stdout.
        sb.append(quotedExe)
                .append(" ").append(quotedPath).append(" ")
                .append(encoding)
                .append(" -t ").append(format.toString()).append(" - ");
        // Only a positive rate appends SoX's rate effect; zero or a negative value keeps the
        // file's own rate.
        if (sampleRate > 0)
            sb.append("rate -v -I ").append(sampleRate);

        String command = sb.toString();
        InputStream is;
        try {
            //Use shell for non win_x64, Otherwise, just run exe directly
            if( OsUtils.getPlatform().equals(Platform.win_x64) ) {
                // On win_x64 the command string goes straight to Runtime.exec, with no shell.
                process = Runtime.getRuntime().exec(command);
            } else {
                // Elsewhere the shell parses the command string, so the quoting above keeps paths
                // with spaces or quotes in one argument.
                ProcessBuilder builder = new ProcessBuilder( shell, shellCommand, command);
                process = builder.start();
            }
            is = process.getInputStream();
            // log the error output sent by SoX to stderr
            soxPool.execute(new StreamLogger(process.getErrorStream(), LOG));
            // Begin a thread that waits for the process to terminate cleanly.
            // This also allows any zombie processes that arise to be reaped.
            soxPool.execute(() -> {
                    try {
                        // Returns once SoX exits, including after close destroys it.
                        int code = process.waitFor();
                        LOG.debug("Finished piped decoding process with exit value {}", code);
                    } catch (InterruptedException e) {
                        LOG.error("Interrupted while waiting for decoding sub process exit.",e);
                    }
                });
        } catch ( IOException e) {
            LOG.error("Error decoding audio. ", e);
            // The caller's is field stays null, and the next call retries the start.
            return null;
        }
        return is;
    }

    @Override
    public long skip(long numberFrames) throws IOException {
        initStream();
        // Bytes per sample for each format; for example, SIGNED_24 uses 3.
        int bytesPerSample = switch( format ) {
            case FLOAT_32, SIGNED_32 -> 4;
            case SIGNED_16 -> 2;
            case SIGNED_24 -> 3;
            default -> 4;
        };
        // Frames times sample size times channels: 100 frames of 2-channel SIGNED_24 is 600 bytes.
        // InputStream.skip may skip fewer, and the integer division drops a partial frame, so 599
        // skipped bytes reports 99 frames.
        long skipped = is.skip(numberFrames * bytesPerSample * numChannels);
        return skipped / numChannels / bytesPerSample;
    }

    @Override
    public int decodeSequential(int numberFrames, int[] channelMap, float[][] signal, int offset) throws IOException {
        // channelMap has one entry per channel in the stream; an entry of 1 sends that channel
        // into the next row of signal.
        if( channelMap.length != numChannels ){
            LOG.error("Channel map length does not match SignalFile number of channels: {}, {}",
                    channelMap.length, numChannels);
            throw new IOException("Channel map length does not match SignalFile number of channels");
        }

        // The number of entries above zero must equal the number of rows in signal.
        int readCount = (int) Arrays.stream(channelMap).filter(i -> i > 0).count();
        if( readCount != signal.length){
            LOG.error("Number of read channels does not match sample array dimensions: {}, {}",
                    readCount, signal.length);
            throw new IOException("Number of read channels does not match sample array dimensions.");
        }

        initStream();

        int channel, sample;
        int signalIndex = 0;
        // Counts only complete frames; samples already written for a frame cut short stay in
        // signal but are not counted.
        int framesRead = 0;

        switch (format) {
            case FLOAT_32 -> {
                // Each sample is a 4-byte little-endian IEEE float; a short read sets eof and
                // leaves both loops before the frame is counted.
                byte[] data = new byte[4];
                boolean eof = false;
                //De-interleave
                for (sample = 0; sample < numberFrames; sample++) {
                    // Restarting at 0 for each frame makes the kept channels fill rows 0 to
                    // readCount-1 in channel order.
                    signalIndex = 0;
                    for (channel = 0; channel < numChannels; channel++) {
                        int readCode = is.readNBytes(data, 0, data.length);
                        if (readCode < data.length) {
                            LOG.debug("EOF for {}", name);
                            eof = true;
                            break;
                        }
                        if( channelMap[channel] == 1){
                            float value = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            // Samples are written at sample + offset, so each row needs at least
                            // offset + numberFrames slots.
                            signal[signalIndex++][sample + offset] = value;
                        }
                    }
                    //Reset
                    signalIndex = 0;
                    if (eof) break;
                    framesRead++;
                }
            }
            case SIGNED_32 -> {
                byte[] data = new byte[4];
                //De-interleave
                for (sample = 0; sample < numberFrames; sample++) {
                    signalIndex = 0;
                    for (channel = 0; channel < numChannels; channel++) {
                        int readCode = is.readNBytes(data, 0, data.length);
                        if (readCode < data.length) {
                            // A short read returns at once, before the frame in progress is
                            // counted.
                            return framesRead;
                        }
                        // Builds a little-endian 32-bit int; the top byte lands in bit 31, so the
                        // sign comes out directly, e.g. FF FF FF FF gives -1.
                        int value = 0;
                        value += data[0] & 0xFF;
                        value += ((data[1] & 0xFF) << 8);
                        value += ((data[2] & 0xFF) << 16);
                        value += ((data[3] & 0xFF) << 24);
                        if( channelMap[channel] == 1){
                            signal[signalIndex++][sample + offset] = value;
                        }
                    }
                    framesRead++;
                }
            }
            case SIGNED_16 -> {
                boolean eof = false;
                byte[] data = new byte[2];
                //De-interleave
                for (sample = 0; sample < numberFrames; sample++) {
                    signalIndex = 0;
                    for (channel = 0; channel < numChannels; channel++) {
                        int readCode = is.readNBytes(data, 0, data.length);
                        // A short read sets eof; the check after the channel loop then stops
                        // without counting the frame.
                        if (readCode < data.length){
                            eof = true;
                            break;
                        }
                        int value = 0;
                        value += data[0] & 0xFF;
                        value += ((data[1] & 0xFF) << 8);
                        //Sign extend
                        if ((value & 32768) == 32768) {
                            value = value | 0xFFFF0000;
                        }
                        if( channelMap[channel] == 1){
                            signal[signalIndex++][sample + offset] = value;
                        }
                    }
                    if( eof ) {
                        break;
                    }
                    framesRead++;
                }
            }
            case SIGNED_24 -> {
                byte[] data = new byte[3];
                //De-interleave
                for (sample = 0; sample < numberFrames; sample++) {
                    signalIndex = 0;
                    for (channel = 0; channel < numChannels; channel++) {
                        int readCode = is.readNBytes(data, 0, data.length);
                        if (readCode < data.length){
                            return framesRead;
                        }
                        int value = 0;
                        value += data[0] & 0xFF;
                        value += ((data[1] & 0xFF) << 8);
                        value += ((data[2] & 0xFF) << 16);
                        //Sign extend
                        if ((value & 8388608) == 8388608) {
                            value = value | 0xFF000000;
                        }
                        if( channelMap[channel] == 1){
                            signal[signalIndex++][sample + offset] = value;
                        }
                    }
                    framesRead++;
                }
            }
            // Any format not listed reads nothing and returns 0.
            default -> {}
        }
        return framesRead;
    }

    @Override
    public void close() {
        try {
            // Only an opened decoder has a process; destroying it first ends SoX before its stdout
            // is closed.
            if( is != null ) {
                process.destroy();
                is.close();
            }
        } catch (IOException e) {
            LOG.error("Error closing decoder InputStream.");
        }
    }
    /**
     * Copies each line SoX writes to stderr into the log at info level until the stream ends;
     * draining it also keeps SoX from stalling on a full stderr pipe.
     */
    private record StreamLogger(InputStream is, Logger logger) implements Runnable {

        @Override
        public void run() {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    logger.info("SoX: {}", line);
                }
            } catch (IOException ioe) {
                LOG.error("Error in stream logger", ioe);
            }
        }
    }

}
