package edu.nornedor.raven.core.gram;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.utils.FftUtils;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;

import org.jtransforms.fft.FloatFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GramTask extends Task<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(GramTask.class);

    private final float sampleRate;
    private final GramParameters params;
    private final ObservableFloatArray signalData;
    private final int startFrame;
    private final int endFrame;
    private boolean complete = false;
    private final ConcurrentLinkedQueue<FloatBuffer> gramDataQueue = new ConcurrentLinkedQueue<>();

    private final ResourceBundle rb;

    /**
     * Creates a GramTask given the signal and parameters.
     * @param signalData data of the signal.
     * @param startFrame First frame of the signal.
     * @param endFrame Last frame of the signal.
     * @param params Dft parameters of the signal.
     * @param sampleRate sample rate of the signal.
     */
    public GramTask(ObservableFloatArray signalData, int startFrame, int endFrame,
                    GramParameters params, float sampleRate) {

        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.signalData = signalData;
        this.params = params;
        this.sampleRate = sampleRate;

        complete = false;

        this.rb = Application.getLanguageManager().getResourceBundle(
                "raven-core");
    }

    @Override
    protected Void call() throws Exception {
        // Any failure is only logged. The task still succeeds and marks itself complete, so the
        // queue may hold fewer frames than endFrame - startFrame.
        try {
            dft();
        } catch (Exception e) {
            LOG.error("Error generating DFT for gram chart.", e);
        }

        complete = true;
        return null;
    }

    /**
     * Discrete Fourier Transform of the signal.
     */
    private void dft() {
        final DataWindow dw;
        final int size = params.getDftSize();
        // Always a Hann window the length of the DFT size. The window type, window size and beta
        // in params are not read here.
        dw = new HannWindowType().createWindow(size);
        final FloatFFT_1D fft = new FloatFFT_1D(size);
        updateMessage(rb.getString("calculating"));
        final int bins = (size / 2) + 1;

        int frame = startFrame;
        // Sample offset of the first frame. For example, startFrame 10 with hop 512 starts at
        // sample 5120.
        int startOffset = frame * params.getHopSize();
        updateMessage(rb.getString("generating.dft"));

        // Progress uses the absolute frame index against endFrame, so it jumps to startFrame + 1
        // after the first frame.
        updateProgress(0, endFrame);

        final float[] dftData = new float[size];
        final float[] powerSpectrum = new float[bins];

        while (frame < endFrame) {
            // A new buffer is needed for every frame because each one stays in the queue. dftData
            // and powerSpectrum are reused because their contents are copied out.
            final FloatBuffer output = FloatBuffer.allocate(bins);
            // populate current window frame
            if (signalData.size() - startOffset >= size) {
                // we have room for a full frame
                signalData.toArray(startOffset, dftData, size);
            } else {
                LOG.debug("zero filling at {}", startOffset);
                // Clears the previous frame's samples so that the part past the end of the data is
                // zero.
                Arrays.fill(dftData, 0F);
                // last partial, zero fill to end of data
                signalData.toArray(startOffset,dftData, signalData.size() - startOffset);
            }
            // apply current window function
            dw.apply(dftData);
            // calculate PSD
            FftUtils.sandboxPSD(fft, params.getDftSize(),
                    sampleRate, dftData, powerSpectrum);
            // convert to dB
            FftUtils.convertLinearToDb(powerSpectrum, bins,
                    0, 1.0, false, 1.0F, 1.0F);
            // store in output frame
            for (int i = 0; i < bins; i ++) {
                // Absolute put leaves the position at 0, so readers can consume the buffer without
                // flipping it.
                output.put(i, powerSpectrum[i]);
            }
            gramDataQueue.add(output);
            frame++;
            // Frames overlap by size - hopSize samples.
            startOffset += params.getHopSize();
            updateProgress(frame, endFrame);
        }

        LOG.info("final output frame: {}, {} new frames calculated.",
                frame, endFrame - startFrame);

        updateMessage("Done");
        updateProgress(endFrame, endFrame);
    }

    /**
     * Returns a reference to the data queue.
     * Typically called by calling object to retrieve data upon
     * task completion.
     * @return the data queue.
     */
    public ConcurrentLinkedQueue<FloatBuffer> getDataQueue() {
        // Returns the live queue, not a copy, with frames in computation order.
        return gramDataQueue;
    }

    /**
     * Returns true once the task has finished running.
     * @return true once the task has finished running.
     */
    public boolean isComplete() {
        return complete;
    }
}
