package edu.nornedor.ornith.raven.product;

import javafx.scene.image.Image;

import org.apache.commons.lang3.SystemUtils;

/**
 * Describes which program and version is running.
 */
public abstract class ApplicationIdentity {

    public ApplicationIdentity() {
    }

    public abstract Runtime.Version getVersion();

    public abstract Product getProduct();

    /**
     * Removes all whitespace from the app name, e.g. "Raven Pro" becomes "RavenPro". Used in file
     * and folder names.
     */
    public final String getCompressedName() {
        return getProduct().getAppName().replaceAll("\\s+", "");
    }

    /**
     * Name of the update installer for this OS, e.g. "UpdateRavenPro.exe" on Windows. An OS other
     * than macOS, Windows or Linux gets no suffix.
     */
    public final String getUpdateUtilityName() {
        String tail = "";
        if (SystemUtils.IS_OS_MAC) {
            tail = ".app/Contents/MacOS/installbuilder.sh";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            tail = ".exe";
        } else if (SystemUtils.IS_OS_LINUX) {
            tail = ".run";
        }
        return "Update" + getCompressedName() + tail;
    }

    /**
     * Constructs a string representing the application version. Intended for
     * use when constructing the return value of getVersion so that we can
     * easily change the version string format. The format is:
     *
     * <code>
     * &lt;base&gt;[[.&lt;major&gt;].&lt;minor&gt;][-&lt;preRelease&gt;][+&lt;build&gt;][-&lt;extra&gt;]
     * </code>
     *
     * The major version is left out if both major and minor are "0", the
     * minor version is left out if it is "0", and empty identifiers are
     * left out.
     *
     * @param base Base version string
     * @param major Major version
     * @param minor Minor version
     * @param preRelease Pre-release identifiers (e.g., "Alpha.12")
     * @param buildMeta Build metadata (e.g., "30124")
     * @param extra Extra identifiers
     * @return a string representing the version of the application
     */
    protected static String buildVersion( String base,
            String major,
            String minor,
            String preRelease,
            String buildMeta,
            String extra ) {
        // Examples: ("2","0","0","","","") gives "2"; ("2","1","0","","","") gives "2.1";
        // ("2","0","5","","","") gives "2.0.5"; ("2","1","3","Alpha.12","30124","") gives
        // "2.1.3-Alpha.12+30124". A null argument throws NullPointerException.
        return base
                + ( major.equals( "0" ) && minor.equals( "0" )
                ? ""
                : "." + major )
                + ( minor.equals( "0" )
                ? ""
                : "." + minor )
                + ( preRelease.equals( "" )
                ? ""
                : "-" + preRelease )
                + ( buildMeta.equals( "" )
                ? ""
                : "+" + buildMeta )
                + ( extra.equals( "" )
                ? ""
                : "-" + extra );
    }

    public abstract Image getAppIcon();

    public abstract String getURLString();

    /**
     * @return the base name of the application's own resource bundle.
     */
    public String getResourceBundleName() {
        // Default used unless a subclass overrides it.
        return "raven-core";
    }
}
