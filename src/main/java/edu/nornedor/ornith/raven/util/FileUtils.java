package edu.nornedor.ornith.raven.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.IOUtils;

/** File utilities */
public class FileUtils {

    /**
     * Quoted so the platform separator (";" or ":") is matched literally, not as regex syntax.
     */
    public static final Pattern pathSeparatorPattern = Pattern.compile(Pattern.quote(File.pathSeparator));

    /**
     * Utility to get hash for a file
     * @param path path to file
     * @param hashAlgorithm any algorithm supported by java.security.MessageDigest
     * @return the hex string of the hash
     * @throws NoSuchAlgorithmException if the inputted hashAlgorithm was not supported
     * @throws FileNotFoundException if the given file was not found
     * @throws IOException if the file could not be read
     */
    public static String hashForFile(final Path path,
                                     final String hashAlgorithm)
        throws NoSuchAlgorithmException, FileNotFoundException, IOException {

        MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm);
        // Reads the whole file into memory before hashing, so memory use grows with file size.
        byte[] bytes = IOUtils.toByteArray(new FileInputStream(path.toFile()));
        return StringUtils.bytesToHex(messageDigest.digest(bytes));
    }

    /**
     * Check to see if an given executable file exists within the system PATH
     * @param exeFileName name of the executable file
     * @return true if file found, false otherwise
     */
    public static boolean executableExistsInPath(String exeFileName) {
        // PATH must be set, because System.getenv returns null otherwise. The name is matched
        // exactly as given, with no extension added.
        return FileUtils.pathSeparatorPattern
                        .splitAsStream(System.getenv("PATH"))
                        .map(path -> Paths.get(path))
                        .anyMatch(path ->
                            Files.exists(path.resolve(exeFileName)) &&
                            Files.isExecutable(path.resolve(exeFileName)));
    }
}
