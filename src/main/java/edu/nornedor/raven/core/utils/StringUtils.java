package edu.nornedor.raven.core.utils;

import java.text.DecimalFormat;

/**
 * A class of static utility classes for operations with {@code String}
 * instances.
 */
public class StringUtils {

    /** A {@code DecimalFormat} for formatting real number output strings. */
    public static final DecimalFormat COMMAS_DEC = new DecimalFormat("#,###.###");

    /** A {@code DecimalFormat} for formatting integer output strings. */
    public static final DecimalFormat COMMAS = new DecimalFormat("#,###");

    /**
     * Returns the number of a specified {@code Character} present in {@code s}.
     *
     * @param s The {@code String} to analyze.
     * @param c The {@code Character} to search for.
     * @return The number of {@code Characters} in {@code s} equal to {@code c}.
     */
    public static long countChars(final String s, final Character c) {
        return s.chars().filter(x -> x == c).count();
    }

    /**
     * Returns the {@code String} representation of a set of bytes.
     *
     * @param b The bytes to stringify.
     * @return A hexadecimal stringification of the bytes, reading left-to-right.
     */
    public static String bytesToHex(final byte[] b) {
        final StringBuilder sb = new StringBuilder();
        for (final byte a: b) {
            // Adding 0x100 forces a three-digit hex string and substring(1) drops the leading 1,
            // so every byte gives exactly two digits. For example, 0x0A becomes 0x10A, then "10a",
            // then "0a". The 0xff mask first maps negative bytes into 0 to 255.
            String h = Integer.toString( ( a & 0xff ) + 0x100, 16).substring(1);
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Returns a human-readable string representing {@code bytes}.
     *
     * @param bytes The file size to format.
     * @return The formatted {@code String}, as a nearly lossless
     *         number with a bytes unit (e.g., 2.14 TB, 10 B).
     */
    public static String readableFileSize(final long bytes) {
        // Zero and negative sizes return "0" with no unit. This also keeps the logarithm below
        // from seeing a non-positive value.
        if (bytes <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // This is floor(log base 1024 of bytes), which picks the unit index. For example, 1536
        // gives 1, so the result is "1.5 kB".
        int digits = (int) (Math.log10(bytes) / Math.log10(1024));
        return COMMAS_DEC.format(bytes / Math.pow(1024, digits)) + " " + units[digits];
    }

    /**
     * Returns a {@code .major.minor.security} version number {@code String} from a
     * {@code Runtime.Version}.
     *
     * @param v An application version number.
     * @return {@code v} as {@code String}, with dots separating the general,
     *         minor, and security release numbers.
     */
    public static String getFormattedVersionString(final Runtime.Version v) {
        // An absent interim or update number reads as 0, so a version of "17" is shown as
        // "17.0.0".
        return  v.feature() + "." +
                v.interim() + "." +
                v.update() +
                (v.pre().isPresent() ? " " + v.pre().get() : "") +
                (v.build().isPresent() ? " Build " + v.build().get() : "") +
                (v.optional().isPresent() ? " " + v.optional().get() : "");
    }

    /**
     * Returns {@code s} shrouded by double quotes.
     *
     * @param s The {@code String} to contain within quotes.
     * @return A new {@code String}, {@code \"s\"}.
     */
    public static String quote(final String s) {
        return '\"' + s + '\"';
    }

    /**
     * Makes a {@code ,}-separated list of words. No {@code ,} at the end.
     * Adds {@code and} after the second-to-last word. Shouldn't be used for
     * formal prose.
     *
     * @param l The {@code String} array from which to construct the list.
     * @param q Whether each item on the list should be enclosed by quotes.
     * @param and The {@code String} to use as an "and"--locale-specific or "and".
     * @return A list, as described.
     */
    public static String makeCommaSeparatedList(final String[] l,
                                                final boolean q,
                                                final String and) {
        int n = l.length;
        StringBuilder b = new StringBuilder();
        // An empty array yields an empty string.
        for (int i = 0; i != n; i++) {
            b.append(q ? quote(l[i]) : l[i]);
            if (i != n-1) {
                // Two items are joined by a space only ("a and b"). Three or more get commas,
                // including one before the and ("a, b, and c").
                b.append(n >= 3 ? ", " : " ");
                if (i == n-2) b.append(and).append(' ');
            }
        }
        return b.toString();
    }

    /**
     * Creates a {@code String} array as parsed from the {@code ,}-separated
     * values in {@code s}.
     *
     * @param s The {@code String} from which to parse an array.
     * @return {@code s}, parsed by {@code ,} boundaries.
     */
    public static String[] parseCommaSeparatedList(String s) {
        if (s == null || s.isEmpty()) return new String[0];
        // There is one field per comma plus one, so the array is sized exactly. Empty fields are
        // kept and nothing is trimmed: "a,,b," gives ["a", "", "b", ""].
        int n = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == ',') n++;
        String[] l = new String[n];
        int li = 0;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') {
                l[li] = b.toString();
                li++;
                b = new StringBuilder();
            } else {
                b.append(s.charAt(i));
            }
        }
        // This stores the text after the last comma, which is empty if s ends with a comma.
        l[li] = b.toString();
        return l;
    }

    /**
     * Removes all {@code \s} and {@code \u00A0} instances.
     *
     * @param s The {@code String} whose whitespace is being removed.
     * @return A whitespace-free {@code String}.
     */
    public static String removeWhitespace(final String s) {
        // Java's \s does not match the non-breaking space by default, so it is listed separately.
        return s.replaceAll("[\\s\\u00A0]+", "");
    }

    /** Replaces all {@code \r} and {@code \n}s with spaces. */
    public static String removeNewlines(String s) {
        return s.replace('\n', ' ').replace('\r', ' ');
    }
}
