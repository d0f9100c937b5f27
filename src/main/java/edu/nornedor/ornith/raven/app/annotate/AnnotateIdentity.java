/*
 * Describes the annotation program to the product framework: its version, product entry, icon, web
 * address and resource bundle name. The version string is built once, when the class loads, from
 * six trimmed parts of the version.properties file next to the class. getVersion parses that
 * string again on each call.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.product.Product;
import edu.nornedor.ornith.raven.product.Program;
import edu.nornedor.raven.core.ui.RavenIcons;

import java.util.Properties;

import javafx.scene.image.Image;

public class AnnotateIdentity extends ApplicationIdentity {

    private static final String FEATURE;
    private static final String INTERIM;
    private static final String UPDATE;
    private static final String PRE;
    private static final String BUILD;
    private static final String OPT;
    public static final String version;

    static {
        // A missing file or key ends in a RuntimeException here, because load or trim then fails
        // and the catch rethrows, so the class cannot initialize.
        try {
            final var prop = new Properties();
            prop.load(AnnotateIdentity.class.getResourceAsStream("version.properties"));

            FEATURE = prop.getProperty("feature").trim();
            INTERIM = prop.getProperty("interim").trim();
            UPDATE = prop.getProperty("update").trim();
            PRE = prop.getProperty("pre").trim();
            BUILD = prop.getProperty("build").trim();
            OPT = prop.getProperty("opt").trim();

            version = buildVersion(FEATURE, INTERIM, UPDATE, PRE, BUILD, OPT);
        } catch (Exception e) {
            System.err.println("Error building version string. " + e.getMessage());
            throw new RuntimeException("Error building version string.");
        }
    }

    Product ravenAnnotate = new Product("Raven Annotate", Program.ANNOTATE);

    @Override
    public Runtime.Version getVersion() {
        // Runtime.Version.parse throws IllegalArgumentException if the built string is not a valid
        // Java version string.
        return Runtime.Version.parse(version);
    }

    @Override
    public Product getProduct() {
        return ravenAnnotate;
    }

    @Override
    public Image getAppIcon() {
        return RavenIcons.getPurple();
    }

    @Override
    public String getURLString() {
        return "https://www.product-site.example/";
    }

    @Override
    public String getResourceBundleName() {
        return "annotate";
    }
}
