package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.utils.ParseUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

/**
 * This class contains utility methods used to construct a {@link SignalSource}
 * object.
 * 
 * In general, a {@code SignalSource} is built as follows:
 * 
 * 1. obtain a List containing audio file paths, either by walking a folder
 * or from a list supplied by the caller.
 * 
 * 2. determine the start time of each file from its filename.
 * 
 * 3. add a {@code SignalFile} for each path to the {@code SignalSource}.
 * 
 */
public class SignalSourceBuilder {
    
    /**
    * Walk all the directories under the given {@code Path} and add all the 
    * {@code File}s having the correct {@code extension} to the 
    * {@code SignalSource}'s {@code fileList}. The formats of all the audio 
    * files must match.
    * 
    * The start time of each file is parsed from its filename.
    * 
    * @param rootPath the root directory
    * @param extension the extension that the audio files must have to be added
    * to the fileList
    * @param gap the expected duration of each file
    * @param padGaps whether gaps between files are padded
    * @return a SignalSource after walking the given rootPath
    */
    public static SignalSource ofPath(Path rootPath, 
                                      String extension, 
                                      Duration gap,
                                      boolean padGaps) {
        // The order of this list is the order in which files are added to the signal.
        List<Path> listPath = AudioFileUtils.getListFile(rootPath, extension);
        SignalSource signal = new SignalSource(null, padGaps);
        
        // The first pass reads every file's format in parallel. Any missing, unreadable or
        // unsupported file aborts the whole build with a RuntimeException before any file is
        // added.
        listPath.parallelStream().forEach((path) -> {
            try {
                AudioFileUtils.getFileFormat(path.toFile());
            } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                throw new RuntimeException(e);
            }
        });
        
        // Files are added one at a time in list order, because addSignalFile updates an ArrayList
        // and running totals without synchronization.
        for (Path path : listPath) {
            RavenAudioFileFormat af = null;
            try {
                af = AudioFileUtils.getFileFormat(path.toFile());
            } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                throw new RuntimeException(e);
            }
            
            // The start time comes only from the file name. The same gap value is passed to every
            // file.
            Instant zdt = ParseUtils.getInstantFromFilename(path);
            
            SignalFile cs = new SignalFile(path,af, zdt, gap);
            // Throws IllegalArgumentException if this file's format differs from the first file's.
            signal.addSignalFile(cs);
        }
        
        return signal;
    }
    
    
    /** 
     * Returns a {@code Task<SignalSource>} that when executed will walk all the 
     * directories under the given {@code Path} adding all the audio
     * {@code File} objects found to the {@code SignalSource}'s {@code fileList}. 
     * 
     * The formats of all the audio files must match. The start time of each
     * file is parsed from its filename.
     * 
     * @param rootPath the root directory
     * @param gap the expected duration of each file
     * @param padGaps whether gaps between files are padded
     *
     * @return a new {@code Task<SignalSource>} which after walking the given 
     * rootPath will load the fileList
     */
    public static Task<SignalSource> taskForPath(Path rootPath, 
                                                 Duration gap,
                                                 boolean padGaps) {
        // Shared between the parallel format reads and the progress thread, hence atomic.
        AtomicInteger count = new AtomicInteger(0);
        Task<SignalSource> task = new Task<SignalSource>() {
            @Override
            protected SignalSource call() {
                List<Path> list = AudioFileUtils.getAllAudioFiles(rootPath);
                
                // reports progress while the file formats are being read
                Thread t = new Thread(() -> {
                    // Polls every 100 ms and stops once every format read has started or the task
                    // is done. With an empty list it exits at once. An interrupt is ignored and
                    // polling continues.
                    while (count.get() < list.size() && !isDone()) {
                        updateProgress(count.get(), list.size());
                        updateMessage(count.get() + " / " + list.size() + " files");
                        
                        try {
                            Thread.sleep(100); 
                        } catch (InterruptedException e) {
                            // do nothing...
                        }
                    }  
                });
                t.start();
                
                SignalSource signal = new SignalSource(null, padGaps);
                
                // A wrapped exception thrown here leaves call() and puts the task into the failed
                // state.
                list.parallelStream().forEach((path) -> {
                    try {
                        // Incremented before the read, so the count reaches the total when the
                        // last read begins, not when it ends.
                        count.incrementAndGet();
                        AudioFileUtils.getFileFormat(path.toFile());
                    } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                        throw new RuntimeException(e);
                    }
                });

                int index = 0;
                for(Path path : list) {
                    // The message uses index before the increment and the progress uses it after.
                    // With 4 files, the first pass shows "0.0 %" and progress 1/4.
                    updateMessage(String.format("Building signal  %2.1f %%", 
                        (float)index++ / list.size() * 100));
                    updateProgress(index, list.size());
                    
                    RavenAudioFileFormat af = null;
                    try {
                        af = AudioFileUtils.getFileFormat(path.toFile());
                    } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                        throw new RuntimeException(e);
                    }
                    Instant zdt = ParseUtils.getInstantFromFilename(path);
              
                    SignalFile cs = new SignalFile(path,af, zdt, gap);
                    
                    signal.addSignalFile(cs);
    
                }
                return signal;
            }
        };
        return task;
    }
    
    /** 
     * Returns a {@code Task<SignalSource>} that when executed will create a 
     * {@code SignalSource}, calling {@code AudioFileUtils.getFileFormat(File f)}
     * to create a corresponding {@code SignalFile} for each {@code Path} in the 
     * {@code List<Path>} passed in to the task. 
     * 
     * The formats of all the audio files must match. The start time of each
     * file is parsed from its filename.
     * 
     * @param list the list of {@code Path}s from which the 
     * {@code RavenAudioFileFormat}s will be extracted and used to create the 
     * new {@code SignalFile}s and eventually the {@code SignalSource}. 
     * @param gap the expected duration of each file
     * @param padGaps whether gaps between files are padded
     *
     * @return a new {@code Task<SignalSource>} which after iterating over the 
     * {@code List<Path> list}, create a new {@code SignalFile} for each
     * {@code Path}, and then add them to a {@code SignalSource}, returning that
     * {@code SignalSource} to the calling method.
     */
    public static Task<SignalSource> taskForList(List<Path> list, 
                                                 Duration gap,
                                                 boolean padGaps) {
        // Shared between the parallel format reads and the progress thread, hence atomic.
        AtomicInteger count = new AtomicInteger(0);
        
        Task<SignalSource> task = new Task<SignalSource>() {
            @Override
            protected SignalSource call() {

                 // reports progress while the file formats are being read
                Thread t = new Thread(() -> {
                    while (count.get() < list.size() && !isDone()) {
                        updateProgress(count.get(), list.size());
                        updateMessage(count.get() + " / " + list.size() + " files");

                                        try {
                                            Thread.sleep(100); 
                                        } catch (InterruptedException e) {
                                            // do nothing...
                                        }
                                    }
                });
                 t.start();
                 
                SignalSource signal = new SignalSource(null, padGaps); 
                // Every format is read before any file is added, so one bad path fails the task
                // with nothing added.
                list.parallelStream().forEach((path) -> {
                    try {
                        count.incrementAndGet();
                        AudioFileUtils.getFileFormat(path.toFile());
                    } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                        throw new RuntimeException(e);
                    }
                });

                int index = 0;
                // Files are added sequentially in the caller's list order. No sorting is done
                // here.
                for(Path path : list) {
                    updateMessage(String.format("Building signal  %2.1f %%", 
                        (float)index++ / list.size() * 100));
                    updateProgress(index, list.size());
                    
                    RavenAudioFileFormat af = null;
                    try {
                        af = AudioFileUtils.getFileFormat(path.toFile());
                    } catch (FileNotFoundException | FileIoException | UnsupportedAudioFileTypeException e) {
                        throw new RuntimeException(e);
                    }
                    Instant zdt = ParseUtils.getInstantFromFilename(path);
                    
                    SignalFile cs = new SignalFile(path, af, zdt, gap);
                    
                    signal.addSignalFile(cs);
                }

                return signal;
            }
        };
        return task;
    }
}
