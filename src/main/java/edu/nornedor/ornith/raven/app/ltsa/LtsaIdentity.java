/*
 * Supplies the LTSA program's identity: product, icon, web address and version. The version string
 * is built once, at class load, from version.properties in this class's package.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.product.Product;
import edu.nornedor.ornith.raven.product.Program;
import edu.nornedor.raven.core.ui.RavenIcons;

import java.util.Properties;

import javafx.scene.image.Image;

public class LtsaIdentity extends ApplicationIdentity {
  public static final String version;
  private static final String FEATURE;
  private static final String INTERIM;
  private static final String UPDATE;
  private static final String PRE;
  private static final String BUILD;
  private static final String OPT;

  static {
    // A missing resource or key makes load() or trim() throw. The catch turns that into a
    // RuntimeException, so loading this class fails with an ExceptionInInitializerError.
    try {
      Properties prop = new Properties();
      prop.load( LtsaIdentity.class.getResourceAsStream( "version.properties" ) );
      FEATURE = prop.getProperty( "feature" ).trim();
      INTERIM = prop.getProperty( "interim" ).trim();
      UPDATE = prop.getProperty( "update" ).trim();
      PRE = prop.getProperty( "pre" ).trim();
      BUILD = prop.getProperty( "build" ).trim();
      OPT = prop.getProperty( "opt" ).trim();
      version = buildVersion( FEATURE, INTERIM, UPDATE, PRE, BUILD, OPT );
    } catch (Exception ex) {
      System.err.println( "Error building version string. " + ex.getMessage() );
      throw new RuntimeException( "Error building version string." );
    }
  }

  Product ravenLTSA = new Product("Raven Expedition",Program.RAVENLTSA);


  @Override
  public Runtime.Version getVersion( ) {
    // Parsed again on each call; Runtime.Version.parse throws IllegalArgumentException if the
    // built string does not fit its format.
    return Runtime.Version.parse( version );
  }

  @Override
  public Product getProduct( ) {
    return ravenLTSA;
  }

  @Override
  public Image getAppIcon( ) {
    return RavenIcons.getBlue( );
  }

  @Override
  public String getURLString( ) {
    return "https://sound-research.example/";
  }

}
