package edu.nornedor.raven.core.exception;

/**
 * Thrown when a file that Raven is asked to open does not exist.
 */
public class FileNotFoundException extends Exception {

    /**
     * Not java.io.FileNotFoundException; code that imports both must qualify one.
     */
    public FileNotFoundException(String message) {
        super(message);
    }
}
