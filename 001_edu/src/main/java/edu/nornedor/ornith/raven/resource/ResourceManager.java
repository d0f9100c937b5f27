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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ResourceManager class manages file storage and access to the user's
 * Library folders.
 * 
 */
@Singleton
public class ResourceManager {

  private static final Logger sLog = LoggerFactory.getLogger(ResourceManager.class);
  /**
   * Not final. On Linux only the first space is dropped, so "Raven Workbench" becomes
   * "RavenWorkbench".
   */
  private static String WORKBENCH_FOLDER = "Raven Workbench";
  private static final String RECENT_ITEMS_FILE = "RecentItems.obj";

  private final Path ravenDataPath;
  private final Path ravenExecutablePath;
  private final Path configFilePath;
  /**
   * Field initializers run before the constructor body, so the home directory is already set when
   * the data path is built below.
   */
  private final Path sUserHomeDir = Paths.get(System.getProperty("user.home"));
  private final Path recentItems;
  private final Path linuxStartScript;

  /**
   * Returns the name of the workbench folder, without spaces on Linux.
   * 
   * @return the workbench folder name.
   */
  public static String getWorkbenchFolder() {
    if (SystemUtils.IS_OS_LINUX)
      return WORKBENCH_FOLDER.replaceFirst(" ", "");
    else
      return WORKBENCH_FOLDER;
  }

  /**
   * Derives the install directory from where the Application class was loaded, points user.dir at
   * it, and creates the per-user data directory.
   */
  @Inject
  private ResourceManager(ApplicationIdentity identity) {

    // First get the code source, as we can't build the data path yet.
    String codeSourcePathString = "";
    // The code source is the jar or class folder holding Application, not the install root, so it
    // is trimmed below.
    try {
      codeSourcePathString = Paths
          .get(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI())
          .toAbsolutePath()
          .toString();
    } catch (URISyntaxException e) {
      // If we got here there's a problem. For now just guess what the location is.
      if (SystemUtils.IS_OS_MAC_OSX)
        codeSourcePathString = "/Applications/" + getWorkbenchFolder() + "/" + identity.getProduct().getAppName();
      else if (SystemUtils.IS_OS_LINUX)
        codeSourcePathString = "/opt/" + getWorkbenchFolder() + "/" + identity.getCompressedName();
      else if (SystemUtils.IS_OS_WINDOWS)
        codeSourcePathString = "C:\\Program Files\\" + getWorkbenchFolder() + "\\" + identity.getProduct().getAppName();
      sLog.error("Could not get code source location.", e);
    }
    sLog.info("Code source location: " + codeSourcePathString);
    // Now we remove the .contents etc. code path from the location.
    if (SystemUtils.IS_OS_MAC_OSX) {
      String appName = identity.getProduct().getAppName() + ".app";
      System.out.println("app name: " + appName);
      // The path is cut just before "<AppName>.app". For example, "/Applications/Raven
      // Workbench/Raven.app/Contents/Java/r.jar" becomes "/Applications/Raven Workbench/". If
      // there is no match, or a match at position 0, the path is kept unchanged.
      int index = codeSourcePathString.indexOf(appName);
      if (index > 0 && index < codeSourcePathString.length()) {
        sLog.info("Running in .app bundle");
        codeSourcePathString = codeSourcePathString.substring(0, index);
      }
    } else if (SystemUtils.IS_OS_LINUX) {
      // The last "/lib/" is the cut point, so "/opt/RavenWorkbench/Raven/lib/r.jar" becomes
      // "/opt/RavenWorkbench/Raven".
      int index = codeSourcePathString.lastIndexOf("/lib/");
      if (index > 0 && index < codeSourcePathString.length()) {
        sLog.info("Running in Linux dir");
        codeSourcePathString = codeSourcePathString.substring(0, index);
      }
    } else if (SystemUtils.IS_OS_WINDOWS) {
      int index = codeSourcePathString.lastIndexOf("\\lib\\");
      if (index > 0 && index < codeSourcePathString.length()) {
        sLog.info("Running in Windows dir");
        codeSourcePathString = codeSourcePathString.substring(0, index);
      }
    }
    ravenExecutablePath = Paths.get(codeSourcePathString);
    linuxStartScript = Paths.get(codeSourcePathString, identity.getCompressedName() + ".sh");
    sLog.info("executable location: " + ravenExecutablePath.toAbsolutePath());
    // From here on, code that reads the user.dir property sees the install directory rather than
    // the launch directory.
    System.setProperty("user.dir", ravenExecutablePath.toAbsolutePath().toString());
    sLog.info("User.dir is now set to " + System.getProperty("user.dir"));

    // Now we can create the data path
    if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_WINDOWS) {
      ravenDataPath = Paths.get(
          sUserHomeDir.toString(),
          getWorkbenchFolder(),
          identity.getProduct().getAppName());
    } else
      ravenDataPath = Paths.get(
          sUserHomeDir.toString(),
          getWorkbenchFolder(),
          identity.getCompressedName());
    // A failure to create the folder is only logged. Construction continues, and later reads or
    // writes under this path may fail.
    if (!ravenDataPath.toFile().exists()) {
      try {
        sLog.info("Creating " + identity.getProduct().getAppName() + " user folder: " + ravenDataPath.toAbsolutePath());
        Files.createDirectories(ravenDataPath);
      } catch (IOException e) {
        sLog.error("Could not create Raven folder in user directory.");
      }
    }
    // For example, this gives "<data>/RavenProState" for "Raven Pro".
    configFilePath = getRelativeDataPath(identity.getCompressedName() + "State");
    sLog.info("Config file: " + configFilePath.toAbsolutePath());
    recentItems = getRelativeDataPath(RECENT_ITEMS_FILE);
    sLog.info("Recent items file: " + recentItems.toAbsolutePath());
    sLog.info("ResourceManager constructed - Root directory= " + ravenDataPath);
  }

  /**
   * Creates the resource folders in the user's data directory if they are
   * missing.
   * 
   * @param forceOverwrite ignored.
   */
  public void deployResources(boolean forceOverwrite) {
    // forceOverwrite has no effect. Only these four folders are created, and nothing is extracted
    // into them.
    createResourceFolder(ResourceFolder.Clips);
    createResourceFolder(ResourceFolder.Images);
    createResourceFolder(ResourceFolder.Colormaps);
    createResourceFolder(ResourceFolder.Workspaces);
  }

  private void deployResources(ResourceFolder resourceFolder, String resourceZip, boolean forceOverwrite) {
    // deploy resource only if the resource folder was just created or if
    // overwriting is forced
    if (createResourceFolder(resourceFolder) || forceOverwrite) {
      InputStream resourceStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceZip);
      if (resourceStream != null) {
        Path resourceFolderPath = getRelativeDataPath(resourceFolder.toString());
        try {
          extractZipToFolder(new ZipInputStream(resourceStream), resourceFolderPath, false);
        } catch (IOException e) {
          sLog.error("Error extracting " + resourceZip + " to " + resourceFolderPath);
        }
      } else {
        sLog.error(
            "Resource Folder " + resourceFolder.toString() + " source zip " + resourceZip + " not found.");
      }
    }
  }

  private void extractZipToFolder(ZipInputStream zipStream, Path folderPath, boolean overwriteFiles)
      throws IOException {
    ZipEntry entry = zipStream.getNextEntry();
    byte[] buffer = new byte[1024];

    while (entry != null) {
      String fileName = entry.getName();

      if (entry.isDirectory()) {
        // create sub directory
        Files.createDirectories(Paths.get(folderPath.toString(), fileName));
      } else {
        File newFile = Paths.get(folderPath.toString(), fileName).toFile();
        if (!newFile.exists() || overwriteFiles) {
          sLog.info("Extracting file " + newFile.getAbsolutePath());
          try (FileOutputStream fos = new FileOutputStream(newFile)) {
            int len;
            while ((len = zipStream.read(buffer)) > 0) {
              fos.write(buffer, 0, len);
            }
          }
        }
      }
      entry = zipStream.getNextEntry();
    }
  }

  /**
   * Returns true only when this call created the folder. Returns false if it already existed or
   * creation failed.
   */
  private boolean createResourceFolder(ResourceFolder folder) {
    // create the resource folder if it doesn't exist. Return true if it was
    // created.
    Path folderPath = getRelativeDataPath(folder.toString());
    if (!folderPath.toFile().exists()) {
      sLog.info("Creating missing resource folder: " + folderPath.toAbsolutePath());
      try {
        Files.createDirectories(folderPath);
      } catch (IOException e) {
        sLog.error("Error creating resource folder " + folderPath.toAbsolutePath(), e);
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the path to the user's home directory.
   * 
   * @return a Path to the user's home directory.
   */
  public Path getUserHomeDir() {
    return sUserHomeDir;
  }

  /**
   * Returns the path to the given resource folder.
   * 
   * @param resourceFolder the name of the resource folder.
   * @return a Path pointing to the resource folder
   */
  public Path getResourceFolder(ResourceFolder resourceFolder) {
    return getRelativeDataPath(resourceFolder.toString());
  }

  /**
   * Returns the path to the user data directory of this application.
   * 
   * @return a Path pointing to the data directory.
   */
  public Path getRavenDataDir() {
    return ravenDataPath;
  }

  /**
   * Returns the path to the main executable directory of this application.
   * 
   * @return a Path pointing to the executable directory.
   */
  public Path getRavenExecutableDir() {
    return ravenExecutablePath;
  }

  /**
   * Returns the path to a temporary directory.
   * 
   * @return a Path pointing to the temporary directory.
   */
  public Path getTempDir() {
    return getRelativeDataPath("tmp");
  }

  /**
   * Returns the zipped log directory.
   */
  public File getZippedLogFiles() {
    // The Log folder is expected directly under the data directory.
    String logsDir = ravenDataPath + "/Log";
    Path outputZipFile = getRelativeDataPath("tmp", "logs.zip");
    File zipFile = outputZipFile.toFile();
    // A leftover zip from an earlier call is removed first; the delete result is not checked.
    if (zipFile.exists())
      zipFile.delete();
    sLog.debug("Path to logs is " + logsDir);
    File logsZipFile = new ZipUtil().zipDir(outputZipFile.toString(), logsDir);
    // May return null; callers must handle that.
    if (logsZipFile == null)
      sLog.error("NULL zip file");
    return logsZipFile;
  }

  /**
   * Returns the filepath to this application's config file.
   * 
   * @return the path to the config file.
   */
  public Path getConfigFilePath() {
    return configFilePath;
  }

  /**
   * Return the path of the file given by the list of names, relative to the
   * workbench root.
   * 
   * @param fileNames the list of file name strings, such as Folder, FileName,
   *                  ...
   * @return a Path to the requested file.
   */
  public Path getRelativeDataPath(String... fileNames) {
    // For example, ("tmp", "logs.zip") gives "<data>/tmp/logs.zip". Nothing is created on disk.
    return Paths.get(ravenDataPath.toString(), fileNames);
  }

  /**
   * Returns the path to the update.ini file for this application.
   * 
   * @return path to update.ini
   */
  public Path getUpdateINIPath() {
    return Paths.get(ravenDataPath.toString(), "update.ini");
  }

  /**
   * Returns the path to the recent items file for this application.
   * 
   * @return path to recent items file.
   */
  public Path getRecentItemsPath() {
    return recentItems;
  }

  public Path getLinuxStartScript() {
    return linuxStartScript;
  }

  /**
   * An enumeration of valid resource folder names.
   * 
   */
  public enum ResourceFolder {
    /**
     * Constant names are used verbatim as folder names on disk, so renaming a constant changes
     * which folder is used.
     */
    Clips, Colormaps, Examples, Documentation, Images, Selections, Workspaces, Presets,
    Samples, Recordings, Models;
  }

}
