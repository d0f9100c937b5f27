package edu.nornedor.ornith.raven.product;

/**
 * The programs of the Raven family. A {@link Product} names its program; preferences may be
 * excluded for some programs.
 */
public enum Program {
    /**
     * Constants are known by name and order, so renaming or reordering one changes how that
     * program is named.
     */
    ANNOTATE,
    EXPLORE,
    INTELLIGENCE,
    RAVENDATA,
    RAVENLTSA,
    RAVENTEST,
    COMPASS
}
