package edu.nornedor.raven.core.file;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Task;
import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task for recursively searching folders for files.
 */
public class FinderTask extends Task<Integer> {

    private final Path dir;
    private final TreeItem<Path> treeRoot;
    private int fileCount = 0;
    private static final Logger sLog = LoggerFactory.getLogger(FinderTask.class);

    /**
     * Constructor for the FinderTask.
     *
     * @param dir the folder to search.
     */
    public FinderTask(Path dir) {
        this.dir = dir;
        // This item is only a holder. The scanned folder's own node becomes its first child, which
        // getTree returns.
        treeRoot = new TreeItem<>(this.dir);
    }

    /**
     * Starts the background task to collect files recursively from a given folder.
     *
     * @return the count of all files in this and under all subfolders.
     */
    @Override
    protected Integer call() throws Exception {
        sLog.info("Input path: " + dir);
        sLog.info("Starting folder finder task");
        // Reset so the returned count covers this run alone.
        fileCount = 0;
        findFiles(dir, treeRoot);
        return fileCount;
    }

    /**
     * Recursive method to get all the files in a directory and subdirectories.
     *
     * @param path a directory path.
     * @param parentItem the tree item the directory's node is added to.
     */
    private void findFiles(Path path, TreeItem<Path> parentItem) {
        TreeItem<Path> dirItem = new TreeItem<>(path);
        dirItem.setExpanded(false);

        sLog.info("Scanning folder " + path);
        // DirectoryStream implements AutoCloseable
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
            for (Path p : ds) {
                if (Files.isDirectory(p)) {
                    //recursive search
                    updateMessage("Scanning folder " + p.getFileName());
                    findFiles(p, dirItem);
                } else {
                    dirItem.getChildren().add(new TreeItem<>(p));
                    fileCount++;
                }
            }
            // A folder's node is attached only after its whole listing succeeds. A folder that
            // fails mid-scan is dropped with everything under it, but files counted before the
            // failure stay in fileCount.
            parentItem.getChildren().add(dirItem);
        } catch (Exception e) {
            sLog.info("Could not scan folder " + path + ", " + e.getClass().getCanonicalName());
        }
    }

    /**
     * Gets the tree of folders that were found.
     * @return a reference to the tree which was constructed.
     */
    public TreeItem<Path> getTree() {
        // Null when the top folder could not be scanned, since nothing was added under the holder.
        TreeItem<Path> tree = null;
        if (treeRoot.getChildren() != null) {
            if (treeRoot.getChildren().size() > 0) {
                tree = treeRoot.getChildren().get(0);
            }
        }
        return tree;
    }
}
