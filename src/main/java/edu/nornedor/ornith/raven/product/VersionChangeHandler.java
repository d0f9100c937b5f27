package edu.nornedor.ornith.raven.product;

/**
 * Handles a change of the application's version since its last run (bound by the app's Guice module).
 */
public interface VersionChangeHandler {
}
