package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.preset.PresetType;

/**
 * The preset type of the LTSA view presets ({@link LtsaViewPreset}).
 */
public class LtsaViewPresetType extends PresetType {

  /**
   * Passes the type name and the preset class it covers to PresetType.
   */
  public LtsaViewPresetType() {
    super("LTSA View", LtsaViewPreset.class);
  }
}
