/*
 * Finds the SoX and soxi executables once per JVM and gives out their absolute paths. On platforms
 * other than Windows and macOS it looks in /usr/local/bin and falls back to /usr/bin. On Windows
 * and macOS it uses a folder in the user's home directory, unpacking a bundled zip there when the
 * binaries are missing, not executable, or fail a test run.
 */
package edu.nornedor.raven.core.audio.sox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoxDeployment {

    /**
     * Built lazily by getInstance; the paths are static fields, so every instance shares them.
     */
    private static SoxDeployment sInstance;
    private static final Logger LOG = LoggerFactory.getLogger(SoxDeployment.class);
    private static Path soxPath;
    private static Path soxiPath;

    public static SoxDeployment getInstance() {
        // If the constructor throws, the error is logged, null is returned, and the next call
        // tries again.
        if (sInstance == null) {
            try {
                sInstance = new SoxDeployment();
            } catch (IOException e) {
                LOG.error("Error while deploying SoX.", e);
            }
        }
        return sInstance;
    }

    private SoxDeployment() throws IOException {
        //if not on windows or macOS, use the installed binaries
        if (!SoxUtils.isWindows() && !SoxUtils.isMacOs()) {
            //Check if sox binaries exists
            Path sox = Path.of("/usr", "local", "bin", SoxUtils.getSoxExecName());
            // The /usr/bin fallback is taken without checking that it exists.
            if (!sox.toFile().exists()) {
                //Try standard unix path
                sox = Path.of("/usr", "bin", SoxUtils.getSoxExecName());
            }

            soxPath = sox;

            Path soxi = Path.of("/usr", "local", "bin", SoxUtils.getSoxiExecName());
            if (!soxi.toFile().exists()) {
                soxi = Path.of("/usr", "bin", SoxUtils.getSoxiExecName());
            }
            soxiPath = soxi;
            SoxUtils.testSox(soxPath.toAbsolutePath().toString());

        } else {
            //windows or macOS: perform unzip setup
            //Folder in the user directory where SoX is extracted
            Path extractTo = Path.of(FileUtils.getUserDirectory().toPath().toAbsolutePath().toString(),
                    ".sox-o-matic", "sox");
            //Set paths for later use
            soxPath = Path.of(extractTo.toAbsolutePath().toString(), SoxUtils.getSoxExecName());
            soxiPath = Path.of(extractTo.toAbsolutePath().toString(), SoxUtils.getSoxiExecName());

            //Assuming Sox exists, test the exec
            boolean execOkay = isValid() && SoxUtils.testSox(soxPath.toAbsolutePath().toString());
            if (!execOkay) {
                //Get zip from resources and unzip to the extract folder
                String zipName = SoxUtils.getSoxZipName();
                // Unpacks the platform's zip from the classpath into the extract folder.
                SoxUtils.unzipToPath(ClassLoader.getSystemClassLoader()
                        .getResourceAsStream(zipName), extractTo);

                // Set permissions for OSX and Unix
                if (!SoxUtils.isWindows())
                    Files.setPosixFilePermissions(soxPath, PosixFilePermissions.fromString("rwxr-xr-x"));
                // rwxr-xr-x lets the owner read, write and run, and others read and run, so the
                // extracted binaries can be executed on macOS.
                if (!SoxUtils.isWindows())
                    Files.setPosixFilePermissions(soxiPath, PosixFilePermissions.fromString("rwxr-xr-x"));
            }
        }
    }

    public String getSoxPath() {
        return soxPath.toAbsolutePath().toString();
    }

    public String getSoxiPath() {
        return soxiPath.toAbsolutePath().toString();
    }

    /**
     * True only when both binaries exist and are executable.
     */
    public boolean isValid() {
        return soxPath != null && soxPath.toFile().exists()
                && soxPath.toFile().canExecute()
                && soxiPath != null && soxiPath.toFile().exists() && soxiPath.toFile().canExecute();
    }
}
