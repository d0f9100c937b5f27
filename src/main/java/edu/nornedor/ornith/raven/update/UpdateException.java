package edu.nornedor.ornith.raven.update;

/**
 * Thrown when a downloaded update cannot be used (e.g. its hash does not match).
 */
public class UpdateException extends Exception {

    /**
     * Only a message is kept; no underlying cause is attached.
     */
    public UpdateException(String message) {
        super(message);
    }
}
