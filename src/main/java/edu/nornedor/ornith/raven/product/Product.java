/*
 * Holds a product's display name with surrounding whitespace trimmed, its Program, and a property
 * name derived from that name.
 */
package edu.nornedor.ornith.raven.product;

/**
 * The Raven Product.
 *
 */
public class Product {

    private final String propName;
    private final String appName;
    private final Program program;

    public Product( String appName,
            Program program ) {
        this.appName = appName.trim();
        this.program = program;
        // For example, " Raven Explore " is trimmed to "Raven Explore" and becomes
        // "raven_explore".
        propName = this.appName.toLowerCase().replaceAll( "\\s+", "_" );
    }

    public String getAppName() {
        return appName;
    }

    public String getPropertyName() {
        return propName;
    }

    public Program getProgram() {
        return program;
    }
}
