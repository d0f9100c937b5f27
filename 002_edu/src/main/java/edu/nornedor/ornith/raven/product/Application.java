package edu.nornedor.ornith.raven.product;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import edu.nornedor.ornith.raven.lang.LanguageManager;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.ornith.raven.plugin.PluginList;
import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.prefs.CorePreferences;
import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.preset.PresetManager;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.ornith.raven.update.UpdateDownloadDialog;
import edu.nornedor.ornith.raven.update.UpdateDownloadTask;
import edu.nornedor.ornith.raven.update.UpdateManager;
import edu.nornedor.ornith.raven.update.UpdateServerInfo;
import edu.nornedor.raven.core.undo.UndoManager;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.StringUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Modality;

import org.apache.commons.compress.archivers.ArchiveException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static class with basic information about the application. Instantiators are
 * responsible for supplying an {@link ApplicationIdentity} that specifies the
 * actual identity and build of the application.
 */
public class Application {
    private final static Logger LOG = LoggerFactory.getLogger(Application.class);
    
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
    private static UndoManager undoManager;

    private static ResourceBundle resourceBundle;

    /**
     * Built by Guice. It fills the static fields read by the getters below, so those getters
     * return null until this constructor has run.
     */
    @Inject
    private Application(ApplicationIdentity identity,
            PluginList pluginList,
            Set<LanguageProviderFactory> languageProviders) {
        LOG.info("VM Name: {}", System.getProperty("java.vm.name"));
        LOG.info("VM Vendor: {}", System.getProperty("java.vm.vendor"));
        LOG.info("VM Version: {}", System.getProperty("java.vm.version"));
        LOG.info("OS Name: {}", System.getProperty("os.name"));
        LOG.info("OS Arch: {}", System.getProperty("os.arch"));
        OsUtils.logMemoryUsage();
        
        Application.identity = identity;
        version = identity.getVersion();
        versionString = StringUtils.getFormattedVersionString(version);
        product = identity.getProduct();
        
        // Construct ResourceManager and store preferences for later retrieval
        Injector injector = Guice.createInjector(new IdentityInjectorModule(identity));
        resourceManager = injector.getInstance(ResourceManager.class);
        preferenceManager = injector.getInstance(PreferenceManager.class);
        
        // Map resource bundles to each supported language
        languageManager = new LanguageManager(languageProviders);
        // Kept for the alert texts in checkForUpdates.
        resourceBundle = getLanguageManager().getResourceBundle("raven-core");

        Injector pluginInjector = Guice
                .createInjector(new PluginLoaderModule(pluginList));
        // The plugin loader must be set before the preset manager is created, because
        // PresetManager reads plugin preset types from it.
        pluginLoader = pluginInjector.getInstance(PluginLoader.class);
        LOG.info(pluginLoader.getPluginInformationString());

        new CorePreferences();
        
        //ensure all plugins are loaded and their preset types registered.
        presetManager = PresetManager.getInstance();
        
        // The update manager is wired after the plugin loader and preset
        // manager are initiated.
        updateManager = Guice.createInjector(
                new ManagerInjectorModule(Application.identity,
                        resourceManager,
                        preferenceManager,
                        presetManager))
                .getInstance(UpdateManager.class);

        undoManager = new UndoManager();
    }

    /**
     * Shuts down the JavaFX platform first, then terminates the JVM with the given code.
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
     * Reads from identity rather than the version field. Both hold the same value once the
     * constructor has run.
     */
    public static Runtime.Version getVersion() {
        return identity.getVersion();
    }

    /**
     * Checks the update server for an update. If an update is available,
     * inform the user and offer to install it. If an update is not avaiable,
     * tell the user unless the quiet param is true, in which case, do nothing.
     *
     * @param quiet whether to skip telling the user that no update is available
     */
    public static void checkForUpdates( boolean quiet ) {
        // Failures are shown to the user as a modal error and logged. Callers are not told that
        // the check failed.
        try {
            Application.checkForUpdatesImpl(quiet);
        } catch (IOException | ArchiveException | InterruptedException | ExecutionException e) {
            Alert alert = RavenAlert.error(resourceBundle.getString("error"),
                    resourceBundle.getString("raven.update.errorMsg"));
            alert.initModality(Modality.APPLICATION_MODAL); 
            alert.showAndWait();
            LOG.error("Error while checking for updates.", e);
        }
    }

    /**
     * Implementation of the explicit update check. Shows download progress
     * via <code>UpdateDownloadDialog</code>.
     *
     * @see edu.nornedor.ornith.raven.update.UpdateDownloadDialog
     * @param quiet whether to skip telling the user that no update is available
     * @throws IOException
     * @throws ArchiveException
     * @throws InterruptedException
     * @throws java.util.concurrent.ExecutionException
     */
    private static void checkForUpdatesImpl( boolean quiet )
            throws IOException, ArchiveException, InterruptedException, ExecutionException {
        UpdateServerInfo updateServerInfo
                = updateManager.checkForUpdates(quiet);
        // With null server info, the code below falls through to the "up to date" message unless
        // quiet is set.
        if (updateServerInfo != null) {
            LOG.debug("Remote version is {}", updateServerInfo.getVersionId());
        } else {
            LOG.error("Remote update file resulted in null UpdateServerInfo.");
        }
        // Offer the update only if we have server info and the current
        // version is older than the server version.
        if (updateServerInfo != null
                && identity.getVersion().compareTo(updateServerInfo.getVersionId()) < 0) {
            LOG.info("Update is available.");
            
            Alert alert = RavenAlert.confirmation( 
                    resourceBundle.getString("raven.update.available"),
                    MessageFormat.format(resourceBundle.getString("raven.update.versionDownload"),
                    StringUtils.getFormattedVersionString(updateServerInfo.getVersionId()),
                    identity.getProduct().getAppName()));
            Optional result = alert.showAndWait();
            
            // Any outcome other than OK, including closing the alert with no result, skips the
            // download.
            if (result.isPresent() && result.get() == ButtonType.OK) {

                // download the installer file
                UpdateDownloadTask updateTask = new UpdateDownloadTask(updateServerInfo);
                UpdateDownloadDialog dialog = new UpdateDownloadDialog(updateTask);

                // The download runs on its own thread while showAndWait blocks this one until the
                // dialog closes.
                Thread t = new Thread(updateTask);
                t.start();
                dialog.showAndWait();

                LOG.info("Dialog closed.");
                if (dialog.isInstallOK()) {
                    // Blocks until the task finishes. A failed task throws ExecutionException,
                    // which reaches the error alert in checkForUpdates.
                    Path installContent = updateTask.get();
                    updateManager.installUpdate(installContent);
                } else {
                    // time to clean up...
                    updateTask.cancel();
                }

                dialog.close();
            }
        } else if (!quiet) {
            // only inform the user if this is not a 'quiet' check
            RavenAlert.info(
                    resourceBundle.getString("update"),
                    MessageFormat.format(resourceBundle.getString("raven.update.isUpToDate"),
                            identity.getProduct().getAppName()))
                    .showAndWait();

            LOG.info("there are no updates at this time");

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
}
