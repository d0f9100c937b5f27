package edu.nornedor.raven.core.comp;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Region;

/**
 * Loads a component from its FXML file with a resource bundle, and holds the component's root node and controller.
 *
 * @param <C> the type of the component's controller
 */
public class ComponentProvider<C> {

    private final Region root;
    private final C controller;

    /**
     * Loads the component.
     *
     * @param location the component's FXML file
     * @param resources the bundle that the FXML file's %keys are looked up in
     * @throws IOException if the FXML file cannot be read or loaded
     */
    public ComponentProvider(URL location, ResourceBundle resources) throws IOException {
        // Loading happens once, here. Root and controller never change afterwards.
        FXMLLoader loader = new FXMLLoader(location, resources);
        root = loader.load();
        // The controller comes from the FXML file and is not checked against C. A mismatch only
        // shows where the controller is used.
        controller = loader.getController();
    }

    public Region getRoot() {
        return root;
    }

    public C getController() {
        return controller;
    }
}
