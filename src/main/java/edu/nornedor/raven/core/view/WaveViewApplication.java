package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.utils.TestInjector;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Stand-alone launch application for the {@link WaveViewController} panel.
 *
 */
public class WaveViewApplication extends Application {

	/**
	 * Null until start() has run; getScene() returns whatever start() last set.
	 */
	static Scene scene;
	
	@Override
	public void start(final Stage stage) throws Exception {
		TestInjector.inject();
		stage.setTitle("Wave View");

		final URL u = getClass().getResource("/edu/nornedor/raven/core/view/WaveView.fxml");
		// getBundle throws MissingResourceException if no raven-core bundle exists for the default
		// locale or its fallbacks.
		final ResourceBundle b = ResourceBundle.getBundle("raven-core", Locale.getDefault());
		FXMLLoader fxml = new FXMLLoader(u, b);
		Parent root;
		root = fxml.load();
		scene = new Scene(root);
		scene.getStylesheets().add("/edu/nornedor/raven/core/view/ravencharts.css");
		stage.setMinWidth(1300.0);
		stage.setMinHeight(950.0);
		stage.setScene(scene);
		stage.show();

		// The controller is created by load(), so it can only be fetched after that call.
		WaveViewController wvc = (WaveViewController) fxml.getController();
		wvc.initializeAccelerators(stage);
	}

	/**
	 * Gets the current scene.
	 * 
	 * @return Scene
	 */
	public static Scene getScene() {
		return scene;
	}

	/**
	 * Launches the wave view panel.
	 * 
	 * @param args Command line arguments.
	 */
	public static void main(final String[] args) {
		launch(args); // this will call #start(Stage)
	}

}
