/*
 * Runs the program's update check end to end against a local HTTP server. Setup writes a random
 * installer into a published folder, serves that folder on a free port, points the data folder's
 * update.ini at it, writes update.json through GenerateUpdateServerInfo, and builds the
 * Application, whose quiet start-up check runs then. Each test changes update.json or the
 * installer, drives the alerts through the shared FxRobot, and restores the files in a finally
 * block, because every test shares the one server and folder. Exit and Install ends the process,
 * so it runs in a separate JVM.
 */
package edu.nornedor.ornith.raven.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clo.brp.sox.CompassIdentity;
import clo.brp.sox.CompassModule;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.sun.net.httpserver.HttpServer;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.RavenFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import stubs.update.UpdateServer;

/**
 * Check for updates against the stand-in update server: GenerateUpdateServerInfo publishes update.json
 * for Raven Compass, update.ini in the data folder points the program at the server.
 */
class UpdateCheckTest {

    /**
     * Static so that one folder serves the whole class: home, server root, the script folder and
     * the child JVM logs all live here.
     */
    @TempDir
    static Path tmp;
    /**
     * The folder the server exposes for this product and platform. Tests rewrite update.json and
     * compass.deb here and must put them back.
     */
    static Path published;
    static HttpServer server;
    /**
     * The test's helpers and ExitAndInstall both use this robot, and ExitAndInstall gets its own
     * copy when it runs in its child JVM.
     */
    static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void publishAndStart() throws Exception {
        // Set before the Application is built, so that its data folder and update.ini resolve
        // under the temporary folder rather than the real home.
        System.setProperty("user.home", tmp.resolve("home").toString());
        CompassIdentity identity = new CompassIdentity();
        Path root = tmp.resolve("server");
        // The layout is server root / product property name / platform name, the same path the
        // downloadLocation check expects.
        published = root.resolve(identity.getProduct().getPropertyName()).resolve(OsUtils.getPlatform().name());
        Files.createDirectories(published);
        byte[] installer = new byte[200_000];
        // A fixed seed gives the same 200,000 bytes on every run, so the installer and its hash
        // can be reproduced.
        new Random(1).nextBytes(installer);
        Files.write(published.resolve("compass.deb"), installer);
        // Port 0 lets the system choose a free port. The tests read the chosen port back from
        // getAddress().
        server = UpdateServer.start(root, 0);

        Path dataFolder = tmp.resolve("home/RavenWorkbench").resolve(identity.getCompressedName());
        Files.createDirectories(dataFolder);
        // Written before the Application exists, so its very first check already asks the local
        // server.
        Files.writeString(dataFolder.resolve("update.ini"),
                "url=http://127.0.0.1:" + server.getAddress().getPort() + "/\n");
        // The arguments are the identity class, the platform, the published folder and the
        // installer name. The result is update.json inside published, which readPublished parses.
        GenerateUpdateServerInfo.main(new String[] {CompassIdentity.class.getName(),
                OsUtils.getPlatform().name(), published.toString(), "compass.deb"});

        // Starts the FX toolkit before the Application is created, so that any alert the check
        // raises has a toolkit to show on.
        FxToolkit.registerPrimaryStage();
        // the start-up check runs here (quiet: no message when up to date)
        Guice.createInjector(new CompassModule()).getInstance(Application.class);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void publishedInfoNamesTheInstallerOnTheSameServer() throws Exception {
        JsonObject json = readPublished();
        // The download location must point back at this server's product and platform folder, so
        // the installer comes from the same place as the info.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + new CompassIdentity().getProduct().getPropertyName() + "/" + OsUtils.getPlatform() + "/",
                json.get("downloadLocation").getAsString());
        JsonObject file = json.getAsJsonArray("platformFileList").get(0).getAsJsonObject();
        // The first file entry must carry the SHA-256 of the installer as it was written.
        assertEquals(RavenFileUtils.hashForFile(published.resolve("compass.deb"), "SHA-256"), file.get("hash").getAsString());
        // The quiet start-up check runs against the same version, so it must leave no window open.
        assertTrue(robot.listWindows().stream().noneMatch(Window::isShowing), "the quiet start-up check said something");
    }

    @Test
    void sameVersionIsUpToDate() throws Exception {
        // The check runs on the FX thread because it shows dialogs. False asks for a visible
        // check, unlike the quiet true used at start-up.
        Platform.runLater(() -> Application.checkForUpdates(false));
        waitForText("Raven Compass is up to date.");
        press(ButtonType.OK);
    }

    @Test
    void newerVersionIsDownloadedAndVerifiedThenAWrongHashRefused() throws Exception {
        // Both are saved here so that the finally block can restore the state the other tests
        // expect.
        String info = Files.readString(published.resolve("update.json"));
        byte[] installer = Files.readAllBytes(published.resolve("compass.deb"));
        JsonObject json = readPublished();
        // Version 99 is newer than the running one, so the check offers version 99.0.0.
        json.addProperty("versionId", "99");
        Files.writeString(published.resolve("update.json"), json.toString());
        try {
            Platform.runLater(() -> Application.checkForUpdates(false));
            waitForText("Version 99.0.0 of Raven Compass is available. Download it now?");
            press(ButtonType.OK);
            // The Exit and Install button is enabled only once the download has finished and
            // passed its check.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
                    () -> !robot.lookup("Exit and Install").queryAs(Button.class).isDisabled());
            Path download = Application.getResourceManager().getRelativeDataPath("tmp", "compass.deb");
            // The downloaded file must match the served installer byte for byte.
            assertArrayEquals(installer, Files.readAllBytes(download));
            // Cancelling here has to delete the download, which the next assertion checks.
            press(ButtonType.CANCEL);   // Exit and Install: below, in a JVM of its own
            WaitForAsyncUtils.waitForFxEvents();
            assertFalse(Files.exists(download));

            // Three bytes no longer match the hash in update.json. The download is therefore
            // refused as corrupted, and cancelling that message leads to the general error alert.
            Files.write(published.resolve("compass.deb"), new byte[] {1, 2, 3});
            Platform.runLater(() -> Application.checkForUpdates(false));
            waitForText("Version 99.0.0 of Raven Compass is available. Download it now?");
            press(ButtonType.OK);
            waitForText("The downloaded update is corrupted.");
            press(ButtonType.CANCEL);
            waitForText("An error occurred while checking for updates.");
            press(ButtonType.OK);
        } finally {
            Files.writeString(published.resolve("update.json"), info);
            Files.write(published.resolve("compass.deb"), installer);
        }
    }

    /**
     * Exit and Install ends the program (Application.exit, so this one runs in a JVM of its own) and hands the
     * installer to a terminal (xterm); a sudo of the test's own, first on the PATH, stands in for the package manager.
     * With no terminal on the PATH, the program says that the update failed and stays.
     */
    @Test
    void exitAndInstallEndsTheProgramAndRunsTheInstallerInATerminal() throws Exception {
        String info = Files.readString(published.resolve("update.json"));
        JsonObject json = readPublished();
        json.addProperty("versionId", "99");
        Files.writeString(published.resolve("update.json"), json.toString());
        Path bin = Files.createDirectories(tmp.resolve("bin"));
        Path sudoArgs = tmp.resolve("sudo-args");
        // The script writes each argument it gets on its own line to sudo-args, so a complete
        // install call produces exactly three lines.
        Files.writeString(bin.resolve("sudo"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + sudoArgs + "'\n");
        assertTrue(bin.resolve("sudo").toFile().setExecutable(true));
        try {
            Path log = tmp.resolve("no-terminal.log");
            // With PATH holding only the script folder, no terminal can be found. The child must
            // show the error and end with 3, and the script must never run.
            Process raven = exitAndInstall(tmp.resolve("no-terminal-home"), bin.toString(), log);
            assertEquals(3, raven.exitValue(), "no error shown, see " + log);
            assertFalse(Files.exists(sudoArgs));

            Path home = tmp.resolve("installing-home");
            log = tmp.resolve("exit-and-install.log");
            // The script folder comes first, so the terminal is found on the system PATH while the
            // test's sudo shadows the real one.
            raven = exitAndInstall(home, bin + File.pathSeparator + System.getenv("PATH"), log);
            // Exit 0 means Exit and Install ended the JVM itself, rather than the halt(3) or
            // halt(2) in ExitAndInstall.
            assertEquals(0, raven.exitValue(), "see " + log);
            // The terminal outlives the child JVM, so the test polls until all three arguments
            // have been written.
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> Files.exists(sudoArgs) && Files.readAllLines(sudoArgs).size() == 3);
            Path dataFolder = home.resolve("RavenWorkbench").resolve(new CompassIdentity().getCompressedName());
            assertEquals(List.of("apt", "install", dataFolder.resolve("tmp").resolve("compass.deb").toString()),
                    Files.readAllLines(sudoArgs));
        } finally {
            Files.writeString(published.resolve("update.json"), info);
        }
    }

    /** Runs ExitAndInstall in a JVM of its own with the given home and PATH, and waits for it to end. */
    private static Process exitAndInstall(Path home, String path, Path log) throws Exception {
        // Each home gets its own data folder, so the two child runs do not share downloads or
        // settings.
        Path dataFolder = home.resolve("RavenWorkbench").resolve(new CompassIdentity().getCompressedName());
        Files.createDirectories(dataFolder);
        // The child gets a copy of the current update.ini, so it asks the same local server.
        Files.copy(Application.getResourceManager().getUpdateINIPath(), dataFolder.resolve("update.ini"));
        // The child uses the same java binary and class path. Its user.home and preferences root
        // both point under the given home, so it never touches the parent's preferences.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djava.util.prefs.userRoot=" + home.resolve(".java"), ExitAndInstall.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile());
        // The PATH is replaced in the child's environment only, which decides whether a terminal
        // and the test's sudo are found.
        builder.environment().put("PATH", path);
        Process raven = builder.start();
        try {
            // Killing the child in finally stops a hung process from outliving the test. After a
            // successful waitFor, exitValue() is defined for the caller.
            assertTrue(raven.waitFor(120, TimeUnit.SECONDS), "the program did not end, see " + log);
        } finally {
            raven.destroyForcibly();
        }
        return raven;
    }

    /**
     * Raven Compass's Application: Check for updates, download version 99, then Exit and Install. Ends with 3
     * when the update error is shown in its place.
     */
    public static class ExitAndInstall {
        /**
         * Exit codes: 3 means the update error was shown, 2 means an exception was printed. Halt
         * ends the JVM at once without running shutdown hooks.
         */
        public static void main(String[] args) {
            try {
                // Turning off the start-up check leaves only the explicit check below, so its
                // alert is the only one the child waits for.
                Preferences.userNodeForPackage(PreferenceManager.class).node(new CompassIdentity().getProduct().getPropertyName())
                        .put("updates.checkAtStartup", "false");
                FxToolkit.registerPrimaryStage();
                Guice.createInjector(new CompassModule()).getInstance(Application.class);
                Platform.runLater(() -> Application.checkForUpdates(false));
                waitForText("Version 99.0.0 of Raven Compass is available. Download it now?");
                press(ButtonType.OK);
                WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
                        () -> !robot.lookup("Exit and Install").queryAs(Button.class).isDisabled());
                // fire runs on the FX thread because it starts the exit and install sequence
                // through the UI.
                Platform.runLater(robot.lookup("Exit and Install").queryAs(Button.class)::fire);
                // started without Application.launch, nothing else keeps this JVM up: wait for Exit and Install to end it,
                // or for the update error that takes its place
                waitForText("An error occurred while checking for updates.");
                // Reached only if the error alert appeared, which means the program stayed up
                // instead of ending.
                Runtime.getRuntime().halt(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, because halt(3) never returns.
            Runtime.getRuntime().halt(2);
        }
    }

    /** Quiet (start-up): only logged. Asked for (Help menu): the error alone, no "up to date" after it. */
    @Test
    void unreachableServerIsOnlyLoggedOrShownAsTheError() throws Exception {
        // The server is started and stopped at once, to get a port that nothing listens on.
        HttpServer closed = UpdateServer.start(tmp, 0);
        int port = closed.getAddress().getPort();
        closed.stop(0);
        Path ini = Application.getResourceManager().getUpdateINIPath();
        // The real update.ini is saved so the finally block can point it back at the live server.
        String saved = Files.readString(ini);
        Files.writeString(ini, "url=http://127.0.0.1:" + port + "/\n");
        try {
            // The quiet check is called from the test thread, and an unreachable server must not
            // open any window.
            Application.checkForUpdates(true);
            WaitForAsyncUtils.waitForFxEvents();
            assertTrue(robot.listWindows().stream().noneMatch(Window::isShowing));

            // done turns true only when the visible check returns. If a second alert followed the
            // error, the check would still be blocked and a window would be showing instead.
            AtomicBoolean done = new AtomicBoolean();
            Platform.runLater(() -> {
                Application.checkForUpdates(false);
                done.set(true);
            });
            waitForText("The update information could not be read from");
            press(ButtonType.OK);
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
                    () -> done.get() || robot.listWindows().stream().anyMatch(Window::isShowing));
            assertTrue(done.get(), "another alert followed the error");
        } finally {
            Files.writeString(ini, saved);
        }
    }

    private static JsonObject readPublished() throws Exception {
        return JsonParser.parseString(Files.readString(published.resolve("update.json"))).getAsJsonObject();
    }

    /** Waits for a dialog showing text (any Labeled or Text node with it). */
    private static void waitForText(String text) throws Exception {
        // Labeled nodes must match the text exactly, while Text nodes only need to contain it, so
        // a longer message body such as one ending in the URL still matches.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(n -> n instanceof Labeled l && text.equals(l.getText())
                || n instanceof javafx.scene.text.Text t && t.getText() != null && t.getText().contains(text)).tryQuery().isPresent());
    }

    private static void press(ButtonType button) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> showing(button).isPresent());
        // The click runs through interact, so the button fires on the FX thread.
        robot.interact(((Button) showing(button).get())::fire);
    }

    private static Optional<Node> showing(ButtonType button) {
        // lookupButton returns null for panes without that button. Panes whose window has closed
        // can still be found, so only buttons in a showing window count.
        return robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream().map(pane -> pane.lookupButton(button))
                .filter(b -> b != null && b.getScene() != null && b.getScene().getWindow().isShowing()).findFirst();
    }
}
