package edu.nornedor.raven.core.audio.sox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling SoX deployment and testing.
 * Supports user install (for Windows and MacOS) and system install (all other platforms).
 */
public class SoxDeployment {

    private static final Logger sLog = LoggerFactory.getLogger(SoxDeployment.class);

    /**
     * Location of SoX executable
     */
    private static Path soxPath;
    /**
     * Location of SoXi executable
     */
    private static Path soxiPath;

    private static SoxDeployment sInstance;

    // Singleton pattern, really only need one instance of this class
    public static SoxDeployment getInstance() {
        // When the constructor throws, the error is logged, null is returned and the next call
        // tries deployment again.
        if (sInstance == null) {
            try {
                sInstance = new SoxDeployment();
            } catch (IOException e) {
                sLog.error("Error while deploying SoX.", e);
            }
        }
        return sInstance;
    }

    /**
     * Private constructor
     * @throws IOException
     */
    private SoxDeployment() throws IOException {

        // System install for Linux and other non-Windows, non-MacOS platforms.
        if (!SoxUtils.isWindows() && !SoxUtils.isMacOs()) {
            // Prefers /usr/local/bin over /usr/bin, and falls back to /usr/bin without checking
            // that it exists.
            Path p = Path.of("/usr", "local", "bin", SoxUtils.getSoxExecName());
            if (!p.toFile().exists()) {
                p = Path.of("/usr", "bin", SoxUtils.getSoxExecName());
            }
            soxPath = p;

            p = Path.of("/usr", "local", "bin", SoxUtils.getSoxiExecName());
            if (!p.toFile().exists()) {
                p = Path.of("/usr", "bin", SoxUtils.getSoxiExecName());
            }
            soxiPath = p;

            // testSox only logs here; the chosen paths are kept whatever it returns.
            SoxUtils.testSox(soxPath.toAbsolutePath().toString());
        } else {
            // Windows and MacOS: user install from the bundled zip
            Path installDirectory = FileUtils.getUserDirectory().toPath();
            installDirectory = Path.of(installDirectory.toAbsolutePath().toString(), ".sox-o-matic", "sox");

            soxPath = Path.of(installDirectory.toAbsolutePath().toString(), SoxUtils.getSoxExecName());
            soxiPath = Path.of(installDirectory.toAbsolutePath().toString(), SoxUtils.getSoxiExecName());

            // An existing user install is reused only if both executables are present and runnable
            // and SoX answers its version check; otherwise the bundled package is extracted again.
            boolean isWorking = isValid() && SoxUtils.testSox(soxPath.toAbsolutePath().toString());
            if (isWorking) {
                return;
            }

            // Unzip new SoX package
            final String zipFileName = SoxUtils.getSoxZipName();
            // The zip is read from the system class loader and extracted over whatever is already
            // in the install directory, replacing files of the same name.
            SoxUtils.unzipToPath(ClassLoader.getSystemClassLoader().getResourceAsStream(zipFileName), installDirectory);

            if (!SoxUtils.isWindows()) {
                // Files written by unzipToPath get no execute bit, so SoX and SoXi need it set
                // here on macOS before they can run.
                Files.setPosixFilePermissions(soxPath, PosixFilePermissions.fromString("rwxr-xr-x"));
            }

            if (!SoxUtils.isWindows()) {
                Files.setPosixFilePermissions(soxiPath, PosixFilePermissions.fromString("rwxr-xr-x"));
            }
        }
    }

    public Path getSoxPath() {
        return soxPath;
    }

    public Path getSoxiPath() {
        return soxiPath;
    }

    /**
     * Determine if there is a valid SoX install by checking path, existence, and executable
     *
     * @return true if both the SoX and SoXi executables exist and can be executed
     */
    public boolean isValid() {
        // Also false when no paths have been set yet.
        return (soxPath != null && soxPath.toFile().exists() && soxPath.toFile().canExecute()) &&
                (soxiPath != null && soxiPath.toFile().exists() && soxiPath.toFile().canExecute());
    }

}
