package edu.nornedor.ornith.raven.product;

import javafx.scene.image.Image;

import org.apache.commons.lang3.SystemUtils;

/**
 * An ApplicationIdentity provides the {@code Application} and related classes
 * with information about itself.
 * 
 */
public abstract class ApplicationIdentity {

  /**
   * Returns the version of the application.
   * 
   * @return the application version.
   */
  public abstract Runtime.Version getVersion();

  /**
   * Returns the product.
   * 
   * @return the product.
   */
  public abstract Product getProduct();

  /**
   * Returns the application name with all whitespace removed.
   * 
   * @return the name of the product with no whitespace.
   */
  public final String getCompressedName() {
    // For example, "Raven Pro" becomes "RavenPro". Every whitespace run is removed, not only
    // spaces.
    return getProduct().getAppName().replaceAll("\\s+", "");
  }

  /**
   * Returns the name of this product's update utility.
   * 
   * @return the name of the update utility.
   */
  public final String getUpdateUtilityName() {
    // On an OS that is none of the three, no suffix is added, giving "UpdateRavenPro" for "Raven
    // Pro".
    String suffix = "";
    if (SystemUtils.IS_OS_MAC)
      suffix = ".app/Contents/MacOS/installbuilder.sh";
    else if (SystemUtils.IS_OS_WINDOWS)
      suffix = ".exe";
    else if (SystemUtils.IS_OS_LINUX)
      suffix = ".run";
    return "Update" + getCompressedName() + suffix;
  }

  /**
   * Builds a version string by concatenating its arguments using semantic
   * versioning conventions.
   * 
   * @param major         the major version number
   * @param minor         the minor version number (omitted if minor and patch
   *                      are both 0)
   * @param patch         the patch version number (0=omit from string)
   * @param preReleaseId  the pre-release version string (empty=omit from string)
   * @param buildMetaData the build metadata string (empty=omit from string).
   * @param postfix       the postfix string (empty=omit from string).
   * @return the full version string
   */
  protected static String buildVersion(String major, String minor, String patch, String preReleaseId,
      String buildMetaData, String postfix) {
    // Arguments must be non-null. ("2","0","0","","","") gives "2", and ("2","1","0","beta","","")
    // gives "2.1-beta". ("2","0","3","","","") gives "2.0.3", because minor is kept whenever patch
    // is non-zero.
    return major + (minor.equals("0") && patch.equals("0") ? "" : "." + minor)
        + (patch.equals("0") ? "" : "." + patch)
        + (preReleaseId.equals("") ? "" : "-" + preReleaseId)
        + (buildMetaData.equals("") ? "" : "+" + buildMetaData)
        + (postfix.equals("") ? "" : "-" + postfix);
  }

  /**
   * Returns the product's icon image.
   * 
   * @return the icon image.
   */
  public abstract Image getAppIcon();
}
