package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.preset.PresetType;

/**
 * The preset type of the LTSA input parameter presets ({@link LtsaParamsPreset}).
 */
public class LtsaParamsPresetType extends PresetType {

  /**
   * Passes the type name and the preset class it covers to PresetType.
   */
  public LtsaParamsPresetType() {
    super("LTSA Parameters", LtsaParamsPreset.class);
  }
}
