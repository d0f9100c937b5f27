/*
 * Builds a long-term spectral average of the first channel, where each frame covers numAverages
 * consecutive DFT-sized blocks. For each frame, call reads the samples and calculateFrame windows
 * each block and computes its power spectrum. The spectra are averaged, converted to dB and stored
 * as one row of the result. Progress and time remaining are published after each frame.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.view.LtsaParams;

import java.time.Duration;

import javafx.concurrent.Task;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jtransforms.fft.FloatFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to create an LTSA from sound data.
 * Currently only the first channel is used.
 *
 *
 */
public class LtsaTask extends Task<float[][]> {

    private final DataWindow windowFunc;
    private final FloatFFT_1D dftFunc;
    private final int frames;
    private final int numAverages;
    private final int numBins;
    private final int[] channels;
    private final LtsaParams params;
    private final SignalSource signal;
    private final float[][] ltsa;
    private static final Logger LOG = LoggerFactory.getLogger(LtsaTask.class);

    /**
     * Constructor.
     *
     * @param signal the signal source to analyze.
     * @param windowFunc the window function to apply.
     * @param params the analysis parameters.
     * @throws UnsupportedAudioFileException if the audio format is not supported.
     */
    public LtsaTask(SignalSource signal, DataWindow windowFunc, LtsaParams params) throws UnsupportedAudioFileException {
        this.params = params;
        this.windowFunc = windowFunc;
        this.dftFunc = new FloatFFT_1D(params.getDftSize());
        this.signal = signal;
        this.numBins = params.getBins();
        this.numAverages = params.getNumAverages();
        // Uses the composite extent when gaps are padded, otherwise the raw extent.
        final double dataLength = (double) (signal.isPadGaps() ? signal.getExtentComposite().getSpan() : signal.getExtentRaw().getSpan());
        // Whole windows in the data divided by numAverages, truncated: 1,000,000 samples with
        // window 1024 and 5 averages gives 976 / 5 = 195 frames.
        this.frames = (int) ((double) (int) ((double) dataLength / params.getWindowSize()) / numAverages);
        this.ltsa = new float[frames][numBins];
        // A single zero entry, so only channel 0 is read into the one row of frameAudio.
        channels = new int[1]; // just do first channel for now
        updateProgress(0,this.frames);
    }

    @Override
    protected float[][] call() throws Exception {

        long start = System.currentTimeMillis();

        try(SignalReader reader = signal.getReader()) {

            for(int frameNum = 0; frameNum < this.frames; frameNum++) {
                // Each frame needs dftSize * numAverages samples, for example 1024 * 5 = 5120.
                final float[][] frameAudio= new float[1][params.getDftSize() * numAverages];
                reader.readData(params.getDftSize() * numAverages, channels, frameAudio, 0);
                calculateFrame(frameNum, frameAudio, this.ltsa);
                // Mean milliseconds per finished frame times frames left; 200 ms with 150 frames
                // left gives 30 seconds.
                float duration = ((float) (System.currentTimeMillis() - start) / frameNum);
                Duration time = Duration.ofMillis((int) (duration * (this.frames - frameNum)));
                updateProgress(frameNum, this.frames);
                updateMessage(String.format("Calculating  %3.1f %%, %02d:%02d:%02d remaining",
                        ((float) frameNum / this.frames) * 100f,
                        time.toHoursPart(), time.toMinutesPart(), time.toSecondsPart()));
            }
        } catch (Exception e) {
            // Only logged; the matrix is still returned, with unfinished rows left at zero.
            LOG.error("Error reading data in LTSA task. {}", e.getMessage());
        }

        return this.ltsa;
    }

    private void calculateFrame(int frameNum, float[][] frameAudio, float[][] ltsa) {

        final int channel = 0;
        // Must hold at least dftSize values, since each block of that length is copied into it.
        float[][] window = new float[1][windowFunc.getSize()];
        float[] framePSD = new float[numBins];
        // New each frame, so sums never carry over between frames.
        float[][] frameSum = new float[1][numBins];

        for (int avg = 0; avg < numAverages; avg++) {
            // Block avg starts at avg * dftSize: 0, 1024, and so on up to 4096 for five blocks of
            // 1024.
            System.arraycopy(frameAudio[channel], params.getDftSize() * avg , window[channel], 0, params.getDftSize());
            windowFunc.apply(window[channel]);

            FftUtils.sandboxPSD(dftFunc, params.getDftSize(), this.signal.getSignalFormat().getSampleRate(),
                    window[channel], framePSD);

            // average
            for(int bin = 0; bin < framePSD.length; bin++) {
                // framePSD is reused for every block, so its values are added here before the next
                // block.
                frameSum[channel][bin] += framePSD[bin];
            }
        }
        // finish averaging
        for (int bin = 0; bin < numBins; bin++) {
            // Averaging is done on linear power, before the dB conversion.
            frameSum[channel][bin] = frameSum[channel][bin] / this.numAverages;
        }
        FftUtils.convertLinearToDb(frameSum[channel], numBins, 0, 1.0, false, 1.0f, 1.0f);
        System.arraycopy(frameSum[channel], 0, ltsa[frameNum], 0, numBins);

    }
}
