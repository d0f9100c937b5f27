package edu.nornedor.raven.core.file;

import edu.nornedor.raven.core.audio.AudioFileUtils;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.function.BiPredicate;

import org.apache.commons.io.FilenameUtils;

/**
 * Matches regular files with one of the audio extensions that Raven reads ({@link AudioFileUtils#VALID_EXT}),
 * for {@link java.nio.file.Files#find}.
 */
public class AudioFileExtensionMatcher implements BiPredicate<Path, BasicFileAttributes> {

    @Override
    public boolean test(Path path, BasicFileAttributes attributes) {
        // Locale.ROOT keeps the lowercasing locale-independent, so "WAV" matches ".wav"
        // everywhere.
        String ext = FilenameUtils.getExtension(path.getFileName().toString()).toLowerCase(Locale.ROOT);
        // The dot is added because VALID_EXT is matched with it; directories never match.
        return attributes.isRegularFile() && AudioFileUtils.VALID_EXT.contains("." + ext);
    }
}
