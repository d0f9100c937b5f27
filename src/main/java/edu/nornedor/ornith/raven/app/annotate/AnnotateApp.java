/*
 * Starts the annotation desktop program as a JavaFX application built on WorkbenchApplication.
 * main sets system properties, logging and the splash preloader, then launch hands control to
 * JavaFX, which calls start on the FX thread. start attaches the inherited scene and controller to
 * the primary stage and shows it. It then passes the command-line parameters to the controller,
 * registers it as the main controller and, when the startup preference is on, queues an update
 * check. The other overrides give the base class its resource bundle name, FXML location, Guice
 * module and icon, and return empty arrays for resource folders, preset types and JSON adapters.
 */
package edu.nornedor.ornith.raven.app.annotate;

import com.google.gson.TypeAdapterFactory;
import com.google.inject.AbstractModule;

import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.preset.PresetType;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.raven.core.json.TypeAdapterEntry;
import edu.nornedor.raven.core.ui.RavenIcons;
import edu.nornedor.raven.core.ui.WorkbenchApplication;
import edu.nornedor.raven.core.utils.ScreenUtils;

import java.net.URL;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotateApp extends WorkbenchApplication<AnnotateController> {
    private static Logger LOG;

    @Override
    public void start(Stage primaryStage) {

        this.primaryStage = primaryStage;

        primaryStage.setTitle(appNameVersion());
        primaryStage.setScene(scene);

        controller.setStage(primaryStage);
        controller.setAsDialogOwner();
        controller.initializeAccelerators(primaryStage);

        primaryStage.getIcons().add(getAppIcon());
        primaryStage.show();
        ScreenUtils.adjustStageSizeAndPosition(primaryStage);

        controller.handleArguments(getParameters());
        Application.setMainController(controller);

        final var checkForUpdatesAtStartup = (BooleanPreference) Application
            .getPreferenceManager()
            .getPreference("updates.checkAtStartup");
        if (checkForUpdatesAtStartup.getValue()) {
            try {
                // runLater defers the check until after start has returned, so it runs once the
                // window is already showing.
                Platform.runLater(() -> Application.checkForUpdates(true));
            } catch (Throwable th) {
                LOG.error("Error while checking for updates.", th);
            }
        }
    }

    @Override
    protected String getResourceBundleName() {
        return "annotate";
    }

    @Override
    protected URL getFXMLLocation() {
        return AnnotateApp.class.getResource("AnnotateApp.fxml");
    }

    @Override
    protected AbstractModule getModule() {
        return new AnnotateModule();
    }

    @Override
    protected ResourceManager.ResourceFolder[] getResourceFolders() {
        return new ResourceManager.ResourceFolder[] {};
    }

    @Override
    protected PresetType[] getPresetTypes() {
        return new PresetType[] {};
    }

    @Override
    protected TypeAdapterEntry<?>[] getTypeAdapters() {
        return new TypeAdapterEntry[] {};
    }

    @Override
    protected TypeAdapterFactory[] getTypeAdapterFactories() {
        return new TypeAdapterFactory[] {};
    }

    public static void main(String[] args) {


        // Lower-casing with Locale.US keeps the match independent of the default locale; on Linux
        // the workbench and app folder names are set as system properties ahead of launch.
        if (System.getProperty("os.name").toLowerCase(Locale.US).contains("linux")) {
            System.setProperty("raven.wb.folder", "RavenWorkbench");
            System.setProperty("raven.app.folder", "RavenAnnotate");
        }

        // LOG is assigned here rather than at its declaration, and before the handler below, which
        // logs through it; an uncaught exception on a thread without its own handler is then sent
        // to the log.
        LOG = LoggerFactory.getLogger(AnnotateApp.class);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> LOG.error("Uncaught Exception: ", e));

        // JavaFX reads the preloader class from this property, so it has to be set before launch
        // for AnnotateSplash to appear.
        System.setProperty("javafx.preloader", AnnotateSplash.class.getName());
        launch(args);
    }

    @Override
    protected Image getAppIcon() {
        return RavenIcons.getPurple();
    }
}
