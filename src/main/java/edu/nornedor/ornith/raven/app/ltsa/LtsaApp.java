/*
 * Starts the LTSA JavaFX window. start() builds a Guice injector from LtsaModule, then uses the
 * static accessors of the product Application class to log the data directory, register three
 * preset types, pick the locale and resource bundle, and set the window title. It loads
 * LtsaApp.fxml with that bundle and hands the stage to the FXML controller. It also installs a
 * close handler that asks the controller to confirm and save before exiting. main only calls
 * launch(), which makes JavaFX create the instance and run start() on its application thread.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import com.google.inject.Guice;
import com.google.inject.Injector;

import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.gram.GramParamsPresetType;
import edu.nornedor.raven.core.ui.RavenIcons;
import edu.nornedor.raven.core.utils.ScreenUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX App
 */
public class LtsaApp extends Application {

	private static final Logger sLog = LoggerFactory.getLogger(LtsaApp.class);

	/**
	 * Set in start() to the primary stage, which is then handed to the controller and given the
	 * close handler.
	 */
	private static Stage stgLtsaPrimary = null;
	/**
	 * Holds the bundle fetched for "LTSA", which is also passed to the FXMLLoader.
	 */
	private static ResourceBundle resourceBundle = null;
	private LtsaController ltsaController;
	
	@Override
	public void start(Stage stage) throws IOException {

		//Based on the final program to run, the right instance is retrieved by the Guice injector
		LtsaModule ltsaModule= new LtsaModule();

		Injector injector = Guice.createInjector(ltsaModule);
		edu.nornedor.ornith.raven.product.Application application =
				injector.getInstance(edu.nornedor.ornith.raven.product.Application.class);

		Path ravenDataDir = edu.nornedor.ornith.raven.product.Application.getResourceManager().getRavenDataDir();
		sLog.info( "Data Directory Path : " + ravenDataDir.toAbsolutePath( ) );

		// Register preset types
		edu.nornedor.ornith.raven.product.Application.getPresetManager().registerPresetType(new LtsaViewPresetType());
		edu.nornedor.ornith.raven.product.Application.getPresetManager().registerPresetType(new LtsaParamsPresetType());
		edu.nornedor.ornith.raven.product.Application.getPresetManager().registerPresetType(new GramParamsPresetType());
		
		// The default locale is set before the bundle and FXML are loaded, so locale-dependent
		// code that runs later in this JVM uses the active language.
		Locale.setDefault( edu.nornedor.ornith.raven.product.Application.getLanguageManager().getActiveLocale() );
		resourceBundle = edu.nornedor.ornith.raven.product.Application.getLanguageManager().getResourceBundle("LTSA");
		FXMLLoader loader = new FXMLLoader(LtsaApp.class.getResource("LtsaApp.fxml"),resourceBundle);
		// load() builds the node tree and creates the controller; getController() below returns
		// null if called before this.
		Scene scene = new Scene((Parent) loader.load(), 1600, 1000);

		stage.setTitle(edu.nornedor.ornith.raven.product.Application.getProduct().getAppName() +
				" " +edu.nornedor.ornith.raven.product.Application.getVersion().toString());

		// Adjust the scene per theme
		scene.getStylesheets().add( StyleUtils.getRavenCss().toExternalForm());
		stage.setScene(scene);
		ltsaController = loader.getController();
		stgLtsaPrimary = stage;
		ltsaController.setStage(stgLtsaPrimary);
		ltsaController.initializeAccelerators(stgLtsaPrimary);

		// if user closes stage by click on x button
		stgLtsaPrimary.setOnCloseRequest((WindowEvent windowEvent) -> {
			sLog.info( "Stage is about to close by x button" );
			// If the user declines, consuming the event cancels the close and keeps the window
			// open.
			if (!ltsaController.showCLoseConfirmationDialog()) {
				windowEvent.consume();
				return;
			}
			// offer to save tables, if there are any
			if(!(ltsaController.offerToSaveAndRemoveAllEventTables() &&
					ltsaController.saveAndClearWaveViewSelections())){
				// Because of &&, wave view selections are only saved once the table step returned
				// true; a false from either step keeps the window open.
				sLog.info( "user cancelled the saving the tables, don't exit the app" );
				windowEvent.consume();
			} else {
				ltsaController.closeAndExit( );
			}
		} );
		stgLtsaPrimary.getIcons().add(RavenIcons.getBlue());
		stgLtsaPrimary.show();
		ScreenUtils.adjustStageSizeAndPosition( stgLtsaPrimary );

	}

	/**
	 * Entry point that launches the JavaFX application.
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// The command-line args are not passed on, so getParameters() sees none.
		launch();
	}

	/**
	 * Overrides Application.stop, which JavaFX calls when the application finishes; here it only
	 * prints a line.
	 */
	public void stop(){
		System.out.println("stop is called");
	}

}
