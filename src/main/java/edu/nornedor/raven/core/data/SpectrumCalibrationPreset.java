/*
 * Wraps a SpectrumCalibration as a named preset, starting with an empty calibration whose lookups
 * return zero until the setter replaces it.
 */
package edu.nornedor.raven.core.data;

import edu.nornedor.ornith.raven.preset.Preset;

public class SpectrumCalibrationPreset extends Preset {

    private SpectrumCalibration calibration;

    public SpectrumCalibrationPreset(String name) {
        super(new SpectrumCalibrationPresetType(), name);
        this.calibration = new SpectrumCalibration();
    }

    public void setCalibration(SpectrumCalibration calibration) {
        this.calibration = calibration;
    }

    public SpectrumCalibration getCalibration() {
        return calibration;
    }
}
