/*
 * Provides the single Spectrogram toolbar, created on first request and labelled with the
 * raven-core bundle's spectrogram string.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.toolbars.DockableToolbar;

import java.util.ResourceBundle;

public class SpectrogramToolbar extends DockableToolbar {
  private static final ResourceBundle resources = Application.getLanguageManager().getResourceBundle("raven-core");

  private static SpectrogramToolbar instance;

  /** Constructs an empty toolbar. */
  private SpectrogramToolbar() {
    super(resources.getString("spectrogram"));
  }

  /**
   * The first call builds the toolbar and later calls return that same instance, so every caller
   * shares one toolbar.
   */
  public static SpectrogramToolbar getInstance() {
    if (instance == null) {
      instance = new SpectrogramToolbar();
    }
    return instance;
  }
}
