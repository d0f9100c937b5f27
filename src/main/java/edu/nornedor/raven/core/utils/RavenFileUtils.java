package edu.nornedor.raven.core.utils;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * General static utilities for I/O tasks for any Raven application.
 */
public class RavenFileUtils {
    /** A single megabyte, in bytes. */
    public static final long MEGABYTE = 1048576;

    /** A single gigabyte, in bytes. */
    public static final long GIGABYTE = 1073741824L;

    /**
     * File.pathSeparator is ";" on Windows and ":" elsewhere. Quoting makes it a literal in the
     * regex.
     */
    public static final Pattern pathSeparatorPattern =
            Pattern.compile(Pattern.quote(File.pathSeparator));

    /**
     * Gets the checksum for the specified file as a String.
     * @param pathToFile A valid path to the file.
     * @param cipher The name of the cipher to use to make the hash.
     * @return A String representing a hexadecimal digest of the
     *         hashed file contents.
     * @throws NoSuchAlgorithmException If the desired {@code MessageDigest}
     *                                  cipher is not present.
     * @throws FileNotFoundException    If the file whose checksum was
     *                                  requested could not be found.
     * @throws IOException              If there is an I/O failure.
     */
    public static String hashForFile(final Path pathToFile, final String cipher)
            throws NoSuchAlgorithmException, FileNotFoundException, IOException {
        // An unknown algorithm name fails here, before the file is opened.
        final MessageDigest digest = MessageDigest.getInstance(cipher);
        try (FileInputStream stream = new FileInputStream(pathToFile.toFile())) {
            // The whole file is read into one byte array before hashing, so memory use grows with
            // the file.
            return StringUtils.bytesToHex(digest.digest(IOUtils.toByteArray(stream)));

        }
    }

    /**
     * Returns {@code true} if a given executable exists in the user's {@code PATH}.
     *
     * @param executableName The executable whose presence in {@code PATH} is tested.
     * @return {@code true} if {@code executableName} refers to a real executable in the {@code PATH}
     */
    public static boolean executableExistsInPath(final String executableName) {
        // Only the exact name is tried in each folder; no extension such as .exe is added. An
        // empty PATH entry becomes the empty path, which resolves against the working folder.
        return pathSeparatorPattern.splitAsStream(System.getenv("PATH"))
                .map(Paths::get)
                .anyMatch(path -> (Files.exists(path.resolve(executableName)) &&
                        Files.isExecutable(path.resolve(executableName))));
    }

    /**
     * The folder stored under {@code key}, or the user's home folder where none is stored or it no longer exists
     * (a chooser refuses an initial folder that doesn't exist).
     */
    public static File getLastDir(final Preferences prefs, final String key) {
        // A missing key and a stale folder both end in the home folder. isDirectory also rejects a
        // stored path that names a regular file.
        File lastDir = new File(prefs.get(key, FileUtils.getUserDirectory().getAbsolutePath()));
        return lastDir.isDirectory() ? lastDir : FileUtils.getUserDirectory();
    }

    /**
     * Sets the initial file chooser directory from {@code pref} in {@code chooser}.
     *
     * @param pref    A {@code StringPreference} getting and storing a directory's absolute path.
     * @param chooser A {@code FileChooser} whose directory will be set.
     */
    public static void setLastDirFromPref(final StringPreference pref,
                                          final FileChooser chooser) {

        // Without a preference manager, the preference is not read at all.
        if (Application.getPreferenceManager() == null) {
            // No preference manager is loaded, so use the user's home directory.
            chooser.setInitialDirectory(FileUtils.getUserDirectory());
            return;
        }
        File lastDir = new File(pref.getValue());
        // Fall back to the user's home directory.
        if (!lastDir.exists() || !lastDir.isDirectory()) {
            lastDir = FileUtils.getUserDirectory();
        }
        chooser.setInitialDirectory(lastDir);
    }

    /**
     * Sets the initial directory {@code chooser} from {@code pref}.
     *
     * @param pref    A {@code StringPreference} getting and storing a directory's absolute path.
     * @param chooser A {@code DirectoryChooser} whose default directory will be set.
     */
    public static void setLastDirFromPref(final StringPreference pref,
                                          final DirectoryChooser chooser) {
        if (Application.getPreferenceManager() == null) {
            // No preference manager is loaded, so use the user's home directory.
            chooser.setInitialDirectory(FileUtils.getUserDirectory());
            return;
        }
        File lastDir = new File(pref.getValue());
        // Fall back to the user's home directory.
        if (!lastDir.exists()) {
            lastDir = FileUtils.getUserDirectory();
        }
        chooser.setInitialDirectory(lastDir);
    }

    /**
     * Returns {@code true} if {@code file} is a {@code .ravenltsa}
     * file, and {@code false} otherwise.
     *
     * @param file A file whose type is being checked.
     * @return {@code true} if {@code file} is a supported built-in {@code LTSA} file.
     */
    public static boolean isRavenLtsa(final File file) {
        // The suffix test is case-sensitive: "A.RAVENLTSA" gives false.
        return file.getName().endsWith(".ravenltsa");
    }

    /**
     * Returns {@code true} if {@code file} is a {@code .ravensignal}
     * file, and {@code false} otherwise.
     *
     * @param file A file whose type is being checked.
     * @return {@code true} if {@code file} is a Raven signal file.
     */
    public static boolean isRavenSignal(final File file) {
        return file.getName().endsWith(".ravensignal");
    }

    /**
     * Returns {@code true} if {@code file} is a {@code .raventable}
     * file, and {@code false} otherwise.
     *
     * @param file A file whose type is being checked.
     * @return {@code true} if {@code file} is a supported Raven table file.
     */
    public static boolean isRavenTable(final File file) {
        return file.getName().endsWith(".raventable");
    }

    /**
     * Replaces the extension of {@code path} with {@code newExt}.  The
     * {@code newExt} can begin with or omit a period.  There can be an arbitrary
     * number of extensions for {@code path}, but only the extension after the
     * last period is replaced.  If the file has no extension, {@code newExt}
     * is simply appended to {@code path}. This method maintains the file's
     * location in the filesystem, so {@code path} must be fully qualified.
     * No file will actually be created by this operation.
     *
     * @param path The path to a file whose extension will be replaced.
     * @param newExt The desired extension. It must not contain whitespace.
     * @return A new {@code Path} with the extension {@code newExt}.
     */
    public static Path replaceExtension(final Path path, String newExt) {
        // "wav" and ".wav" both become ".wav".
        if (!newExt.startsWith(".")) newExt = "." + newExt;
        // getFileName is null for a root path, so a root cannot be passed here.
        final String pStr = path.getFileName().toString();
        final String newStr;
        // Either remove the extension and replace or add newExt
        final int lastDot = pStr.lastIndexOf(".");
        // Only the last dot counts: "a.tar.gz" with "zip" gives "a.tar.zip". A leading dot counts
        // too, so ".profile" with "txt" gives ".txt". A path without a parent is a bare name,
        // which replace swaps as a whole.
        if (lastDot == -1) newStr = pStr + newExt;
        else newStr = pStr.substring(0, lastDot) + newExt;
        // To keep the file's location, the path cannot be constructed by parts.
        if (path.getParent() != null) return path.getParent().resolve(newStr);
        else return Path.of(path.toString().replace(pStr, newStr));
    }

    /**
     * Downloads a file into a new temporary folder, under the name it has in the URL.
     *
     * @param url the address of the file
     * @return the downloaded file
     * @throws IOException if the URL is malformed or the file cannot be downloaded
     */
    public static Path downloadFileFromUrl(final String url) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException.
        final URL source = new URL(url);
        // Each call makes a new folder under the temp folder, and nothing here deletes it. The
        // name is the last segment of the URL path, without any query. A path ending in "/" gives
        // an empty name, and the target is then the folder itself.
        final Path target = Files.createTempDirectory("raven").resolve(FilenameUtils.getName(source.getPath()));
        FileUtils.copyURLToFile(source, target.toFile());
        return target;
    }
}
