package edu.nornedor.raven.core.exception;

/**
 * Thrown when a data file holds a version of its format that cannot be read.
 */
public class DataVersionException extends Exception {

    /**
     * Checked exception, so every caller must handle or declare it.
     */
    public DataVersionException(String message) {
        super(message);
    }
}
