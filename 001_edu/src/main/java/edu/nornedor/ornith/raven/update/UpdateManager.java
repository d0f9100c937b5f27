package edu.nornedor.ornith.raven.update;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.ornith.raven.util.OsUtils;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functions to check update servers for new updates and to install them.
 */
@Singleton
public class UpdateManager
{
    /** The date/time formatter for parsing and storing update dates. */
    private static final DateTimeFormatter updateDateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * Resolved against the data path. Both the download task and the Linux install script use this
     * directory.
     */
    public static final String UPDATE_TEMP_DIR = "tmp";

    /**
     * The generator and the download task hash with this same algorithm, so the two values are
     * comparable.
     */
    public static final String HASH_ALGORITHM = "SHA-256";

    private static final String UPDATE_SH = "update.sh";

    /**
     * Must end with "/". Product, platform and file segments are appended without a separator.
     */
    public static final String BASE_UPDATE_URL = "https://updates.example/updates/workbench/";
    private final String urlEnding;
    private StringPreference updateCheckPreference;
    private final PreferenceManager preferenceManager;
    private final ResourceManager resourceManager;
    private static final Logger sLog = LoggerFactory.getLogger(UpdateManager.class);
    private final String updateURL;
    private final ApplicationIdentity identity;
    private final String whatsNewURL;

    private static ResourceBundle resourceBundle = Application.getLanguageManager()
            .getResourceBundle("raven-core");

    /**
     * Creates the new {@link UpdateManager}. If will create the needed properties associated with
     * updates if they do not exist.
     * 
     * @param identity the identity of the product (program and version).
     * @param resMan the {@link ResourceManager}.
     * @param prefMan the {@link PreferenceManager}.
     */
    @Inject
    private UpdateManager(ApplicationIdentity identity, ResourceManager resMan,
            PreferenceManager prefMan)
    {
        preferenceManager = prefMan;
        resourceManager = resMan;
        this.identity = identity;

        // Defaults to three years before now, so a program without a stored value reports a large
        // gap. The key is "<propertyName>.lastUpdateCheck".
        updateCheckPreference = preferenceManager.createPrivateStringPreference(
                identity.getProduct().getPropertyName() + ".lastUpdateCheck",
                UpdateManager.updateDateTimeFormatter.format(LocalDateTime.now().minusYears(3)));
        // Matches the layout GenerateUpdateServerInfo produces:
        // <propertyName>/<platform>/update.json under the base URL.
        urlEnding = identity.getProduct().getPropertyName() + "/" + OsUtils.getPlatform()
                + "/update.json";
        updateURL = BASE_UPDATE_URL + urlEnding;
        whatsNewURL = BASE_UPDATE_URL + identity.getProduct().getPropertyName() + "/whatsnew_"
                + identity.getCompressedName().toLowerCase() + ".html";
    }

    /**
     * Returns the URL to check to see if there are new updates.
     * 
     * @return the url.
     */
    private String getUpdateUrl()
    {
        String url = updateURL;

        try {
            File updateFile = resourceManager.getUpdateINIPath().toFile();

            if (updateFile.exists()) {
                Properties prop = new Properties();
                sLog.info("Reading update URL from " + updateFile.getAbsolutePath());
                prop.load(new FileInputStream(updateFile));

                // The "url" property replaces only the base, so it must end with "/". url is
                // assigned last, so any earlier failure keeps the default.
                url = prop.getProperty("url") + urlEnding;
            }
        } catch (Exception e) {
            sLog.error("Error reading update.ini. Checking default update url.");
        }

        return url;
    }

    /**
     * Connects to the update url and downloads the update JSON provided by the server. If it fails
     * to return valid update info, a dialog is displayed showing the error.
     * 
     * @param quiet do not show the error dialog if there is an error.
     * 
     * @return the {@link UpdateServerInfo} for the current version of the program hosted on the
     *         given server, or <tt>null</tt> if there was an error getting the update info.
     */
    public UpdateServerInfo checkForUpdates(boolean quiet)
    {
        String error = null;
        // The stored text must be in ISO_LOCAL_DATE_TIME form. Anything else throws before any
        // connection is made.
        LocalDateTime lastCheck = LocalDateTime.parse(updateCheckPreference.getValue(),
                updateDateTimeFormatter);
        LocalDateTime now = LocalDateTime.now();
        // Whole days since the last successful check. The value is only logged and never skips a
        // check.
        long timeTillNextCheck = ChronoUnit.DAYS.between(lastCheck, now);
        sLog.info("It's been " + timeTillNextCheck + " days since the last check.");
        String urlStr = getUpdateUrl();
        sLog.info("checking URL " + urlStr);

        // Now try to connect to the server and read the update file from the server.
        HttpURLConnection con = null;
        UpdateServerInfo updateIfAvailable = null;

        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.connect();

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(con.getInputStream()))) {
                // For an empty response body Gson returns null. No error is recorded, so that
                // still counts as a successful check.
                updateIfAvailable = RavenGson.getGson().fromJson(reader,
                        UpdateServerInfo.class);
            }
        } catch (MalformedURLException e) {
            sLog.error(resourceBundle.getString("raven.update.configError"), e);
            error = e.getClass().getSimpleName() + "\n"
                    + resourceBundle.getString("raven.update.urlError")
                    + urlStr;
        } catch (UnknownHostException e) {
            sLog.error("UnknownHostException: " + e.getMessage());
            error = e.getClass().getSimpleName() + "\n"
                    + resourceBundle.getString("raven.update.siteError") + " " + e.getMessage()
                    + "\n"
                    + resourceBundle.getString("raven.update.internetError");
        } catch (IOException | JsonSyntaxException | JsonIOException e) {
            sLog.error(resourceBundle.getString("raven.update.remoteError"),
                    e.getMessage());
            error = e.getClass().getSimpleName() + "\n"
                    + resourceBundle.getString("raven.update.readError")
                    + "\n" + urlStr + "\n\n";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // quiet suppresses both the log line and the dialog. The check time is stored only when no
        // error occurred.
        if (error != null) {
            if (!quiet) {
                sLog.error(resourceBundle.getString("raven.update.error") + ": "
                        + error);
                RavenAlert.error(error, resourceBundle.getString("raven.update.error"))
                        .showAndWait();
            }
        } else {
            updateCheckPreference.setValue(updateDateTimeFormatter.format(now));
            preferenceManager.storePreference(updateCheckPreference);
        }

        return updateIfAvailable;
    }

    /**
     * Installs the update file indicated by path by executing it with the operating system's
     * default software.
     * 
     * @param path the path to the file to execute.
     * 
     * @throws IOException if there was a problem creating the update script for Linux.
     */
    public void installUpdate(Path path)
            throws IOException, ArchiveException, UnsupportedOperationException
    {
        // The Linux script is written to the same temp directory the download uses.
        final Path tmpDigDir = Files.createDirectories(
                resourceManager.getRelativeDataPath(UpdateManager.UPDATE_TEMP_DIR));

        // The command that opens the installer file with the operating system.
        String[] command = null;
        sLog.info("Done.");
        String abPath = path.toAbsolutePath().toString();

        // OS-dependent
        if (SystemUtils.IS_OS_MAC_OSX) {
            command = new String[] { "open", abPath };
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // start takes its first quoted argument as a window title. The empty title keeps a
            // path with spaces from being taken as the title.
            command = new String[] { "cmd.exe", "/c", "start", "\"\"", abPath };
        }

        if (SystemUtils.IS_OS_LINUX) {
            ArrayList<String> term = OsUtils.findLinuxTerminals();

            if (!term.isEmpty()) {
                // The first terminal found is used.
                String t = term.get(0);
                Path tmpScript = Paths.get(tmpDigDir.toString(), UPDATE_SH);
                Files.deleteIfExists(tmpScript);
                Path p = Files.createFile(tmpScript);
                File updateFile = p.toFile();
                // The terminal runs the script by path through sh -c, so it must be executable.
                updateFile.setExecutable(true);
                FileWriter shellWriter = new FileWriter(updateFile);
                shellWriter.write("echo \"Installing update for "
                        + identity.getProduct().getAppName() + "\"\n");
                shellWriter.write("echo \"Enter root password to continue.\"\n");
                // Each ' becomes '\'' so the path stays one shell word. For example, a'b is
                // written as 'a'\''b'.
                shellWriter.write("sudo apt install '" + abPath.replace("'", "'\\''") + "'\n");
                shellWriter.close();

                // Run the script in a terminal window
                command = new String[] { t, "-e", "sh", "-c", updateFile.getAbsolutePath(),
                        "&" };
            }
        }

        sLog.info("running " + abPath);
        sLog.debug("Args: ");
        for (String s : command) {
            sLog.debug(s);
        }

        final ProcessBuilder pb = new ProcessBuilder(command);
        // The installer shares this process's standard streams.
        pb.inheritIO();

        // Start the installer from a shutdown hook, once the program exits.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                try {
                    System.out.println("Starting update process...");
                    pb.start();
                } catch (IOException e) {
                    sLog.error("Error starting update process from shutdown hook.", e);
                }
            }
        });

        Application.exit(0);
    }

    public String getWhatsNewURL()
    {
        return whatsNewURL;
    }
}
