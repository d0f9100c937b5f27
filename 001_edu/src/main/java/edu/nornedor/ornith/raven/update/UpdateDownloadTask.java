/*
 * Runs as a JavaFX background task that downloads this platform's update file named in an
 * UpdateServerInfo, writes it to a ".part" file in the temp data directory and renames it to its
 * final name when complete. It then compares the file's SHA-256 hash with the expected one.
 * Progress, message and title properties carry bytes done, a size string and time remaining for a
 * bound user interface. The cancel and fail handlers call cleanup, which relies on the part and
 * output paths set during call(). The result is the verified file's path, or null when cancelled.
 */
package edu.nornedor.ornith.raven.update;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.FileUtils;
import edu.nornedor.ornith.raven.util.OsUtils;
import edu.nornedor.ornith.raven.util.Platform;
import edu.nornedor.ornith.raven.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link Task Task&lt;Path&gt;} downloads the update, reports progress, and verifies the
 * contents of the file after completing the download. Progress properties allow a user interface to
 * react to changes during the download.
 */
public class UpdateDownloadTask extends Task<Path>
{
    /**
     * Upper bound on the bytes read and written per loop pass, and so how often progress and the
     * cancel flag are checked.
     */
    private static final int BUFFER_SIZE = 4096;
    private final UpdateServerInfo update;

    private long startTime = 0;
    /**
     * Stays null until the file name passes the directory check, so cleanup can tell whether any
     * file could have been created.
     */
    private Path partPath;
    private Path outPath;

    private ResourceBundle resourceBundle = Application.getLanguageManager()
            .getResourceBundle("raven-core");

    private static final Logger sLog = LoggerFactory.getLogger(UpdateDownloadTask.class);

    /**
     * Creates new {@link UpdateDownloadTask Task&lt;Path&gt;}.
     * 
     * @param update the {@link UpdateServerInfo} corresponding to the file to download.
     */
    public UpdateDownloadTask(UpdateServerInfo update)
    {
        super();
        updateProgress(0, 0);
        this.update = update;
        // Cancellation and failure both remove partial or final files so a later attempt starts
        // from nothing.
        this.setOnCancelled(event -> {
            sLog.error("cancelled");
            cleanup();
        });
        this.setOnFailed(event -> {
            sLog.error("failed");
            cleanup();
        });
    }

    /**
     * Deletes any files created during the execution. Normally this method is called when the
     * download is cancelled or fails.
     */
    public void cleanup()
    {
        Throwable e = getException();
        if (e != null) {
            sLog.error("Exeption while executing task", e);
        }
        sLog.info("Cleaning up downloaded files.");

        // outPath is assigned just before partPath, so a non-null partPath means both paths are
        // set.
        if (partPath != null) {
            try {
                Files.deleteIfExists(partPath);
                Files.deleteIfExists(outPath);
            } catch (IOException ex) {
                sLog.error("Error removing download files.", ex);
            }
        }
    }

    @Override
    protected Path call() throws Exception
    {

        Path toRun = null;
        Platform p = OsUtils.getPlatform();

        // With no entry for this platform this is null, so the next line throws and the task
        // fails.
        PlatformFile pf = update.getDataForPlatform(p);
        String fileName = pf.getFilename();
        String hash = pf.getHash();
        String downloadLocation = update.getDownloadLocation() + fileName;

        HttpURLConnection con = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        URL u = new URL(downloadLocation);
        sLog.info("URL is {}", u);

        try {
            con = (HttpURLConnection) u.openConnection();
            con.connect();

            // A value of -1 means the server gave no length; this is only logged and the download
            // goes on.
            int size = con.getContentLength();

            if (size < 1) {
                sLog.error("Invalid download file. " + size);
            } else {
                sLog.info("Download file is " + size + " bytes.");
            }

            Path tmp = Files.createDirectories(Application.getResourceManager()
                    .getRelativeDataPath(UpdateManager.UPDATE_TEMP_DIR));
            Path base = tmp.toAbsolutePath().normalize();
            Path target = Paths.get(tmp.toString(), fileName).toAbsolutePath().normalize();
            // The normalized target must lie strictly inside the temp directory: a name such as
            // "../x" resolves outside it and "." resolves to the directory itself, so both are
            // rejected before any file is touched.
            if (!target.startsWith(base) || target.equals(base)) {
                throw new UpdateException("Invalid update file name: " + fileName);
            }
            outPath = Paths.get(tmp.toString(), fileName);
            partPath = Paths.get(tmp.toString(), fileName + ".part");
            // Leftovers from an earlier attempt are removed so stale bytes never mix with this
            // download.
            Files.deleteIfExists(partPath);
            Files.deleteIfExists(outPath);

            sLog.info("Downloading...");

            in = new BufferedInputStream(con.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(partPath.toFile()));
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = 0;
            double downloadSize = 0;
            double downloadRate = 0;
            int seconds = 0;
            startTime = System.currentTimeMillis();

            StringBuilder timeStamp = new StringBuilder();
            updateMessage(resourceBundle.getString("raven.update.downloading"));

            // Cancellation is checked after each read, so a cancel takes effect within one buffer
            // of data.
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1 && !isCancelled()) {
                out.write(buffer, 0, n);
                downloadSize += n;

                updateProgress(downloadSize, size);
                updateMessage(StringUtils.readableFileSize((long) downloadSize) + " / "
                        + StringUtils.readableFileSize(size));

                // Bytes per millisecond so far
                downloadRate = downloadSize
                        / (double) (System.currentTimeMillis() - startTime);
                // Bytes per millisecond times 1000 gives bytes per second; for 4,000,000 bytes
                // left at 500 bytes/ms this gives 8 s. If no millisecond has passed yet, the rate
                // is infinite and the estimate comes out as 0.
                seconds = (int) ((size - downloadSize) / (downloadRate * 1000.0));

                timeStamp.setLength(0);

                // 3725 s becomes "1 h 2 m 5 s"; because the tests are strict, exactly 3600 or 60
                // seconds stays in the smaller unit.
                if (seconds > 3600) {
                    int hours = seconds / 3600;
                    timeStamp.append(hours).append(" h ");
                    seconds -= 3600 * hours;
                }

                if (seconds > 60) {
                    int minutes = seconds / 60;
                    timeStamp.append(minutes).append(" m ");
                    seconds -= 60 * minutes;
                }

                timeStamp.append(seconds).append(" s");

                updateTitle(MessageFormat
                        .format(resourceBundle.getString("raven.update.timeRemaining"),
                                timeStamp.toString()));
            }

            // Closed here so all buffered bytes reach the part file before it is renamed.
            in.close();
            out.close();

            if (!isCancelled()) {
                sLog.info("Download complete.");
                // The atomic rename means the final name never refers to a half-written file; if
                // the file system cannot do it, the move throws and the task fails.
                toRun = Files.move(partPath, outPath, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else {
                sLog.info("Download cancelled");
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }

            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }

        if (!isCancelled()) {
            // Now that we have downloaded the file, let's verify the hash
            updateMessage(resourceBundle.getString("raven.update.verifying"));
            String downloadHash = FileUtils.hashForFile(toRun, UpdateManager.HASH_ALGORITHM);

            // A mismatch throws, so the task fails and its failed handler runs rather than a
            // corrupt installer being returned.
            if (!downloadHash.equals(hash)) {
                sLog.error("Hash does not match expected value. \ndownload: " + downloadHash
                        + "\nexpected: " + hash);
                toRun = null;
                throw new UpdateException(resourceBundle.getString("raven.update.corrupted"));
            }

            updateMessage(resourceBundle.getString("complete") + ".");
        }

        // Null here means the download was cancelled.
        return toRun;
    }

}
