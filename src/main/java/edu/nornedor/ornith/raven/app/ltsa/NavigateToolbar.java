/*
 * Provides the single Navigate toolbar, created on first request and labelled from the raven-core
 * resource bundle.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.toolbars.DockableToolbar;

import java.util.ResourceBundle;

public class NavigateToolbar extends DockableToolbar {
  /**
   * Resolved when the class loads, so Application's language manager must already be set by then.
   */
  private final static ResourceBundle resources = Application.getLanguageManager().getResourceBundle("raven-core");

  private static NavigateToolbar instance;

  private NavigateToolbar() {
    super(resources.getString("navigate"));
  }

  public static NavigateToolbar getInstance() {
    if (instance == null) {
      instance = new NavigateToolbar();
    }
    return instance;
  }
}
