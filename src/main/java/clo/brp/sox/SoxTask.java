/*
 * Runs a batch conversion of audio files through SoX as a JavaFX Task. call checks the SoX install
 * and drops files below the skip size. It then submits one convert job per file to a fixed thread
 * pool and waits for all of them. Each job fills its own ConversionResult, so results and futures
 * share indices. The run ends OK only if no result holds a message. Progress counts finished files
 * across the worker threads through an atomic counter.
 */
package clo.brp.sox;

import clo.brp.sox.utils.SoxUtils;

import edu.nornedor.raven.core.audio.sox.SoxDeployment;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;

import ie.corballis.sox.Sox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a list of files with SoX as the {@link SoxTaskConfiguration} says, on as many threads as the
 * options ask for. Its value is an error code of {@link Errors}.
 */
public class SoxTask extends Task<Integer> {
    private static final Logger sLog = LoggerFactory.getLogger(SoxTask.class);
    private static final long MEGABYTE = 1024L * 1024L;

    private final List<Path> files;
    private final SoxTaskConfiguration config;
    private final ExecutorService executor;
    private final List<ConversionResult> results = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger done = new AtomicInteger();

    public SoxTask(List<Path> files, SoxTaskConfiguration config) {
        this.files = files;
        this.config = config;
        Integer threads = config.getOptions().getThreads();
        // A missing or non-positive thread count falls back to one thread; the threads are
        // daemons.
        this.executor = Executors.newFixedThreadPool(threads == null || threads < 1 ? 1 : threads,
                new DaemonThreadFactory("sox-task"));
    }

    /**
     * @return one result for each input file that was taken up, in the order of the input list
     */
    public List<ConversionResult> getResults() {
        return results;
    }

    /**
     * Cancels the task and stops the conversions that are running.
     */
    public void interruptExecutor() {
        cancel();
        executor.shutdownNow();
    }

    @Override
    protected Integer call() throws Exception {
        if (!SoxDeployment.getInstance().isValid()) {
            sLog.error("SoX not found at " + SoxDeployment.getInstance().getSoxPath());
            return Errors.SOX_NOT_FOUND;
        }
        final List<Path> toConvert = new ArrayList<>();
        for (Path file : files) {
            // With skipping off, the size is never read. With it on, Files.size may throw
            // IOException, which fails the whole task.
            if (config.getOptions().isSkipFiles() && Files.size(file) < getSkipBytes()) {
                sLog.info("Skipping small file " + file);
            } else {
                toConvert.add(file);
            }
        }
        if (toConvert.isEmpty()) {
            sLog.warn("No files to convert.");
            return Errors.NO_FILES;
        }
        sLog.info("Converting " + toConvert.size() + " files to " + config.getOutputPath());
        final List<Future<?>> futures = new ArrayList<>();
        for (Path file : toConvert) {
            final ConversionResult result = new ConversionResult(file);
            // Results are added in submission order, so results.get(i) belongs to futures.get(i)
            // in the cleanup below.
            results.add(result);
            futures.add(executor.submit(() -> convert(file, result, toConvert.size())));
        }
        try {
            for (Future<?> future : futures) {
                future.get();
            }
        } finally {
            executor.shutdownNow();
            // files whose conversion never ended (cancelled while queued or running)
            for (int i = 0; i < futures.size(); i++) {
                if (!futures.get(i).isDone()) {
                    results.get(i).messageProperty().set("Cancelled");
                }
            }
        }
        // Any non-empty message makes the whole run FILES_FAILED, and "Cancelled" counts as a
        // message.
        boolean failed = results.stream().anyMatch(r -> !r.messageProperty().get().isEmpty());
        return failed ? Errors.FILES_FAILED : Errors.OK;
    }

    private long getSkipBytes() {
        try {
            // The skip size is given in megabytes. For example, "0.5" gives 0.5 × 1048576 = 524288
            // bytes; any fraction of a byte is cut off.
            return (long) (Double.parseDouble(config.getOptions().getSkipSize()) * MEGABYTE);
        } catch (NumberFormatException | NullPointerException e) {
            // An absent or unparsable size gives zero. No file is smaller than zero bytes, so
            // nothing is skipped.
            return 0L;
        }
    }

    private void convert(Path file, ConversionResult result, int total) {
        if (isCancelled()) {
            result.messageProperty().set("Cancelled");
            return;
        }
        updateMessage(file.getFileName().toString());
        try {
            int channels = SoxUtils.getChannels(file);
            // A mono file, or splitting turned off, goes through the loop once with channel 1. A
            // 2-channel file with splitting on makes two passes, for channels 1 and 2.
            boolean split = config.getOptions().isSplitChannels() && channels > 1;
            for (int channel = 1; channel <= (split ? channels : 1); channel++) {
                // getSoxForFile must append this pass's output path to the result, because the
                // next step reads the last entry.
                Sox sox = config.getSoxForFile(file, channels, channel, result);
                // a file left from an earlier run must not pass for this run's output
                Files.deleteIfExists(result.getOutputFiles().get(result.getOutputFiles().size() - 1));
                sox.execute();
                if (isCancelled()) {
                    result.messageProperty().set("Cancelled");
                    return;
                }
            }
            // Each expected output is checked after all passes; the first one missing fails the
            // file with that name.
            for (Path output : result.getOutputFiles()) {
                if (!Files.isRegularFile(output)) {
                    throw new Exception("SoX did not write " + output.getFileName());
                }
            }
            sLog.info("Converted " + file.getFileName());
        } catch (Exception e) {
            sLog.error("Could not convert " + file + ": " + e.getMessage());
            // Some exceptions carry no message. Using toString keeps the result's message
            // non-empty, so the file still counts as failed.
            result.messageProperty().set(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // The file is counted as done whether it converted or failed. A job cancelled before
            // its work began returns earlier and is not counted.
            updateProgress(done.incrementAndGet(), total);
        }
    }
}
