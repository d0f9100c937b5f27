/*
 * Starts Raven Compass under JavaFX. It builds the Raven framework through Guice, sets the active
 * language and an options preference, then loads the main window from FXML and hands it to its
 * controller. start stores the instance, stage and bundle in static fields that other classes
 * read. The controller saves its settings in stop, which runs from JavaFX or from the window's
 * close handler.
 */
package clo.brp.sox;

import clo.brp.sox.ui.RavenCompassController;

import com.google.inject.Guice;
import com.google.inject.Injector;

import edu.nornedor.ornith.raven.prefs.PreferenceCategory;
import edu.nornedor.ornith.raven.product.Application;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX application of Raven Compass, the SoX batch converter.
 */
public class RavenCompassApplication extends javafx.application.Application {
    private static final Logger sLog = LoggerFactory.getLogger(RavenCompassApplication.class);
    private static final String RESTORE_DIRS_KEY = "config.restoreDirs";

    private static RavenCompassApplication instance;
    private static Stage primaryStage;
    private static ResourceBundle resourceBundle;
    private RavenCompassController controller;

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static RavenCompassApplication getInstance() {
        return instance;
    }

    public static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    @Override
    public void start(Stage stage) throws IOException {
        instance = this;
        primaryStage = stage;

        Injector injector = Guice.createInjector(new CompassModule());
        // Asking Guice for the Application builds it; every static Application getter used below
        // depends on this having happened first.
        injector.getInstance(Application.class);
        sLog.info("Data Directory Path : " + Application.getResourceManager().getRavenDataDir().toAbsolutePath());

        // The default locale is set before the bundle and the FXML are loaded, so both use the
        // user's chosen language.
        Locale.setDefault(Application.getLanguageManager().getActiveLocale());
        resourceBundle = Application.getLanguageManager().getResourceBundle("compass");
        // A boolean option, off by default, whose label and description come from the compass
        // bundle.
        Application.getPreferenceManager().createBooleanPreference(RESTORE_DIRS_KEY,
                resourceBundle.getString("pref.restore.dirs"), PreferenceCategory.OPTIONS,
                resourceBundle.getString("pref.restore.dirs.description"), false);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/clo/brp/sox/ui/RavenCompass.fxml"), resourceBundle);
        Scene scene = new Scene((Parent) loader.load());
        // The controller exists only after load has run; it is kept so stop can reach it.
        controller = loader.getController();

        stage.setTitle(Application.getProduct().getAppName() + " " + Application.getVersion().toString());
        stage.getIcons().add(Application.getIcon());
        stage.setScene(scene);
        // closing the window ends the program, as the other Raven programs end (Application.exit)
        stage.setOnCloseRequest(event -> {
            // stop is called here so the settings are saved before Application.exit runs.
            stop();
            Application.exit(0);
        });
        controller.initializeAccelerators(stage);
        stage.show();
        controller.postStartup();
    }

    @Override
    public void stop() {
        // controller is still null if start failed before the FXML was loaded.
        if (controller != null) {
            controller.saveCurrentSettings();
        }
    }

    /**
     * Entry point that launches the JavaFX application.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        launch(args);
    }
}
