package edu.nornedor.ornith.raven.update;

import com.google.gson.Gson;

import edu.nornedor.ornith.raven.product.Program;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.Platform;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

public class UpdateServerInfo {

    private final Program program;
    private final Runtime.Version versionId;
    private final ArrayList<PlatformFile> platformFileList;
    private final String downloadLocation;

    /**
     * Initialize an UpdateServerInfo object with a program, a version, the download location
     * and one or more platform files. This serves as a model object for reading or writing
     * the update file.
     *
     * @param program          The program
     * @param versionId        The version object
     * @param downloadLocation The download path or location
     * @param platformFiles    The platform file entries
     */
    public UpdateServerInfo(Program program, Runtime.Version versionId, String downloadLocation, PlatformFile... platformFiles) {
        this.program = program;
        this.versionId = versionId;
        this.downloadLocation = downloadLocation;
        // The varargs entries are copied into a new list, so passing no files gives an empty list,
        // never null.
        this.platformFileList = new ArrayList<>();
        this.platformFileList.addAll(Arrays.asList(platformFiles));
    }

    public Program getProgram() {
        return program;
    }

    public Runtime.Version getVersionId() {
        return versionId;
    }

    /**
     * Returns the live list, so entries added or removed here change what writeUpdateFile writes.
     */
    public ArrayList<PlatformFile> getPlatformFileList() {
        return platformFileList;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    /**
     * Returns the first entry whose platform equals the given one, or null if none match; later
     * duplicates are never reached. Every entry's platform must be non-null.
     */
    public PlatformFile getDataForPlatform(Platform platform) {
        PlatformFile targetPlatformFile = null;
        for (PlatformFile pf : this.platformFileList) {
            if (pf.getPlatform().equals(platform)) {
                targetPlatformFile = pf;
                break;
            }
        }
        return targetPlatformFile;
    }

    /**
     * Serializes this whole object with the shared Gson, replacing any existing file at the path.
     */
    public void writeUpdateFile(Path updateFilePath) throws IOException {
        Gson gson = RavenGson.getGson();
        System.out.println(gson.toJson(this));
        Files.deleteIfExists(updateFilePath);
        FileWriter fileWriter = new FileWriter(updateFilePath.toString());
        gson.toJson(this, fileWriter);
        fileWriter.flush();
        fileWriter.close();
    }
}
