package edu.nornedor.raven.core.gram;

import edu.nornedor.ornith.raven.preset.PresetType;

/**
 * The preset type of the spectrogram parameter presets ({@link GramParamsPreset}).
 */
public class GramParamsPresetType extends PresetType {

    /**
     * Binds this preset type's name to the GramParamsPreset class.
     */
    public GramParamsPresetType() {
        super("Spectrogram Parameters", GramParamsPreset.class);
    }
}
