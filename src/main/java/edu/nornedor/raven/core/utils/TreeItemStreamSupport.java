package edu.nornedor.raven.core.utils;

import java.util.stream.Stream;

import javafx.scene.control.TreeItem;

/**
 * Streams over the items of a tree.
 */
public final class TreeItemStreamSupport {

    private TreeItemStreamSupport() {
    }

    /**
     * @return the given item followed by all its descendants, depth first, in tree order
     */
    public static <T> Stream<TreeItem<T>> stream(TreeItem<T> root) {
        // Pre-order, so a parent comes before its children, e.g. root, A, A1, B. Recursion depth
        // grows with tree depth, and root must not be null.
        return Stream.concat(Stream.of(root), root.getChildren().stream().flatMap(TreeItemStreamSupport::stream));
    }
}
