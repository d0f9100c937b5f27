package edu.nornedor.ornith.raven.product;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import edu.nornedor.ornith.raven.lang.LanguageManager;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.ornith.raven.plugin.PluginList;
import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.preset.PresetManager;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.ornith.raven.update.UpdateDownloadDialog;
import edu.nornedor.ornith.raven.update.UpdateDownloadTask;
import edu.nornedor.ornith.raven.update.UpdateManager;
import edu.nornedor.ornith.raven.update.UpdateServerInfo;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.ornith.raven.util.StringUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;

import org.apache.commons.compress.archivers.ArchiveException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide state lives in static fields that only the Guice-injected private constructor
 * fills; every getter returns null until that constructor has run.
 */
public class Application {

  private static final Logger sLog = LoggerFactory.getLogger(Application.class);
  private static Product product;
  private static Runtime.Version version;
  private static ApplicationIdentity identity;

  // Managers
  private static PluginLoader pluginLoader;
  private static ResourceManager resourceManager;
  private static PreferenceManager preferenceManager;
  private static LanguageManager languageManager;
  private static PresetManager presetManager;
  private static String versionString;
  private static UpdateManager updateManager;
  private static ResourceBundle resourceBundle;

  /**
   * Creates a new Application with the given identity and plugin configuration.
   * 
   * @param identity          Specifies identity of this application to the Files
   *                          and Updater classes.
   * @param pluginList        the plugins to load.
   * @param providerFactories the language provider factories.
   */
  @Inject
  private Application(ApplicationIdentity identity,
      PluginList pluginList,
      Set<LanguageProviderFactory> providerFactories) {
    sLog.info("VM Name: {}", System.getProperty("java.vm.name"));
    sLog.info("VM Vendor: {}", System.getProperty("java.vm.vendor"));
    sLog.info("VM Version: {}", System.getProperty("java.vm.version"));
    sLog.info("OS Name: {}", System.getProperty("os.name"));
    sLog.info("OS Arch: {}", System.getProperty("os.arch"));

    Application.identity = identity;
    Application.version = identity.getVersion();
    Application.versionString = StringUtils.getFormattedVersionString(version);
    Application.product = identity.getProduct();
    // ResourceManager and PreferenceManager come from their own injector, built only from the
    // identity, so they exist before the plugin and manager injectors below need them.
    Injector injector = Guice.createInjector(new IdentityInjectorModule(identity));
    Application.resourceManager = injector.getInstance(ResourceManager.class);
    Application.preferenceManager = injector.getInstance(PreferenceManager.class);
    Application.languageManager = new LanguageManager(providerFactories);
    // The bundle must be loaded here because checkForUpdates uses it for every alert, including
    // the error alert.
    resourceBundle = getLanguageManager().getResourceBundle("raven-core");

    Injector pluginInjector = Guice.createInjector(new PluginLoaderModule(pluginList));
    Application.pluginLoader = pluginInjector.getInstance(PluginLoader.class);
    sLog.info(pluginLoader.getPluginInformationString());
    // Must be assigned before the manager injector below, which receives it.
    Application.presetManager = PresetManager.getInstance();
    // This module is handed the instances created above, so UpdateManager is built against those
    // objects and this step has to stay last.
    Injector managerInjector = Guice
        .createInjector(new ManagerInjectorModule(identity, resourceManager, preferenceManager,
            presetManager));
    Application.updateManager = managerInjector.getInstance(UpdateManager.class);
  }

  /**
   * Returns the ResourceManager instance which manages object central to the
   * application.
   * 
   * @return the resource manager instance.
   */
  public static ResourceManager getResourceManager() {
    return resourceManager;
  }

  /**
   * Exits the application gracefully.
   * 
   * @param ignoredErrorCode ignored.
   */
  public static void exit(int ignoredErrorCode) {
    // Platform.exit ends the JavaFX application without passing on an exit status, so the argument
    // has no effect.
    Platform.exit();
  }

  /**
   * Returns the PreferenceManager instance which manages user preferences for
   * this application.
   * 
   * @return the preference manager instance.
   */
  public static PreferenceManager getPreferenceManager() {
    return preferenceManager;
  }

  /**
   * Returns the LanguageManager instance which manages the user's language
   * preference and translations.
   * 
   * @return the language manager instance.
   */
  public static LanguageManager getLanguageManager() {
    return languageManager;
  }

  /**
   * Returns the PresetManager instance which manages defaults.
   * 
   * @return the preset manager instance.
   */
  public static PresetManager getPresetManager() {
    return presetManager;
  }

  /**
   * Returns the PluginLoader instance which manages the plugins for this
   * application.
   * 
   * @return the plugin loader instance.
   */
  public static PluginLoader getPluginLoader() {
    return pluginLoader;
  }

  /**
   * Returns the product of this application.
   * 
   * @return the product.
   */
  public static Product getProduct() {
    return product;
  }

  /**
   * Return the image used for the application icon on this program.
   * 
   * @return the application icon.
   */
  public static Image getIcon() {
    return identity.getAppIcon();
  }

  /**
   * Returns the version of this application.
   * 
   * @return the application version.
   */
  public static Runtime.Version getVersion() {
    return identity.getVersion();
  }

  /**
   * Checks for updates and, if the user agrees, downloads the update in a
   * separate thread.
   * 
   * @param isSilent If silent, then no message is displayed if the application is
   *                 up to date.
   */
  public static void checkForUpdates(boolean isSilent) {
    // Failures while checking, downloading or waiting for the download are shown as one generic
    // alert and logged, never rethrown to the caller.
    try {
      checkForUpdatesImpl(isSilent);
    } catch (IOException | ArchiveException | InterruptedException | ExecutionException e) {
      RavenAlert.error(resourceBundle.getString("raven.update.errorMsg"), resourceBundle.getString("error"))
          .showAndWait();
      sLog.error("Error while checking for updates.", e);
    }
  }

  private static void checkForUpdatesImpl(boolean isSilent)
      throws IOException, ArchiveException, InterruptedException, ExecutionException {
    final UpdateServerInfo info = updateManager.checkForUpdates(isSilent);
    if (info != null) {
      sLog.debug("Remote version is " + info.getVersionId());
    } else
      sLog.error("Remote update file resulted in null UpdateServerInfo.");
    // Only a strictly newer remote version offers a download. An equal or older version, or null
    // info, falls through to the up-to-date message, which appears only when not silent.
    if (info != null && identity.getVersion().compareTo(info.getVersionId()) < 0) {
      sLog.info("Update is available.");
      Optional<ButtonType> result = RavenAlert.confirmation(MessageFormat.format(
          resourceBundle.getString("raven.update.versionDownload"),
          StringUtils.getFormattedVersionString(info.getVersionId()),
          identity.getProduct().getAppName()),
          resourceBundle.getString("raven.update.available")).showAndWait();
      // Closing the dialog without a choice gives an empty result and counts as declining, like
      // any button other than OK.
      if (result.isPresent() && result.get() == ButtonType.OK) {
        final UpdateDownloadTask task = new UpdateDownloadTask(info);
        final UpdateDownloadDialog dialog = new UpdateDownloadDialog(task);
        // The task runs on its own thread while the dialog blocks this one. task.get() then waits
        // for the task if it is still running, and throws ExecutionException if it failed.
        new Thread(task).start();
        dialog.showAndWait();
        sLog.info("Dialog closed.");
        final Path installerPath = task.get();
        // Installs only when the user accepted in the dialog and the task produced a path; any
        // other outcome discards the download.
        if (dialog.isInstallOK() && installerPath != null) {
          updateManager.installUpdate(installerPath);
        } else {
          task.cleanup();
        }
        dialog.close();
      }
    } else if (!isSilent) {
      RavenAlert.info(MessageFormat.format(
          resourceBundle.getString("raven.update.isUpToDate"),
          identity.getProduct().getAppName()), resourceBundle.getString("update")).showAndWait();
      sLog.info("there are no updates at this time");
    }
  }

}
