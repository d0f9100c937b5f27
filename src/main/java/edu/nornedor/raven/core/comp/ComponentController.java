package edu.nornedor.raven.core.comp;

/**
 * Marks the controller of a component that a {@link ComponentProvider} loads from its FXML file.
 */
public interface ComponentController {
}
