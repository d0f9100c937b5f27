package edu.nornedor.raven.core.exception;

/**
 * Thrown when a file is not in an audio format that Raven can read.
 */
public class UnsupportedAudioFileTypeException extends Exception {

    /**
     * Not javax.sound.sampled.UnsupportedAudioFileException; it is a separate checked type.
     */
    public UnsupportedAudioFileTypeException(String message) {
        super(message);
    }
}
