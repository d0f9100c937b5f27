package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.utils.ParseUtils;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to create a SignalSource from a specified path.
 */
public class SignalSourceBuilder {


    private static final Logger LOG = LoggerFactory.getLogger(SignalSourceBuilder.class);

    /**
     * Builds a SignalSource from all files of the defined extension found in the path
     * and creates SignalFiles for them.
     *
     * @param path      path in which to search for audio files
     * @param extension extension of audio file
     * @return resulting SignalSource
     */
    public static SignalSource ofPath(Path path, String extension, Duration segmentSize,
                                      boolean allowGaps){
        //Get all files with the specified audio extension
        List<Path> files = AudioFileUtils.getListFile(path, extension);
        SignalSource signalSource = new SignalSource(null, allowGaps);
        // First pass reads every file's format in parallel. Any failure aborts the whole build
        // with an unchecked exception.
        files.parallelStream().forEach((filePath) -> {
            try {
                AudioFileUtils.getFileFormat(filePath.toFile());
            } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException ex) {
                throw new RuntimeException(ex);
            }
        });
        //Create a new SignalFile for each audio file
        for( Path filePath : files ) {
            RavenAudioFileFormat audioFormat = null;
            try {
                audioFormat = AudioFileUtils.getFileFormat(filePath.toFile());
            } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException ex) {
                throw new RuntimeException(ex);
            }
            Instant timestamp = ParseUtils.getInstantFromFilename(filePath);
            SignalFile signalFile = new SignalFile(filePath, audioFormat, timestamp, segmentSize);
            //Add SignalFile to SignalSource

            signalSource.addSignalFile(signalFile);
        }

        return signalSource;
    }

    /**
     * Creates a JavaFX task that builds a {@link SignalSource} object.
     *
     * @param path the path to use
     * @param padGaps indicate if gaps should be padded with zeros
     * @return the task that builds the signal source
     */
    public static Task<SignalSourceResult> taskForPath(Path path, Duration segmentSize, boolean padGaps) {
        // Counts files whose format load has started. It is atomic because parallel stream workers
        // increment it.
        AtomicInteger count = new AtomicInteger(0);
        // Mirrors the task's cancelled state so the parallel workers can read it. The monitor
        // thread refreshes it every 100 ms.
        AtomicBoolean isCancelled = new AtomicBoolean(false);

        return new Task<>() {
            @Override
            protected SignalSourceResult call() {
                LOG.debug("Started build task for path {}", path.toString());
                //Get all audio files in the path
                List<Path> files = AudioFileUtils.getAllAudioFiles(path);
                ArrayList<Path> badFiles = new ArrayList<>();

                //Single thread updating progress and status message
                Thread monitor = new Thread(() -> {
                    // The monitor stops once every file has been counted or the task is cancelled.
                    while (count.get() < files.size() && !isCancelled.get()) {
                        updateProgress(count.get(), files.size());
                        updateMessage( count.get() + " / " + files.size() + " files");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            //Do nothing
                        }
                        isCancelled.set(isCancelled());
                    }
                }, "Signal Builder Progress");
                monitor.start();

                SignalSource signalSource = new SignalSource(null, padGaps);
                //Load all audio file formats in parallel
                files.parallelStream().forEach((filePath) -> {
                    // Cancellation only skips this pass. The loop below still visits every file.
                    if (!isCancelled.get()) {
                        try {
                            LOG.debug("Loading file format for {}", filePath.toString());
                            // Counted before loading, so progress reaches the total even when a
                            // load fails.
                            count.incrementAndGet();
                            AudioFileUtils.getFileFormat(filePath.toFile());
                        } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException ex) {
                            // Failures are only logged here. The same file fails again below and
                            // is recorded as bad there.
                            LOG.error("Exception: {}", ex.getMessage());
                        }
                    }
                });
                //Create a new SignalFile for each audio file
                int i = 0;
                for (Path filePath : files) {
                    // The message uses i before the increment and the progress uses it after. The
                    // first of 4 files shows "0.0 %" with progress 1/4.
                    updateMessage(String.format("Building signal  %2.1f %%", ((float) i++ / files.size()) * 100f));
                    updateProgress(i, files.size());
                    RavenAudioFileFormat audioFormat;
                    try {
                        audioFormat = AudioFileUtils.getFileFormat(filePath.toFile());
                        Instant timestamp = ParseUtils.getInstantFromFilename(filePath);
                        SignalFile signalFile = new SignalFile(filePath, audioFormat, timestamp, segmentSize);
                        //Add SignalFile to SignalSource
                        signalSource.addSignalFile(signalFile);
                        LOG.debug("Added signal file{}", signalFile);
                    } catch (Exception e) {
                        LOG.error("Bad file skipped: {}", filePath.getFileName(), e);
                        badFiles.add(filePath);
                    }
                }

                LOG.debug("Completed task for path {}", path);
                return new SignalSourceResult(signalSource, badFiles);
            }
        };
    }


    /**
     * Creates a JavaFX task that builds a {@link SignalSource} object.
     *
     * @param list the list of audio files
     * @param padGaps indicate if gaps should be padded with zeros
     * @return the task that builds the signal source
     */
    public static Task<SignalSourceResult> taskForList(List<Path> list, Duration segmentSize, boolean padGaps) {
        AtomicInteger count = new AtomicInteger(0);

        return new Task<>() {
            @Override
            protected SignalSourceResult call() {
                // Single thread updating progress and status message.
                new Thread(() -> {
                    // Reads the task's own cancelled state directly, since this thread belongs to
                    // the task.
                    while (count.get() < list.size() && !isCancelled()) {
                        updateProgress(count.get(), list.size());
                        updateMessage(count.get() + " / " + list.size() + " files");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // Do nothing
                        }
                    }
                }).start();

                SignalSource signalSource = new SignalSource(null, padGaps);

                // Load all audio file formats in parallel.
                list.parallelStream()
                        .forEach(p -> {
                            // Cancellation skips remaining format loads, but the build loop below
                            // still runs.
                            if (! isCancelled()) {
                                try {
                                    count.incrementAndGet();
                                    AudioFileUtils.getFileFormat(p.toFile());
                                } catch (FileNotFoundException | FileIoException
                                        | UnsupportedAudioFileTypeException ex) {
                                    LOG.warn("Could not get audio file format for {}: {}",
                                            p.getFileName(), ex.getMessage());
                                }
                            }
                        });

                // Create a new SignalFile for each audio file.
                int i = 0;
                ArrayList<Path> badFiles = new ArrayList<>();
                // Paths that are not audio files are dropped without being reported as bad. Build
                // progress is measured against this filtered count.
                List<File> audioFiles = list.parallelStream()
                        .map(Path::toFile)
                        .filter(AudioFileUtils::isAudioFile)
                        .toList();
                for (File audioFile : audioFiles) {
                    updateMessage(String.format("Building signal  %2.1f %%", ((float)i++ / audioFiles.size()) * 100f));
                    updateProgress(i, audioFiles.size());
                    RavenAudioFileFormat audioFormat = null;
                    try {
                        audioFormat = AudioFileUtils.getFileFormat(audioFile);
                        Instant timestamp = ParseUtils.getInstantFromFilename(audioFile.toPath());
                        SignalFile signalFile = new SignalFile(audioFile.toPath(), audioFormat, timestamp, segmentSize);
                        // Add SignalFile to SignalSource.
                        signalSource.addSignalFile(signalFile);
                    } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException ex) {
                        LOG.error("Bad file skipped: {}", audioFile.getName(), ex);
                        badFiles.add(audioFile.toPath());
                    }
                }

                return new SignalSourceResult(signalSource, badFiles);
            }
        };
    }
}
