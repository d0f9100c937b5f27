package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.audio.sox.SampleFormat;
import edu.nornedor.raven.core.audio.sox.SoxDecoder;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not thread-safe.
 */



public class SignalReaderImpl implements SignalReader, AutoCloseable {

    /**
     * Reads a signal made of several files as one stream. With padGaps, each file is followed by
     * silence up to its expected sample count.
     */
    private final SignalSource signal;
    private final boolean padGaps;
    private SequentialDecoder decoder;
    private long samplesReadTotal;
    private long samplesReadPerFile;
    private SignalFile currentFile;
    private int fileIndex = 0;
    private static final Logger LOG = LoggerFactory.getLogger(SignalReaderImpl.class);
    private long padding = 0;

    public SignalReaderImpl(SignalSource signal, boolean tryPadGaps)
            throws UnsupportedAudioFileException {
        padGaps = tryPadGaps;
        this.signal = signal;
        try {
            // The first file is opened at once. Any failure, including an empty file list,
            // surfaces as UnsupportedAudioFileException.
            setFile(signal.getFileList().get(0));
        } catch (Exception e) {
            throw new UnsupportedAudioFileException(e.getMessage());
        }
    }

    /**
     * Reads data into an array of floats from the signal
     *
     * @param readSize   number of frames to read
     * @param channelMap an array mapping the passed in array index to the file channel
     * @param data       float array to read data into
     * @param offset     reading offset
     * @return number of samples (frames) read into array or -1 (EOF of signal)
     * @throws IOException error reading the file
     */
    @Override
    public int readData(int readSize, int[] channelMap, float[][] data, int offset) throws IOException {
        LOG.trace("==> current file: {}  reading {} samples, {} read so far, padding is {}",
                currentFile.getFilePath().getFileName(), readSize, samplesReadTotal, padding);
        // End of signal is measured against the composite extent when padding, and against the raw
        // extent otherwise.
        SimpleExtent sExtent = padGaps ? signal.getExtentComposite() : signal.getExtentRaw();
        if (samplesReadTotal>= sExtent.getSpan()) {
            LOG.info("End of signal.");
            return -1;
        }
        if(currentFile == null) {
            try {
                setFile(signal.getFileList().get(fileIndex));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        int readTotal = 0;
        int readThis = 0;
        long readSum = readSize;
        while(readSum > 0) {
            // Decoding happens only while raw samples remain in the file. Once they are used up
            // with padGaps on, the loop goes straight to padding.
            if (!padGaps || samplesReadPerFile < currentFile.getSamplesRaw()) {
                readThis = decoder.decodeSequential((int)readSum, channelMap, data, offset+readTotal);
                samplesReadPerFile += readThis;
                samplesReadTotal += readThis;
                readTotal += readThis;
                readSum -= readThis;
            }
            if (readSum > 0 && samplesReadPerFile >= currentFile.getSamplesRaw()) {
                if (padGaps) {
                    // fill the gap after the file's raw samples with silence
                    while (padding > 0 && readSum > 0) {
                        data[0][offset + readTotal] = 0f;
                        readThis += 1;
                        samplesReadTotal += 1;
                        samplesReadPerFile += 1;
                        readTotal += 1;
                        padding -= 1;
                        readSum -= 1;
                    }
                }
                // Moves to the next file only after its padding is used up. With padGaps off,
                // padding is 0, so this happens right after the raw samples.
                if(padding <= 0) {
                    try {
                        if (signal.getFileList().size() > fileIndex + 1) {
                            setFile(signal.getFileList().get(++fileIndex));
                        } else {
                            LOG.info("Reached end of signal.");
                            // A short count is returned when the last file ends. Later calls
                            // return -1 once samplesReadTotal reaches the span.
                            return readTotal;
                        }
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        return readTotal;
    }

    /**
     * Skip over the given number of samples and return the number actually skipped
     *
     * @param skipSize number of samples to skip over
     * @return the number of samples actually skipped
     * @throws IOException error skipping the file
     */
    @Override
    public long skip(long skipSize) throws IOException {
        if(currentFile == null) {
            try {
                setFile(signal.getFileList().get(fileIndex));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        LOG.debug("Skip size requested: {}", skipSize);
        long skipTotal = 0;
        long samplesPerFile = padGaps ? currentFile.getSamplesExpected() : currentFile.getSamplesRaw();

        // Skipping whole files will be faster for long ranges
        while(skipSize - skipTotal > samplesPerFile){
            skipTotal += samplesPerFile;
            samplesReadTotal += samplesPerFile;
            setFile(signal.getFileList().get(++fileIndex));
            samplesPerFile = padGaps ? currentFile.getSamplesExpected() : currentFile.getSamplesRaw();
        }

        // Skip the remaining small amount
        while (skipTotal < skipSize) {
            long skipNow = 0;
            // The decoder is never asked to skip more than the file's raw length.
            long skipRemainInFile = Math.min(currentFile.getSamplesRaw(), skipSize - skipTotal);
            skipNow += decoder.skip((int) skipRemainInFile);
            samplesReadTotal += skipNow;
            samplesReadPerFile += skipNow;
            if (padGaps && samplesReadPerFile >= currentFile.getSamplesRaw()) {
                // the requested skipSize is greater than remaining samples in the file, so supplement
                // with empty padding
                // actually skipped samples is min(skipSize - skipped, expected(current) - actual(current))
                long paddingToSkip = Math.min(skipSize-(skipTotal+skipNow), currentFile.getSamplesExpected() - currentFile.getSamplesRaw());
                LOG.debug("Adding padding of {} to skipped", paddingToSkip);
                skipNow += Math.min(paddingToSkip, skipSize - skipTotal);
                padding -= paddingToSkip;
                samplesReadTotal += paddingToSkip;
                samplesReadPerFile += paddingToSkip;
            }
            skipTotal += skipNow;
            LOG.debug("skipped total: {}  per file: {}", samplesReadTotal, samplesReadPerFile);
            if(skipTotal < skipSize && samplesReadPerFile >= currentFile.getSamplesRaw()) {
                if (signal.getFileList().size() > fileIndex + 1) {
                    LOG.debug("moving to next file to skip more. skipped = {}, i = {}", skipNow, skipSize);
                    setFile(signal.getFileList().get(++fileIndex));
                } else {
                    LOG.error("End of file list, skipped = {}, i = {}, samples expected = {}, padding = {}",
                            skipTotal, skipSize, signal.getExtentComposite().getSpan(), padGaps);
                    break;
                }
            }
        }
        return skipTotal;
    }

    private void setFile(SignalFile signalFile){
        // The previous decoder is closed before the next one opens, and the per-file count
        // restarts. Padding is expected minus raw, for example 48000 - 47000 = 1000.
        currentFile = signalFile;
        if (decoder != null) decoder.close();
        padding = padGaps ? currentFile.getSamplesExpected() - currentFile.getSamplesRaw() : 0;
        samplesReadPerFile = 0;
        decoder = getDecoder(signalFile);
    }

    private SequentialDecoder getDecoder(SignalFile file) {
        int channelCount = file.getFileFormat().getNumChannels();
        return new SoxDecoder(file.getFilePath().toFile(), channelCount, 0f, SampleFormat.FLOAT_32);
    }

    /**
     * Closes the underlying decoder, if open
     *
     * @throws Exception if closing fails
     */
    @Override
    public void close() throws Exception {
        if (decoder != null) decoder.close();
    }
}
