package edu.nornedor.raven.core.exception;

import java.io.File;

/**
 * Thrown when a file exists but cannot be read or written.
 */
public class FileIoException extends Exception {

    /**
     * Only the message is passed on to Exception.
     */
    public FileIoException(String message, File file) {
        super(message);
    }
}
