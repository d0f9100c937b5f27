/*
 * Starts a workbench application in two phases that JavaFX drives. In init, which runs before
 * start, it builds the product Application through Guice from the subclass's module, prepares the
 * resource folders and preset types the subclass lists, sets the locale and fetches the bundle,
 * then loads the main FXML into scene and controller. The FXML is loaded on the JavaFX application
 * thread, so when init runs on another thread it hands that step over and waits for it. Subclasses
 * supply the module, FXML location, bundle name, folders, preset types and icon through the
 * abstract methods, and use scene and controller in start.
 */
package edu.nornedor.raven.core.ui;

import com.google.gson.TypeAdapterFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;

import edu.nornedor.ornith.raven.preset.PresetType;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.json.TypeAdapterEntry;
import edu.nornedor.raven.core.view.WorkbenchAppController;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the workbench applications: builds product.Application from the application's Guice module,
 * registers its preset types and resource folders, and loads its FXML with its bundle into {@link #scene}
 * and {@link #controller} before {@code start} is called (while the splash shows).
 *
 * @param <C> the controller of the main FXML
 */
public abstract class WorkbenchApplication<C extends WorkbenchAppController> extends javafx.application.Application {

    private static final Logger LOG = LoggerFactory.getLogger(WorkbenchApplication.class);

    protected Stage primaryStage;
    protected Scene scene;
    protected C controller;
    protected ResourceBundle resourceBundle;

    @Override
    public void init() throws Exception {
        // Building the product Application through the injector comes first: every static accessor
        // of it used below is called only after this line.
        Guice.createInjector(getModule()).getInstance(edu.nornedor.ornith.raven.product.Application.class);
        final var resourceManager = edu.nornedor.ornith.raven.product.Application.getResourceManager();
        LOG.info("Data Directory Path : {}", resourceManager.getRavenDataDir().toAbsolutePath());
        // Each folder the subclass lists is requested once from the resource manager; the returned
        // value is not kept.
        for (ResourceManager.ResourceFolder folder : getResourceFolders()) {
            resourceManager.getResourceFolder(folder);
        }
        for (PresetType type : getPresetTypes()) {
            edu.nornedor.ornith.raven.product.Application.getPresetManager().registerPresetType(type);
        }
        // The JVM default locale is set to the active language before the bundle is fetched and
        // the FXML is loaded, so both see the same locale.
        Locale.setDefault(edu.nornedor.ornith.raven.product.Application.getLanguageManager().getActiveLocale());
        resourceBundle = edu.nornedor.ornith.raven.product.Application.getLanguageManager()
            .getResourceBundle(getResourceBundleName());
        // JavaFX normally calls init on the launcher thread, not the application thread. In that
        // case loadScene is posted to the application thread and init blocks on the future. An
        // exception from loading completes the future exceptionally, so get rethrows it wrapped in
        // an ExecutionException and init fails rather than going on with a null scene.
        if (Platform.isFxApplicationThread()) {
            loadScene();
        } else {
            final CompletableFuture<Void> loaded = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    loadScene();
                    loaded.complete(null);
                } catch (Exception e) {
                    loaded.completeExceptionally(e);
                }
            });
            loaded.get();
        }
    }

    private void loadScene() throws Exception {
        final FXMLLoader loader = new FXMLLoader(getFXMLLocation(), resourceBundle);
        // The initial size is 1600 by 1000; the root's type comes from the FXML.
        scene = new Scene((Parent) loader.load(), 1600, 1000);
        scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        // This is the controller the FXML declares, cast unchecked to C, so a mismatch only shows
        // where controller is used.
        controller = loader.getController();
    }

    /**
     * @return the product name and version, for the title of the main window
     */
    protected String appNameVersion() {
        return edu.nornedor.ornith.raven.product.Application.getProduct().getAppName() + " "
            + edu.nornedor.ornith.raven.product.Application.getVersion().toString();
    }

    protected abstract String getResourceBundleName();

    protected abstract URL getFXMLLocation();

    protected abstract AbstractModule getModule();

    protected abstract ResourceManager.ResourceFolder[] getResourceFolders();

    protected abstract PresetType[] getPresetTypes();

    protected abstract TypeAdapterEntry<?>[] getTypeAdapters();

    protected abstract TypeAdapterFactory[] getTypeAdapterFactories();

    protected abstract Image getAppIcon();
}
