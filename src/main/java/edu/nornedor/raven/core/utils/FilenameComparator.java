package edu.nornedor.raven.core.utils;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * Orders files by name as people expect: runs of digits compare by their number ("file2" before "file10"),
 * the rest of the name compares ignoring case. Equal numbers with more leading zeroes come first ("007" before "7").
 * Files with the same name are ordered by their whole path.
 */
public class FilenameComparator implements Comparator<Path> {

    @Override
    public int compare(Path p1, Path p2) {
        // A root path has no file name; String.valueOf turns that null into "null" instead of
        // throwing.
        int c = compareNames(String.valueOf(p1.getFileName()), String.valueOf(p2.getFileName()));
        // Falling back to the whole path keeps equal names in different folders from comparing as
        // 0, so a sorted set keeps both.
        return c != 0 ? c : compareNames(p1.toString(), p2.toString());
    }

    /**
     * Compares two names, numbers in them by their value.
     */
    public static int compareNames(String s1, String s2) {
        int i = 0;
        int j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitsEnd(s1, i);
                int end2 = digitsEnd(s2, j);
                // Leading zeroes are dropped but one digit is always kept, so "000" compares as
                // "0".
                int start1 = skipZeroes(s1, i, end1);
                int start2 = skipZeroes(s2, j, end2);
                // the number with more significant digits is larger
                int c = Integer.compare(end1 - start1, end2 - start2);
                if (c == 0) {
                    // Digit strings of equal length compare by text in numeric order, so numbers
                    // too long for an int still compare correctly.
                    c = s1.substring(start1, end1).compareTo(s2.substring(start2, end2));
                }
                if (c == 0) {
                    // same value: more leading zeroes first
                    c = Integer.compare(end2 - j, end1 - i);
                }
                if (c != 0) {
                    return c;
                }
                i = end1;
                j = end2;
            } else {
                int c = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (c != 0) {
                    return c;
                }
                i++;
                j++;
            }
        }
        // After digit runs i and j may differ, so the remaining lengths decide: "file" comes
        // before "file2". Names equal up to case fall back to String.compareTo, which puts "File"
        // before "file".
        int c = Integer.compare(s1.length() - i, s2.length() - j);
        return c != 0 ? c : s1.compareTo(s2);
    }

    private static int digitsEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static int skipZeroes(String s, int start, int end) {
        while (start < end - 1 && s.charAt(start) == '0') {
            start++;
        }
        return start;
    }
}
