package edu.nornedor.raven.core.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.testfx.util.WaitForAsyncUtils;

/**
 * The system's file dialog that a FileChooser opens (a GTK window of class "java", no JavaFX one), driven with
 * xdotool on the test's display.
 */
public final class SystemFileDialog {

    private SystemFileDialog() {
    }

    /** Waits for the save dialog, types the file's whole path in place of the name it offers and saves there. */
    public static void saveAs(Path file) throws Exception {
        // ctrl+a selects the offered name so the typed path replaces it; done once the file
        // exists.
        typeAndEnter("ctrl+a", file, () -> Files.exists(file));
    }

    /** Waits for the open dialog, types the file's whole path into its location field and opens it. */
    public static void open(Path file) throws Exception {
        // ctrl+l opens the location field; done once no "java" window is visible.
        typeAndEnter("ctrl+l", file, () -> !showing());
    }

    /** Waits for the dialog and closes it with Escape, choosing no file. */
    public static void cancel() throws Exception {
        // The first --sync waits for the window to appear, the second for it to take focus.
        xdotool("search", "--sync", "--onlyvisible", "--classname", "^java$", "windowfocus", "--sync", "key", "Escape");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !showing());
    }

    /** Focuses the dialog, presses the key that selects its path field, types the path and presses Enter until done. */
    private static void typeAndEnter(String selectKey, Path file, Callable<Boolean> done) throws Exception {
        // 50 ms between keystrokes.
        xdotool("search", "--sync", "--onlyvisible", "--classname", "^java$",
                "windowfocus", "--sync", "key", selectKey, "type", "--delay", "50", file.toString());
        // At most three Enters, each followed by up to 3 s of waiting.
        for (int i = 0; i < 3 && !done.call(); i++) { // a first Enter may only close the name completion
            xdotool("key", "Return");
            try {
                WaitForAsyncUtils.waitFor(3, TimeUnit.SECONDS, done);
            } catch (TimeoutException e) {
                // Enter again
            }
        }
    }

    private static boolean showing() throws Exception {
        // xdotool search exits with 0 only when a window matches.
        return xdotool("search", "--onlyvisible", "--classname", "^java$") == 0;
    }

    private static int xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // inheritIO puts xdotool's output in the test log.
        Process p = new ProcessBuilder(command).inheritIO().start();
        // A --sync search for a window that never appears would otherwise block the test forever.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroy();
            throw new TimeoutException(String.join(" ", command));
        }
        // Only showing() reads the exit status; the other callers ignore it.
        return p.exitValue();
    }
}
