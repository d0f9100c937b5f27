package edu.nornedor.raven.core.file;

import edu.nornedor.raven.core.utils.FilenameComparator;

import java.nio.file.Path;
import java.util.Comparator;

import javafx.scene.control.TreeItem;

/**
 * Orders the items of a file tree by their file names, as {@link FilenameComparator} orders files.
 */
public class FilenameSorter implements Comparator<TreeItem<Path>> {

    private final FilenameComparator comparator = new FilenameComparator();

    /**
     * Compares only the items' Path values; the tree position plays no part.
     */
    @Override
    public int compare(TreeItem<Path> item1, TreeItem<Path> item2) {
        return comparator.compare(item1.getValue(), item2.getValue());
    }
}
