/*
 * Static string helpers for hex-encoding bytes, printing byte counts with units, and rendering a
 * Runtime.Version in dotted form.
 */
package edu.nornedor.ornith.raven.util;

import java.text.DecimalFormat;

public class StringUtils {

    /**
     * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to leave a
     * zero-padded pair; for example, byte 0x0a gives 10+256=266, then "10a", then "0a".
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            builder.append(Integer.toString( (b & 0xff) + 0x100, 16).substring( 1 ));
        }
        return builder.toString();
    }

    /**
     * digitGroups is the floor of log base 1024 of size and picks the unit: 1536 gives about 1.06,
     * so 1, and 1536/1024 formats as "1.5 kB". Zero and negative sizes return "0" with no unit.
     */
    public static String readableFileSize(long size) { 
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#")
          .format(size / Math.pow(1024, digitGroups)) 
          + " " + units[digitGroups]; 
    } 

    /**
     * A version parsed from "17.0.2+8" renders as "17.0.2 Build 8"; an absent pre-release or
     * optional part adds nothing.
     */
    public static String getFormattedVersionString(Runtime.Version version) {
        return String.format("%s.%s.%s%s%s%s",
            version.feature(),
            version.interim(),
            version.update(),
            (version.pre().isPresent()         ? " " + version.pre().get()       : ""),
            (version.build().isPresent()       ? " Build " + version.build().get() : ""),
            (version.optional().isPresent()    ? " " + version.optional().get()  : "")
        );
    }
}
