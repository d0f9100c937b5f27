package edu.nornedor.raven.core.audio;

import java.io.File;

/**
 * <code>FileException</code> is a file-related Exception that
 * carries the file involved.
 *
 */
public class FileException extends Exception
{
    /**
     * Fixed version number, so serialized instances stay compatible only while the field layout is
     * unchanged.
     */
    static final long serialVersionUID = 0L;
    
    /** The file that caused the exception. */
    private File mFile;
    
    /**
     * Creates a <code>FileException</code> with the given message and 
     * file data.
     *
     * @param message  The message string that will be used in the 
     *                 <code>Exception</code> throw.
     * @param file     The file that caused the exception.
     */
    public FileException(final String message, final File file) {
        super(message);
        // Stored as given; null is accepted and returned by getFile.
        mFile = file;
    }
    
    /**
     * Gets the <code>File</code> that threw an exception.
     *
     * @return The offending <code>File</code>.
     */
    public File getFile() {
        return mFile;
    }
}
