/*
 * Looks up audio file formats through SoX and lists files under a directory tree. Formats are kept
 * in one shared Guava cache keyed by File and loaded by SoxUtils on first request. getFileFormat
 * reloads an entry when its file was modified recently, and turns loader failures back into the
 * checked exceptions its callers declare. isAudioFile reuses that lookup to test whether a file
 * can be read.
 */
package edu.nornedor.raven.core.audio;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.nornedor.raven.core.audio.sox.SoxUtils;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.file.AudioFileExtensionMatcher;
import edu.nornedor.raven.core.file.FilenameComparator;
import edu.nornedor.raven.core.file.RegularFileWithExtensionMatcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFileUtils {
	private static final Logger sLog = LoggerFactory.getLogger(AudioFileUtils.class);

	/** get a format as reported by SOX file decoder */
	private static final LoadingCache<File, RavenAudioFileFormat> fileFormatCache = 
			CacheBuilder.newBuilder().concurrencyLevel(20).maximumSize(50000)
			.expireAfterAccess(30, TimeUnit.MINUTES)
			.build(new CacheLoader<File, RavenAudioFileFormat>() {
				@Override
				public RavenAudioFileFormat load(File file) throws Exception {
					// Runs on a cache miss or refresh; any exception thrown here reaches get()
					// wrapped in ExecutionException.
					return SoxUtils.getAudioFileFormat(file.toPath());
				}
			});
	
	/**
	 * Age window in minutes: files modified more recently than this are reloaded on every lookup.
	 */
	private static final long FILE_CACHE_EXPIRATION_MIN = 30; 	
	
	public static RavenAudioFileFormat getFileFormat(File file)
			throws FileNotFoundException, FileIoException, UnsupportedAudioFileTypeException {
		// check for changes
		RavenAudioFileFormat format = null;
		try {
			FileTime time = Files.getLastModifiedTime(file.toPath());
			// Example: a file saved 10 minutes ago gives 10 < 30, so its entry is reloaded; a
			// timestamp in the future gives a negative duration and is also reloaded.
			if (Duration.between(time.toInstant(), Instant.now()).toMinutes() < FILE_CACHE_EXPIRATION_MIN) {
				sLog.info("refreshing file format cache for " + file.getName());
				fileFormatCache.refresh(file);
			}
		}
		catch (Exception e) {
			// A failure here, such as a missing file, is only logged, and the cache lookup below
			// still runs.
			sLog.error ("Could not check last modified time for file " + file.getName(), e);
		}
			
		try {
			format = fileFormatCache.get(file);
		}
		catch (ExecutionException ee) {
			// Only these three checked causes are rethrown; for any other cause the method falls
			// through and returns null.
			sLog.error(ee.getCause().getMessage());
			if (ee.getCause() instanceof FileNotFoundException)
				throw (FileNotFoundException)ee.getCause();
			if (ee.getCause() instanceof FileIoException)
				throw (FileIoException)ee.getCause();
			if (ee.getCause() instanceof UnsupportedAudioFileTypeException)
				throw (UnsupportedAudioFileTypeException)ee.getCause();
		}
		return format;
	}
	
	private AudioFileUtils() {}
	
	public static boolean isAudioFile(File f) {
		boolean isFile = false;
				
		if (!f.isDirectory()) {
			try {
				// A successful lookup also fills the shared cache for later getFileFormat calls.
				AudioFileUtils.getFileFormat(f); // will throw an exception if we can't read it
				isFile = true;
			}
			catch (Exception e) {
				// not a file we can read
			}
		}
		
		return isFile;
	}
	
	public static List<Path> getListFile(Path path, String ext) {
		List<Path> pathList = null;

		// Searches the whole tree with no depth limit, and returns null rather than an empty list
		// if the search fails.
		try (Stream<Path> files = Files.find(path, Integer.MAX_VALUE, new RegularFileWithExtensionMatcher(ext))) {
			pathList = files
					.sorted(new FilenameComparator())
					.collect(Collectors.toList());
		}
		catch(Exception e) {
			sLog.error("Error build list file for {} extension. {}", ext, e.getMessage());
		}
		return pathList;
	}
	
	public static List<Path> getAllAudioFiles(Path path) {
		List<Path> pathList = null;

		// Uses the same walk and ordering as getListFile, filtered by AudioFileExtensionMatcher.
		try (Stream<Path> files = Files.find(path, Integer.MAX_VALUE, new AudioFileExtensionMatcher())) {
			pathList = files
					.sorted(new FilenameComparator())
					.collect(Collectors.toList());
		}
		catch(Exception e) {
			sLog.error("Error listing audio files. {}", e.getMessage());
		}
		return pathList;
	}	
}
