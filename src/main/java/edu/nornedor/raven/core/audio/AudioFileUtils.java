/*
 * Reads audio file formats through a shared Caffeine cache whose loader is
 * SoxUtils.getAudioFileFormat, and offers audio-file checks and directory listings. The cache is
 * filled from a JSON file in the workbench directory when the class initializes and written back
 * by a shutdown hook, so formats survive restarts. getFileFormat reloads files modified in the
 * last 30 minutes, then unwraps loader failures into its declared checked exceptions. isAudioFile
 * depends on that lookup, while isProbablyAudioFile looks only at the extension; the two listing
 * methods walk a whole tree and sort with FilenameComparator.
 */
package edu.nornedor.raven.core.audio;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.raven.core.audio.sox.SoxUtils;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.file.AudioFileExtensionMatcher;
import edu.nornedor.raven.core.file.RegularFileWithExtensionMatcher;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.FilenameComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFileUtils {

    private static final Logger LOG = LoggerFactory.getLogger(AudioFileUtils.class);

    /**
     * Keyed by file path and capped at 100,000 entries; an entry is dropped after 30 days without
     * access and is reloaded on the first access more than 30 minutes after it was written.
     */
    private static final LoadingCache<Path, RavenAudioFileFormat> fileFormatCache;
    private static final long FILE_CACHE_EXPIRATION_DAYS = 30;

    /**
     * Lowercase and dot-prefixed, because isProbablyAudioFile lowercases the name's extension, dot
     * included, before the lookup.
     */
    public static final List<String> VALID_EXT= Arrays.asList(".flac",".wav",".mp3",".aif",".aiff",".ogg");

    /**
     * The file the cache is read from at class initialization and rewritten at shutdown.
     */
    private static final Path cachePath = ResourceManager.getWorkbenchPath().resolve(".affCache");

    static {
        fileFormatCache = Caffeine.newBuilder()
                .maximumSize(100_000)
                .expireAfterAccess(FILE_CACHE_EXPIRATION_DAYS, TimeUnit.DAYS)
                .refreshAfterWrite(Duration.ofMinutes(30)) // recheck for file changes after this amount of time.
                .build(SoxUtils::getAudioFileFormat);
        // Static initializers run in textual order, so LOG, cachePath and the built cache all
        // exist by this point.
        loadCache();
        // Saves the cache when the JVM exits, including entries that came from the file and were
        // never reloaded.
        Runtime.getRuntime().addShutdownHook(new Thread(AudioFileUtils::persistCache));
    }

    private static void persistCache() {
        LOG.info("Writing AFF cache with {} records", fileFormatCache.estimatedSize());
        try {
            // The old file is removed and an empty one created; if that fails it is logged and
            // writing is still attempted.
            Files.deleteIfExists(cachePath);
            Files.createFile(cachePath);
        } catch (IOException e) {
            LOG.error("Error replacing cache file", e);
        }
        try(FileOutputStream fis = new FileOutputStream(cachePath.toFile())) {
            ArrayList<CacheEntry> cacheEntries = new ArrayList<>();
            // Only entries still in the cache are saved, so evicted or expired ones do not come
            // back on the next start.
            fileFormatCache.asMap().forEach((file, aff) -> cacheEntries.add(new CacheEntry(file, aff)));
            fis.write(RavenGson.getGson().toJson(cacheEntries).getBytes(StandardCharsets.UTF_8));
            Files.setAttribute(cachePath, "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            LOG.error("Error writing cache file", e);
        }
    }

    private static void loadCache() {
        LOG.info("Loading audio file format cache");
        // A missing file just means an empty cache; a read or parse error is logged and keeps any
        // entries already put.
        if(Files.exists(cachePath)) {
            try(FileInputStream fis = new FileInputStream(cachePath.toFile())) {
                String file = new String(fis.readAllBytes(), StandardCharsets.UTF_8);
                CacheEntry[] entries = RavenGson.getGson().fromJson(file, CacheEntry[].class);
                System.out.println("loaded "+entries.length+" items");
                for(CacheEntry entry : entries) {
                    // put bypasses the loader and counts as a fresh write, so each loaded entry is
                    // reloaded once accessed after 30 minutes.
                    fileFormatCache.put(entry.file(), entry.format());
                }
            } catch (Exception e) {
                LOG.error("Error loading audio file format cache", e);
            }
        }
        LOG.info("AFF cache loaded with {} records", fileFormatCache.estimatedSize());
    }

    // Formats are read through the cache, so concurrent callers for the same file share one load.
    public static RavenAudioFileFormat getFileFormat(File af)
            throws FileNotFoundException, FileIoException, UnsupportedAudioFileTypeException {
        // Attempt to check file's last update time.
        try {
            // If the file changed recently, refresh the cache.
            if (Duration.between(
                            Files.getLastModifiedTime(af.toPath()).toInstant(),
                            Instant.now())
                    .toMinutes() < 30) {
                // Example: a file saved 10 minutes ago gives 10 < 30 and is reloaded; one saved 45
                // minutes ago is served from the cache. If the time cannot be read, the error is
                // logged and the lookup below still runs.
                LOG.info("refreshing file format cache for {}", af.getName());
                fileFormatCache.refresh(af.toPath());
            }
        } catch (Exception e) {
            LOG.error("Could not check last modified time for file {}", af.getName(), e);
        }

        // Try to retrieve file format from cache, and throw appropriate exception if necessary.
        RavenAudioFileFormat rval = null;
        try {
            // Caffeine wraps loader exceptions in CompletionException, so the cause is rethrown as
            // its declared type and any other IOException becomes a FileIoException for this file.
            rval = fileFormatCache.get(af.toPath());
        } catch (CompletionException e) {
            LOG.error(e.getCause().getMessage());
            if (e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) e.getCause();
            } else if (e.getCause() instanceof FileIoException) {
                throw (FileIoException) e.getCause();
            } else if (e.getCause() instanceof UnsupportedAudioFileTypeException) {
                throw (UnsupportedAudioFileTypeException) e.getCause();
            } else if (e.getCause() instanceof IOException) {
                // For any other IOExceptions, wrap into custom exception
                throw new FileIoException(e.getMessage(), af);
            }
        }
        return rval;
    }

    private AudioFileUtils(){}

    public static boolean isAudioFile(File f) {
        // Directories fail before the cache is touched; every other file has its format loaded and
        // cached, and any exception or null result means false.
        if(f.isDirectory()) return false;
        try {
            return getFileFormat(f)!=null;
        } catch(Exception e) {}
        return false;
    }

    /**
     * Test if the the given File is likely to be a audio file. This is determined only by the
     * file extension, and so can be faster than AudioFileUtils.isAudioFile(). Use this method when
     * you expect the majority of files to pass.
     *
     * @param file the file to test
     * @return true if the given file is likely to be an audio file; false otherwise
     * @see AudioFileUtils#isAudioFile(File)
     */
    public static boolean isProbablyAudioFile(File file) {
        // Examples: "Call.WAV" yields ".wav" and passes; "notes" has no dot and fails; "clip.mp4"
        // fails; null, missing and non-regular files fail before the name is read.
        if(file==null || !file.exists() || !file.isFile()) return false;
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        if(dot < 0) return false;
        String ext = name.substring(dot).toLowerCase();
        return (!ext.isEmpty() && VALID_EXT.contains(ext));
    }

    /*
     * Build list of regular file for a specific extension
     */
    public static List<Path> getListFile(Path root, String extension) {
        List<Path> listFile = null;
        // Depth Integer.MAX_VALUE searches the whole tree under root. On any error, such as a
        // missing root, the method returns null rather than an empty list.
        try (Stream<Path> stream = Files.find(root, Integer.MAX_VALUE, new RegularFileWithExtensionMatcher(extension))) {
            listFile = stream.sorted(new FilenameComparator()).collect(Collectors.toList());
        }catch (Exception e) {
            LOG.error("Error build list file for {} extension. {}",extension,e.getMessage());
        }
        return listFile;
    }
    
    public static List<Path> getAllAudioFiles(Path root) {
        List<Path> listFile = null;
        // Same walk as getListFile, but it keeps files accepted by AudioFileExtensionMatcher, and
        // it also returns null on error.
        try (Stream<Path> stream = Files.find(root, Integer.MAX_VALUE, new AudioFileExtensionMatcher())) {
            listFile = stream.sorted(new FilenameComparator()).collect(Collectors.toList());
        } catch (Exception e) {
            LOG.error("Error listing audio files. {}", e.getMessage());
        }
        return listFile;
    }

    /**
     * One path and its format, the JSON shape stored in the cache file.
     */
    private record CacheEntry(Path file, RavenAudioFileFormat format) {}
}
