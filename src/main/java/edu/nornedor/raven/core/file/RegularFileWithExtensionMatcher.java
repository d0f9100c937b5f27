package edu.nornedor.raven.core.file;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.BiPredicate;

import org.apache.commons.io.FilenameUtils;

/**
 * Matches regular files with the given extension (case ignored), for {@link java.nio.file.Files#find}.
 */
public class RegularFileWithExtensionMatcher implements BiPredicate<Path, BasicFileAttributes> {

    private final String extension;

    /**
     * @param extension the file extension, with or without its leading dot
     */
    public RegularFileWithExtensionMatcher(String extension) {
        // Strips one leading dot, so ".wav" and "wav" give the same matcher.
        this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
    }

    @Override
    public boolean test(Path path, BasicFileAttributes attributes) {
        // Only the part after the last dot counts, so "a.tar.gz" matches "gz" but not "tar.gz".
        return attributes.isRegularFile()
                && FilenameUtils.getExtension(path.getFileName().toString()).equalsIgnoreCase(extension);
    }
}
