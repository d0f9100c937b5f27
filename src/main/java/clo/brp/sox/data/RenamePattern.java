package clo.brp.sox.data;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.regex.Pattern;

/**
 * The date and time stamps that Raven Compass reads from input file names and writes into output names.
 */
public final class RenamePattern {

    /**
     * Time format 1: {@code yyyyMMdd_HHmmss}, optionally followed by a zone offset ({@code Z} or
     * {@code +hhmm}), anywhere in the (upper-cased) name. Groups: 1 date, 2 time, 3 offset.
     */
    public static final Pattern DATE_TIME_PATTERN =
            Pattern.compile(".*?(\\d{8})_(\\d{6})(Z|[+-]\\d{4})?.*");

    /**
     * Time format 2 (SoundTrap recorders, e.g. {@code 5038.190501120000}): {@code yyMMddHHmmss}.
     * Group 1: the twelve digits.
     */
    public static final Pattern SOUND_TRAP_PATTERN = Pattern.compile(".*?(\\d{12}).*");

    /** Reads and writes {@code yyyyMMdd_HHmmss} with an optional offset ({@code Z} for UTC). */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss[XX]");

    /** Writes {@code yyyyMMdd_HHmmss} without an offset. */
    public static final DateTimeFormatter DATE_TIME_FORMATTER_NO_Z = DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss");

    /**
     * Reads the SoundTrap stamp {@code yyMMddHHmmss} with the two year digits taken as they stand
     * (year 19 for 2019); the caller adds the 2000 years.
     */
    public static final DateTimeFormatter SOUNDTRAP = new DateTimeFormatterBuilder()
            .appendValue(ChronoField.YEAR, 2)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .toFormatter();

    /** Day folder stamp {@code yyyyMMdd}. */
    public static final DateTimeFormatter SIMPLE_DATE = DateTimeFormatter.ofPattern("uuuuMMdd");

    /**
     * Holds constants only and is never instantiated. Both patterns start with a lazy .*?, so the
     * first stamp in a name is the one read. The trailing .* lets matches() accept the whole name.
     */
    private RenamePattern() {
    }
}
