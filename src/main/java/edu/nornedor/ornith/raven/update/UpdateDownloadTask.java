/*
 * Downloads the installer for the current OS on a background thread, reporting progress, size and
 * estimated time through Task properties. call() picks the PlatformFile for OsUtils.getPlatform()
 * and streams the file into a .part file in the data folder's tmp directory. When not cancelled,
 * it renames that file to the final name and compares its SHA-256 hash with the expected one. The
 * result is the final file path, or null when cancelled; a hash mismatch or I/O error fails the
 * task. partPath and outPath are shared with cleanup(), which deletes both files.
 */
package edu.nornedor.ornith.raven.update;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker task to download a file from a server while updating progress.
 *
 * The Worker downloads the specified UpdateServerInfo using the platform URL
 * to the tmp folder in the product data directory.
 *
 * It then verifies download integrity. If everything checks out, the path
 * to the verified download file is returned.
 *
 */
public class UpdateDownloadTask extends Task<Path> {

    /**
     * Bytes read from the connection per loop pass; the progress and time text are refreshed once
     * per buffer.
     */
    private static final int BUFFER_SIZE = 4096;

    private final UpdateServerInfo update;
    /**
     * Set in call() once the file name is checked and null until then, which cleanup() uses to
     * skip deletion; outPath is set on the line before, so it is non-null whenever partPath is.
     */
    private Path partPath;
    private Path outPath;

    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    private static final Logger LOG =
                LoggerFactory.getLogger(UpdateDownloadTask.class);

    public UpdateDownloadTask(UpdateServerInfo update) {
        updateProgress(0, 0);
        this.update = update;
    }

    /**
     * Removes any lingering part and download files and logs any exception
     * raised by the task.
     */
    public void cleanup() {
        // Task state such as the exception is read on the JavaFX application thread, so logging it
        // is posted there while the file deletion below runs on the calling thread.
        Platform.runLater(() -> {
            Throwable ex = getException();
            if (ex != null) {
                LOG.error("Exception while executing task", ex);
            }
        });
        LOG.info("Cleaning up downloaded files.");
        if (partPath != null) {
            try {
                // The partPath should be gone unless it was cancelled
                // before the rename,
                Files.deleteIfExists(partPath);

                // This should have been moved, but we'll delete it anyway
                Files.deleteIfExists(outPath);
            } catch (IOException e) {
                LOG.error("Error removing download files.", e);
            }
        }
    }

    /**
     * Executes update download while updating progress, time, and status.
     * This cannot update anything in the UI directly so all updates must be
     * made using the updateProgress(), updateMessage(), updateValue(), etc
     * methods of the Task.
     * @return Path to the verified downloaded file.
     * @throws Exception if the download fails or the file is corrupted.
     */
    @Override
    protected Path call() throws Exception {
        Path installer = null;
        edu.nornedor.raven.core.utils.Platform platform = OsUtils.getPlatform();
        PlatformFile platformFile = update.getDataForPlatform(platform);

        String downloadFileName = platformFile.getFilename();
        String expectedDownloadHash = platformFile.getHash();
        // No separator is added here, so the download location must end with one;
        // GenerateUpdateServerInfo builds it ending in the platform name and a slash.
        String inLocation = update.getDownloadLocation() + downloadFileName;
        HttpURLConnection urlConnection = null;

        URL newUrl = null;
        try {
            newUrl = new URL(inLocation);
            LOG.info("URL is {}", newUrl);
            urlConnection = (HttpURLConnection) newUrl.openConnection();
            urlConnection.connect();

            Path tmpDir =
                Files.createDirectories(Application.getResourceManager().
                                                    getRelativeDataPath("tmp"));

            // Download file location, set when we know the file name.
            Path tmpBase = tmpDir.toAbsolutePath().normalize();
            // Resolving the server-supplied name against tmp and normalizing removes any ..
            // segments; a name that ends up outside tmp, or one that resolves to tmp itself such
            // as ".", is refused before any file is touched.
            Path target = tmpBase.resolve(downloadFileName).normalize();
            if (!target.startsWith(tmpBase) || target.equals(tmpBase)) {
                urlConnection.disconnect();
                throw new IOException("Invalid download file name: " + downloadFileName);
            }
            outPath = Paths.get(tmpDir.toString(), downloadFileName);
            partPath = Paths.get(tmpDir.toString(), downloadFileName+".part");

            // Clears leftovers from an earlier attempt so the download and the rename below start
            // from fresh files.
            Files.deleteIfExists(partPath);
            Files.deleteIfExists(outPath);

            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(partPath.toFile()))) {

                // HttpURLConnection reports -1 when the server sends no length; this is only
                // logged, and the download still proceeds with downloadSize used as the progress
                // total and in the time estimate.
                int downloadSize = urlConnection.getContentLength();
                if (downloadSize < 1) {
                    LOG.error("Invalid download file. {}", downloadSize);
                } else {
                    LOG.info("Download file is {} bytes.", downloadSize);
                }

                LOG.info("Downloading...");
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = 0;
                double totalDownload = 0.0D;
                double downloadRate = 0.0D;

                int secRemaining = 0;
                long startTime = System.currentTimeMillis();
                StringBuilder timeString = new StringBuilder();
                updateMessage(resourceBundle.getString("raven.update.downloading"));
                while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                    // Checked after each read: on cancel, the chunk just read is not written and
                    // the .part file is left for cleanup() further down.
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, bytesRead);
                    totalDownload += bytesRead;
                    updateProgress(totalDownload, downloadSize);
                    updateMessage(StringUtils.readableFileSize((long) totalDownload)
                            + " / " + StringUtils.readableFileSize(downloadSize));

                    // The rate is in bytes per millisecond, so multiplying by 1000 gives bytes per
                    // second; for example, 2,000,000 bytes after 1000 ms gives 2000, and 8,000,000
                    // bytes left gives 8,000,000 / 2,000,000 = 4 s.
                    downloadRate = totalDownload / (System.currentTimeMillis() - startTime);
                    secRemaining = (int) ((downloadSize - totalDownload) / (downloadRate * 1000));
                    timeString.setLength(0);
                    // Splits seconds into h, m and s: 3725 becomes 1 h with 125 left, then 2 m
                    // with 5 left, giving "1 h 2 m 5 s".
                    if (secRemaining > 3600) {
                        int hours = secRemaining / 3600;
                        timeString.append(hours).append(" h ");
                        secRemaining = secRemaining - (hours * 3600);
                    }
                    if (secRemaining > 60) {
                        int mins = secRemaining / 60;
                        timeString.append(mins).append(" m ");
                        secRemaining -= (mins * 60);
                    }
                    timeString.append(secRemaining).append(" s");
                    updateTitle(MessageFormat.format(resourceBundle.getString("raven.update.timeRemaining"), timeString.toString()));
                }
                // Closed here so the .part file is fully written and released before it is moved.
                in.close();
                out.close();

                if (!isCancelled()) {
                    LOG.info("Download complete.");
                    // Both files sit in the same tmp folder, so the move is a rename; outPath only
                    // appears once the whole file has arrived, and the moved path becomes the task
                    // result.
                    installer = Files.move(partPath, outPath,
                                           StandardCopyOption.REPLACE_EXISTING,
                                           StandardCopyOption.ATOMIC_MOVE);

                } else {
                    LOG.info("Download cancelled");
                }
            } finally {
                urlConnection.disconnect();
            }
            // Cancellation cannot be undone, so passing this check means the move above also ran
            // and installer holds the moved file.
            if (!isCancelled()) {
                updateMessage(resourceBundle.getString("raven.update.verifying"));
                // Check hash
                String downloadHash = RavenFileUtils.hashForFile(installer, "SHA-256");
                if (!downloadHash.equals(expectedDownloadHash)) {
                    LOG.error("Hash does not match expected value. \ndownload: {}\nexpected: {}",
                                                                        downloadHash, expectedDownloadHash);
                    installer = null;
                    // Throwing marks the task failed; UpdateDownloadDialog's onFailed handler then
                    // shows this localized message after the exception's class name.
                    throw new UpdateException(resourceBundle.getString("raven.update.corrupted"));
                }
                updateMessage(resourceBundle.getString("complete")+".");
            } else {
                // A cancelled run removes its .part file, and outPath if present, right away.
                cleanup();
            }
        } catch (IOException e) {
            // I/O errors pass on unchanged, so the task fails and getException() returns them.
            throw e;
        }
        return installer;
    }
}
