package edu.nornedor.raven.core.utils;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses and formats the times that Raven shows and finds in the names of recordings.
 */
public final class ParseUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ParseUtils.class);

    /** The format in which Raven shows an instant, e.g. 2020-01-31 12:30:00.000 Z. */
    public static final DateTimeFormatter RAVEN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS X");

    /**
     * Date and time as recorders and Raven Compass name files: yyyyMMdd_HHmmss, optionally followed by Z (UTC)
     * or an offset +HHmm/-HHmm, e.g. PROJ_S1_20200131_123000Z.wav or 20200131_123000.WAV.
     */
    private static final Pattern DATE_TIME_PATTERN =
            Pattern.compile("(?<!\\d)(\\d{8}_\\d{6})(?!\\d)(Z|[+-]\\d{4})?", Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /** SoundTrap recorders name files serial.yyMMddHHmmss.wav, e.g. 5678.200131123000.wav. */
    private static final Pattern SOUND_TRAP_PATTERN = Pattern.compile("^\\d+\\.(\\d{12})\\.");
    /**
     * "yy" reads as 2000 to 2099, so 200131123000 is 2020-01-31 12:30:00 UTC.
     */
    private static final DateTimeFormatter SOUND_TRAP_FORMATTER = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    private ParseUtils() {
    }

    /**
     * Reads the start time of a recording from its file name. A time without a zone is taken as UTC.
     *
     * @param path the recording
     * @return the start time, or null if the file name holds none
     */
    public static Instant getInstantFromFilename(Path path) {
        String name = path.getFileName().toString();
        try {
            // find() takes the first match anywhere in the name. The lookarounds stop it matching
            // inside a longer run of digits.
            Matcher m = DATE_TIME_PATTERN.matcher(name);
            if (m.find()) {
                // The pattern is case-insensitive, so "z" can match and is mapped to UTC here. For
                // example, 20200131_123000+0100 gives 11:30:00Z.
                ZoneOffset offset = m.group(2) == null || m.group(2).equalsIgnoreCase("Z")
                        ? ZoneOffset.UTC : ZoneOffset.of(m.group(2));
                // An impossible date such as month 13 throws here. The warning is logged, null is
                // returned, and the SoundTrap form is not tried.
                return LocalDateTime.parse(m.group(1), DATE_TIME_FORMATTER).toInstant(offset);
            }
            m = SOUND_TRAP_PATTERN.matcher(name);
            if (m.find()) {
                return LocalDateTime.parse(m.group(1), SOUND_TRAP_FORMATTER).toInstant(ZoneOffset.UTC);
            }
        } catch (DateTimeParseException e) {
            LOG.warn("Invalid date and time in file name {}: {}", name, e.getMessage());
        }
        // Null when neither form is found, or when the one found fails to parse.
        return null;
    }

    /**
     * @param reference the reference time of a signal
     * @param offsetNanos an offset from the reference in nanoseconds, as the time axes count
     * @return the instant at that offset
     */
    public static Instant convertToInstant(Instant reference, long offsetNanos) {
        // A negative offset gives an instant before the reference.
        return reference.plusNanos(offsetNanos);
    }
}
