/*
 * Background JavaFX task that reads a signal into one float buffer in 100 chunks, reporting
 * progress after each, and returns the buffer with the total count read.
 */
package edu.nornedor.raven.core.audio;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.gram.GramResult;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadDataTask extends Task<GramResult> {

    private static final int processSteps = 100;
    private final int length;
    private final float[][] data;
    private final int[] channelMap;
    private static final Logger LOG = LoggerFactory.getLogger(ReadDataTask.class);
    private final SignalSource signal;
    private final String content;

    public ReadDataTask(SignalSource signal, int length, int[] channelMap) throws OutOfMemoryError{
            this.signal = signal;
            this.length = length;
            this.channelMap = channelMap;
            // The buffer is allocated in the constructor, on the caller's thread, so a large
            // length fails there with OutOfMemoryError.
            data = new float[1][length];
            content = Application.getLanguageManager().getResourceBundle("raven-core").getString("reading.signal.data");
    }

    @Override
    protected GramResult call() throws Exception {
        // Example: length 1050 reads chunks of 10 at offsets 0 to 990, then the last 50 at offset
        // 1000; below 100 every chunk is empty and the remainder reads everything.
        int readSteps = length/processSteps;
        int remainingSteps = length%processSteps;
        int offset = 0;
        int readTotal = 0;
        try (SignalReader reader = signal.getReader()) {
            LOG.info("read data task {}", length);
            for(int i=0; i<processSteps; i++) {
                readTotal += reader.readData(readSteps, channelMap, data, offset);
                offset += readSteps;
                // Inside the loop, progress peaks at 0.99.
                updateProgress((double)i/(double)processSteps, 1);
                updateMessage(content+" "+(int)((double)i/(double)processSteps*100)+"%");

            }
            if(remainingSteps > 0) {
                readTotal += reader.readData(remainingSteps, channelMap, data, offset);
            }
            return new GramResult(readTotal, data);
        } catch (Exception e) {
            LOG.error("read data task failed", e);
            // Rethrown so the task ends in the failed state.
            throw e;
        }
    }
}
