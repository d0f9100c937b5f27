/*
 * Supplies Raven Compass's identity to the Raven framework: its version, product, icon and site
 * address. The version string is assembled once, when the class loads, from six keys of a
 * version.properties file beside the class. Each getVersion call then parses that stored string
 * again.
 */
package clo.brp.sox;

import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.product.Product;
import edu.nornedor.ornith.raven.product.Program;
import edu.nornedor.raven.core.ui.RavenIcons;

import java.util.Properties;

import javafx.scene.image.Image;

/**
 * Identity of Raven Compass; its version is read from version.properties beside this class.
 */
public class CompassIdentity extends ApplicationIdentity {
    public static final String version;
    private static final String FEATURE;
    private static final String INTERIM;
    private static final String UPDATE;
    private static final String PRE;
    private static final String BUILD;
    private static final String OPT;

    static {
        // Any failure here is rethrown, which makes loading the class itself fail. A missing file
        // gives load a null stream, and a missing key gives trim a null.
        try {
            Properties prop = new Properties();
            prop.load(CompassIdentity.class.getResourceAsStream("version.properties"));
            FEATURE = prop.getProperty("feature").trim();
            INTERIM = prop.getProperty("interim").trim();
            UPDATE = prop.getProperty("update").trim();
            PRE = prop.getProperty("pre").trim();
            BUILD = prop.getProperty("build").trim();
            OPT = prop.getProperty("opt").trim();
            // buildVersion receives the six trimmed parts in this fixed order. Its result must be
            // a string that Runtime.Version can parse later.
            version = buildVersion(FEATURE, INTERIM, UPDATE, PRE, BUILD, OPT);
        } catch (Exception ex) {
            System.err.println("Error building version string. " + ex.getMessage());
            throw new RuntimeException("Error building version string.");
        }
    }

    Product ravenCompass = new Product("Raven Compass", Program.COMPASS);

    @Override
    public Runtime.Version getVersion() {
        // Runtime.Version.parse throws IllegalArgumentException if the stored string is not in
        // Java's version format.
        return Runtime.Version.parse(version);
    }

    @Override
    public Product getProduct() {
        return ravenCompass;
    }

    @Override
    public Image getAppIcon() {
        return RavenIcons.getGreen();
    }

    @Override
    public String getURLString() {
        return "https://sound-research.example/";
    }
}
