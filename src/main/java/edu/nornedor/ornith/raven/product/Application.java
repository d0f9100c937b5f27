/*
 * Sets up and holds the application's shared services as static state, and runs the update check.
 * The injected constructor logs VM and OS details, records the identity and version, and builds
 * the managers through three Guice injectors in dependency order: resource and preference managers
 * from the identity, then language, plugin and preset managers, then the update manager from the
 * earlier instances. The static getters read fields that only the constructor assigns, so they
 * return null, or fail where they dereference identity, until it has run. checkForUpdates queries
 * the server, compares versions, asks the user, downloads in the background behind a modal
 * progress dialog, and then installs or cleans up.
 */
package edu.nornedor.ornith.raven.product;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import edu.nornedor.ornith.raven.lang.LanguageManager;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.ornith.raven.plugin.PluginList;
import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.prefs.CorePreferences;
import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.preset.PresetManager;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.ornith.raven.update.UpdateDownloadDialog;
import edu.nornedor.ornith.raven.update.UpdateDownloadTask;
import edu.nornedor.ornith.raven.update.UpdateManager;
import edu.nornedor.ornith.raven.update.UpdateServerInfo;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.StringUtils;
import edu.nornedor.raven.core.undo.UndoManager;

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

public class Application {
  private static final Logger sLog = LoggerFactory.getLogger(Application.class);

  private static Product product;
  private static Runtime.Version version;
  private static ApplicationIdentity identity;
  private static PluginLoader pluginLoader;
  private static ResourceManager resourceManager;
  private static PreferenceManager preferenceManager;
  private static LanguageManager languageManager;
  private static PresetManager presetManager;
  private static String versionString;
  private static UpdateManager updateManager;
  private static ResourceBundle resourceBundle;
  private static UndoManager undoManager;
  private static Object mainController;

  @Inject
  private Application(final ApplicationIdentity identity,
                      final PluginList plugins,
                      final Set<LanguageProviderFactory> languageFactories) {
    sLog.info("VM Name: {}", System.getProperty("java.vm.name"));
    sLog.info("VM Vendor: {}", System.getProperty("java.vm.vendor"));
    sLog.info("VM Version: {}", System.getProperty("java.vm.version"));
    sLog.info("OS Name: {}", System.getProperty("os.name"));
    sLog.info("OS Arch: {}", System.getProperty("os.arch"));
    OsUtils.logMemoryUsage();

    Application.identity = identity;
    version = identity.getVersion();
    versionString = StringUtils.getFormattedVersionString(version);
    product = identity.getProduct();

    // The identity injector gives both managers the same identity, and both must exist before the
    // manager injector below receives them.
    final Injector identityInjector = Guice.createInjector(new IdentityInjectorModule(identity));
    resourceManager = identityInjector.getInstance(ResourceManager.class);
    preferenceManager = identityInjector.getInstance(PreferenceManager.class);
    languageManager = new LanguageManager(languageFactories);
    // This needs the language manager from the line above, and it must be set before
    // checkForUpdates runs, because every update alert reads its strings from this bundle.
    resourceBundle = getLanguageManager().getResourceBundle("raven-core");

    final Injector pluginLoaderInjector = Guice.createInjector(new PluginLoaderModule(plugins));
    pluginLoader = pluginLoaderInjector.getInstance(PluginLoader.class);
    sLog.info(pluginLoader.getPluginInformationString());
    new CorePreferences();
    presetManager = PresetManager.getInstance();

    // This injector is passed the instances already created rather than making new ones, so the
    // manager fields above must be assigned before this line.
    final Injector managerInjector = Guice.createInjector(new ManagerInjectorModule(Application.identity,
                                                                                    resourceManager,
                                                                                    preferenceManager,
                                                                                    presetManager));
    updateManager = managerInjector.getInstance(UpdateManager.class);
    undoManager = new UndoManager();

    // Check for updates if the user has configured us to
    if (((BooleanPreference)(getPreferenceManager().getPreference("updates.checkAtStartup"))).getValue()) {
      // The check is quiet, so a startup with no update shows no dialog. Catching Throwable keeps
      // any update failure from aborting construction.
      try {
        checkForUpdates(true);
      } catch (Throwable t) {
        sLog.error("Error while checking for updates.", t);
      }
    }
  }

  /**
   * Platform.exit shuts down the JavaFX runtime first, then System.exit ends the JVM with the
   * given code.
   */
  public static void exit(int exitCode) {
    Platform.exit();
    System.exit(exitCode);
  }

  public static Image getIcon() {
    return identity.getAppIcon();
  }

  public static String getURLString() {
    return identity.getURLString();
  }

  /**
   * This reads the identity again rather than the version field cached by the constructor.
   */
  public static Runtime.Version getVersion() {
    return identity.getVersion();
  }

  /**
   * Checks the Raven servers for an update to the application.
   *
   * @param quietCheck  If {@code true} then an alert dialog will not be shown when there are
   *                    no updates available.
   */
  public static void checkForUpdates(boolean quietCheck) {
    try {
      checkForUpdatesImpl(quietCheck);
    } catch (IOException | InterruptedException | ExecutionException | UnsupportedOperationException e) {
      // The error alert is shown even for quiet checks, so quietCheck only suppresses the
      // up-to-date message.
      RavenAlert.error(resourceBundle.getString("error"), resourceBundle.getString("raven.update.errorMsg")).showAndWait();
      sLog.error("Error while checking for updates.", e);
    }
  }

  private static void checkForUpdatesImpl(final boolean quiet)
    throws IOException, ArchiveException, InterruptedException, ExecutionException {
    final UpdateServerInfo info = updateManager.checkForUpdates(quiet);

    if (info != null) {
      sLog.debug("Remote version is " + info.getVersionId());
    } else {
      // A null result is only logged. Neither branch below then shows a dialog, even for a
      // non-quiet check.
      sLog.error("Remote update file resulted in null UpdateServerInfo.");
    }
    // A negative compareTo means the remote version is newer. For example, local 1.2 against
    // remote 1.3 offers the download. Equal or older versions fall to the up-to-date branch.
    if ((info != null) && (identity.getVersion().compareTo(info.getVersionId()) < 0)) {
      sLog.info("Update is available.");
      final String questionText = MessageFormat.format(
        resourceBundle.getString("raven.update.versionDownload"),
        StringUtils.getFormattedVersionString(info.getVersionId()),
        identity.getProduct().getAppName());

      // Only the OK button continues. Cancel, or closing the dialog, leaves result empty or
      // non-OK, and nothing is downloaded.
      Optional result = RavenAlert.confirmation(resourceBundle.getString("raven.update.available"), questionText).showAndWait();
      if (result.isPresent() && result.get() == ButtonType.OK) {
        // Start the download in a background thread.
        final UpdateDownloadTask task = new UpdateDownloadTask(info);
        final UpdateDownloadDialog progressDialog = new UpdateDownloadDialog(task);
        // The task runs on its own thread while showAndWait below blocks this method in a nested
        // event loop, so the progress dialog stays responsive during the download.
        new Thread(task).start();
        progressDialog.showAndWait();
        sLog.info("Dialog closed.");
        // get() returns the task's download directory. Its InterruptedException or
        // ExecutionException propagates to checkForUpdates, which shows the error alert.
        final Path downloadDirectory = task.get();
        // Installation needs both the dialog's approval and a non-null directory. In every other
        // case the task's cleanup is called instead.
        if (progressDialog.isInstallOK() && (downloadDirectory != null)) {
          updateManager.installUpdate(downloadDirectory);
        } else {
          task.cleanup();
        }

        progressDialog.close();
      }
    } else if ((info != null) && ! quiet) {
      // This is reached only when the server answered and the check was not quiet, that is, when a
      // user explicitly asked and is already up to date.
      RavenAlert.info(resourceBundle.getString("update"),
                      MessageFormat.format(resourceBundle.getString("raven.update.isUpToDate"),
                                           identity.getProduct().getAppName()))
                .showAndWait();
      sLog.info("there are no updates at this time");
    }
  }

  public static Product getProduct() {
    return product;
  }

  public static PluginLoader getPluginLoader() {
    return pluginLoader;
  }

  public static ResourceManager getResourceManager() {
    return resourceManager;
  }

  public static PreferenceManager getPreferenceManager() {
    return preferenceManager;
  }

  public static LanguageManager getLanguageManager() {
    return languageManager;
  }

  public static PresetManager getPresetManager() {
    return presetManager;
  }

  public static UndoManager getUndoManager() {
    return undoManager;
  }

  /**
   * @return the raven-core resource bundle of the active language.
   */
  public static ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  /**
   * Keeps the controller of the application's main window.
   */
  public static void setMainController(Object controller) {
    mainController = controller;
  }
}
