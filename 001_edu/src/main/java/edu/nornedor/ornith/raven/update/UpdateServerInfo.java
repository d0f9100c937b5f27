package edu.nornedor.ornith.raven.update;

import com.google.gson.Gson;

import edu.nornedor.ornith.raven.product.Program;
import edu.nornedor.ornith.raven.util.Platform;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A representation of update information stored on the server for a program. The version ID field
 * holds the ID of this release that can be compared against an identifier built into the program.
 */
public class UpdateServerInfo
{
    /** The program. */
    private final Program program;

    /** The build ID of this release. */
    private final Runtime.Version versionId;

    /**
     * The platform dependent files which shall be downloaded. The names include file extensions.
     */
    private final ArrayList<PlatformFile> platformFileList;

    /** The host-dependent base URL for the download directory. */
    private final String downloadLocation;

    /**
     * Creates a new update server info object.
     * 
     * @param program the program being updated.
     * @param versionId the version ID for the program on the server.
     * @param downloadLocation the base URL of the files to download.
     * @param files varargs set of the target platform, filename, and SHA-256 hash of the file to
     *        download.
     */
    public UpdateServerInfo(Program program, Runtime.Version versionId, String downloadLocation,
            PlatformFile... files)
    {
        super();
        this.program = program;
        this.versionId = versionId;
        this.downloadLocation = downloadLocation;
        // The varargs array is copied into a fresh list, so later changes to the array do not
        // affect this object.
        platformFileList = new ArrayList<>();
        platformFileList.addAll(Arrays.asList(files));
    }

    public Program getProgram()
    {
        return program;
    }

    public Runtime.Version getVersionId()
    {
        return versionId;
    }

    /**
     * Returns the internal list, so changes made through it alter this object.
     */
    public ArrayList<PlatformFile> getPlatformFileList()
    {
        return platformFileList;
    }

    public String getDownloadLocation()
    {
        return downloadLocation;
    }

    /**
     * Returns a {@link PlatformFile} representing a single filename and hash of the file.
     * 
     * @param p the platform to get.
     * 
     * @return the info for the requested platform, or <tt>null</tt> if there are none.
     */
    public PlatformFile getDataForPlatform(Platform p)
    {
        // The first entry for a platform wins and later duplicates are ignored. Returns null when
        // none matches.
        PlatformFile r = null;

        for (PlatformFile pf : platformFileList) {
            if (pf.getPlatform().equals(p)) {
                r = pf;
                break;
            }
        }

        return r;
    }

    /**
     * Writes the contents of this record to a file in a json format.
     * 
     * @param output the location of the update file.
     * 
     * @throws IOException if the file could not be created for writing.
     */
    public void writeUpdateFile(Path output) throws IOException
    {
        Gson gson = RavenGson.getGson();
        // Also echoes the JSON to standard output, which the generator uses as console output.
        System.out.println(gson.toJson(this));

        // Any previous update file is replaced. The JSON shape follows these fields and is read
        // back by UpdateManager.
        Files.deleteIfExists(output);
        // FileWriter encodes with the platform default charset.
        FileWriter writer = new FileWriter(output.toString());

        gson.toJson(this, writer);
        writer.flush();
        writer.close();
    }
}
