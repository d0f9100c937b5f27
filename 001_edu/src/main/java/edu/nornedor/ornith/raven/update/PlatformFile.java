package edu.nornedor.ornith.raven.update;

import edu.nornedor.ornith.raven.util.Platform;

/**
 * Record for a file to be downloaded for updating the program.
 */
public class PlatformFile
{
    /** The platform this file targets. */
    private final Platform platform;

    /** The name of the file. */
    private final String filename;

    /** The SHA-256 hash of the file. */
    private final String hash;

    /**
     * Creates a new platform file.
     * 
     * @param platform the target {@link Platform}.
     * @param filename the filename.
     * @param hash the SHA-256 hash of the file.
     */
    public PlatformFile(Platform platform, String filename, String hash)
    {
        // No argument is checked. The hash is later compared with String.equals against
        // FileUtils.hashForFile output, so its case and encoding must match.
        super();
        this.platform = platform;
        this.filename = filename;
        this.hash = hash;
    }

    public Platform getPlatform()
    {
        return platform;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getHash()
    {
        return hash;
    }
}
