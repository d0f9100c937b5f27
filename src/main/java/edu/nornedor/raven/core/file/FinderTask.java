package edu.nornedor.raven.core.file;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Task;
import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a tree of the folders and files below a starting path and counts the files.
 */
public class FinderTask extends Task<Integer> {
    private int fileCount = 0;
    private static final Logger LOG = LoggerFactory.getLogger(FinderTask.class);
    private final Path dir;
    private final TreeItem<Path> treeRoot;

    /**
     * Creates a finder task given a starting path
     * @param dir The starting path
     */
    public FinderTask(Path dir) {
        this.dir = dir;
        treeRoot = new TreeItem<>(this.dir);
    }

    @Override
    protected Integer call() throws Exception {
        LOG.info("Input path: {}", dir);
        LOG.info("Starting folder finder task");
        // Resets the count so that running call again does not add to a previous total.
        fileCount = 0;
        // treeRoot only wraps the scan. The item for dir becomes its first child.
        findFiles(dir, treeRoot);
        return fileCount;
    }

    /**
     * Scans a folder recursively. The folder's item is attached to its parent only after its whole
     * listing succeeds, so a folder that throws is left out of the tree. Files already counted in
     * it stay in fileCount.
     */
    private void findFiles(Path path, TreeItem<Path> parentItem) {
        TreeItem<Path> folderItem = new TreeItem<>(path);
        folderItem.setExpanded(false);
        LOG.info("Scanning folder {}", path);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    updateMessage("Scanning folder " + entry.getFileName());
                    findFiles(entry, folderItem);
                } else {
                    folderItem.getChildren().add(new TreeItem<>(entry));
                    fileCount++;
                }
            }
            parentItem.getChildren().add(folderItem);
        } catch (Exception e) {
            LOG.info("Could not scan folder {}, {}", path, e.getClass().getCanonicalName());
        }
    }

    /**
     * Returns the root of the returned file tree.
     * @return The root of the file tree.
     */
    public TreeItem<Path> getTree() {
        // Returns null when the starting folder could not be scanned.
        TreeItem item = null;
        if (treeRoot.getChildren() != null && treeRoot.getChildren().size() > 0) {
            item = treeRoot.getChildren().get(0);
        }
        return item;
    }
}
