package edu.nornedor.ornith.raven.resource;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a single location to store and manage paths relative to where
 * it is started.
 */
@Singleton
public class ResourceManager {

    private static final Logger LOG =
                                 LoggerFactory.getLogger(ResourceManager.class);

    /**
     * On Linux getWorkbenchFolder removes the space, giving "RavenWorkbench".
     */
    private static final String WORKBENCH_FOLDER = "Raven Workbench";
    /**
     * Stored directly in the product data folder.
     */
    private static final String RECENT_ITEMS_FILE = "RecentItems.obj";

    private final Path ravenDataPath;
    private final Path ravenExecutablePath;
    private final Path configFilePath;

    /**
     * The java user.home system property.
     */
    private static final Path USER_HOME
                                  = Paths.get(System.getProperty("user.home"));

    private final Path recentItems;
    private final Path linuxStartScript;

    /**
     * The main constructor for the ResourceManager, created once by Guice.
     */
    @Inject
    private ResourceManager(final ApplicationIdentity identity) {
        // Set root dir to /Applications/Raven Workbench for macOS,
        // C:\Program Files\Raven Workbench for Windows
        String executablePath = "";

        // The code source is the jar or class folder holding Application. If it cannot be turned
        // into a URI, a per-OS default is used; on any other OS the path stays empty and later
        // resolves against the current directory.
        try {
            URL codeSource =
                    Application.class.getProtectionDomain().
                    getCodeSource().getLocation();

            executablePath = Paths.get(codeSource.toURI()).toAbsolutePath().
                                                            toString();

        } catch (URISyntaxException e) {
            // Just use the defaults if we can't get the real value.
            if (SystemUtils.IS_OS_MAC_OSX) {
                executablePath = "/Applications/" + getWorkbenchFolder() + '/' +
                                 identity.getProduct().getAppName();
            } else if (SystemUtils.IS_OS_LINUX) {
                executablePath = "/opt/" + getWorkbenchFolder() + '/' +
                                 identity.getCompressedName();
            } else if (SystemUtils.IS_OS_WINDOWS) {
                executablePath = "C:\\Program Files\\" +getWorkbenchFolder() + '\\' +
                                 identity.getProduct().getAppName();
            }
            LOG.error("Could not get code source location.", e);

        }
        LOG.info("Code source location: {}", executablePath);

        if (SystemUtils.IS_OS_MAC_OSX) {
            // Cut the path at the .app bundle name to get the folder
            // containing the bundle.
            String appName = identity.getProduct().getAppName() + ".app";
            System.out.println("app name: " + appName);
            int endIndex = executablePath.indexOf(appName);
            // The cut happens only when the bundle name appears after the start; not found (-1) or
            // index 0 leaves the path unchanged. E.g. "/Applications/Raven Workbench/Raven
            // Pro.app/Contents/x.jar" becomes "/Applications/Raven Workbench/".
            if (endIndex > 0 && endIndex < executablePath.length()) {
                LOG.info("Running in .app bundle");
                executablePath = executablePath.substring(0, endIndex);
            }

        } else if (SystemUtils.IS_OS_LINUX) {
            // lastIndexOf cuts at the last "/lib/" segment, e.g.
            // "/opt/RavenWorkbench/RavenPro/lib/app.jar" becomes "/opt/RavenWorkbench/RavenPro".
            int endIndex = executablePath.lastIndexOf("/lib/");
            if (endIndex > 0 && endIndex < executablePath.length()) {
                LOG.info("Running in Linux dir");
                executablePath = executablePath.substring(0, endIndex);
            }
        } else if (SystemUtils.IS_OS_WINDOWS) {
            // Same cut with backslashes, e.g. "C:\Program Files\Raven Workbench\Raven
            // Pro\lib\app.jar" becomes "C:\Program Files\Raven Workbench\Raven Pro".
            int endIndex = executablePath.lastIndexOf("\\lib\\");
            if (endIndex > 0 && endIndex < executablePath.length()) {
                LOG.info("Running in Windows dir");
                executablePath = executablePath.substring(0, endIndex);
            }
        }
        ravenExecutablePath = Paths.get(executablePath);

        // Set start script in executable directory.
        linuxStartScript = Paths.get(executablePath, identity.getCompressedName() + ".sh");

        LOG.info("executable location: {}", ravenExecutablePath.toAbsolutePath());
        // Do this last so it doesn't affect any relative paths above
        System.setProperty("user.dir",
                           ravenExecutablePath.toAbsolutePath().toString());
        LOG.info("User.dir is now set to {}",
                                             System.getProperty("user.dir"));

        // Add the app name to the ravenDataPath.
        if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_WINDOWS) {
            // macOS and Windows keep the spaced app name in the data folder; other systems use the
            // compressed name, e.g. "~/RavenWorkbench/RavenPro".
            ravenDataPath = Paths.get(USER_HOME.toString(),
                              getWorkbenchFolder(), identity.getProduct().getAppName());
        } else {
            ravenDataPath = Paths.get(USER_HOME.toString(),
                                      getWorkbenchFolder(), identity.getCompressedName());
        }
        // A failure to create the folder is only logged; construction continues and the paths
        // below are set regardless.
        if (!ravenDataPath.toFile().exists()) {
            try {
                LOG.info("Creating {} user folder: {}", identity.getProduct().getAppName(),
                         ravenDataPath.toAbsolutePath());
                Files.createDirectories(ravenDataPath);
            } catch (IOException e) {
                LOG.error("Could not create Raven folder in user directory.");
            }
        }
        // Config file is the <name>State file in the data folder.
        configFilePath = getRelativeDataPath(identity.getCompressedName() + "State");
        LOG.info("Config file: {}", configFilePath.toAbsolutePath());

        // Location of recent items file.
        recentItems = getRelativeDataPath(RECENT_ITEMS_FILE);
        LOG.info("Recent items file: {}", recentItems.toAbsolutePath());
        LOG.info("ResourceManager constructed - Root directory= {}",
                                             ravenDataPath);
    }

    /**
     * Static so that it can be used before any instance exists.
     */
    public static String getWorkbenchFolder() {
        if (SystemUtils.IS_OS_LINUX) {
            // In Linux, remove space from "Raven Workbench"
            return WORKBENCH_FOLDER.replaceFirst(" ", "");
        } else {
            return WORKBENCH_FOLDER;
        }
    }

    /**
     * Returns path to the user's home/Raven Workbench dir.
     * @return path to user's Raven Workbench data folder.
     */
    public static Path getWorkbenchPath() {
        // The same for every product, e.g. "/home/user/RavenWorkbench" on Linux; each product's
        // data folder sits inside it.
        return USER_HOME.resolve(getWorkbenchFolder()).toAbsolutePath();
    }

    /**
     * Creates the Signals, Tables and Presets folders if missing; existing folders are left
     * untouched.
     */
    public void deployResources(boolean force) {
        createResourceFolder(ResourceFolder.Signals);
        createResourceFolder(ResourceFolder.Tables);
        createResourceFolder(ResourceFolder.Presets);
    }

    /**
     * Extracts only when the folder was just created or overwrite is set. Extraction itself never
     * replaces existing files, so overwrite only adds files that are missing from the folder.
     */
    private void deployResources(ResourceFolder folder, String zipName,
                                 boolean overwrite) {

        if (createResourceFolder(folder) || overwrite) {
            // At this point, we have created a missing folder or we have the
            // flag to overwrite existing files. File overwriting
            // occurs on file by file basis in case a zip has additional
            // files that must be added to an existing resource folder.

            InputStream zipResource = ClassLoader.getSystemClassLoader().getResourceAsStream(zipName);
            if (zipResource != null) {
                Path dest = getRelativeDataPath(folder.toString());
                try {
                    extractZipToFolder(new ZipInputStream(zipResource), dest, false);
                } catch (IOException e) {
                    LOG.error("Error extracting {} to {}", zipName, dest);
                }
            } else {
                LOG.error("Resource Folder {} source zip {} not found.",
                          folder.toString(), zipName);
            }
        }
    }

    /**
     * Extract a zip input stream to the specified path. If allowOverwrite is
     * false, existing files are not replaced.
     * @param zipStream Stream of the zip to extract.
     * @param outputPath Folder to extract into.
     * @param allowOverwrite If true, existing files are overwritten, otherwise
     *                       they are ignored.
     * @throws IOException If there is an error.
     */
    private void extractZipToFolder(ZipInputStream zipStream, Path outputPath,
                                    boolean allowOverwrite) throws IOException {

        // Entries are handled in stream order; a directory entry creates its folders with any
        // missing parents.
        ZipEntry entry = zipStream.getNextEntry();
        byte[] buffer = new byte[1024];

        while (entry != null) {
            String fileName = entry.getName();
            if (entry.isDirectory()) {
                Path zipPath = Paths.get(outputPath.toString(), fileName);
                Files.createDirectories(zipPath);
            } else {
                // Parent folders of a file entry are not created here, so a file's folder must
                // already exist or come earlier in the zip.
                File outFile = Paths.get(outputPath.toString(), fileName).toFile();

                if (!outFile.exists() || allowOverwrite) {
                    LOG.info("Extracting file {}", outFile.getAbsolutePath());
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int fileLen;
                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry's bytes.
                        while ((fileLen = zipStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, fileLen);
                        }
                    }
                }
            }
            // Moving to the next entry also closes the current one.
            entry = zipStream.getNextEntry();
        }
    }

    /**
     * Make sure the requested ResourceFolder exists. Raven requires
     * some resource files to be present to function correctly.
     * Return true if created, false if not.
     * @param folder   The ResourceFolder to look for.
     */
    public boolean createResourceFolder(ResourceFolder folder){

        // Returns false both when the folder already exists and when creating it fails.
        Path resourcePath = getRelativeDataPath(folder.toString());
        if (!resourcePath.toFile().exists()) {
            LOG.info("Creating missing resource folder: {}", resourcePath.toAbsolutePath());
            try {
                Files.createDirectories(resourcePath);
                return true;
            } catch (IOException e) {
                LOG.error("Error creating resource folder {}",
                          resourcePath.toAbsolutePath(), e);
            }
        }
        return false;
    }

    /**
     * Return the path to the user home directory.
     *
     * @return the user home Path.
     */
    public Path getUserHomeDir() {
        return USER_HOME;
    }


    public Path getResourceFolder(ResourceFolder folder) {
        return getRelativeDataPath(folder.toString());
    }

    /**
     * Get the Path to the root data folder for Raven inside the user's
     * Workbench folder.
     *
     * @return the Path to the product data folder
     */
    public Path getRavenDataDir() {
        // Everything should refer to user dir for consistency
        return ravenDataPath;
    }

    /**
     * Get the Path to the root folder for where the user executable is.
     *
     * @return the Path to the executable folder
     */
    public Path getRavenExecutableDir() {
        return ravenExecutablePath;
    }

    public Path getTempDir() {
        return getRelativeDataPath("tmp");
    }

    /**
     * Zips up the Log files and returns the zip in the tmp directory.
     * @return Returns a File object representing the compressed log files.
     * @throws IOException if there is an error.
     */
    public File getZippedLogFiles() throws IOException {
        // Logs are read from "<data folder>/Log"; the zip goes to "<data folder>/tmp/logs.zip",
        // replacing any earlier one.
        String logFolder = ravenDataPath + "/Log";
        Path zipPath = getRelativeDataPath("tmp", "logs.zip");
        File zippedLogs = zipPath.toFile();
        if (zippedLogs.exists()) {
            zippedLogs.delete();
        }
        LOG.debug("Path to logs is {}", logFolder);
        ZipUtil.compressZipfile(zipPath.toString(), logFolder);
        if (zippedLogs == null) {
            LOG.error("NULL zip file");
        }
        return zippedLogs;
    }

    /**
     * Get a Path based on the product data path and name. The root data path is
     * the only absolute portion. All subsequent path elements are relative.
     * @param name    The String to append onto ravenDataPath name.
     * @return        A Path containing the name appended to ravenDataPath
     */
    public Path getRelativeDataPath(String... name) {
        // The names are joined under the data path, e.g. ("tmp", "logs.zip") gives "<data
        // folder>/tmp/logs.zip"; no names gives the data path itself.
        return Paths.get(ravenDataPath.toString(), name);
    }

    /**
     * Get the Path for the software update data file.
     * @return  A Path containing the update.ini file location.
     */
    public Path getUpdateINIPath() {
        // Same as getRelativeDataPath("update.ini").
        return Paths.get(ravenDataPath.toString(), "update.ini");
    }

    /**
     * Get the Path for the RecentItems.obj file.
     * @return container Path to the recent items manager data file.
     */
    public Path getRecentItemsPath() {
        return recentItems;
    }

    /**
     * Return a path to shell script used to start the software on Linux.
     * @return A Path to the shell script used to start the software via
     * the desktop or application menu.
     */
    public Path getLinuxStartScript() {
        return linuxStartScript;
    }

    /**
     * Constant names are used as folder names through toString, so renaming one changes the folder
     * on disk.
     */
    public enum ResourceFolder {
        Clips,
        Tables,
        Examples,
        Images,
        Selections,
        Presets,
        Ltsa,
        Signals,
        Samples,
        Models
    }
}
