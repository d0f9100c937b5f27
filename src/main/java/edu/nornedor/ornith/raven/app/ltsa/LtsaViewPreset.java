/*
 * Preset that pairs an LTSA view preset type and a fixed display name with one LtsaViewConfig,
 * which stays null until set.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.preset.Preset;

public class LtsaViewPreset extends Preset {

  public LtsaViewConfig viewConfig;

  public LtsaViewPreset() {
    super(new LtsaViewPresetType(), "Raven LTSA View Preset");
  }

  public LtsaViewConfig getViewConfig() {
    return viewConfig;
  }

  public void setViewConfig(LtsaViewConfig viewConfig) {
    this.viewConfig = viewConfig;
  }
}
