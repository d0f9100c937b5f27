/*
 * Computes long-term spectral average frames from a signal on a background JavaFX task and appends
 * them to an output file. The constructor derives the frame count, channel selection and optional
 * milli-decade band table from the parameters. call then reads blocks of samples and turns each
 * into one averaged dB spectrum through calculateFrame, then loads the finished file. A separate
 * thread reports progress and relays cancellation to the read loop.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.data.LtsaAppendableFile;
import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.view.LTSADataV2;
import edu.nornedor.raven.core.view.LtsaParams;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

import org.jtransforms.fft.FloatFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates LTSA data from a signal and stores it into a file.
 */
public class LtsaTask extends Task<LTSADataV2> {

    private static final Logger LOG = LoggerFactory.getLogger(LtsaTask.class);
    private final SignalSource signal;
    private final DataWindow windowFunc;
    private final FloatFFT_1D dftFunc;
    private final int numAverages;
    private final int frames;
    private final LtsaParams params;
    private final double[][] bandTable;
    private final int numBins;
    private final int[] channels;

    /**
     * Creates the task for creating LTSA data.
     * @param signal The signal object.
     * @param windowFunc Windowing function.
     * @param params LTSA parameters.
     */
    public LtsaTask(SignalSource signal, DataWindow windowFunc, LtsaParams params) throws OutOfMemoryError {
        this.params = params;
        this.windowFunc = windowFunc;
        dftFunc = new FloatFFT_1D(params.getDftSize());
        this.signal = signal;
        numBins = params.getBins();
        numAverages = params.getNumAverages();
        // When gaps are padded the frame count is based on the composite extent, otherwise on the
        // raw extent.
        var reference = signal.isPadGaps() ? signal.getExtentComposite() : signal.getExtentRaw();
        // Whole windows in the reference extent, divided by numAverages and truncated, since each
        // frame averages that many spectra; e.g. span 100000 with window size 1000 and 10 averages
        // gives 100 windows and 10 frames.
        frames = (int)(((int)((double)reference.getSpan() / params.getWindowSize()) / (double)numAverages));
        // A channel map is used only when it has one entry per signal channel; otherwise a default
        // map is built that sets only the first entry to 1 and leaves the rest 0.
        if (params.getChannelMap() != null && params.getChannelMap().length == signal.getSignalFormat().getNumChannels()) {
            channels = params.getChannelMap();
        } else {
            channels = new int[signal.getSignalFormat().getNumChannels()];
            channels[0] = 1;
        }
        updateProgress(0, frames);
        // The band table is only built for hybrid milli-decade output; calculateFrame checks the
        // same flag before using it, so the null table is never passed on.
        if (params.isHybridMilliDecades()) {
            bandTable = BandTable.getMilliDecadeBandTable(signal.getSignalFormat().getSampleRate());
        } else {
            bandTable = null;
        }
    }


    @Override
    protected LTSADataV2 call() throws Exception {
        AtomicInteger framesDone = new AtomicInteger(0);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        final LtsaAppendableFile file =
                new LtsaAppendableFile(signal, params, params.getOutputFile());
        // Provides updates on LTSA progress. Will run until all frames are added.
        new Thread(() -> {
            // Polls every 100 ms; the time per frame is elapsed time over frames done, and the
            // remaining time is that rate times frames left, e.g. 2000 ms after 4 of 20 frames
            // gives 500 ms per frame and 8000 ms remaining.
            long start = System.currentTimeMillis();
            while (framesDone.get() < frames && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
                float millisPerFrame = (float)(System.currentTimeMillis() - start) / framesDone.get();
                Duration remaining = Duration.ofMillis((int)(millisPerFrame * (frames - framesDone.get())));
                // The read loop checks this copied flag rather than isCancelled, so it stops only
                // after a poll has seen the cancellation.
                cancelled.set(isCancelled());
                updateProgress(framesDone.get(), frames);
                updateMessage(String.format("Calculating  %3.1f %%, %02d:%02d:%02d remaining",
                        (float)framesDone.get() / ((float)frames) * 100f,
                        remaining.toHoursPart(),
                        remaining.toMinutesPart(),
                        remaining.toSecondsPart()));
            }
        }).start();
        try (SignalReader reader = signal.getReader()) {
            while (framesDone.get() < frames && !cancelled.get()) {
                // Each frame consumes dftSize times numAverages samples into a one-row buffer,
                // which calculateFrame splits into numAverages consecutive slices.
                float[][] buffer = new float[1][params.getDftSize() * numAverages];
                reader.readData(params.getDftSize() * numAverages, channels, buffer, 0);
                file.addFrame(calculateFrame(framesDone.get(), buffer));
                framesDone.incrementAndGet();
            }
        } catch (Exception e) {
            // The error is logged and rethrown so the task ends in the failed state instead of
            // returning the file.
            LOG.error("Error reading data in LTSA task. {}", e.getMessage());
            throw e;
        }
        // The result is read back from the file the frames were appended to, not built from
        // memory.
        return LTSADataV2.fromFile(file.getFile());
    }

    private float[] calculateFrame(final int frame, final float[][] buffer) {
        // Slices are as long as the window, so the window function's size sets how the read buffer
        // is split.
        int dftSize = windowFunc.getSize();
        int channel = 0;
        float[][] fftBuffer = new float[1][dftSize];
        float[] bins = new float[params.getBins()];
        float[][] output = new float[1][params.getBins()];
        for (int j = 0; j < numAverages; j++) {
            System.arraycopy(buffer[channel], dftSize * j, fftBuffer[0], 0, dftSize);
            // Apply window function
            windowFunc.apply(fftBuffer[channel]);
            if (params.isHybridMilliDecades()) {
                FftUtils.bandTablePSD(dftFunc, dftSize, signal.getSignalFormat().getSampleRate(),
                        bandTable, fftBuffer[channel], bins);
            } else {
                FftUtils.sandboxPSD(dftFunc, dftSize, signal.getSignalFormat().getSampleRate(), fftBuffer[channel], bins);
            }
            for (int bin = 0; bin < bins.length; bin++) {
                output[channel][bin] += bins[bin];
            }
        }
        // Divides the summed spectra by numAverages to get the mean, e.g. bin values 1, 2, 3 and 2
        // over 4 averages sum to 8 and give 2.
        for (int bin = 0; bin < numBins; bin++) {
            output[channel][bin] = output[channel][bin] / numAverages;
        }
        // Conversion to dB happens after averaging, so the mean is taken over linear power.
        FftUtils.convertLinearToDb(output[channel], numBins, 0, 1.0, false, 1.0F, 1.0F);
        return output[channel];
    }
}
