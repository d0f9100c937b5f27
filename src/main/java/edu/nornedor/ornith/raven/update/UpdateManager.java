/*
 * Checks an update server for a newer release and launches a downloaded installer. The constructor
 * fixes a per-product URL suffix and a what's-new page address, and creates a private preference
 * holding the time of the last successful check. checkForUpdates joins the base URL (from
 * update.ini or the built-in default) with that suffix, fetches JSON through getUrlWithSSL over
 * TLS 1.3 and parses it into UpdateServerInfo, saving the check time only on success.
 * installUpdate builds a per-OS command for an installer file, registers it to run from a shutdown
 * hook, then exits the application.
 */
package edu.nornedor.ornith.raven.update;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.RavenAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UpdateManager {
    /**
     * Used both to parse and to write the stored check time, so it must match the format of the
     * default value set in the constructor.
     */
    private static final DateTimeFormatter updateDateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    public static final String UPDATE_TEMP_DIR = "tmp";
    public static final String HASH_ALGORITHM = "SHA-256";
    private static final String UPDATE_SH = "update.sh";

    public static final String BASE_UPDATE_URL = "https://updates.example/updates/workbench/";
    /**
     * Joined to the base URL by getUpdateUrl; e.g. property name "bench" on platform "linux" gives
     * "bench/linux/update.json".
     */
    private final String urlEnding;
    private final StringPreference updateCheckPreference;
    private final PreferenceManager preferenceManager;
    private final ResourceManager resourceManager;
    private static final Logger LOG = LoggerFactory.getLogger(UpdateManager.class);
    private final ApplicationIdentity identity;
    private final String whatsNewURL;
    /**
     * Static but reassigned on every construction; checkForUpdates reads its message texts from
     * it.
     */
    private static ResourceBundle resourceBundle;

    @Inject
    private UpdateManager(ApplicationIdentity identity, ResourceManager resourceManager, PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
        this.resourceManager = resourceManager;
        this.identity = identity;
        resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
        // The default is three years before now, so a product never checked reports roughly 1095
        // days since the last check.
        updateCheckPreference = preferenceManager.createPrivateStringPreference(identity.getProduct().getPropertyName() + ".lastUpdateCheck", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now().minusYears(3)));
        this.urlEnding = identity.getProduct().getPropertyName() + "/" + OsUtils.getPlatform() + "/update.json";
        // Built once from the fixed default base, so an update.ini url does not affect this
        // address.
        this.whatsNewURL = BASE_UPDATE_URL + identity.getProduct().getPropertyName() + "/whatsnew_" + identity.getCompressedName().toLowerCase() + ".html";
    }

    private String getUpdateUrl() {
        return getUpdateBaseUrl(resourceManager) + urlEnding;
    }

    /**
     * The update server's base URL: the url in update.ini of the data folder, else BASE_UPDATE_URL.
     */
    static String getUpdateBaseUrl(ResourceManager resourceManager) {
        // The default survives when update.ini is absent or when reading it throws, since the
        // catch only logs.
        String url = BASE_UPDATE_URL;
        try {
            File updateIni = resourceManager.getUpdateINIPath().toFile();
            if (updateIni.exists()) {
                Properties p = new Properties();
                LOG.info("Reading update URL from {}", updateIni.getAbsolutePath());
                p.load(new FileInputStream(updateIni));
                url = p.getProperty("url");
            }
        } catch (Exception e) {
            LOG.error("Error reading update.ini. Checking default update url.");
        }
        return url;
    }

    public UpdateServerInfo checkForUpdates(boolean silent) {
        String message = null;
        // Parsed with the same formatter that writes it at the end of a successful check.
        LocalDateTime updateLast = LocalDateTime.parse(updateCheckPreference.getValue(), updateDateTimeFormatter);
        LocalDateTime now = LocalDateTime.now();
        // Only logged; the request is sent regardless of how recent the last check was.
        long daysSinceCheck = ChronoUnit.DAYS.between(updateLast, now);
        LOG.info("It's been {} days since the last check.", daysSinceCheck);

        String url = getUpdateUrl();
        LOG.info("checking URL {}", url);
        UpdateServerInfo updateServerInfo = null;
        // On any caught exception updateServerInfo stays null and message is set, so callers get
        // null after a failed check.
        try {
            String json = getUrlWithSSL(url, Protocol.TLSv13);
            Gson gson = RavenGson.getGson();
            updateServerInfo = gson.fromJson(json, UpdateServerInfo.class);
        } catch (MalformedURLException | URISyntaxException | KeyManagementException e) {
            LOG.error(resourceBundle.getString("raven.update.configError"), e);
            message = e.getClass().getSimpleName() + "\n" + resourceBundle.getString("raven.update.urlError") + url;
        } catch (UnknownHostException e) {
            LOG.error("UnknownHostException: {}", e.getMessage());
            message = e.getClass().getSimpleName() + "\n" + resourceBundle.getString("raven.update.siteError") + " " + e.getMessage() + "\n" + resourceBundle.getString("raven.update.internetError");
        } catch (IOException | JsonSyntaxException | JsonIOException | NoSuchAlgorithmException | InterruptedException e) {
            LOG.error(resourceBundle.getString("raven.update.remoteError"), e.getMessage());
            message = e.getClass().getSimpleName() + "\n" + resourceBundle.getString("raven.update.readError") + "\n" + url + "\n\n";
        }
        // Only a fetch and parse without exception advance the stored time, so a failed attempt
        // keeps the earlier date.
        if (message == null) {
            updateCheckPreference.setValue(updateDateTimeFormatter.format(now));
            preferenceManager.storePreference(updateCheckPreference);
        } else if (!silent) {
            LOG.error("{}: {}", resourceBundle.getString("raven.update.error"), message);
            RavenAlert.error(resourceBundle.getString("raven.update.error"), message).showAndWait();
        }
        return updateServerInfo;
    }

    static String getUrlWithSSL(String url, Protocol protocol) throws IOException, NoSuchAlgorithmException, URISyntaxException, InterruptedException, KeyManagementException {
        SSLContext sslContext;
        sslContext = SSLContext.getInstance(protocol.getValue());
        // Null arguments make the context use the platform's default key managers, trust managers
        // and random source.
        sslContext.init(null, null, null);
        // The 15-second limit applies to establishing the connection; every redirect is followed.
        HttpClient client = HttpClient.newBuilder()
                .sslContext(sslContext)
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();
        HttpRequest request = HttpRequest.newBuilder(new URL(url).toURI())
                .GET()
                .build();
        // The body is decoded as UTF-8 and returned as is for Gson to parse.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8));
        return response.body();
    }

    public void installUpdate(Path target) throws IOException, ArchiveException, UnsupportedOperationException {
        // Created up front; only the Linux branch writes into it.
        Path updateTmpPath = resourceManager.getRelativeDataPath(UPDATE_TEMP_DIR);
        Files.createDirectories(updateTmpPath);
        String[] installerCommand = null;
        Path finalScript;
        LOG.info("Done.");
        String installerPath = target.toAbsolutePath().toString();
        // Each platform check may set the command; on Linux with no terminal found it stays null
        // and the exception below is thrown.
        if (SystemUtils.IS_OS_MAC_OSX) {
            installerCommand = new String[]{"open", installerPath};
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            // start takes its first quoted argument as a window title, so the empty "" keeps a
            // quoted installer path from being read as the title.
            installerCommand = new String[]{"cmd.exe", "/c", "start", "\"\"", installerPath};
        }
        if (SystemUtils.IS_OS_LINUX) {
            ArrayList<String> termList = OsUtils.findLinuxTerminals();
            if (!termList.isEmpty()) {
                // The first terminal from the list is used.
                String terminal = termList.get(0);
                finalScript = Paths.get(updateTmpPath.toString(), UPDATE_SH);
                // Deleting first keeps createFile from failing on a script left by an earlier
                // update.
                Files.deleteIfExists(finalScript);
                File updateFile = Files.createFile(finalScript).toFile();
                updateFile.setExecutable(true);
                FileWriter writer = new FileWriter(updateFile);
                writer.write("echo \"Installing update for " + identity.getProduct().getAppName() + "\"\n");
                writer.write("echo \"Enter root password to continue.\"\n");
                // Single-quote the path so the shell takes it as one literal argument
                writer.write("sudo apt install '" + installerPath.replace("'", "'\\''") + "'\n");
                writer.close();
                // The terminal runs sh -c on the script, which shows the messages and runs apt
                // with sudo.
                installerCommand = new String[]{terminal, "-e", "sh", "-c", updateFile.getAbsolutePath(), "&"};
            }
        }
        if (installerCommand == null) {
            throw new UnsupportedOperationException("No way to run the installer " + installerPath + " was found on this system.");
        }
        LOG.info("running {}", installerPath);
        LOG.debug("Args: ");
        for (String s : installerCommand) {
            LOG.debug(s);
        }
        // inheritIO gives the installer the application's standard streams.
        ProcessBuilder pb = new ProcessBuilder(installerCommand);
        pb.inheritIO();
        // The installer is started only once the application has shut down
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    System.out.println("Starting update process...");
                    pb.start();
                } catch (IOException e) {
                    LOG.error("Error starting update process from shutdown hook.", e);
                }
            }
        });
        // Exiting runs the shutdown hook registered above, which is what starts the installer.
        Application.exit(0);
    }

    public String getWhatsNewURL() {
        return whatsNewURL;
    }

    /**
     * Maps each constant to the protocol name passed to SSLContext.getInstance; checkForUpdates
     * uses TLSv13.
     */
    protected enum Protocol {
        TLSv12("TLSv1.2"), TLSv13("TLSv1.3");
        private final String value;

        Protocol(String version) {
            this.value = version;
        }

        String getValue() {
            return value;
        }
    }

}
