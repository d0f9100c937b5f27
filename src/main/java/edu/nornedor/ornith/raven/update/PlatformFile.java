/*
 * Immutable value holding one platform entry of update.json: its Platform, the download file name
 * and that file's hash, which the download task uses to build the URL and check the file.
 */
package edu.nornedor.ornith.raven.update;

import edu.nornedor.raven.core.utils.Platform;

/**
 * Object in update.json for individual platforms
 */
public class PlatformFile {

    private final Platform platform;
    private final String filename;
    private final String hash;

    public PlatformFile(Platform platform, String filename, String hash) {
        this.platform = platform;
        this.filename = filename;
        this.hash = hash;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getFilename() {
        return filename;
    }

    public String getHash() {
        return hash;
    }
}
