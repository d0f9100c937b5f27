/*
 * Preset of type LtsaParamsPresetType that carries one LtsaParams object, so LTSA input parameters
 * can be saved and restored.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.preset.Preset;
import edu.nornedor.raven.core.view.LtsaParams;

/*******************************************************
 * Provides Presets related to LongTimeSpectralAverage parameters management.
 *
 */
 public class LtsaParamsPreset extends Preset {
  /**
   * Null until setLtsaParams is called; the setter keeps the given reference.
   */
  private LtsaParams ltsaParams;

  public LtsaParamsPreset() {
    super(new LtsaParamsPresetType(), "Raven LTSA Parameters Preset");
  }

  public LtsaParams getLtsaParams() {
    return ltsaParams;
  }

  public void setLtsaParams(LtsaParams ltsaParams) {
    this.ltsaParams = ltsaParams;
  }

}
