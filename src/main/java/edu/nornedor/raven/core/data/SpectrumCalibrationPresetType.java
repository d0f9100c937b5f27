package edu.nornedor.raven.core.data;

import edu.nornedor.ornith.raven.preset.PresetType;

/**
 * The preset type of the spectrum calibration presets ({@link SpectrumCalibrationPreset}).
 */
public class SpectrumCalibrationPresetType extends PresetType {

    /**
     * Passes the type name and the preset class to PresetType.
     */
    public SpectrumCalibrationPresetType() {
        super("Spectrum Calibration", SpectrumCalibrationPreset.class);
    }
}
