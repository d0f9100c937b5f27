/*
 * Computes a spectrogram for a frame range on a background thread. Each frame takes DFT-size
 * samples starting at frame index times hop size, applies a Hann window, computes a power spectrum
 * and converts it to dB. The bins are then appended to a concurrent queue, which a consumer can
 * drain through getDataQueue while the task runs.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.utils.FftUtils;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;

import org.jtransforms.fft.FloatFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GramTask extends Task<Void> {

    /**
     * Set at the end of call even when the computation threw, because call catches the exception
     * itself.
     */
    private boolean complete = false;

    /**
     * Holds one buffer of dftSize / 2 + 1 values per frame, in frame order, so another thread can
     * poll while this task adds.
     */
    private final ConcurrentLinkedQueue<FloatBuffer> gramDataQueue = new ConcurrentLinkedQueue<>();

    private static final Logger sLog = LoggerFactory.getLogger(GramTask.class);
    private final float sampleRate;
    GramParameters params;
    ObservableFloatArray signalData;
    FloatFFT_1D dft;

    /**
     * Half-open range [startFrame, endFrame); frame n starts at sample n * hopSize.
     */
    private final int startFrame;
    private final int endFrame;

    public GramTask(ObservableFloatArray signalData, int startFrame, int endFrame, GramParameters params, float sampleRate) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.signalData = signalData;
        this.params = params;
        this.sampleRate = sampleRate;
        complete = false;
    }

    @Override
    protected Void call() throws Exception {

        try {
            // Failures are printed and swallowed, so the task still ends normally.
            this.dft();
        } catch (Exception e) {
            e.printStackTrace();
        }
        complete = true;
        return null;
    }

    public boolean isComplete() {
        return complete;
    }


    private void dft() throws Exception {

        // The frame length comes from the DFT size, not from params.getWindowSize().
        int winSizeInSamples = params.getDftSize();
        final DataWindow window = new HannWindowType().createWindow(winSizeInSamples);
        dft = new FloatFFT_1D(winSizeInSamples);

        updateMessage("Calculating...");
        // Instantiate variables.
        int bins = winSizeInSamples / 2 + 1;
        int averages = 5;
        int averageCount = 0;
        int frameStart = this.startFrame;
        // For example, startFrame 3 with hop 512 starts at sample 1536.
        int actualSamples = frameStart * params.getHopSize();

        updateMessage("Generating DFT");
        // Progress counts from zero, so a range starting past zero begins partly done.
        updateProgress(0, this.endFrame);
        float[] frame = new float[winSizeInSamples];
        float[] psd = new float[bins];
        while (frameStart < this.endFrame) {

            // A new buffer for each frame, so queued frames are never overwritten; frame and psd
            // are reused instead.
            FloatBuffer gramBins = FloatBuffer.allocate(bins);

            // near the end of the signal, pad the frame with zeros
            if (signalData.size() - actualSamples >= winSizeInSamples) {
                signalData.toArray(actualSamples, frame, winSizeInSamples);

            } else {
                sLog.debug("zero filling at " + actualSamples);
                // Clearing first makes samples past the signal end read as zero rather than
                // leftovers from the last frame: with 1024-sample frames and 300 samples left,
                // indices 300 to 1023 stay zero.
                Arrays.fill(frame, 0.0f);
                signalData.toArray(actualSamples, frame, signalData.size() - actualSamples);
            }
            window.apply(frame);

            FftUtils.sandboxPSD(dft, params.getDftSize(), this.sampleRate, frame, psd);

            // psd is what the loop below copies, so this call must run before the copy.
            FftUtils.convertLinearToDb(psd, bins, 0, 1.0, false,
                1.0f, 1.0f);

            // copy psd bins for this frame into buffer
            for (int bin = 0; bin < bins; bin++) {
                gramBins.put(bin, psd[bin]);
            }

            // Absolute puts leave the buffer position at zero, so a consumer reads it from the
            // start.
            gramDataQueue.add(gramBins);
            frameStart++;
            actualSamples += params.getHopSize(); // step along signal buffer
            updateProgress(frameStart, this.endFrame);
        }

        sLog.info("final output frame: " + frameStart + ", " + (endFrame - startFrame) + " new frames calculated.");
        updateMessage("Done");
        updateProgress(this.endFrame, this.endFrame);
    }


    public ConcurrentLinkedQueue<FloatBuffer> getDataQueue() {
        return gramDataQueue;
    }

}
